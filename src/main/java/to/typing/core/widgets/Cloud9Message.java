/*
 * Represents one chat message as a Smack XMPP Message that carries a WidgetMessagePacketExtension,
 * whose public and private string maps hold the widget settings sent with the message, plus a
 * separate map of device-only local params. Incoming packets pass through initFromXMPPMessage,
 * which copies addressing, extensions and delay timestamps and writes any inline base64 thumbnail
 * to a file. save routes each message by its status and ping flags to one of three
 * content-provider tables. The cursor loaders rebuild it as the widget-specific subclass by
 * reflection. The static setMessageState advances delivery state only forward, except that FAILED
 * can always be written.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Base64;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.content_providers.contracts.Status24MessageContract;
import to.typing.core.ping.PingChat;
import to.typing.federation.RegisterManager;
import to.typing.util.EmojiUtils;
import to.typing.util.EncryptUtils;

/**
 * Ordered by creation date through compareTo, so collections of messages sort oldest first.
 */
public class Cloud9Message extends Message implements Comparable<Cloud9Message> {
	/**
	 * Widget kind kept in the extension; the loaders look up the Widget by the extension's
	 * abbreviated type and instantiate its widgetClass.
	 */
	public enum WidgetType {
		TEXT, AUDIO, BING, GALLERY, YOUTUBE, CAMERA, GIFT, WAITING_FOR_OFFLINE, MUC,LIKE, TALKING_CHARACTER, LOCATION, STICKER, MUSIC_VIDEO
	}
	
	public final static int MAX_THUMB_PREVIEW_WIDTH = 182;
	public final static int MAX_THUMB_PREVIEW_HEIGHT = 224;
	/**
	 * Defaults for the ping media text and filter settings: the getters return them when the key
	 * is absent, and the matching setters do not store a value equal to them (compared
	 * case-insensitively).
	 */
	public static final String	DEFAULT_MEDIA_TEXT_SCALE	= "1";
	public static final String	DEFAULT_MEDIA_TEXT_ROTATION_DEGRES	= "0";
	public static final String	DEFAULT_MEDIA_TEXT_RELATIVE_X	= "50";
	public static final String	DEFAULT_MEDIA_TEXT_RELATIVE_Y	= "50";
	public static final String	DEFAULT_FILTER	= "none";

	public enum MessageType {
		VIDEO, IMAGE, TEXT, AUDIO, GIFT, CUSTOM, CUSTOM_MUC_LEAVE, LIKE, CUSTOM_MUC_INVITE, LOCATION, STICKER
	}

	/**
	 * Order matters: getStateValue ranks these 0 to 6 in declaration order and the static
	 * setMessageState refuses to lower the rank. Values are stored by enum name in the
	 * message_state column.
	 */
	public enum MessageState {
		FAILED, PROCESSING, RECEIVED_SERVER_ACK, RECEIVED_FINAL_SERVER_ACK, DELIVERED_TO_USER, READED_BY_USER, SERVER_HISTORY;
		/**
		 * valueOf throws IllegalArgumentException for a name that is not a constant and
		 * NullPointerException for null, so a row with a missing state cannot be loaded.
		 */
		public static MessageState fromString(String name) {
			return MessageState.valueOf(name);
		}
	}

	/**
	 * Private-param keys for the thumbnail: inline base64 data, height, remote URL and width.
	 * initFromXMPPMessage consumes the base64 entry and replaces it with a local file.
	 */
	public static final String kMessageThumbnailB64 = "p";
	public static final String kMessageThumbnailHeight = "h";
	public static final String kMessageThumbnailURL = "l";
	public static final String kMessageThumbnailWidth = "w";

	// set this variable if the messageThumbail might need to apply the filter
	// sent to the remote thumb
	private static final String kMessageStatusThumbNeedsToApplyFilter = "smtn2af";
	private static String kMessageStatusSmallPreviewThumb = "msspt";
	private static String kMessageStatusBigPreviewThumb = "mssbpt";

	/**
	 * Private-param keys for the ping text and media styling, read and written only through the
	 * getMessagePing* accessors and the overlay setters below.
	 */
	private static final String kMessagePingTextFontSize = "pstfs";
	private static final String kMessagePingMediaTextTemplate = "psmtt";
	private static final String kMessagePingMediaTextScale = "psmts";
	private static final String kMessagePingMediaTextRotationDegrees = "psmtr";
	private static final String kMessagePingMediaTextRelativePositionX = "psmtpx";
	private static final String kMessagePingMediaTextRelativePositionY = "psmtpy";
	private static String kMessagePingMediaTextDisableTextBox = "psmtdtb";
	private static String kMessagePingMediaTextEnableBlackFont = "psmtebf";
	private static final String kMessagePingMediaFilter = "psmf";
	private static final String kMessagePingMediaInitialFilter = "psmif";
	private static final String kMessagePingMediaOverlayImageTopLeft = "pmoitl";
	private static final String kMessagePingMediaOverlayImagePercentageTopLeft = "pmoiptl";
	private static final String kMessagePingMediaOverlayImageTopRight = "pmoitr";
	private static final String kMessagePingMediaOverlayImagePercentageTopRight = "pmoiptr";
	private static final String kMessagePingMediaOverlayImageBottomLeft = "pmoibl";
	private static final String kMessagePingMediaOverlayImagePercentageBottomLeft = "pmoipbl";
	private static final String kMessagePingMediaOverlayImageBottomRight = "pmoibr";
	private static final String kMessagePingMediaOverlayImagePercentageBottomRight = "pmoipbr";
	private static final String kMessagePingTextTemplateFont = "psttf";
	private static final String kMessagePingTextFont = "pstf";
	private static final String kMessagePingTextTemplate = "pstt";
	private static final String kMessagePingPreviewTime = "pt";
	private static final String kMessagePingTextUseDarkText = "pstudt";
	private static final String kMessagePingTextBGColor = "pstbgc";
	private static final String kMessagePingTextAlignment = "psta";

	/**
	 * Flag keys: s24 and pm are private values of "1" or "0" that decide which table save and
	 * delete use; r2s is a public value naming the status being replied to.
	 */
	private static final String kMessageReplyToStatus = "r2s";
	private static final String kMessageIsStatus = "s24";
	private static final String kMessageIsPing = "pm";
	private static final String kMessageIsScreenShoot = "ps";

	/**
	 * Public-param keys for an attached song, written by setSongEntry and read back by
	 * getSongEntry; protected so subclasses can read the same entries.
	 */
	protected static final String kSongTextMessageID = "sti";
	protected static final String kSongTextMessageArtistID = "stai";
	protected static final String kSongTextMessageITunesLink = "stl";
	protected static final String kSongTextMessageThumbLink = "stt";
	protected static final String kSongTextMessageMediaLink = "stm";
	protected static final String kSongTextMessageArtist = "sta";
	protected static final String kSongTextMessageTrackName = "stn";

	// private variables
	private static final String TAG = Cloud9Message.class.getSimpleName();
	/**
	 * Keys into localParams, which is saved as JSON in the local_params column and is not part of
	 * the widget extension sent over XMPP.
	 */
	private static final String kLocalTaggedMessage = "taggedMessage";
	private static final String kLocalThumbUri = "ltu";
	private static final String kLocalMediaUri = "lmu";
	private static final String kLocalMessageHasEmojiTags = "hasEmojiTags";
	private static final String kLocalHasRunEmojiTagger = "hasRunEmojiTagger";
	private static final String kLocalLikedByMe = "liked_by_me";
	private static final String kLocalLikeAmount = "like_amount";
	private static final String kLocalLikeNeedsVisualUpdate = "like_needs_visual_update";
	
	private boolean mIsSms;
	/**
	 * Bare JID of the other side of the chat; once non-null, setFrom and setTo leave it alone.
	 */
	private String mChatWithJid;
	private String mChatWithPhone;
	private Date mDate;
	/**
	 * Delivery progress of this copy; new messages start at PROCESSING.
	 */
	protected MessageState mMessageState;
	private WidgetMessagePacketExtension mWidgetMessageExtension;
	private boolean isHistory;
	private boolean mIsMuc;
	/**
	 * Synchronized so setLocalParam and getLocalParam can be called from several threads; the
	 * cursor loaders replace it with a plain HashMap built from the stored JSON.
	 */
	private Map<String, String> localParams = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Tri-state cache: null means not yet decided, and isMyMessage fills it from the addresses the
	 * first time it is asked.
	 */
	private Boolean mIsMyMessage = null;
	/**
	 * Set when the message reaches READED_BY_USER and merged with the stored row in
	 * saveStatusMessage; persisted as count_as_viewed.
	 */
	private boolean mCountAsViewed = false;
	public boolean isAStatusRetry = false;
	private boolean mIsToShare = false;
	public Object tmpStatusRef;

    public WidgetMessagePacketExtension getWidgetMessageExtension() {
		return mWidgetMessageExtension;
	}

	public void setWidgetMessageExtension(WidgetMessagePacketExtension widgetMessageExtension) {
		this.mWidgetMessageExtension = widgetMessageExtension;
	}

	/**
	 * Leaves mWidgetMessageExtension null, so every accessor that reads the extension throws until
	 * one is attached; the cursor loaders call this through reflection and then assign the
	 * extension parsed from the stored JSON.
	 */
	public Cloud9Message() {
		super();
		this.mDate = new Date();
		this.mMessageState = MessageState.PROCESSING;
	}

	/**
	 * Used for new outgoing messages: gives them a fresh packet ID, chat type and an empty
	 * extension of the given widget and message type, attached to the packet so it is serialized
	 * with it.
	 */
	public Cloud9Message(WidgetType widgetType, MessageType messageType) {
		this();
		this.setPacketID(Packet.nextID());
		this.setType(Message.Type.chat);
		mWidgetMessageExtension = new WidgetMessagePacketExtension();
		mWidgetMessageExtension.setWidgeType(widgetType);
		mWidgetMessageExtension.setMessageType(messageType);
		// Back-reference from the extension to its message, set in the same way by
		// initFromXMPPMessage and by every cursor loader.
		mWidgetMessageExtension.mMessage = this;
		addExtension(mWidgetMessageExtension);
	}

	@Override
	public void setFrom(String from) {
		super.setFrom(from);
		String hostname = StringUtils.parseServer(from);
		if (!isMyMessage()) {
			if (this.mChatWithJid == null) {
				this.setChatWithJid(StringUtils.parseBareAddress(from));
			}
		}
		if (hostname != null && hostname.startsWith("muc") == true) {
			setType(Type.groupchat);
			setIsMucMessage(true);
		}
	}

	/**
	 * Mirror of setFrom: for an outgoing message the recipient's bare JID becomes the chat partner
	 * when none is set yet, and a "muc" server part marks group chat.
	 */
	@Override
	public void setTo(String to) {
		super.setTo(to);
		String hostname = StringUtils.parseServer(to);
		if (isMyMessage()) {
			if (this.mChatWithJid == null) {
				this.setChatWithJid(StringUtils.parseBareAddress(to));
			}
		}
		if (hostname != null && hostname.startsWith("muc") == true) {
			setType(Type.groupchat);
			setIsMucMessage(true);
		}
	}

