/*
 * Represents a conversation, either with one contact (known by jid, phone number or both) or a
 * multi-user room, and maps it to and from the chat table. save writes a row through a
 * ContentResolver or binds a prepared statement. loadFromCursor rebuilds a Chat from a row, then
 * queries the message table for the last message and the user table for the contact (or parses the
 * stored member list), and finally renders a short preview string. The static methods create
 * rooms, invite to them and leave them over an XMPP connection; the room name encodes the
 * creator's jid and the creation second, which getRoomOwner decodes. Saving an active chat first
 * clears is_active on every row, so at most one row stays active.
 */
package to.typing.core.chat;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.LeavePresence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONArray;
import org.json.JSONException;

import to.typing.App;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.C9IMProvider;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.MUCInviteOrLeaveMessage;
import to.typing.federation.RegisterManager;
import to.typing.util.EmojiUtils;
import to.typing.util.Utils;

/**
 * 
 * A chat with a single contact or a multi-user chat room
 *
 */
public class Chat
{
	/**
	 * Written to the is_active column; save and updateChat clear it on all other rows whenever
	 * this one is true, so only one stored chat is active at a time.
	 */
	public boolean isActive;
	public int unreadMessageCount;
	public User user;
	public String withJid;
	public String withPhoneNumber;
	public boolean isMuc;
	public boolean isOpened;
	public boolean isSmsOnly;
	public String muc_subject;
	/**
	 * Filled by loadFromCursor and loadFromSmsCursor from lastMessage; it is not recomputed when
	 * lastMessage changes afterwards.
	 */
	public String lastMessagePreview;
	/**
	 * Preview limit in characters; truncated previews keep maxLength - 2 characters plus "...", so
	 * 101 characters unless an emoji tag is kept whole.
	 */
	private static final int maxLength = 100; 

	public Cloud9Message lastMessage ;
	private Date lastMessageDate ;
	/**
	 * Links this chat to a row in the message table by packet_id; saved as "" when null, and an
	 * empty value makes loadFromCursor skip the last-message query.
	 */
	private String lastMessagePacketId;
	private static final String TAG = Chat.class.getSimpleName();

	/**
	 * Jids of room members, persisted as a JSON array string in the muc_users column and only read
	 * back for rooms.
	 */
	public ArrayList<String> mMucUsers;
	public boolean isMuted;
	
	
	/**
	 * Boolean flags and isMuted keep their Java default of false; lastMessageDate stays null and
	 * must be set before either save method, which call getTime on it.
	 */
	public Chat() {
		mMucUsers = new ArrayList<String>();		
		muc_subject = null;
		lastMessage = null;		
		user = null;
		lastMessageDate = null;
		unreadMessageCount = 0;
		lastMessagePacketId = null;
		withJid = null;
        withPhoneNumber = null;
		lastMessagePreview = null;
	}
	
	/**
	 * Returns the muc setup owner (chat should be a multi-user-chat)
	 */
	public String getRoomOwner() {
		if (isMuc) {
			return withJid.substring(0, withJid.lastIndexOf("_")).replace("_", "@");
		}
		return null;
	}
	
	public ArrayList<String> getMucUsers() {
		return mMucUsers;
	}
	
	protected void setMucUsers(ArrayList<String> mucUsers) {
		this.mMucUsers = mucUsers;
	}
	
	/**
	 * SQLiteStatement.bindString does not take null, so a null value is bound as SQL NULL instead.
	 */
	private static void bindString(SQLiteStatement preparedStatement, int key, String value) {
		if(value != null) {
			preparedStatement.bindString(key, value);
		} else {
			preparedStatement.bindNull(key);
		}
	}
	
