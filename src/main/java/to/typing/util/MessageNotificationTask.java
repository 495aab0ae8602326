/*
 * Shows Android notifications for chat messages, pings, group invites and status comments, likes
 * and new statuses, built either from an in-app message or from a push data bundle. doInBackground
 * checks the registration state and a static list of packet ids, then buildAndNotify dispatches on
 * the type to notifyChatMessage or one of the status notifiers, which load the sender's photo and
 * name from the user content provider and post a notification whose tap opens MainActivity on a
 * given tab. When the app is in background and offline, the packet id is recorded and
 * wakeUpAndFetch starts and binds TypingService, then runs a shared countdown that disconnects
 * after 600 seconds unless it is restarted or replaced. The static fields (bound service,
 * countdown, reset flag, id list, last sound time) are shared by every instance and by the
 * countdown thread.
 */
package to.typing.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.chat.Chat;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;

/**
 * Each instance carries one notification's data in its instance fields, while the static fields
 * below outlive any single task and are also read by the countdown task.
 */
public class MessageNotificationTask extends C9IMAsyncTask<Void, Void, Void> {

    //pushnotify stuff
    public static final String MESSAGE_TYPE = "t";
    /**
     * Keys read from the push data bundle by the Bundle constructor; for status types CHAT_WITH
     * holds the acting user's jid rather than a conversation.
     */
    public static final String CHAT_WITH = "j";
    public static final String PACKET_ID = "i";
    public static final String INVITER_JID = "ij";
    public static final String ALERT = "alert";
    
    /**
     * Values of mType that buildAndNotify compares against; status types are also turned into the
     * boolean flags below.
     */
    public static final String MESSAGE_TYPE_CHAT_MESSAGE = "c";
    public static final String MESSAGE_TYPE_INVITE_MESSAGE = "ic";
    public static final String MESSAGE_TYPE_INVITE_MUC = "i";
    public static final String MESSAGE_TYPE_PING_MESSAGE = "p";
    public static final String MESSAGE_TYPE_STATUS_COMMENT = "sc";
    public static final String MESSAGE_TYPE_STATUS_LIKE = "sl";
    public static final String MESSAGE_TYPE_NEW_STATUS = "ns";

    /**
     * Extra bundle keys read only for status types; the commenters count arrives as a string and
     * is parsed to an int.
     */
    public static final String MESSAGE_STATUS_ID_KEY = "si";
    public static final String MESSAGE_STATUS_JID_KEY = "sh";
    public static final String MESSAGE_STATUS_ARTIST_KEY = "sta";
    public static final String MESSAGE_STATUS_COMMENTERS_COUNT_KEY = "cc";
    public static final String MESSAGE_STATUS_COMMENTS_2ND_COMMENTER="c2";

    /**
     * Joined with the status id and owner jid by notificationTagForStatusWithPrefix, so each
     * status and kind of event has its own notification slot and a later one replaces the earlier.
     */
    public static final String NOTIFICATION_STATUS_PREFIX_NEW = "statusNew";
    public static final String NOTIFICATION_STATUS_PREFIX_LIKES = "statusLikes";
    public static final String NOTIFICATION_STATUS_PREFIX_COMMENTS = "statusComments";
    
    private String mJid;
    private String mChatWith;
    private String mPacketId;
    private String mAlert;
    /**
     * Defaults to a chat message; the message constructor changes it only for pings.
     */
    private String mType = MESSAGE_TYPE_CHAT_MESSAGE;
    /**
     * String resource picked by createBodyAlertText; 0 means none, in which case notifyChatMessage
     * falls back to mAlert. The Bundle constructor never sets it, so it stays 0 there.
     */
    private int resourStringID;
    private static final String TAG = "MessageNotificationTask"; 
    private Context mContext;
	/**
	 * The countdown currently in charge; a running countdown compares itself with this field each
	 * second and stops as soon as a newer one is assigned.
	 */
	private static volatile C9IMAsyncTask<Integer, Void, Void> mDCTask;
	/**
	 * Packet ids notified while the app was offline in background; null until the first id is
	 * added, and only touched through the class-synchronized methods below.
	 */
	private static ArrayList<String>  mMessagesNotifiedByGoogle;

	/**
	 * Time in milliseconds of the last notification that was allowed sound and vibration; shared
	 * by all instances so bursts are throttled across tasks.
	 */
	private static long lastTimeNotified = 0;
	
