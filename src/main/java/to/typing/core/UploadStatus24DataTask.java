/*
 * Uploads the media file of a Status24 to S3 on a background task, mirrors progress and failure
 * onto every attached UploadableMessage, then posts the status through Status24Manager. The
 * constructors seed a synchronized message list with the status message and reset its progress.
 * doInBackground reads a local path from the first task parameter and uploads it, or reuses a
 * preset URL. It retries once after correcting clock skew, and marks the messages failed when the
 * upload cannot finish. After a successful upload, postStatus uploads thumbnails and posts only
 * while mCanPost is true; setCanPost can trigger a deferred post, and onPostExecute removes
 * temporary files and shows error toasts.
 */
package to.typing.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;

/**
 * Acts as the ProgressListener handed to uploadFile, so upload events arrive in progressChanged;
 * the single String parameter is the path of the file to upload.
 */
public class UploadStatus24DataTask extends C9IMAsyncTask<String, ProgressEvent, Void> implements ProgressListener {

	private static final String TAG = UploadStatus24DataTask.class.getName();
	private S3FileUploader mFileUploader;

	/**
	 * mTotalByteSize comes from the file length and mTotalTransfered sums the bytes reported by
	 * progress events; their ratio gives the upload percentage.
	 */
	long mTotalByteSize = 0, mTotalTransfered = 0;
	WidgetManager wm = null;

	/**
	 * When non-null, names a file that deleteTempFileIfNeeded removes in onPostExecute.
	 */
	private String mDeleteFileAfterUpload = null;

	/**
	 * When true, onPostExecute deletes the camera temp video and photo files.
	 */
	private boolean mDelete = false;

	/**
	 * Set when the file to upload is missing; it selects the not-found toast in onPostExecute.
	 */
	private boolean mUploadFileNotFound = false;

	/**
	 * mRequestTimeTooSkewed records an S3 RequestTimeTooSkewed error, and mFixedTimeSkew records
	 * that the skew fix was applied, which limits the retry to one.
	 */
	private boolean mRequestTimeTooSkewed = false;
	private boolean mFixedTimeSkew = false;
	/**
	 * Gates posting after the upload; when false, a later setCanPost(true) posts instead.
	 */
	private boolean mCanPost = true;
	private boolean mUploadDone = false;
	/**
	 * While true, cancelUpload refuses unless it is forced.
	 */
	private boolean mDisableCancel = false;
	/**
	 * A synchronized list; every iteration over it holds its lock, as the list's own lock is
	 * required for iteration.
	 */
	private List<UploadableMessage> mMessages = null;
	/**
	 * Preset remote media URL; when non-null the file is not sent and this URL is given to the
	 * messages.
	 */
	private String mUploadUrl = null;
	/**
	 * Stays null when the status message is not uploadable, which tells postStatus to skip
	 * thumbnails.
	 */
	private File mUploadFile = null;
	Cloud9Message mMessage;
	private Status24 mStatus;

	private final Context mContext;

	@SuppressWarnings("unchecked")
	public UploadStatus24DataTask(Context context, Status24 status, String url) {
		mStatus = status;
		mContext = context;
		mMessage = status.getMessage();
		mDelete = false;
		mUploadUrl = url;
		wm = WidgetManager.getInstance();

		mMessages = Collections.synchronizedList(new ArrayList<UploadableMessage>());
		if (mMessage instanceof UploadableMessage) {
			mMessages.add((UploadableMessage) mMessage);
		}
		synchronized (mMessages) {
			for (UploadableMessage message : mMessages) {
				message.setUploadStatusAndPercentage(UploadableMessage.UploadStatus.NONE, 0, null);
			}
		}

		setTaskName("UploadStatusTask");
	}

	@SuppressWarnings("unchecked")
	public UploadStatus24DataTask(Context context, Status24 status, boolean delete) {
		mStatus = status;
		mContext = context;
		mMessage = status.getMessage();
		mDelete = delete;

		wm = WidgetManager.getInstance();

		mMessages = Collections.synchronizedList(new ArrayList<UploadableMessage>());
		if (mMessage instanceof UploadableMessage) {
			mMessages.add((UploadableMessage) mMessage);
		}
		synchronized (mMessages) {
			for (UploadableMessage message : mMessages) {
				message.setUploadStatusAndPercentage(UploadableMessage.UploadStatus.NONE, 0, null);
			}
		}

		setTaskName("UploadStatusTask");
	}

