/*
 * Downloads videos once per Uri into a file path built from the Uri, using the queue and listener
 * bookkeeping of C9IMDownloadManager. A request either joins a download already running, answers
 * at once from an existing file, or queues a C9IMFileDownloader with this manager added as a
 * listener. When a download ends, this manager drops the Uri's entry and dequeues the downloader,
 * which starts the next queued download.
 */
package to.typing.util;

import android.net.Uri;

import java.io.File;

import to.typing.Config;
import to.typing.core.widgets.Cloud9Message;

public class C9IMVideoDownloadManager extends C9IMDownloadManager implements C9IMDownloadManagerListener {

    static C9IMVideoDownloadManager mInstance = null;

    public static C9IMDownloadManager getInstance() {
        return getInstance_2();
    }

    public synchronized static C9IMVideoDownloadManager getInstance_2() {
        if (mInstance == null) {
            mInstance = new C9IMVideoDownloadManager();
        }

        return mInstance;
    }

    public synchronized void download(Uri uri, C9IMDownloadManagerListener downloadListener, Cloud9Message message) {
        // The processing check is turned on exactly when a message is given, so the state check
        // never reads a null message.
        download(uri, downloadListener, message, message != null);
    }

    public synchronized void download(Uri uri, C9IMDownloadManagerListener downloadListener, Cloud9Message message, boolean checkProcessing) {
        download(uri, downloadListener, message, checkProcessing, false);
    }

    public synchronized void download(Uri uri, C9IMDownloadManagerListener downloadListener, Cloud9Message message, boolean checkProcessing, boolean highPriority) {
        if (isDownloading(uri)) {
            if (highPriority) {
                increaseDownloadPriorityForUri(uri);
            }
            addDownloadListenerForUri(uri, downloadListener);

        } else {
            String lastPath = EncryptUtils.getFileNameFromUri(uri.toString());
            // The path comes from the Uri's file name through Config; a message still in
            // PROCESSING state forces a new download even when this file exists.
            File cacheFile = new File(Config.getFilePath(lastPath));
            // Check cache
            if (!cacheFile.exists() || (checkProcessing && message.getMessageState() == Cloud9Message.MessageState.PROCESSING)) {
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
        // Removing the entry first means the Uri no longer counts as downloading when the next
        // download is started.
        getDownloadsInProgress().remove(uri);
        // The video stays at its file path; the unlimited disc cache keeps no record to evict by.
        removeFileDownloaderForUri(uri);
    }

    @Override
    public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
        getDownloadsInProgress().remove(uri);
        // The file is removed on error unless the message is a ping; a null message always removes
        // it.
        if (message == null) {
            deleteCacheFileForUri(uri);
        } else if (!message.isPing()) {
            deleteCacheFileForUri(uri);
        }
        removeFileDownloaderForUri(uri);
    }

    @Override
    public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {

    }
}
