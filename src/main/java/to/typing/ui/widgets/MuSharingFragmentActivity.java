/*
 * Sends a ShareItem's video file or image to social apps. handleShare reads the stored hashtags,
 * dispatches each target name to a per-app method, then clears the hashtags and sets hasShared so
 * that the next onResume runs hasSharedOnResume. Instagram, Messenger, WhatsApp and SMS targets
 * copy or save the media to a gallery path and start ACTION_SEND intents. Facebook publishes
 * through SimpleFacebook instead, logging in first when needed and replaying the pending share
 * from the login callback using the fields that hold the file or image. Only Facebook is reported
 * to onFinishingShare from its publish callback; every other target is reported as soon as it is
 * dispatched.
 */
package to.typing.ui.widgets;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.util.Log;
import android.widget.Toast;

import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Photo;
import com.sromku.simple.fb.entities.Video;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnPublishListener;

import java.io.File;
import java.util.List;

import to.typing.Config;
import to.typing.R;
import to.typing.util.FileUtils;
import to.typing.util.ImageUtils;
import to.typing.util.ShareItem;
import to.typing.util.Utils;

public class MuSharingFragmentActivity extends C9IMFragmentActivity {
	
	private static String TAG = MuSharingFragmentActivity.class.getSimpleName(); 

	public static String EXTRA_INCLUDE_HASHTAGS_SHARING = "extra_include_hashtags_sharing";
	public enum SharingApp { WHATSAPP, FBMESSENGER, MESSAGES, INSTAGRAM, FACEBOOK, TWITTER }
	public enum SharingType { VIDEO, IMAGE }
	/**
	 * Tells the login callback which pending share to replay; FACEBOOK_LOGIN replays nothing.
	 */
	public enum FacebookSharingType { FACEBOOK_VIDEO, FACEBOOK_IMAGE, FACEBOOK_LOGIN }
	
	public static String PREFS_SHARING = "sharedpreferences_sharing";	
	public static String PREFS_SHARING_HASHTAGS = "sharedpreferences_sharing_hashtags";
	/**
	 * Request code 1301, used with startActivityForResult for the chooser-based shares; the
	 * Messenger path uses 1302 instead.
	 */
	public static int EXTRA_ON_FINISHED_SHARING_RESULT = 1300+1;
	
	private SimpleFacebook mSimpleFacebook;

	/**
	 * The file to be shared  
	 */
	private File currentFile;
	/**
	 * The image to be shared
	 */
	private Bitmap currentImage;
	/**
	 * The hash tags under which to share
	 */
	private String currentHashTags;

	/**
	 * Set by handleShare and cleared by hasSharedOnResume, so the post-share hook runs on the
	 * first resume after a share.
	 */
	private boolean hasShared = false; 
	
