/*
 * Callbacks a download delivers to each registered listener: progress, then success with the local
 * file or an error.
 */
package to.typing.util;

import android.net.Uri;

import java.io.File;

import to.typing.core.widgets.Cloud9Message;

public interface C9IMDownloadManagerListener {
    void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message);
    void downloadFinishedWithError(Uri uri, Cloud9Message message);
    void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message);
}
