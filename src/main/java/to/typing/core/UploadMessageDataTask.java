/*
 * Uploads one local media file to S3 on a background task for a shared list of uploadable
 * messages, and keeps each message's upload status, percentage, remote URL and state in step with
 * the transfer. The constructor and addMessages put messages into a processing state.
 * doInBackground may first re-encode video or audio or shrink a large image, then uploads into a
 * folder chosen by the first message's type, retrying once after a clock-skew error.
 * progressChanged turns uploader events into percentages and, on completion, sends each message
 * through XMPP or, for statuses, uploads thumbnails and posts the status. onPostExecute removes
 * temporary files and shows a toast when the file was missing or the clock was skewed.
 */
package to.typing.core;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.ChatContract;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.AudioMessage;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.Cloud9Message.MessageState;
import to.typing.core.widgets.Cloud9Message.MessageType;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.UploadableMessage.UploadStatus;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FileUtils;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.VideoUtils;

public class UploadMessageDataTask extends C9IMAsyncTask<String, ProgressEvent, Void> implements ProgressListener 
{
	private static final String TAG = UploadMessageDataTask.class.getName();
	private final Context mContext;
	private ContentResolver mContentResolver;
	private S3FileUploader mFileUploader;
	/**
	 * Size of the file actually uploaded, measured after any processing; it is the denominator of
	 * the percentage in progressChanged, while mTotalTransfered sums bytes across events and is
	 * reset to zero before a skew retry.
	 */
	long mTotalByteSize = 0;
	long mTotalTransfered = 0;
	WidgetManager wm = null;
	/**
	 * Shared between the caller's thread, the background upload and progress callbacks; every
	 * iteration is wrapped in synchronized(mMessages), because a synchronized list does not guard
	 * iteration on its own. The first element is the reference message whose type and status drive
	 * decisions.
	 */
	private List<UploadableMessage> mMessages = null;
	/**
	 * Set only when processing produced a different file from the one passed in; cleared once
	 * deletion succeeds, so a failed delete can be tried again later.
	 */
	private String mDeleteFileAfterUpload = null;
	private boolean mDelete = false;
	private boolean mUploadFileNotFound = false;
	/**
	 * Together with mFixedTimeSkew this allows exactly one retry: the first flag records a skew
	 * error, the second records that a fix was already applied.
	 */
	private boolean mRequestTimeTooSkewed = false;
	private boolean mFixedTimeSkew = false;
	/**
	 * Kept after a successful upload call so messages added later get the same remote URL.
	 */
	private String mUploadUrl = null;
	/**
	 * Lets setDeleteUploadFileOnFinish delete files at once when the task has already finished.
	 */
	private boolean mDidPostExecute = false;
	private boolean mDisableCancel = false;
	/**
	 * The processed file that was uploaded; thumbnail creation and status posting prefer it and
	 * fall back to the original parameter path if it no longer exists.
	 */
	private File mUploadFile = null;
	
	public UploadMessageDataTask(Context context, List<UploadableMessage> messages)
	{
		this(context, messages, false);
	}
	
	public UploadMessageDataTask(Context context, List<UploadableMessage> messages, boolean delete)
	{
		super();
		mContext = context;
		// Copies the message references into a fresh synchronized list; the caller's list itself
		// is not kept.
		mMessages = Collections.synchronizedList(new ArrayList<UploadableMessage>());
		mMessages.addAll(messages);
		mDelete = delete;
		
		mContentResolver = mContext.getContentResolver();
		
		wm = WidgetManager.getInstance();
		
		synchronized(mMessages)
		{
			ContentResolver cr = mContentResolver;
			WidgetManager w = wm;
			for(UploadableMessage message : mMessages)
			{
				message.setMessageState(MessageState.PROCESSING, null);
				// The resolver is passed only for messages that send through XMPP when the upload
				// finishes, the same choice made at every status update in this class.
				message.setUploadStatusAndPercentage(UploadStatus.NONE, 0,
						message.sendThroughXMPPWhenUploadFinishes() ? cr : null);
	
				if (!message.skipUploadProcessing())
					w.processMessageForSending(message);
			}
		}
		
		setTaskName("UploadMessageTask");
	}
	