	/**
	 * Fills a caller-prepared statement; the slot numbers must match the column order of that
	 * statement, and the caller executes it. Unlike save(ContentResolver), this neither looks up
	 * an existing row nor clears the active flag on other chats.
	 */
	public void save(SQLiteStatement chatsStatement) 
	{	 
		JSONArray mucArray = new JSONArray(mMucUsers);
	
		bindString(chatsStatement, 1, withJid); 		
         bindString(chatsStatement, 2, withPhoneNumber);
        chatsStatement.bindLong(8, isMuc ? 1 : 0); 			
		chatsStatement.bindLong(7, isActive ? 1 : 0); 
		chatsStatement.bindLong(6, isOpened ? 1 : 0);
		chatsStatement.bindLong(9, (isSmsOnly ? 1 : 0));
		// Throws NullPointerException if lastMessageDate was never set.
		chatsStatement.bindLong(4, lastMessageDate.getTime()); 		
		bindString(chatsStatement, 11, mucArray.toString());		
		String subjectToSave = "";
		// Non-room chats, or rooms without a subject, store an empty subject; a room subject is
		// stored after emoji tagging.
		if (isMuc && muc_subject != null && muc_subject.length() > 0) {			
			subjectToSave = EmojiUtils.getInstance().tagText(muc_subject);			
		} 	
		bindString(chatsStatement, 10, subjectToSave);		
		bindString(chatsStatement, 3, lastMessagePacketId == null ? "" : lastMessagePacketId);		
		chatsStatement.bindLong(5, unreadMessageCount);
	}
	
	

	
	/**
	 * Inserts or updates this chat's row, keyed by jid and phone number when both are known,
	 * otherwise by whichever one is set. Synchronized so two saves on the same object do not
	 * interleave their count-then-write steps.
	 */
	public synchronized void save(ContentResolver cr)
	{
            //the isActive flag should either be one on every chat or zero on every chat. if this chat is active,
            //turn off the others
            if(isActive) {
                    ContentValues v = new ContentValues();
                    v.put("is_active", false);
                    cr.update(ChatContract.CONTENT_URI, v, null, null);
            }

            //no jid yet: look up the user by phone number and use their jid if found
            if(withJid == null) {
                    // Substring match on the stored phone number, for example "%5551234%", so a
                    // number saved with a country prefix still matches; the first matching user's
                    // jid is taken.
                    Cursor userCursor = cr.query(UserContract.CONTENT_URI, null, "phone_number like ?", new String[] {"%" + withPhoneNumber + "%"}, null);
                    if(userCursor.moveToFirst()) {
                            int idx_user_jid = userCursor.getColumnIndex("jid");
                            withJid = userCursor.getString(idx_user_jid);
                    }
                    userCursor.close();
            }

            Cursor cursor;

            // The same three-way key choice is repeated in the update below, so the row that was
            // counted is the row that gets updated.
            if(withJid != null && withPhoneNumber != null) {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_with=? AND chat_phone_number=?", new String[] {withJid, withPhoneNumber}, null);
            } else if(withJid != null) {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_with=?", new String[] {withJid}, null);
            } else {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_phone_number=?", new String[] {withPhoneNumber}, null);
            }

            // 0 means insert, 1 means update; more than one matching row is treated as an error.
            int count = cursor.getCount();

            ContentValues v = new ContentValues();
            JSONArray mucArray = new JSONArray(mMucUsers);

            String newJid = withJid;
            v.put("chat_with", newJid);
            v.put("chat_phone_number", withPhoneNumber);
            v.put("is_muc", isMuc);
            v.put("is_active", isActive); 	
            v.put("is_open", isOpened);
            v.put("is_sms_only", isSmsOnly);
            v.put("last_message_date", lastMessageDate.getTime()); 	 	
            v.put("is_muted", isMuted() ? "1": "0");
            v.put("muc_users", mucArray.toString());		

            String subjectToSave = "";
            // Once a room row has a non-empty subject, that stored subject is written back
            // unchanged; muc_subject on this object only fills a row whose subject is still empty.
            if (isMuc && muc_subject != null && muc_subject.length() > 0) {
                    if (count == 0) {					
                            subjectToSave = EmojiUtils.getInstance().tagText(muc_subject);
                    } else {
                            // The cursor starts before the first row, so it must be moved before
                            // reading the stored subject.
                            cursor.moveToFirst();
                            String previousSubject = cursor.getString(cursor.getColumnIndex("muc_subject"));
                            if (previousSubject != null && previousSubject.length() > 0) {	
                                subjectToSave = previousSubject;							
                           } else {									
                                subjectToSave = EmojiUtils.getInstance().tagText(muc_subject);									 												
                           }							
                    }
            } 							
            v.put("muc_subject", subjectToSave);										

            v.put("last_packet_id", lastMessagePacketId == null ? "" : lastMessagePacketId); 
            v.put("unread_message_count", unreadMessageCount);

            if(count == 0)
                cr.insert(ChatContract.CONTENT_URI, v);
            else if (count == 1) {
                    if(withJid != null && withPhoneNumber != null) {
                            cr.update(ChatContract.CONTENT_URI, v, "chat_with=? AND chat_phone_number=?", new String[] {withJid, withPhoneNumber});							
                    } else if(withJid != null){
                            cr.update(ChatContract.CONTENT_URI, v, "chat_with=?", new String[] {withJid});
                    } else {
                            cr.update(ChatContract.CONTENT_URI, v, "chat_phone_number=?", new String[] {withPhoneNumber});
                    }
            } else {
                    cursor.close();
                    // Closed before throwing, because the close at the end of the method is
                    // skipped.
                    throw new RuntimeException("Error got more then 1 chat");
            }
            cursor.close();
	}
	