	private boolean mIsStatusLike = false;
	private boolean mIsStatusComment = false;
	private boolean mIsNewStatus = false;
	private String mStatusId = null;
	private String mStatusJid = null;
	private String mStatusExtraCommenter = null;
	private String mStatusNewArtist = null;
	/**
	 * Number of commenters from the push data; picks the wording in notifyStatusComment.
	 */
	private int mStatusCommentsCount = 0;

	
    /**
     * Must run createBodyAlertText before use: it sets mType for pings and mAlert for text
     * messages as side effects.
     */
    public MessageNotificationTask(Context ctx, Cloud9Message message) {
    	this.mContext = ctx;
    	this.mJid = message.getFrom();
    	mChatWith = message.getChatWithJid();
    	int res = createBodyAlertText(message);
    	this.resourStringID = res;
		this.mPacketId = message.getPacketID();
		setTaskName("MessageNotificationTask");
	}

    /**
     * Builds the task from the data bundle of a push notification
     * @param ctx Context from where the notification is being sent
     * @param params push data (type, jid, alert, packet id, status data, etc)
     */
    public MessageNotificationTask(Context ctx, Bundle params) {
        this.mContext = ctx;
        
        // A missing type leaves every field but the context unset, and buildAndNotify later logs
        // it as unknown.
        String type = params.getString(MESSAGE_TYPE);
        mType = type;
        
        setTaskName("MessageNotificationTask");
        
        if (null != mType) {
        	
        	mIsStatusComment = type.equals(MESSAGE_TYPE_STATUS_COMMENT);
        	mIsStatusLike = type.equals(MESSAGE_TYPE_STATUS_LIKE);
        	mIsNewStatus = type.equals(MESSAGE_TYPE_NEW_STATUS);
        	// Status events take no packet id, so doInBackground never checks them against the
        	// notified-id list.
        	if (mIsStatusComment || mIsStatusLike || mIsNewStatus) {
        		
	        	mStatusId = params.getString(MESSAGE_STATUS_ID_KEY);
	        	mStatusJid = params.getString(MESSAGE_STATUS_JID_KEY);
	        	mStatusNewArtist = params.getString(MESSAGE_STATUS_ARTIST_KEY);
	        	mJid = params.getString(CHAT_WITH);
	        	mAlert = params.getString(ALERT);
	
	        	if (mIsStatusComment) {
	        		// Without an acting jid no count is read, and notifyStatusComment falls back
	        		// to the generic wording built from the status owner.
	        		if (null != mJid && mJid.length() > 0) {
	        			String commentersCount = params.getString(MESSAGE_STATUS_COMMENTERS_COUNT_KEY);
	        			if (commentersCount == null) {
	        				commentersCount = "0";
	        			}
	        			// A non-numeric count throws NumberFormatException out of the constructor.
	        			mStatusCommentsCount = Integer.parseInt(commentersCount);
	        			mStatusExtraCommenter = params.getString(MESSAGE_STATUS_COMMENTS_2ND_COMMENTER);
	        		}
	        	}
        	} else {
	        	/* Get jid from data bundle */
	            String talkingJid = params.getString(CHAT_WITH);
	            String inviterJid = params.getString(INVITER_JID);
	            String alert = params.getString(ALERT);
	            String packetId = params.getString(PACKET_ID);
	            
	            mPacketId = packetId;
	            
	            // The inviter takes precedence so invites are attributed to the inviter; with
	            // neither jid the early return leaves mJid null, and isValidNotification then
	            // returns false so nothing is shown.
	            if (null != inviterJid) {
	            	mJid = inviterJid;
	            } else if (null == talkingJid) {
	            	Log.e(TAG, "Could not determine JID");
	            	return;
	            } else {
	            	mJid = talkingJid;
	            }
	            
	            if (mJid.contains("@muc.")){
	            	talkingJid = StringUtils.parseBareAddress(talkingJid);
	            	String nick = StringUtils.parseResource(mJid);
	            	if (nick.length() == 0) {
	            		mJid = StringUtils.parseName(mJid);	            	
	            		mJid = mJid.replaceFirst("_", "@").replaceAll("_\\d+", "");
	            	} else {
	            		if (inviterJid == null) {
	            			mJid = nick.replaceFirst("_","@");
	            		}
	            	}
	            } 
	            
	            mChatWith = talkingJid;
	            mAlert = alert;
        	}
		}
    }

