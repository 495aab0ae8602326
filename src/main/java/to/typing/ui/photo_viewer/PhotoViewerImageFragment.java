/*
 * Shows one image message in a zoomable view: the cached thumbnail is decoded on a background task
 * and shown first, then Universal Image Loader replaces it with the full image. The message comes
 * from one of the setMessage overloads before the fragment is created and is kept across
 * recreation through the instance state bundle. When the host sets mCanSend, a send menu item is
 * added that stays disabled until the full image has loaded, and choosing it returns the message
 * to the calling activity. onCreateView must bind the views before onActivityCreated starts the
 * load, and onDestroyView and onDestroy cancel the work.
 */
package to.typing.ui.photo_viewer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;

import to.typing.Log;
import to.typing.R;
import to.typing.core.widgets.BingMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.StickerMessage;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.ImageUtils;

public class PhotoViewerImageFragment extends Fragment {
	protected static final String TAG = PhotoViewerImageFragment.class.getName();
	protected BingMessage mBingMessage;
	protected GalleryMessage mGalleryMessage;
	protected StickerMessage mStickerMessage;
	/**
	 * Set only in onLoadingComplete for the full image, and only when mCanSend is true; a
	 * thumbnail alone never sets it.
	 */
	public boolean misThumbOrImageDownloaded;
	/**
	 * Read in onCreateOptionsMenu, so the host must set it before the menu is created; it is not
	 * saved in the instance state.
	 */
	public boolean mCanSend;
	private FragmentActivity mActivity;
    private C9IMAsyncTask<Void, Void, Bitmap> mLoadTask = null;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mDisplayOptions;
	public ImageViewTouch mImageView;
	private ProgressBar mProgressBar;
	public ImageViewTouch.OnImageViewTouchSingleTapListener mImageViewTouchSingleTapListener;
    /**
     * A Handler built with no arguments uses the looper of the thread that constructs the
     * fragment, and the retry runnable touches the menu item on that thread.
     */
    Handler mHandler = new Handler();

    // Retries until the send menu item exists, then enables it once the image is downloaded
    Runnable mSetSendMenuItemEnabled = new Runnable() {
        @Override
        public void run() {
            // This is posted only when mCanSend is true, so in practice it waits only on
            // mSendItem, checking every 300 ms until the item exists or onDestroy removes it.
            if (mCanSend && mSendItem != null) {
                mSendItem.setEnabled(misThumbOrImageDownloaded);
            } else {
                mHandler.postDelayed(mSetSendMenuItemEnabled, 300);
            }
        }
    };

    private MenuItem mSendItem;

    /**
     * onOptionsItemSelected matches the item by reference, not by this id.
     */
    private static final int SEND_MENU = 0;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mImageLoader = ImageLoader.getInstance();
        mDisplayOptions = ImageUtils.getMinimalImageDisplayOptions();

        setHasOptionsMenu(true);

