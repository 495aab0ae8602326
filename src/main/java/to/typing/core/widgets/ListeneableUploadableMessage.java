package to.typing.core.widgets;

import android.content.ContentResolver;

/**
 * A message that can be uploaded on the server AND that have listeners to notify when upload status change
 *
 */

public class ListeneableUploadableMessage extends UploadableMessage {

	//////////////////////////////////////////////////////////////
	// Attributes
	///////////////////////////////////////////////////////////////

	// the message listener (notify on upload status change for example)
	protected UploadableMessageUploadStatusChangedListener mUploadableMessageUploadStatusChangedListener = null;

	// the remote media URL
	protected String mRemoteMediaUrl = null;


	//////////////////////////////////////////////////////////////
	// Constructors and factories
	///////////////////////////////////////////////////////////////

	public ListeneableUploadableMessage() {
		// Instances are never written to the database because save is a no-op, so status and
		// remote URL live only in memory.
		super(WidgetType.TEXT, MessageType.TEXT);
	}

	//////////////////////////////////////////////////////////////
	// Public methods
	///////////////////////////////////////////////////////////////

	@Override
	public synchronized void save(ContentResolver cr) {
		// do not save in database !
		return;
	}

	/**
	 * Set the upload status. Also notify listener (for UI update for example)
	 * @param value
	 */
	@Override
	public void setUploadStatus(UploadStatus value) {
		// The status is stored before notifying, so a listener calling getUploadStatus() sees the
		// new value.
		super.setUploadStatus(value);
		//
		if (mUploadableMessageUploadStatusChangedListener != null) {
			mUploadableMessageUploadStatusChangedListener.uploadStatusChanged(this, value);
		}
	}

	/**
	 * The URL is kept in mRemoteMediaUrl and read back through getRemoteMediaUrl().
	 */
	@Override
	public void setRemoteMediaURL(String str) {
		// set memory media url
		mRemoteMediaUrl = str;
	}

	public String getRemoteMediaUrl() {
		return mRemoteMediaUrl;
	}

    @Override
    public boolean skipUploadProcessing() {
        return true;
    }
    /**
     * Nothing is sent over XMPP after upload. The result is exposed through the listener and
     * getRemoteMediaUrl().
     */
    @Override
    public boolean sendThroughXMPPWhenUploadFinishes() {
        return false;
    }

	//////////////////////////////////////////////////////////////
	// For listeners
	///////////////////////////////////////////////////////////////
	/**
	 * Interface to implement to listen to "upload" related state 
	 *
	 */
	public interface UploadableMessageUploadStatusChangedListener {
		/**
		 * Called when the upload status of a message change
		 * 
		 * @param message - the message
		 * @param status - the new status
		 */
		public void uploadStatusChanged(ListeneableUploadableMessage message, UploadableMessage.UploadStatus status);
	}

	/**
	 * Set the upload sattus update listener
	 * @param listener
	 */
	public void setUploadableMessageUploadStatusChangedListener(UploadableMessageUploadStatusChangedListener listener) {
		// save
		mUploadableMessageUploadStatusChangedListener = listener;
		// if listener, notify current upload status
		if (listener != null) {
			// A listener attached late is told the current status at once. Passing null only
			// detaches.
			listener.uploadStatusChanged(this, getUploadStatus());
		}
	}

}
