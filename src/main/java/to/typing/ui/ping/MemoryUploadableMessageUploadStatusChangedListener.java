/*
 * Turns upload status events for one message into a single memory add or a single failure toast.
 * uploadStatusChanged records STARTED, sends COMPLETED to successUpload, and sends FAILED and
 * CANCELLED to failedUpload. The boolean fields make each outcome run once, even if the same event
 * arrives again. A FAILED event that comes before STARTED is checked again after a delay by
 * calling uploadStatusChanged once more. Both outcome paths detach this listener from the message.
 * On success MemoriesManager stores the memory, and its callback shows a toast and notifies the
 * optional composer listener.
 */
package to.typing.ui.ping;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.util.List;

import to.typing.App;
import to.typing.Log;
import to.typing.R;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ListeneableUploadableMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.util.AutoRunnable;

public class MemoryUploadableMessageUploadStatusChangedListener implements ListeneableUploadableMessage.UploadableMessageUploadStatusChangedListener {

    private static final String TAG = MemoryUploadableMessageUploadStatusChangedListener.class.getSimpleName();

    /**
     * mStarted separates an early FAILED from one that comes after the upload began.
     */
    private boolean mStarted = false;
    /**
     * mCompleted and mFailed guard successUpload and failedUpload, so each runs at most once per
     * listener.
     */
    private boolean mCompleted = false;
    private boolean mFailed = false;
    /**
     * Ensures only one delayed re-check is ever scheduled, however many early FAILED events
     * arrive.
     */
    private boolean mFailedCheck = false;

    private Cloud9Message mOriginalMessage = null;
    private Context mContext = null;
    private Bitmap mThumb = null;
    /**
     * May be null; memoryAdded only notifies it when it is set.
     */
    private PingMainComposerImageFragment.C9IMMemoryListener mMemoryListener = null;

    public MemoryUploadableMessageUploadStatusChangedListener(Context context, Cloud9Message originalMessage, Bitmap thumb, PingMainComposerImageFragment.C9IMMemoryListener memoryListener) {
        mContext = context;
        mOriginalMessage = originalMessage;
        mThumb = thumb;
        mMemoryListener = memoryListener;
    }

	@Override
    public void uploadStatusChanged(final ListeneableUploadableMessage message, UploadableMessage.UploadStatus newStatus) {
        switch (newStatus) {
        case STARTED:
            mStarted = true;
            break;
        case FAILED:
            // A failure before the upload started is re-checked after a second
            if (!mStarted && !mFailedCheck) {
                mFailedCheck = true;
                final ListeneableUploadableMessage msg = message;
                new AutoRunnable(1000) {

                    @Override
                    public void run() {
                        // If the status has moved on, for example to STARTED or COMPLETED, or a
                        // failure was already handled, the re-check does nothing. When it does
                        // call back in, mFailedCheck is already true, so the call falls through to
                        // the failure branch below.
                        if (msg.getUploadStatus() == UploadableMessage.UploadStatus.FAILED && !mFailed) {
                            uploadStatusChanged(msg, UploadableMessage.UploadStatus.FAILED);
                        }
                    }
                };
                break;
            }
        // FAILED reaches here by fall-through when the upload had started or the re-check already
        // ran, so it is handled like a cancel.
        case CANCELLED:
            if (mFailed) {
                Log.w(TAG, "UploadableMessageUploadStatusChangedListener already failed");
            } else {
                mFailed = true;
                failedUpload(message);
            }
            break;
        case COMPLETED:
            if (mCompleted) {
                Log.w(TAG, "UploadableMessageUploadStatusChangedListener already completed");
            } else {
                mCompleted = true;
                successUpload(message);
            }
            break;
        default:
            break;
        }
    }

    private void successUpload(ListeneableUploadableMessage message) {

        // Cleared before the memory is added, so later status changes for this message no longer
        // reach this listener.
        message.setUploadableMessageUploadStatusChangedListener(null);

        // Passes the original message, the upload's remote URL and the stored thumbnail. Only the
        // add and add-failed callbacks act; the remove callbacks do nothing.
        MemoriesManager.getInstance().addMemoryForMessage(mOriginalMessage, message.getRemoteMediaUrl(), mThumb, new MemoriesManager.MemoriesManagerInterfaceListener() {

            @Override
            public void memoryFailedToAdd(Cloud9Message message) {
                Toast.makeText(App.getInstance(), R.string.memories_add_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void memoryAdded(Cloud9Message message, Memory memory) {
                Toast.makeText(App.getInstance(), R.string.memories_add_success, Toast.LENGTH_LONG).show();    
                if(mMemoryListener != null){
                    mMemoryListener.memoryAdded();
                }
            }

            @Override
            public void memoriesRemoved(List<Memory> memories) {

            }

            @Override
            public void memoriesFailedToRemove(List<Memory> memories) {

            }
        }, mContext.getContentResolver());
    }

    private void failedUpload(final ListeneableUploadableMessage message) {

        message.setUploadableMessageUploadStatusChangedListener(null);
        Toast.makeText(mContext, R.string.memories_add_failed, Toast.LENGTH_LONG).show();

    }
}