        // Only the messages are restored; mCanSend and the downloaded flag start false again after
        // recreation.
        if (savedInstanceState != null) {
            mBingMessage = savedInstanceState.getParcelable("mBingMessage");
            mGalleryMessage = savedInstanceState.getParcelable("mGalleryMessage");
            mStickerMessage = savedInstanceState.getParcelable("mStickerMessage");
        }
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // a picker's caller (can_send) gets the shown image back, once it has loaded
        if (mCanSend) {
            mSendItem = menu.add(Menu.NONE, SEND_MENU, Menu.NONE, R.string.media_send);
            // When the menu is rebuilt after the image has already loaded, the item comes back
            // enabled at once.
            mSendItem.setEnabled(misThumbOrImageDownloaded);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != mSendItem)
            return super.onOptionsItemSelected(item);
        // mActivity is set in onResume, so this relies on the menu only being usable while the
        // fragment is resumed.
        mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra(PhotoViewer.EXTRA_RESULT_MESSAGE, (Parcelable) getImageMessage()));
        mActivity.finish();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity = getActivity();
    }

    @Override
	public void onDestroy() {
        // Removes the pending retry so it cannot touch the menu after destruction.
        mHandler.removeCallbacks(mSetSendMenuItemEnabled);
        if(mLoadTask != null) {
            mLoadTask.cancel(true);
            mLoadTask = null;
        }

		mBingMessage = null;
		mGalleryMessage = null;
        mStickerMessage = null;
        mImageViewTouchSingleTapListener = null;
        // The display task is cancelled before the view is dropped so the loader does not deliver
        // a bitmap into it; clearing the bitmap releases the reference the view holds.
        ImageLoader.getInstance().cancelDisplayTask(mImageView);
        mImageView.setImageBitmap(null);
        mImageView = null;

		super.onDestroy();
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays visible until one of the loader's callbacks hides it.
        mProgressBar.setVisibility(View.VISIBLE);

        mLoadTask = new C9IMAsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground() {
                // Returns null when the message has no thumbnail URI, the thumbnail is not cached,
                // or decoding fails; the view then shows nothing until the full image arrives.
                return isCancelled()? null : getUILThumbImage();
            }

            @Override
            protected void onPostExecute(Exception e, Bitmap result) {
                // Skips the work when onDestroyView cancelled the task or onDestroy already
                // cleared the view.
                if (!isCancelled() && mImageView != null) {
                    mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

                    // Show the thumbnail while the full image loads
                    mImageView.setImageBitmap(result);

                    mImageView.setSingleTapListener(mImageViewTouchSingleTapListener);

                    mImageLoader.displayImage(getImageMessage().getMediaUri(), mImageView, mDisplayOptions, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            Log.w(TAG, "failed to load image:" + imageUri + " reason:" + failReason);
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mProgressBar.setVisibility(View.INVISIBLE);

                            if (mCanSend) {
                                misThumbOrImageDownloaded = true;

                                if (mSendItem != null) {
                                    mSendItem.setEnabled(true);
                                } else {
                                    Log.w(TAG, "mSendItem not created will wait a while");
                                    mHandler.postDelayed(mSetSendMenuItemEnabled, 300);
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            mProgressBar.setVisibility(View.INVISIBLE);
                        }
                    });

                    // Cleared only after delivery, so a later cancel in onDestroyView or onDestroy
                    // has nothing to act on.
                    mLoadTask = null;
                }
            }
        };

        mLoadTask.setTaskName("PhotoViewerLoadTask");
        mLoadTask.start();
    }

	protected Cloud9Message getImageMessage() {
		// Priority is bing, then gallery, then sticker. With all three null this returns null, and
		// callers dereference it without checking, so a setMessage call is a precondition.
		return mBingMessage != null ? mBingMessage : (mGalleryMessage != null ? mGalleryMessage : mStickerMessage);
	}

	public boolean uilImageExists() {
        DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
        // The returned File is used without a null check; this reports whether the full image's
        // cached file exists.
        File img = cache.get(getImageMessage().getMediaUri());
        return img.exists();
    }

    /**
     * If the full image is not cached and the message has no thumbnail URI, this returns null; if
     * a thumbnail URI exists, the returned File may still not exist on disc.
     */
    public File getUILThumbOrImageFile() {
        File ret = getUILImageFile();

        // The thumbnail is used when the full image's file is not in the cache.
        if (ret == null || !ret.exists()) {
            ret = getUILThumbFile();
        }

        return ret;
    }

    public File getUILImageFile() {
        DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
        return cache.get(getImageMessage().getMediaUri());
    }

    /**
     * Null only when the message has no thumbnail URI; otherwise the cache's File, which may not
     * exist.
     */
    public File getUILThumbFile() {
        String thumb = getImageMessage().getThumbnailUri();
        File img = null;

        if (thumb != null) {
            DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
            img = cache.get(getImageMessage().getThumbnailUri());
        }

        return img;
    }

	public Bitmap getUILImage() {
        DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
        File img = cache.get(getImageMessage().getMediaUri());

        // A file that is not cached or cannot be decoded gives null rather than an exception; on
        // OutOfMemoryError a garbage collection is requested before returning null.
        if (img.exists()) {
            try {
                return ImageUtils.decodeBitmap(Uri.fromFile(img));
            } catch (OutOfMemoryError e) {
                // Ignore, image will display as null.
                System.gc();
            } catch (IOException e) {
                // Ignore, image will display as null.
            }
        }

        return null;
	}

    public boolean uilThumbExists() {
        String thumb = getImageMessage().getThumbnailUri();
        boolean ret = false;

        // No thumbnail URI counts as no cached thumbnail.
        if (thumb != null) {
            DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
            File img = cache.get(thumb);
            ret = img.exists();
        }

        return ret;
    }

    /**
     * Runs on the background load task from onActivityCreated, so it does disc reads and decoding
     * off the main thread.
     */
    public Bitmap getUILThumbImage() {
        String thumb = getImageMessage().getThumbnailUri();

        if (thumb != null) {
            DiscCacheAware cache = ImageLoader.getInstance().getDiscCache();
            File img = cache.get(thumb);

            if (img.exists()) {
                try {
                    return ImageUtils.decodeBitmap(Uri.fromFile(img));
                } catch (OutOfMemoryError e) {
                    // Ignore, image will display as null.
                    System.gc();
                } catch (IOException e) {
                    // Ignore, image will display as null.
                }
            }
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is not attached here; the fragment manager adds it to the container.
        View v = inflater.inflate(R.layout.fragment_photo_viewer_image, container, false);

        mImageView = (ImageViewTouch) v.findViewById(R.id.image_view);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progress_bar);

        return v;
    }

    /**
     * Each overload sets only its own field, so once a bing message is set a gallery or sticker
     * message set later is never shown, because getImageMessage prefers the bing message.
     */
    public void setMessage(BingMessage bingMessage) {
        mBingMessage = bingMessage;
    }

    public void setMessage(GalleryMessage galleryMessage) {
        mGalleryMessage = galleryMessage;
    }

    public void setMessage(StickerMessage stickerMessage) { mStickerMessage = stickerMessage; }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Null messages are stored as null and come back as null in onCreate.
        outState.putParcelable("mBingMessage", mBingMessage);
        outState.putParcelable("mGalleryMessage", mGalleryMessage);
        outState.putParcelable("mStickerMessage", mStickerMessage);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The task is cancelled but the field is kept, so onDestroy cancels it again and then
        // clears it.
        if(mLoadTask != null) {
            mLoadTask.cancel(true);
        }

        super.onDestroyView();
    }
}
