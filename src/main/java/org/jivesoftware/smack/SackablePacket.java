/*
 * Wraps a Cloud9Message with a send time, a sacked flag and a retry count, and stores it through a
 * ContentResolver under two content URIs, one for sack packets and one for queued sack messages.
 * The schema holds two tables with identical columns, created in onCreate and rebuilt in
 * onUpgrade. loadFromCursor rebuilds an object from the message columns plus the three sack
 * columns, and getContentValues writes both sets back in one row. The static load and delete
 * helpers match rows on packet_id and expect at most one row.
 */
package org.jivesoftware.smack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Date;

import to.typing.Log;
import to.typing.content_providers.contracts.SackContract;
import to.typing.core.widgets.Cloud9Message;

public class SackablePacket {

	private static final String TAG = SackablePacket.class.getSimpleName();

	private Date sentDate = new Date();
	private boolean wasSacked = false;
	private Cloud9Message message;
	/**
	 * Starts at 1, so a fresh packet can retry: counts 1, 2 and 3 pass canRetry, and 4 does not.
	 */
	private int numberRetrys = 1;
	/**
	 * packet_id is both the primary key and UNIQUE with ON CONFLICT REPLACE, so inserting a row
	 * whose packet_id already exists replaces the old row instead of failing.
	 */
	private static final String SACK_PACKET_CREATE = "create table if not exists sackable_packet(packet_id text primary key,_id integer,sent_date timestamp,was_sacked boolean,num_retries integer,chat_with_jid text,chat_with_phone text,is_my_message boolean,is_muc_message boolean,is_sms_message boolean,from_jid text, to_jid text,body text,message_state text not null,count_as_viewed boolean default false,type text not null,created_at timestamp,error_msg text,widget_extension text,local_params text, UNIQUE (packet_id) ON CONFLICT REPLACE);";

    /**
     * Builds the message table by renaming the table in the packet statement, so both tables
     * always share the same columns and the same replace-on-conflict rule.
     */
    private static final String SACK_MESSAGE_CREATE = SACK_PACKET_CREATE.replace("sackable_packet", "sackable_message");


    public boolean canRetry() {
		return this.getNumberRetrys() <= 3;
	}

	/**
	 * @return the sentDate
	 */
	public Date getSentDate() {
		return sentDate;
	}

	/**
	 * @param sentDate
	 *            the sentDate to set
	 */
	public void setSentDate(Date sentDate) {
		this.sentDate = sentDate;
	}

	/**
	 * @return the message
	 */
	public Cloud9Message getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(Cloud9Message message) {
		this.message = message;
	}

	/**
	 * @return the wasSacked
	 */
	public boolean isWasSacked() {
		return wasSacked;
	}

	/**
	 * @param wasSacked
	 *            the wasSacked to set
	 */
	public void setWasSacked(boolean wasSacked) {
		this.wasSacked = wasSacked;
	}

	public SackablePacket(Cloud9Message message) {
		this.setMessage(message);
		this.setSentDate(new Date());
	}

	/**
	 * @return the numberRetrys
	 */
	public int getNumberRetrys() {
		return numberRetrys;
	}

	/**
	 * @param numberRetrys
	 *            the numberRetrys to set
	 */
	public void setNumberRetrys(int numberRetrys) {
		this.numberRetrys = numberRetrys;
	}

