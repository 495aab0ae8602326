/*
 * Keeps one summary row per conversation partner JID in the ping_chat table and rebuilds a
 * PingChat from such a row, enriching it with the newest failed sent message, the first two unread
 * messages, the last message matched by packet id and the partner's User. save and updatePingChat
 * compute the unread count from ping messages and then go through saveOrUpdate, which inserts or
 * updates by chat_with and throws when more than one row shares the JID. Static helpers look up,
 * create, list and remove chats, including creating chats for every contact and the own account
 * and removing chats with non-contacts. Most reads go through a ContentResolver; deleteByJid and
 * getHistoryMessagesFromChatWithJid query the provider's SQLiteDatabase directly.
 */
package to.typing.core.ping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.C9IMProvider;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.UploadableMessage;
import to.typing.federation.RegisterManager;
import to.typing.util.C9IMContestManager;

public class PingChat {

  private static final String           TAG                        = PingChat.class.getSimpleName();

  public static final boolean           ADD_SELF_TO_PINGLIST       = false;
  public static final boolean           ADD_TEAM_TO_PING_LIST      = false;
  
	/**
	 * Partner JID; it is the key that save, saveOrUpdate, delete and every message query filter
	 * on.
	 */
	public String withJid = null;
	private Date lastMessageActivityDate = null;
	private Date lastMessageReceivedDate = null;
	private String lastMessagePacketId = null;

	/**
	 * Filled only by loadFromCursor; a PingChat that is built in code and then saved keeps these
	 * as null.
	 */
	public Cloud9Message lastMessage = null;
	public Cloud9Message firstToReadMessage = null;
	public Cloud9Message secondToReadMessage = null;
	public Cloud9Message mFailedMessage = null;
	public User user = null;
	public int unreadMessageCount = 0;
	public boolean mHasFailedSentMessages = false;

	/**
	 * Skips all writes when withJid matches the contest contact JID, ignoring case.
	 * getLastMessageActivityDate must be non-null, since its time is read unconditionally.
	 */
	public synchronized void save(ContentResolver contentResolver) {
		ContentValues v = new ContentValues();
		if (C9IMContestManager.getInstance().contestContactJID == null ||
		    !C9IMContestManager.getInstance().contestContactJID.equalsIgnoreCase(withJid))
        {
  		v.put("chat_with", this.withJid);
  		if (lastMessageReceivedDate!=null)
  			v.put("last_message_received_date",getLastMessageReceivedDate().getTime());
  		else
  			v.putNull("last_message_received_date");
  		v.put("last_message_activity_date", getLastMessageActivityDate().getTime());
  		// A null packet id is stored as "", which loadFromCursor treats as having no last message.
  		v.put("last_packet_id", (getLastMessagePacketId()==null?"":getLastMessagePacketId()));
  		// The unread count is recomputed from the message table before each save rather than taken
  		// from the field, and the field is refreshed with it.
  		unreadMessageCount = getUnreadMessageCount(contentResolver,this.withJid);
  		v.put("unread_message_count", unreadMessageCount);
  		saveOrUpdate(contentResolver, v);
        }
	}

	public static PingChat loadFromCursor(Cursor c, Context context) {
		ContentResolver cr = context.getContentResolver();
		return loadFromCursor(c, cr);
	}
	
	/**
	 * Uses the application's ContentResolver for the message and user lookups.
	 */
	public static PingChat loadFromCursor(Cursor c){
		ContentResolver cr = App.getInstance().getContentResolver();
		return loadFromCursor(c, cr);
	}

