/*
 * Builds SMS-only chats from the device's SMS inbox and sent folders. A lazily created singleton
 * runs init once with the application object. When canDealWithSms is set and a registered account
 * has a JID, init groups messages by normalized phone number into mSms. createChat then sorts each
 * group newest first, saves up to twenty messages per group, and saves one Chat per number based
 * on the newest message. load reads mContext and mMyJid, so init sets both before loadInbox and
 * loadSent run.
 */
package to.typing.content_providers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import to.typing.App;
import to.typing.Log;
import to.typing.core.chat.Chat;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.SmsMessage;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.util.PhoneUtils;

public class SMSManager {
	private static final String TAG = "SMSManager";

	/**
	 * Messages keyed by phone number with "+" removed, from both folders; null until init passes
	 * its checks.
	 */
	HashMap<String, ArrayList<SmsMessage>> mSms;

	private static SMSManager mInstance = null;

	private String mMyJid;

	/**
	 * Cap on how many messages per number createChat saves.
	 */
	private final int mMaxSmsPerChat = 20;

	/**
	 * 
	 * get singleton instance of SMSManager
	 * 
	 * @return the shared instance
	 */
	public static SMSManager getInstance() {
		// Created on the first call; the constructor runs init with the application object.
		if (mInstance == null) {
			synchronized (SMSManager.class) {
				if (mInstance == null) {
					mInstance = new SMSManager();
				}
			}
		}
		return mInstance;
	}

	private SMSManager() {
		init(App.getInstance());
	}

	Context mContext = null;

	private boolean inited = false;

	private boolean canDealWithSms = false;

	/**
	 * 
	 * 
	 * init SMSManager
	 * 
	 * @param context
	 */
	public synchronized void init(Context context) {
		// inited is set before the enable and account checks, so a call that returns early at
		// either check is not retried later.
		if (inited) {
			return;
		}
		inited = true;
		if (!canDealWithSms) {
			return;
		}
		mContext = context;
		// Without a registered account JID nothing is loaded and mSms stays null.
		if (RegisterManager.getInstance().getAccount() == null
				|| RegisterManager.getInstance().getAccount().getJid() == null) {
			return;
		}
		
		mSms = new HashMap<String, ArrayList<SmsMessage>>();
		mMyJid = RegisterManager.getInstance().getAccount().getJid();
		// Inbox and sent add into the same map, so each number's list mixes both types until
		// createChat sorts it.
		loadInbox();
		loadSent();
		createChat();
	}

	/**
	 * 
	 * 
	 * 
	 * create chat from sms
	 * 
	 */
	private void createChat() {
		for (Map.Entry<String, ArrayList<SmsMessage>> entry : mSms.entrySet()) {

			ArrayList<SmsMessage> entryList = entry.getValue();
			//sort arraylist by date, newest first
			Collections.sort(entryList, new Comparator<SmsMessage>() {

				@Override
				public int compare(SmsMessage lhs, SmsMessage rhs) {
					// Comparing rhs to lhs gives descending dates: dates 5, 9, 7 sort to 9, 7, 5,
					// so index 0 is the newest.
					return rhs.getDate().compareTo(lhs.getDate());
				}
			});

			// select the most recent sms in the list
			SmsMessage last = null;
			if (entryList.size() > 0) {
				last = entryList.get(0);
			}

			// only the newest mMaxSmsPerChat messages are saved
			int loopTil = 0;
			int loopFrom = 0;
			// loopFrom is the count to save, min(size, mMaxSmsPerChat): 35 messages save indices 0
			// to 19, while 8 messages save all 8.
			if (entryList.size() > mMaxSmsPerChat) {
				loopFrom = mMaxSmsPerChat;
			} else {
				loopFrom = entryList.size();
			}

			for (int i = loopTil; i < loopFrom; i++) {
				entryList.get(i).save(mContext.getContentResolver());
			}

			// One chat per number, taking its fields from the newest message, with zero unread and
			// flagged SMS-only.
			Chat chat = new Chat();
			chat.isMuc = false;
			if (last != null) {
				chat.lastMessage = last;
				chat.withPhoneNumber = last.getChatWithPhone();
				chat.setLastMessageDate(last.getDate());
				chat.withJid = last.getChatWithJid();
				chat.setLastMessagePacketId(last.getSmsId());
			}
			chat.unreadMessageCount = 0;
			chat.muc_subject = "";
			chat.isActive = true;
			chat.isOpened = true;
			chat.isSmsOnly = true;
			chat.save(mContext.getContentResolver());
		}
	}

