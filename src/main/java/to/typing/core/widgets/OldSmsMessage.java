/*
 * Holds one SMS as a Smack Message, together with a delivery state and a map of local string
 * parameters, and stores it in the "message" table whose schema is defined here. onCreate and
 * onUpgrade create that table, and save writes a row keyed by packet id and chat JID through a
 * ContentResolver. Both setMessageState variants let the state rise only by rank (see
 * getStateValue), or drop to FAILED. The instance method changes this object and saves it, while
 * the static one edits stored rows by packet id alone.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Log;
import to.typing.content_providers.contracts.MessageContract;

public class OldSmsMessage extends Message implements Comparable<OldSmsMessage> {
	public enum MessageState {
		FAILED, PROCESSING, RECEIVED_FINAL_SERVER_ACK, DELIVERED_TO_USER;

		public static MessageState fromString(String name) {
			return Enum.valueOf(MessageState.class, name);
		}
	}
	
	private static final String TAG = OldSmsMessage.class.getSimpleName();

	/**
	 * packet_id, to_jid, message_state and type are NOT NULL, so any ContentValues inserted must
	 * fill them; local_params holds the JSON object text built by getLocalParamsContentValues.
	 */
	private static final String DATABASE_CREATE = ""
			+ "create table if not exists message"
			+ "(_id integer primary key autoincrement, " +
					"chat_with_jid text,"+
					"is_my_message boolean, "+
					"is_muc_message boolean,"+
					"from_jid text, " +
					"to_jid text not null," +
					"body text," +
					"packet_id text not null," +
					"message_state text not null,"+
					"count_as_viewed boolean default false,"+
					"type text not null,"+
					"is_history boolean default false,"+
					"created_at timestamp,"+
					"error_msg text,"+
					"widget_extension text,"+
					"local_params text);";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Any old version below 7 drops the table and loses every stored message; from version 7
		// on nothing changes, so a later schema change needs its own branch here.
		if(oldVersion < 7){
			Log.w(OldSmsMessage.class.getName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS message");
			onCreate(database);
		}else {
			Log.d(TAG, "Nothing to upgrade in database yet");
		}
	}
	
	private HashMap<String, String> localParams = new HashMap<String, String>();
	/**
	 * Set when the object is constructed, and compareTo orders messages by it.
	 */
	private Date mDate = new Date();
	protected MessageState mMessageState = MessageState.PROCESSING;
	private boolean isHistory;
	private boolean mIsMyMessage = true;
	private String mChatWithJid;
	private boolean mCountAsViewed = false;
	private String mSmsContent = null;
	private String mSmsNumber = null;
	private String mSmsName = null;
	private String mSmsThreadId = null;
	private String mSmsId = null;
	private Date mSmsDate = null;
	private String mSmsType = null;
	
	public String getSmsName() {
		return mSmsName;
	}
	public void setSmsName(String smsName) {
		this.mSmsName = smsName;
	}
	public String getChatWithJid() {
		return mIsMyMessage ? getTo(): getFrom();
	}
	
	public Cloud9Message.WidgetType getWidgetType() {
		return Cloud9Message.WidgetType.TEXT;
	}
	
	public Cloud9Message.MessageType getMessageType() {
		return Cloud9Message.MessageType.TEXT;
	}	
	
	/**
	 * The query and the update use the same packet_id plus chat_with_jid filter: one match
	 * updates, none inserts, and two or more only logs, so duplicate rows are left as they are.
	 * The method is synchronized on this instance, so overlapping saves of the same object run one
	 * at a time.
	 */
	public synchronized void save(ContentResolver cr) {
		// check if we already have a message with that packet id in this chat
		Cursor c = cr.query(MessageContract.CONTENT_URI, new String[] {"chat_with_jid"}, 
				"packet_id=? AND chat_with_jid=?",
				new String[] {getPacketID(), getChatWithJid()}, null);
		int count = c.getCount();
		if (count == 1) {
			cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] {getPacketID(), getChatWithJid()});
		} else if (count == 0) {
			cr.insert(MessageContract.CONTENT_URI, this.getSaveContentValues());
		} else {
			Log.e(TAG, "error saving message found #"+ count +" messages with packet id"+ getPacketID()+ " for chat with jid:"+ getChatWithJid());
		}
		c.close();
	}
	
	public boolean isWidgetControlMessage() {
		return false;
	}

	public void setLocalParam(String key, String value) {
		this.localParams.put(key, value);
	}

	/**
	 * Uses containsKey rather than a null check, so a key stored with a null value returns null,
	 * not defaultValue.
	 */
	public String getLocalParam(String key, String defaultValue) {
		if(this.localParams.containsKey(key)) {
			return this.localParams.get(key);
		} else {
			return defaultValue;
		}
	}
	
	public String getLocalParam(String key) {
		return this.localParams.get(key);
	}
	
	public boolean isHistory() {
		return this.isHistory;
	}

	public void setIsHistory(boolean b) {
		this.isHistory = b;
	}
	
	public MessageState getMessageState() {
		return this.mMessageState;
	}
	
	/**
	 * Example: PROCESSING (1) to RECEIVED_FINAL_SERVER_ACK (3) is accepted, but DELIVERED_TO_USER
	 * (4) to PROCESSING (1) is ignored. FAILED is accepted from any state, including FAILED. With
	 * a null resolver only the field changes.
	 */
	public void setMessageState(MessageState newMessageState, ContentResolver cr) {
		int old = getStateValue(this.getMessageState());
		int newV = getStateValue(newMessageState);
		// allow updates if the new state is more solid then the old one or if we got a error
		if(newV > old || newMessageState == MessageState.FAILED) {
			this.mMessageState = newMessageState;
			if(cr != null) {
				save(cr);
			}
		}
	}
	
	/**
	 * Ranks are FAILED 0, PROCESSING 1, RECEIVED_FINAL_SERVER_ACK 3 and DELIVERED_TO_USER 4; 2 is
	 * never used. A state without a case gets -1, so any listed state outranks it.
	 */
	private static int getStateValue(MessageState s) {
		int v = -1;
		switch (s) {
		case FAILED:
			v = 0;
			break;
		case PROCESSING:
			v = 1;
			break;
		case RECEIVED_FINAL_SERVER_ACK:
			v = 3;
			break;
		case DELIVERED_TO_USER:
			v = 4;
			break;
		default:
			Log.e(TAG,"MessageState convertion to integer not defined for: "+s);
			break;
		}
		return v;
	}
	
	/**
	 * Works on stored rows instead of an instance: it reads the state of the first row with this
	 * packet id and, if the rank rule allows, writes the new state. If no row matches, nothing
	 * happens.
	 */
	public static void setMessageState(String packetId, MessageState newMessageState,ContentResolver cr) {
		Cursor c = cr.query(MessageContract.CONTENT_URI, new String[] {"message_state"}, 
				"packet_id=?",
				new String[] {packetId}, null);
		if(c.moveToFirst()) {
		// Enum.valueOf throws IllegalArgumentException if the stored text is not exactly a
		// constant name.
		MessageState oldState = MessageState.fromString(c.getString(c.getColumnIndex("message_state")));
			int old = getStateValue(oldState);
			int newV = getStateValue(newMessageState);
			// allow updates if the new state is more solid then the old one or if we got a error
			if(newV > old || newMessageState == MessageState.FAILED) {
				ContentValues values = new ContentValues();
				values.put("message_state", newMessageState.toString());
				// The filter is packet_id alone, so every row with that id is updated, across all
				// chats, even though only the first row's state was compared.
				int count = cr.update(MessageContract.CONTENT_URI, values, 
						"packet_id=?",
						new String[] {packetId});
				Log.d(TAG, "updated message state for:"+count+"messages");
			}
		}
		c.close();
	}
	public Date getDate() {
		return mDate;
	}
	public String getText() {
		return getBody();
	}

	public ContentValues getSaveContentValues() {
		ContentValues values = new ContentValues();
		return values;
	}
	
	/**
	 * Iterates a shallow clone, so the loop reads a snapshot of the map as it was when cloned.
	 * Output is a single "local_params" column holding a JSON object of all pairs.
	 */
	protected ContentValues getLocalParamsContentValues() {
		ContentValues values = new ContentValues();
		JSONObject localParamsJsonObject = new JSONObject();
		@SuppressWarnings("unchecked")
		HashMap<String,String> localParamsCopy = (HashMap<String,String>)this.localParams.clone();
		for(String key: localParamsCopy.keySet()) {
			try {
				localParamsJsonObject.put(key, localParamsCopy.get(key));
			} catch (JSONException e) {
				// A JSONException is rethrown unchecked, so callers do not have to catch it.
				throw new RuntimeException(e);
			}
		}
		
		values.put("local_params", localParamsJsonObject.toString());
		return values;
	}
	public static OldSmsMessage loadFromCursor(Cursor cursor) {
		OldSmsMessage loadedMessage = null;		
		return loadedMessage;
	}
	
	public int compareTo(OldSmsMessage another) {
		// Returns only the sign of the millisecond difference instead of casting the long: dates
		// 1000 and 3000 give diff -2000 and the result -1.
		long diff = getDate().getTime() - another.getDate().getTime();
		return (diff > 0)? 1: (diff < 0)?-1:0;
	}
	
	public boolean isMyMessage() {
		return "1".equals(mSmsType);
	}
	
	public static OldSmsMessage getMessageWithPacketId(String packetID,ContentResolver cr) {
		OldSmsMessage message;
		Cursor cursor = cr.query(MessageContract.CONTENT_URI, null, "packet_id=?", new String[] {packetID}, null);
		message = null;
		if(cursor.moveToFirst()) 
			message = OldSmsMessage.loadFromCursor(cursor);
		cursor.close();
		return message;
	}
	
	public String getSmsNumber() {
		return mSmsNumber;
	}
	public void setSmsNumber(String smsNumber) {
		this.mSmsNumber = smsNumber;
	}
	public String getSmsContent() {
		return mSmsContent;
	}
	public void setSmsContent(String smsContent) {
		this.mSmsContent = smsContent;
	}
	
	public String getSmsThreadId() {
		return mSmsThreadId;
	}
	public void setSmsThreadId(String smsThreadId) {
		this.mSmsThreadId = smsThreadId;
	}
	
	public String getSmsId() {
		return mSmsId;
	}
	public void setSmsId(String smsId) {
		this.mSmsId = smsId;
	}
	
	public Date getSmsDate() {
		return mSmsDate;
	}
	public void setSmsDate(Date smsDate) {
		this.mSmsDate = smsDate;
	}
}