	/**
	 * Reads the cursor's current row without moving it, then runs up to three extra queries on the
	 * ping message table for this JID.
	 */
	public static PingChat loadFromCursor(Cursor c, ContentResolver cr) {
		
		int idx_chat_with_jid = c.getColumnIndex("chat_with");
		int idx_received_date = c.getColumnIndex("last_message_received_date");
		int idx_sent_date = c.getColumnIndex("last_message_activity_date");
		int idx_last_msg_packet_id = c.getColumnIndex("last_packet_id");
		int idx_unread_message_count = c.getColumnIndex("unread_message_count");

		PingChat pc = new PingChat();
		pc.setLastMessageReceivedDate(new Date(c.getLong(idx_received_date)));
		pc.setLastMessageActivityDate(new Date(c.getLong(idx_sent_date)));
		pc.unreadMessageCount = c.getInt(idx_unread_message_count);
		pc.setLastMessagePacketId(c.getString(idx_last_msg_packet_id));
		pc.setWithJid(c.getString(idx_chat_with_jid));
		/* Search for last failed message */
		Cursor cFailedMessages = cr.query(
		    PingMessageContract.CONTENT_URI,
		    null,
		    "chat_with_jid=? AND is_my_message=? AND (message_state=? OR local_params LIKE ?)",
		    new String[] {pc.withJid, "1", Cloud9Message.MessageState.FAILED.toString(),
		        "%" + UploadableMessage.UploadStatus.FAILED.toString() + "%"},
		    null);
		// moveToLast picks the final row in the provider's order, so if several messages failed
		// only one is kept, and the flag records whether any failed.
		if (cFailedMessages.moveToLast()) {
		  pc.mFailedMessage = Cloud9Message.loadPingFromCursor(cFailedMessages);
		  pc.mHasFailedSentMessages = true;
		} else {
		  pc.mHasFailedSentMessages = false;
		}
		cFailedMessages.close();
		//set first unread message to show
		Cursor cUnread = cr.query(PingMessageContract.CONTENT_URI, 
		      null, 
		      "chat_with_jid=? AND count_as_viewed=?",
		      new String[] {pc.withJid,
		          "0"}, null);
		// With two or more unread messages the last row becomes firstToReadMessage and the row
		// before it becomes secondToReadMessage; with exactly one, only the first is set.
		int count = cUnread.getCount();
		if (count>0)
            if (cUnread.moveToLast())
            {
              pc.firstToReadMessage = Cloud9Message.loadPingFromCursor(cUnread);
              if (count>1)
              {
                cUnread.moveToPrevious();
                pc.secondToReadMessage = Cloud9Message.loadPingFromCursor(cUnread);
              }
            }
            else
              Log.e(TAG,"Didn't retrieve any message from db according to the first to read");
          
        cUnread.close();
        // Runs the packet-id lookup only for a non-empty id, so chats saved with no packet id keep
        // lastMessage null.
        if (pc.lastMessagePacketId != null && pc.lastMessagePacketId.length()>0)
        {
  		Cursor c1 = cr.query(PingMessageContract.CONTENT_URI, 
			      null, 
			      "chat_with_jid=? AND packet_id=?",
			      new String[] {pc.withJid,
			          pc.lastMessagePacketId}, null);
  		  if (c1.moveToFirst())
          {
            pc.lastMessage = Cloud9Message.loadPingFromCursor(c1);
          }
          else
            Log.e(TAG,"Got last packet id ("+pc.lastMessagePacketId+") for chat with jid "+pc.withJid+" but didn't retrieve any message from db");
  		c1.close();
		}
		
	  if (pc.withJid != null) {
	    pc.user = User.findByJid(pc.withJid);      
	  }
		

		return pc;
	}
	
	public static PingChat loadPingChat(ContentResolver cr, Cursor c){
		return loadFromCursor(c,cr);
	}
	
	public static PingChat loadPingChat(Context context, Cursor c){
		PingChat c1 = null;
		// Reads only the first row, returns null for an empty cursor, and closes the cursor in
		// both cases.
		if (c.moveToFirst()){
			c1 = loadFromCursor(c,context);
		}
		c.close();
		return c1;
	}
	
	public static PingChat loadPingChat(Context context, String withJid){
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(PingChatContract.CONTENT_URI, 
		      null, 
		      "chat_with=?", 
		      new String[] {withJid}, null);
		PingChat pc = loadPingChat(context,c);
		c.close();
		return pc;
	}

	public void setWithJid(String withJid) {
		this.withJid = withJid;
	}

	public void delete(){
	    delete(App.getInstance().getContentResolver());
	}
	
