package org.jivesoftware.smack;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import to.typing.Log;
import to.typing.content_providers.contracts.SackContract;
import to.typing.core.widgets.Cloud9Message;

/**
 * Daemon thread that scans the sack queue every 5 seconds and times out packets. As a listener, it
 * moves the sack queue into the message queue when the connection closes, and resends that queue
 * after authentication.
 */
public class SackTask extends Thread implements ConnectionListener,
		ConnectionCreationListener, AuthenticationListener {

	private static final String TAG = SackTask.class.getSimpleName();
	private Context mContext;
	XMPPConnection mConnection;

	public SackTask(XMPPConnection connection, Context context) {
		mContext = context;
		mConnection = connection;
		// These registrations are static, so didAuthenticate fires for every connection; it
		// ignores any connection that is not mConnection.
		XMPPConnection.addAuthenticationListener(this);
		XMPPConnection.addConnectionCreationListener(this);
		setDaemon(true);
		setName("C9IM Sack/Fsack");
	}

    @Override
	public void run() {
		while (true) {

			try {
				// An interrupt during the sleep is the only way out of this loop, and it ends the
				// thread.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Log.e(TAG, "sleep interrupted");
				break;
			}
			if (this.mConnection.isConnected() == false)
				continue;

			try {
				// This is re-added on every connected pass, not once in the constructor. A failure
				// is only logged and the scan still runs.
				mConnection.addConnectionListener(this);
			} catch (Exception e) {
				Log.e(TAG, "Error adding listener", e);
			}
			ArrayList<SackablePacket> notFsacked = new ArrayList<SackablePacket>();
            Date nowDate = new Date();
			boolean anySackFailed = false;
			ContentResolver cr = this.mContext.getContentResolver();
			Cursor c = cr.query(SackContract.SackPacket.CONTENT_URI, null,
					null, null, null);
			if (c.moveToFirst()) {
				do {
					SackablePacket sp = SackablePacket.loadFromCursor(c);
                    // Age in whole seconds, e.g. sent 31,500 ms ago gives 31.
                    final long timeInQueue = (nowDate.getTime() - sp.getSentDate().getTime()) / 1000;
                    // Maybe we wish to have the timestamp of the last sack packet received
                    // So we know if Sack was received but no fsack, and in this case send a sack packet
                    // requesting a fsack again (without resending the original content)?

					if (sp.isWasSacked()) {
						// The packet was sacked but has had no fsack for 30 seconds. It is only
						// collected here and failed after the scan, and only if no sack timed out
						// this pass.
						if (timeInQueue >= 30) {
							Log.e(TAG, "message not fsacked in time:"
									+ sp.getMessage().toXML());
							if (sp.canRetry())
								notFsacked.add(sp);
							else {
								Log.e(TAG, "message isn't valid anymore: "
										+ sp.getMessage().getPacketID());
								this.setPacketAsFailedAndRemoveFromQueue(cr,
										sp);
							}
						}
					} else {
						// No sack after 15 seconds. With retries left, the connection is torn down
						// instead of failing the packet.
						if (timeInQueue >= 15) {
							Log.w(TAG, "message not sacked in time:"
									+ sp.getMessage().toXML());
							// there're two possibilities, the message is lost
							// in the server
							// or the connection was lost also.
							if (sp.canRetry()) {
								// report a connection error so the connection
								// is dropped and tries to reconnect
								Log.i(TAG,
										"Will disconnect and then attempt to reconnect because Sack was not received in time, assuming server/connection down");
								anySackFailed = true;
								if (mConnection.packetReader != null) {
									mConnection.packetReader
											.notifyConnectionError(new Exception(
													"Sack was not received in time, assuming server/connection down"));
								}
								// This stops the scan, so later rows are not checked this pass.
								// The cursor is still closed below.
								break;
							} else {
								Log.e(TAG, "will not retry message:"
										+ sp.getMessage().getPacketID()
										+ "sending it anymore since we expired the number of retries for it: ("
										+ sp.getNumberRetrys() + ")");
								this.setPacketAsFailedAndRemoveFromQueue(cr, sp);
							}
						}
					}

				} while (c.moveToNext());
			}
			c.close();

			// After a sack timeout the unfsacked packets are not failed. They stay in the sack
			// queue for the close handling.
			if (anySackFailed == false) {
				for (SackablePacket sp : notFsacked) {
					this.setPacketAsFailedAndRemoveFromQueue(cr, sp);
				}
			}
		}

	}

	/**
	 * Marks the message FAILED and removes its packet id from both the sack queue and the message
	 * queue.
	 */
	private void setPacketAsFailedAndRemoveFromQueue(ContentResolver cr,
			SackablePacket sp) {
		Cloud9Message message = sp.getMessage();
		String packetId = message.getPacketID();
		Cloud9Message.setMessageState(
				packetId,
				Cloud9Message.MessageState.FAILED, mConnection.mContentResolver);
		SackablePacket.deleteSackPacket(cr, packetId);
		SackablePacket.deleteSackMessage(cr, packetId);
	}

	/**
	 * Copies every sack-queue row into the message queue, then empties the sack queue. The copy
	 * must come first or the rows are lost.
	 */
	private void moveSackPacketsToMessageQueue() {
		ContentResolver cr = mContext.getContentResolver();
		// load all packets and move them to message queue
		ArrayList<String> movedPacketIds = new ArrayList<String>();
		Cursor c = cr.query(SackContract.SackPacket.CONTENT_URI, null, null,
				null, null);
		if (c.moveToFirst()) {
			do {
				SackablePacket sp = SackablePacket.loadFromCursor(c);
				sp.saveSackMessage(cr);
				movedPacketIds.add(sp.getMessage().getPacketID());
			} while (c.moveToNext());
		} else {
			Log.d(TAG,
					"no sack packets in database to move for sack queue");
		}
		c.close();
		for (String movedPacketId : movedPacketIds) {
			SackablePacket.deleteSackPacket(cr, movedPacketId);
		}
	}

	@Override
	public void connectionClosed() {
		// move all messages in sack queue to message queue
		Log.e(TAG,
				"connection closed will move all messages in sack queue to message queue");
		moveSackPacketsToMessageQueue();
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// move all messages in sack queue to message queue
		Log.e(TAG,
				"connection closed on error will move all messages in sack queue to message queue");
		moveSackPacketsToMessageQueue();
	}

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
	public void reconnectionSuccessful() {
		Log.d(TAG, "reconnection successful");
		// nothing to do, the messages in message queue
		// are already sent in didAuthenticate

	}

    @Override
    public void reconnectionFailed(Exception e) {
    }

    @Override
	public void connectionCreated(Connection connection) {
		Log.d(TAG, "Connection created");
		// nothing to do

	}

	@Override
	public void didAuthenticate(XMPPConnection connection) {
		// send all messages on message queue
		if (connection != mConnection)
			return;
		Log.d(TAG, "didAuthenticate will retry to send any message on the message queue");
		ContentResolver cr = mContext.getContentResolver();
		// load all queued messages, send them and clear the queue
		ArrayList<String> sentPacketIds = new ArrayList<String>();
		Cursor c = cr.query(SackContract.SackMessage.CONTENT_URI, null, null,
				null, null);
		if (c.moveToFirst()) {
			do {
				SackablePacket sp = SackablePacket.loadFromCursor(c);
				mConnection.sendMessage(sp.getMessage());
				sentPacketIds.add(sp.getMessage().getPacketID());
			} while (c.moveToNext());
		} else {
			Log.d(TAG, "no sack packets in database to send");
		}
		c.close();
		// Only the queued messages handed to sendMessage above are removed from the message queue.
		for (String sentPacketId : sentPacketIds) {
			SackablePacket.deleteSackMessage(cr, sentPacketId);
		}
	}

}
