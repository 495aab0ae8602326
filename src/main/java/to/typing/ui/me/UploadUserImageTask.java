/*
 * Uploads a user photo file to S3 in the background, then either reports success directly or
 * starts an UpdateUserProfileTask that saves the uploaded path as the user's photo. Before the
 * upload the image is shrunk if either side exceeds five times 256 pixels, or re-encoded as JPEG
 * if it is not square. Failure is tracked in mUploadFailed, which is set by a caught exception, an
 * S3 failure progress event, or cancellation. A RequestTimeTooSkewed error triggers one clock-skew
 * fix and one retry. An optional progress dialog is shown while the task runs.
 */
package to.typing.ui.me;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.core.S3FileUploader;
import to.typing.ui.me.UpdateUserProfileTask.UpdateUserProfileListenner;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.ImageUtils;

public class UploadUserImageTask extends C9IMAsyncTask<File, Void, Void> implements ProgressListener
{
	private static final String TAG = UploadUserImageTask.class.getSimpleName();

	private Context mContext = null;
	private TypingService mService = null;
	private ProgressDialog mProgress = null;
	private UpdateUserProfileListenner mListener = null;
	/**
	 * Set when S3 rejects the request for clock skew; together with mFixedTimeSkew it limits the
	 * skew fix to a single retry.
	 */
	private boolean mRequestTimeTooSkewed = false;
	private boolean mUploadFailed = false;
	private String mS3FilePath = null;
	private boolean mFixedTimeSkew = false;
	private boolean mJustUpload = false;
	private File mUploadedFile = null;

	// the max size of image when user upload the profileImage
	public static final int MAX_UPLOAD_USERIMAGE_WIDTH = 256;
	public static final int MAX_UPLOAD_USERIMAGE_HEIGHT = 256;

	/**
	 * When justUpload is true, the listener's onSuccess is called right after the upload and the
	 * profile is not updated.
	 */
	public UploadUserImageTask(Context context, TypingService service, ProgressDialog progress, UpdateUserProfileListenner listener, boolean justUpload)
	{
		mContext = context;
		mProgress = progress;
		mListener = listener;
		mService = service;
		mJustUpload = justUpload;

		this.setTaskName("UploadUserImageTask");
	}

	public UploadUserImageTask(Context context, TypingService service, ProgressDialog progress, UpdateUserProfileListenner listener)
	{
		this(context, service, progress, listener, false);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		if (mProgress != null)
			mProgress.show();
	}

	@Override
	protected Void doInBackground()
	{
		// The file to upload is the first parameter the task was run with.
		File file = getParams()[0];
		String filename = file.getAbsolutePath();

		S3FileUploader uploadImage = new S3FileUploader(mContext);
		boolean exWhenUploading;
		do
		{
			exWhenUploading = false;
			try
			{
				// filename is reassigned here, so a retry checks the path produced by the first
				// pass.
				filename = checkForImageSizeLimits(filename);
				File uploadFile = new File(filename);

				if (mRequestTimeTooSkewed)
				{
					Log.i(TAG, "Will fix skew and restart upload of file " + filename);
					uploadImage.fixRequestSkew();
					mRequestTimeTooSkewed = false;
					mFixedTimeSkew = true;
				}
				else
				{
					Log.i(TAG, "Will start upload of file " + filename);
				}
				// Reset on each attempt so that a failure event from an earlier attempt does not
				// carry over.
				mUploadFailed = false;		
				mUploadedFile = uploadFile;
				mS3FilePath = uploadImage.uploadFile(uploadFile, "user_photo", this);
				// Any exception thrown by uploadFile or waitForException is handled by the catch
				// below.
				uploadImage.waitForException();

			}
			catch (Exception e)
			{
				Log.e(TAG, "error uploading user photo from file " + filename, e);
				if (e instanceof AmazonS3Exception)
				{
					AmazonS3Exception ace = (AmazonS3Exception) e;
					if (ace.getErrorCode().contains("RequestTimeTooSkewed"))
					{
						Log.w(TAG, "Upload failed due to wrong system time");
						mRequestTimeTooSkewed = true;
					}
				}
				exWhenUploading = true;		
			}
			// Retry once after fixing the clock skew; otherwise an exception means failure
			if ((exWhenUploading) && (mRequestTimeTooSkewed) && (!mFixedTimeSkew))
			{
				// Example: the first attempt throws RequestTimeTooSkewed, so the skew flag is
				// true, mFixedTimeSkew is false, and the loop repeats. The second pass fixes the
				// skew and sets mFixedTimeSkew, so any further exception ends the loop with
				// mUploadFailed set to true.
				exWhenUploading = true;
			}
			else
			{
				if(exWhenUploading){
					mUploadFailed = true;
				}
				// Clearing the flag ends the loop after every pass except a first clock-skew
				// failure.
				exWhenUploading = false;
			}
		} while( exWhenUploading);
		return null;
	}

