/*
 * Applies a partial profile edit to the registered account. Each setter records one optional
 * field, and fields left null are not changed. doInBackground loads the account's stored user row
 * by JID and overlays the set fields. For a non-dummy user it also sends an UpdateUserProfileIQ
 * and takes the new profile version from the reply, then saves the user locally through
 * UserManager. The returned object carries the outcome, which onPostExecute turns into listener
 * calls: Boolean true for success, an Exception for a send or reply failure, and null when no
 * local row exists.
 */
package to.typing.ui.me;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Packet;

import to.typing.Log;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.federation.RegisterManager;
import to.typing.iq.GetUsersProfileIQ;
import to.typing.iq.UpdateUserProfileIQ;
import to.typing.util.C9IMAsyncTask;

public class UpdateUserProfileTask extends C9IMAsyncTask<Void, Void, Object> {
	private final String TAG = UpdateUserProfileTask.class.getName();
	private Context mContext;
	private TypingService mService;
	/**
	 * Boxed so that null means "not set"; mIsPrivateCloud works the same way.
	 */
	private Boolean mAvailable;
	private String mUsername;
	private String mPhoto;
	private String mStatusMessage;
	private Date mBirthdate;
	private String mGender;
	private Boolean mIsPrivateCloud;
	private String mJid;
	private UpdateUserProfileListenner mListenner;
	public UpdateUserProfileTask(Context context, TypingService service, UpdateUserProfileListenner listenner){
		mContext = context;
		mService = service;
		mListenner = listenner;
		// The JID is read from the registered account when the task is built, so the task always
		// edits that account's row.
		mJid = RegisterManager.getInstance().getAccount().getJid();
		this.setTaskName("UpdateUserProfileTask");
	}
	public void setUsername(String username){
		mUsername = username;
	}
	public void setPhoto(String photo){
		mPhoto = photo;
	}
	public void setStatusMessage(String statusMessage){
		mStatusMessage = statusMessage;
	}
	
	public void setBirthdate(Date date){
		mBirthdate = date;
	}
	
	public void setGender(String gender){
		mGender = gender;
	}
	
	public void setIsPrivateCloud(Boolean isPrivateCloud){
		mIsPrivateCloud = isPrivateCloud;
	}
	
	public void setAvailable(Boolean available){
		mAvailable = available;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground() {
		User user = null;
		ContentResolver resolver = mContext.getContentResolver();
		Cursor c = resolver.query(UserContract.CONTENT_URI, null, "jid=?", new String[]{mJid}, null);
		if (c.moveToFirst()) {
			user = User.loadFromCursor(c);
			c.close();
			if(mUsername != null){
				user.setUsername(mUsername);
			}
			if(mPhoto != null){
				user.setPhoto(mPhoto);
			}
			if(mStatusMessage != null){
				user.setStatusMessage(mStatusMessage);
			}
			if(mAvailable != null){
				user.setIsAvailable(mAvailable);
			}
			if(mIsPrivateCloud != null){
				user.setIsPrivateCloud(mIsPrivateCloud);
			}
			if(mBirthdate != null){
				user.setBirthDate(mBirthdate);
			}
			if(mGender != null){
				user.setGender(mGender);
			}
			// Dummy users skip the server round trip and are only saved locally.
			if(!user.isDummy()){
				UpdateUserProfileIQ profile = new UpdateUserProfileIQ(user);
				XMPPConnection connection = mService.getConnection();
				PacketFilter responseFilter = new PacketIDFilter(profile.getPacketID());
				// The collector is registered before the send so the reply, matched by packet ID,
				// cannot arrive unseen.
				PacketCollector response = connection.createPacketCollector(responseFilter);
				try {
					connection.sendPacket(profile);
				} catch (Exception e) {
					response.cancel();
					return e;
				}
				// Wait up to a certain number of seconds for a reply.
				Packet rsp = response.nextResult(SmackConfiguration.getPacketReplyTimeout());
				// A missing or error reply fails the task before addOrUpdateUser runs, so the
				// local row keeps its old values.
				if (rsp == null || rsp.getError() != null) {
					response.cancel();
					return new Exception("Failed to obtain user profile");
				}
				// get the version of profile
				GetUsersProfileIQ responseIQ = (GetUsersProfileIQ)rsp;
				// The reply's profile version is stored with the user so the saved row matches the
				// server's copy.
				user.setVersion(responseIQ.getProfileVersion());
				response.cancel();
			}
			UserManager.getInstance().addOrUpdateUser(user);
			return true;
		} else {
			c.close();
		}
		// This line is reached only when no row matched, so it returns null and onPostExecute
		// calls neither listener method.
		return user;
	}
	
	@Override
	protected void onPostExecute(Exception exception, Object result) {
		if(result instanceof Boolean){
			mListenner.onSuccess();
		} else if(result instanceof Exception){
			Log.e(TAG,"error:", (Exception)result);
			mListenner.onFailure();
		}
	}



	public interface UpdateUserProfileListenner {
		void onFailure();
		void onSuccess();
	}
}
