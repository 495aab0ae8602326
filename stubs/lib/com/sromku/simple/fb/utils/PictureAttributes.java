package com.sromku.simple.fb.utils;

/** Stand-in for android-simple-facebook's picture attributes: the size and shape asked for. */
public class PictureAttributes {

    public enum PictureType {
        SQUARE, SMALL, NORMAL, LARGE
    }

    private int mWidth;
    private int mHeight;
    private PictureType mType;

    public void setWidth(int width) {
        mWidth = width;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setType(PictureType type) {
        mType = type;
    }

    /** As a picture URL's query, e.g. "width=568&height=568&type=square". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (mWidth > 0) sb.append("width=").append(mWidth);
        if (mHeight > 0) sb.append(sb.length() > 0 ? "&" : "").append("height=").append(mHeight);
        if (mType != null) sb.append(sb.length() > 0 ? "&" : "").append("type=").append(mType.name().toLowerCase());
        return sb.toString();
    }
}
