package com.sromku.simple.fb.entities;

import java.io.File;

/** Stand-in for android-simple-facebook's video to publish. */
public class Video {

    private final File mVideo;
    private final String mDescription;

    private Video(Builder b) {
        mVideo = b.mVideo;
        mDescription = b.mDescription;
    }

    @Override
    public String toString() {
        return "video " + mVideo + " (" + mVideo.length() + " bytes) \"" + mDescription + "\"";
    }

    public static class Builder {
        private File mVideo;
        private String mDescription;

        public Builder setVideo(File video) {
            mVideo = video;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Video build() {
            return new Video(this);
        }
    }
}
