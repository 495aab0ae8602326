/*
 * Requests chat history with one JID in the "miris:chat:history" namespace and holds the reply.
 * The four-argument constructors set the request fields and force type GET. getChildElementXML
 * writes them as with, sinceID, offset and max. The response side, made of the returned offset,
 * count, more-flag and messages, has separate fields that are set from outside through the setters
 * and addHistoryMessage.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;
import to.typing.core.user.User;

public class ChatHistoryIQ extends IQ
{

	private static final String TAG = ChatHistoryIQ.class.getSimpleName();
	
	/**
	 * One returned history entry: an int epoch timestamp and the message text, kept in the order
	 * they are added.
	 */
	public class ChatHistoryMessage
	{
		public int mEpoch;		
		public String mMessage;
		
		public ChatHistoryMessage(int epoch, String message)
		{
			mEpoch = epoch;
			mMessage = message;
		}
		public String toString() {
			StringBuilder buf = new StringBuilder();
			buf.append("<ChatHistoryMessage>:{");
			buf.append("epoch: "+Integer.toString(mEpoch)+",");
			buf.append("message:"+mMessage+"}\n");
			return buf.toString();
		}
		
	}
	
	private String mJid = null;
	private String mSinceId = null;
	/**
	 * Offset sent in the request; it is separate from mOffset, which holds the offset given back
	 * in the reply.
	 */
	private String mGetOffset = null;
	private int mMax = 0;
	
	
	/**
	 * Reply-side state, stored here by whoever reads the server's answer.
	 */
	private String mOffset = null;
	private int mNumReturned = 0;
	private boolean mHasMore = false;
	
	private ArrayList<ChatHistoryMessage> mHistoryMessages = null;
	
	public ChatHistoryIQ()
	{
		mHistoryMessages = new ArrayList<ChatHistoryMessage>();
	}
	
	public ChatHistoryIQ(String jid, int max, String sinceId, String offset)
	{
		super();
		setType(IQ.Type.GET);
		
		mJid = jid;
		// Null since-id and offset become "", so the serializer always writes an element, empty if
		// nothing was given.
		mSinceId = (sinceId==null) ? "": sinceId;
		mGetOffset = (offset==null) ? "": offset;
		mMax = max;
	}
	
	/**
	 * Reads the JID from the user object and delegates, so the user must not be null.
	 */
	public ChatHistoryIQ(User user, int max, String sinceId, String offset)
	{
		this(user.getJid(),max,sinceId,offset);
	}
	
	
	@Override
	public String getChildElementXML() 
	{
		// Only GET is supported; other types log an error and return "", while a serializer error
		// returns null further down.
		if(getType() != IQ.Type.GET)
		{
			Log.e(TAG, "bad iq type, should be 'get'");
			return "";
		}
		else
		{
			XmlSerializer serializer = Xml.newSerializer();
			try
			{
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.setPrefix("", "miris:chat:history");
				serializer.startTag("miris:chat:history", "query");
				
				/**
				 * XML structure is:
				 *
				 * <query xmlns="miris:chat:history">
				 * <with>jid</with>
				 * <sinceID>message_id</sinceID>
				 * <offset>offset</offset>
				 * <max>max</max>
				 * </query>
				 */
				
				serializer.startTag(null, "with");
				serializer.text(mJid);
				serializer.endTag(null, "with");
				
				serializer.startTag(null, "sinceID");
				serializer.text(mSinceId);
				serializer.endTag(null, "sinceID");
				
				serializer.startTag(null, "offset");
				serializer.text(mGetOffset);
				serializer.endTag(null, "offset");
				
				serializer.startTag(null, "max");
				// Max is always written as a decimal, including 0.
				serializer.text(Integer.toString(mMax));
				serializer.endTag(null, "max");
				
				serializer.endTag("miris:chat:history", "query");
				serializer.flush();
				return writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		return null;
	}
	
	public String getmOffset() {
		return mOffset;
	}

	public void setmOffset(String mOffset) {
		this.mOffset = mOffset;
	}

	public int getmNumReturned() {
		return mNumReturned;
	}

	public void setmNumReturned(int mNumReturned) {
		this.mNumReturned = mNumReturned;
	}

	public boolean ismHasMore() {
		return mHasMore;
	}

	public void setmHasMore(boolean mHasMore) {
		this.mHasMore = mHasMore;
	}

	public ArrayList<ChatHistoryMessage> getHistoryMessages()
	{
		return mHistoryMessages;
	}
	
	public void addHistoryMessage(int epoch, String message)
	{
		this.mHistoryMessages.add(new ChatHistoryMessage(epoch,message));
	}
	
	
}