    @Override
    protected Void doInBackground() {
    	
    	Log.d(TAG, "doInBackground mPacketId:" + mPacketId + " mIsStatusComment:" + String.valueOf(mIsStatusComment) + " mIsStatusLike:" + String.valueOf(mIsStatusLike));
    	
    	// Nothing is shown while registration is in progress.
    	if(!RegisterManager.getInstance().isRegisterInProcess()) {
    		
    		if (App.inBackground()) {
    		}
    		
    		// Chat-like types are deduplicated by packet id; status types are always shown.
    		if (!mIsStatusComment && !mIsStatusLike && !mIsNewStatus) {
	    		// The list only holds ids recorded below, so this suppresses a repeat of a message
	    		// that was already notified while offline, until the list is cleared.
	    		boolean isNotified = isMessageIdNotified(mPacketId);
	    	    if(!isNotified) {
	    	    	buildAndNotify(mContext);
	
					
					// Only when backgrounded and disconnected is the id remembered and the service
					// woken to connect.
					if(App.inBackground()) {
						if (!App.getInstance().isConnected()) {
		    				//keep just notified packets id
		    				setMessageHasBeenNotified(mPacketId);
		    				wakeUpAndFetch();
		    				Log.d(TAG, "did Notify");
						}
					}
	    	    }
    		} else {
    			buildAndNotify(mContext);
    		}
    	}
    	return null;
    }
    /**
     * Set by resetCounter and consumed by the countdown loop, which then restarts its count from
     * zero.
     */
    static boolean mResetCounter = false;
    /**
     * Set by the connection callbacks and cleared on disconnect and after a countdown finishes.
     */
    static TypingService mService = null;
    /**
     * Application context used for binding, kept so the countdown can unbind with the same
     * context.
     */
    static Context mBindContext = null;
    
    /**
     * Replaced with a fresh instance after each unbind in the countdown's onPostExecute, so the
     * next bind uses a new connection object.
     */
    static ServiceConnection mServConn = new ServiceConnection() {
    	
    	@Override
    	public void onServiceDisconnected(ComponentName name) {
    		mService = null;
    	}

    	
    	@Override
    	public void onServiceConnected(ComponentName name, IBinder service) {
    		// This is correct: we've bound to LocalService, cast the IBinder and get LocalService instance
    		TypingService.LocalBinder binder = (TypingService.LocalBinder) service;
    		mService = binder.getService();
    		XMPPConnection.addAuthenticationListener(App.getInstance());
    		if (mService != null) {
    			// Reconnects are allowed before connecting, and only when the service is not
    			// already connected.
    			if(!TypingService.isConnected()) {
                	App.allowReconnect(true);
                	mService.connectIfRegistered();
    			}
    		}
    	}
    	
    };
    
    /**
     * If a bound service is already connected, the running countdown is just restarted. Otherwise
     * the service is started (so it outlives the binding), bound with auto-create, given 5
     * seconds, and a new countdown replaces any earlier one. A bound but disconnected service also
     * takes the start-and-bind path.
     */
    private synchronized void wakeUpAndFetch() {
		
    	if (null != mService) {
    		if(TypingService.isConnected()) {
				resetCounter();
				return;
			}
    	} 

		Log.d(TAG, "will start " + TypingService.class.getSimpleName());
		
		mContext.startService(new Intent(mContext, TypingService.class));
		mBindContext = mContext.getApplicationContext();
		mBindContext.bindService(new Intent(mContext, TypingService.class), mServConn, Context.BIND_AUTO_CREATE);
		
		try {
			// Fixed pause on this background thread; an interrupt ends it early without error.
			Thread.sleep(5000);
		} catch (InterruptedException e) {}
    	
    	// Assigning before start makes any earlier countdown see it was replaced, so it exits
    	// without disconnecting, unbinding or clearing the id list.
    	mDCTask = getNotificationTask();
    	// The loop counts one per second of sleep, so 600 gives about ten minutes.
    	mDCTask.start(new Integer[] { 600 });
    }
    
	/**
	 * Reset de seconds counter for DC if theres a service already running
	 */
	private void resetCounter() {
    	// Writes the static flag, so it affects whichever countdown is running, not just one
    	// started by this instance.
    	mResetCounter  = true;
	}
	
