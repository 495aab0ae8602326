/*
 * Tracks a message's upload as an upload status and a percentage, both stored as string local
 * params on the message. Progress writes to the message table are throttled, and a cancelled or
 * failed upload makes the message report a FAILED state. Callers drive the upload through
 * setUploadStatusAndPercentage. setSendThroughXMPPWhenUploadFinishes starts the XMPP send at once
 * if the upload has already completed. moveToOutbox copies the local media file to the ping outbox
 * or the temp dir and repoints the message's URIs at the copy.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.net.URI;

import to.typing.Config;
import to.typing.Log;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FileUtils;

public abstract class UploadableMessage extends Cloud9Message {
	private final static String TAG = UploadableMessage.class.getName();
	
	// if the percentage changes 5% or more update UI and DB
	private int mLastUpdatedPercentage = 0;
	/**
	 * Minimum change in points since the last recorded percentage that triggers a status write and
	 * a DB update.
	 */
	private static final int PERCENTAGE_UPDATE_THRESHOLD = 5;
	
	/**
	 * Local param keys; the status is stored as the enum name and the percentage as a decimal
	 * string.
	 */
	private static final String LOCAL_PARAM_UPLOAD_STATUS = "upload_status";
	private static final String LOCAL_PARAM_PERCENTAGEGE = "percentage";
	
	protected boolean mSendThrougXMPPWhenUploadFinishes = true;
	protected boolean mSkipUploadProcessing = false;
	
	public static enum UploadStatus {NONE, STARTED, CANCELLED, FAILED, COMPLETED};
	
	public UploadableMessage(WidgetType type, MessageType messageType) {
		super(type, messageType);
	}
	
	/**
	 * @param uploadStatus
	 * @param percentage
	 * @param contentResolver, optional, if not provided the record in the db is not updated
	 */
	public void setUploadStatusAndPercentage(UploadStatus uploadStatus, int percentage, ContentResolver contentResolver) {
		UploadStatus oldUploadStatus = getUploadStatus();
	    
	    // Example: the last recorded value is 10. A new value of 13 (difference 3) is skipped
	    // unless the status changed, while 15 (difference 5) triggers an update.
	    boolean needsUpdate = (Math.abs(mLastUpdatedPercentage - percentage) >= PERCENTAGE_UPDATE_THRESHOLD);
	    needsUpdate |= (oldUploadStatus != uploadStatus); 
	    
	    // The in-memory percentage always moves, even when the status write and DB update below
	    // are skipped.
	    setUploadPercentage(percentage);
	    if(needsUpdate) {
	    	setUploadStatus(uploadStatus);
	        mLastUpdatedPercentage = percentage;
	        if (contentResolver != null) {
	        	// Only the local param columns are written, on rows matching this message's packet
	        	// ID and chat JID.
	        	int updated = contentResolver.update(MessageContract.CONTENT_URI, getLocalParamsContentValues(), "packet_id=? AND chat_with_jid=?", new String[] {getPacketID(), getChatWithJid()});
				Log.d(TAG,"upload updated " + updated + " messages");
	        }
		}
    }

	/**
	 * Prefer setUploadStatusAndPercentage, which also updates the DB
	 */
	public void setUploadStatus(UploadStatus uploadStatus) {
		this.setLocalParam(LOCAL_PARAM_UPLOAD_STATUS, uploadStatus.toString());
	}

	@Override
	public MessageState getMessageState() {
		UploadStatus status = this.getUploadStatus();
		// A cancelled or failed upload overrides whatever state the base class would report.
		return (status == UploadStatus.CANCELLED || status == UploadStatus.FAILED) ? MessageState.FAILED : super.getMessageState();
	}
	
	public UploadStatus getUploadStatus() {
		// Falls back to NONE as the default. A stored string that is not an enum name makes
		// valueOf throw IllegalArgumentException.
		return UploadStatus.valueOf(this.getLocalParam(LOCAL_PARAM_UPLOAD_STATUS, UploadStatus.NONE.toString()));
	}
	
	public void setUploadPercentage(int percentage) {
		this.setLocalParam(LOCAL_PARAM_PERCENTAGEGE, String.valueOf(percentage));
	}
	
	public int getUploadPercentage() {
		// Integer.valueOf throws NumberFormatException if the stored value is not numeric.
		return Integer.valueOf(this.getLocalParam(LOCAL_PARAM_PERCENTAGEGE,"0"));
	}
	
	public boolean sendThroughXMPPWhenUploadFinishes() {
		return mSendThrougXMPPWhenUploadFinishes;
	}
	
	/**
	 * 
	 * @param send
	 * @param cr if send is true a contentresolver to update the object in the DB must be provided
	 */
	public void setSendThroughXMPPWhenUploadFinishes(boolean send, ContentResolver cr) {
		mSendThrougXMPPWhenUploadFinishes = send;
		// Turning the flag off only clears the field; nothing is saved or sent.
		if(send) {
			this.save(cr);
			// If the upload is already COMPLETED, the send is started right away on a background
			// task.
			if(getUploadStatus() == UploadStatus.COMPLETED) {
				C9IMAsyncTask<UploadableMessage, Void, Void> sendThroughXMPP = new C9IMAsyncTask<UploadableMessage,Void,Void>() {

					@Override
					protected Void doInBackground() {
						UploadableMessage uploadableMessage = getParams()[0];
						WidgetManager.getInstance().sendChatMessageTroughtXMPP(uploadableMessage);
						return null;
					}
					
					protected void onPostExecute(Exception errorReturned, Void resultReturned) {}
					
				};
				sendThroughXMPP.setTaskName("UploadableMessage sending through xmpp");
				// The message passed to start is what doInBackground reads as getParams()[0].
				sendThroughXMPP.start(this);
			}
		}
	}

	public boolean skipUploadProcessing() {
		return mSkipUploadProcessing;
	}
	
	public void setSkipUploadProcessing(boolean skip) {
		mSkipUploadProcessing = skip;
	}
	
	/**
	 * Copies the local media to the temp dir, or to the ping outbox for ping messages, if it isn't already there,
	 * and points localMediaUri and localThumbUri to the copy.
	 */
	public void moveToOutbox() {
		if(getLocalMediaUri() != null) { 
			// URI.create needs a well-formed URI, and File(URI) accepts only an absolute file:
			// URI.
			File localMediaFile = new File(URI.create(getLocalMediaUri()));
		
			if(Build.VERSION.SDK_INT == 10) {
				FileUtils.setFileReadable(localMediaFile);
			}
			
			String newPath = isPing() ? Config.getPingOutbox().getAbsolutePath() : Config.getTempDir().getAbsolutePath();
				
			File newLocalMediaFile = new File(newPath + "/" + localMediaFile.getName());
			// Skips the copy when the source already sits in the destination directory; for
			// example, tempDir/a.jpg stays as it is for a non-ping message.
			if(!localMediaFile.getAbsolutePath().equals(newLocalMediaFile.getAbsolutePath())) {
				FileUtils.copy(localMediaFile.getAbsolutePath(), newLocalMediaFile.getAbsolutePath());
				// set new media uri & thumb uri
				setLocalMediaUri(Uri.fromFile(newLocalMediaFile).toString());
				if(getLocalThumbUri() != null) {
					// The thumb URI, when present, is pointed at the same copied media file.
					setLocalThumbUri(Uri.fromFile(newLocalMediaFile).toString());
				}
			}
			if(Build.VERSION.SDK_INT == 10) {
				FileUtils.setFileNonReadable(localMediaFile);
			}
		}		
	}

}
