/*
 * Builds IQs under the "svqx" namespace for the comments and likes of a Status24 post. A GET
 * carries only the status id. A SET writes one "ca" element per comment, tagged with the comment's
 * status id and a random post id, and one "la" element per like, each carrying the same liked
 * flag. The version, returned comment id and creation time fields only hold values through their
 * setters and getters; getChildElementXML never reads them.
 */
package to.typing.iq;

import android.util.Log;
import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Random;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.core.status24.Status24;
import to.typing.core.status24.Status24Comments;
import to.typing.core.status24.Status24Likes;

public class Status24ExtraInfoIQ extends IQ {

    private final static String TAG = Status24ExtraInfoIQ.class.getSimpleName();

    /**
     * Both lists start empty so a SET built with only comments or only likes can loop over the
     * other list without a null check; each factory replaces only the list it was given.
     */
    private ArrayList<Status24Comments> mComments = new ArrayList<Status24Comments>();
    private ArrayList<Status24Likes> mLikes = new ArrayList<Status24Likes>();
    private String mStatusId;
    private String mCommentsVersion;
    private String mLikesVersion;
    private String mOldVersionReturned;
    private String mNewVersionReturned;
    private String mCommentIdReturned;
    private String mCreatedAtReturned;
    /**
     * A random number from 0 to 9999 chosen by both SET factories; it is sent only as the "cpi"
     * attribute of comment elements.
     */
    private String mPostId;
    /**
     * Written as "1" or "0" in the "llk" attribute of every like element, so all likes in one IQ
     * share the same value.
     */
    private boolean mLiked;

    /**
     * Only the numeric status id is taken from the Status24, converted with String.valueOf.
     */
    public static Status24ExtraInfoIQ getStatus24ExtraInfoIQ(Status24 status) {
        Status24ExtraInfoIQ iq = new Status24ExtraInfoIQ();
        iq.setType(Type.GET);
        iq.mStatusId = String.valueOf(status.getStatusId());
        return iq;
    }

    /**
     * The likes list stays empty, so this IQ writes only "ca" elements.
     */
    public static Status24ExtraInfoIQ setStatus24ExtraInfoIQ(String statusId,
                                                             ArrayList<Status24Comments> comments) {
        Status24ExtraInfoIQ iq = new Status24ExtraInfoIQ();
        iq.setType(Type.SET);
        iq.mStatusId = statusId;
        iq.mComments = comments;
        iq.mPostId = String.valueOf(randInt(0, 9999));

        return iq;
    }

    /**
     * The comments list stays empty, so this IQ writes only "la" elements.
     */
    public static Status24ExtraInfoIQ setStatus24ExtraInfoIQ(String statusId,
                                                             ArrayList<Status24Likes> likes, boolean liked) {
        Status24ExtraInfoIQ iq = new Status24ExtraInfoIQ();
        iq.setType(Type.SET);
        iq.mStatusId = statusId;
        iq.mLikes = likes;
        iq.mLiked = liked;
        iq.mPostId = String.valueOf(randInt(0, 9999));

        return iq;
    }

    /**
     * Returns a value in [min, max] inclusive. For example, min 0 and max 9999 gives
     * nextInt(10000), which yields 0 to 9999, and adding 0 leaves it there. If max is below min,
     * nextInt throws IllegalArgumentException. A new Random is created on every call.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        return randomNum;
    }

    /**
     * Returns the stored list itself, so changes made through it are seen by later serialization.
     */
    public ArrayList<Status24Comments> getComments() {
        return mComments;
    }

    public ArrayList<Status24Likes> getLikes() {
        return mLikes;
    }

    public void setCommentsVersion(String version) {
        mCommentsVersion = version;
    }

    public void setLikesVersion(String version) {
        mLikesVersion = version;
    }

    public String getCommentsVersion() {
        return mCommentsVersion;
    }

    public String getLikesVersion() {
        return mLikesVersion;
    }

    public void setCommentIdReturned(String commentId) {
        mCommentIdReturned = commentId;
    }

    public String getCommentIdReturned() {
        return mCommentIdReturned;
    }

    public void setOldVersionReturned(String oldVersion) {
        mOldVersionReturned = oldVersion;
    }

    public String getOldVersionReturned() {
        return mOldVersionReturned;
    }

    public void setNewVersionReturned(String newVersion) {
        mNewVersionReturned = newVersion;
    }

    public String getNewVersionReturned() {
        return mNewVersionReturned;
    }

    public void setCreatedAtReturned(String createdAt) {
        mCreatedAtReturned = createdAt;
    }

    public String getCreatedAtReturned() {
        return mCreatedAtReturned;
    }

    /**
     * The random id chosen by a SET factory, or whatever setPostId stored; null for an IQ built by
     * getStatus24ExtraInfoIQ.
     */
    public String getPostId() {
        return mPostId;
    }

    public void setPostId(String postId) {
        mPostId = postId;
    }

    @Override
    public String getChildElementXML() {
        // Stays null if any serializer call throws.
        String res = null;
        XmlSerializer serializer = Xml.newSerializer();
        try {
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.setPrefix("", "svqx");
            serializer.startTag("svqx", "query");
            if (getType() == Type.GET) {
                serializer.startTag(null, "si");
                serializer.text(mStatusId);
                serializer.endTag(null, "si");
            } else if (getType() == Type.SET) {
                // Both loops always run; each factory fills only one list, so one of them normally
                // emits nothing.
                for (Status24Comments comment : mComments) {
                    serializer.startTag(null, "ca");
                    // The status id comes from each comment, not from mStatusId, which the SET
                    // branch never writes.
                    serializer.attribute(null, "si", String.valueOf(comment.getStatusId()));
                    serializer.attribute(null, "cpi", mPostId);
                    serializer.text(comment.getComment());
                    serializer.endTag(null, "ca");
                }
                for (Status24Likes like : mLikes) {
                    serializer.startTag(null, "la");
                    serializer.attribute(null, "si", String.valueOf(like.getStatusId()));
                    serializer.attribute(null, "llk", (mLiked ? "1" : "0"));
                    serializer.endTag(null, "la");
                }
            }
            serializer.endTag("svqx", "query");
            serializer.flush();
            res = writer.toString();
        } catch (Exception e) {
            Log.e(TAG, "Exception building xml for iq:", e);
        }
        return res;
    }
}
