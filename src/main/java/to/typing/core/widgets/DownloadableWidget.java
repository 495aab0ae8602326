/*
 * Fetches the media of incoming image and video messages and records the outcome in each message's
 * state. runImageLoader starts a Universal Image Loader request on the main thread and may apply a
 * GPUImage filter named by the message. It then writes the bitmap to a file, encrypting it for
 * pings, and marks the message DELIVERED_TO_USER, or FAILED on failure or cancellation. Videos go
 * to C9IMVideoDownloadManager with this widget as listener, and those callbacks use
 * lastContentResolver.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EncryptUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;

public abstract class DownloadableWidget extends Widget implements
		C9IMDownloadManagerListener {
	public static final String TAG = DownloadableWidget.class.getSimpleName();

	/**
	 * Overwritten on every downloadChatMessage call and shared by all callbacks and retries. A
	 * callback therefore uses the resolver of the latest download request, not necessarily the one
	 * for its own message.
	 */
	ContentResolver lastContentResolver = null;

	public static void runImageLoader(final Cloud9Message msg,
			final ContentResolver cr) {
		// Posting to the main looper starts the loader request on the UI thread whatever thread
		// calls this, and the method returns before loading begins.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				final DisplayImageOptions imageDisplayOptions = ImageUtils
						.getMinimalImageDisplayOptions();

				ImageLoadingListener mImageLoadingListener = new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						Log.d("LoadingImage", "Loading Started for imageUri "
								+ imageUri);
						// Every outcome follows the same steps: set the state, save, then let
						// WidgetManager refresh the chat if needed.
						msg.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
						msg.save(cr);

						WidgetManager wm = WidgetManager.getInstance();
						wm.updateIfNeeded(msg, cr);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						Log.d("LoadingImage", "Loading Failed for imageUri "
								+ imageUri);
						msg.setMessageState(Cloud9Message.MessageState.FAILED, cr);
						msg.save(cr);

						WidgetManager wm = WidgetManager.getInstance();
						wm.updateIfNeeded(msg, cr);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						applyFilterToImage(msg, cr, imageUri, loadedImage);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						Log.d("LoadingImage", "Loading Cancelled for imageUri "
								+ imageUri);
						msg.setMessageState(Cloud9Message.MessageState.FAILED, cr);
						msg.save(cr);

						WidgetManager wm = WidgetManager.getInstance();
						wm.updateIfNeeded(msg, cr);
					}

					public void applyFilterToImage(final Cloud9Message msg,
							final ContentResolver cr, final String imageUri,
							final Bitmap loadedImage) {
						// A filter name of "none", in any letter case, skips filtering. Any other
						// name is looked up and applied asynchronously.
						if (msg.getMessagePingMediaFilter().equalsIgnoreCase(
								"none")) {
							onLoadingImageComplete(msg, cr, imageUri,
									loadedImage);
						} else {
							try {
								List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
								filters.add(PingTemplate.getFilterByName(App
										.getInstance().getApplicationContext(),
										msg.getMessagePingMediaFilter()));

								GPUImage.getBitmapForMultipleFilters(
										loadedImage, filters,
										new GPUImage.ResponseListener<Bitmap>() {
											@Override
											public void response(Bitmap item) {
												// A null result keeps the unfiltered bitmap and
												// leaves the filter name on the message. On success
												// the filter is removed from the message.
												if (item != null) {
													msg.removeMessagePingMediaFilter();
												}
												onLoadingImageComplete(
														msg,
														cr,
														imageUri,
														item == null ? loadedImage
																: item);
											}
										});
							} catch (Exception e) {
								// Any exception from the lookup or the filtering falls back to
								// saving the unfiltered image, so the message still reaches
								// DELIVERED_TO_USER.
								Log.e(TAG, "Error applying filter "
										+ msg.getMessagePingMediaFilter()
										+ " to msg: " + msg.getPacketID());
								onLoadingImageComplete(msg, cr, imageUri,
										loadedImage);
							}
						}
					}

					public void onLoadingImageComplete(Cloud9Message msg,
							ContentResolver cr, String imageUri,
							Bitmap loadedImage) {

						// The file name comes from the media URI and is placed under Config's file
						// path. For pings that file is passed to encryptFile with the same name
						// and the packet ID, and then the plain temp file is deleted.
						String tempPath = Config.getFilePath(EncryptUtils
								.getFileNameFromUri(msg.getMediaUri()));
						File tempFile = new File(tempPath);
						ImageUtils.saveBitmaponFile(loadedImage, tempPath);

						if (msg.isPing()) {
							EncryptUtils.encryptFile(
									new File(tempPath),
									EncryptUtils.getFileNameFromUri(msg
											.getMediaUri()), msg.getPacketID());

							if (tempFile.exists()) {
								tempFile.delete();
							}
						}

						Log.d("LoadingImage", "Loading complete for imageUri "
								+ imageUri);

						msg.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, cr);
						msg.save(cr);

						WidgetManager wm = WidgetManager.getInstance();
						wm.updateIfNeeded(msg, cr);
					}
				};

				ImageLoader.getInstance().loadImage(msg.getMediaUri(),
						imageDisplayOptions, mImageLoadingListener);
			}
		});

	}

	@Override
	public void receivedChatMessage(ContentResolver cr, Cloud9Message message) {
		// Images are only marked PROCESSING here; runImageLoader saves them once loading starts.
		// Videos are saved now as well.
		if (message.getMessageType() == Cloud9Message.MessageType.IMAGE) {
			message.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
		}

		if (message.getMessageType() == Cloud9Message.MessageType.VIDEO) {
			message.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
			message.save(cr);
		}
		
		this.downloadChatMessage(cr, message);
	}

	public void downloadChatMessage(ContentResolver cr, Cloud9Message message) {
		this.downloadChatMessage(cr, message, false);
	}

	public void downloadChatMessage(ContentResolver cr, Cloud9Message message,
			boolean highPriority) {
		lastContentResolver = cr;

		if (message.getMessageType() == Cloud9Message.MessageType.IMAGE) {
			runImageLoader(message, cr);
		}

		if (message.getMessageType() == Cloud9Message.MessageType.VIDEO) {
			C9IMVideoDownloadManager mVideoDownloadManager = C9IMVideoDownloadManager.getInstance_2();
			// Caching is off when sender and recipient are equal, for example a message sent to
			// oneself.
			boolean shouldCache = !message.getFrom().equals(message.getTo());
			mVideoDownloadManager.download(Uri.parse(message.getMediaUri()),
					this, message, shouldCache, highPriority);
		}
	}

	@Override
	public void downloadFinishedWithSuccess(Uri uri, File cacheFile,
			Cloud9Message message) {
		// For pings the cache file is passed to encryptFile with the media file name and packet
		// ID, and is then deleted.
		if (message.isPing()) {
			EncryptUtils.encryptFile(cacheFile,
					EncryptUtils.getFileNameFromUri(message.getMediaUri()),
					message.getPacketID());

			cacheFile.delete();
		}
		
		Log.d("ProfilingCamera", "Foi entregue o estado :" + message.getMessageState());
		message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER,
				lastContentResolver);
		WidgetManager wm = WidgetManager.getInstance();
		wm.updateIfNeeded(message, lastContentResolver);

		message.save(lastContentResolver);
	}

	@Override
	public void downloadFinishedWithError(Uri uri, final Cloud9Message message) {
		String key = "DownloadFailed";
		// The retry count lives in local param "DownloadFailed" and defaults to "0". Counts 0, 1
		// and 2 each schedule a retry, giving four attempts in all. The fourth failure resets the
		// count and marks the message FAILED.
		String valueString = message.getLocalParam(key, "0");

		int value = Integer.valueOf(valueString);

		// Retry up to three times, two seconds apart
		if (value < 3) {
			message.setLocalParam(key, String.valueOf(value + 1));

			// A retry calls the two-argument downloadChatMessage, so it runs with normal priority
			// even if the first request was high priority.
			new Handler().postDelayed(new Runnable() {
				final Cloud9Message newMessage = message;

				@Override
				public void run() {
					downloadChatMessage(lastContentResolver, newMessage);
				}
			}, 2 * 1000);
		} else {
			// Resetting the count lets any later download of this message begin its retries
			// afresh.
			message.setLocalParam(key, "0");
			message.setMessageState(Cloud9Message.MessageState.FAILED, lastContentResolver);
			message.save(lastContentResolver);
		}
	}

	@Override
	public void downloadDidHaveProgress(Uri uri, Integer progress,
			Cloud9Message message) {
		Log.d("Downloading", "Have Progress");
	}

}