    /**
     * Builds a DisconnectTask to disconnect the XMPP connection (if any)
     * 
     * @return DisconnectTask instance
     */
    private static C9IMAsyncTask<Integer, Void, Void> getNotificationTask() {
        C9IMAsyncTask<Integer, Void, Void> task = new C9IMAsyncTask<Integer, Void, Void>() {
        	
        	@Override 
        	protected Void doInBackground() {
        		
        		// Number of seconds to wait, from the value passed to start.
        		int secsToDC = getParams()[0];
	
        		int counter = 0;
        		// Ends on cancel, on reaching the limit, or when a newer countdown takes mDCTask;
        		// an interrupted sleep does not count a second but the loop goes on.
        		while (!isCancelled() && counter < secsToDC && mDCTask == this) {

    					try {
    						Thread.sleep(1000);
    						counter++;
    					} catch (InterruptedException e) {
    					}
    					
    					// Checked once per tick and then cleared, so several resets within one
    					// second count as one.
    					if (mResetCounter) {
    						counter = 0;
    						mResetCounter = false;
    					}
    				
        		}
        		
				// Disconnects only if this countdown is still current, not cancelled, and the app
				// is still in background; reconnects are turned off first.
				if (!isCancelled() && mDCTask == this && App.inBackground()) {
	        		App.allowReconnect(false);
	        		
	        		if (null != mService && TypingService.isConnected()) { 
	        			Log.d(TAG, "DCTask ended, will disconnect the service");
	        			mService.disconnect();
	        		} else {
	        			Log.d(TAG, "DCTask ended but the service is already disconnected");
	        		}
				} else {
					Log.d(TAG, "DCTask was cancelled");
				}
				// The notified-ids list is cleared whether or not a disconnect happened, but not by
				// a countdown that a newer one replaced.
				if (mDCTask == this) {
					MessageNotificationTask.resetMessagesNotified();
				}
        		
        		return null;
        	}

         @Override
         protected void onPostExecute(Exception exception, Void result) {
        	 // A replaced countdown leaves the binding to its successor.
        	 if (mDCTask != this) {
        		 return;
        	 }
        	 // Unbinds once and nulls the context so a later pass cannot unbind again.
        	 if (null != mBindContext) {
        		 mBindContext.unbindService(mServConn);
        		 mBindContext = null;
        	 }
        	 mService = null;
         	// Same behaviour as the initial connection object, installed fresh for the next bind.
         	mServConn = new ServiceConnection() {
        		
        		@Override
        		public void onServiceDisconnected(ComponentName name) {
        			mService = null;
        		}

        		
        		@Override
        		public void onServiceConnected(ComponentName name, IBinder service) {
        			// This is correct: we've bound to LocalService, cast the IBinder and get LocalService instance
        			TypingService.LocalBinder binder = (TypingService.LocalBinder) service;
        			mService = binder.getService();
            		XMPPConnection.addAuthenticationListener(App.getInstance());
        			if (mService != null) {
	        			if(!TypingService.isConnected()) {
	                    	App.allowReconnect(true);
	                    	mService.connectIfRegistered();
	        			}
        			}
        		}
        		
        	};
         }

        };

        task.setTaskName("DelayedDCTask");
        return task;
        
    }
    /**
     * The three list methods are synchronized on the class, so adds, checks and clearing from the
     * task and countdown threads don't interleave.
     */
    static synchronized void resetMessagesNotified() {
		MessageNotificationTask.mMessagesNotifiedByGoogle = null;
	}    
    /**
     * Duplicates are not checked; an id added twice simply appears twice.
     */
    private static synchronized void setMessageHasBeenNotified(String packetId) {
    	if(MessageNotificationTask.mMessagesNotifiedByGoogle == null) {
    		MessageNotificationTask. mMessagesNotifiedByGoogle = new ArrayList<String>();
    	}
    	mMessagesNotifiedByGoogle.add(packetId);
	}

	private static synchronized boolean isMessageIdNotified(String packetId) {
		boolean ret = false;
		
		if(mMessagesNotifiedByGoogle != null) {
			ret = mMessagesNotifiedByGoogle.contains(packetId);   			
		}
		return ret;
	}

	/**
	 * Matches any character that is not one of the thin ones (i, I, l, 1, period, comma,
	 * apostrophe).
	 */
	private static final String NON_THIN = "[^iIl1\\.,']";
    /**
     * Estimates display width with thin characters counted as half. Removing the wide characters
     * leaves the thin count t, and the width is length minus t/2 with integer division. Example:
     * "Hill" has 3 thin characters, so 4 - 1 = 3.
     */
    private static int textWidth(String str) {
      return str.length() - str.replaceAll(NON_THIN,"").length()/2;
    }

    /**
     * Returns the text unchanged if it fits, else cuts at a word boundary and adds "...". Example
     * with max 15 and "good morning to you all" (width 22): the last space at or before index 12
     * is 12; trying up to the next space gives "good morning to..." of width 16, which is not
     * below 15, so the result is "good morning...".
     */
    public static String ellipsize(String text, int max) {

      if (textWidth(text) <= max)
        return text;

      // Start by chopping off at the word before max
      // This is an over-approximation due to thin-characters...
      int end = text.lastIndexOf(' ', max - 3);

      // Just one long word. Chop it off.
      if (end == -1)
        return text.substring(0, max-3) + "...";

      // Step forward as long as textWidth allows.
      int newEnd = end;
      do {
        end = newEnd;    
        newEnd = text.indexOf(' ', end + 1);

        // No more spaces.
        if (newEnd == -1)
          newEnd = text.length();

      } while (textWidth(text.substring(0, newEnd) + "...") < max);    

      return text.substring(0, end) + "...";
    }    
    
