/*
 * Reads each field from a properties element by its local name; an absent field stays null, and a
 * non-numeric width, height or size throws NumberFormatException.
 */
package net.billylieurance.azuresearch;

import org.w3c.dom.Element;

/**
 * Stand-in for azure-bing-search-java's image result, read from an entry's m:properties:
 * d:MediaUrl, d:Width, d:Height, d:FileSize and d:Thumbnail/d:MediaUrl (null where absent).
 */
public class AzureSearchImageResult {

    private final String mMediaUrl;
    private final Integer mWidth;
    private final Integer mHeight;
    private final Long mFileSize;
    private final BingThumbnail mThumbnail;

    AzureSearchImageResult(Element properties) {
        mMediaUrl = AzureSearchImageQuery.text(properties, "MediaUrl");
        String width = AzureSearchImageQuery.text(properties, "Width");
        String height = AzureSearchImageQuery.text(properties, "Height");
        String size = AzureSearchImageQuery.text(properties, "FileSize");
        mWidth = width == null ? null : Integer.valueOf(width.trim());
        mHeight = height == null ? null : Integer.valueOf(height.trim());
        mFileSize = size == null ? null : Long.valueOf(size.trim());
        Element thumbnail = AzureSearchImageQuery.child(properties, "Thumbnail");
        mThumbnail = thumbnail == null ? null : new BingThumbnail(AzureSearchImageQuery.text(thumbnail, "MediaUrl"));
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public Integer getWidth() {
        return mWidth;
    }

    public Integer getHeight() {
        return mHeight;
    }

    public Long getFileSize() {
        return mFileSize;
    }

    public BingThumbnail getThumbnail() {
        return mThumbnail;
    }
}