	/**
	 * Deletes each ping message that Cloud9Message.findPingsFromUser returns for this JID one by
	 * one before removing the chat row itself.
	 */
	public void delete(ContentResolver contentResolver) {
		// delete messages
		List<Cloud9Message> messagesFromChat = Cloud9Message.findPingsFromUser(withJid);
		for (Cloud9Message message : messagesFromChat) {
		  message.delete(contentResolver);
		}
	    
		//delete the chat
		String arg[] = {withJid};
		contentResolver.delete(PingChatContract.CONTENT_URI, "chat_with=?", arg);
		Log.w(TAG, "need to delete Ping message media");
	}

	/**
	 * Sets withJid to the old JID so that saveOrUpdate finds the existing row by it, while the
	 * written values move chat_with to the new JID. If no row has the old JID, a new row is
	 * inserted with the new JID.
	 */
	public synchronized void updatePingChat(String oldWithJid, String newWithJid, ContentResolver contentResolver) {
		this.withJid = oldWithJid;
		ContentValues v = new ContentValues();
		v.put("chat_with", newWithJid);
		if (lastMessageReceivedDate!=null)
			v.put("last_message_received_date",getLastMessageReceivedDate().getTime());
		else
			v.putNull("last_message_received_date");
		v.put("last_message_activity_date", getLastMessageActivityDate().getTime());
		v.put("last_packet_id", (getLastMessagePacketId()==null?"":getLastMessagePacketId()));
		// Both JIDs used in the count are the old JID here, because withJid was just assigned.
		unreadMessageCount = getUnreadMessageCount(contentResolver,withJid);
		v.put("unread_message_count", unreadMessageCount);		
		saveOrUpdate(contentResolver, v);
	}

	public Date getLastMessageActivityDate() {
		return lastMessageActivityDate;
	}

	public void setLastMessageActivityDate(Date lastMessageActivityDate) {
		this.lastMessageActivityDate = lastMessageActivityDate;
	}

	public Date getLastMessageReceivedDate() {
		return lastMessageReceivedDate;
	}

	public void setLastMessageReceivedDate(Date lastMessageReceivedDate) {
		this.lastMessageReceivedDate = lastMessageReceivedDate;
	}

	public String getLastMessagePacketId() {
		return lastMessagePacketId;
	}

	public void setLastMessagePacketId(String lastMessagePacketId) {
		this.lastMessagePacketId = lastMessagePacketId;
	}
	
	/**
	 * Counts unviewed messages in this chat. When the passed JID is the own account's JID
	 * (ignoring case) it counts the user's own messages, otherwise only messages from the partner.
	 */
	private int getUnreadMessageCount(ContentResolver contentResolver, String withJid) {
		int ret = 0;
		Cursor unreadMessages = contentResolver.query(PingMessageContract.CONTENT_URI, 
														new String[] {"COUNT(*)"},
														"chat_with_jid=? AND count_as_viewed=? AND is_my_message=?",
														new String[] {this.withJid,
															"0",
																RegisterManager.getInstance().getAccount().getJid().equalsIgnoreCase(withJid) ? "1" : "0"}, 
														null);
		unreadMessages.moveToFirst();
		ret = unreadMessages.getInt(0);
		unreadMessages.close();
		return ret;
	}
	
	/**
	 * Requires at most one row per JID: with 0 rows it inserts, with 1 it updates that row, and
	 * with more it logs and throws a RuntimeException without writing.
	 */
	private void saveOrUpdate(ContentResolver contentResolver, ContentValues v) {
		Cursor c = contentResolver.query(
				PingChatContract.CONTENT_URI, 
				new String[] { "COUNT(*)" },
				"chat_with=?", 
				new String[] { this.withJid }, 
				null);	
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
			
		if (count == 0) {
			contentResolver.insert(PingChatContract.CONTENT_URI, v);
		} else if (count == 1) {
			contentResolver.update(PingChatContract.CONTENT_URI, v,
					"chat_with=?", new String[] { this.withJid });
		} else {
			Log.e(TAG, "Got too many PingChats " + count + " for JID " + withJid);
			throw new RuntimeException("Error got more than 1 PingChat");
		}
	}
	

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public static Cursor getPingChatCursorByJid(String jid) {
		ContentResolver contentResolver = App.getInstance().getContentResolver();
		Cursor cursor = contentResolver.query(PingChatContract.CONTENT_URI,
							null,
							"chat_with=?",
							new String[] { jid }, 
							null);	
		return cursor;
		
	}
	
