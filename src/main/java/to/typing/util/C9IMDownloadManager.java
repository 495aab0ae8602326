/*
 * Base for download managers that run one file download at a time and share its outcome with every
 * listener for the same Uri. mDownloadsInProgress maps each Uri to its listeners and is also the
 * is-downloading test; mFileDownloaders is the queue whose head is the downloader that runs,
 * guarded by mIsFileDownloaderActive. Subclasses queue downloaders with addFileDownloader, which
 * starts the head when nothing runs, and call removeFileDownloaderForUri when a download ends,
 * which frees the flag and starts the next. Cached files are found through a disc cache keyed by
 * the Uri's string, which must be set through init before isCached or deleteCacheFileForUri.
 */
package to.typing.util;

import android.net.Uri;
import android.os.AsyncTask;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class C9IMDownloadManager {

    static C9IMDownloadManager mInstance = null;
    private DiscCacheAware mDiscCache = null;
    /**
     * Uri to its listeners; an entry exists from the first added listener until it is removed, and
     * isDownloading reads only the key.
     */
    private Map<Uri, List<C9IMDownloadManagerListener>> mDownloadsInProgress = null;
    /**
     * Pending and running downloaders in priority order; only index 0 is started.
     */
    private List<C9IMFileDownloader> mFileDownloaders = null;
    /**
     * True from the moment the head is started until a started downloader is removed; stops a
     * second download from starting.
     */
    private boolean mIsFileDownloaderActive = false;

    public C9IMDownloadManager() {
        mDownloadsInProgress = Collections.synchronizedMap(new HashMap<Uri, List<C9IMDownloadManagerListener>>());
        mFileDownloaders = Collections.synchronizedList(new ArrayList<C9IMFileDownloader>());
    }

    public static C9IMDownloadManager getInstance() {
        return mInstance;
    }

    public void init(DiscCacheAware discCache) {
        setDiscCache(discCache);
    }

    /**
     * True only when the disc cache's file for the Uri string exists; downloads in progress are
     * not looked at.
     */
    public boolean isCached(Uri uri) {
        String cacheKey = cacheKeyForUri(uri);
        File cacheFile = mDiscCache.get(cacheKey);
        return cacheFile.exists();
    }

    protected String cacheKeyForUri(Uri uri) {
        return uri.toString();
    }

    protected DiscCacheAware getDiscCache() {
        return mDiscCache;
    }

    protected void setDiscCache(DiscCacheAware cache) {
        mDiscCache = cache;
    }

    public synchronized void deleteCacheFileForUri(Uri uri) {
        String cacheKey = cacheKeyForUri(uri);
        File cacheFile = getDiscCache().get(cacheKey);
        cacheFile.delete();
    }

    protected boolean isFileDownloaderActive() {
        return mIsFileDownloaderActive;
    }

    protected void setFileDownloaderActive() {
        mIsFileDownloaderActive = true;
    }

    protected void setFileDownloaderInactive() {
        mIsFileDownloaderActive = false;
    }

    public boolean isDownloading(Uri uri) {
        return mDownloadsInProgress.containsKey(uri);
    }

    protected C9IMFileDownloader getFileDownloaderForUri(Uri uri) {
        // The scan holds the list lock so the list cannot change mid-loop; the first downloader
        // with an equal Uri is returned, or null.
        synchronized (mFileDownloaders) {
            for (int i = 0; i < mFileDownloaders.size(); i++) {
                C9IMFileDownloader fd = mFileDownloaders.get(i);
                if (fd.getDownloadUri().equals(uri)) {
                    return fd;
                }
            }
        }

        return null;
    }

    /**
     * Starts only the head and only when no downloader is marked active; the flag is set even when
     * the head is no longer PENDING, since that head is already running.
     */
    protected synchronized void maybeStartDownload() {
        synchronized (mFileDownloaders) {
            if (!isFileDownloaderActive() && !mFileDownloaders.isEmpty()) {
                C9IMFileDownloader fd = mFileDownloaders.get(0);
                setFileDownloaderActive();
                if (fd.getStatus() == AsyncTask.Status.PENDING) {
                    fd.start(new String[]{fd.getDownloadUri().toString()});
                }
            }
        }
    }

    /**
     * Moves the Uri's downloader to the head unless it is already there or the queue holds fewer
     * than two; a running head is not interrupted, and the moved one starts once the running one
     * is removed.
     */
    protected void increaseDownloadPriorityForUri(Uri uri) {
        synchronized (mFileDownloaders) {
            if (mFileDownloaders.size() > 1 && !mFileDownloaders.get(0).getDownloadUri().equals(uri)) {
                C9IMFileDownloader fd = getFileDownloaderForUri(uri);
                if (fd != null) {
                    mFileDownloaders.remove(fd);
                    mFileDownloaders.add(0, fd);
                }
            }
        }
    }

    /**
     * Queues at the end, or at the head when highPriority; a high-priority add while another
     * download runs waits for it rather than preempting it.
     */
    protected void addFileDownloader(C9IMFileDownloader fd, boolean highPriority) {
        synchronized (mFileDownloaders) {
            if (!highPriority) {
                mFileDownloaders.add(fd);
            } else {
                mFileDownloaders.add(0, fd);
            }
            maybeStartDownload();
        }
    }

    /**
     * The flag is cleared unless the removed downloader had not started yet. It is also cleared
     * when no downloader matches, then the next one is started.
     */
    protected void removeFileDownloaderForUri(Uri uri) {
        synchronized (mFileDownloaders) {
            C9IMFileDownloader fd = getFileDownloaderForUri(uri);
            boolean wasStarted = true;
            if (fd != null) {
                mFileDownloaders.remove(fd);
                // Removing a downloader that never started must not clear the flag, since another
                // downloader may still be running.
                wasStarted = fd.getStatus() != AsyncTask.Status.PENDING;
            }
            if (wasStarted) {
                setFileDownloaderInactive();
            }
            maybeStartDownload();
        }
    }

    /**
     * Example: with listeners [A, manager], cancelling A removes the entry, dequeues the
     * downloader and cancels it; with [A, B, manager] only A is removed and the download goes on
     * for B.
     */
    public void cancelDownloadForListener(Uri uri, C9IMDownloadManagerListener downloadListener) {
        boolean cancel = false;
        synchronized (this) {
            List<C9IMDownloadManagerListener> listeners = getListenersForUri(uri);
            if (listeners == null) {
                return;
            }
            synchronized (listeners) {
                // Only this listener and the manager itself remain, so the download is no longer needed.
                if ((listeners.size() == 2) && (listeners.contains(downloadListener)) &&
                        (listeners.contains(this))) {
                    removeDownloadListenersForUri(uri);
                    cancel = true;
                }else {
                    listeners.remove(downloadListener);
                }
            }
        }
        // Dequeuing and cancelling happen after the lock on this is released.
        if (cancel) {
            // Taken before the removal so it can still be cancelled afterwards.
            C9IMFileDownloader fd = getFileDownloaderForUri(uri);
            removeFileDownloaderForUri(uri);

            if (fd != null) {
                fd.cancelDownload();
            }
        }
    }

    synchronized List<C9IMDownloadManagerListener> getListenersForUri(Uri uri) {
        return mDownloadsInProgress.get(uri);
    }

    /**
     * Null listeners are ignored and a listener already present is not added twice; the first
     * listener creates the Uri's entry, which makes isDownloading true.
     */
    protected synchronized void addDownloadListenerForUri(Uri uri, C9IMDownloadManagerListener downloadListener) {
        if (downloadListener != null) {
            List<C9IMDownloadManagerListener> listeners = getListenersForUri(uri);
            if (listeners == null) {
                listeners = Collections.synchronizedList(new ArrayList<C9IMDownloadManagerListener>());
                listeners.add(downloadListener);
                mDownloadsInProgress.put(uri, listeners);
            } else if (!listeners.contains(downloadListener)) {
                listeners.add(downloadListener);
            }
        }
    }

    protected synchronized void removeDownloadListenersForUri(Uri uri) {
        if (mDownloadsInProgress.containsKey(uri)) {
            mDownloadsInProgress.remove(uri);
        }
    }

    /**
     * Keeps the Uri marked as downloading but with an empty listener list, unlike
     * removeDownloadListenersForUri, which drops the entry.
     */
    protected synchronized void clearDownloadListenersForUri(Uri uri) {
        if (mDownloadsInProgress.containsKey(uri)) {
            mDownloadsInProgress.put(uri, Collections.synchronizedList(new ArrayList<C9IMDownloadManagerListener>()));
        }
    }

    /**
     * Returns the live map, so a caller's changes, such as removing a finished Uri, act on the
     * manager's state directly.
     */
    protected synchronized Map<Uri, List<C9IMDownloadManagerListener>> getDownloadsInProgress() {
        return mDownloadsInProgress;
    }

}
