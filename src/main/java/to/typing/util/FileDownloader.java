/*
 * Background task that downloads the URL given as its first parameter into a file and publishes
 * progress as a percentage. With no output path it writes a timestamped ".cache" file in the
 * external cache directory; with one it writes to that path plus ".part", and onPostExecute
 * renames the part file to the final path once the download has finished. Cancelling through
 * cancelDownload or the task's own cancellation stops the read loop and discards the partial file.
 */
package to.typing.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

import to.typing.Log;

public class FileDownloader extends C9IMAsyncTask<String, Integer, String> {
  private static final String TAG = FileDownloader.class.getSimpleName();

  private Context mContext = null;
  private String mOutputPath = null;
  private final String mOutputSuffix = ".part";
  
  /**
   * Set by cancelDownload; checked before connecting and after each chunk is read.
   */
  private boolean mCancelDownload = false;

  public FileDownloader(Context c) {
    mContext = c;
  }
  public FileDownloader(Context c, String oPath) {
    mContext = c;
    mOutputPath = oPath;
  }

  @Override
  protected String doInBackground() {
    // A download cancelled before it starts returns null without opening a connection.
    if (mCancelDownload)
      return null;
    
    InputStream input = null;
    OutputStream output = null;
    try {
      URL url = new URL(getParams()[0]);
      URLConnection connection = url.openConnection();
      connection.connect();

      // this will be useful so that you can show a typical 0-100% progress bar
      int fileLength = connection.getContentLength();

      // download the file
      input = new BufferedInputStream(url.openStream());
      // The target is chosen once here; with no output path every call returns a new timestamped
      // name.
      String pathToSaveFile = getDownloadPath();
      output = new FileOutputStream(pathToSaveFile);

      byte data[] = new byte[8192];
      // total is a long so total * 100 cannot overflow, as an int would pass Integer.MAX_VALUE
      // after about 21 MB; example: 4,096 of 16,384 bytes gives 25 percent.
      long total = 0;
      int count;
      while (!isDownloadCanceled()) {
        count = input.read(data);
        if (count == -1)
          break;
        
        total += count;
        // publishing the progress, only when the content length is known
        if (fileLength > 0)
          publishProgress((int) (total * 100 / fileLength));
        output.write(data, 0, count);
      }

      output.flush();
      output.close();
      input.close();
      
      // A cancelled download deletes the partial file and returns null.
      if (isDownloadCanceled()) {
        new File(pathToSaveFile).delete();
        pathToSaveFile = null;
      }
      
      return pathToSaveFile;
    }
    catch (Exception e) {
      Log.e(TAG, "Error downloading file "+getParams()[0], e);
    }
    finally {
      closeQuietly(output);
      closeQuietly(input);
    }

    // Any failure is logged and ends in null, which onPostExecute treats as an incomplete
    // download.
    return null;
  }

  /**
   * Skips null streams and only logs close errors, so the finally block can also run after the
   * streams were closed on success.
   */
  private static void closeQuietly(Closeable c) {
    if (c == null)
      return;
    try {
      c.close();
    } catch (Exception e) {
      Log.e(TAG, "Error closing stream", e);
    }
  }

  @Override
  protected void onPostExecute(Exception ex, String result) {
    // The ".part" file is moved to mOutputPath only when the download completed.
    String outFileName = getDownloadPath();
    File outFile = new File(outFileName);
    if (ex == null && result != null && outFile.exists() && mOutputPath != null) {
      outFile.renameTo(new File(mOutputPath));
    } else if (mOutputPath != null) {
      // Otherwise the part file is deleted; with no output path nothing is moved or deleted here.
      outFile.delete();
    }
  }
  
  public void cancelDownload() {
    mCancelDownload = true;
  }
  
  public boolean isDownloadCanceled() {
    // Combines the manual flag with the task's own cancellation.
    return mCancelDownload || isCancelled();
  }
  
  public String getDownloadPath() {
    String outFileName = null;
    if (mOutputPath == null)
      outFileName = mContext.getExternalCacheDir().getAbsolutePath() + File.separator + new Date().getTime() + ".cache";
    else
      outFileName = mOutputPath + mOutputSuffix;
    return outFileName;
  }

}