    /**
     * Returns a string resource id whose format takes the sender name, or 0 for a group message
     * that is not an invite and for widget types not listed. For text messages it also stores the
     * ellipsized text in mAlert, to be appended after the formatted prefix.
     */
    private int createBodyAlertText(Cloud9Message message) {
    	
		if (message.isPing()) {
			mType = MESSAGE_TYPE_PING_MESSAGE;
			return R.string.sent_a_ping;
		} else {
			Cloud9Message.WidgetType supportedWidgetType = message.getWidgetType();
			switch (supportedWidgetType) {
				case TEXT:
					if(message.isSpecialEmoji()){
				    	return R.string.sent_a_special_emoji;
				    }else{
				    	if(message.hasEmojiTags()){
				    		mAlert = ellipsize(message.getBody(), 15);
						}else{
							mAlert = ellipsize(message.getText(), 15);
						}
				    	return R.string.sent_a_text_message;
				    }
				case BING:
					return R.string.sent_a_cloud_image;
				case CAMERA:
					if (message.getMessageType() == Cloud9Message.MessageType.IMAGE) {
						return R.string.sent_a_image_from_camera;
					} else {
						return R.string.sent_a_video_from_camera;
					}
				case AUDIO:
					return R.string.sent_a_voice_message;
				case GALLERY:
					if (message.getMessageType() == Cloud9Message.MessageType.IMAGE) {
						return R.string.sent_a_image_from_gallery;
					} else {
						return R.string.sent_a_video_from_gallery;
					}
				case YOUTUBE:
					return R.string.sent_a_cloud_video;
				case MUC:
					if (message.getMessageType() == Cloud9Message.MessageType.CUSTOM_MUC_INVITE) {
						return R.string.sent_an_invite_to_groupchat;
					} else {
						Log.e(TAG, "not implemented notification for this message type");
					}
					return 0;
				case LOCATION:
					return R.string.sent_a_location;
			}
		}
		return 0;
	}
    
	/**
	 * verifies the type of notification, and builds it, displays on android
	 * 
	 * @param ctx
	 */
    private void buildAndNotify(Context ctx) {
    	
    	// Ping, chat, new-contact and group invite types all go through notifyChatMessage once the
    	// sender is shown not to be the own account; chat messages are also skipped when the
    	// conversation is muted.
    	if (MESSAGE_TYPE_PING_MESSAGE.equals(mType)) {
    		//only notify messages from other users
			if (isValidNotification()) {
					notifyChatMessage(ctx);
			} else {
				Log.w(TAG, "Was queued a chat message notification our message, skipping it");
			}							
		} else if (MESSAGE_TYPE_CHAT_MESSAGE.equals(mType)) {
    		//only notify messages from other users
			if (isValidNotification() && !isChatMuted(mChatWith)) {
					notifyChatMessage(ctx);
			} else {
				Log.w(TAG, "Was queued a chat message notification our message, skipping it");
			}
    	} else if ("nc".equals(mType)) {
    		//only notify messages from other users
			if (isValidNotification()) {
				notifyChatMessage(ctx);
			} else {
				Log.w(TAG, "Was queued a new contact notification (us), skipping it");
			}
    	} else if (MESSAGE_TYPE_INVITE_MUC.equals(mType)) {
    		//only notify messages from other users
			if (isValidNotification()) {				
				notifyChatMessage(ctx);
			} else {
				Log.w(TAG, "Was queued a new muc invite notification from us, skipping it");
			}
    	} else if (mIsStatusComment) {
    		notifyStatusComment(ctx);
    	} else if (mIsStatusLike) {
    		notifyStatusLike(ctx);
    	} else if (mIsNewStatus) {
    		notifyNewStatus(ctx);
    	} else {
    		Log.e(TAG, "Unknown message type from GCM:"+mType+"|");
    	}
	}
    
    /**
     * False when the sender jid equals the own account jid; any exception, such as a null jid or
     * missing account, is logged and also treated as invalid.
     */
    private boolean isValidNotification() {
    	boolean ret = false;
    	try {
    		if(this.mJid.equals(RegisterManager.getInstance().getAccount().getJid())){
		    	ret = false; //same user
		    }else{
		    	ret = true;
		    }
    	} catch (Exception e) {
    		Log.e(TAG,"Exception while validating notification",e);
    	}
    	return ret;
	}

