package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube Android Player API's player (see {@link YouTubePlayerSupportFragment}):
 * it keeps the video, fullscreen and control state it is given and plays nothing.
 */
public interface YouTubePlayer {

    int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 8;

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    void loadVideo(String videoId);

    void pause();

    void setFullscreen(boolean fullscreen);

    void addFullscreenControlFlag(int flag);

    void setOnFullscreenListener(OnFullscreenListener listener);
}
