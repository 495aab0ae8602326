/*
 * Builds the XMPP IQ payload for memory requests under the "mem" namespace. Static factories set
 * the IQ type and fill only the fields one request needs, and getChildElementXML picks what to
 * write from the type and from which fields are set. A GET asks for memories, optionally only
 * those after a given id. A SET either removes a comma-joined list of ids or adds one memory
 * described by URL, thumbnail, type and origin, with optional destination, text, source and extra.
 * Memory objects are collected with addMemory and read with getMemories, which both create the
 * list on first use.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.memories.Memory;

public class MemoriesIQ extends IQ {
    private final static String TAG = MemoriesIQ.class.getSimpleName();
    /**
     * Only deleteMemoriesIQ sets this; in a SET, a non-null value selects the remove branch over
     * the add branch.
     */
    private List<String> mRemoveIds = null;
    private List<Memory> mMemories = null;
    /**
     * Sent as the text of an <i> element on a GET; null or empty means no element is written.
     */
    private String mMemoryId = null;

    /**
     * Short type codes; getChildElementXML writes mType verbatim into <t>, so a code passed to
     * addMemoryIQ is sent as given.
     */
    public final static String TYPE_IMAGE = "i";
    public final static String TYPE_VIDEO = "v";
    public final static String TYPE_MUSIC_VIDEO = "mv";

    /**
     * Short source codes; mSourceUI is written verbatim into <s> when it is non-empty.
     */
    public final static String SOURCE_PING = "P";
    public final static String SOURCE_CHAT = "C";
    public final static String SOURCE_STATUS24 = "S";

    private String mUrl = null;
    private String mThumbUrl = null;
    private String mType = null;
    private String mOriginUser = null;
    private String mDestinationUser = null;
    private String mText = null;
    private String mSourceUI = null;
    private String mExtra = null;

    /**
     * When serialized, the ids are joined into one <r> element, so ["a","b","c"] becomes
     * <r>a,b,c</r>. An empty list still writes an empty <r>, since only null selects the add
     * branch.
     */
    public static MemoriesIQ deleteMemoriesIQ(List<String> memoriesIdsToDelete) {
        MemoriesIQ iq = new MemoriesIQ();
        iq.setType(IQ.Type.SET);
        iq.mRemoveIds = memoriesIdsToDelete;
        return iq;
    }

    public static MemoriesIQ getMemoriesIQ() {
        MemoriesIQ iq = new MemoriesIQ();
        iq.setType(IQ.Type.GET);
        return iq;
    }

    /**
     * A null or empty id produces the same XML as getMemoriesIQ.
     */
    public static MemoriesIQ getMemoriesAfterMemoryIQ(String mostRecentMemoryId) {
        MemoriesIQ iq = new MemoriesIQ();
        iq.setType(IQ.Type.GET);
        iq.mMemoryId = mostRecentMemoryId;
        return iq;
    }

    /**
     * url, thumbUrl, type and sourceJid are written unconditionally; the other four are written
     * only when non-null and non-empty.
     */
    public static MemoriesIQ addMemoryIQ(String url, String type, String thumbUrl, String sourceJid,
                                         String destinationJid, String text, String sourceUI, String extra) {
        MemoriesIQ iq = new MemoriesIQ();
        iq.setType(IQ.Type.SET);
        iq.mUrl = url;
        iq.mType = type;
        iq.mThumbUrl = thumbUrl;
        iq.mOriginUser = sourceJid;
        iq.mDestinationUser = destinationJid;
        iq.mText = text;
        iq.mSourceUI = sourceUI;
        iq.mExtra = extra;
        return iq;
    }

    @Override
    public String getChildElementXML() {
        // Stays null if serialization throws, so the caller gets null rather than partial XML.
        String res = null;

        XmlSerializer serializer = Xml.newSerializer();
        try {
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serializer.setPrefix("", "mem");
            serializer.startTag("mem", "query");
            if (getType() == Type.GET) {
                if (mMemoryId != null && mMemoryId.length() > 0) {
                    serializer.startTag(null, "i");
                    serializer.text(mMemoryId);
                    serializer.endTag(null, "i");
                }
            } else if (getType() == Type.SET) {
                if (mRemoveIds != null) {
                    // The initial capacity is a rough guess of two characters per id;
                    // StringBuilder grows as needed.
                    StringBuilder sb = new StringBuilder(mRemoveIds.size() * 2);
                    boolean isFirst = true;
                    for (String id : mRemoveIds) {
                        // The flag puts a comma before every id except the first, so there is no
                        // leading or trailing comma.
                        if (isFirst) {
                            isFirst = false;
                        } else {
                            sb.append(",");
                        }
                        sb.append(id);
                    }

                    serializer.startTag(null, "r");
                    serializer.text(sb.toString());
                    serializer.endTag(null, "r");
                } else {
                    serializer.startTag(null, "u");
                    serializer.text(mUrl);
                    serializer.endTag(null, "u");
                    serializer.startTag(null, "p");
                    serializer.text(mThumbUrl);
                    serializer.endTag(null, "p");
                    serializer.startTag(null, "t");
                    serializer.text(mType);
                    serializer.endTag(null, "t");
                    serializer.startTag(null, "ou");
                    serializer.text(mOriginUser);
                    serializer.endTag(null, "ou");
                    // The optional fields are each checked for null and empty, so an empty string
                    // is treated the same as an absent value.
                    if (mDestinationUser != null && mDestinationUser.length() > 0) {
                        serializer.startTag(null, "du");
                        serializer.text(mDestinationUser);
                        serializer.endTag(null, "du");
                    }
                    if (mText != null && mText.length() > 0) {
                        serializer.startTag(null, "txt");
                        serializer.text(mText);
                        serializer.endTag(null, "txt");
                    }
                    if (mSourceUI != null && mSourceUI.length() > 0) {
                        serializer.startTag(null, "s");
                        serializer.text(mSourceUI);
                        serializer.endTag(null, "s");
                    }
                    if (mExtra != null && mExtra.length() > 0) {
                        serializer.startTag(null, "e");
                        serializer.text(mExtra);
                        serializer.endTag(null, "e");
                    }
                }
            }
            serializer.endTag("mem", "query");
            serializer.flush();
            res = writer.toString();

        } catch (Exception e) {
            Log.e(TAG, "exception building xml for iq:", e);
        }
        return res;
    }

    /**
     * Creates the list lazily, so an IQ that only sends a request never allocates one.
     */
    public void addMemory(Memory memory) {
        if (mMemories == null) {
            mMemories = new ArrayList<Memory>();
        }
        mMemories.add(memory);
    }

    /**
     * Never returns null: an empty list is created and kept if none exists, so later addMemory
     * calls append to the same list the caller holds.
     */
    public List<Memory> getMemories() {
        if (mMemories == null) {
            mMemories = new ArrayList<Memory>();
        }
        return mMemories;
    }

}