	/**
	 * Every column except muc_users is optional: a missing one (index -1) leaves the constructor
	 * default. The last message must be loaded before the preview is built at the end, since the
	 * preview is derived from it.
	 */
	public static Chat loadFromCursor(Cursor cursor, Context context)
	{   
		int idx_chat_with_jid = cursor.getColumnIndex("chat_with");
        int idx_chat_phone = cursor.getColumnIndex("chat_phone_number");
		int idx_is_muc = cursor.getColumnIndex("is_muc");
		int idx_date = cursor.getColumnIndex("last_message_date");
		int idx_muc_subject = cursor.getColumnIndex("muc_subject");
		int idx_last_msg_packet_id = cursor.getColumnIndex("last_packet_id");
		int idx_unread_message_count = cursor.getColumnIndex("unread_message_count");
		int idx_muc_users = cursor.getColumnIndex("muc_users");
		int idx_is_active = cursor.getColumnIndex("is_active");
		int idx_is_opened = cursor.getColumnIndex("is_open");
		int idx_is_sms_only = cursor.getColumnIndex("is_sms_only");
		int idx_is_muted = cursor.getColumnIndex("is_muted");

		Chat chat = new Chat();		
	
		// Booleans are stored as integers; only the value 1 counts as true.
		if(idx_is_muc!=-1)
			chat.isMuc = (cursor.getInt(idx_is_muc) == 1);
		if(idx_date!=-1)
			chat.lastMessageDate = new Date(cursor.getLong(idx_date));
		if(idx_unread_message_count!=-1)
			chat.unreadMessageCount = cursor.getInt(idx_unread_message_count);
		if(idx_last_msg_packet_id!=-1)
			chat.lastMessagePacketId = cursor.getString(idx_last_msg_packet_id);
		
		if(idx_muc_subject!=-1)
			chat.muc_subject = cursor.getString(idx_muc_subject);
		
		if(idx_chat_with_jid!=-1)
			chat.withJid = cursor.getString(idx_chat_with_jid);
        if(idx_chat_phone!=-1)
            chat.withPhoneNumber = cursor.getString(idx_chat_phone);
		
		if(idx_is_active!=-1)
			chat.isActive = (cursor.getInt(idx_is_active) == 1);
		
		if(idx_is_opened!=-1)
			chat.isOpened = (cursor.getInt(idx_is_opened) == 1);
		
		if (idx_is_sms_only!=-1)
			chat.isSmsOnly = (cursor.getInt(idx_is_sms_only) == 1);
		
		if (idx_is_muted!=-1)
			chat.isMuted = (cursor.getInt(idx_is_muted) == 1);
		
		Cursor c;
		ContentResolver cr = context.getContentResolver();
		
		if (chat.withJid == null) {
			Log.e(TAG, "Chat without JID");
		}
		// Load last message
		if (chat.lastMessagePacketId != null && chat.lastMessagePacketId.length() > 0) {
			// With both keys, a message matches if it was filed under either the jid or the phone
			// number, as long as the packet id matches.
			if (chat.withJid != null && chat.withPhoneNumber != null) {
				c = cr.query(MessageContract.CONTENT_URI, null, "(chat_with_jid=? OR chat_with_phone=?) AND packet_id=?", new String[] {chat.withJid, chat.withPhoneNumber, chat.lastMessagePacketId}, null);
			} else if (chat.withJid != null) {
				c = cr.query(MessageContract.CONTENT_URI, null, "chat_with_jid=? AND packet_id=?", new String[] {chat.withJid, chat.lastMessagePacketId}, null);
			} else {
				c = cr.query(MessageContract.CONTENT_URI, null, "chat_with_phone=? AND packet_id=?", new String[] {chat.withPhoneNumber, chat.lastMessagePacketId}, null);
			}
            // Only the first matching message is used; if none is found, lastMessage stays null
            // and the preview ends up empty.
            if (c.moveToFirst()) {
                chat.lastMessage = Cloud9Message.loadFromCursor(c);
            } else {
                Log.e(TAG, "Got last packet id (" + chat.lastMessagePacketId + ") for chat with jid " + chat.withJid + " but didn't retrieve any message from db");
            }
			c.close();
		}
		
		// If chat is not muc, load user
		if (!chat.isMuc) {
			// A one-to-one chat without a jid (a phone-only chat) gets no user.
			if (chat.withJid != null) 
				chat.user = User.findByJid(chat.withJid);
		} else {		
			// Load muc users from column
			String mucUsers = cursor.getString(idx_muc_users);
			JSONArray jsonArray;			
			try 
			{
				// Malformed JSON in muc_users is not skipped: it aborts loading with a
				// RuntimeException.
				jsonArray = new JSONArray(mucUsers);
				for (int i=0; i<jsonArray.length(); i++)
				{
					chat.mMucUsers.add(jsonArray.getString(i));
				}
			} 
			catch (JSONException e) 
			{
				throw new RuntimeException("error loading muc users from chat", e);
			} 			
		}

		// Set the last message preview
		chat.lastMessagePreview = chat.getLastMessagePreview(context);
		
		return chat;		
	}
    
