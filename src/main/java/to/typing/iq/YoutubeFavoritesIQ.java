package to.typing.iq;

import android.util.SparseArray;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.widgets.YoutubeMessage;

/**
 * This is an Youtube Favorites IQ packet which represents a stanza for Youtube videos. This class extends IQ, and
 * is meant to be a 'holder' for retrieving and changing youtube favorite videos.
 * <p/>
 * To retrieve youtube favorite videos, the IQ.Type GET should be used. The request then carries the version,
 * the optional user, the start index and count, and the reverse flag.
 * <p/>
 * To add, switch or delete youtube favorite videos, queue the operations with AddVideo, SwitchVideos and
 * DeleteVideo and use the IQ.Type SET. All queued operations are written into the request.
 * <p/>
 * This class is stateful, meaning queued operations are kept for the lifetime of this IQ.
 */
public class YoutubeFavoritesIQ extends IQ {
    private static final String TAG = YoutubeFavoritesIQ.class.getSimpleName();

    /**
     * One-based, unlike the zero-based top rated IQ. hasMore subtracts it, and the GET paging
     * check requires a start of at least 1.
     */
    public static final int BASE_INDEX = 1;
    private String mVersion = "";
    private int mStartIndex = BASE_INDEX; // Note: base index for youtube is 1.
    private int mLimit = 0; // no limit set.
    private boolean mReverse = false;
    private String mUserJID = null;
    private int mTotal = 0;

    /**
     * Holds youtube favorite videos keyed by their order. Use getVideos for a sorted listing.
     */
    public SparseArray<YoutubeMessage> mVideos = new SparseArray<YoutubeMessage>();

    /**
     * Holds a list of operations to be written during a SET request.
     */
    private ArrayList<Object> mOperations = new ArrayList<Object>();

    /**
     * Creates a new IQ with default values.
     */
    public YoutubeFavoritesIQ() {

    }

    /**
     * Creates a new IQ with the provided version.
     *
     * @param version
     */
    public YoutubeFavoritesIQ(String version) {
        mVersion = version;
    }

    /**
     * Gets the version number of this IQ.
     *
     * @return
     */
    public String getVersion() {
        return mVersion;
    }