	public static void onCreate(final SQLiteDatabase database) {
		database.execSQL(SackablePacket.SACK_PACKET_CREATE);
        database.execSQL(SackablePacket.SACK_MESSAGE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
        // Drops both tables whatever the old and new versions are, so every queued row is lost on
        // upgrade before onCreate recreates them empty.
        db.execSQL("DROP TABLE IF EXISTS sackable_packet");
        db.execSQL("DROP TABLE IF EXISTS sackable_message");
		onCreate(db);

	}

	public static SackablePacket loadSackPacketWithPacketId(ContentResolver cr,
			String packetId) {
		Cursor c = cr.query(
				SackContract.SackPacket.CONTENT_URI, null,
				"packet_id=?", new String[] { packetId }, null);
		SackablePacket sp = null;
		int count = c.getCount();
		// More than one match is logged and yields null, just as no match does, so callers cannot
		// tell a duplicate from a missing row.
		if (count > 1)
			Log.e(TAG,
					"error loading packet with id got #:"
							+ count
							+ " count shoud have get only one");
		else if (c.moveToFirst()) {
			sp = SackablePacket.loadFromCursor(c);
		}
		c.close();
		return sp;
	}

	public static synchronized SackablePacket loadSackMessageWithPacketId(ContentResolver cr,
								String packetId) {
        Cursor c = cr.query(
                SackContract.SackMessage.CONTENT_URI, null,
                "packet_id=?", new String[] { packetId }, null);
        SackablePacket sp = null;
        int count = c.getCount();
        if (count > 1)
            Log.e(TAG,
                    "error loading sack message packet with id got #:"
                            + count
                            + " count shoud have get only one");
        else if (c.moveToFirst()) {
            sp = SackablePacket.loadFromCursor(c);
        }
        c.close();
        return sp;
    }

	/**
	 * The cursor must already sit on a row that has the message columns and sent_date, was_sacked
	 * and num_retries.
	 */
	public static synchronized SackablePacket loadFromCursor(final Cursor cursor) {

        final Cloud9Message message = Cloud9Message.loadFromCursor(cursor);
        final SackablePacket sp = new SackablePacket(message);
        final int col_sent_date = cursor
                .getColumnIndex("sent_date");
        final int col_was_sacked = cursor
                .getColumnIndex("was_sacked");
        final int col_number_retrys = cursor
                .getColumnIndex("num_retries");

        // sent_date holds epoch milliseconds, as written by getContentValues, so the Date
        // round-trips exactly.
        sp.sentDate = new Date(cursor.getLong(col_sent_date));
        // The boolean is stored as an integer; any nonzero value reads as sacked.
        sp.wasSacked = cursor.getInt(col_was_sacked) != 0;
        // Replaces the default of 1 set at construction with the stored count.
        sp.numberRetrys = cursor.getInt(col_number_retrys);
		return sp;
	}

	protected synchronized void saveSackPacket(final ContentResolver cr) {
		final ContentValues values = getContentValues();
        cr.insert(SackContract.SackPacket.CONTENT_URI, values);
	}

    protected synchronized void saveSackMessage(final ContentResolver cr) {
        final ContentValues values = getContentValues();
        final Uri uri = cr.insert(SackContract.SackMessage.CONTENT_URI, values);
        Log.d(TAG, "saved new SackableMessage column_id:" + uri);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // sack packet data
        values.put("sent_date", this.sentDate.getTime());
        values.put("was_sacked", this.wasSacked);
        values.put("num_retries", this.numberRetrys);

        // content sack packet
        ContentValues messageValues = this.message.getSaveContentValues();
        // The message values are added after the sack fields, so a message key with the same name
        // would overwrite a sack field.
        values.putAll(messageValues);
        return values;
    }

	/**** STATIC METHODS ****/

	public static boolean deleteSackMessage(final ContentResolver cr,
                                            final String packetID) {
		final int count = cr.delete(SackContract.SackMessage.CONTENT_URI,
				"packet_id=?",
				new String[] { packetID });
		if (count <= 1)
			Log.d(TAG, "deleted #" + count
					+ " sackable message from queue:" + packetID);
		else
			Log.e(TAG, "deleted #" + count
					+ " sackable messages should have deleted only one");

		// True only when exactly one row was removed. Zero rows returns false and is logged only
		// at debug level, while two or more returns false and is logged as an error.
		return count == 1;
	}

	public static boolean deleteSackPacket(final ContentResolver cr,
			final String packetID) {
		final int count = cr.delete(SackContract.SackPacket.CONTENT_URI,
				"packet_id=?",
				new String[] { packetID });
		if (count <= 1)
			Log.d(TAG, "deleted #" + count
					+ "sackable packet from queue:" + packetID);
		else
			Log.e(TAG, "deleted #" + count
					+ " sackable packet should have deleted only one");

		// Follows the same rule as deleteSackMessage, but against the sack packet URI.
		return count == 1;
	}

}
