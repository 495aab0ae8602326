/*
 * Static file helpers for copying, deleting, read permissions, MIME lookup, saving pictures and
 * videos into the gallery, and sending a file-size event to Liquid. The copy and gallery helpers
 * catch and log their errors and report them as a false return, and the gallery savers can also
 * show a success or failure notification through Utils.
 */
package to.typing.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.MimeTypeMap;

import com.nostra13.universalimageloader.utils.IoUtils;

import io.lqd.sdk.Liquid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;

public class FileUtils {
  private static final String TAG = "Utils";

  public static boolean deleteDirectoryContents(String path) {
    return deleteDirectoryContents(new File(path));
  }

  public static boolean deleteDirectoryContents(File file) {
    if (file != null && file.isDirectory()) {
      String[] children = file.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDirectoryContents(new File(file, children[i]));
        if (!success) {
          return false;
        }
      }
    }
    return true;
  }

  public static boolean deleteFileAtFilepath(String filepath) {
    File file = new File(filepath);

    // Returns false both when the file is missing and when deleting it fails.
    if (file != null && file.exists()) {
      return file.delete();
    }

    return false;
  }

  static public boolean copy(File source, File destination) {
    boolean success;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;

    try {
      // check if directory must be created
      File fileParent = destination.getParentFile();
      // Missing parent directories of the destination are created first, so copying into a new
      // folder works.
      if (fileParent != null) {
        if (!fileParent.exists()) {
          fileParent.mkdirs();
        }
      }

      inStream = new FileInputStream(source);
      outStream = new FileOutputStream(destination);

      FileChannel inChannel = inStream.getChannel();
      FileChannel outChannel = outStream.getChannel();
      // Copies the source through its channel in a single transferTo call starting at offset 0.
      inChannel.transferTo(0, inChannel.size(), outChannel);

      // Streams are closed here on success; the finally block closes them silently again, which
      // also covers the failure path.
      inStream.close();
      outStream.close();

      success = true;
    }
    catch (Exception e) {
      Log.e(TAG, "Error copying files", e);
      success = false;
    }
    finally {
      IoUtils.closeSilently(inStream);
      IoUtils.closeSilently(outStream);
    }

    return success;
  }

  /**
   * Unlike the File overload, this one does not create the destination's parent directories, so a
   * missing folder makes opening the output fail and the method return false.
   */
  static public boolean copy(String inputPath, String outputPath) {
    boolean success;
    InputStream in = null;
    OutputStream out = null;

    try {

      in = new FileInputStream(new File(inputPath));
      out = new FileOutputStream(new File(outputPath));

      IoUtils.copyStream(in, out, null);

      in.close();
      out.close();
      success = true;
    }
    catch (Exception e) {
      Log.e(TAG, "Error copying files", e);
      success = false;
    }
    finally {
      IoUtils.closeSilently(in);
      IoUtils.closeSilently(out);
    }

    return success;
  }

  static public String getCleanFilePath(String uri) {
    return uri.replaceAll("file://", "");
  }

  public static void clearDirectory(File dir) {
    // dir must be an existing directory, as listFiles returns null otherwise; subdirectories are
    // emptied before being deleted because File.delete removes only empty directories, and dir
    // itself is kept.
    for (File f : dir.listFiles()) {
      if (f.isDirectory()) {
        clearDirectory(f);
      }
      f.delete();
    }
  }

  public static void setFileNonReadable(File file) {
    // Removes read permission for every user, not only the owner.
    file.setReadable(false, false);
  }

  public static void setFileReadable(File file) {
    // Restores read permission for the owner only, so other users stay unable to read after
    // setFileNonReadable.
    file.setReadable(true, true);
  }

  public static String getMimeType(File file) {
    String type = null;
    // The extension is taken from the absolute path; the result is null when MimeTypeMap has no
    // type for it.
    String extension = MimeTypeMap.getFileExtensionFromUrl(file.getAbsolutePath());
    if (extension != null) {
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  public static boolean saveToGallery(File tempFile, Context c, boolean isVideo) {
    return saveToGallery(tempFile, c, isVideo, true);
  }

  public static boolean saveToGallery(File tempFile, Context c, boolean isVideo, boolean doNotification) {
    boolean success = false;
    try {
      File file;

      if (isVideo) {
        // The destination comes from Config, chosen by isVideo.
        file = Config.getVideoGalleryPath();
      } else {
        file = Config.getPhotoGalleryPath();
      }

      // Only a successful copy returns true; the copy is registered with the gallery before the
      // optional notification.
      if (copy(tempFile, file)) {
        Utils.galleryAddFile(file.getAbsolutePath(), c);

        if (doNotification) {
          Utils.simpleNotification(c, R.string.saved_to_gallery);
        }
        return true;
      }
      else {
        if (doNotification) {
          Utils.simpleNotification(c, R.string.failed_save);
        }
      }
    }
    catch (Exception e) {
      // A failed copy and any thrown exception both end in false, with the failure notification
      // when enabled.
      Log.e(TAG, "Error saving file to gallery ", e);
      if (doNotification) {
        Utils.simpleNotification(c, R.string.failed_save);
      }
    }

    return success;
  }

  public static boolean saveToGallery(Bitmap bitmap, Activity activity) {
    boolean success;
    // Writes the bitmap as a JPEG at quality 95 to Config's photo path and always shows a
    // notification.
    File file = Config.getPhotoGalleryPath();
    FileOutputStream fOut = null;
    try {
      fOut = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fOut);
      fOut.flush();
      fOut.close();

      Utils.galleryAddFile(file.getAbsolutePath(), activity);
      Utils.simpleNotification(activity, R.string.saved_to_gallery);
      success = true;
    } catch (Exception e) {
      Log.e(TAG, "Error saving bitmap on a file ", e);
      // On success the stream was already closed above, so it is closed here only on the failure
      // path.
      IoUtils.closeSilently(fOut);
      Utils.simpleNotification(activity, R.string.failed_save);
      success = false;
    }
    return success;
  }

  public static void log2LiquidFileSizeDebugging(String uri, long size) {
    HashMap<String, Object> attributes = new HashMap<String, Object>();
    attributes.put("uri", uri);
    // The size is sent as a string; tracking errors are printed and not rethrown.
    attributes.put("size", String.valueOf(size));

    try {
      Liquid.getInstance().track("file_size_debug", attributes);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
