/*
 * Loads a YouTube thumbnail by handing the video id, the first task parameter, to a thumbnail
 * loader that the task holds only weakly. If the loader has already been collected or the id is
 * null, the task does nothing.
 */
package to.typing.ui.chatting;

import com.google.android.youtube.player.YouTubeThumbnailLoader;

import java.lang.ref.WeakReference;

import to.typing.util.C9IMAsyncTask;

/**
 * Background task used for loading YouTube thumbnails.
 * 
 * Hands the video id to the thumbnail loader off the UI thread.
 *
 */
class YouTubeThumbLoaderTask extends C9IMAsyncTask<String, Void, Void> {
   
   /**
    * Cleared once the loader is garbage collected; get() then returns null and the load is
    * skipped.
    */
   private final WeakReference<YouTubeThumbnailLoader> mYouTubeThumbnailLoader;
   
   public YouTubeThumbLoaderTask(YouTubeThumbnailLoader youTubeThumbnailLoader) {
      mYouTubeThumbnailLoader = new WeakReference<YouTubeThumbnailLoader>(youTubeThumbnailLoader);
      setTaskName("YouTubeThumbLoaderTask");
   }
   
   @Override
   protected Void doInBackground() {
      String videoId = getParams()[0];
      if (mYouTubeThumbnailLoader != null && videoId != null) {
         YouTubeThumbnailLoader youTubeThumbnailLoader = mYouTubeThumbnailLoader.get();
         if (youTubeThumbnailLoader != null) {
            youTubeThumbnailLoader.setVideo(videoId);
         }
      }
      
      return null;
   }
   
   /**
    * Nothing is done after the background step; the loader shows its own result.
    */
   @Override
   protected void onPostExecute(Exception e, Void result) {
   }
}
