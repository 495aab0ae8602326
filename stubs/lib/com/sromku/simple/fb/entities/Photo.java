package com.sromku.simple.fb.entities;

import android.graphics.Bitmap;

/** Stand-in for android-simple-facebook's photo to publish. */
public class Photo {

    private final Bitmap mImage;
    private final String mName;

    private Photo(Builder b) {
        mImage = b.mImage;
        mName = b.mName;
    }

    @Override
    public String toString() {
        return "photo " + mImage.getWidth() + "x" + mImage.getHeight() + " \"" + mName + "\"";
    }

    public static class Builder {
        private Bitmap mImage;
        private String mName;

        public Builder setImage(Bitmap image) {
            mImage = image;
            return this;
        }

        public Builder setName(String name) {
            mName = name;
            return this;
        }

        public Photo build() {
            return new Photo(this);
        }
    }
}