	private static List<UploadableMessage> listWithMessage(UploadableMessage message)
	{
		List<UploadableMessage> list = new ArrayList<UploadableMessage>();
		list.add(message);
		return list;
	}
	
	public UploadMessageDataTask (Context context, UploadableMessage message)
	{
		this(context, listWithMessage(message));
	}
	
	public UploadMessageDataTask (Context context, UploadableMessage message, boolean delete)
	{
		this(context, listWithMessage(message), delete);
	}
	
	/**
	 * Returns the live shared list rather than a copy, and it locks this task rather than the
	 * list, so callers iterating it must synchronize on the list themselves.
	 */
	public synchronized List<UploadableMessage> getMessages()
	{
		return mMessages;
	}
	
	public void addMessage(UploadableMessage message)
	{
		List<UploadableMessage> messages = new ArrayList<UploadableMessage>();
		messages.add(message);
		addMessages(messages);
	}
	
	public void addMessages(List<UploadableMessage> messages)
	{
		synchronized(mMessages)
		{
			// get(0) requires at least one message already in the list; that first message acts as
			// the reference for the upload in progress.
			UploadableMessage checkMessage = null; /*if there is an upload being processed, this will be non-null*/
			if (mMessages != null)
				checkMessage = mMessages.get(0);

			UploadStatus upStatus = UploadStatus.NONE;		/*will use one from checkMessage if there is one*/
			int upPercent = 0;
			String uploadUrl = null;

			if (checkMessage != null)
			{
				upStatus = checkMessage.getUploadStatus();
				upPercent = checkMessage.getUploadPercentage();
				uploadUrl = checkMessage.getRemoteMediaURL();
			}

			// Once the upload call has returned a URL it wins over whatever the first message
			// holds.
			if (mUploadUrl != null)
				uploadUrl = mUploadUrl;

			/*use upStatus instead from now on because if checkMessage != null, it will be the same as getUploadStatus on that message*/

			boolean setUrl = (uploadUrl != null);

			ContentResolver cr = mContentResolver;
			WidgetManager w = wm;
			for(UploadableMessage message : messages)
			{
				if (setUrl) 
					message.setRemoteMediaURL(uploadUrl);
				message.setMessageState(MessageState.PROCESSING, null);
				message.setUploadStatusAndPercentage(upStatus, upPercent,
						message.sendThroughXMPPWhenUploadFinishes() ? cr : null);
				message.save(cr);

				if (!message.skipUploadProcessing())
				{
					w.processMessageForSending(message);
				}
			}

			// A COMPLETED event will not fire again, so late messages are moved to the outbox and
			// sent here. FAILED marks them failed. Any other status lets them simply join the list
			// and follow later progress events. Because progressChanged sends and updates status
			// under the same lock, each message is sent either there or here.
			if (upStatus == UploadStatus.COMPLETED)
			{
				for (UploadableMessage message : messages)
				{
					//send the message
					message.moveToOutbox();
					message.save(cr);
					if (message.sendThroughXMPPWhenUploadFinishes())
					{
						try 
						{
							if (message.isStatus())
								postStatusForMessage(message);
							else
								w.sendChatMessageTroughtXMPP(message);
						} 
						catch (Exception e) 
						{
							Log.e(TAG,"Error sending message: "+ e);
						}
					}
					else
					{
						Log.i(TAG, "message uploaded but not sent due to sendWhenUploadFinishes being false");
					}
				}
			}
			else if (upStatus == UploadStatus.FAILED)
			{
				//mark the messages as failed
				for (UploadableMessage message : messages) processFailedMessage(message);
			}
			// Appended only after their state is set, so progressChanged never sees a late message
			// in its initial NONE state.
			this.mMessages.addAll(messages);
		}
	}
	
