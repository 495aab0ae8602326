package net.billylieurance.azuresearch;

/** Stand-in for azure-bing-search-java's thumbnail of an image result. */
public class BingThumbnail {

    private final String mMediaUrl;

    BingThumbnail(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }
}