	public static PingChat findByJid(String jid) {
		ContentResolver contentResolver = App.getInstance().getContentResolver();
		Cursor cursor = contentResolver.query(PingChatContract.CONTENT_URI,
							null,
							"chat_with=?",
							new String[] { jid }, 
							null);	
		// The result of moveToFirst is not checked; loadFromCursor reads from wherever the cursor
		// then stands.
		cursor.moveToFirst();
		
		PingChat ret = PingChat.loadFromCursor(cursor,contentResolver);
		cursor.close();
		return ret;
		
	}
	
	public static void deleteByJid(String jid) {
		SQLiteDatabase db = C9IMProvider.getInstance().getDB();
		// Each matching row is turned into a PingChat and deleted through delete(), which removes
		// its messages and the row through the ContentResolver.
		Cursor c = db.query("ping_chat",
				null, "chat_with=?",
				new String[] { jid }, null, null, null);
		while (c.moveToNext()) {
			PingChat x = PingChat.loadFromCursor(c);
			x.delete();
		}

		c.close();
	}
	
	public static List<Cloud9Message> getHistoryMessagesFromChatWithJid(String jid)
	{
		ArrayList<Cloud9Message> messages = new ArrayList<Cloud9Message>();
		SQLiteDatabase db = C9IMProvider.getInstance().getDB();
		// Rows come newest first, so the loop keeps the newest messages up to the size limit.
		Cursor c = db.query("ping_message",
				null, "chat_with_jid=?",
				new String[] { jid }, 
				null, 
				null, 
				"created_at DESC");
		// The leading null counts toward Config.MAX_HISTORY_MESSAGES_PING, so at most one less
		// than the limit of messages is added; after the reverse, the null ends up last. With a
		// limit of 3 and messages m1 to m5, the list is [null, m5, m4], which is returned as [m4,
		// m5, null].
		messages.add(null);
		while (c.moveToNext() && messages.size()<Config.MAX_HISTORY_MESSAGES_PING) {
		    Cloud9Message message = Cloud9Message.loadPingFromCursor(c);
			if (message != null) {
				messages.add(message);
			}
		}
		c.close();
		Collections.reverse(messages);
		return messages;

	}
	
	/**
	 * Does no work and always returns false.
	 */
	public static boolean insertPingChatOfSelfAndTeam(ContentResolver cr)
	{
	    boolean hasModifications=false;
		return hasModifications;
	}
	
	/**
	 * For a real account, creates an empty chat dated now for each contact that has none, then one
	 * for the own JID; for an account whose isDummy returns true, only the own chat is created.
	 * Returns true when at least one chat was created.
	 */
	public static boolean insertPingChatFromContacts(ContentResolver cr)
	{
	    boolean hasModifications=false;
	    if (!RegisterManager.getInstance().getAccount().isDummy())
	    {
	    		/* Insert all contacts */
	    	  	Cursor userCursor = cr.query(UserContract.CONTENT_URI,
	                new String[]{"*"},
	                "contact=?",
	                new String[]{"1"},  // contact
	                "username DESC");
		      
		      userCursor.moveToFirst();
		      while (!userCursor.isAfterLast()){
              User user = User.loadFromCursor(userCursor);
              
              PingChat pc = PingChat.loadChat(user.getJid(), cr);
              // Existing chats are left as they are; only missing ones are created, with a zero
              // unread count.
              if (pc==null && user.getIsContact())
              { 	
                pc = new PingChat();
                pc.unreadMessageCount = 0;
                pc.setWithJid(user.getJid());
                pc.setLastMessageActivityDate(new Date());
                pc.save(cr);
                hasModifications=true;
              }
              userCursor.moveToNext();
		      }
          
		      /* Insert self as well */
		      if(!RegisterManager.getInstance().getAccount().isDummy()){
              PingChat pc = PingChat.loadChat(RegisterManager.getInstance().getAccount().getJid(), cr);
              if (pc==null)
              { 	
                pc = new PingChat();
                pc.unreadMessageCount = 0;
                pc.setWithJid(RegisterManager.getInstance().getAccount().getJid());
                pc.setLastMessageActivityDate(new Date());
                pc.save(cr);
                hasModifications=true;
              }	    	  
		      }
          userCursor.close();
	    }	else {
        	// The own account's User record must exist here, since its JID is read directly.
        	User user = User.findByJid(RegisterManager.getInstance().getAccount().getJid());
        	  
            PingChat pc = PingChat.loadChat(user.getJid(), cr);
            if (pc==null)
            { 	
              pc = new PingChat();
              pc.unreadMessageCount = 0;
              pc.setWithJid(user.getJid());
              pc.setLastMessageActivityDate(new Date());
              pc.save(cr);
              hasModifications=true;
            }   
	    }
	
		return hasModifications;
	}
	
