package to.typing.util;

import android.net.Uri;

import java.io.File;

import to.typing.core.widgets.Cloud9Message;

/**
 * Sticker downloads are stored in the disc cache. The manager listens to its own downloads so it
 * can cache each file and advance the queue.
 */
public class C9IMStickerDownloadManager extends C9IMDownloadManager implements C9IMDownloadManagerListener {

    static C9IMStickerDownloadManager mInstance = null;

    /**
     * Hides the base getInstance and returns the sticker singleton.
     */
    public static C9IMDownloadManager getInstance() {
        return getInstance_2();
    }

    public synchronized static C9IMStickerDownloadManager getInstance_2() {
        if (mInstance == null) {
            mInstance = new C9IMStickerDownloadManager();
        }

        return mInstance;
    }

    public synchronized void download(Uri uri, C9IMDownloadManagerListener downloadListener, Cloud9Message message) {
        download(uri, downloadListener, message, false);
    }

    public synchronized void download(Uri uri, C9IMDownloadManagerListener downloadListener, Cloud9Message message, boolean highPriority) {
        // Joins the download already in progress instead of creating a second downloader.
        if (isDownloading(uri)) {
            if (highPriority) {
                increaseDownloadPriorityForUri(uri);
            }
            addDownloadListenerForUri(uri, downloadListener);

        } else {
            String cacheKey = cacheKeyForUri(uri);

            // Check cache
            File cacheFile = getDiscCache().get(cacheKey);

            // The caller's listener is added before this manager so that it is called first on
            // completion. On a cache hit the callback runs synchronously under this lock. A null
            // listener gets nothing.
            if (!cacheFile.exists()) {
                // Need to download
                addDownloadListenerForUri(uri, downloadListener);
                // Register self so that we can put in cache
                // when download is finished.
                addDownloadListenerForUri(uri, this);

                addFileDownloader(new C9IMFileDownloader(uri, cacheFile, this, message), highPriority);
            } else if (downloadListener != null) {
                // File already in cache
                downloadListener.downloadFinishedWithSuccess(uri, cacheFile, message);
            }
        }

    }

    @Override
    public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
        // The entry is removed before the downloader, so when the next download starts this Uri is
        // no longer marked as downloading. The file already sits at the disc cache's path for its key.
        getDownloadsInProgress().remove(uri);
        removeFileDownloaderForUri(uri);
    }

    @Override
    public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
        getDownloadsInProgress().remove(uri);
        deleteCacheFileForUri(uri);
        removeFileDownloaderForUri(uri);
    }

    @Override
    public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {

    }
}
