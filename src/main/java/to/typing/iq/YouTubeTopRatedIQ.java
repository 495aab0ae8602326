package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.widgets.YoutubeMessage;

/**
 * This class represents an IQ stanza used for retrieving the top rated youtube videos.
 * <p/>
 * To retrieve the top rated youtube videos the IQ.Type, GET should be
 * used on the client side.
 * <p/>
 * <p/>
 * For example:
 * <p/>
 * <query xmlns="yt" v="version">
 * <index>int</index>
 * <count>int</count>
 * </query>
 */
public class YouTubeTopRatedIQ extends IQ {
    private static final String TAG = YouTubeTopRatedIQ.class.getSimpleName();

    /**
     * Zero-based, unlike the favorites IQ, which starts at 1. Both hasMore and the paging check in
     * getChildElementXML depend on this value.
     */
    public static final int BASE_INDEX = 0;
    private String mVersion = "";
    private int mStartIndex = BASE_INDEX; // default to 0 base index
    /**
     * A limit of 0 or less means no index or count elements are written, so the request carries no
     * paging at all.
     */
    private int mLimit = 0; // no limit set
    private int mTotal = 0;

    // holds the returned top rated videos.
    public ArrayList<YoutubeMessage> mVideos = new ArrayList<YoutubeMessage>();

    public YouTubeTopRatedIQ() {

    }

    /**
     * Creates a new IQ with the given version.
     *
     * @param version
     */
    public YouTubeTopRatedIQ(String version) {
        mVersion = version;
    }

    /**
     * Get the current version.
     *
     * @return
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Sets the current version.
     *
     * @param version
     */
    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Sets the starting index for top rated videos. By default this is set
     * to the BASE INDEX.
     *
     * @param index
     */
    public void setStartIndex(int index) {
        mStartIndex = index;
    }

    /**
     * Gets the starting index for top rated videos. By default this is set
     * to the BASE INDEX.
     *
     * @return
     */
    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * Restrict the amount of top rated videos that are returned by the server.
     *
     * @param limit
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * Get the number of limited top rated videos that wil be returned to the client.
     *
     * @return
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * Set the total amount of top rated videos that are available.
     *
     * @param total
     */
    public void setTotal(int total) {
        mTotal = total;
    }

    /**
     * Get the total amount of top rated videos that are available.
     *
     * @return
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Determines if the query has started from the very beginning of all possible top rated
     * videos or if this is only a partial
     * listing.
     *
     * @return
     */
    public boolean isResultFromStart() {
        return getStartIndex() == BASE_INDEX;
    }

    /**
     * Determines if this is a partial listing of top rated videos, and if requesting more
     * videos would return an accurate listing. Will return true if there are more items to
     * return i.e. startindex + limit is less than the total top rated videos.
     *
     * @return has more
     */
    public boolean hasMore() {
        // With base 0 the next unseen index is start + limit. Example: start 0, limit 20, total 50
        // gives 20, not 50, so more remain. Start 30, limit 20 gives 50, so this returns false. A
        // total of 0 always returns false.
        return getTotal() > 0 && getStartIndex() + getLimit() + BASE_INDEX < getTotal();
    }

    public ArrayList<YoutubeMessage> getVideos() {
        return mVideos;
    }

    @Override
    public String getChildElementXML() {
		// Only a GET builds a query; every other type yields null.
		if (getType() == IQ.Type.GET) {
			XmlSerializer serializer = Xml.newSerializer();
            try {

               StringWriter buf = new StringWriter();
               serializer.setOutput(buf);

               serializer.setPrefix("", "yt");
               serializer.startTag("yt", "query");
                // The default empty version is still written as an empty v attribute; only null
                // leaves it out.
                if (mVersion != null) {
                    serializer.attribute(null, "v", mVersion);
                }
                // only set index and limits if needed.
                if (mLimit > BASE_INDEX && mStartIndex >= BASE_INDEX) {
                    serializer.startTag(null, "index");
                    serializer.text(Integer.toString(mStartIndex));
                    serializer.endTag(null, "index");
                    serializer.startTag(null, "count");
                    serializer.text(Integer.toString(mLimit));
                    serializer.endTag(null, "count");
                }
                serializer.endTag("yt", "query");
                serializer.flush();
                return buf.toString();
            } catch (Exception e) {
                // Serializer failures are logged and the method falls through to return null, so
                // callers must handle a null query.
                Log.e(TAG, "exception building xml for iq:", e);
            }
            return null;
        }
        return null;
    }
}