    /**
     * Builds an active, open one-to-one chat from fixed values (empty jid, packet id and subject,
     * current time, no unread messages) rather than from a stored chat row.
     */
    public static Chat loadFromSmsCursor(Cursor cursor, Context context)
    {
        Chat chat = new Chat();     
    
        chat.isMuc = false;
        chat.lastMessageDate = new Date();
        chat.unreadMessageCount = 0;
        chat.lastMessagePacketId = "";
        chat.muc_subject = "";        
        chat.withJid = "";
                
        chat.isActive = true;
        chat.isOpened = true;        
        
        context.getContentResolver();
        // Empty placeholder last message
        chat.lastMessage = new Cloud9Message();                

        // Set the last message preview
        chat.lastMessagePreview = chat.getLastMessagePreview(context);
        
        return chat;        
    }
    
	/**
	 * Returns "" when there is no last message or its widget type has no case here; text messages
	 * yield their possibly truncated body, which is null when the message has no text, and other
	 * types yield a localized label.
	 */
	private String getLastMessagePreview(Context context) {
		String preview = "";
		if (lastMessage != null) {
			Resources res = context.getResources();
			switch (lastMessage.getWidgetType()) {
				case TEXT:
					// lastMessage is already known to be non-null inside the outer check, so the
					// text branch always breaks here.
					if (lastMessage != null) {
						preview = maybeTruncateBody(lastMessage);	
						break;
					}
					Log.e(TAG, "Unknown cloud message type " + lastMessage.getWidgetType());
					break;
					
				case AUDIO:
					preview = res.getString(R.string.chats_list_message_audio);
					break;
					
				case BING:
					preview = res.getString(R.string.chats_list_message_cloud_image);
					break;
					
				//LocalMedia
				case GALLERY:
					if (lastMessage.getMessageType().equals(Cloud9Message.MessageType.IMAGE)) {
						preview = res.getString(R.string.chats_list_message_gallery_image);
					}
					else {
						preview = res.getString(R.string.chats_list_message_gallery_video);
					}
					break;
					
				case YOUTUBE:
					preview = res.getString(R.string.chats_list_message_cloud_video);
					break;
					
				case CAMERA:
					if (lastMessage.getMessageType().equals(Cloud9Message.MessageType.IMAGE)) {
						preview = res.getString(R.string.chats_list_message_camera_image);
					}
					else {
						preview = res.getString(R.string.chats_list_message_camera_video);
					}
					break;
					
                //Muc event
                case MUC:
                    // A MUC widget type is taken to mean the message object is a
                    // MUCInviteOrLeaveMessage; any other class would throw ClassCastException
                    // here.
                    MUCInviteOrLeaveMessage m2 = (MUCInviteOrLeaveMessage) lastMessage;
                    switch (lastMessage.getMessageType())
                    {
                        case CUSTOM_MUC_INVITE:
                            // Invite texts are shortened to the preview limit, leave texts are
                            // used whole.
                            preview = maybeTruncateText(m2.getInviteText(context));
                            break;
                            
                        case CUSTOM_MUC_LEAVE:
                            preview = m2.getLeaveText(context);
                            break;

                        default:
                            Log.e(TAG, "Unknown cloud message type " + lastMessage.getWidgetType());
                            break;
                    }
                    break;
                    
                case LOCATION:
                    preview = res.getString(R.string.chats_list_message_location);
                    break;
					
				case STICKER:
					preview = res.getString(R.string.chats_list_message_sticker);
					break;
					
				case MUSIC_VIDEO:
					preview = res.getString(R.string.chats_list_message_music_video);
					break;
					
				// Unknown widget types only log and fall out of the switch with the empty preview.
				default:
					Log.e(TAG, "Unknown cloud message type " + lastMessage.getWidgetType());
						
			}
		}
		return preview;
	}
	
