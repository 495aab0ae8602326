/*
 * Displays one video status in a status pager, playing a locally cached copy of the video and
 * advancing the pager when playback reaches its end. renderStatus plays at once if the cache file
 * exists; otherwise it downloads the video and requests it again after each error.
 * playVideoIfMayShow configures the player the first time, and on later calls rewinds and restarts
 * it. The prepared callback starts playback, marks the status seen and starts a 100 ms progress
 * timer based on the video's duration. Visibility changes and lifecycle callbacks stop playback
 * and the timer, and cleanup resets every flag so the next status configures the player afresh.
 */
package to.typing.ui.status;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import to.typing.Config;
import to.typing.R;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.widgets.PingZoomedMusicViewHolder;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EncryptUtils;
import to.typing.util.MUVideoPlayerView;

public class StatusPagerVideoView extends StatusPagerBaseView {

    private static final String TAG = StatusPagerVideoView.class.getSimpleName();

    public StatusPagerVideoView(Context context) {
        super(context);
    }

    public StatusPagerVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatusPagerVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private PingZoomedMusicViewHolder mPreviewHolder;
    /**
     * True once the current message's video file is in the cache. It is required before playback
     * is attempted and before the status counts as seen.
     */
    private boolean mVideoLoaded;
    private MUVideoPlayerView mVideoArea;
    private boolean mWasShowing;
    /**
     * True after the video path and prepared listener have been set on the player; later plays
     * only rewind and restart.
     */
    private boolean mDidSetVideoPlayer;
    /**
     * True from setting the video path until its prepared callback, so repeated calls do not
     * configure the player twice.
     */
    private boolean mPreparing;
    private boolean mPrepared;

    @Override
    protected void commonInit() {
        super.commonInit();
    }

    @Override
    protected ViewGroup getPreviewHolder() {
        return mPreviewHolder;
    }

