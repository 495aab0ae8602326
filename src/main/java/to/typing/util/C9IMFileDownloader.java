/*
 * Adapts FileDownloader to the download managers: it writes into the given cache file and, on
 * progress or completion, reads the manager's current listeners for its Uri and calls each one.
 * The listeners are copied before each loop because a callback, including the manager's own, can
 * change the list while the loop runs. Progress is passed on only in steps of at least 10 or at
 * 100, and a failed download, marked by a null path, deletes the partial cache file before the
 * listeners hear of the error.
 */
package to.typing.util;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import to.typing.core.widgets.Cloud9Message;

public class C9IMFileDownloader extends FileDownloader {

    private static final String TAG = "C9IMFileDownloader";
    private Uri mUri = null;
    private File mCacheFile = null;
    private C9IMDownloadManager mGenericDownloadManager = null;
    private Cloud9Message mMessage = null;

    private int mLastProgress = 0;

    public C9IMFileDownloader(Uri uri, File cacheFile, C9IMDownloadManager downloadManager, Cloud9Message message) {
        // The base class receives the cache file's absolute path as the download target.
        super(null, cacheFile.getAbsolutePath());
        mUri = uri;
        mCacheFile = cacheFile;
        mGenericDownloadManager = downloadManager;
        mMessage = message;
        mLastProgress = 0;
    }

    public Uri getDownloadUri() {
        return mUri;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        Integer progress = values[0];

        // Update progress every 10%.
        if (progress >= 100 || (progress - mLastProgress) >= 10) {
            // Example: after 10 was passed on, 15 is dropped, while 23 is passed on and becomes
            // the new baseline.
            mLastProgress = progress;

            Cloud9Message message = mMessage;
            Uri uri = mUri;
            List<C9IMDownloadManagerListener> listeners = null;
            if (mGenericDownloadManager != null) {
                listeners = mGenericDownloadManager.getListenersForUri(uri);
            }

            if (listeners != null) {
                List<C9IMDownloadManagerListener> snapshot = new ArrayList<C9IMDownloadManagerListener>(listeners);
                for (C9IMDownloadManagerListener listener : snapshot) {
                    listener.downloadDidHaveProgress(uri, progress, message);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Exception e, String path) {
        super.onPostExecute(e, path);
        Cloud9Message message = mMessage;

        // Deleted before the error callbacks run, so none of them sees a partial file.
        if (path == null) {
            mCacheFile.delete();
        }

        Uri uri = mUri;

        List<C9IMDownloadManagerListener> listeners = null;
        if (mGenericDownloadManager != null) {
            listeners = mGenericDownloadManager.getListenersForUri(uri);
        }

        if (listeners != null) {
            List<C9IMDownloadManagerListener> snapshot = new ArrayList<C9IMDownloadManagerListener>(listeners);
            if (path == null) {
                for (C9IMDownloadManagerListener listener : snapshot) {
                    if (listener != null) {
                        listener.downloadFinishedWithError(uri, message);
                    }
                }
            } else {
                File cacheFile = mCacheFile;
                for (C9IMDownloadManagerListener listener : snapshot) {
                    if (listener != null) {
                        listener.downloadFinishedWithSuccess(uri, cacheFile, message);
                    }
                }
            }
        }

    }

}
