/*
 * Builds IQs under the "svq" namespace for Status24 posts. A GET asks for statuses, optionally for
 * one user (j) and only after a given id (lsi). A SET either deletes the status id given to
 * deleteStatusIQ or posts a Cloud9Message with post id, time to live and share flag. For a post,
 * the message is serialized to XML on its own and a fixed placeholder is written in its place.
 * Once the query is complete, the placeholder is replaced by the escaped message XML. The status
 * list, status id, post time and share link are held for callers and are not written here.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;

public class Status24IQ extends IQ {
    private final static String TAG = Status24IQ.class.getSimpleName();

    /**
     * The no-argument constructor creates this list empty; the server constructor and
     * deleteStatusIQ leave it null.
     */
    private ArrayList<Status24> mStatus;
    private String mUsername;
    private String mPostId;
    private int mTimeToLive;
    private long mStatusId;
    /**
     * Zero means no lower bound: the lsi element is written only when this is above zero.
     */
    private long mAfterId;
    private long mPostTime;
    /**
     * When non-null, a SET writes only a d element and ignores every message field.
     */
    private String mStatusIdToDelete = null;
    /**
     * Must be set before a posting SET is serialized, since both the message XML and the share
     * flag are read from it.
     */
    private Cloud9Message mMessage;
    private String mShareLink;

    public Status24IQ() {
        mStatus = new ArrayList<Status24>();
    }

    /**
     * Sets the destination to the given server; the IQ type is not set here.
     */
    public Status24IQ(String server) {
        mAfterId = 0;
        setTo(server);
    }

    public ArrayList<Status24> getStatus() {
        return mStatus;
    }

    public void setStatus(ArrayList<Status24> status) {
        mStatus = status;
    }

    public long getStatusId() {
        return mStatusId;
    }

    public void setStatusId(long statusId) {
        this.mStatusId = statusId;
    }

    public static Status24IQ deleteStatusIQ(String statusId) {
        Status24IQ iq = new Status24IQ();
        iq.mStatus = null;
        iq.mStatusIdToDelete = statusId;
        iq.setType(IQ.Type.SET);
        return iq;
    }

    @Override
    public String getChildElementXML() {
        String res = null;
        // Holds the message XML; it stays null on a GET or a delete, which skips the replacement
        // step.
        String failSafe = null;
        // Written as the text of m and later swapped for the escaped message XML; String.replace
        // substitutes every occurrence in the finished query.
        String dumbString = "REPLACE ME";
        XmlSerializer serializer = Xml.newSerializer();
        try {
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            if (getType() == Type.GET) {
                serializer.setPrefix("", "svq");
                serializer.startTag("svq", "query");
                if (getUsername() != null) {
                    serializer.startTag(null, "j");
                    serializer.text(getUsername());
                    serializer.endTag(null, "j");
                }
                // Only a positive id is sent, so the default of 0 asks for no lower bound.
                if (getAfterId() > 0) {
                    serializer.startTag(null, "lsi");
                    serializer.text(String.valueOf(getAfterId()));
                    serializer.endTag(null, "lsi");
                }
                serializer.endTag("svq", "query");
                serializer.flush();
                res = writer.toString();
            } else if (getType() == Type.SET) {
                serializer.setPrefix("", "svq");
                serializer.startTag("svq", "query");
                if (mStatusIdToDelete != null) {
                    serializer.startTag(null, "d");
                    serializer.text(mStatusIdToDelete);
                    serializer.endTag(null, "d");
                } else {
                    serializer.startTag(null, "m");

					/*
					 * The message XML is escaped and put in place of a
					 * placeholder once the rest of the query is serialized.
					 */
                    failSafe = getMessageInXml();

                    // Constant that will replace the message body later.
                    serializer.text(dumbString);
                    serializer.endTag(null, "m");
                    serializer.startTag(null, "pi");
                    serializer.text(getPostId());
                    serializer.endTag(null, "pi");
                    serializer.startTag(null, "ttl");
                    // The time to live is sent as its decimal string, e.g. 3600 becomes "3600".
                    serializer.text(String.valueOf(getTimeToLive()));
                    serializer.endTag(null, "ttl");
                    serializer.startTag(null, "ss");
                    // Sent as 1 or 0 from the message's share flag.
                    serializer.text(String.valueOf(getStatusShare()));
                    serializer.endTag(null, "ss");
                }
                serializer.endTag("svq", "query");
                serializer.flush();
                res = writer.toString();

                if (failSafe != null) {
                    // Escaping makes the message XML travel as text inside m rather than as child
                    // elements, e.g. "<" becomes "&lt;".
                    res = res.replace(dumbString, StringUtils.escapeForXML(failSafe));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "exception building xml for iq:", e);
        }
        // Null if the type is neither GET nor SET, or if serialization throws.
        return res;
    }

    private String getMessageInXml() {
        return this.getMessage().toXML();
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public long getAfterId() {
        return mAfterId;
    }

    public void setAfterId(long mAfterId) {
        this.mAfterId = mAfterId;
    }

    public Cloud9Message getMessage() {
        return mMessage;
    }

    public void setMessage(Cloud9Message mMessage) {
        this.mMessage = mMessage;
    }

    public String getPostId() {
        return mPostId;
    }

    public void setPostId(String mPostId) {
        this.mPostId = mPostId;
    }

    public int getTimeToLive() {
        return mTimeToLive;
    }

    public void setTimeToLive(int mTimeToLive) {
        this.mTimeToLive = mTimeToLive;
    }

    public long getPostTime() {
        return mPostTime;
    }

    public void setPostTime(long mPostTime) {
        this.mPostTime = mPostTime;
    }

    /**
     * 1 when the message is marked to share, otherwise 0; mMessage must be set before this is
     * called.
     */
    public int getStatusShare() {
        return mMessage.isToShare() ? 1 : 0;
    }

    public String getShareLink() {
        return this.mShareLink;
    }

    public void setShareLink(String sharelink) {
        this.mShareLink = sharelink;
    }

    /**
     * Same effect as the server constructor: the server becomes the IQ's destination.
     */
    public void setServer(String server) {
        setTo(server);
    }
}