	/**
	 * Plain text with no emoji tags: 100 characters pass unchanged, 101 or more are cut to 98 plus
	 * "...".
	 */
	private String maybeTruncateText(String text)
	{
		if(text.length() > maxLength) {
			text = truncateMessage(text, false);
		}		
		return text;
	}
	
	/**
	 * Requires message to be at least maxLength - 2 characters long, which both callers ensure by
	 * truncating only past maxLength.
	 */
	private String truncateMessage(String message, boolean hasEmojis)
	{
		String origMessage = message;
		String out = message.substring(0, maxLength - 2);
		
		// Don't cut an emoji <img> tag in half: extend the cut to the end of the tag
		if(hasEmojis) {
			// Only a '<' after the last '>' in the kept part means the cut falls inside a tag.
			int lastOpen = out.lastIndexOf('<');
			if(lastOpen != -1) {
				int lastClose = out.lastIndexOf('>');
				if(lastClose < lastOpen) {
					// The closing '>' is searched in the full message from the open '<'. If, say,
					// a tag starts at 95 and ends at 120, the kept text becomes the first 121
					// characters.
					lastClose = origMessage.indexOf('>', lastOpen);
					if(lastClose != -1) {
						String test = origMessage.substring(lastOpen, lastClose + 1);
						// The cut is only extended when the span is exactly one emoji img tag; any
						// other '<...>' text keeps the cut at 98 characters.
						String emptyIfWasEmoji = test.replaceFirst("<img src=\"[^\"]+\"/>", "");
						if(emptyIfWasEmoji.length() == 0) {
							out = origMessage.substring(0, lastClose + 1);
						}
					}
				}
			}
		}
		out += "...";
		return out;				
	}
	
	/**
	 * Length is judged on visible size, so a body of 60 plain characters plus three 30-character
	 * img tags counts as 66 and is not truncated, though its raw length is 150.
	 */
	private String maybeTruncateBody(Cloud9Message full_message)
	{
		String body = full_message.getText();
		if(body != null) {
			boolean has_emojis = full_message.hasEmojiTags();

			// Count each emoji tag as two characters when testing the length
			String message_str = body;
			if(has_emojis) {
				// Each img tag is replaced by "--", which makes it count as two characters.
				message_str = body.replaceAll("<img src=\"[^\"]+\"/>", "--");
			}
			// The test uses the counted length, but the cut in truncateMessage is applied to the
			// raw body, tags included.
			if(message_str.length() > maxLength) {				
				body = truncateMessage(body, has_emojis);
			}
		}
		return body;
	}
	
