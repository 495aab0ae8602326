/*
 * Sends one IQ of type SET to the XMPP server to turn the user's notification setting on or off,
 * waits for the matching reply, and reports the outcome to an optional listener. doInBackground
 * returns true only when a reply without an error arrives within Smack's packet reply timeout.
 * onPostExecute then maps that boolean to onSuccess or onFailure.
 */
package to.typing.ui.me;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

import to.typing.Log;
import to.typing.iq.UserSettingsIQ;
import to.typing.util.C9IMAsyncTask;

public class UpdateNotifyOnSettingTask extends C9IMAsyncTask <Void, Void, Boolean>
{
	private static final String TAG = UpdateNotifyOnSettingTask.class.getSimpleName();
	
	/**
	 * Outcome callback: when a listener is given, exactly one of these methods runs per finished
	 * task.
	 */
	public interface UpdateNotifyOnSettingTaskResultListener
	{
		public void onFailure();
		public void onSuccess();
	}
	
	private boolean notifyOn = true;
	private XMPPConnection conn = null;
	private UpdateNotifyOnSettingTaskResultListener mListener = null;
	
	public UpdateNotifyOnSettingTask(boolean isOn, XMPPConnection connection, UpdateNotifyOnSettingTaskResultListener listener)
	{
		notifyOn = isOn;
		conn = connection;
		mListener = listener;
		
		this.setTaskName("UpdateNotifyOnSettingTask");
	}
	
	@Override
	protected Boolean doInBackground() {
		UserSettingsIQ updateNotificationOnRequest = new UserSettingsIQ();
		
		updateNotificationOnRequest.setType(IQ.Type.SET);
		updateNotificationOnRequest.setNotifyOn(notifyOn);
		
		// The collector is keyed by the request's packet ID and registered before sending, so a
		// reply that arrives quickly is not missed.
		PacketFilter responseFilter = new PacketIDFilter(updateNotificationOnRequest.getPacketID());
		PacketCollector response = conn.createPacketCollector(responseFilter);
		try {
			conn.sendPacket(updateNotificationOnRequest);
		} catch (RuntimeException e) {
			// On a send failure the collector is removed so it does not stay registered on the
			// connection, and the exception is then rethrown.
			response.cancel();
			throw e;
		}

		Packet rsp = response.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancel the collector.
		response.cancel();
		// A null result means the reply timeout elapsed with nothing received; this case and an
		// error reply both log and return false instead of throwing.
		if (rsp == null) {
			Exception ex = new XMPPException("no response from server");
			Log.e(TAG, "failed to update notify on to server", ex);
			return false;
		}

		// An error packet means the update failed
		if (rsp.getError() != null) {
			Exception ex = new XMPPException(rsp.getError());
			Log.e(TAG, "failed to update notify on to server", ex);
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Exception exception, Boolean result) 
	{
		if(mListener != null){
			if(result) {
				mListener.onSuccess();
			} else {
				mListener.onFailure();
			}
		}
	}

}