	public void initFromXMPPMessage(Message xmppMessage) {
		String fromJidBare = StringUtils.parseBareAddress(xmppMessage.getFrom());
		String fromJidResource = StringUtils.parseResource(xmppMessage.getFrom());
		setIsMucMessage(StringUtils.parseServer(fromJidBare).startsWith("muc"));
		if (isMucMessage()) {
			fromJidResource = fromJidResource.replace("_", "@");
			setFrom(fromJidResource);
		} else {
			setFrom(fromJidBare);
		}
		// An error in the packet is only logged; the message is still built and returned to the
		// caller's flow.
		if(xmppMessage.getError() != null){
			Log.e(TAG, "message contains error: " + xmppMessage.getError());
		}
		this.setBody(xmppMessage.getBody());
		this.setTo(xmppMessage.getTo());
		// Overrides whatever setFrom or setTo chose: the chat partner is the bare JID of the
		// packet's from, which for room messages is the room itself rather than the member.
		this.setChatWithJid(StringUtils.parseBareAddress(xmppMessage.getFrom()));
		this.setPacketID(xmppMessage.getPacketID());
		this.setSubject(xmppMessage.getSubject());
		this.setType(xmppMessage.getType());		
		setDateFromMessage(xmppMessage);
		// Every extension is re-attached to this packet; the widget one is also kept as
		// mWidgetMessageExtension and linked back, and the private-value lookup below depends on
		// it being found here or set before.
		for (PacketExtension temp : xmppMessage.getExtensions()) {
			addExtension(temp);
			if (temp instanceof WidgetMessagePacketExtension) {
				mWidgetMessageExtension = (WidgetMessagePacketExtension) temp;
				mWidgetMessageExtension.mMessage = this;
				
			}
		}
		// in case thumb is base64 save it to file
		String b64Thumb = this.getPrivateValue(kMessageThumbnailB64);
		if (b64Thumb != null && b64Thumb.length() > 0){
			byte[] thumbData = Base64.decode(b64Thumb.getBytes(), Base64.DEFAULT);
			BufferedOutputStream oss = null;
			File fileToSave;
			try {
				// The file is named after the current time in milliseconds, for example
				// 1700000000000.png, inside Config.getPath().
				fileToSave = new File(Config.getPath(), File.separator + (new Date().getTime()) + ".png");
				oss = new BufferedOutputStream(new FileOutputStream(fileToSave));
				oss.write(thumbData);
				oss.flush();
				oss.close();
				// Only reached when the write succeeded, so on an IOException the local thumb URI
				// stays unset and getThumbnailUri falls back to the remote URL.
				setLocalThumbUri(Uri.fromFile(fileToSave).toString());		
			}catch (IOException e) {
				Log.e(TAG, "error saving base b64 thumbnail to file");
			}	
		}
		
		// Clears the base64 entry whether or not the file was written, so the raw image data is
		// not kept in the extension that gets saved as JSON.
		setPrivateValue(kMessageThumbnailB64, null);
		
	}

	/**
	 * For a MUC message, or once a partner was set, returns the stored field even if it is null.
	 * Otherwise it derives the partner: the recipient for a message of mine that was not sent from
	 * my own account JID, else the sender as stored, which may include a resource.
	 */
	public String getChatWithJid() {
		if (isMucMessage() || mChatWithJid != null) {
			return this.mChatWithJid;
		}
		if (this.isMyMessageAndNotFromMe()) {
			return this.getTo();
		} else {
			return this.getFrom();
		}
	}

	public void setChatWithJid(String bareJid) {
		this.mChatWithJid = bareJid;
	}

	/**
	 * Like the other extension accessors below, this delegates to mWidgetMessageExtension and
	 * needs it to be non-null.
	 */
	public WidgetType getWidgetType() {
		return mWidgetMessageExtension.getWidgetType();
	}

	public void setMessageType(MessageType messageType) {
		this.mWidgetMessageExtension.setMessageType(messageType);
	}

	public void setWidgetType(WidgetType widgetType) {
		this.mWidgetMessageExtension.setWidgeType(widgetType);
	}

	/**
	 * Rebases an offline-delivered message onto the device clock. The time the server held the
	 * message (the "resend" stamp minus the "delay" stamp) is subtracted from now. Example: delay
	 * at 10:00:00 and resend at 10:05:00 give a date five minutes before now. Without a delay
	 * stamp the date is now; without a resend stamp, the delay stamp.
	 */
	private void setDateFromMessage(Message xmppMessage) {
		Date enteredOfflineDate = null, leftServerDate = null;
		long diffMilliseconds;

		// The delay element in the urn:xmpp:delay namespace is the delayed-delivery stamp of when
		// the server stored the message.
		PacketExtension enteredOfflineTime = xmppMessage.getExtension("delay", "urn:xmpp:delay");
		if (enteredOfflineTime != null && enteredOfflineTime instanceof DelayInformation) {
			enteredOfflineDate = ((DelayInformation) enteredOfflineTime).getStamp();
		}

		PacketExtension leftServerTime = xmppMessage.getExtension("resend", "urn:xmpp:delay");
		// Smack's DelayInfo reports the element name "delay" for <resend> too: it is the other stamp.
		for (PacketExtension e : xmppMessage.getExtensions())
			if (leftServerTime == null && e != enteredOfflineTime && e instanceof DelayInformation && "urn:xmpp:delay".equals(e.getNamespace())) leftServerTime = e;
		if (leftServerTime != null && leftServerTime instanceof DelayInformation) {
			leftServerDate = ((DelayInformation) leftServerTime).getStamp();
		}
		if (enteredOfflineDate == null) {
			this.mDate = new Date();
		} else {
			// A delay without a resend stamp leaves the server now.
			diffMilliseconds = (leftServerDate != null ? leftServerDate : new Date()).getTime() - enteredOfflineDate.getTime();
			Date nowDate = new Date();
			// The held time is subtracted from the device clock rather than using the server stamp
			// directly, so dates stay comparable with locally created messages.
			this.mDate = new Date(nowDate.getTime() - diffMilliseconds);
		}
	}

	public MessageType getMessageType() {
		return mWidgetMessageExtension.getMessageType();
	}

	/**
	 * Private params travel inside the widget extension; the getters below read from the same map
	 * and return null for an absent key.
	 */
	public void setPrivateValue(String privateKey, String privateValue) {
		mWidgetMessageExtension.mPrivateParams.put(privateKey, privateValue);
	}

	public String getPrivateValue(String privateKey) {
		return mWidgetMessageExtension.mPrivateParams.get(privateKey);
	}

	/**
	 * Same as deletePrivateValue.
	 */
	public void removePrivateValue(String privateKey) {
		this.deletePrivateValue(privateKey);
	}

	/**
	 * Removing an absent key is a no-op.
	 */
	public void deletePrivateValue(String privateKey) {
		if (hasPrivateKey(privateKey)) {
			mWidgetMessageExtension.mPrivateParams.remove(privateKey);
		}
	}

	public Boolean hasPrivateKey(String privateKey) {
		return mWidgetMessageExtension.mPrivateParams.containsKey(privateKey);
	}
	public Boolean hasPublicKey(String dataKey) {
		return mWidgetMessageExtension.mPublicParams.containsKey(dataKey);
	}

	/**
	 * Stores the number as its decimal string, for example 42 becomes "42".
	 */
	public void setStringValue(String dataKey, int dataValue) {
		mWidgetMessageExtension.mPublicParams.put(dataKey, String.valueOf(dataValue));
	}

	/**
	 * Public params are a second map in the same extension, separate from the private one; song
	 * data and the reply-to-status ID live here.
	 */
	public void setStringValue(String dataKey, String dataValue) {
		mWidgetMessageExtension.mPublicParams.put(dataKey, dataValue);
	}

	public String getStringValue(String dataKey) {
		return mWidgetMessageExtension.mPublicParams.get(dataKey);
	}

	/**
	 * Picks the table from the flags: neither flag goes to message, the status flag goes to
	 * status_message, and only the ping flag goes to ping_message. Status is tested before ping,
	 * so a message with both flags is saved as a status. Each branch inserts a new row or updates
	 * the one with the same packet ID and chat.
	 */
	public synchronized void save(ContentResolver cr) {
		if (!(this.isPing() || this.isStatus())) {
			this.saveNormalMessage(cr);
		} else if (this.isStatus()) {
			saveStatusMessage(cr);
		} else {
			this.savePingMessage(cr);
		}
	}

	/**
	 * Removes the media files, the thumbnail file and the database row. When no local media URI is
	 * set it deletes up to three files derived from the file name in getMediaUri: the plain one
	 * and the ones prefixed "/dec" and "/enc". In this class getMediaUri returns null, so that
	 * branch only runs where it is overridden. The table choice follows the same
	 * status-before-ping order as save.
	 */
	public synchronized void delete(ContentResolver cr) {
		// localMediaFileExists only checks that the local URI param is set; File(URI) requires an
		// absolute file: URI.
		if (this.localMediaFileExists() == true) {
			File file = new File(URI.create(this.getLocalMediaUri()));
			file.delete();
		} else {
			// delete previews media
			String mediaUri = this.getMediaUri();
			if (mediaUri != null && mediaUri.length() > 0) {
				// delete decrypted or original file
				File file = new File(Config.getFilePath(EncryptUtils.getFileNameFromUri(mediaUri)));
				if (file.exists() == true){
					file.delete();
				}

				// delete decrypted file
				file = new File(Config.getFilePath("/dec" + EncryptUtils.getFileNameFromUri(mediaUri)));
				if (file.exists() == true){
					file.delete();
				}
				
				// delete encrypted file (if exists)
				file = new File(Config.getFilePath("/enc" + EncryptUtils.getFileNameFromUri(mediaUri)));
				if (file.exists() == true){
					file.delete();
				}
			}
		}
		
		if (this.localThumbFileExists() == true) {
			File file = new File(URI.create(this.getLocalThumbUri()));
			file.delete();
		}
		Uri uri = MessageContract.CONTENT_URI;
		Uri notify = ChatContract.CONTENT_URI;
		String where = "packet_id = ?";
		
		if(this.isStatus()){
			uri = Status24MessageContract.CONTENT_URI;
			notify = Status24Contract.CONTENT_URI;
		}else if(this.isPing()){
			uri = PingMessageContract.CONTENT_URI;
			notify = PingChatContract.CONTENT_URI;
		}
		// Deletes every row with this packet ID in the chosen table, whatever its chat, then
		// notifies observers of the matching chat list URI.
		cr.delete(uri, where, new String[] { this.getPacketID() });
		cr.notifyChange(notify, null);
		
		
		// decrement unread messages
		if(this.isPing() && !this.isMyMessage()){
			Cursor pingCursor = cr.query(PingChatContract.CONTENT_URI, null, "chat_with=?", 
					new String[] { this.getChatWithJid() },	null);
			if (pingCursor.moveToFirst()) {
				PingChat chat = PingChat.loadFromCursor(pingCursor,cr);
				
				if(chat.unreadMessageCount > 0){
					chat.unreadMessageCount--;
				}
				
				chat.save(cr);
				
			}
			pingCursor.close();
		}
	}