    /**
     * Chooses the wording by commenter count: 1 gives "X commented", 2 needs the second
     * commenter's user record, and more than 2 passes count-1, so 5 commenters read as X and 4
     * others. '#' is stripped from each format string first. When a lookup fails, mAlert keeps the
     * alert text from the push data.
     */
    private void notifyStatusComment(Context ctx) {
    	if (null != mJid) {
    		User u = User.findByJid(mJid);
    		if (u != null) {
    			if (mStatusCommentsCount == 1) {
    				mAlert = String.format(
    						mContext.getResources().getString(R.string.status24notifications_XcommentedYourStatus).replaceAll("#",""),
    						u.getName());
    			} else if (mStatusCommentsCount == 2) {
    				if (null != mStatusExtraCommenter) { 
    					User u2 = User.findByJid(mStatusExtraCommenter);
    					if (null != u2) {
    						mAlert = String.format(
    								mContext.getResources().getString(R.string.status24notifications_XandYcommentedYourStatus).replaceAll("#",""),
    								u.getName(), u2.getName());
    					} else {
    						Log.e(TAG, "Couldn't find user with jid "+mStatusExtraCommenter+" to i18n status 2 comments notification");
    					}
    				} else {
    					Log.e(TAG, "Status comment notifications with 2 comments but no extra commenter set");
    				}
    			} else if (mStatusCommentsCount > 2){
    				mAlert = String.format(
    						mContext.getResources().getString(R.string.status24notifications_XandYothersCommentedYourStatus).replaceAll("#",""),
    						u.getName(), mStatusCommentsCount-1);
    			} else {
    				Log.e(TAG, "Status comment notifications with jid but no comments count set!");
    			}
    		} else {
    			Log.e(TAG, "Couldn't find user with jid "+mJid+" to i18n status comments notification");
    		}
    	} else {
    		User u = User.findByJid(mStatusJid);
    		if (null != u) {
    			mAlert = String.format(
    					mContext.getResources().getString(R.string.status24notifications_morePeopleCommentedStatus).replaceAll("#",""),
    					u.getName());
    		}
    	}
    	notifyStatus(ctx, R.string.status_comments_notification_title, mAlert, NOTIFICATION_STATUS_PREFIX_COMMENTS, "showComments");
	}

	/**
	 * Appends a space and a character from a code point above 0xFFFF, so Character.toChars returns
	 * a surrogate pair. If the user is unknown, the push alert text is kept.
	 */
	private void notifyNewStatus(Context ctx) {
    	if (null != mJid) {
    		User u = User.findByJid(mJid);
    		if (u != null) {
    			if (null != mStatusNewArtist && mStatusNewArtist.length() > 0) {
    				mAlert = String.format(
    						mContext.getResources().getString(R.string.status24notifications_XcreatedStatusWithY).replaceAll("#",""),
    						u.getName(), mStatusNewArtist) + " " + new String(Character.toChars(0x1F3B5));
    			} else {
    				mAlert = String.format(
    						mContext.getResources().getString(R.string.status24notifications_XcreatedStatus).replaceAll("#",""),
    						u.getName()) + " " + new String(Character.toChars(0x1F3B5));
    			}
    		}
    	} else {
    		Log.e(TAG, "Couldn't find user with jid "+mJid+" to i18n status likes notification");
    	}
    	notifyStatus(ctx, R.string.status_new_notification_title, mAlert, NOTIFICATION_STATUS_PREFIX_NEW, "showStatus");
	}
    
	/**
	 * If the liking user is unknown, mAlert keeps the alert text from the push data.
	 */
	private void notifyStatusLike(Context ctx) {
		if (null != mJid) {
    		User u = User.findByJid(mJid);
    		if (u != null) {
    			mAlert = String.format(
    					mContext.getResources().getString(R.string.status24notifications_XlikedYourStatus).replaceAll("#",""),
    					u.getName());
    		}
    	} else {
    		Log.e(TAG, "Couldn't find user with jid "+mJid+" to i18n status likes notification");
    	}
		notifyStatus(ctx, R.string.status_likes_notification_title, mAlert, NOTIFICATION_STATUS_PREFIX_LIKES, "showLikes");
	}
    