	/**
	 * 
	 * 
	 * load inbox sms
	 */
	public void loadInbox() {
		Uri uriSmsInbox = Uri.parse("content://sms/inbox");
		// Inbox rows are tagged with type "1" here, and sent rows with "2" in loadSent.
		mSms = load(uriSmsInbox, mSms, "1");
	}

	/**
	 * load sent sms to list
	 */
	public void loadSent() {
		Uri uriSmsSent = Uri.parse("content://sms/sent");
		mSms = load(uriSmsSent, mSms, "2");
	}

	/**
	 * load sms on uri to list
	 * 
	 * @param uri
	 *            uri to load
	 * @param array
	 *            map to put sms, keyed by number
	 * @param type
	 *            type of sms
	 */
	private HashMap<String, ArrayList<SmsMessage>> load(Uri uri,
			HashMap<String, ArrayList<SmsMessage>> array, String type) {
		ArrayList<SmsMessage> smsList = new ArrayList<SmsMessage>();
		// Reads only these six columns, with no selection and no sort order.
		Cursor cursor = mContext.getContentResolver().query(uri,
				new String[] { "thread_id",
						"_id", "person",
						"address",
						"body",
						"date" }, null, null, null);
		if (cursor != null) {
			try {
			// Walks from the last row backward with moveToPrevious; the count check skips empty
			// cursors.
			cursor.moveToLast();
			if (cursor.getCount() > 0) {
				do {
					String number = cursor.getString(cursor
							.getColumnIndex("address"));
					// Rows without an address are skipped.
					if (number != null) {
						
						try {
							// Any failure, including a missing account, is only logged, and the
							// number keeps its stored form.
							Account account = RegisterManager.getInstance().getAccount();
							String countryIso3166 = account.countryIso3166;
							
							try {
								number = PhoneUtils.tryToConvertPhoneNumberToFormat(number, PhoneNumberUtil.PhoneNumberFormat.E164, countryIso3166);
							} catch (Exception e) {
								Log.d(TAG, "Could not convert number " + number + " to international format with default region " + countryIso3166);
							}
							
							
						} catch (Exception e) {
							Log.d(TAG, "Could not convert number " + number + " to international format. Account may not be designed yet");
						}
						
						SmsMessage sms = new SmsMessage();

						String temp_num = number;
						String talkingWithJid = null;
						// Stripping "+" lets "+15551234567" and "15551234567" share one key;
						// temp_num keeps the form with "+" as the display name.
						number = number.replace("+", "");
						sms.setChatWithPhone(number);

						sms.setSmsType(type);
						// The sender and recipient sides are chosen by type; the peer side gets
						// talkingWithJid, which is null here.
						if (sms.isMyMessage()) {
							sms.setTo(talkingWithJid);
							sms.setFrom(mMyJid);
						} else {
							sms.setFrom(talkingWithJid);
							sms.setTo(mMyJid);
						}

						sms.setSmsName(temp_num);
						sms.setSmsNumber(number);
						sms.setSmsContent(cursor.getString(cursor
								.getColumnIndex("body")));
						sms.setSmsThreadId(cursor.getString(cursor
								.getColumnIndex("thread_id")));
						sms.setSmsId(cursor.getString(cursor
								.getColumnIndex("_id")));
						// The packet id reuses the provider's _id, which createChat also uses as
						// the chat's last packet id.
						sms.setPacketID(sms.getSmsId());
						sms.setSmsDate(new Date(cursor.getLong(cursor
								.getColumnIndex("date"))));

						sms.setIsSms(true);
						// Loaded SMS are marked with the final server-acknowledged state.
						sms.setMessageState(Cloud9Message.MessageState.RECEIVED_FINAL_SERVER_ACK, null);
						
						// Creates the list the first time a number appears.
						if (!array.containsKey(number)) {
							ArrayList<SmsMessage> newArray = new ArrayList<SmsMessage>();
							array.put(number, newArray);
						}
						array.get(number).add(sms);
					}

				} while (cursor.moveToPrevious());
			}
			} finally {
				// The cursor is closed even if reading a row throws.
				cursor.close();
			}
		}

		return array;
	}

	
}