	@Override
	protected void onResume() {
		super.onResume();

		// Fetched again on every resume, so that onActivityResult can forward login results to an
		// instance bound to this activity.
		mSimpleFacebook = SimpleFacebook.getInstance(this);

		if(hasShared)
		{
			hasSharedOnResume();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwarding lets SimpleFacebook finish a login flow it started; the call is skipped only
		// if no instance has been fetched yet.
		if (mSimpleFacebook != null) {
			mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Fetches the instance for this activity on each call and caches it in mSimpleFacebook for
	 * onActivityResult.
	 */
	public SimpleFacebook getSimpleFacebookInstance() {
		mSimpleFacebook = SimpleFacebook.getInstance(this);
		return mSimpleFacebook;
	}

	/**
	 * Depends on mSimpleFacebook already being set by onResume or getSimpleFacebookInstance. A
	 * login started here replays no share.
	 */
	public void authenticateWithFacebookIfNeeded() {
		if(!mSimpleFacebook.isLogin())
		{
			authenticateFacebook(FacebookSharingType.FACEBOOK_LOGIN);
		}
	}

	/**
	 * Overrides should call super; otherwise hasShared stays true and the hook runs again on every
	 * resume.
	 */
	public void hasSharedOnResume()
	{
		// To be overridden
		hasShared = false;
	}

	/**
	 * The callback captures the type so that a successful login replays the share that needed it.
	 * Failure, refused permissions and exceptions are ignored, so in those cases no share follows.
	 */
	private void authenticateFacebook(final FacebookSharingType type) {
		OnLoginListener onLoginListener = new OnLoginListener() {
 			@Override
			public void onLogin() {
 				// Resume the share that required the login
 				switch(type) {
					case FACEBOOK_VIDEO:
						shareFacebookFile(currentFile, currentHashTags);
						break;
					case FACEBOOK_IMAGE:
						shareFacebookImage(currentImage, currentHashTags);
						break;
					case FACEBOOK_LOGIN:
						default:
						break;
				}
 				
			}

			@Override
			public void onNotAcceptingPermissions(Permission.Type type) {
			}

			@Override
			public void onThinking() {
			}

			@Override
			public void onException(Throwable throwable) {
			}

			@Override
			public void onFail(String reason) {				
			}
		};
		getSimpleFacebookInstance().login(onLoginListener);
	} 
	
	/**
	 * The bitmap is stored first so that a login callback can replay it. When logged in, the photo
	 * is published with the hashtags as its name, and completion is reported through
	 * onFinishingShare.
	 */
	public void shareFacebookImage(Bitmap bitmap, String hashTags) {
		currentImage = bitmap;
		if(getSimpleFacebookInstance().isLogin())
		{
			Photo photo = new Photo.Builder()
			.setImage(currentImage)
			.setName(hashTags)
			.build();
			
			OnPublishListener onPublishListener = new OnPublishListener() {

				@Override
				public void onComplete(String photoId) {
					onFinishingShare("facebook", true);
				}

			};
			getSimpleFacebookInstance().publish(photo, false, onPublishListener);
		}
		else
		{
			authenticateFacebook(FacebookSharingType.FACEBOOK_IMAGE);
		}
	}
	
	/**
	 * Same flow as shareFacebookImage, but for a video file, with the hashtags as the video
	 * description.
	 */
	public void shareFacebookFile(File file, String hashTags) {
		currentFile = file;
		if(getSimpleFacebookInstance().isLogin())
		{
			Video video = new Video.Builder()
			.setVideo(file)
			.setDescription(hashTags)
			.build();

			OnPublishListener onPublishListener = new OnPublishListener() {

				@Override
				public void onComplete(String videoId) {
					onFinishingShare("facebook", true);
				}

			};
			getSimpleFacebookInstance().publish(video, onPublishListener);
		}
		else
		{
			authenticateFacebook(FacebookSharingType.FACEBOOK_VIDEO);
		}
		
	}
	
	/**
	 * Facebook is the only target whose completion arrives later, from a publish callback, so
	 * handleShare skips reporting it.
	 */
	private boolean isShareAsync(String shareJid) {
		return shareJid.equalsIgnoreCase("facebook");
	}
	
	/**
	 * Each entry is split at '@', and only the part before it picks the app, case-insensitively;
	 * for example "whatsapp@x" goes to shareOnWhatsapp. An unknown name starts nothing but is
	 * still reported as successful. The hashtags are read once before the loop and cleared after
	 * it, so they apply to this batch only.
	 */
	public void handleShare(List<String> socialJids, ShareItem shareItem, SharingType type) {
		shareItem.setHashTags(getHashTags());
		for (String s : socialJids) {
			// With no '@' in the entry, split returns the whole string as val[0].
			String[] val	= s.split("@");
			String vs		= val[0];
			
			if (vs.equalsIgnoreCase("instagram")) {
				shareOnInstagram(shareItem, type);
			} else if (vs.equalsIgnoreCase("facebook")) {
				shareOnFacebook(shareItem, type);
			} else if (vs.equalsIgnoreCase("fbmessenger")) {
				shareOnFBMessenger(shareItem, type);
			} else if (vs.equalsIgnoreCase("whatsapp")) {
				shareOnWhatsapp(shareItem, type);
			} else if (vs.equalsIgnoreCase("twitter")) {
				shareOnTwitter(shareItem, type);
			} else if (vs.equalsIgnoreCase("sms")) { // handle SMS app as a social
				shareOnSMS(shareItem, type);
			}
			
			// Non-Facebook shares are reported as successful right after their intent is started,
			// without waiting for the other app.
			if(isShareAsync(vs) == false) {
				onFinishingShare(vs, true);
			}
		}
			
		// Clears the stored tags so that a later share does not reuse them.
		updateHashTags(null);
		
		hasShared = true;
	}
	
	/**
	 * Puts the media at a gallery path, then sends it with Instagram-specific hashtags as
	 * EXTRA_TEXT through a chooser limited to the Instagram package.
	 */
	private void shareOnInstagram(ShareItem shareItem, SharingType type) {
		switch(type) {
			case VIDEO:
				// Save the file in the Videos folder
				File file = Config.getVideoGalleryPath();
				
				// Copy the file from the original place to the Videos folder
				FileUtils.copy(shareItem.getFile(), file);
				
				Intent shareVideo = new Intent(android.content.Intent.ACTION_SEND);
				shareVideo.setType("video/*");
				shareVideo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareVideo.putExtra(android.content.Intent.EXTRA_TEXT, shareItem.getHashTags("instagram"));
				
				/* Make sure it is ONLY shared to Instagram */
				shareVideo.setPackage(Utils.INSTAGRAM);
				startActivityForResult(Intent.createChooser(shareVideo, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			case IMAGE:
				// Save the file in the Photos folder
				String imageFilename = Config.getPhotoGalleryPath().getAbsolutePath();
				Intent shareImage = new Intent(android.content.Intent.ACTION_SEND);
				shareImage.setType("image/*");
				// The bitmap must be written before the intent points at it by file URI.
				ImageUtils.saveBitmaponFile(shareItem.getImage(), imageFilename);
				shareImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilename)));
				shareImage.putExtra(android.content.Intent.EXTRA_TEXT, shareItem.getHashTags("instagram"));
				
				/* Make sure it is ONLY shared to Instagram */
				shareImage.setPackage(Utils.INSTAGRAM);
				startActivityForResult(Intent.createChooser(shareImage, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sends the media directly to the Messenger package without a chooser, adding protocol-version
	 * and application-id extras. Its result arrives under request code 1302, not
	 * EXTRA_ON_FINISHED_SHARING_RESULT.
	 */
	private void shareOnFBMessenger(ShareItem shareItem, SharingType type) {
		final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
		final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
		final int PROTOCOL_VERSION = 20150314;
		final String YOUR_APP_ID = getResources().getString(R.string.fb_app_id);
		final int SHARE_TO_MESSENGER_REQUEST_CODE = 1302;
		
		switch(type) {	
			case VIDEO:
				// Save the file in the Videos folder
				File file = Config.getVideoGalleryPath();
			
				// Copy the file from the original place to the Videos folder
				FileUtils.copy(shareItem.getFile(), file);
				
				Intent shareVideo = new Intent(android.content.Intent.ACTION_SEND);
				/* Make sure it is ONLY shared to messenger */
				shareVideo.setPackage(Utils.FBMESSENGER);
				
				shareVideo.setType("video/*");
				shareVideo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareVideo.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
				shareVideo.putExtra(EXTRA_APP_ID, YOUR_APP_ID);
				startActivityForResult(shareVideo, SHARE_TO_MESSENGER_REQUEST_CODE);
				break;
			case IMAGE:
				// Save the file in the Photos folder
				String imageFilename = Config.getPhotoGalleryPath().getAbsolutePath();
				// Writes the bitmap to the gallery path that the intent then references by file
				// URI.
				ImageUtils.saveBitmaponFile(shareItem.getImage(), imageFilename);
				Intent shareImage = new Intent(android.content.Intent.ACTION_SEND);
				/* Make sure it is ONLY shared to messenger */
				shareImage.setPackage(Utils.FBMESSENGER);
				
				shareImage.setType("image/*");
				shareImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilename)));
				shareImage.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
				shareImage.putExtra(EXTRA_APP_ID, YOUR_APP_ID);
				startActivityForResult(shareImage, SHARE_TO_MESSENGER_REQUEST_CODE);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Forwards to the SimpleFacebook publishers with Facebook-specific hashtags; the logged-out
	 * case is handled there.
	 */
	private void shareOnFacebook(ShareItem shareItem, SharingType type) {
		switch(type) {
			case VIDEO:
				shareFacebookFile(shareItem.getFile(), shareItem.getHashTags("facebook"));
				break;
			case IMAGE:
				shareFacebookImage(shareItem.getImage(), shareItem.getHashTags("facebook"));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Same steps as the Instagram path, but with no caption text, restricted to the WhatsApp
	 * package.
	 */
	private void shareOnWhatsapp(ShareItem shareItem, SharingType type) {
		switch(type) {
			case VIDEO:
				// Save the file in the Videos folder
				File file = Config.getVideoGalleryPath();
			
				// Copy the file from the original place to the Videos folder
				FileUtils.copy(shareItem.getFile(), file);
				
				Intent shareVideo = new Intent(android.content.Intent.ACTION_SEND);
				shareVideo.setType("video/*");
				shareVideo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				shareVideo.setPackage(Utils.WHATSAPP);
				
				startActivityForResult(Intent.createChooser(shareVideo, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			case IMAGE:
				// Save the file in the Photos folder
				String imageFilename = Config.getPhotoGalleryPath().getAbsolutePath();
				ImageUtils.saveBitmaponFile(shareItem.getImage(), imageFilename);
				Intent shareImage = new Intent(android.content.Intent.ACTION_SEND);
				shareImage.setType("image/*");
				shareImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilename)));
				shareImage.setPackage(Utils.WHATSAPP);
			
				startActivityForResult(Intent.createChooser(shareImage, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			default:
				break;
		}
	}
	
	/**
	 * There is no Twitter handler, so nothing is started, yet handleShare still reports the target
	 * as finished.
	 */
	private void shareOnTwitter(ShareItem shareItem, SharingType type) {
		switch(type) {
			default:
				break;
		}
	}
	
	/**
	 * From KitKat onward the default SMS app is targeted; older versions get a chooser open to any
	 * app that accepts the media type.
	 */
	private void shareOnSMS(ShareItem shareItem, SharingType type) {
		int android_build_version = Build.VERSION.SDK_INT;
		if (android_build_version >= Build.VERSION_CODES.KITKAT) {
			shareToKitKatMessagesApp(shareItem, type);
		} else {
			switch(type) {
				case VIDEO:
					// Save the file in the Videos folder
					File file = Config.getVideoGalleryPath();
				
					// Copy the file from the original place to the Videos folder
					FileUtils.copy(shareItem.getFile(), file);
					
					Intent shareVideo = new Intent(android.content.Intent.ACTION_SEND);
					shareVideo.setType("video/*");
					shareVideo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					
					startActivityForResult(Intent.createChooser(shareVideo, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
					break;
				case IMAGE:
					// Save the file in the Photos folder
					String imageFilename = Config.getPhotoGalleryPath().getAbsolutePath();
					Intent shareImage = new Intent(android.content.Intent.ACTION_SEND);
					shareImage.setType("image/*");
					ImageUtils.saveBitmaponFile(shareItem.getImage(), imageFilename);
					shareImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilename)));
					
					startActivityForResult(Intent.createChooser(shareImage, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * The lint suppression covers Telephony.Sms.getDefaultSmsPackage, which needs API 19;
	 * shareOnSMS calls this method only at KITKAT or above.
	 */
	@SuppressLint("NewApi")
	private void shareToKitKatMessagesApp(ShareItem shareItem, SharingType type) {
		// Null when no default SMS app is set, in which case the intents below are not restricted
		// to any package.
		String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(this);

		switch(type) {
			case VIDEO:
				// Save the file in the Videos folder
				File file = Config.getVideoGalleryPath();
			
				// Copy the file from the original place to the Videos folder
				FileUtils.copy(shareItem.getFile(), file);
				
				Intent shareVideo = new Intent(android.content.Intent.ACTION_SEND);
				shareVideo.setType("video/*");
				shareVideo.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				
				if (defaultSmsPackageName != null) {
					shareVideo.setPackage(defaultSmsPackageName);
				}
				startActivityForResult(Intent.createChooser(shareVideo, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			case IMAGE:
				// Save the file in the Photos folder
				String imageFilename = Config.getPhotoGalleryPath().getAbsolutePath();
				Intent shareImage = new Intent(android.content.Intent.ACTION_SEND);
				shareImage.setType("image/*");
				ImageUtils.saveBitmaponFile(shareItem.getImage(), imageFilename);
				shareImage.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFilename)));
				if (defaultSmsPackageName != null) {
					shareImage.setPackage(defaultSmsPackageName);
				}
				startActivityForResult(Intent.createChooser(shareImage, "Share to"), EXTRA_ON_FINISHED_SHARING_RESULT);
				break;
			default:
				break;
		}
	}

	/**
	 * Stores the hashtags in the sharing preferences, or clears them if the parameter is null.
	 * @param tagText The hashtags in question, or null if the stored hashtags need to be cleared
	 */
	public void updateHashTags(String tagText) {
		SharedPreferences prefs = getSharedPreferences(MuSharingFragmentActivity.PREFS_SHARING, MODE_PRIVATE);

		if (prefs != null) {
			if (tagText != null) {
				// commit writes synchronously, so a getHashTags call made right after sees the new
				// value.
				prefs.edit().putString(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS, tagText).commit();
			} else {
				// The contains check avoids committing an edit when nothing is stored.
				if (prefs.contains(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS)) {
					prefs.edit().remove(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS).commit();
				}
			}
		}
	}
	
	/**
	 * Returns an empty string instead of null when no tags are stored, so handleShare passes a
	 * non-null value to setHashTags.
	 */
	public String getHashTags() {
		SharedPreferences prefs = getSharedPreferences(MuSharingFragmentActivity.PREFS_SHARING, MODE_PRIVATE);
		
		return prefs == null ? "" : prefs.getString(MuSharingFragmentActivity.PREFS_SHARING_HASHTAGS, "");
	}

	/**
	 * Only a successful Facebook share gives feedback, as a long toast; other targets and failures
	 * produce nothing. The try/catch stops a toast error from propagating out of the publish
	 * callback that calls this method.
	 */
	public void onFinishingShare(String shareJid, boolean success) {
		if (shareJid.equalsIgnoreCase("facebook") && success == true) {
			try {
				Toast.makeText(this, getString(R.string.share_facebook_success), Toast.LENGTH_LONG).show();
			} catch (Exception ex) {
				Log.e(TAG, "Error toasting facebook share: " + ex.getLocalizedMessage());
			}
		}
	}
}