        public boolean isMuc() {
            return isMuc;
        }

        public void setMuc(boolean muc){
            this.isMuc = muc;
        }

        /**
         * Returns the photo column of every stored user whose jid is a room member other than the
         * signed-in account. The order follows the provider's result, and users without a stored
         * row are left out.
         */
        public ArrayList<String> getOtherUsersPhotos(Context context) {
            String myJid = RegisterManager.getInstance().getAccount().getJid();
            // A copy, so that the own jid stays in mMucUsers.
            ArrayList<String> mucUsersJids = new ArrayList<String>(getMucUsers());
            // ArrayList.remove(Object) removes only the first occurrence of the own jid.
            mucUsersJids.remove(myJid);
            int len = mucUsersJids.size();

            // Builds one placeholder per jid. For 3 jids the text is "?,?,?". With no other users
            // the list is empty and no row matches.
            StringBuilder inBuilder = new StringBuilder();
            for(int i = 0; i < len; i++) {
                if(i > 0) {
                    inBuilder.append(",");
                }
                inBuilder.append("?");
            }

            String[] jids = new String[len];
            mucUsersJids.toArray(jids);
            // Each jid is bound to its own placeholder rather than concatenated into the selection
            // text.
            Cursor c = context.getContentResolver().query(UserContract.CONTENT_URI, new String[] {"photo"}, "jid IN (" + inBuilder.toString() + ")", jids, null);
            ArrayList<String> photos = new ArrayList<String>();
            if (c.moveToFirst()) {
                do {
                    photos.add(c.getString(0));
                }while (c.moveToNext());
            }
            c.close();
            return photos;
        }

	private static String getUserJid()
	{
		return RegisterManager.getInstance().getAccount().getJid();
	}
	
	private static String getMyRoomNick()
	{
		// The room nickname is the own jid with "@" replaced by "_", which lets the jid be
		// recovered from a room name.
		String roomNick = getUserJid();
		roomNick = roomNick.replace("@", "_");
		return roomNick;
	}
	
	private static String generateMucRoomName(XMPPConnection connection)
	{
		return getMyRoomNick() + "_" + (System.currentTimeMillis() / 1000)+
				"@" + "muc" + "." + 
				connection.getServiceName();
	}
	
	/**
	 * Creates a muc. An invitation will be sent to all users whose JID is inside "jidsToAdd".
	 * Returns the room name, or null if the room could not be created.
	 */
	public static String createMuc(Context ctx, XMPPConnection connection, ArrayList<String> jidsToAdd, String roomNameSubject){
		// Generate name
		String roomName = generateMucRoomName(connection);

		// The room must exist before invitations are sent; a failure at either step makes the
		// method return null.
		try {			
			// Create muc object
			MultiUserChat newMuc = new MultiUserChat(connection, roomName);
			// Create room
			newMuc.create(getMyRoomNick(), roomNameSubject);
			// Invite all users !			 
			newMuc.invite(ctx.getContentResolver(), jidsToAdd, getUserJid(), roomNameSubject);
		} catch (XMPPException e) {
			// Only XMPPException and IllegalStateException are caught; other runtime exceptions
			// reach the caller.
			Log.e(TAG, "Unable to create muc room", e);
			roomName = null;
		} catch (IllegalStateException e) {
			Log.d(TAG, "Unable to create muc room", e);
			roomName = null;
		}

		return roomName;

	}
	
	public static void inviteToMuc(Context ctx, XMPPConnection conn, String roomName, ArrayList<String> jidsToAdd)
	{
		// Any failure is reported to the user as a connection alert notification and is not passed
		// on to the caller.
		try {
			// Create muc object
			MultiUserChat newMuc = new MultiUserChat(conn, roomName);
			// Invite all users !			 
			newMuc.invite(ctx.getContentResolver(), jidsToAdd, getUserJid(), null);
		} catch (Exception e) {
			Utils.simpleNotification(ctx, R.string.no_conn_alert_unable_to_connect_title);
		}
		
	}

