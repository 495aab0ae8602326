package com.google.android.youtube.player;

/** Stand-in for the YouTube Android Player API's thumbnail loader: shows one video's thumbnail. */
public interface YouTubeThumbnailLoader {

    void setVideo(String videoId);
}
