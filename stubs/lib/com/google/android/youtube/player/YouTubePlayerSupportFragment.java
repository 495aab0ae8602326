package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's support fragment. Its view is an empty frame; with
 * a developer key it initialises (on the main thread, as the real one does) a player that keeps
 * its state and plays nothing. Without a key, initialisation fails with DEVELOPER_KEY_INVALID.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private static final String TAG = "YouTubePlayer";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (developerKey == null || developerKey.length() == 0) {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                } else {
                    listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, new Player(), false);
                }
            }
        });
    }

    private static class Player implements YouTubePlayer {
        private boolean mFullscreen;
        private int mControlFlags;
        private OnFullscreenListener mFullscreenListener;

        /**
         * Only logs the id, whereas the library's player loads the video and starts playing it.
         */
        public void loadVideo(String videoId) {
            Log.i(TAG, "video " + videoId + " loaded (the stand-in player plays nothing)");
        }

        /**
         * Only logs, whereas the library's player pauses playback.
         */
        public void pause() {
            Log.i(TAG, "paused");
        }

        public void setFullscreen(boolean fullscreen) {
            if (fullscreen != mFullscreen) {
                mFullscreen = fullscreen;
                Log.i(TAG, "fullscreen " + fullscreen + ", control flags " + mControlFlags);
                if (mFullscreenListener != null) {
                    mFullscreenListener.onFullscreen(fullscreen);
                }
            }
        }

        public void addFullscreenControlFlag(int flag) {
            mControlFlags |= flag;
        }

        public void setOnFullscreenListener(OnFullscreenListener listener) {
            mFullscreenListener = listener;
        }
    }
}