	/**
	 * Upsert keyed by packet ID plus chat JID. Exactly one match updates it, none inserts, and
	 * more than one only logs and writes nothing.
	 */
	private synchronized void saveStatusMessage(ContentResolver cr) {
		Cursor c = cr.query(Status24MessageContract.CONTENT_URI, null, "packet_id=? AND chat_with_jid=?",
				new String[] { this.getPacketID(), this.getChatWithJid() }, null);
		int count = c.getCount();
		Uri uriInsert = null;
		if (count == 1) {
			c.moveToFirst();
			Cloud9Message m = Cloud9Message.loadStatusFromCursor(c);
			// Merges the stored viewed flag into this object before building the values, so a
			// status once viewed stays viewed even if this copy was created with the flag false.
			this.mCountAsViewed |= m.countAsViewed();
			cr.update(Status24MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), this.getChatWithJid() });
			cr.notifyChange(Status24MessageContract.CONTENT_URI, null);

		} else if (count == 0) {
			uriInsert = cr.insert(Status24MessageContract.CONTENT_URI, this.getSaveContentValues());
			Log.d(TAG, "URL DO INSERT:" + uriInsert.toString());
		} else {
			Log.e(TAG, "error saving message found #" + count + " messages with packet id" + this.getPacketID() + " for chat with jid:"
					+ this.getChatWithJid());
		}
		c.close();

	}

	public boolean countAsViewed() {
		return this.mCountAsViewed;
	}

	/**
	 * Same upsert rule as saveStatusMessage for the ping table, but without merging the stored
	 * viewed flag.
	 */
	private synchronized void savePingMessage(ContentResolver cr) {
		Cursor c = cr.query(PingMessageContract.CONTENT_URI, new String[] { "chat_with_jid" },
				"packet_id=? AND chat_with_jid=?", new String[] { this.getPacketID(), this.getChatWithJid() }, null);
		int count = c.getCount();
		Uri uriInsert = null;
		if (count == 1) {
			cr.update(PingMessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), this.getChatWithJid() });
		} else if (count == 0) {

			uriInsert = cr.insert(PingMessageContract.CONTENT_URI, this.getSaveContentValues());
			Log.d(TAG, "URL DO INSERT:" + uriInsert.toString());
		} else {
			Log.e(TAG, "error saving message found #" + count + " messages with packet id" + this.getPacketID() + " for chat with jid:"
					+ this.getChatWithJid());

		}
		c.close();
	}

	/**
	 * Upsert into the message table. The lookup key depends on which addresses are known: packet
	 * ID with both JID and phone, with JID only, or with phone only. When neither is known no
	 * query runs, the count stays 0, and a new row is inserted.
	 */
	private synchronized void saveNormalMessage(ContentResolver cr) {
		Cursor c = null;
		int count = 0;
		if (this.getChatWithJid() != null && this.getChatWithPhone() != null) {
			c = cr.query(MessageContract.CONTENT_URI, new String[] { "chat_with_jid" },
					"packet_id=? AND (chat_with_jid=? AND chat_with_phone=?)", new String[] { this.getPacketID(), this.getChatWithJid(),
							this.getChatWithPhone() }, null);
		} else if (this.getChatWithJid() != null) {
			c = cr.query(MessageContract.CONTENT_URI, new String[] { "chat_with_jid" }, "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), this.getChatWithJid() }, null);
		} else if (this.getChatWithPhone() != null) {
			c = cr.query(MessageContract.CONTENT_URI, new String[] { "chat_with_jid" }, "packet_id=? AND chat_with_phone=?",
					new String[] { this.getPacketID(), this.getChatWithPhone() }, null);

		}

		if (c != null) {
			count = c.getCount();
		}
		Uri uriInsert = null;

		// The update reuses the same key choice as the query; if JID is null here, phone must have
		// been the non-null one that produced the match.
		if (count == 1) {
			if (this.getChatWithJid() != null && this.getChatWithPhone() != null) {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(),
						"packet_id=? AND (chat_with_jid=? AND chat_with_phone=?)", new String[] {
						this.getPacketID(), this.getChatWithJid(), this.getChatWithPhone() });
			} else if (this.getChatWithJid() != null) {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
						new String[] { this.getPacketID(), this.getChatWithJid() });
			} else {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_phone=?",
						new String[] { this.getPacketID(), this.getChatWithPhone() });
			}
		} else if (count == 0) {
			// ContentResolver.insert returns the URI of the new row.
			uriInsert = cr.insert(MessageContract.CONTENT_URI, this.getSaveContentValues());
			Log.d(TAG, "URL DO INSERT:" + uriInsert.toString());
		} else {
			Log.e(TAG, "error saving message found #" + count + " messages with packet id" + this.getPacketID() + " for chat with jid:"
					+ this.getChatWithJid());

		}
		if (c != null) {
			c.close();
		}

	}

	public void setChatWithPhone(String chatWithPhone) {
		this.mChatWithPhone = chatWithPhone;

	}

	public String getChatWithPhone() {
		return this.mChatWithPhone;
	}

	/**
	 * Reads the private "wc" value with Boolean.parseBoolean: "true" in any case gives true, while
	 * an absent key or any other text gives false.
	 */
	public boolean isWidgetControlMessage() {
		return Boolean.parseBoolean(mWidgetMessageExtension.mPrivateParams.get("wc"));
	}

	public void setLocalParam(String key, String value) {
		synchronized (localParams) {
			this.localParams.put(key, value);
		}
	}

	/**
	 * Distinguishes an absent key from one stored with a null value: only an absent key returns
	 * def.
	 */
	public String getLocalParam(String key, String def) {
		synchronized (localParams) {
			String localParam = null;
			if (localParams.containsKey(key)) {
				localParam = localParams.get(key);
			} else {
				localParam = def;
			}
			return localParam;
		}
	}

	public String getLocalParam(String key) {
		return this.localParams.get(key);
	}

	public boolean isHistory() {
		return isHistory;
	}

	public void setIsHistory(boolean isHistory) {
		this.isHistory = isHistory;
	}

	public MessageState getMessageState() {
		return mMessageState;
	}

	/**
	 * Unlike the static setMessageState this sets any state, including a lower one. READED_BY_USER
	 * also marks the message as viewed. With a null resolver the change stays in memory; otherwise
	 * the whole message is saved.
	 */
	public void setMessageState(MessageState messageState, ContentResolver cr) {
		this.mMessageState = messageState;
		if (mMessageState == MessageState.READED_BY_USER) {
			this.mCountAsViewed = true;
		}
		if (cr != null) {
			this.save(cr);
		}
	}
	
	/**
	 * Writes the same private key as setMessagePingPreviewTime.
	 */
	public void setPreviewTime(String time){
		setPrivateValue(kMessagePingPreviewTime, time);
	}
	/**
	 * Rank used for forward-only state changes: FAILED 0, PROCESSING 1, up to SERVER_HISTORY 6.
	 * The -1 default is only reachable for a constant that has no case here.
	 */
	private static int getStateValue(MessageState state) {
		int value = -1;
		switch (state) {
		case FAILED:
			value = 0;
			break;
		case PROCESSING:
			value = 1;
			break;
		case RECEIVED_SERVER_ACK:
			value = 2;
			break;
		case RECEIVED_FINAL_SERVER_ACK:
			value = 3;
			break;
		case DELIVERED_TO_USER:
			value = 4;
			break;
		case READED_BY_USER:
			value = 5;
			break;
		case SERVER_HISTORY:
			value = 6;
			break;
		default:
			Log.e(TAG, "MessageState convertion to integer not defined for: " + state);
		}
		return value;
	}

	/**
	 * Applies a state change by packet ID to the message and ping tables, each independently;
	 * status messages are not touched. Both cursors are opened first and closed after their own
	 * branch.
	 */
	public static void setMessageState(String packetId, MessageState messageState, ContentResolver cr) {
		Cursor normalMessagesCursor = cr.query(MessageContract.CONTENT_URI, new String[] { "message_state" },
				"packet_id=?", new String[] { packetId }, null);
		Cursor pingMessagesCursor = cr.query(PingMessageContract.CONTENT_URI, new String[] { "message_state" },
				"packet_id=?", new String[] { packetId }, null);

		if (normalMessagesCursor.getCount() > 0) {
			setMessageStateForNormalMessage(normalMessagesCursor, packetId, messageState, cr);
		}
		
		normalMessagesCursor.close();
		
		if (pingMessagesCursor.getCount() > 0) {
			setMessageStateForPingMessage(pingMessagesCursor, packetId, messageState, cr);
		}
		
		pingMessagesCursor.close();

	}

	/**
	 * Forward-only update. For example, a stored DELIVERED_TO_USER (4) ignores RECEIVED_SERVER_ACK
	 * (2) and accepts READED_BY_USER (5), which also sets count_as_viewed to 1. FAILED is written
	 * whatever the stored state. Only the first row's state is compared, but every row with the
	 * packet ID is updated.
	 */
	private static void setMessageStateForPingMessage(Cursor c, String packetId, MessageState messageState, ContentResolver cr) {
		if (c.moveToFirst()) {
			MessageState oldMessageState = MessageState.fromString(c.getString(c.getColumnIndex("message_state")));
			int oldStateValue = getStateValue(oldMessageState);
			int newStateValue = getStateValue(messageState);
			if (newStateValue <= oldStateValue && messageState != MessageState.FAILED) {
				c.close();
				return;
			}

			ContentValues values = new ContentValues();
			values.put("message_state", messageState.toString());
			if (messageState == MessageState.READED_BY_USER) {
				values.put("count_as_viewed", 1);
			}
			int result = cr.update(PingMessageContract.CONTENT_URI, values, "packet_id=?", new String[] { packetId });

			// When this packet is the last message of a ping chat, the cached last message's state
			// is updated and the chat saved, so the chat list shows the new state.
			Cursor pingChatCursor = cr.query(PingChatContract.CONTENT_URI, null, "last_packet_id=?",
					new String[] { packetId }, null);
			if (pingChatCursor.getCount() > 0 && pingChatCursor.moveToFirst()) {
				PingChat chat = PingChat.loadFromCursor(pingChatCursor, cr);
				chat.lastMessage.mMessageState = messageState;
				chat.save(cr);
			}
			pingChatCursor.close();
			
			Log.d(TAG, "updated message state for:" + result + "messages");

		}

	}

	/**
	 * Same forward-only rule as the ping variant, for the message table, without the chat update.
	 */
	private static void setMessageStateForNormalMessage(Cursor c, String packetId, MessageState messageState, ContentResolver cr) {
		if (c.moveToFirst()) {
			MessageState oldMessageState = MessageState.fromString(c.getString(c.getColumnIndex("message_state")));
			int oldStateValue = getStateValue(oldMessageState);
			int newStateValue = getStateValue(messageState);
			if (newStateValue <= oldStateValue && messageState != MessageState.FAILED) {
				c.close();
				return;
			}

			ContentValues values = new ContentValues();
			values.put("message_state", messageState.toString());
			if (messageState == MessageState.READED_BY_USER) {
				values.put("count_as_viewed", 1);
			}

			int result = cr.update(MessageContract.CONTENT_URI, values, "packet_id=?", new String[] { packetId });
			Log.d(TAG, "updated message state for:" + result + "messages");
		}
		c.close();
	}

	public Date getDate() {
		return this.mDate;
	}

	public void setDate(Date date) {
		this.mDate = date;

	}

	public boolean isToShare() {
		return mIsToShare;
	}

	public void setToShare(boolean mIsToShare) {
		this.mIsToShare = mIsToShare;
	}

	/**
	 * Creates the three message tables and the unique packet ID index on status_message.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(NORMAL_MESSAGES_DATABASE_CREATE);
		database.execSQL(PING_MESSAGES_DATABASE_CREATE);
		database.execSQL(STATUS_MESSAGES_DATABASE_CREATE);
		database.execSQL(STATUS_MESSAGES_DATABASE_INDEX);
	}

	/**
	 * Below version 7 the three tables are dropped and recreated, losing every stored message;
	 * onCreate then also builds the status index. From 7 on, an upgrade that crosses 90 only adds
	 * that index. For example 5 to 95 rebuilds, 50 to 95 adds the index, and 95 to 96 changes
	 * nothing.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		if(oldVersion < 7){
			Log.w(Cloud9Message.class.getName(),
					"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS message");
			database.execSQL("DROP TABLE IF EXISTS ping_message");
			database.execSQL("DROP TABLE IF EXISTS status_message");
			onCreate(database);
		}else{
			if(oldVersion < 90 && 90 <= newVersion){
				Log.d(TAG, "running migration 90");
				database.execSQL(STATUS_MESSAGES_DATABASE_INDEX);
			}
			Log.d(TAG, "Nothing to upgrade in database yet");
		}
	}


	/**
	 * The emoji-tagged text exists only after a save or content-value build has run the tagger;
	 * before that the raw body is returned.
	 */
	public String getText() {
		if (hasEmojiTags()) {
			return this.getLocalParam(kLocalTaggedMessage, "");
		} else {
			return getBody();
		}
	}

	/**
	 * Same precedence as save: status first, then ping, else normal.
	 */
	public ContentValues getSaveContentValues() {
		if (this.isPing() || this.isStatus()) {
			if(this.isStatus()){
				return getStatusMessageSaveContentValues();
			}else{
				return getPingMessageSaveContentValues();
			}
			
		} else {
			return getNormalMessageSaveContentValues();
		}
	}
	
	/**
	 * Status rows use the same columns as ping rows.
	 */
	private ContentValues getStatusMessageSaveContentValues() {
		
		return this.getPingMessageSaveContentValues();
	}

	/**
	 * Builds the column values for the ping and status tables, which have no phone, MUC or SMS
	 * columns. The body column keeps the raw text; the emoji-tagged version goes into local
	 * params.
	 */
	private ContentValues getPingMessageSaveContentValues() {
		ContentValues values = new ContentValues();
		String data;
		data = this.getFrom();
		if (data != null) {
			values.put("from_jid", data);
		} else {
			values.putNull("from_jid");
		}
		data = this.getChatWithJid();
		values.put("chat_with_jid", data);
		data = this.getTo();
		values.put("to_jid", data);
		data = this.getPacketID();
		values.put("packet_id", data);
		values.put("count_as_viewed", mCountAsViewed);
		values.put("is_my_message", this.isMyMessage());
		data = this.getBody();
		// The tagger runs at most once per message: the has-run flag is itself a local param and
		// is saved, so a body changed after the first save keeps its old tag result. Tagging
		// happens before the local params are serialized below so its result is stored with the
		// row.
		if (!hasRunEmojiTagger()) {
			if (data != null) {
				String taggedMessage = EmojiUtils.getInstance().tagText(data);
				setHasEmojiTags(!taggedMessage.equals(data));
				if (hasEmojiTags()) {
					setLocalParam(kLocalTaggedMessage, taggedMessage);
				}
			}
			setHasRunEmojiTagger(true);
		}
		
		values.put("body", data);
		values.put("type", this.getType().toString());
		values.put("created_at", this.getDate().getTime());
		values.put("is_my_message", this.isMyMessage());
		try {
			// A JSON failure while serializing the extension is rethrown unchecked, so the save
			// fails instead of writing a row without widget data.
			values.put("widget_extension", mWidgetMessageExtension.toJson());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		values.putAll(getMessageStateContentValue());
		values.putAll(getLocalParamsContentValues());
		return values;
	}

	/**
	 * Inserts this message through a precompiled statement built from getInsertSqlString, binding
	 * by column position: 1 chat_with_jid, 2 chat_with_phone, 3 is_my_message, 4 is_muc_message, 5
	 * is_sms_message, 6 from_jid, 7 to_jid, 8 body, 9 packet_id, 10 message_state, 11
	 * count_as_viewed, 12 type, 14 created_at, 16 widget_extension, 17 local_params. Positions 13
	 * and 15 stay null after clearBindings. It always inserts and never looks for an existing row.
	 */
	public void save(SQLiteStatement statement) {
		// Clears the previous message's values so a reused statement cannot carry them into this
		// row.
		statement.clearBindings();
		String from = this.getFrom();
		if (from != null) {
			statement.bindString(6, from);
		} else {
			statement.bindNull(6);
		}
		String chatWithJid = this.getChatWithJid();
		if (chatWithJid != null) {
			statement.bindString(1, chatWithJid);
		} else {
			statement.bindNull(1);
		}
		String chatWithPhone = this.getChatWithPhone();
		if (chatWithPhone != null) {
			statement.bindString(2, chatWithPhone);
		} else {
			statement.bindNull(2);
		}
		String to = this.getTo();
		if (to != null) {
			statement.bindString(7, to);
		} else {
			statement.bindNull(7);
		}
		String packetID = this.getPacketID();
		if (packetID != null) {
			statement.bindString(9, packetID);
		} else {
			statement.bindNull(9);
		}
		statement.bindLong(4, mIsMuc ? 1 : 0);
		statement.bindLong(5, mIsSms ? 1 : 0);
		statement.bindLong(11, mCountAsViewed ? 1 : 0);
		statement.bindLong(3, this.isMyMessage() ? 1 : 0);
		
		// Same run-once emoji tagging as in the content-value builders, done before local params
		// are bound at 17.
		String body = this.getBody();
		if (!hasRunEmojiTagger()) {
			if (body != null) {
				String taggedMessage = EmojiUtils.getInstance().tagText(body);
				setHasEmojiTags(!taggedMessage.equals(body));
				if (hasEmojiTags()) {
					setLocalParam(kLocalTaggedMessage, taggedMessage);
				}
			}
			setHasRunEmojiTagger(true);
		}
		
		if (body != null) {
			statement.bindString(8, body);
		} else {
			statement.bindNull(8);
		}
		
		String type = this.getType().toString();
		if (type != null) {
			statement.bindString(12, this.getType().toString());
		} else {
			statement.bindNull(12);
		}
		
		statement.bindLong(14, this.getDate().getTime());

		
		try {
			statement.bindString(16, mWidgetMessageExtension.toJson());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		// Takes the state and local params strings from the same helpers as the content-provider
		// path, so both paths store identical text.
		statement.bindString(10, this.getMessageStateContentValue().getAsString("message_state"));
		statement.bindString(17, this.getLocalParamsContentValues().getAsString("local_params"));
		long res = statement.executeInsert();
		Log.d(TAG, " statement insert returned " + String.valueOf(res));
		
	}

	/**
	 * Like the ping builder plus the chat_with_phone, is_muc_message and is_sms_message columns of
	 * the message table.
	 */
	private ContentValues getNormalMessageSaveContentValues() {
		ContentValues values = new ContentValues();
		String data;
		data = this.getFrom();
		if (data != null) {
			values.put("from_jid", data);
		} else {
			values.putNull("from_jid");
		}
		data = this.getChatWithJid();
		values.put("chat_with_jid", data);
		data = this.getChatWithPhone();
		values.put("chat_with_phone", data);
		data = this.getTo();
		values.put("to_jid", data);
		data = this.getPacketID();
		values.put("packet_id", data);
		values.put("is_muc_message", mIsMuc);
		values.put("is_sms_message", mIsSms);
		values.put("count_as_viewed", mCountAsViewed);
		values.put("is_my_message", this.isMyMessage());
		data = this.getBody();
		if (!hasRunEmojiTagger()) {
			if (data != null) {
				String taggedMessage = EmojiUtils.getInstance().tagText(data);
				setHasEmojiTags(!taggedMessage.equals(data));
				if (hasEmojiTags()) {
					setLocalParam(kLocalTaggedMessage, taggedMessage);
				}
			}
			setHasRunEmojiTagger(true);
		}
		
		values.put("body", data);
		values.put("type", this.getType().toString());
		values.put("created_at", this.getDate().getTime());
		values.put("is_my_message", this.isMyMessage());
		try {
			values.put("widget_extension", mWidgetMessageExtension.toJson());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}

		values.putAll(getMessageStateContentValue());
		values.putAll(getLocalParamsContentValues());
		return values;
	}

	public boolean isSms() {
		return mIsSms;
	}

	public void setIsSms(boolean isSms) {
		this.mIsSms = isSms;
	}
	
	/**
	 * State is stored by its enum name, which MessageState.fromString reads back.
	 */
	private ContentValues getMessageStateContentValue() {
		ContentValues values = new ContentValues();
		values.put("message_state", this.getMessageState().toString());
		return values;
	}

	/**
	 * Local params become one JSON object of string values; the loaders parse it back key by key.
	 */
	protected ContentValues getLocalParamsContentValues() {
		ContentValues values = new ContentValues();
		values.put("local_params", new JSONObject(this.localParams).toString());
		return values;
	}

	/**
	 * Returns null instead of an empty list when the chat has no rows in the message table.
	 */
	public static List<Cloud9Message> findMessagesWithChat(String bareJid) {
		List<Cloud9Message> messages = new ArrayList<Cloud9Message>();
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(MessageContract.CONTENT_URI, null, "chat_with_jid =?",
				new String[] { bareJid }, null);
		while (messagesCursor.moveToNext()) {
			Cloud9Message message = loadFromCursor(messagesCursor);
			messages.add(message);
		}
		messagesCursor.close();
		if (messages.size() <= 0) {
			messages = null;
		}
		return messages;
	}
	
	/**
	 * field is inserted into the selection as text and must be a column of the message table;
	 * value is bound as an argument. Empty results give null.
	 */
	public static List<Cloud9Message> findMessagesWithField(String field, String value) {
		List<Cloud9Message> messages = new ArrayList<Cloud9Message>();
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(MessageContract.CONTENT_URI, null, field + " =?",
				new String[] { value }, null);
		while (messagesCursor.moveToNext()) {
			Cloud9Message message = loadFromCursor(messagesCursor);
			messages.add(message);
		}
		messagesCursor.close();
		if (messages.size() <= 0) {
			messages = null;
		}
		return messages;
	}

	/**
	 * Matches the JID in the partner, sender or recipient column of the message table only; null
	 * when nothing matches.
	 */
	public static List<Cloud9Message> findMessagesFromUser(String jid) {
		List<Cloud9Message> messages = new ArrayList<Cloud9Message>();
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(MessageContract.CONTENT_URI, null, "chat_with_jid =? OR from_jid =? OR to_jid =?",
				new String[] { jid, jid, jid }, null);
		while (messagesCursor.moveToNext()) {
			Cloud9Message message = loadFromCursor(messagesCursor);
			messages.add(message);
		}
		messagesCursor.close();
		if (messages.size() <= 0) {
			messages = null;
		}
		return messages;
	}

	/**
	 * Same three-column match on the ping table, loaded with loadPingFromCursor; null when nothing
	 * matches.
	 */
	public static List<Cloud9Message> findPingsFromUser(String jid) {
		List<Cloud9Message> messages = new ArrayList<Cloud9Message>();
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(PingMessageContract.CONTENT_URI, null, "chat_with_jid =? OR from_jid =? OR to_jid =?",
				new String[] { jid, jid, jid }, null);
		while (messagesCursor.moveToNext()) {
			Cloud9Message message = loadPingFromCursor(messagesCursor);
			messages.add(message);
		}
		messagesCursor.close();
		if (messages.size() <= 0) {
			messages = null;
		}
		return messages;
	}

	/**
	 * Rebuilds a message-table row from the cursor's current position; the cursor needs every
	 * column, as the null projections of the callers give. The stored extension JSON names the
	 * widget, whose class is created through its public no-argument constructor, so a widget class
	 * without one makes loading throw.
	 */
	public static Cloud9Message loadFromCursor(Cursor cursor) {
		int chatWithIdx = cursor.getColumnIndex("chat_with_jid");
		int chatPhoneIdx = cursor.getColumnIndex("chat_with_phone");
		int from_idx = cursor.getColumnIndex("from_jid");
		int to_idx = cursor.getColumnIndex("to_jid");
		int body_idx = cursor.getColumnIndex("body");
		int packetID_idx = cursor.getColumnIndex("packet_id");
		int message_state_idx = cursor.getColumnIndex("message_state");
		int type_idx = cursor.getColumnIndex("type");
		int received_at_idx = cursor.getColumnIndex("created_at");
		int widget_extension_idx = cursor.getColumnIndex("widget_extension");
		int local_params_idx = cursor.getColumnIndex("local_params");
		int isMucMessage_idx = cursor.getColumnIndex("is_muc_message");
		int isMyMessage = cursor.getColumnIndex("is_my_message");
		int isSMSMessage = cursor.getColumnIndex("is_sms_message");
		int countAsViewedIdx = cursor.getColumnIndex("count_as_viewed");
		WidgetMessagePacketExtension widgetMessage = null;

		try {
			widgetMessage = WidgetMessagePacketExtension.fromJSon(cursor.getString(widget_extension_idx));
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		String widgetType = widgetMessage.getAbbreviatedWidgetType();
		Widget w = WidgetManager.getInstance().getWidget(widgetType);

		Class<? extends Cloud9Message> c = w.widgetClass();
		Constructor<? extends Cloud9Message> defaultConstructor;
		try {
			defaultConstructor = c.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened: getConstructor", e);
		}
		Cloud9Message message = null;
		try {
			message = defaultConstructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened newInstance", e);
		}
		widgetMessage.mMessage = message;
		// The partner is restored before setFrom and setTo, so they do not overwrite a stored
		// value; only a stored null lets them fill it in.
		message.setChatWithJid(cursor.getString(chatWithIdx));
		message.setChatWithPhone(cursor.getString(chatPhoneIdx));
		message.setFrom(cursor.getString(from_idx));
		message.setBody(cursor.getString(body_idx));
		// Overrides the MUC guess made by setFrom from the host name with the stored flag.
		message.setIsMucMessage(cursor.getInt(isMucMessage_idx) != 0);
		// setFrom above has already cached a value computed from the address; this replaces it
		// with the stored one, which setTo then uses.
		message.mIsMyMessage = (cursor.getInt(isMyMessage) != 0);
		message.setIsSms(cursor.getInt(isSMSMessage) != 0);
		message.mCountAsViewed = (cursor.getInt(countAsViewedIdx) != 0);
		message.setTo(cursor.getString(to_idx));
		message.setPacketID(cursor.getString(packetID_idx));
		message.mMessageState = MessageState.fromString(cursor.getString(message_state_idx));
		message.setType(Type.fromString(cursor.getString(type_idx)));
		message.mDate = new Date(cursor.getLong(received_at_idx));
		JSONObject paramsJsonObject;
		try {
			paramsJsonObject = new JSONObject(cursor.getString(local_params_idx));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		// Values are read with getString, so any non-string JSON value comes back as its text.
		message.localParams = new HashMap<String, String>();
		Iterator<?> iter = paramsJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value;
			try {
				value = paramsJsonObject.getString(key);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			message.localParams.put(key, value);
		}
		message.mWidgetMessageExtension = widgetMessage;
		// The loaded extension is attached to the packet as well as kept in the field, so a
		// reloaded message is sent with its widget data.
		message.replaceWidgetExtension(widgetMessage);
		// Rows from the message table are marked as history, and the status flag in private params
		// is forced to "0".
		message.setIsHistory(true);
		message.setIsStatus(false);
		return message;
	}
	
	/**
	 * Same mapping as loadFromCursor; with loadFromLast true it first moves to the last row,
	 * otherwise it reads the cursor's current row.
	 */
	public static Cloud9Message loadFromCursor(Cursor cursor, boolean loadFromLast) {
		if(loadFromLast)cursor.moveToLast();
		int chatWithIdx = cursor.getColumnIndex("chat_with_jid");
		int chatPhoneIdx = cursor.getColumnIndex("chat_with_phone");
		int from_idx = cursor.getColumnIndex("from_jid");
		int to_idx = cursor.getColumnIndex("to_jid");
		int body_idx = cursor.getColumnIndex("body");
		int packetID_idx = cursor.getColumnIndex("packet_id");
		int message_state_idx = cursor.getColumnIndex("message_state");
		int type_idx = cursor.getColumnIndex("type");
		int received_at_idx = cursor.getColumnIndex("created_at");
		int widget_extension_idx = cursor.getColumnIndex("widget_extension");
		int local_params_idx = cursor.getColumnIndex("local_params");
		int isMucMessage_idx = cursor.getColumnIndex("is_muc_message");
		int isMyMessage = cursor.getColumnIndex("is_my_message");
		int isSMSMessage = cursor.getColumnIndex("is_sms_message");
		int countAsViewedIdx = cursor.getColumnIndex("count_as_viewed");
		WidgetMessagePacketExtension widgetMessage = null;

		try {
			widgetMessage = WidgetMessagePacketExtension.fromJSon(cursor.getString(widget_extension_idx));
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		String widgetType = widgetMessage.getAbbreviatedWidgetType();
		Widget w = WidgetManager.getInstance().getWidget(widgetType);

		Class<? extends Cloud9Message> c = w.widgetClass();
		Constructor<? extends Cloud9Message> defaultConstructor;
		try {
			defaultConstructor = c.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened: getConstructor", e);
		}
		Cloud9Message message = null;
		try {
			message = defaultConstructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened newInstance", e);
		}
		widgetMessage.mMessage = message;
		message.setChatWithJid(cursor.getString(chatWithIdx));
		message.setChatWithPhone(cursor.getString(chatPhoneIdx));
		message.setFrom(cursor.getString(from_idx));
		message.setBody(cursor.getString(body_idx));
		message.setIsMucMessage(cursor.getInt(isMucMessage_idx) != 0);
		message.mIsMyMessage = (cursor.getInt(isMyMessage) != 0);
		message.setIsSms(cursor.getInt(isSMSMessage) != 0);
		message.mCountAsViewed = (cursor.getInt(countAsViewedIdx) != 0);
		message.setTo(cursor.getString(to_idx));
		message.setPacketID(cursor.getString(packetID_idx));
		message.mMessageState = MessageState.fromString(cursor.getString(message_state_idx));
		message.setType(Type.fromString(cursor.getString(type_idx)));
		message.mDate = new Date(cursor.getLong(received_at_idx));
		JSONObject paramsJsonObject;
		try {
			paramsJsonObject = new JSONObject(cursor.getString(local_params_idx));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		message.localParams = new HashMap<String, String>();
		Iterator<?> iter = paramsJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value;
			try {
				value = paramsJsonObject.getString(key);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			message.localParams.put(key, value);
		}
		message.mWidgetMessageExtension = widgetMessage;
		message.replaceWidgetExtension(widgetMessage);
		message.setIsHistory(true);
		message.setIsStatus(false);
		return message;
	}

	/**
	 * Returns only -1, 0 or 1 from the sign of the millisecond difference instead of casting the
	 * long difference to int, which could overflow.
	 */
	@Override
	public int compareTo(Cloud9Message another) {

		long diffMilliseconds = this.getDate().getTime() - another.getDate().getTime();
		if (diffMilliseconds > 0) {
			return 1;
		} else if (diffMilliseconds < 0) {
			return -1;
		}
		return 0;

	}

	/**
	 * An absent width gives 0; a stored non-numeric value throws NumberFormatException.
	 */
	public int getThumbWidth() {
		String privateValue = getPrivateValue(Cloud9Message.kMessageThumbnailWidth);
		return privateValue == null ? 0 : Integer.valueOf(privateValue);
	}

	public int getThumbHeight() {
		String privateValue = getPrivateValue(Cloud9Message.kMessageThumbnailHeight);
		return privateValue == null ? 0 : Integer.valueOf(privateValue);
	}

	public void setLocalThumbUri(String uri) {
		setLocalParam(kLocalThumbUri, uri);
	}

	protected String getLocalThumbUri() {
		return getLocalParam(kLocalThumbUri);
	}

	/**
	 * Prefers the local file URI when the local param is set, else the remote URL from private
	 * param "l", which may be null.
	 */
	public String getThumbnailUri() {
		if (localThumbFileExists()) {
			String thumbUri = getLocalThumbUri();
			return thumbUri;
		} else {
			String thumbURL = getRemoteThumbnailUri();
			return thumbURL;
		}

	}

	public String getRemoteThumbnailUri() {
		String thumbURL = getPrivateValue(Cloud9Message.kMessageThumbnailURL);
		return thumbURL;
	}

	public void setRemoteThumbnailUri(String url) {
		setPrivateValue(Cloud9Message.kMessageThumbnailURL, url);
	}

	public String getRemoteMediaURL() {
		return null;
	}

	/**
	 * Only checks that the local URI param is present; whether the file still exists is not
	 * checked.
	 */
	protected boolean localThumbFileExists() {
		String localThumbUri = getLocalThumbUri();
		if (localThumbUri == null) {
			return false;
		} else {
			return true;
		}
	}

	public void setRemoteMediaURL(String url) {
		Log.e(TAG, "Method not defined for this message type");
		return;
	}

	public void setLocalMediaUri(String uri) {
		setLocalParam(kLocalMediaUri, uri);
	}

	public String getMediaUri() {
		Log.e(TAG, "Method not defined for this message type");
		return null;
	}

	public String getLocalMediaUri() {
		return getLocalParam(kLocalMediaUri);
	}

	public boolean localMediaFileExists() {
		String localMediaUri = getLocalMediaUri();
		if (localMediaUri == null) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Stores both sizes as decimal strings in private params so they are sent with the extension;
	 * getThumbSize reads them back.
	 */
	public void setThumbSize(ImageSize size) {
		setPrivateValue(Cloud9Message.kMessageThumbnailWidth, String.valueOf(size.getWidth()));
		setPrivateValue(Cloud9Message.kMessageThumbnailHeight, String.valueOf(size.getHeight()));
	}

	public void setThumbWidth(int width) {
		setPrivateValue(Cloud9Message.kMessageThumbnailWidth, String.valueOf(width));
	}

	public void setThumbHeight(int height) {
		setPrivateValue(Cloud9Message.kMessageThumbnailHeight, String.valueOf(height));
	}

	/**
	 * Rewrites the row that was stored under oldJid with this message's current values, so its
	 * chat_with_jid becomes getChatWithJid(). A null oldJid skips the lookup and inserts a new
	 * row. Unlike saveNormalMessage, more than one match still updates all rows with that packet
	 * ID and oldJid before logging.
	 */
	public void updateNormalMessage(String oldJid, String newJid, ContentResolver cr) {
		Cursor c = null;
		if (oldJid != null) {
			c = cr.query(MessageContract.CONTENT_URI, new String[] { "chat_with_jid" }, "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), oldJid }, null);
		}

		int count = 0;
		if (c != null) {
			count = c.getCount();
		} else {
			count = 0;
		}
		Uri uriInsert = null;

		if (count == 1) {
			if (oldJid != null && this.getChatWithPhone() != null) {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(),
						"packet_id=? AND (chat_with_jid=? AND chat_with_phone=?)", new String[] {
						this.getPacketID(), oldJid, this.getChatWithPhone() });
			} else if (this.getChatWithJid() != null) {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
						new String[] { this.getPacketID(), oldJid });
			} else {
				cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_phone=?",
						new String[] { this.getPacketID(), this.getChatWithPhone() });
			}
		} else if (count == 0) {
			uriInsert = cr.insert(MessageContract.CONTENT_URI, this.getSaveContentValues());
			Log.d(TAG, "URL DO INSERT:" + uriInsert.toString());
		} else {
			cr.update(MessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), oldJid });
			Log.e(TAG, "error saving message found #" + count + " messages with packet id" + this.getPacketID() + " for chat with jid:"
					+ this.getChatWithJid());

		}
		if (c != null) {
			c.close();
		}

	}

	/**
	 * Ping-table counterpart of updateNormalMessage, keyed by packet ID and oldJid, also updating
	 * when several rows match.
	 */
	public void updatePingMessage(String oldJid, String newJid, ContentResolver cr) {
		Cursor c = cr.query(PingMessageContract.CONTENT_URI, new String[] { "chat_with_jid" },
				"packet_id=? AND chat_with_jid=?", new String[] { this.getPacketID(), oldJid }, null);
		int count = c.getCount();
		Uri uriInsert = null;
		if (count == 1) {
			cr.update(PingMessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), oldJid });
		} else if (count == 0) {

			uriInsert = cr.insert(PingMessageContract.CONTENT_URI, this.getSaveContentValues());
			Log.d(TAG, "URL DO INSERT:" + uriInsert.toString());
		} else {
			cr.update(PingMessageContract.CONTENT_URI, this.getSaveContentValues(), "packet_id=? AND chat_with_jid=?",
					new String[] { this.getPacketID(), oldJid });
			Log.e(TAG, "error saving message found #" + count + " messages with packet id" + this.getPacketID() + " for chat with jid:"
					+ this.getChatWithJid());

		}
		c.close();
	}

	/**
	 * Newest row by created_at in the message table for the chat, or null when there is none.
	 */
	public static Cloud9Message getLastMessageFromChat(String bareJid) {
		Cloud9Message lastMessage = null;
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(MessageContract.CONTENT_URI, null, "chat_with_jid =?",
				new String[] { bareJid }, "created_at DESC");

		if (messagesCursor.moveToFirst()) {
			lastMessage = loadFromCursor(messagesCursor);

		}
		messagesCursor.close();
		return lastMessage;
	}

	public static Cloud9Message getLastMessageFromPing(String bareJid) {
		Cloud9Message lastMessage = null;
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(PingMessageContract.CONTENT_URI, null, "chat_with_jid =?",
				new String[] { bareJid }, "created_at DESC");

		if (messagesCursor.moveToFirst()) {
			lastMessage = Cloud9Message.loadPingFromCursor(messagesCursor);
		}
		messagesCursor.close();
		return lastMessage;
	}
	
	/**
	 * Runs the same query as getLastMessageFromPing: the newest ping row of the chat, whether sent
	 * or received.
	 */
	public static Cloud9Message getLastMessageReceivedFromPing(String bareJid) {
		Cloud9Message message = null;
		ContentResolver cr = App.getInstance().getApplicationContext().getContentResolver();
		Cursor messagesCursor = cr.query(PingMessageContract.CONTENT_URI, null, "chat_with_jid =?",
				new String[] { bareJid }, "created_at DESC");

		if (messagesCursor.moveToFirst()) {
			message = loadPingFromCursor(messagesCursor);

		}
		messagesCursor.close();
		
		return message;
	}

	/**
	 * Each corner overlay stores an image value and a screen-width percentage as float text, for
	 * example 0.25f becomes "0.25".
	 */
	public void setPingMediaOverlayImageTopLeft(String overlayImage, float screenWidthPercentage) {
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageTopLeft, overlayImage);
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageTopLeft, "" + screenWidthPercentage);
	}

	public void setPingMediaOverlayImageTopRight(String overlayImage, float screenWidthPercentage) {
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageTopRight, overlayImage);
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageTopRight, "" + screenWidthPercentage);
	}

	public void setPingMediaOverlayImageBottomLeft(String overlayImage, float screenWidthPercentage) {
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageBottomLeft, overlayImage);
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageBottomLeft, "" + screenWidthPercentage);
	}

	public void setPingMediaOverlayImageBottomRight(String overlayImage, float screenWidthPercentage) {
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageBottomRight, overlayImage);
		setPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageBottomRight, "" + screenWidthPercentage);
	}

	public String getPingMediaOverlayImageTopLeft() {
		return getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageTopLeft);
	}

	public String getPingMediaOverlayImageTopRight() {
		return getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageTopRight);
	}

	public String getPingMediaOverlayImageBottomLeft() {
		return getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageBottomLeft);
	}

	public String getPingMediaOverlayImageBottomRight() {
		return getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImageBottomRight);
	}

	/**
	 * Float.parseFloat throws NullPointerException when the percentage for this corner was never
	 * set.
	 */
	public float getPingMediaOverlayImagePercentageTopLeft() {
		return Float.parseFloat(getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageTopLeft));
	}

	public float getPingMediaOverlayImagePercentageTopRight() {
		return Float.parseFloat(getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageTopRight));
	}

	public float getPingMediaOverlayImagePercentageBottomLeft() {
		return Float.parseFloat(getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageBottomLeft));
	}

	public float getPingMediaOverlayImagePercentageBottomRight() {
		return Float.parseFloat(getPrivateValue(Cloud9Message.kMessagePingMediaOverlayImagePercentageBottomRight));
	}

	/**
	 * A song counts as present only when its link value is non-empty; getSongEntry returns null
	 * otherwise.
	 */
	public boolean hasSongEntry() {
		String iTunesLink = getStringValue(kSongTextMessageITunesLink);
		return iTunesLink != null && iTunesLink.length() > 0;
	}

	public ITunesSongEntry getSongEntry() {
		ITunesSongEntry song = null;
		if (hasSongEntry()) {
			song = new ITunesSongEntry();
			song.iTunesLink = getStringValue(kSongTextMessageITunesLink);
			song.artist = getStringValue(kSongTextMessageArtist);
			song.trackName = getStringValue(kSongTextMessageTrackName);
			song.mediaLink = getStringValue(kSongTextMessageMediaLink);
			song.thumbLink = getStringValue(kSongTextMessageThumbLink);
			song.ID = getStringValue(kSongTextMessageID);
			song.artistID = getStringValue(kSongTextMessageArtistID);
		}
		return song;
	}

	/**
	 * Every field is written, even null ones; the artist ID only when the entry reports one.
	 */
	public void setSongEntry(ITunesSongEntry song) {
		setStringValue(kSongTextMessageITunesLink, song.iTunesLink);
		setStringValue(kSongTextMessageArtist, song.artist);
		setStringValue(kSongTextMessageTrackName, song.trackName);
		setStringValue(kSongTextMessageMediaLink, song.mediaLink);
		setStringValue(kSongTextMessageThumbLink, song.thumbLink);
		setStringValue(kSongTextMessageID, song.ID);
		if (song.hasArtistID()) {
			setStringValue(kSongTextMessageArtistID, song.artistID);
		}
	}

	public boolean hasBody() {
		String body = this.getBody();
		return body != null && body.length() > 0;
	}

	public ImageSize getThumbSize() {
		return new ImageSize(this.getThumbWidth(), this.getThumbHeight());
	}
	
	/**
	 * True when the tagged text contains an img tag whose src starts with "sp_".
	 */
	public boolean isSpecialEmoji() {
	    if(hasEmojiTags() == false) return false;
	    return this.getText().contains("<img src=\"sp_"); 
    }

	/**
	 * Local flags are stored as "1" or "0"; an absent key reads as false.
	 */
	public boolean hasEmojiTags() {
		return getLocalParam(kLocalMessageHasEmojiTags, "0").equals("1");
	}

	public void setHasEmojiTags(boolean emojiTags) {
		this.setLocalParam(kLocalMessageHasEmojiTags, emojiTags ? "1" : "0");
	}

	protected boolean hasRunEmojiTagger() {
		return getLocalParam(kLocalHasRunEmojiTagger, "0").equals("1");
	}

	public void setHasRunEmojiTagger(boolean emojiTagger) {
		this.setLocalParam(kLocalHasRunEmojiTagger, emojiTagger ? "1" : "0");
	}

	public void setIsMucMessage(boolean isMucMessage) {
		this.mIsMuc = isMucMessage;

	}

	public boolean isMucMessage() {
		return this.mIsMuc;
	}

	/**
	 * True for a message of mine whose sender does not equal the account JID, compared ignoring
	 * case. A sender with a resource, such as "alice@host/phone", does not equal "alice@host", and
	 * a null sender also counts as not sent from me.
	 */
	public boolean isMyMessageAndNotFromMe() {
		boolean isMyMessage = isMyMessage();
		// sent from me?
		boolean sentFromMe = false;
		String fromJid = getFrom();
		if (fromJid != null && fromJid.equalsIgnoreCase(RegisterManager.getInstance().getAccount().getJid())) {
			sentFromMe = true;
		}

		return isMyMessage && !sentFromMe;
	}

	/**
	 * Decided once and cached. With no addresses it returns true without caching. With a sender,
	 * mine means the bare sender equals the account JID; with only a recipient, mine means the
	 * bare recipient differs from it. For example, to "bob@host" with account "alice@host" gives
	 * true. Later address changes do not change the cached answer.
	 */
	public boolean isMyMessage() {
		String from = this.getFrom();
		String to = this.getTo();
		boolean result = true;
		if (this.mIsMyMessage != null) {
			result = mIsMyMessage;
		} else if (from != null || to != null) {
			String user_jid = RegisterManager.getInstance().getAccount().getJid();
			if (from != null) {
				mIsMyMessage = StringUtils.parseBareAddress(from).equals(user_jid);

			} else {
				mIsMyMessage = !StringUtils.parseBareAddress(to).equals(user_jid);
			}
			result = mIsMyMessage;
		}
		return result;

	}

	public void setIsMyMessage(boolean isMyMessage) {
		this.mIsMyMessage = isMyMessage;
	}

	/**
	 * Flips my like, adjusts the count and sends a LikeMessage for this message over XMPP. The
	 * count is kept at least 1 after liking and at least 0 after unliking: 0 unliked becomes 1
	 * liked, and 3 liked becomes 2 unliked. The change lives only in local params until the
	 * message is saved.
	 */
	public void toggleLike() {
		boolean setLike = !isLikedByMe();
		setLikedByMe(setLike);
		int amount = getLikeAmount();
		amount += setLike ? 1 : -1;
		if (setLike) {
			if (amount < 1) {
				amount = 1;
			}
		} else {
			if (amount < 0) {
				amount = 0;
			}
		}
		setLikeAmount(amount);
		LikeMessage message = new LikeMessage();
		message.setLikeToMessage(setLike, this);
		WidgetManager.getInstance().sendChatMessageTroughtXMPP(message);
	}

	public boolean isLikedByMe() {
		return getLocalParam(kLocalLikedByMe, "0").equals("1");
	}

	private void setLikedByMe(boolean setLike) {
		setLocalParam(kLocalLikedByMe, setLike ? "1" : "0");
	}

	public int getLikeAmount() {
		return Integer.parseInt(getLocalParam(kLocalLikeAmount, "0"));
	}

	private void setLikeAmount(int amount) {
		setLocalParam(kLocalLikeAmount, Integer.toString(amount));
	}

	public void receivedLikeMessage(boolean setLike, boolean isAuthorSelf) {
		boolean currentlyLiked = getLocalParam(kLocalLikedByMe, "0").equals("1");
		if (!isAuthorSelf || setLike != currentlyLiked) {
			int amount = getLikeAmount();
			amount += setLike ? 1 : -1;
			if (currentlyLiked) {
				if (amount < 1) {
					amount = 1;
				}
			} else {
				if (amount < 0) {
					amount = 0;
				}
			}
			setLikeAmount(amount);
			setNeedsVisualLikeFeedback(true);
		}

	}

	public boolean getNeedsVisualLikeFeedback() {
		return getLocalParam(kLocalLikeNeedsVisualUpdate, "0").equals("1");
	}

	public void setNeedsVisualLikeFeedback(boolean needsVisualLikeFeedback) {
		setLocalParam(kLocalLikeNeedsVisualUpdate, needsVisualLikeFeedback ? "1" : "0");
	}

	/**
	 * Looks only in the message table and returns the first match, or null.
	 */
	public static Cloud9Message getMessageWithPacketId(String packetID, ContentResolver cr) {
		Cloud9Message message = null;
		Cursor c = cr.query(MessageContract.CONTENT_URI, null, "packet_id=?", new String[] { packetID },
				null);
		if (c.moveToFirst()) {
			message = loadFromCursor(c);
		}
		c.close();
		return message;
	}

	/**
	 * Drops any attached extension with element and namespace "w" before attaching the given one,
	 * so the packet does not carry two copies.
	 */
	private void replaceWidgetExtension(WidgetMessagePacketExtension widgetMessageExtension) {
		PacketExtension dummyMessage = this.getExtension("w", "w");
		if (dummyMessage != null) {
			this.removeExtension(dummyMessage);
		}
		this.addExtension(widgetMessageExtension);
	}

	/**
	 * Holds column values for the message table: callers fill values directly, then insert a row
	 * or update the rows with a packet ID.
	 */
	public static class MessageBuilder {
		ContentResolver mContentResolver;
		ContentValues values;

		public MessageBuilder(ContentResolver cr) {
			values = new ContentValues();
			mContentResolver = cr;
		}

		public ContentValues build(){
			return this.values;
		}
		public int update(String packetId){
			return mContentResolver.update(MessageContract.CONTENT_URI, values, "packet_id=?", new String[] { packetId });
		}
		
		public Uri insert(){
			return mContentResolver.insert(MessageContract.CONTENT_URI, values);
		}

	}

	/**
	 * Stored as "1" or "0" in private params and therefore sent with the message; isStatus is true
	 * only for "1".
	 */
	public void setIsStatus(boolean isStatus){
		String value = isStatus ? "1" : "0";
		this.setPrivateValue(kMessageIsStatus, value);
	}
	public boolean isStatus() {
		return getPrivateKeyValue(kMessageIsStatus);
	}
	
	/**
	 * True when the public reply-to-status value is non-empty.
	 */
	public boolean isReplyToStatus() {
		String replyToStatus = this.getReplyToStatus();
		
		return (replyToStatus != null && !"".equals(replyToStatus));
	}

	public boolean isPing() {
		return getPrivateKeyValue(kMessageIsPing);
	}
	
	public boolean isScreenShot() {
		return getPrivateKeyValue(kMessageIsScreenShoot);
	}
	
	public void setReplyToStatus(String statusWigetMessageId){
		setStringValue(kMessageReplyToStatus, statusWigetMessageId);
	}
	
	public String getReplyToStatus(){
		return getStringValue(kMessageReplyToStatus);
	}

	/**
	 * True only when the private value is exactly "1"; absent, null or any other text gives false.
	 */
	protected boolean getPrivateKeyValue(String privateKey) {
		boolean value = false;
		if (hasPrivateKey(privateKey)) {
			String isSet = getPrivateValue(privateKey);
			if ("1".equals(isSet)) {
				value = true;
			}
		}
		return value;
	}

	/**
	 * Defaults to 9. A comma decimal is accepted, so "4,5" gives 4.5. Unparsable text, or a key
	 * stored with a null value, is logged and leaves the default.
	 */
	public Float getMessagePingPreviewTime() {
		Float pingPreviewTime = 9f;
		if (hasPrivateKey(Cloud9Message.kMessagePingPreviewTime)) {
			try{
				String value = getPrivateValue(Cloud9Message.kMessagePingPreviewTime);
				value = value.replace(",", ".");
				pingPreviewTime = Float.parseFloat(value);
			} catch(Exception e){
				Log.e(TAG, "Could not parse preview time", e);
			}
			
					
			
		}
		
		return pingPreviewTime;
	}

	public void setMessagePingPreviewTime(String time) {
		setPrivateValue(Cloud9Message.kMessagePingPreviewTime, time);
	}

	public String getMessagePingTextBGColor() {
		String bgColor = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingTextBGColor)) {
			bgColor = getPrivateValue(Cloud9Message.kMessagePingTextBGColor);
		}
		return bgColor;
	}

	public void setMessagePingTextBGColor(String bgColor) {
		setPrivateValue(Cloud9Message.kMessagePingTextBGColor, bgColor);
	}
	
	/**
	 * Defaults to true: only a stored "0" turns dark text off, unlike the media text flags below,
	 * which are true only for "1".
	 */
	public boolean getMessagePingTextUseDarkText() {
		String useDarkText = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingTextUseDarkText)) {
			useDarkText = getPrivateValue(Cloud9Message.kMessagePingTextUseDarkText);
		}
		return (useDarkText == null || !useDarkText.equals("0"));
	}

	public void setMessagePingTextUseDarkText(boolean useDarkText) {
		String value = useDarkText ? "1" : "0";
		setPrivateValue(Cloud9Message.kMessagePingTextUseDarkText, value);
	}
	
	public boolean getMessagePingMediaTextDisableTextBox() {
		String useDarkText = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextDisableTextBox)) {
			useDarkText = getPrivateValue(Cloud9Message.kMessagePingMediaTextDisableTextBox);
		}
		return (useDarkText != null && useDarkText.equals("1"));
	}

	public void setMessagePingMediaTextDisableTextBox(boolean disable) {
		String value = disable ? "1" : "0";
		setPrivateValue(Cloud9Message.kMessagePingMediaTextDisableTextBox, value);
	}
	
	public boolean getMessagePingMediaTextEnableBlackFont() {
		String enabled = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextEnableBlackFont)) {
			enabled = getPrivateValue(Cloud9Message.kMessagePingMediaTextEnableBlackFont);
		}
		return (enabled != null && enabled.equals("1"));
	}

	/**
	 * Turning the flag off removes the key instead of storing "0", so the extension omits it.
	 */
	public void setMessagePingMediaTextEnableBlackFont(boolean enable) {
		if(enable){
			setPrivateValue(Cloud9Message.kMessagePingMediaTextEnableBlackFont, "1");
		}else{
			deletePrivateValue(Cloud9Message.kMessagePingMediaTextEnableBlackFont);
		}
	}
	
	
	public String getMessagePingTextAlignment() {
		String alignment = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingTextAlignment)) {
			alignment = getPrivateValue(Cloud9Message.kMessagePingTextAlignment);
		}
		return alignment;
	}

	public void setMessagePingTextAlignment(String alignment) {
		
		setPrivateValue(Cloud9Message.kMessagePingTextAlignment, alignment);
	}

	/**
	 * The font lives under one of two keys: when a text template is set it is read from the
	 * template-font key, otherwise from the plain font key. Setting or removing the template
	 * therefore changes which stored font is seen.
	 */
	public String getMessagePingTextFont() {
		String font = null;

		if (hasPrivateKey(Cloud9Message.kMessagePingTextTemplate)) {
			if (hasPrivateKey(Cloud9Message.kMessagePingTextTemplateFont)) {
				font = getPrivateValue(Cloud9Message.kMessagePingTextTemplateFont);
			}
		} else {
			if (hasPrivateKey(Cloud9Message.kMessagePingTextFont)) {
				font = getPrivateValue(Cloud9Message.kMessagePingTextFont);
			}
		}

		return font;
	}

	/**
	 * Writes to the key that getMessagePingTextFont will read, based on whether a template is set
	 * at the time of the call.
	 */
	public void setMessagePingTextFont(String font) {
		if (hasPrivateKey(Cloud9Message.kMessagePingTextTemplate)) {
			setPrivateValue(Cloud9Message.kMessagePingTextTemplateFont, font);
		} else {
			setPrivateValue(Cloud9Message.kMessagePingTextFont, font);
		}
	}

	public String getMessagePingTextFontSize() {
		String font = null;

		if (hasPrivateKey(Cloud9Message.kMessagePingTextFontSize)) {
			font = getPrivateValue(Cloud9Message.kMessagePingTextFontSize);
		}

		return font;
	}

	public void setMessagePingTextFontSize(String fontSize) {
		setPrivateValue(Cloud9Message.kMessagePingTextFontSize, fontSize);

	}

	public boolean hasTemplateBackground() {
		return hasPrivateKey(Cloud9Message.kMessagePingTextTemplate);
	}

	public String getMessagePingTextTemplate() {
		String template = null;

		if (hasTemplateBackground()) {
			template = getPrivateValue(Cloud9Message.kMessagePingTextTemplate);
		}
		return template;
	}

	public void setMessagePingTextTemplate(String templateImage) {
		setPrivateValue(Cloud9Message.kMessagePingTextTemplate, templateImage);

	}

	public void setIsPing(boolean isPing){
		String value = isPing ? "1" : "0";
		this.setPrivateValue(kMessageIsPing, value);
	}
	public String getMessagePingMediaTextTemplate() {
		String template = null;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextTemplate)) {
			template = getPrivateValue(Cloud9Message.kMessagePingMediaTextTemplate);
		}
		return template;
	}
	
	public void setMessagePingMediaTextTemplate(String templateImage) {
		setPrivateValue(Cloud9Message.kMessagePingMediaTextTemplate, templateImage);
	}
	
	public String getMessagePingMediaTextScale() {
		String scale = DEFAULT_MEDIA_TEXT_SCALE;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextScale)) {
			scale = getPrivateValue(Cloud9Message.kMessagePingMediaTextScale);
		}
		return scale;
	}
	
	/**
	 * A value equal to the default is not written, and a non-default value stored earlier is left
	 * in place.
	 */
	public void setMessagePingMediaTextScale(String scale) {
		//check if it is default scale
		if(!scale.equalsIgnoreCase(DEFAULT_MEDIA_TEXT_SCALE)){
			setPrivateValue(Cloud9Message.kMessagePingMediaTextScale, scale);
		}
	}
	
	public String getMessagePingMediaTextRotationDegrees() {
		String degrees = DEFAULT_MEDIA_TEXT_ROTATION_DEGRES;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextRotationDegrees)) {
			degrees = getPrivateValue(Cloud9Message.kMessagePingMediaTextRotationDegrees);
		}
		return degrees;
	}
	
	public void setMessagePingMediaTextRotationDegrees(String degrees) {
		//check if it is default degrees
		if(!degrees.equalsIgnoreCase(DEFAULT_MEDIA_TEXT_ROTATION_DEGRES)){
			setPrivateValue(Cloud9Message.kMessagePingMediaTextRotationDegrees, degrees);
		}
	}
	
	/**
	 * Relative position of the media text; defaults to "50" when not stored.
	 */
	public String getMessagePingMediaTextRelativePositionX() {
		String x = DEFAULT_MEDIA_TEXT_RELATIVE_X;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextRelativePositionX)) {
			x = getPrivateValue(Cloud9Message.kMessagePingMediaTextRelativePositionX);
		}
		return x;
	}
	
	public void setMessagePingMediaTextRelativePositionX(String x) {
		if(!x.equalsIgnoreCase(DEFAULT_MEDIA_TEXT_RELATIVE_X)){
			setPrivateValue(Cloud9Message.kMessagePingMediaTextRelativePositionX, x);
		}
	}
	
	public String getMessagePingMediaTextRelativePositionY() {
		String y = DEFAULT_MEDIA_TEXT_RELATIVE_Y;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaTextRelativePositionY)) {
			y = getPrivateValue(Cloud9Message.kMessagePingMediaTextRelativePositionY);
		}
		return y;
	}
	
	public void setMessagePingMediaTextRelativePositionY(String y) {
		//check if it is default y
		if(!y.equalsIgnoreCase(DEFAULT_MEDIA_TEXT_RELATIVE_Y)){
			setPrivateValue(Cloud9Message.kMessagePingMediaTextRelativePositionY, y);
		}
	}
	
	public String getMessagePingMediaFilter() {
		String filter = DEFAULT_FILTER;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaFilter)) {
			filter = getPrivateValue(Cloud9Message.kMessagePingMediaFilter);
		}
		return filter;
	}
	
	/**
	 * Passing the default leaves any stored filter unchanged; removeMessagePingMediaFilter writes
	 * the default explicitly to reset it.
	 */
	public void setMessagePingMediaFilter(String filter) {
		//check if it is default filter
		if(!filter.equalsIgnoreCase(DEFAULT_FILTER)){
			setPrivateValue(Cloud9Message.kMessagePingMediaFilter, filter);
		}
	}
	
	public void removeMessagePingMediaFilter() {
		setPrivateValue(Cloud9Message.kMessagePingMediaFilter, Cloud9Message.DEFAULT_FILTER);
	}
	
	public String getMessagePingMediaInitialFilter() {
		String filter = DEFAULT_FILTER;
		if (hasPrivateKey(Cloud9Message.kMessagePingMediaInitialFilter)) {
			filter = getPrivateValue(Cloud9Message.kMessagePingMediaInitialFilter);
		}
		return filter;
	}
	
	public void setMessagePingMediaInitialFilter(String filter) {
		//check if it is default filter
		if(!filter.equalsIgnoreCase(DEFAULT_FILTER)){
			setPrivateValue(Cloud9Message.kMessagePingMediaInitialFilter, filter);
		}
	}
	
	public void removeMessagePingMediaInitialFilter() {
		setPrivateValue(Cloud9Message.kMessagePingMediaInitialFilter, Cloud9Message.DEFAULT_FILTER);
	}
	
	
	/**
	 * True only when the flag is stored as "1"; setting it to false removes the key.
	 */
	public boolean getMessageStatusNeedsToApplyFilter() {
		String needs = null;
		if (hasPrivateKey(Cloud9Message.kMessageStatusThumbNeedsToApplyFilter)) {
			needs = getPrivateValue(Cloud9Message.kMessageStatusThumbNeedsToApplyFilter);
		}
		return (needs != null && needs.equals("1"));
	}
	
	public void setMessageStatusNeedsToApplyFilter(boolean needs) {
		if(needs){
			setPrivateValue(Cloud9Message.kMessageStatusThumbNeedsToApplyFilter, "1");
		}else{
			deletePrivateValue(Cloud9Message.kMessageStatusThumbNeedsToApplyFilter);
		}
	}
	
	public String getMessageStatusThumbnailSmall() {
		String thumb = null;
		if (hasPrivateKey(Cloud9Message.kMessageStatusSmallPreviewThumb)) {
			thumb = getPrivateValue(Cloud9Message.kMessageStatusSmallPreviewThumb);
		}
		return thumb;
	}
	
	public void setMessageStatusThumbnailSmall(String b64Thumb) {
		setPrivateValue(Cloud9Message.kMessageStatusSmallPreviewThumb, b64Thumb);
	}
	
	public String getMessageStatusThumbnailBig() {
		String thumb = null;
		if (hasPrivateKey(Cloud9Message.kMessageStatusBigPreviewThumb)) {
			thumb = getPrivateValue(Cloud9Message.kMessageStatusBigPreviewThumb);
		}
		return thumb;
	}
	
	public void setMessageStatusThumbnailBig(String b64Thumb) {
		setPrivateValue(Cloud9Message.kMessageStatusBigPreviewThumb, b64Thumb);
	}

	/**
	 * Status-table counterpart of loadFromCursor: no phone, MUC or SMS columns are read, history
	 * is not set, and the status flag in private params is forced to "1".
	 */
	public static Cloud9Message loadStatusFromCursor(Cursor cursor) {
		int chatWithIdx = cursor.getColumnIndex("chat_with_jid");
		int from_idx = cursor.getColumnIndex("from_jid");
		int to_idx = cursor.getColumnIndex("to_jid");
		int body_idx = cursor.getColumnIndex("body");
		int packetID_idx = cursor.getColumnIndex("packet_id");
		int message_state_idx = cursor.getColumnIndex("message_state");
		int type_idx = cursor.getColumnIndex("type");
		int received_at_idx = cursor.getColumnIndex("created_at");
		int widget_extension_idx = cursor.getColumnIndex("widget_extension");
		int local_params_idx = cursor.getColumnIndex("local_params");
		int isMyMessage = cursor.getColumnIndex("is_my_message");
		int countAsViewedIdx = cursor.getColumnIndex("count_as_viewed");
		WidgetMessagePacketExtension widgetMessage = null;

		try {
			// blob is based on string representation
			String rawData = cursor.getString(widget_extension_idx);
			widgetMessage = WidgetMessagePacketExtension.fromJSon(rawData);
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		String widgetType = widgetMessage.getAbbreviatedWidgetType();
		Widget w = WidgetManager.getInstance().getWidget(widgetType);

		Class<? extends Cloud9Message> c = w.widgetClass();
		Constructor<? extends Cloud9Message> defaultConstructor;
		try {
			defaultConstructor = c.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened: getConstructor", e);
		}
		Cloud9Message message = null;
		try {
			message = defaultConstructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened newInstance", e);
		}
		widgetMessage.mMessage = message;
		message.setChatWithJid(cursor.getString(chatWithIdx));
		message.setFrom(cursor.getString(from_idx));
		message.setBody(cursor.getString(body_idx));
		message.mIsMyMessage = (cursor.getInt(isMyMessage) != 0);
		message.mCountAsViewed = (cursor.getInt(countAsViewedIdx) != 0);
		message.setTo(cursor.getString(to_idx));
		message.setPacketID(cursor.getString(packetID_idx));
		message.mMessageState = MessageState.fromString(cursor.getString(message_state_idx));
		message.setType(Type.fromString(cursor.getString(type_idx)));
		message.mDate = new Date(cursor.getLong(received_at_idx));
		JSONObject paramsJsonObject;
		try {
			paramsJsonObject = new JSONObject(cursor.getString(local_params_idx));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		message.localParams = new HashMap<String, String>();
		Iterator<?> iter = paramsJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value;
			try {
				value = paramsJsonObject.getString(key);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			message.localParams.put(key, value);
		}
		message.mWidgetMessageExtension = widgetMessage;
		message.replaceWidgetExtension(widgetMessage);
		message.setIsStatus(true);
		return message;
	}

	
	/**
	 * Ping-table counterpart of loadFromCursor: no phone, MUC or SMS columns are read, history is
	 * not set, and the status flag is forced to "0".
	 */
	public static Cloud9Message loadPingFromCursor(Cursor cursor) {
		int chatWithIdx = cursor.getColumnIndex("chat_with_jid");
		int from_idx = cursor.getColumnIndex("from_jid");
		int to_idx = cursor.getColumnIndex("to_jid");
		int body_idx = cursor.getColumnIndex("body");
		int packetID_idx = cursor.getColumnIndex("packet_id");
		int message_state_idx = cursor.getColumnIndex("message_state");
		int type_idx = cursor.getColumnIndex("type");
		int received_at_idx = cursor.getColumnIndex("created_at");
		int widget_extension_idx = cursor.getColumnIndex("widget_extension");
		int local_params_idx = cursor.getColumnIndex("local_params");
		int isMyMessage = cursor.getColumnIndex("is_my_message");
		int countAsViewedIdx = cursor.getColumnIndex("count_as_viewed");
		WidgetMessagePacketExtension widgetMessage = null;

		try {
			// blob is based on string representation
			String rawData = cursor.getString(widget_extension_idx);
			widgetMessage = WidgetMessagePacketExtension.fromJSon(rawData);
		} catch (JSONException e1) {
			throw new RuntimeException(e1);
		}
		String widgetType = widgetMessage.getAbbreviatedWidgetType();
		Widget w = WidgetManager.getInstance().getWidget(widgetType);

		Class<? extends Cloud9Message> c = w.widgetClass();
		Constructor<? extends Cloud9Message> defaultConstructor;
		try {
			defaultConstructor = c.getConstructor();
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened: getConstructor", e);
		}
		Cloud9Message message = null;
		try {
			message = defaultConstructor.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("error loading message from cursor when this should not have happened newInstance", e);
		}
		widgetMessage.mMessage = message;
		message.setChatWithJid(cursor.getString(chatWithIdx));
		message.setFrom(cursor.getString(from_idx));
		message.setBody(cursor.getString(body_idx));
		message.mIsMyMessage = (cursor.getInt(isMyMessage) != 0);
		message.mCountAsViewed = (cursor.getInt(countAsViewedIdx) != 0);
		message.setTo(cursor.getString(to_idx));
		message.setPacketID(cursor.getString(packetID_idx));
		message.mMessageState = MessageState.fromString(cursor.getString(message_state_idx));
		message.setType(Type.fromString(cursor.getString(type_idx)));
		message.mDate = new Date(cursor.getLong(received_at_idx));
		JSONObject paramsJsonObject;
		try {
			paramsJsonObject = new JSONObject(cursor.getString(local_params_idx));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		message.localParams = new HashMap<String, String>();
		Iterator<?> iter = paramsJsonObject.keys();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value;
			try {
				value = paramsJsonObject.getString(key);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			message.localParams.put(key, value);
		}
		message.mWidgetMessageExtension = widgetMessage;
		message.replaceWidgetExtension(widgetMessage);
		message.setIsStatus(false);
		return message;
	}

	/**
	 * The column order here fixes the bind positions used in save(SQLiteStatement).
	 */
	public static String getInsertSqlString() {
		return "INSERT INTO message (chat_with_jid,chat_with_phone,is_my_message,is_muc_message,is_sms_message,from_jid,to_jid,body,packet_id,message_state,count_as_viewed,type,is_history,created_at,error_msg,widget_extension,local_params)  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
	}

	/**
	 * Boolean columns hold 0 or 1 as written by ContentValues and the statement binder; created_at
	 * holds milliseconds since the epoch from Date.getTime.
	 */
	public static final String NORMAL_MESSAGES_DATABASE_CREATE = "create table if not exists message(_id integer primary key autoincrement, chat_with_jid text,chat_with_phone text,is_my_message boolean, is_muc_message boolean,is_sms_message boolean,from_jid text, to_jid text,body text,packet_id text not null,message_state text not null,count_as_viewed boolean default false,type text not null,is_history boolean default false,created_at timestamp,error_msg text,widget_extension text,local_params text); CREATE INDEX messagejid_idx1 ON message(chat_with_jid);";

	private static final String PING_MESSAGES_DATABASE_CREATE = "create table if not exists ping_message(_id integer primary key autoincrement, chat_with_jid text,is_my_message boolean, from_jid text, to_jid text,body text,packet_id text not null,message_state text not null,count_as_viewed boolean default false,type text not null,created_at timestamp,error_msg text,widget_extension text,local_params text); CREATE INDEX ping_messagejid_idx1 ON ping_message(chat_with_jid);";

	private static final String STATUS_MESSAGES_DATABASE_CREATE = "create table if not exists status_message(_id integer primary key autoincrement, chat_with_jid text,is_my_message boolean, from_jid text, to_jid text,body text,packet_id text not null,message_state text not null,count_as_viewed boolean default false,type text not null,created_at timestamp,error_msg text,widget_extension text,local_params text); CREATE INDEX status_messagejid_idx1 ON status_message(chat_with_jid);";
	
	/**
	 * Makes packet_id unique across the whole status table, although saveStatusMessage looks rows
	 * up by packet ID and chat JID together.
	 */
	private static final String STATUS_MESSAGES_DATABASE_INDEX = "CREATE UNIQUE INDEX status_packetid_index ON status_message(packet_id);";
	
}