    /**
     * Builds the large icon from the sender's cached photo, or the theme's no-photo icon, fitted
     * into a square of the platform's large-icon width, and asks UserManager to fetch profiles of
     * users not yet known. The tap opens MainActivity on tab 1 with JSON extras that name the
     * action and status.
     */
    private void notifyStatus(Context ctx, int strResID, String text, String notId, String extraActionToPassToStatusTab) {
    	final Context context = ctx;
    	Resources resources = context.getResources();
    	
    	Bitmap b = null;
        if (mJid != null) {
            User user = new User(mJid);
            ArrayList<User> users = new ArrayList<User>();
            users.add(user);
            UserManager.getInstance().fetchOnlyNewUsersProfileAsync(users, context);
            
            /* Load user photo */
            Cursor cur = context.getContentResolver().query(UserContract.CONTENT_URI,
                    new String[] { "photo", "username", "realname" },
                    "jid=?", new String[] { mJid }, null);

            String photo = null;
            String name = null;
            if (cur.moveToFirst()) {
                photo = cur.getString(cur.getColumnIndex("photo"));
                
                name = cur.getString(cur.getColumnIndex("realname"));
                if (name == null || "".equalsIgnoreCase(name)) {
                	name = cur.getString(cur.getColumnIndex("username"));
                }
            }
            cur.close();

            if (photo == null) {
                photo = "";
            }

            DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
            File img = cache.get(photo);

        	int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        	int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        	
            if (img.exists()) {
                try {
                	b = ImageUtils.decodeBitmap(Uri.fromFile(img));
                } catch (IOException e) {
                }
            }
            if (b == null) {
            	int drawableNoPhoto = Utils.getThemeClass().getContactsNoPhotoIcon();
            	b = BitmapFactory.decodeResource(context.getResources(), drawableNoPhoto);
            }
            
            if (b != null) {
            	b = ImageUtils.aspectFitBitmap(b, width, height);
            }
        }
    	
        //notification info
        int icon = R.drawable.launcher_icon;
        CharSequence tickerText = text;
        long when = System.currentTimeMillis();
        String contentTitle = resources.getString(strResID);

        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.putExtra("goTo", 1); //statuses tab
        
        //add data to take the user to the status
        try {
        	JSONObject obj = new JSONObject();
        	obj.put("action", extraActionToPassToStatusTab);
        	obj.put("statusId", mStatusId);
        	obj.put("statusJid", mStatusJid);
        	obj.put("clear_status_badge", true);
        	notificationIntent.putExtra("goToExtrasToPassToTab", obj.toString());
        	
		} catch (JSONException e) {
			Log.e(TAG, "Couldn't add json args to pass to status", e);
		}

        //fixed pending intent
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A random request code keeps each PendingIntent distinct, so one notification's extras
        // are not replaced by another's.
        final Random r = new Random();
        final NotificationPreferences preferences = NotificationPreferences.getInstance();

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, r.nextInt(), notificationIntent,
        			PendingIntent.FLAG_CANCEL_CURRENT);
 
