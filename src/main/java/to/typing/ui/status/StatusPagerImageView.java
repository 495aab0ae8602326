/*
 * Displays one image status in a status pager, optionally with a song that loops while the image
 * is shown, and advances the pager when a progress timer completes. renderStatus loads the bitmap
 * in one of two ways: it decodes a file URI in a background GCD runnable, or it fetches any other
 * URI through the Universal Image Loader. It applies a GPUImage filter when the message names one,
 * and it drops results whose URI no longer matches the bound message. Once an image has loaded and
 * the view may show, a status with a song downloads and plays it, and the song's duration drives
 * the timer. Otherwise the status is marked seen and a fixed 5000 ms timer runs.
 * statusMayShowChanged and the pause, stop and resume callbacks start and tear down the player and
 * timer, and cleanup releases the player and clears the loaded state.
 */
package to.typing.ui.status;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.cyberagent.android.gpuimage.GPUImage;

import to.typing.Log;
import to.typing.R;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.UrlUtils;

public class StatusPagerImageView extends StatusPagerBaseView {
    private static final String TAG = StatusPagerImageView.class.getSimpleName();

    public StatusPagerImageView(Context context) {
        super(context);
    }

    public StatusPagerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusPagerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private RelativeLayout mPreviewHolder;
    private ImageView mImageArea;
    /**
     * Set only after a bitmap for the current message has been put on screen. It gates marking as
     * seen, the 5000 ms timer in statusMayShowChanged and song playback after a download. cleanup
     * clears it.
     */
    private boolean mLoadedImage;
    /**
     * Non-null only from the moment playMusic creates a player until shutdownMediaPlayer releases
     * it.
     */
    protected C9IMMusicMediaPlayer mMediaPlayer;
    /**
     * True once the current player reports prepared. The click handler toggles playback only after
     * this, and shutdownMediaPlayer clears it together with the player.
     */
    private boolean mPrepared;
    /**
     * Records whether the status was showing when the host paused or stopped it, so onResume can
     * show it again.
     */
    private boolean mWasShowing;

    @Override
    protected void commonInit() {
        // Do NOT init mImageArea here
        super.commonInit();
    }

    @Override
    protected ViewGroup getPreviewHolder() {
        // Returns null until loadViews has run.
        return mPreviewHolder;
    }