	/**
	 * Returns the path to upload: a downscaled copy when either side exceeds 1280 pixels (5 ×
	 * 256), a re-encoded JPEG copy when the image is not square, and otherwise the input path. For
	 * example, 2000×1500 is decoded with a 1280 by 1280 bound, 1000×800 is only re-encoded, and
	 * 1000×1000 is returned as is. Any exception returns the path as it stands at that point.
	 */
	private String checkForImageSizeLimits(String imageFilePath)
	{
		try
		{
			// Newly formatted file
			String formattedPath = null;

			Uri uri = Uri.fromFile(new File(imageFilePath));
			ImageSize currentSize = ImageUtils.getImageSize(uri);

			if ((currentSize.getWidth() > MAX_UPLOAD_USERIMAGE_WIDTH * 5) 
					|| (currentSize.getHeight() > MAX_UPLOAD_USERIMAGE_HEIGHT * 5))
			{
				Bitmap bmp = ImageUtils.decodeAspectFitBitmap(uri, MAX_UPLOAD_USERIMAGE_WIDTH * 5, MAX_UPLOAD_USERIMAGE_HEIGHT * 5);
				formattedPath = writeImageToDisk(bmp);
				boolean success = false;
				if(formattedPath != null){
					success = true;
					bmp.recycle();
				} else {
					// If the first write fails, the bitmap is written once more to a new
					// timestamped path, and that compress result decides whether the copy is used.
					formattedPath = Config.getFilePath(new Date().getTime() + ".jpg");
					FileOutputStream fos = new FileOutputStream(formattedPath);
					success = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					// Clear references to Bitmap and recycle it
					bmp.recycle();
					bmp = null;
					fos.flush();
					fos.close();
				}

				// If resizing worked, use resized image
				if (success)
				{
					imageFilePath = formattedPath;
				}
				
			}
			else if (currentSize.getWidth() != currentSize.getHeight()){
				formattedPath = writeImageToDisk(ImageUtils.decodeBitmap(uri));
				if (formattedPath != null)
				{
					imageFilePath = formattedPath;
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(TAG, "error checking limits size of user image", ex);
		}
		return imageFilePath;
	}

	private String writeImageToDisk(Bitmap bmp)
	{
		try
		{
			// Files are named by the current time in milliseconds under Config's file path; the
			// method returns null when compress reports failure or any exception occurs.
			String absolutePath = Config.getFilePath(new Date().getTime() + ".jpg");
			FileOutputStream fos = new FileOutputStream(absolutePath);
			boolean success = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			if (success)
			{
				return absolutePath;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error writingImageToDisk image", e);
		}

		return null;
	}

	// Not currently used: pads the image to a square on a black background
	private String squareTheImage(Bitmap bmp)
	{
		try
		{
			// Example: a 300×200 bitmap is drawn onto a 300×300 black canvas at offset (0, 50).
			int dim = Math.max(bmp.getWidth(), bmp.getHeight());
			Bitmap dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBmp);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bmp, (dim - bmp.getWidth()) / 2, (dim - bmp.getHeight()) / 2, null);

			String absolutePath = Config.getFilePath(new Date().getTime() + ".jpg");
			FileOutputStream fos = new FileOutputStream(absolutePath);
			boolean success = dstBmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			dstBmp.recycle();
			dstBmp = null;
			fos.flush();
			fos.close();

			if (success)
			{
				return absolutePath;
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error squaring image", e);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Exception exception, Void result)
	{
		if (mProgress != null)
			mProgress.dismiss();
		
		// A cancelled task, or one that ended with an exception, counts as a failed upload.
		if (this.isCancelled() || exception != null)
		{
			mUploadFailed = true;
		}

		if (mUploadFailed)
		{
			if (mContext != null)
			{
				// The clock-skew message is shown when the last recorded S3 error was a clock-skew
				// error; every other failure gets the generic message.
				if (mRequestTimeTooSkewed)
				{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.chatting_upload_file_request_skewed), Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(mContext, R.string.we_cannot_update_your_profile_right_now, Toast.LENGTH_SHORT).show();
				}
			}
			mListener.onFailure();
		}
		else
		{
			if(mJustUpload){
				mListener.onSuccess();
			} else {
				// The profile update reuses the same listener, so the caller hears success or
				// failure only after the profile has been saved.
				UpdateUserProfileTask task = new UpdateUserProfileTask(mContext,mService,mListener); 
				task.setPhoto(mS3FilePath);
				task.start();
			}
		}
	}

	@Override
	public void progressChanged(ProgressEvent event)
	{
		// Called by the S3 uploader during transfer; a failed event marks the upload failed even
		// when no exception reaches doInBackground.
		if (event.getEventCode() == ProgressEvent.FAILED_EVENT_CODE)
		{
			mUploadFailed = true;
		}
	}
	
	/**
	 * Null until an upload call has returned a path.
	 */
	public String getUploadUrl(){
		return mS3FilePath;
	}

	public File getUploadedFile(){
		return mUploadedFile;
	}

}