           // initialize the Notification, using the configurations above
        Notification notification = new NotificationCompat.Builder(mContext)
	        .setContentTitle(contentTitle)
	        .setContentText(mAlert)
	        .setSmallIcon(icon)
	        .setTicker(tickerText)
	        .setWhen(when)
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true)
	        .setLargeIcon(b)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setLights(Color.WHITE, 500, 500)
	        .build();

        // Sound and vibration are added only if more than 2000 ms passed since the last allowed
        // one. Notifications at 0, 1.5 and 3 s: the second is silent, the third sounds because the
        // timestamp still reads 0. The timestamp moves even when both preferences are off.
        long now = new Date().getTime();
        if((now -lastTimeNotified) > 2000) { //2 seconds
	        if(preferences.isIsPlaySoundActive()){
	        	notification.sound = preferences.getNotificationSound();
	        }
	
	        if(preferences.isIsVibrateActive()){
	        	notification.defaults = preferences.getDefaults();
			}
	        lastTimeNotified  = now;
        }
        
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Tag plus the shared id 0 means a repeat for the same status and kind replaces the
        // earlier notification.
        mNotificationManager.notify(notificationTagForStatusWithPrefix(notId, mStatusId, mStatusJid), NOTIFICATION, notification);
	}
	
	/**
	 * Example: ("statusLikes", "42", "a@b") gives "statusLikes_42_a@b"; null parts appear as
	 * "null" through string concatenation.
	 */
	public static String notificationTagForStatusWithPrefix(String prefix, String statusId, String statusJid) {
		return prefix+"_"+statusId+"_"+statusJid;
	}

	/**
	 * Loads the photo and display name (real name, else username, else empty) the same way as
	 * notifyStatus. The text comes from resourStringID formatted with the name, with the
	 * ellipsized text appended for plain text messages, or else from the pushed alert.
	 */
	private void notifyChatMessage(Context ctx) {
    	Context context = ctx;
    	
        User user = new User(mJid);
        ArrayList<User> users = new ArrayList<User>();
        users.add(user);
        UserManager.getInstance().fetchOnlyNewUsersProfileAsync(users, context);
        
        /* Load user photo */
        Cursor cur = mContext.getContentResolver().query(UserContract.CONTENT_URI,
                new String[] { "photo", "username", "realname" },
                "jid=?", new String[] { mJid }, null);

        String photo = null;
        String name = null;
        if (cur.moveToFirst()) {
            photo = cur.getString(cur.getColumnIndex("photo"));
            
            name = cur.getString(cur.getColumnIndex("realname"));
            if (name == null || "".equalsIgnoreCase(name)) {
            	name = cur.getString(cur.getColumnIndex("username"));
            }
        }
        cur.close();

        if (photo == null) {
            photo = "";
        }
        if (name == null) {
        	name = "";
        }
        DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
        File img = cache.get(photo);
        Bitmap b = null;

    	Resources res = mContext.getResources();
    	int width = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    	int height = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    	
        if (img.exists()) {
            try {
            	b = ImageUtils.decodeBitmap(Uri.fromFile(img));
            } catch (IOException e) {
            }
        }
        if (b == null) {
        	int drawableNoPhoto = Utils.getThemeClass().getContactsNoPhotoIcon();
        	b = BitmapFactory.decodeResource(mContext.getResources(), drawableNoPhoto);
        }
        
        if (b != null) {
        	b = ImageUtils.aspectFitBitmap(b, width, height);
        }
        
        Resources resources = mContext.getResources();

        
        // Without a resource string id the pre-calculated alert is used
    	if(resourStringID <= 0) {
	        if (null == mAlert) {
	        	Log.e(TAG,"No alert nor resource string id for notification");
	        	return;
	        }
    	} else {
    		if(resourStringID == R.string.sent_a_text_message){
    			mAlert = resources.getString(resourStringID, name) + mAlert;
    		}else{
    			mAlert = resources.getString(resourStringID, name);
    		}
    	}
    	
        //notification info
        int icon = R.drawable.launcher_icon;
        CharSequence tickerText = mAlert;
        long when = System.currentTimeMillis();
        String contentTitle = resources.getString(R.string.notification_title);
    	Intent notificationIntent;
        
        //open the main activity on the right tab
    	if (mType.equals(MESSAGE_TYPE_PING_MESSAGE)) {
    		notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.putExtra("goTo", 2); //contacts tab
            
            //add data to take the user to the chat
            try {
            	JSONObject obj = new JSONObject();
            	obj.put("action", "showPing");
            	notificationIntent.putExtra("goToExtrasToPassToTab", obj.toString());
            	
			} catch (JSONException e) {
				Log.e(TAG, "Couldn't add json args to pass to conversation with pings", e);
			}
    	} else {
    		notificationIntent = new Intent(mContext, MainActivity.class);
            notificationIntent.putExtra("goTo", 2); //contacts tab
            
            //add data to take the user to the chat
            try {
            	JSONObject obj = new JSONObject();
            	obj.put("action", "showChat");
            	obj.put("fromChatsList", false);
            	obj.put("talkingJid", mChatWith);
            	notificationIntent.putExtra("goToExtrasToPassToTab", obj.toString());
            	
			} catch (JSONException e) {
				Log.e(TAG, "Couldn't add json args to pass to conversation with chat", e);
			}
    	}

        //fixed pending intent
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        final Random r = new Random();
        final NotificationPreferences preferences = NotificationPreferences.getInstance();

        PendingIntent contentIntent = PendingIntent.getActivity(mContext, r.nextInt(), notificationIntent,
        			PendingIntent.FLAG_CANCEL_CURRENT);
 
           // initialize the Notification, using the configurations above
        Notification notification = new NotificationCompat.Builder(mContext)
	        .setContentTitle(contentTitle)
	        .setContentText(mAlert)
	        .setSmallIcon(icon)
	        .setTicker(tickerText)
	        .setWhen(when)
	        .setContentIntent(contentIntent)
	        .setAutoCancel(true)
	        .setLargeIcon(b)
	        .setPriority(Notification.PRIORITY_HIGH)
	        .setLights(Color.WHITE, 500, 500)
	        .build();

        long now = new Date().getTime();
        if((now -lastTimeNotified) > 2000) { //2 seconds
	        if(preferences.isIsPlaySoundActive()){
	        	notification.sound = preferences.getNotificationSound();
	        }
	
	        if(preferences.isIsVibrateActive()){
	        	notification.defaults = preferences.getDefaults();
			}
	        lastTimeNotified  = now;
        }
        
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
       
        // Tagged by conversation, so each conversation shows at most one notification and newer
        // messages replace it.
        mNotificationManager.notify(mChatWith, NOTIFICATION, notification);
	}

	/**
	 * Shared notification id; the tags keep separate notifications apart.
	 */
	public static final int NOTIFICATION = 0;
	
	@Override
	protected void onPostExecute(Exception exception, Void result) {}
	
	/**
	 * A chat that cannot be loaded counts as not muted.
	 */
	private boolean isChatMuted(String jid) {
		Chat c = Chat.loadChat(mContext, jid);
		return (c != null) ? c.isMuted() : false;
	}
}