    /**
     * Sets the version number of this IQ.
     */
    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Sets this IQ to return youtube favorite videos starting
     * from this index. By default, the index is
     * set to {@value YoutubeFavoritesIQ#BASE_INDEX}.
     *
     * @param index
     */
    public void setStartIndex(int index) {
        mStartIndex = index;
    }

    /**
     * The starting index of the youtube favorite videos that should be returned
     * when asking mVideos from the server.
     *
     * @return start index
     */
    public int getStartIndex() {
        return mStartIndex;
    }

    /**
     * Restricts the total number of youtube favorite videos that are returned. By default,
     * this is set to 0, which means there is no limit set.
     *
     * @param limit
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * Gets the maximum number of youtube favorite videos that is allowed to be returned
     * form the server.
     *
     * @return
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * Sets if the youtube favorite listing should be returned in reverse.
     *
     * @param reverse
     */
    public void setReversedListing(boolean reverse) {
        mReverse = reverse;
    }

    /**
     * Gets if the youtube favorite listing should be returned in reverse. The default
     * behavior is non-reversed.
     *
     * @return
     */
    public boolean isReversedListing() {
        return mReverse;
    }

    /**
     * Set this IQ instance to retrieve another user's youtube video favorites, instead of the defaulted current users.
     *
     * @param jid
     */
    public void setUserJIDToRetrieveFavorites(String jid) {
        mUserJID = jid;
    }

    /**
     * Gets the JID to retrieve the youtube favorite videos from.
     *
     * @return
     */
    public String getUserJIDToRetrieveFavorites() {
        return mUserJID;
    }

    /**
     * Sets the total amount of youtube favorite videos that are available.
     *
     * @param total
     */
    public void setTotal(int total) {
        mTotal = total;
    }

    /**
     * Gets the total amount of youtube favorite videos that are available.
     *
     * @return
     */
    public int getTotal() {
        return mTotal;
    }

    /**
     * Determines if the query has started from the very beginning of all possible youtube favorite
     * videos or if this is only a partial listing.
     *
     * @return
     */
    public boolean isResultFromStart() {
        return getStartIndex() == BASE_INDEX;
    }

    /**
     * Determines if this is a partial listing of youtube favorite videos, and if requesting more
     * videos would return an accurate listing. Will return true if there are more items to
     * return i.e. the last returned index differs from the total youtube favorite videos.
     * <p/>
     * Note: Base index is 1
     *
     * @return has more
     */
    public boolean hasMore() {
        // The last index returned is start + limit - 1. Example: start 1, limit 20, total 20 gives
        // 20, equal to the total, so this is false. Start 21, limit 10, total 40 gives 30, so this
        // is true. A total of 0 always returns false.
        return getTotal() > 0 && getStartIndex() + getLimit() - BASE_INDEX < getTotal();
    }

    /**
     * Queues a youtube video to be added to the favorites.
     *
     * @param YoutubeMessage - the video to add
     */
    public void AddVideo(YoutubeMessage YoutubeMessage) {
        // Operations are only queued here; nothing is sent until a SET builds the XML.
        mOperations.add(new AddVideoOp(YoutubeMessage));
    }

    /**
     * Orders are written exactly as given, order1 as o and order2 as n; nothing checks them
     * against mVideos.
     */
    public void SwitchVideos(int order1, int order2) {
        mOperations.add(new SwitchOp(order1, order2));
    }

    /**
     * Only the video's order is sent for a delete, so the message must carry the order the server
     * knows it by.
     */
    public void DeleteVideo(YoutubeMessage m) {
        mOperations.add(new DeleteOp(m));
    }

    /**
     * Builds a new list on each call from the order keys, descending when reversed listing is set
     * and ascending otherwise. An empty array gives an empty list.
     */
    public ArrayList<YoutubeMessage> getVideos() {
        // lets take the sparse array key values and sort them properly
        int size = mVideos.size();
        ArrayList<Integer> orders = new ArrayList<Integer>(size);
        for (int i = 0; i < size; i++) {
            int order = mVideos.keyAt(i);
            orders.add(order);
        }
        if (isReversedListing()) {
            // reversed listing, so sort by order descending
            Collections.sort(orders, new Comparator<Integer>() {
                @Override
                public int compare(Integer s1, Integer s2) {
                    return s2.compareTo(s1);
                }
            });
        } else {
            Collections.sort(orders, new Comparator<Integer>() {
                @Override
                public int compare(Integer s1, Integer s2) {
                    return s1.compareTo(s2);
                }
            });
        }
        ArrayList<YoutubeMessage> list = new ArrayList<YoutubeMessage>(size);
        for (Integer order : orders) {
            list.add(mVideos.get(order));
        }
        return list;
    }

    /**
     * Builds the XML of the current IQ Packet query. A GET request asks for youtube favorite videos,
     * a SET request carries all queued add, switch and delete operations.
     *
     * @return query
     */
    @Override
    public String getChildElementXML() {
        // One serializer serves either branch. A type other than GET or SET returns null without
        // writing anything.
        XmlSerializer serializer = Xml.newSerializer();
        String res = null;
		if (getType() == IQ.Type.GET) {
            try {

                StringWriter buf = new StringWriter();
                serializer.setOutput(buf);

                serializer.setPrefix("", "yf");
                serializer.startTag("yf", "query");
                if (mVersion != null) {
                    serializer.attribute(null, "v", mVersion);
                }
                // if we are doing a request for another user's youtube favorite videos, then we must include
                // the jid of that other jid.
                if (mUserJID != null) {
                    // parseName keeps only the part of the JID before the @, so the domain and
                    // resource are never sent.
                    serializer.startTag(null, "u");
                    serializer.text(StringUtils.parseName(mUserJID));
                    serializer.endTag(null, "u");
                }
                // Index and count go together, and only when a limit is set and the start is at
                // least the one-based base; a start of 0 sends no paging.
                if (mLimit > 0 && mStartIndex >= BASE_INDEX) {
                    // only set these values if limit is not 0
                    serializer.startTag(null, "index");
                    serializer.text(Integer.toString(mStartIndex));
                    serializer.endTag(null, "index");
                    serializer.startTag(null, "count");
                    serializer.text(Integer.toString(mLimit));
                    serializer.endTag(null, "count");
                }
                // Reverse is always written, as 1 or 0, even when paging is left out.
                serializer.startTag(null, "reverse");
                serializer.text(mReverse ? "1" : "0");
                serializer.endTag(null, "reverse");
    
                serializer.endTag("yf", "query");
                serializer.flush();

                res = buf.toString();
            } catch (Exception e) {
                Log.e(TAG, "exception building xml for iq:", e);
            }
        } else if (getType() == IQ.Type.SET) {
            // write the queued add, switch and delete operations.
            try {
                StringWriter buf = new StringWriter();
                serializer.setOutput(buf);

                serializer.setPrefix("", "yf");
                serializer.startTag("yf", "query");
                if (mVersion != null) {
                    serializer.attribute(null, "v", mVersion);
                }

                // append all queued operations to the request
                for (Object op : mOperations) {
                    // Operations are written in the order they were queued. They are never removed
                    // from the queue, so each call repeats every queued one. Objects of any other
                    // type are skipped.
                    if (op instanceof AddVideoOp) {
                        AddVideoOp addVideoOp = (AddVideoOp) op;
                        YoutubeMessage currentVideo = addVideoOp.mVideo;
                        serializer.startTag(null, "f");
                        // The order goes on the f element. The video fields become single-letter
                        // attributes of v, with the media URI as its text.
                        serializer.attribute(null, "o", Integer.toString(currentVideo.getOrder()));
                        serializer.startTag(null, "v");
                        serializer.attribute(null, "i", currentVideo.getVideoID());
                        serializer.attribute(null, "T", currentVideo.getTitle());
                        serializer.attribute(null, "s", currentVideo.getSummary());
                        serializer.attribute(null, "a", currentVideo.getAuthor());
                        // View count, duration and rating are written in their String.valueOf
                        // form.
                        serializer.attribute(null, "V", String.valueOf(currentVideo.getViewCount()));
                        serializer.attribute(null, "d", String.valueOf(currentVideo.getDuration()));
                        serializer.attribute(null, "r", String.valueOf(currentVideo.getRating()));
                        serializer.text(currentVideo.getRemoteMediaUri());
                        serializer.endTag(null, "v");
                        // Thumbnail, high-quality thumbnail and related URL follow as separate t,
                        // h and l children of f.
                        serializer.startTag(null, "t");
                        serializer.text(currentVideo.getThumbnailUri());
                        serializer.endTag(null, "t");
                        serializer.startTag(null, "h");
                        serializer.text(currentVideo.getHqThumbnailURL());
                        serializer.endTag(null, "h");
                        serializer.startTag(null, "l");
                        serializer.text(currentVideo.getRelatedUrl());
                        serializer.endTag(null, "l");
                        serializer.endTag(null, "f");
                    } else if (op instanceof SwitchOp) {
                        SwitchOp switchOp = (SwitchOp) op;
                        serializer.startTag(null, "s");
                        // The switch carries the first order as o and the second as n.
                        serializer.attribute(null, "o", Integer.toString(switchOp.mOldOrder));
                        serializer.attribute(null, "n", Integer.toString(switchOp.mNewOrder));
                        serializer.endTag(null, "s");
                    } else if (op instanceof DeleteOp) {
                        DeleteOp deleteOp = (DeleteOp) op;
                        serializer.startTag(null, "d");
                        serializer.attribute(null, "o", Integer.toString(deleteOp.mYoutubeMessage.getOrder()));
                        serializer.endTag(null, "d");
                    }
                }

                serializer.endTag("yf", "query");
                serializer.flush();

                // res stays null if serialization throws, so callers get null on failure.
                res = buf.toString();
            } catch (Exception e) {
                Log.e(TAG, "exception building xml for iq:", e);
            }
        }
        return res;
    }

    /**
     * Plain holders for queued operations; getChildElementXML tells them apart with instanceof.
     */
    private class AddVideoOp {
        YoutubeMessage mVideo;

        public AddVideoOp(YoutubeMessage m) {
            mVideo = m;
        }
    }

    private class SwitchOp {
        int mOldOrder;
        int mNewOrder;

        public SwitchOp(int oldOrder, int newOrder) {
            mOldOrder = oldOrder;
            mNewOrder = newOrder;
        }
    }

    private class DeleteOp {
        YoutubeMessage mYoutubeMessage;

        public DeleteOp(YoutubeMessage m) {
            mYoutubeMessage = m;
        }
    }
}
