package to.typing.util;

import android.net.Uri;

import java.io.File;

import to.typing.core.widgets.Cloud9Message;

/**
 * A singleton that also listens to its own downloads, so the disc cache and in-progress
 * bookkeeping are updated when each one ends.
 */
public class C9IMAudioDownloadManager extends C9IMDownloadManager implements C9IMDownloadManagerListener {
    static C9IMAudioDownloadManager mInstance = null;

    public static C9IMDownloadManager getInstance() {
        return getInstance_2();
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized C9IMAudioDownloadManager getInstance_2() {
        if(mInstance == null) {
            mInstance = new C9IMAudioDownloadManager();
        }
        return mInstance;
    }

    /**
     * 153600 bytes is 150 KiB. A cached file at or below this size counts as incomplete and is
     * downloaded again.
     */
    public static final int MINIMUM_VALID_SONG_ENTRY_SIZE = 153600;

    public synchronized void download(Uri uri, C9IMDownloadManagerListener dmListener, Cloud9Message msgToUpdate) {
        download(uri, dmListener, msgToUpdate, false);
    }

    /**
     * urgent raises priority both for a running download and for a newly queued one.
     */
    public synchronized void download(Uri uri, C9IMDownloadManagerListener dmListener, Cloud9Message msgToUpdate, boolean urgent) {

        // A running download is observed rather than started again; the caller's listener is added
        // to it.
        if (isDownloading(uri)) {
            if (urgent) {
                increaseDownloadPriorityForUri(uri);
            }

            // don't trigger another download request, just observe the one that's running
            addDownloadListenerForUri(uri, dmListener);
        } else {

            String key = cacheKeyForUri(uri);
            File cacheFile = getDiscCache().get(key);

            // check if the file exists first and if it is valid
            if (cacheFile.exists() && (!cacheFile.exists() || cacheFile.length() > MINIMUM_VALID_SONG_ENTRY_SIZE)) {
                // file exists and is good
                if (dmListener != null)
                    dmListener.downloadFinishedWithSuccess(uri, cacheFile, msgToUpdate);
                
            } else {
                // the file does not exist yet or is too small and needs to be downloaded

                addDownloadListenerForUri(uri, dmListener);
                // Registering this manager ensures the cache entry and the in-progress state are
                // updated when the download ends.
                addDownloadListenerForUri(uri, this);
                C9IMFileDownloader downloader = new C9IMFileDownloader(uri, cacheFile, this, msgToUpdate);

                addFileDownloader(downloader, urgent);
            }
        }
    }

    // C9IMDownloadManagerListener

    // called when a download has finished successfully
    @Override
    public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message msg) {
        // The file was downloaded to the disc cache's own path for its key, so later requests hit
        // the cache.
        getDownloadsInProgress().remove(uri);
        removeFileDownloaderForUri(uri);
    }

    // called when a download fails
    @Override
    public void downloadFinishedWithError(Uri uri, Cloud9Message msgToUpdate) {
        // remove this download URI so it can be tried again
        getDownloadsInProgress().remove(uri);
        // Deletes any partial file so the next request downloads again.
        deleteCacheFileForUri(uri);
        removeFileDownloaderForUri(uri);
    }

    @Override
    public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message msgToUpdate) {
        // No-op
    }

}