	/**
	 * Returns true when at least one ping_chat row was deleted. The own account's chat is always
	 * kept.
	 */
	public static boolean removeAllNonContactsChats(ContentResolver cr){
		int justRemoved = 0;
			Cursor cursor = cr.query(PingChatContract.CONTENT_URI, 
	                null, 
	                null, 
	                null, null);
			cursor.moveToFirst();
		      while (!cursor.isAfterLast()){
		    	PingChat pc = PingChat.loadFromCursor(cursor, cr);
		    	/* Remove test users */
		    	if(pc.withJid.endsWith("@dummy") && !pc.withJid.equalsIgnoreCase(RegisterManager.getInstance().getAccount().getJid())){
		    		// removeChat deletes only the chat row; the chat's messages stay in the
		    		// message table.
		    		justRemoved +=PingChat.removeChat(pc.withJid, cr);
		    	} else if(pc.withJid != null && !pc.withJid.equalsIgnoreCase(RegisterManager.getInstance().getAccount().getJid())){
		    		/* Remove ping chat if the user is not a contact */
		    		User user = User.findByJid(pc.withJid);
		    		if(!user.getIsContact()){
		    			justRemoved += PingChat.removeChat(pc.withJid, cr);
		    		}
		    	}
		    	
		    	cursor.moveToNext();
		      }
		      
		      cursor.close();
			return justRemoved > 0;
	}
	
	
	public static int removeChat(String withJid,ContentResolver cr){
		int ret = 0;
		// A null or empty JID deletes nothing and returns 0; otherwise the result is the number of
		// rows deleted.
		if(withJid != null && !withJid.isEmpty()){
			String arg[] = {withJid};
			ret = cr.delete(PingChatContract.CONTENT_URI, "chat_with= ?", arg);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when no chat row exists for the JID, which the contact sync uses to decide
	 * whether to create one.
	 */
	public static PingChat loadChat(String from, ContentResolver cr) {
		PingChat pc = null;
		Cursor c = cr.query(PingChatContract.CONTENT_URI, 
                null, 
                "chat_with = ?", 
                new String[] {from}, null);
		if (c.moveToFirst())
        {
        	pc = PingChat.loadFromCursor(c,cr);	
        }	
		c.close();
		return pc;
	}
	
	/**
	 * Counts unviewed ping messages across all chats, whoever sent them.
	 */
	public static int getAllUnreadMessageCount(ContentResolver cr) {
		int ret = 0;
		Cursor unreadMessages = cr.query(PingMessageContract.CONTENT_URI, 
														new String[] {"COUNT(*)"},
														"count_as_viewed=? ",
														new String[] {
															"0"}, null);
		unreadMessages.moveToFirst();
		ret = unreadMessages.getInt(0);
		unreadMessages.close();
		return ret;
	}
	
	/**
	 * Counts COUNT(*) over every row at the ping message URI with no filter.
	 */
	public static int getAllPingChatCount(ContentResolver cr) {
		int ret = 0;
		Cursor allPingChats = cr.query(PingMessageContract.CONTENT_URI, 
														new String[] {"COUNT(*)"},
														null,
														null, 
														null);
		allPingChats.moveToFirst();
		ret = allPingChats.getInt(0);
		allPingChats.close();
		return ret;
	}
	
}