	/**
	 * Moves the message to the outbox as FAILED and notifies the ping, status or chat table,
	 * checked in that order, so observers of that table refresh.
	 */
	private void processFailedMessage(UploadableMessage message)
	{
		message.moveToOutbox();
		message.setMessageState(MessageState.FAILED, null);
		message.save(mContentResolver);
		
		Uri contentUri;
		if (message.isPing())
			contentUri = PingChatContract.CONTENT_URI;
		else if (message.isStatus()) 
			contentUri = Status24Contract.CONTENT_URI;
		else
			contentUri = ChatContract.CONTENT_URI;
		
		mContentResolver.notifyChange(contentUri, null);
	}
	
	/**
	 * Acts only on a real change; when deletion is switched on after onPostExecute has run, the
	 * files are removed now because the normal deletion point has passed.
	 */
	public void setDeleteUploadFileOnFinish(boolean delete)
	{
		if (delete != mDelete)
		{
			mDelete = delete;
			if (delete && mDidPostExecute)
				processFileDeletion();
		}
	}
	
	@Override
	protected Void doInBackground() 
	{
		// A task cancelled before it runs publishes a cancel event instead of uploading anything.
		if (this.isCancelled())
		{
			ProgressEvent cancelEvent = new ProgressEvent(com.amazonaws.event.ProgressEventType.TRANSFER_CANCELED_EVENT);
			publishProgress(cancelEvent);
		}
		else
		{
			ContentResolver cr = mContentResolver;
			mFileUploader = new S3FileUploader(mContext);
	
			String filename = this.getParams()[0];
	
			Log.i(TAG, "Started task to upload file "+filename);
	
			File ftmp = new File(filename);
			// A missing file fails every message and sets the flag that makes onPostExecute show a
			// toast; the method returns without uploading.
			if (!ftmp.exists())
			{
				Log.w(TAG, "File to upload does not exist! maybe its a retry and file was deleted");
	
				mUploadFileNotFound = true;
				synchronized(mMessages)
				{
					for(UploadableMessage message : mMessages)
					{
						message.setUploadStatus(UploadStatus.FAILED);
						if (message.sendThroughXMPPWhenUploadFinishes())
							message.save(cr);
					}
					return null;
				}
			}
			// On this one API level the file is made readable for the upload; the matching reset
			// after the retry loop also runs when the upload fails, since the loop catches
			// exceptions.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
			    FileUtils.setFileReadable(ftmp);
	
			/*first process all messages so that their upload status is saved in a db*/
			UploadableMessage checkMessage;
			// Saved before the possibly long media processing so the database already reflects the
			// processing state.
			synchronized(mMessages)
			{
				for(UploadableMessage message : mMessages)
					if (message.sendThroughXMPPWhenUploadFinishes())
						message.save(cr);
	
				checkMessage = mMessages.get(0);
			}			

			if (checkMessage instanceof CameraMessage || checkMessage instanceof GalleryMessage)
			{
				if (checkMessage.getMessageType() == MessageType.VIDEO)
				{
					// A different returned path means a new file was produced; it is uploaded and
					// marked for deletion, while the same path means the original is uploaded and
					// kept.
					String processedFile = VideoUtils.processVideoForProgressiveDownload(filename);
					if (!processedFile.equals(filename))
					{
						filename = processedFile;
						this.mDeleteFileAfterUpload = filename;
					}
				}
				else if (checkMessage.getMessageType() == MessageType.IMAGE)
				{
					try
					{
						Uri uri = Uri.fromFile(new File(filename));
						ImageSize currentSize = ImageUtils.getImageSize(uri);
						// The comparison is strict: a 2000x1000 image enters this branch because
						// 2000 exceeds 1280, while a 1280x1280 image is uploaded unchanged. The
						// decoded bitmap is written as a JPEG at quality 100 under a timestamp
						// name.
						if (currentSize.getWidth() > 1280 || currentSize.getHeight() > 1280)
						{
							Bitmap bmp = 
								ImageUtils.decodeAspectFitBitmap(uri, 1280, 1280);
							String outputPath = Config.getFilePath(new Date().getTime()+".jpg");
							java.io.FileOutputStream fos = new java.io.FileOutputStream(outputPath);
							boolean success;
							try
							{
								success = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								bmp.recycle();
								fos.flush();
							}
							finally
							{
								fos.close();
							}
							// If compression reports failure, or an IOException or
							// OutOfMemoryError occurs, the original file is uploaded.
							if (success)
							{
								filename = outputPath;
								this.mDeleteFileAfterUpload = filename;
							}
						}
					}
					catch (IOException e)
					{ }
					catch (OutOfMemoryError e)
					{ System.gc(); }
				}
			}
			else if (checkMessage instanceof AudioMessage)
			{
				// Audio goes through the same progressive-download processing as video.
				String processedFile = VideoUtils.processVideoForProgressiveDownload(filename);
				if (!processedFile.equals(filename))
				{
					filename = processedFile;
					this.mDeleteFileAfterUpload = filename;
				}
			}
	
			File f = new File(filename);
			mUploadFile = f;
			mTotalByteSize = f.length();
	
			String key;
			// The folder is "messages/" plus a name from the first message's type; for example
			// AUDIO uploads to "messages/audio" and any unlisted type to "messages/messages".
			switch (checkMessage.getMessageType()) 
			{
				case IMAGE:
					key = "images";
					break;
				case VIDEO:
					key = "video";
					break;
				case AUDIO:
					key = "audio";
					break;
				case GIFT:
					key = "gift";
					break;
				default:
					key = "messages";
					break;
			}
	
			// At most two attempts are made; the second happens only after a RequestTimeTooSkewed
			// error, with the skew fixed first.
			boolean retry;
			do
			{
				try 
				{
					retry = false;
	
					if (mRequestTimeTooSkewed)
					{
						Log.i(TAG, "Will fix skew and restart upload of file "+filename+" with total size "+this.mTotalByteSize+" to messages/"+key);
						mFileUploader.fixRequestSkew();
						mRequestTimeTooSkewed = false;
						mFixedTimeSkew = true;
						// The retry sends the whole file again, so counted bytes and every
						// message's percentage start over from zero.
						mTotalTransfered = 0;
						synchronized(mMessages)
						{
							for(UploadableMessage message : mMessages)
							{
								// Progress from the failed attempt is reset before the retry,
								// together with mTotalTransfered.
								message.setUploadStatusAndPercentage(UploadStatus.NONE, 0,
										message.sendThroughXMPPWhenUploadFinishes() ? cr : null);
							}
						}
					}
					else
					{
						Log.i(TAG, "Will start upload of file "+filename+" with total size "+this.mTotalByteSize+" to messages/"+key);
					}
					// This task is the progress listener, so progressChanged receives the events
					// of this transfer. The URL is stored on the messages before waitForException,
					// so an exception thrown there reaches the catch with the URL already set.
					String url = mFileUploader.uploadFile(f, "messages/"+key, this);
					mUploadUrl = url;
					synchronized(mMessages)
					{
						for (UploadableMessage message : mMessages)
						{
							message.setRemoteMediaURL(url);
							if (message.sendThroughXMPPWhenUploadFinishes())
								message.save(cr);
						}
					}
					mFileUploader.waitForException();
				} 
				catch (Exception e) 
				{
					Log.w(TAG, "failed to upload file: "+e, e);
					if (e instanceof AmazonS3Exception)
					{
						AmazonS3Exception ace = (AmazonS3Exception)e;
						if (ace.getErrorCode().contains("RequestTimeTooSkewed"))
						{
							Log.w(TAG, "Upload failed due to wrong system time");
							mRequestTimeTooSkewed = true;
						}
					}
					// First skew error: retry is true. A skew error after the fix: retry is false,
					// the messages fail, and mRequestTimeTooSkewed stays true so onPostExecute
					// shows the skew toast. Any other error fails at once.
					retry = mRequestTimeTooSkewed && !mFixedTimeSkew;
					if (!retry)
					{
						synchronized(mMessages)
						{
							for(UploadableMessage message : mMessages)
							{
								// Every message is marked failed, but only messages that send
								// through XMPP are moved to the outbox and announced through
								// processFailedMessage.
								message.setUploadStatus(UploadStatus.FAILED);
								message.setMessageState(MessageState.FAILED, null);
								
								if (message.sendThroughXMPPWhenUploadFinishes()) 
									processFailedMessage(message);
							}
						}
					}				
				}
			}	
			while (retry);
	
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1)
			    FileUtils.setFileNonReadable(ftmp);
		}
		return null;
	}
	
	private void deleteTempFileIfNeeded()
	{
		if (this.mDeleteFileAfterUpload != null)
		{
			File fileToDelete = new File(mDeleteFileAfterUpload);
			boolean deleted = fileToDelete.delete();
			Log.d(TAG, "Deleted temp file successfully: "+deleted);
			if (deleted) mDeleteFileAfterUpload = null;
		}
	}
        
	/**
	 * Starts from the first message's current status and percentage, so events that do not change
	 * them keep the previous values. Byte events update the percentage: 2,500,000 of 10,000,000
	 * bytes gives (int)(0.25*100) = 25.
	 */
	@Override
	public void progressChanged(ProgressEvent event) 
	{
		UploadStatus newStatus;
		UploadableMessage checkMessage;

		synchronized(this.mMessages)
		{
			checkMessage = this.mMessages.get(0);
		}
		newStatus = checkMessage.getUploadStatus();
		int uploadPercentage = checkMessage.getUploadPercentage();

		boolean shouldTryToSendViaXMPP = false;

		switch (event.getEventCode()) 
		{
			case ProgressEvent.STARTED_EVENT_CODE:
				newStatus = UploadStatus.STARTED;
				break;
			case ProgressEvent.COMPLETED_EVENT_CODE:
				newStatus = UploadStatus.COMPLETED;
				shouldTryToSendViaXMPP = true;
				break;
			// A failed event leaves status and percentage as they were; failure is applied by the
			// catch block in doInBackground.
			case ProgressEvent.FAILED_EVENT_CODE:
				Log.w(TAG, "got failed progress when uploading file");
				break;
			// Cancellation sets CANCELLED and then also counts the event's bytes.
			case ProgressEvent.CANCELED_EVENT_CODE:
				newStatus = UploadStatus.CANCELLED;
				// falls through to update the transferred bytes
			default:
				mTotalTransfered += event.getBytesTransfered();
				uploadPercentage = (int)(((float)mTotalTransfered/(float)mTotalByteSize)*100);
				break;
		}
		
		synchronized(mMessages)
		{
			// Messages are sent before the COMPLETED status is written to them.
			if (shouldTryToSendViaXMPP)
			{
				for (UploadableMessage message : mMessages)
				{
					if (message.sendThroughXMPPWhenUploadFinishes())
					{
						try 
						{
							if (message.isStatus())
								postStatusForMessage(message);
							else
								wm.sendChatMessageTroughtXMPP(message);
						} 
						catch (Exception e) 
						{
							Log.e(TAG,"Error sending message: "+ e);
						}
					}
					else
					{
						Log.i(TAG, "message uploaded but not sent due to sendWhenUploadFinishes being false");
					}
				}
			}

			ContentResolver cr = mContentResolver;
			for(UploadableMessage message : mMessages)
				message.setUploadStatusAndPercentage(newStatus, uploadPercentage,
						message.sendThroughXMPPWhenUploadFinishes() ? cr : null);
		}
	}
	
	/**
	 * Temporary files are deleted first. The missing-file toast takes priority over the skew
	 * toast, and the done flag is set last.
	 */
	@Override
	protected void onPostExecute(Exception e, Void r)
	{
		processFileDeletion();
		
		if (mContext != null)
		{
			if (mUploadFileNotFound)
			{
				Toast t =
					Toast.makeText(mContext, 
							mContext.getResources().getString(to.typing.R.string.chatting_upload_file_not_found), 
							Toast.LENGTH_SHORT);
				t.show();
			}
			else if (mRequestTimeTooSkewed)
			{
				Toast t =
					Toast.makeText(mContext, 
							mContext.getResources().getString(to.typing.R.string.chatting_upload_file_request_skewed), 
							Toast.LENGTH_LONG);
				t.show();
			}
		}
		
		mDidPostExecute = true;
	}

	/**
	 * Besides the processing temp file, the delete flag also removes the fixed ping temp video and
	 * camera ping photo files when they exist.
	 */
	private void processFileDeletion()
	{
		deleteTempFileIfNeeded();

		if (mDelete)
		{
			File delFileVideo = new File(Config.getPingVideoTempFile());
			if(delFileVideo.exists()){
				delFileVideo.delete();
			}
			File delFilePhoto = new File(Config.getCAMERA_PING_TEMP_FILE());
			if(delFilePhoto.exists()){
				delFilePhoto.delete();
			}
		}	
	}
	
	public void setDisableCancel(boolean disable)
	{
		this.mDisableCancel = disable;
	}

	public boolean cancelUpload (boolean force)
	{
		// force overrides the disable flag; the return value says whether a cancel was requested.
		boolean canCancel = force || !this.mDisableCancel;
		if (canCancel)
			this.cancel(true);
		
		return canCancel;
	}
	
	public UploadMessageDataTask cloneAndStart()
	{
		// The new task's constructor resets every message to PROCESSING with status NONE at 0
		// percent and reuses the same source path and delete flag; the processed temp file of this
		// task is not carried over.
		UploadMessageDataTask task = new UploadMessageDataTask(mContext, mMessages, mDelete);
		task.start(this.getParams()[0]);
		return task;
	}
	
	
	//helpers for status processing
	private String uploadImage(Bitmap thumbnail, String type)
	{
		// Writes the thumbnail as a JPEG at quality 90 into a tmpStatusThumb folder and uploads it
		// without a progress listener, using the same one-time skew retry as doInBackground. It
		// returns the URL or null, and the local file is deleted either way.
		S3FileUploader fileUploader = new S3FileUploader(App.getInstance());
		String uid = UUID.randomUUID().toString();
		String filename = "status_thumb_"+uid+".jpg";
		
		String path = Config.getPath()+"/tmpStatusThumb/";
		File fdir = new File(path);
		if(!fdir.exists()) fdir.mkdirs();
		path += filename;
		
		File f = new File(path);
		try{
			FileOutputStream fOut = new FileOutputStream(f);
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
			fOut.close();
		}catch(Exception e){
			e.printStackTrace();
			f.delete();
			return null;
		}
		
		long totalByteSize = f.length();
		
		// For a jid "a@b" the key is "a_b_", then the uid, "_", and the file name, so the uid
		// appears twice.
		String key = RegisterManager.getInstance().getAccount().getJid().replaceAll("@","_")+"_"+uid+"_"+filename;

		String url = null;
		// Local flags, so thumbnail uploads never touch the task's skew state or its toast.
		boolean requestTimeTooSkewed = false;
		boolean fixedTimeSkew = false;
		boolean retry;
		
		do
		{
			retry = false;
			try
			{
				if (requestTimeTooSkewed)
				{
					Log.i(TAG, "Will fix skew and restart upload of status thumb with total size "+totalByteSize+" to /status/thumbs/"+type+"/"+key);
					fileUploader.fixRequestSkew();
					requestTimeTooSkewed = false;
					fixedTimeSkew = true;
				}
				else
					Log.i(TAG, "Will start upload of status thumb with total size "+totalByteSize+" to /status/thumbs/"+type+"/"+key);
				
				url = fileUploader.uploadFile(f, "status/thumbs/"+type+"/"+key, null);
				
				fileUploader.waitForException();
				f.delete();
			}
			catch(Exception e)
			{
				Log.w(TAG, "failed to upload file: "+e, e);
				if (e instanceof AmazonS3Exception)
				{
					AmazonS3Exception ace = (AmazonS3Exception)e;
					if (ace.getErrorCode().contains("RequestTimeTooSkewed"))
					{
						Log.w(TAG, "Upload failed due to wrong system time");
						requestTimeTooSkewed = true;
					}
				}
				retry = requestTimeTooSkewed && !fixedTimeSkew;

				if (!retry)
				{
					f.delete();
					url = null;
				}
			}
		} while (retry);
		return url;
	}
	
	
	/**
	 * Builds a bitmap from the uploaded image or a video frame, then uploads a 150 and a 750 bound
	 * version as small and big status thumbnails. The message is saved if either upload returned a
	 * URL; a null bitmap uploads nothing.
	 */
	private void uploadAndSetStatusThumbsForMessage(Cloud9Message message)
	{
		message.setMessageStatusNeedsToApplyFilter(true);

		Bitmap origThumb = null;
		MessageType mt = message.getMessageType();
		File f;
		
		if (mUploadFile.exists()) f = mUploadFile;
		else f = new File(this.getParams()[0]);
		
		if(mt == MessageType.IMAGE)
		{
			try {
				origThumb = 
					ImageUtils.decodeBitmap(Uri.fromFile(f));
			} catch (IOException e) {
			}
		}
		else if(mt == MessageType.VIDEO)
			origThumb = 
				ThumbnailUtils.createVideoThumbnail(f.getAbsolutePath(), 2);

		if (origThumb != null) 
		{
			boolean changed = false;
			
			Bitmap thumbnail = ImageUtils.aspectFitBitmap(origThumb, 150, 150);
			String uploadLocation = uploadImage(thumbnail, "small");
			if (uploadLocation != null)
			{
				message.setMessageStatusThumbnailSmall(uploadLocation);
				changed = true;
			}
			
			thumbnail = ImageUtils.aspectFitBitmap(origThumb, 750, 750);
			uploadLocation = uploadImage(thumbnail, "big");
			if (uploadLocation != null)
			{
				message.setMessageStatusThumbnailBig(uploadLocation);
					
				// The big thumbnail is also placed in the image loader's memory and disk caches
				// under its URL, so it can be shown without downloading it.
				ImageLoader il = ImageLoader.getInstance();
				il.getMemoryCache().put(uploadLocation, thumbnail);
				DiscCacheAware dc = il.getDiscCache();
				File cacheFile = dc.get(uploadLocation);

				ImageUtils.saveBitmaponFile(thumbnail, cacheFile.getAbsolutePath());
				changed = true;
			}
			
			if (changed) message.save(mContentResolver);
		}
	}
	
	/**
	 * Thumbnails are uploaded first inside a max-priority GCD runnable; only after both uploads
	 * return is the status posted, so it carries their URLs. A retried status then has its retry
	 * flag cleared and the manager is told it finished retrying.
	 */
	private void postStatusForMessage(final Cloud9Message message)
	{		
		new GCD.GCDRunnable(GCD.GCDPriority.MAX)
		{
			@Override
			public void run()
			{
				uploadAndSetStatusThumbsForMessage(message);
				
				new AutoRunnable()
				{
					@Override
					public void run()
					{
						postStatus((Status24)message.tmpStatusRef);
						if (message.isAStatusRetry)
						{
							message.isAStatusRetry = false;
							Status24Manager.getInstance().statusFinishedRetrying((Status24)message.tmpStatusRef);
						}
					}
				};
			}
		};
	}
	
	/**
	 * A null IQ or any exception marks the status message failed through markStatusXmppFailed. On
	 * success the status records the IQ together with the processed file, or the original path if
	 * the processed file is gone.
	 */
	private void postStatus(Status24 status)
	{
		File f;

		try {
			Status24IQ iq = 
				Status24Manager.getInstance().setStatus24(
						status.getServer(), status.getMessage(), status.getStatusId(), status.getTimeToLive());

			if (iq != null)
			{
				if (mUploadFile.exists()) f = mUploadFile;
				else f = new File(this.getParams()[0]);

				status.wasPostedWithIQ(iq, f);
			}
			else
			{
				markStatusXmppFailed(status);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error posting status", e);
			
			markStatusXmppFailed(status);
		}
	}
	
	private void markStatusXmppFailed(Status24 status)
	{
		// Uses the application's resolver rather than the task's, and notifies the status table so
		// its observers refresh.
		ContentResolver cr = App.getInstance().getContentResolver();
		status.getMessage().setMessageState(MessageState.FAILED, cr);
		cr.notifyChange(Status24Contract.CONTENT_URI, null);
	}
}