    @Override
    public void loadViews() {
        super.loadViews();
        mPreviewHolder = (PingZoomedMusicViewHolder) findViewById(R.id.previewHolder);
        mVideoArea = (MUVideoPlayerView) findViewById(R.id.video_area);
        mPreviewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until the first prepare completes.
                if (mPrepared) {
                    if (mVideoArea.isPlaying()) {
                        mVideoArea.pause();
                    } else {
                        mVideoArea.start();
                    }
                }
            }
        });
    }

    @Override
    protected void renderStatus() {
        super.renderStatus();
        final String videoUri = mMessage.getMediaUri();
        // The cache file name is derived from the URI, and playVideoIfMayShow derives the same
        // path, so the two derivations must stay in step.
        File cacheFile = new File(Config.getFilePath(EncryptUtils.getFileNameFromUri(videoUri)));
        if (cacheFile.exists()) {
            mVideoLoaded = true;
            // Called even if the view may not show yet. In that case the player is configured and
            // the timer starts, but playback does not.
            playVideoIfMayShow();
        } else {
            final String suri = videoUri;
            C9IMVideoDownloadManager.getInstance_2().download(Uri.parse(videoUri), new C9IMDownloadManagerListener() {
                @Override
                public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
                    // The result is ignored if the view was rebound to another video. A hidden view
                    // only records the file; statusMayShowChanged plays it once shown.
                    if (mMessage != null && suri.equals(mMessage.getMediaUri())) {
                        mVideoLoaded = true;
                        if (mMayShow) {
                            playVideoIfMayShow();
                        }
                    }
                }

                @Override
                public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
                    // Each error requests the same download again with this listener and message.
                    C9IMVideoDownloadManager.getInstance_2().download(uri, this, message);
                }

                @Override
                public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {

                }
            }, mMessage, false, true);
        }
    }

    @Override
    protected void statusMayShowChanged() {
        super.statusMayShowChanged();
        // Showing resets progress and plays or restarts a loaded video. Hiding stops playback and
        // cancels the timer.
        if (mMayShow) {
            setMediaProgress(0);
            if (mVideoArea != null) {
                playVideoIfMayShow();
            }
        } else {
            if (mVideoArea != null) {
                mVideoArea.stopPlayback();
            }
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    private long mMaxTimerDur = 0;
    private Timer mTimer = null;
    /**
     * Every 100 ms, progress is the position divided by the duration, capped at 1. For example,
     * 3000 ms into a 12000 ms video gives 0.25. Once the player has stopped and progress is at
     * least 0.99, progress is rounded to 1.0, which cancels the timer and advances the pager.
     */
    private void startTimer(final long duration) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        setMediaProgress(0.0f);
        mMaxTimerDur = duration;
        final Timer timer = new Timer();
        mTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (mReadStatusInterface != null && mMayShow) {
                    // min is applied before dividing, so a position past the duration still gives
                    // at most 1.
                    float tmpProgress = Math.max(0.0f, Math.min(mMaxTimerDur, mVideoArea.getCurrentPosition()) / (float)mMaxTimerDur);
                    if (!mVideoArea.isPlaying()) {
                        if (tmpProgress >= 0.99f) {
                            tmpProgress = 1.0f;
                        }
                    }
                    final float progress = tmpProgress;

                    if (progress == 1.0f) {
                        timer.cancel();
                    }

                    new AutoRunnable() {
                        @Override
                        public void run() {
                            if (mReadStatusInterface != null) {
                                setMediaProgress(progress);
                                if (progress == 1.0f) {
                                    mReadStatusInterface.goToNext();
                                }
                            }
                        }
                    };
                }
            }
        }, 0, 100); // schedule every 100 ms
    }

    private void playVideoIfMayShow() {
        if (mVideoLoaded && !mPreparing) {
            if (mDidSetVideoPlayer) {
                mVideoArea.seekToStart();
                mVideoArea.start();
                // Reuses the duration from the first prepare, since a restart triggers no new
                // prepare callback.
                startTimer(mMaxTimerDur);
            } else {
                final String videoUri = mMessage.getMediaUri();
                final String videoPath = Config.getFilePath(EncryptUtils.getFileNameFromUri(videoUri));

                mVideoArea.setVideoPath(videoPath);
                // Focus is requested only for a visible status.
                if (mMayShow) {
                    mVideoArea.requestFocus();
                }
                mPreparing = true;
                mVideoArea.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Looping is off, so playback ends and the timer can reach 1.0.
                        mp.setLooping(false);

                        // Clears the background to transparent once the video is ready.
                        mVideoArea.setBackgroundColor(0);

                        if (mMayShow) {
                            mVideoArea.start();
                            markAsSeen();
                        }
                        // The timer starts even while hidden; its ticks do nothing until the view
                        // may show.
                        startTimer(mp.getDuration());
                        mPreparing = false;
                        mPrepared = true;
                    }
                });
                mDidSetVideoPlayer = true;
            }
        }
    }

    @Override
    protected boolean canMarkAsSeen() {
        return mVideoLoaded && super.canMarkAsSeen();
    }

    @Override
    protected void cleanup() {
        // Stops playback and the timer and detaches the prepared listener before the flags are
        // reset.
        mVideoArea.stopPlayback();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mVideoArea.setOnPreparedListener(null);
        mDidSetVideoPlayer = false;
        mVideoLoaded = false;
        mPreparing = false;
        mPrepared = false;
        mWasShowing = false;
        super.cleanup();
    }

    @Override
    public void onPause() {
        // Remembers whether the status was showing, so onResume restores only a visible status.
        mWasShowing = mMayShow;
        if (mWasShowing) {
            setStatusMayShow(false);
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // ORs with the pause value because mMayShow is already false after onPause.
        mWasShowing = mWasShowing || mMayShow;
        if (mWasShowing) {
            setStatusMayShow(false);
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWasShowing) {
            setStatusMayShow(true);
        }
    }
}