	/**
	 * Returns the live list rather than a copy, so callers iterating it must lock the list itself.
	 */
	public synchronized List<UploadableMessage> getMessages() {
		return this.mMessages;
	}

	public void addMessage(UploadableMessage message) {
		List<UploadableMessage> messages = new ArrayList<UploadableMessage>();
		messages.add(message);
		addMessages(messages);
	}

	/**
	 * Messages joining an upload in progress copy the status, percentage and remote URL of the
	 * first existing message, so they show the same state; for example, if that message is STARTED
	 * at 40%, each new message becomes STARTED at 40% and PROCESSING.
	 */
	public void addMessages(List<UploadableMessage> messages) {
		synchronized (mMessages) {
			UploadableMessage checkMessage = null;
			if (this.mMessages != null && !this.mMessages.isEmpty()) {
				checkMessage = this.mMessages.get(0);
			}
			UploadableMessage.UploadStatus upStatus = UploadableMessage.UploadStatus.NONE;
			int upPercent = 0;
			String mediaUrl = null;
			if (checkMessage != null) {
				upStatus = checkMessage.getUploadStatus();
				upPercent = checkMessage.getUploadPercentage();
				mediaUrl = checkMessage.getRemoteMediaURL();
			}

			// A preset upload URL wins over the first message's URL; when both are null, the new
			// messages' URLs are left unchanged.
			String url = (mUploadUrl != null) ? mUploadUrl : mediaUrl;
			boolean setUrl = (url != null);
			for (UploadableMessage message : messages) {
				if (setUrl) {
					message.setRemoteMediaURL(url);
				}
				message.setMessageState(Cloud9Message.MessageState.PROCESSING, null);
				message.setUploadStatusAndPercentage(upStatus, upPercent, null);
			}

			this.mMessages.addAll(messages);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Void doInBackground() {
		String filename;

		if (mMessage instanceof UploadableMessage) {
			mUploadDone = false;

			// A task cancelled before it starts publishes a cancel event and returns without
			// reading the file or posting.
			if (isCancelled()) {
				ProgressEvent event = new ProgressEvent(com.amazonaws.event.ProgressEventType.TRANSFER_CANCELED_EVENT);
				publishProgress(event);
				return null;
			}

			mFileUploader = new S3FileUploader(mContext);

			filename = getParams()[0];
			Log.i(TAG, "Started task to upload file " + filename);

			File f = new File(filename);
			mUploadFile = f;
			// A missing file marks every message FAILED, and messages that send when the upload
			// finishes also get the FAILED state and a change notification; the method returns
			// before posting.
			if (!f.exists()) {
				Log.w(TAG, "File to upload does not exist! maybe its a retry and file was deleted");
				mUploadFileNotFound = true;
				ContentResolver cr = App.getInstance().getContentResolver();
				synchronized (mMessages) {
					for (UploadableMessage message : mMessages) {
						message.setUploadStatus(UploadableMessage.UploadStatus.FAILED);
						if (message.sendThroughXMPPWhenUploadFinishes()) {
							message.setMessageState(Cloud9Message.MessageState.FAILED, cr);
							cr.notifyChange(Status24Contract.CONTENT_URI, null);
						}
					}
				}
				return null;
			}
			mTotalByteSize = f.length();
			String s3Path;

			// Picks the folder under messages/ from the message type, for example IMAGE uploads to
			// messages/images and any unlisted type to messages/messages.
			switch (mMessage.getMessageType()) {
			case VIDEO:
				s3Path = "video";
				break;
			case IMAGE:
				s3Path = "images";
				break;
			case AUDIO:
				s3Path = "audio";
				break;
			case GIFT:
				s3Path = "gift";
				break;
			default:
				s3Path = "messages";
				break;
			}

			boolean retry = false;

			// The loop runs at most twice: a second pass happens only when the first failed with
			// clock skew and the fix has not been applied yet.
			do {
				try {
					// On the retry pass, the skew is corrected and the byte counter and every
					// message's progress are reset, so the percentage restarts from 0 instead of
					// exceeding 100.
					if (mRequestTimeTooSkewed) {
						Log.i(TAG, "Will fix skew and restart upload of file " + filename + " with total size " + mTotalByteSize + " to messages/" + s3Path);
						mFileUploader.fixRequestSkew();
						retry = false;
						mRequestTimeTooSkewed = false;
						mFixedTimeSkew = true;
						mTotalTransfered = 0;
						synchronized (mMessages) {
							for (UploadableMessage message : mMessages) {
								message.setUploadStatusAndPercentage(UploadableMessage.UploadStatus.NONE, 0, null);
							}
						}
					} else {
						Log.i(TAG, "Will start upload of file " + filename + " with total size " + mTotalByteSize + " to messages/" + s3Path);
					}

					String mediaURL = null;
					if (mUploadUrl == null) {
						mediaURL = mFileUploader.uploadFile(f, "messages/" + s3Path, this);
					} else {
						mediaURL = mUploadUrl;
					}

					synchronized (mMessages) {
						for (UploadableMessage message : mMessages) {
							message.setRemoteMediaURL(mediaURL);
						}
					}
					// waitForException is only called after a real upload; anything it or
					// uploadFile throws goes to the catch below.
					if (mUploadUrl == null) {
						mFileUploader.waitForException();
					}
					// mUploadDone becomes true only when no exception was thrown.
					mUploadDone = true;
					retry = false;
				} catch (Exception e) {
					Log.w(TAG, "failed to upload file: " + e, e);
					if (e instanceof AmazonS3Exception) {
						AmazonS3Exception ace = (AmazonS3Exception) e;
						if (ace.getErrorCode().contains("RequestTimeTooSkewed")) {
							Log.w(TAG, "Upload failed due to wrong system time");
							mRequestTimeTooSkewed = true;
						}
					}
					// Retry only on the first skew error; any other error, or a second skew, is
					// final.
					retry = mRequestTimeTooSkewed && !mFixedTimeSkew;
					if (!retry) {
						ContentResolver cr = App.getInstance().getContentResolver();
						synchronized (mMessages) {
							for (UploadableMessage message : mMessages) {
								message.setUploadStatus(UploadableMessage.UploadStatus.FAILED);
								if (message.sendThroughXMPPWhenUploadFinishes()) {
									message.setMessageState(Cloud9Message.MessageState.FAILED, cr);
									cr.notifyChange(Status24Contract.CONTENT_URI, null);
								}
							}
						}
					}
				}
			} while (retry);
		} else {
			// A non-uploadable status, such as a text status, counts as uploaded at once and is
			// posted without a file.
			mUploadDone = true;
		}

		// If mCanPost is false here, posting is left to setCanPost, which checks mUploadDone.
		if (mUploadDone) {
			if (mCanPost) {
				postStatus();
			} else {
				Log.d(TAG, "Not posting status because canPost is false");
			}
		} else {
			Log.e(TAG, "Failed to upload status");
		}

		return null;
	}

	private void deleteTempFileIfNeeded() {
		if (mDeleteFileAfterUpload != null) {
			boolean deleted = new File(mDeleteFileAfterUpload).delete();
			Log.d(TAG, "Deleted temp file successfully: " + deleted);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void progressChanged(ProgressEvent event) {
		UploadableMessage.UploadStatus newStatus = ((UploadableMessage) mMessage).getUploadStatus();
		int uploadPercentage = ((UploadableMessage) mMessage).getUploadPercentage();
		switch (event.getEventCode()) {
		case ProgressEvent.STARTED_EVENT_CODE:
			newStatus = UploadableMessage.UploadStatus.STARTED;
			break;
		case ProgressEvent.COMPLETED_EVENT_CODE:
			newStatus = UploadableMessage.UploadStatus.COMPLETED;
			break;
		case ProgressEvent.FAILED_EVENT_CODE:
			Log.w(TAG, "got failed progress when uploading file");
			newStatus = UploadableMessage.UploadStatus.FAILED;
			break;
		case ProgressEvent.CANCELED_EVENT_CODE:
			newStatus = UploadableMessage.UploadStatus.CANCELLED;
		default:
			// bytes transfered
			mTotalTransfered += event.getBytesTransfered();
			uploadPercentage = (int) ((((float) (mTotalTransfered) / (float) mTotalByteSize) * 100.0f));
			break;
		}

		synchronized (mMessages) {
			for (UploadableMessage message : mMessages) {
				message.setUploadStatusAndPercentage(newStatus, uploadPercentage, null);
			}
		}

	}

	@Override
	protected void onPostExecute(Exception exception, Void result) {
		deleteTempFileIfNeeded();

		if (mDelete) {
			File delFileVideo = new File(Config.getPingVideoTempFile());
			if (delFileVideo.exists()) {
				delFileVideo.delete();
			}
			File delFilePhoto = new File(Config.getCAMERA_PING_TEMP_FILE());
			if (delFilePhoto.exists()) {
				delFilePhoto.delete();
			}
		}

		if (mContext != null) {
			if (mUploadFileNotFound) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.chatting_upload_file_not_found), Toast.LENGTH_SHORT).show();
			} else if (mRequestTimeTooSkewed) {
				Toast.makeText(mContext, mContext.getResources().getString(R.string.chatting_upload_file_request_skewed), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the status on the message's tmpStatusRef so the inner runnables can reach it. Inside
	 * the max-priority GCD runnable, thumbnails are uploaded before the AutoRunnable posts, so
	 * their URLs are already set on the message. A status that was being retried has its flag
	 * cleared and the manager informed.
	 */
	private void postStatus() {
		final Cloud9Message message = mStatus.getMessage();
		message.tmpStatusRef = mStatus;

		new GCD.GCDRunnable(GCD.GCDPriority.MAX) {
			@Override
			public void run() {
				if (mUploadFile != null) // a text status has no file
					uploadAndSetStatusThumbsForMessage(message);
				new AutoRunnable() {
					@Override
					public void run() {
						postStatus((Status24) message.tmpStatusRef);
						if (message.isAStatusRetry) {
							message.isAStatusRetry = false;
							Status24Manager.getInstance().statusFinishedRetrying((Status24) message.tmpStatusRef);
						}
					}
				};
			}
		};
	}

	/**
	 * A non-null IQ means the status was set and it is recorded with the uploaded file; a null IQ
	 * or an exception marks the status message failed.
	 */
	private void postStatus(Status24 status) {
		try {
			Status24IQ iq = Status24Manager.getInstance().setStatus24(status.getServer(), status.getMessage(), status.getStatusId(), status.getTimeToLive());
			if (iq != null) {
				status.wasPostedWithIQ(iq, mUploadFile);
			} else {
				// NOT POSTED
				markStatusXmppFailed(mStatus);
			}
		} catch (Exception e) {
			// NOT POSTED
			Log.e(TAG, "Error posting status", e);
			markStatusXmppFailed(mStatus);
		}
	}

	/**
	 * Marks mStatus's message FAILED and notifies observers of the status content URI so lists
	 * refresh.
	 */
	private void markStatusXmppFailed(Status24 status) {
		ContentResolver cr = App.getInstance().getContentResolver();
		mStatus.getMessage().setMessageState(Cloud9Message.MessageState.FAILED, cr);
		cr.notifyChange(Status24Contract.CONTENT_URI, null);
	}

	/**
	 * Acts only on a real change. If the upload already finished and posting becomes allowed, a
	 * small task calls postStatus with this task as its parameter; otherwise doInBackground reads
	 * mCanPost when the upload ends.
	 */
	public void setCanPost(boolean canPost) {
		if (mCanPost != canPost) {
			mCanPost = canPost;
			if (mUploadDone && canPost) {
				/*
				 * If upload already done and now we can post: create a simple and quick xmpp task that posts it.
				 */
				@SuppressWarnings("unchecked")
				C9IMAsyncTask<UploadStatus24DataTask, Void, Void> postTask = new C9IMAsyncTask<UploadStatus24DataTask, Void, Void>() {
					@Override
					protected Void doInBackground() throws Exception {
						UploadStatus24DataTask uploadTask = getParams()[0];
						uploadTask.postStatus();
						return null;
					}

					@Override
					protected void onPostExecute(Exception exception, Void result) {
					}
				};
				postTask.setTaskName("PostStatusTask");
				postTask.start(this);
			}
		}
	}

	public Status24 getStatus24() {
		return mStatus;
	}

	public void setDisableCancel(boolean disable) {
		this.mDisableCancel = disable;
	}

	/**
	 * Returns whether cancellation was requested; force overrides mDisableCancel.
	 */
	public boolean cancelUpload(boolean force) {
		boolean canCancel = (force || !mDisableCancel);
		if (canCancel) {
			this.cancel(true);
		}
		return canCancel;
	}

	/**
	 * Falls back to the task's path parameter when mUploadFile no longer exists. Only images and
	 * videos get thumbnails, fitted into 150 and 750 pixel boxes. The big one is also put into
	 * ImageLoader's memory and disc caches under its remote URL so it can show without a download.
	 * The message is saved only when at least one URL was set.
	 */
	private void uploadAndSetStatusThumbsForMessage(Cloud9Message message) {
		Bitmap origThumb = null;
		Bitmap thumbnail = null;
		String uploadLocation;
		boolean changed;
		Cloud9Message.MessageType mt = message.getMessageType();
		File f;
		if (mUploadFile.exists()) {
			f = mUploadFile;
		} else {
			f = new File(getParams()[0]);
		}

		if (mt == Cloud9Message.MessageType.IMAGE) {
			try {
				origThumb = ImageUtils.decodeBitmap(Uri.fromFile(f));
			} catch (IOException e) {
				Log.w(TAG, "failed to decode status image for thumbnails: " + e, e);
			}
		} else if (mt == Cloud9Message.MessageType.VIDEO) {
			origThumb = ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		}

		if (origThumb != null) {
			changed = false;
			thumbnail = ImageUtils.aspectFitBitmap(origThumb, 150, 150);
			uploadLocation = uploadImage(thumbnail, "small");
			if (uploadLocation != null) {
				message.setMessageStatusThumbnailSmall(uploadLocation);
				changed = true;
			}

			thumbnail = ImageUtils.aspectFitBitmap(origThumb, 750, 750);
			uploadLocation = uploadImage(thumbnail, "big");
			if (uploadLocation != null) {
				message.setMessageStatusThumbnailBig(uploadLocation);
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.getMemoryCache().put(uploadLocation, thumbnail);
				DiscCacheAware discCache = imageLoader.getDiscCache();
				File cacheFile = discCache.get(uploadLocation);
				ImageUtils.saveBitmaponFile(thumbnail, cacheFile.getAbsolutePath());
				changed = true;
			}

			if (changed) {
				message.save(App.getInstance().getContentResolver());
			}
		}
	}

	/**
	 * Writes the bitmap as a quality-90 JPEG with a random UUID name to a temp folder and uploads
	 * it with no progress listener. It retries once after a skew fix, deletes the temp file after
	 * success or final failure, and returns null on failure.
	 */
	private String uploadImage(Bitmap thumbnail, String type) {
		S3FileUploader fileUploader = new S3FileUploader(App.getInstance());
		String uid = UUID.randomUUID().toString();
		String filename = "status_thumb_" + uid + ".jpg";
		String path = Config.getPath() + "/tmpStatusThumb/";
		File fdir = new File(path);
		if (!fdir.exists()) {
			fdir.mkdirs();
		}
		path = path + filename;

		File f = new File(path);

		try {
			FileOutputStream fOut = new FileOutputStream(f);

			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
			fOut.close();
		} catch (Exception e1) {
			e1.printStackTrace();
			f.delete();
			return null;
		}

		long totalByteSize = f.length();
		// The key joins the account JID with "@" replaced by "_", the UUID and the file name; for
		// example "a@b" gives "a_b_<uuid>_status_thumb_<uuid>.jpg".
		String key = RegisterManager.getInstance().getAccount().getJid().replaceAll("@", "_") + "_" + uid + "_" + filename;
		String s3Path;
		String url = null;
		boolean retry;
		boolean requestTimeTooSkewed = false;
		boolean fixedTimeSkew = false;

		do {
			retry = false;

			try {
				if (requestTimeTooSkewed) {
					Log.i(TAG, "Will fix skew and restart upload of status thumb with total size " + totalByteSize + " to /status/thumbs/" + type + "/" + key);
					fileUploader.fixRequestSkew();
					retry = false;
					requestTimeTooSkewed = false;
					fixedTimeSkew = true;
				} else {
					Log.i(TAG, "Will start upload of status thumb with total size " + totalByteSize + " to /status/thumbs/" + type + "/" + key);
				}
				s3Path = "status/thumbs/" + type + "/" + key;
				url = fileUploader.uploadFile(f, s3Path, null);

				fileUploader.waitForException();
				f.delete();

				retry = false;
			} catch (Exception e) {
				Log.w(TAG, "failed to upload file: " + e, e);
				if (e instanceof AmazonS3Exception) {
					AmazonS3Exception ace = (AmazonS3Exception) e;
					if (ace.getErrorCode().contains("RequestTimeTooSkewed")) {
						Log.w(TAG, "Upload failed due to wrong system time");
						requestTimeTooSkewed = true;
					}
				}
				retry = requestTimeTooSkewed && !fixedTimeSkew;
				if (!retry) {
					f.delete();
					url = null;
				}
			}
		} while (retry);
		return url;
	}
}