	/**
	 * leaveBye is the room jid. The local chat row and its messages are deleted first, whether or
	 * not a leave presence can be sent afterwards.
	 */
	public static void leaveMuc(final Context ctx, final XMPPConnection connection, final String leaveBye)
	{
		final ContentResolver cr = ctx.getContentResolver();
		
		String[] arg = {leaveBye};
		cr.delete(ChatContract.CONTENT_URI, "chat_with=?", arg);
		cr.delete(MessageContract.CONTENT_URI, "chat_with_jid=?", arg);
		
		// The leave presence is only sent on an authenticated connection that has a user;
		// otherwise leaving is purely local.
		if (connection != null && connection.isAuthenticated() && connection.getUser() != null)
		{
			String myJid = getUserJid();
			Cursor c = ctx.getContentResolver().query(UserContract.CONTENT_URI, new String[] {"username"}, "jid=?", new String[] {myJid}, null);
			String username;
			if(c.moveToFirst()) {
				username = c.getString(0);
			}else{
				c.close();
				// Thrown after the local rows have already been deleted, so those deletions are
				// not undone.
				throw new RuntimeException("Unable to obtain session user username when leaving the muc");
			}
			c.close();
			
			// The presence carries the room jid, the own jid and the stored username of the own
			// account.
			LeavePresence leavePresence = new LeavePresence(leaveBye, myJid,username);
			connection.sendPacket(leavePresence);
		}
	}
	
	/**
	 * Reads only the first row and always closes the cursor, returning null when the cursor is
	 * empty.
	 */
	public static Chat loadChat(Context ctx, Cursor cursor)
	{
		Chat c = null;
		if (cursor.moveToFirst()) {
			c = Chat.loadFromCursor(cursor, ctx);
		}

		cursor.close();

		return c;		
	}
	
	public static Chat loadChat(Context ctx, String chatWith)
	{
            return loadChatWithJid(ctx, chatWith);
	}

        /**
         * Looks up the chat row by exact chat_with value; loadChat(ctx, String) delegates here.
         */
        public static Chat loadChatWithJid(Context ctx, String chatWith)
        {
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_with=?", new String[] {chatWith}, null);
            Chat c = loadChat(ctx, cursor);
            cursor.close();

            return c;
        }
        
        /**
         * Looks up the chat row by exact phone number, without the substring matching that save
         * uses for users.
         */
        public static Chat loadChatWithPhone(Context ctx, String textWith)
        {
            ContentResolver cr = ctx.getContentResolver();
            Cursor cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_phone_number=?", new String[] {textWith}, null);
            Chat c = loadChat(ctx, cursor);
            cursor.close();

            return c;
        }

	public boolean isMuted() {
		return isMuted;
	}

	public void setMuted(boolean isMuted) {
		this.isMuted = isMuted;
	}
    
public void setWithJid(String chatWith) {
        withJid = chatWith;    
    }

