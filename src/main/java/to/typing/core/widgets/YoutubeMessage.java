/*
 * Holds one video message's fields as text in the inherited key-value store, each under a short
 * key, and carries them across Android parcels. Every setter writes through setStringValue and
 * every getter reads through getStringValue. Numbers are stored as text and parsed again when
 * read. The Parcel constructor reads nine strings, two ints and one float in the order
 * writeToParcel writes them, so the two must change together. getPrettyDuration turns a count of
 * seconds into a clock-style label.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

public class YoutubeMessage extends Cloud9Message implements Parcelable {

    /**
     * Keys into the inherited string store; setThumbnailURL also passes its URL to setPrivateValue
     * under this link key.
     */
    private final String kYoutubeMessageLink = "l";
    private final String kYoutubeMessageVideoId = "vi";

    /**
     * Query we used for search
     */
    private final String kYoutubeMessageSearchQuery = "q";

    /**
     * Video thumbnail
     */
    private final String kYoutubeMessageThumb = "th";

    /**
     * HQ thumbnail
     */
    private final String kYoutubeMessageHighQualityThumb = "ht";

    /**
     * Video Title
     */
    private final String kYoutubeMessageTitle = "t";

    /**
     * Video description
     */
    private final String kYoutubeMessageSummary = "s";

    /**
     * Video uploader
     */
    private final String kYoutubeMessageAuthor = "a";

    /**
     * Number of views
     */
    private final String kYoutubeMessageViewCount = "vc";

    /**
     * Duration in seconds
     */
    private final String kYoutubeMessageDuration = "d";

    /**
     * Video rating
     */
    private final String kYoutubeMessageRating = "r";

    /**
     * URL to display
     */
    private final String kYoutubeMessageRelatedUrl = "rt";

    private long mInfoKey;

    /**
     * Held in a plain field rather than the string store and not written by writeToParcel, so a
     * copy rebuilt from a Parcel starts with order 0.
     */
    private int order;

    /**
     * Android uses this to rebuild messages; each one goes through the Parcel constructor below.
     */
    public static final Parcelable.Creator<YoutubeMessage> CREATOR = new Parcelable.Creator<YoutubeMessage>() {

        @Override
        public YoutubeMessage createFromParcel(Parcel in) {
            return new YoutubeMessage(in);
        }

        @Override
        public YoutubeMessage[] newArray(int size) {
            return new YoutubeMessage[size];
        }
    };

    public YoutubeMessage() {
        super(WidgetType.YOUTUBE, MessageType.VIDEO);
    }

    /**
     * The array sizes here, 9 strings and 2 ints, must equal the lengths writeToParcel writes,
     * because readStringArray and readIntArray fill arrays of a fixed size.
     */
    public YoutubeMessage(Parcel in) {
        super(WidgetType.YOUTUBE, MessageType.VIDEO);

        String[] data = new String[9];
        in.readStringArray(data);

        // Index order matches writeToParcel: link, video ID, search query, thumbnail, HQ
        // thumbnail, title, summary, author, related URL.
        setRemoteMediaUri(data[0]);
        setVideoID(data[1]);
        setSearchQuery(data[2]);
        setThumbnailURL(data[3]);
        setHqThumbnailURL(data[4]);
        setTitle(data[5]);
        setSummary(data[6]);
        setAuthor(data[7]);
        setRelatedUrl(data[8]);

        // View count comes first, then duration, as writeToParcel writes them.
        int[] iData = new int[2];
        in.readIntArray(iData);
        setViewCount(iData[0]);
        setDuration(iData[1]);

        // The rating is written last as a bare float, so it is read last.
        setRating(in.readFloat());
    }

    /**
     * Reads the same key as getRemoteMediaUri.
     */
    public String getLink() {
        return getStringValue(kYoutubeMessageLink);
    }

    public void setVideoID(String videoID) {
        setStringValue(kYoutubeMessageVideoId, videoID);
    }

    public String getVideoID() {
        return getStringValue(kYoutubeMessageVideoId);
    }

    /**
     * Stored under the duration key as seconds, and read back by getDuration with Integer.valueOf.
     */
    public void setDuration(int duration) {
        setStringValue(kYoutubeMessageDuration, duration);
    }

    /**
     * Duration in seconds
     */
    public Integer getDuration() {
        // Parses the stored text into a boxed Integer, which getPrettyDuration() unboxes.
        return Integer.valueOf(getStringValue(kYoutubeMessageDuration));
    }

    /**
     * @param duration as in @getDuration()
     * @return pretty duration formatted as HH:MM:SS or MM:SS or SSs
     */
    public static String getPrettyDuration(int duration) {
        // Example: 3725 gives hours 1 and remainder 125, so minutes 2 and seconds 5, and the
        // result is "1:02:05"; 125 gives "2:05"; 45 gives "45s".
        int hours = duration / 3600;
        int minutes;
        int seconds;

        int remainder = duration % 3600;

        minutes = remainder / 60;
        seconds = remainder % 60;

        // The format follows the largest nonzero unit. Minutes get a leading zero only when hours
        // are shown, seconds whenever they are under 10, and hours never.
        if(hours > 0) {
            return hours + ":" + (minutes >= 10 ? minutes : "0" + minutes) + ":" + (seconds >= 10 ? seconds : "0" + seconds);
        } else if(minutes > 0) {
            return minutes + ":" + (seconds >= 10 ? seconds : "0" + seconds);
        } else {
            // Also covers 0, which gives "0s".
            return seconds + "s";
        }
    }

    /**
     * @return pretty formatted video duration as HH:MM:SS or MM:SS or SSs
     */
    public String getPrettyDuration() {
        // Unboxes getDuration, so a duration must be stored before this is called.
        return getPrettyDuration(getDuration());
    }

    public void setRemoteMediaUri(String remoteMediaUri) {
        setStringValue(kYoutubeMessageLink, remoteMediaUri);
    }

    public String getRemoteMediaUri() {
        return getStringValue(kYoutubeMessageLink);
    }

    public String getTitle() {
        return getStringValue(kYoutubeMessageTitle);
    }

    public void setTitle(String title) {
        setStringValue(kYoutubeMessageTitle, title);
    }

    public String getSummary() {
        return getStringValue(kYoutubeMessageSummary);
    }

    public void setSummary(String summary) {
        setStringValue(kYoutubeMessageSummary, summary);
    }

    public int getViewCount() {
        // Parses the stored decimal text; 1200 is stored as "1200".
        return Integer.valueOf(getStringValue(kYoutubeMessageViewCount));
    }

    public void setViewCount(int viewCount) {
        setStringValue(kYoutubeMessageViewCount, String.valueOf(viewCount));
    }

    public float getRating() {
        return Float.valueOf(getStringValue(kYoutubeMessageRating));
    }

    public void setRating(float rating) {
        // Stored as Java float text, for example 4.5f becomes "4.5", and parsed back by getRating.
        setStringValue(kYoutubeMessageRating, String.valueOf(rating));
    }

    public String getRelatedUrl() {
        return getStringValue(kYoutubeMessageRelatedUrl);
    }

    public void setRelatedUrl(String relatedUrl) {
        setStringValue(kYoutubeMessageRelatedUrl, relatedUrl);
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * It seems that we are using thumbnails and link with same url
     * @param thumbnailURL Thumbnail URL
     */
    public void setThumbnailURL(String thumbnailURL) {
        // The same URL goes under the thumbnail key, and through setPrivateValue under the link
        // key that getLink and getRemoteMediaUri read.
        setStringValue(kYoutubeMessageThumb, thumbnailURL);
        setPrivateValue(kYoutubeMessageLink, thumbnailURL);
    }

    @Override
    public String getThumbnailUri() {
        // Reads only the thumbnail key, not the HQ one.
        return getStringValue(kYoutubeMessageThumb);
    }

    /**
     * Set HQ thumbnail URL
     * @param thumbnailURL HQ video thumbnail URL
     */
    public void setHqThumbnailURL(String thumbnailURL) {
        setStringValue(kYoutubeMessageHighQualityThumb, thumbnailURL);
    }

    public String getHqThumbnailURL() {
        return getStringValue(kYoutubeMessageHighQualityThumb);
    }

    /**
     * Set Video uploader
     * @param author YoutubeMessage uploader
     */
    public void setAuthor(String author) {
        setStringValue(kYoutubeMessageAuthor, author);
    }

    public String getAuthor() {
        return getStringValue(kYoutubeMessageAuthor);
    }

    /**
     * Set query we used for search
     * @param searchQuery YoutubeMessage search query
     */
    public void setSearchQuery(String searchQuery) {
        setStringValue(kYoutubeMessageSearchQuery, searchQuery);
    }

    /**
     * @return query we used for search
     */
    public String getSearchQuery() {
        return getStringValue(kYoutubeMessageSearchQuery);
    }

    @Override
    public String getMediaUri() {
        // The media URI is the stored link value.
        return getRemoteMediaUri();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the index order the Parcel constructor expects.
        dest.writeStringArray(new String[] {getRemoteMediaUri(), getVideoID(), getSearchQuery(), getThumbnailUri(), getHqThumbnailURL(), getTitle(), getSummary(), getAuthor(), getRelatedUrl()});
        // Both getters parse their stored text, so each field must hold a number before the
        // message is parceled.
        dest.writeIntArray(new int[] {getViewCount(), getDuration()});
        dest.writeFloat(getRating());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    public long getInfoKey() {
        return mInfoKey;
    }
}