    @Override
    public void loadViews() {
        super.loadViews();
        mPreviewHolder = (RelativeLayout) findViewById(R.id.previewHolder);
        // The image view is looked up inside the preview holder, so it must be a descendant of
        // that holder in the layout.
        this.mImageArea = (ImageView) mPreviewHolder.findViewById(R.id.image_area);
        mPreviewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview toggles pause and resume only for a song status whose player
                // has finished preparing. Taps before then, or on statuses without a song, do
                // nothing.
                if (mSongEntry != null && mPrepared &&
                        mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else {
                        mMediaPlayer.start();
                    }
                }
            }
        });
    }

    @Override
    protected void renderStatus() {
        super.renderStatus();

        // For a song status whose audio is still downloading or not cached, the preview and any
        // caption stay invisible and a download starts with no listener. This keeps the image
        // hidden until tryDownloadAndPlayMusic or playMusic makes it visible. Screenshot and
        // failed-upload statuses skip the song entirely.
        if (mSongEntry != null && !isScreenshot() && !isFailedUpload()) {
            C9IMAudioDownloadManager adm = C9IMAudioDownloadManager.getInstance_2();
            Uri uri = Uri.parse(mSongEntry.mediaLink);
            if (adm.isDownloading(uri) || !adm.isCached(uri)) {
                mPreviewHolder.setVisibility(View.INVISIBLE);
                // The caption group is hidden only when there is caption text, so an empty
                // caption's visibility is left untouched.
                if (mTextView.length() > 0) {
                    mTextGroup.setVisibility(View.INVISIBLE);
                }
                C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(mSongEntry.mediaLink), null, null);
            } else {
                mPreviewHolder.setVisibility(View.VISIBLE);
            }
        } else {
            mPreviewHolder.setVisibility(View.VISIBLE);
        }

        ImageLoader imageLoader = ImageLoader.getInstance();
        String imagePath = mMessage.getMediaUri();

        // File URIs are decoded directly in a background runnable. Any other URI goes through the
        // shared ImageLoader.
        if (UrlUtils.isFileUrl(imagePath)) {
            // currentUri is captured so the later view step can tell whether the view has since
            // been bound to a different message.
            final String currentUri = imagePath;
            final String path = imagePath;
            // The filter name is read before the background step, so the background code never
            // reads mMessage.
            final String filter = mMessage.getMessagePingMediaFilter();
            new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {
                @Override public void run() {
                    // Converts the file: URI into a filesystem path for BitmapFactory.
                    final File file = new File(URI.create(path));
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 is requested so the decoded bitmap keeps full colour and alpha
                    // before filtering.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // decodeFile returns null if the file cannot be decoded. With no filter, that
                    // null is set on the view as an empty image and CENTER_CROP is chosen.
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    final Bitmap bitmap = applyFilterIfNeeded(bmp, filter);

                    // The view updates run in an AutoRunnable, the same wrapper the timer uses to
                    // apply progress.
                    new AutoRunnable() {
                        @Override
                        public void run() {
                            // Drops the result if mMessage became null, or the view was bound to
                            // another message, while decoding.
                            if (mMessage != null && currentUri.equals(mMessage.getMediaUri())) {
                                mLoadedImage = true;
                                mImageArea.setImageBitmap(bitmap);
                                // Landscape and square images fit inside the view, while portrait
                                // images and a null bitmap are cropped to fill it. For example,
                                // 1920x1080 gives CENTER_INSIDE and 1080x1920 gives CENTER_CROP.
                                if (bitmap != null && (bitmap.getWidth() > bitmap.getHeight() || bitmap.getWidth() == bitmap.getHeight())) {
                                    mImageArea.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                } else {
                                    mImageArea.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                // Only a status that may already show continues here. A hidden one
                                // waits for statusMayShowChanged, which will see mLoadedImage set.
                                if (mMayShow) {
                                    if (mSongEntry != null && !isScreenshot() && !isFailedUpload()) {
                                        tryDownloadAndPlayMusic();
                                    } else {
                                        markAsSeen();
                                        // An image without a song stays on screen for 5000 ms
                                        // before the timer advances the pager.
                                        startTimer(5000);
                                    }
                                }
                            }
                        }
                    };
                }
            };
        } else {
            // The image loads without a target view, so the listener sets the bitmap itself. The
            // start, failure and cancel callbacks are empty.
            imageLoader.loadImage(imagePath, ImageUtils.getMinimalImageDisplayOptions(),
                    new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {

                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap loadedImage) {
                            // The same stale-result check as the file path, using the URI the
                            // loader reports.
                            // A text or sticker status has no media URI; the loader completes it at once with none.
                            if (mMessage != null && android.text.TextUtils.equals(s, mMessage.getMediaUri())) {
                                mLoadedImage = true;
                                // The filter name is read from the message at completion time
                                // rather than captured before loading.
                                loadedImage = applyFilterIfNeeded(loadedImage);
                                mImageArea.setImageBitmap(loadedImage);
                                // Unlike the file branch, only strictly wider images use
                                // CENTER_INSIDE here, so a square image is cropped.
                                if (loadedImage != null && loadedImage.getWidth() > loadedImage.getHeight()) {
                                    mImageArea.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                } else {
                                    mImageArea.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                                if (mMayShow) {
                                    if (mSongEntry != null && !isScreenshot() && !isFailedUpload()) {
                                        tryDownloadAndPlayMusic();
                                    } else {
                                        markAsSeen();
                                        startTimer(5000);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }
                    }
            );

        }
    }

    @Override
    protected void statusMayShowChanged() {
        super.statusMayShowChanged();
        // Becoming visible restarts the progress bar from zero. It then resumes the song path, or
        // starts a fresh 5000 ms timer for a plain image that has already loaded. An image that is
        // still loading starts its own timer when it completes.
        if (mMayShow) {
            setMediaProgress(0);
            if (mSongEntry != null && !isScreenshot() && !isFailedUpload()) {
                tryDownloadAndPlayMusic();
            } else if (mLoadedImage) {
                startTimer(5000);
            }
        } else {
            // Hiding releases the player entirely and cancels the timer, so showing the status
            // again prepares the audio from the start.
            if (mMediaPlayer != null) {
                shutdownMediaPlayer();
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    private void tryDownloadAndPlayMusic() {
        // Captures the bound status so a download that finishes after the view was bound to
        // another status is ignored.
        final Status24 currStatus = mStatus;

        C9IMAudioDownloadManager adm = C9IMAudioDownloadManager.getInstance_2();
        Uri uri = Uri.parse(mSongEntry.mediaLink);

        // While the audio is missing, the progress container shows in place of the preview. If the
        // audio is already cached, the preview and caption become visible at once.
        if (adm.isDownloading(uri) || !adm.isCached(uri)) {
            mProgressContainer.setVisibility(View.VISIBLE);
            mPreviewHolder.setVisibility(View.INVISIBLE);
            if (mTextView.length() > 0) {
                mTextGroup.setVisibility(View.INVISIBLE);
            }
        } else {
            mPreviewHolder.setVisibility(View.VISIBLE);
            if (mTextView.length() > 0) {
                mTextGroup.setVisibility(View.VISIBLE);
            }
        }

        // The download is requested in both cases, and playback starts only from its success
        // callback. The last argument passes whether the status may show.
        adm.download(uri, new C9IMDownloadManagerListener() {
            @Override
            public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
                // Plays only if the view still holds the same status object, may show, and has its
                // image loaded.
                if (mStatus == currStatus && mMayShow && mLoadedImage) {
                    playMusic(cacheFile.getAbsolutePath());
                }
            }

            @Override
            public void downloadFinishedWithError(Uri uri, Cloud9Message message) {

            }

            @Override
            public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {

            }
        }, null, mMayShow);
    }

    /**
     * Replaces any existing player with a new looping one on the cached file and prepares it
     * asynchronously. When it is prepared and the view may still show, playback starts, the status
     * is marked seen, and the timer runs for the track's duration in milliseconds.
     */
    private void playMusic(final String path) {
        try {
            mProgressContainer.setVisibility(View.GONE);
            mPreviewHolder.setVisibility(View.VISIBLE);
            // Releasing first keeps at most one player per view.
            shutdownMediaPlayer();
            // Checks mMayShow again because the view may have been hidden between the download
            // finishing and this call.
            if (mMayShow) {
                mMediaPlayer = new C9IMMusicMediaPlayer();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setDataSource(path);
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mPrepared = true;
                        if (mMayShow) {
                            mp.start();
                            markAsSeen();
                            startTimer(mp.getDuration());
                        }
                    }
                });
                mMediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            // Any exception while setting up the player is logged, and the status is left without
            // music or a timer.
            Log.e(TAG, "error playing music", e);
        }
    }

    /**
     * Prepares the existing player again and starts it once ready, if the view may show. Unlike
     * playMusic, it neither marks the status seen nor starts a timer. mMediaPlayer must be
     * non-null.
     */
    public void startPlayingAfterPreparing() {
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mMayShow) {
                    mp.start();
                }
            }
        });
        mMediaPlayer.prepareAsync();
    }

    /**
     * Stops playback but keeps the player allocated. A stopped player must be prepared again
     * before it can play, which startPlayingAfterPreparing does.
     */
    public void stopMediaPlayer() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it stops, resets and releases the player and
     * clears mPrepared, so taps do nothing until a new player prepares.
     */
    public void shutdownMediaPlayer() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mPrepared = false;
        }
    }

    /**
     * Wall-clock start of the current timer, used only for statuses without a song.
     */
    private long mStartTime = 0;
    /**
     * Length in milliseconds that counts as full progress: 5000 for a plain image, or the song's
     * duration.
     */
    private long mMaxTimerDur = 0;
    private Timer mTimer = null;
    /**
     * Replaces any running timer with one that ticks every 100 ms on the Timer's own thread. Each
     * tick divides the elapsed time (no song) or the player position (song) by the duration,
     * capped at 1. For example, 2500 ms into a 5000 ms status gives 0.5. From 0.99 onward the
     * pager moves to the next status, and at exactly 1.0 the timer cancels itself.
     */
    private void startTimer(final long duration) {
        // Cancels the previous timer so only one timer ticks per view.
        if (mTimer != null) {
            mTimer.cancel();
        }

        setMediaProgress(0.0f);
        mStartTime = System.currentTimeMillis();
        mMaxTimerDur = duration;
        // Held in a final local so the task cancels its own timer even after mTimer has been
        // replaced.
        final Timer timer = new Timer();
        mTimer = timer;
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Ticks do nothing while the view is hidden or has no reader interface, but the
                // timer keeps running until it is cancelled.
                if (mReadStatusInterface != null && mMayShow) {
                    long now = System.currentTimeMillis();
                    long played = 0;
                    try {
                        // Reading the player position can throw if the player is null or released
                        // at that moment. The exception is caught, and progress falls back to 0
                        // for that tick.
                        played = Math.min(mMaxTimerDur, mSongEntry == null ? now - mStartTime : mMediaPlayer.getCurrentPosition());
                    } catch (NullPointerException | IllegalStateException npe) {
                        // continue
                    }
                    // The float casts avoid integer division, and max keeps the value
                    // non-negative.
                    final float progress = Math.max(0.0f, (float)played / (float)mMaxTimerDur);

                    // Exactly 1.0 is reached only when played was capped at the duration.
                    if (progress == 1.0f) {
                        timer.cancel();
                    }

                    new AutoRunnable() {
                        @Override
                        public void run() {
                            if (mReadStatusInterface != null) {
                                setMediaProgress(progress);
                                // A final tick at, say, 4960 of 5000 ms gives 0.992, which already
                                // advances the pager.
                                if (progress >= 0.99f) {
                                    mReadStatusInterface.goToNext();
                                }
                            }
                        }
                    };
                }
            }
        }, 0, 100); // schedule every 100 ms
    }

    /**
     * Reads the filter name from the current message, so mMessage must be non-null.
     */
    private Bitmap applyFilterIfNeeded(Bitmap bitmap) {
        String filter = mMessage.getMessagePingMediaFilter();
        return applyFilterIfNeeded(bitmap, filter);
    }

    /**
     * A null name, or "none" in any case, returns the bitmap unchanged. Otherwise GPUImage renders
     * the named filter. If GPUImage returns null, the unfiltered bitmap is kept and the failure is
     * logged.
     */
    private Bitmap applyFilterIfNeeded(Bitmap bitmap, String filter) {
        if (filter != null && !filter.equalsIgnoreCase("none")) {
            GPUImage gpi = new GPUImage(getContext());
            gpi.setImage(bitmap);
            gpi.setFilter(PingTemplate.getFilterByName(getContext(), filter));
            Bitmap tmp = gpi.getBitmapWithFilterApplied();
            if (tmp != null) {
                bitmap = tmp;
            } else {
                Log.e(TAG, "Failed to apply filter " + filter + " to status image");
            }
        }

        return bitmap;
    }

    @Override
    protected boolean canMarkAsSeen() {
        // On top of the base class's conditions, the status can be marked seen only once its image
        // has loaded.
        return mLoadedImage && super.canMarkAsSeen();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasShowing) {
            setStatusMayShow(true);
        }
    }

    @Override
    public void onPause() {
        // Remembers whether the status was showing before hiding it, so onResume restores only a
        // status that was visible.
        mWasShowing = mMayShow;
        if (mWasShowing) {
            setStatusMayShow(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // ORs with the pause value because mMayShow is already false after onPause. A plain
        // assignment would forget that the status was showing.
        mWasShowing = mWasShowing || mMayShow;
        if (mWasShowing) {
            setStatusMayShow(false);
        }
        super.onStop();
    }

    @Override
    protected void cleanup() {
        // mLoadedImage is cleared so statusMayShowChanged and a late download callback treat the
        // view as unloaded.
        shutdownMediaPlayer();
        mLoadedImage = false;
        mImageArea.setImageBitmap(null);
        mPrepared = false;
        mWasShowing = false;
        super.cleanup();
    }
}