    /**
     * Moves an existing row to a new jid. withJid is set to oldJid so the row is found under its
     * current key, the row is written with chat_with = newJid, and only then does the object take
     * newJid. If the duplicate-row check throws, withJid keeps the old jid.
     */
    public synchronized void updateChat(String oldJid, String newJid, ContentResolver cr)
    {
            // When oldJid is null, the phone-number user lookup below may fill withJid before the
            // row query.
            withJid = oldJid;

            //the isActive flag should either be one on every chat or zero on every chat. if this chat is active,
            //turn off the others
            if(isActive) {
                    ContentValues v = new ContentValues();
                    v.put("is_active", false);
                    cr.update(ChatContract.CONTENT_URI, v, null, null);
            }

            //no jid yet: look up the user by phone number and use their jid if found
            if(withJid == null) {
                    Cursor userCursor = cr.query(UserContract.CONTENT_URI, null, "phone_number like ?", new String[] {"%" + withPhoneNumber + "%"}, null);
                    if(userCursor.moveToFirst()) {
                            int idx_user_jid = userCursor.getColumnIndex("jid");
                            withJid = userCursor.getString(idx_user_jid);
                    }
                    userCursor.close();
            }

            Cursor cursor;

            if(withJid != null && withPhoneNumber != null) {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_with=? AND chat_phone_number=?", new String[] {withJid, withPhoneNumber}, null);
            } else if(withJid != null) {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_with=?", new String[] {withJid}, null);
            } else {
                    cursor = cr.query(ChatContract.CONTENT_URI, null, "chat_phone_number=?", new String[] {withPhoneNumber}, null);
            }

            int count = cursor.getCount();

            ContentValues v = new ContentValues();
            JSONArray mucArray = new JSONArray(mMucUsers);

            // Unlike save, the written chat_with is the new jid while the update selection still
            // uses the old one.
            v.put("chat_with", newJid);
            v.put("chat_phone_number", withPhoneNumber);
            v.put("is_muc", isMuc);
            v.put("is_active", isActive);
            v.put("is_open", isOpened);
            v.put("is_sms_only", isSmsOnly);
            v.put("last_message_date", lastMessageDate.getTime());
            v.put("is_muted", isMuted() ? "1" : "0");
            v.put("muc_users", mucArray.toString());

            String subjectToSave = "";
            if (isMuc && muc_subject != null && muc_subject.length() > 0) {
                    // The same rule as in save: a non-empty stored subject is kept, and this
                    // object's subject only fills an empty one.
                    if (count == 0) {
                            subjectToSave = EmojiUtils.getInstance().tagText(muc_subject);
                    } else {
                            cursor.moveToFirst();
                            String previousSubject = cursor.getString(cursor.getColumnIndex("muc_subject"));
                            if (previousSubject != null && previousSubject.length() > 0) {
                                subjectToSave = previousSubject;
                           } else {
                                subjectToSave = EmojiUtils.getInstance().tagText(muc_subject);
                           }
                    }
            }
            v.put("muc_subject", subjectToSave);

            v.put("last_packet_id", lastMessagePacketId == null ? "" : lastMessagePacketId);
            v.put("unread_message_count", unreadMessageCount);

            if(count == 0)
                cr.insert(ChatContract.CONTENT_URI, v);
            else if (count == 1) {
                    if(withJid != null && withPhoneNumber != null) {
                            cr.update(ChatContract.CONTENT_URI, v, "chat_with=? AND chat_phone_number=?", new String[] {withJid, withPhoneNumber});
                    } else if(withJid != null){
                            cr.update(ChatContract.CONTENT_URI, v, "chat_with=?", new String[] {withJid});
                    } else {
                            cr.update(ChatContract.CONTENT_URI, v, "chat_phone_number=?", new String[] {withPhoneNumber});
                    }
            } else {
                    cursor.close();
                    throw new RuntimeException("Error got more then 1 chat");
            }
            // Set only after the write, so the update selection above still matched the old jid.
            withJid = newJid;
            cursor.close();
    }

	public void delete() {
		ContentResolver cr = App.getInstance().getContentResolver();
		delete(cr);
	}
	
	/**
	 * Deletes by jid when known, otherwise by phone number. Messages of the chat are not deleted
	 * here.
	 */
	public void delete(ContentResolver cr) {
		if (withJid != null) {
			String[] arg = {withJid};
			cr.delete(ChatContract.CONTENT_URI, "chat_with=?", arg);
		} else {
			cr.delete(ChatContract.CONTENT_URI, "chat_phone_number=?", new String[] {withPhoneNumber});
		}
		Log.w(TAG, "need to delete Message media");
	}
    
    public String getLastMessagePacketId() {
        return lastMessagePacketId;
    }

    public void setLastMessagePacketId(String lastMessagePacketId) {
        this.lastMessagePacketId = lastMessagePacketId;
    }
    
    public Date getLastMessageDate() {
        return lastMessageDate;
    }

    public void setLastMessageDate(Date lastMessageDate) {
        this.lastMessageDate = lastMessageDate;
    }

    /**
     * Deletes from the "chat" table through the provider's database handle instead of a
     * ContentResolver, removing every row with this chat_with value.
     */
    public static void deleteAllByJid(String jid) {
        SQLiteDatabase db = C9IMProvider.getInstance().getDB();
        db.delete("chat", "chat_with=?", new String[] {jid});		
    }
}
