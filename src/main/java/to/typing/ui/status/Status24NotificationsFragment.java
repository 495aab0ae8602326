/*
 * Shows the user's status notifications (likes, comments on their status, and further comments on
 * a status they also commented on) as a list, and opens the status reader when a row is tapped.
 * The inner adapter copies the notifications held by Status24Manager and registers as its listener
 * so it can refresh when new data arrives. For each row it builds the message text with
 * bold-marked names, plus a text, image, sticker or video preview. Image previews go through the
 * shared ImageLoader, optionally with a GPUImage filter whose result is cached in a file. Video
 * frames are extracted on the adapter's single background thread and posted back to the main
 * thread. Leaving the view stamps a new notifications reference date and stops that thread.
 */
package to.typing.ui.status;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Video.Thumbnails;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.Status24Manager.Status24Notification;
import to.typing.content_providers.Status24Manager.Status24NotificationType;
import to.typing.content_providers.Status24Manager.Status24NotificationsListener;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.Cloud9Message.MessageType;
import to.typing.core.widgets.Cloud9Message.WidgetType;
import to.typing.core.widgets.StickerMessage;
import to.typing.util.DateUtils;
import to.typing.util.EmojiUtils;
import to.typing.util.EncryptUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;

public class Status24NotificationsFragment extends Fragment {

   private final static String TAG = Status24NotificationsFragment.class.getSimpleName();
   
   /**
    * Set in onCreateView; the click handler and onDestroyView read the adapter back from it.
    */
   private ListView mList = null;
   
   private ImageLoader mImageLoader = null;
   private DisplayImageOptions mImageDisplayOptions = null;
   /**
    * Listener shared by all preview loads; the filtered-thumbnail path forwards every callback to
    * it so its reporting stays the same.
    */
   private ImageLoadingListener mPreviewImageLoadingListener = null;
   
   @Override
   public void onCreate(Bundle savedInstanceState) 
   {
      super.onCreate(savedInstanceState);
      // The loader singleton, the display options with a failure placeholder and the logging
      // listener are built once here and reused by every row bind.
      mImageLoader = ImageLoader.getInstance();
      mImageDisplayOptions = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);
      mPreviewImageLoadingListener = ImageUtils.getBasicImageLoadingListener(TAG);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
   {
      // The layout supplies the list and an empty view, which the list shows in place of rows
      // whenever the adapter has zero notifications.
      View view = inflater.inflate(R.layout.fragment_status24notifications, container, false);
      mList = (ListView)view.findViewById(R.id.status_notifications_list);
      
      View emptyView = view.findViewById(R.id.emptyView);
      mList.setEmptyView(emptyView);
      // A new adapter, and with it a new executor and listener registration, is made each time the
      // view is created.
      mList.setAdapter(new Status24NotificationsListAdapter(getActivity()));
      
      mList.setOnItemClickListener(new OnItemClickListener() {

         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
         {
            Status24NotificationsListAdapter adapter = (Status24NotificationsListAdapter)mList.getAdapter();
            Status24Notification notif = (Status24Notification)adapter.getItem(position);
            Activity activity = getActivity();
            Intent intent = new Intent(activity, StatusScrollableReaderActivity.class);
            // The jid and status id identify the status to open; like notifications open the likes
            // panel and every other type opens the comments panel.
            intent.putExtra("jid",notif.statusJid);
            intent.putExtra("status_message", notif.statusId);
            if(notif.type == Status24NotificationType.STATUS24_NOTIFICATION_TYPE_LIKE)
               intent.putExtra("status_show_likes", true);
            else intent.putExtra("status_show_comments", true);
            activity.startActivity(intent);
         }
         
      });
      
      return view;
   }
   
   @Override
   public void onDestroyView() 
   {
      // Update the notifications reference date when leaving
      Status24Manager.getInstance().setLastNotificationsReferenceDate(new Date());
      // Stops video-frame extraction: shutdownNow interrupts the running task and discards queued
      // ones, so no more frames are posted to rows of a destroyed list. The instanceof check also
      // covers a null adapter.
      if (mList != null && mList.getAdapter() instanceof Status24NotificationsListAdapter)
         ((Status24NotificationsListAdapter)mList.getAdapter()).EXECUTOR_SERVICE.shutdownNow();
      super.onDestroyView();
   }

   /**
    * Row view cache stored in each row's tag by newView, so bindView can skip repeated
    * findViewById lookups.
    */
   private class Status24NotificationsListHolder
   {
      public ImageView imagePreview = null;
      public TextView   textPreview = null;
      public TextView   notificationText = null;
      public TextView   dateText = null;
   }
   
   
   /**
    * Adapter over a snapshot of the manager's notifications; it replaces the snapshot and redraws
    * whenever the manager reports that notifications were processed.
    */
   private class Status24NotificationsListAdapter extends BaseAdapter implements Status24NotificationsListener
   {
      private List<Status24Notification> mObjects = null;
      private LayoutInflater mInflater = null;
      private Context mContext = null;
      
      /**
       * Holds up to 9 video frames keyed by file path, since LruCache counts each entry as 1
       * unless sizeOf is overridden.
       */
      private LruCache<String, Bitmap> mVideoPreviewCache = null;
      /**
       * Pending video previews, mapping each image view to the path it is waiting for. An entry is
       * removed when the row is rebound or when the frame arrives, and a frame is shown only if
       * its path still matches.
       */
      private HashMap<ImageView, String> mAsyncVideoPreviewsBeingGenerated = null;
      /**
       * Single worker thread, so frames are extracted one at a time off the main thread.
       */
      private ExecutorService EXECUTOR_SERVICE = null;
      
      public Status24NotificationsListAdapter(Context context) 
      {
         super();
         mContext = context;
         mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         mObjects = new ArrayList<Status24Notification>();
         mObjects.addAll(Status24Manager.getInstance().getNotifications());
         Status24Manager.getInstance().addNotificationsListener(this);
         
         mVideoPreviewCache = new LruCache<String, Bitmap>(9);
         mAsyncVideoPreviewsBeingGenerated = new HashMap<ImageView, String>();
         EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
         // This first task runs on the executor's only worker thread, so lowering its priority
         // here applies to all later frame extractions that reuse that thread.
         EXECUTOR_SERVICE.submit(new Runnable() {
            
            @Override
            public void run() 
            {
               Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }
         });
      }

      @Override
      public int getCount() 
      {
         return mObjects.size();
      }

      @Override
      public Object getItem(int position) 
      {
         return mObjects.get(position);
      }

      @Override
      public long getItemId(int position) 
      {
         // Ids are positions, so they shift whenever the list is refreshed.
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) 
      {
         // Recycled rows already hold a holder tag, so only new rows are inflated; bindView then
         // overwrites everything the previous notification set.
         if (convertView == null) {
            convertView = newView(position, parent);
         }
         bindView(position,convertView);
         return convertView;
      }
      
      private View newView(int position, ViewGroup parent)
      {
         View view = mInflater.inflate(R.layout.row_status24notification, parent, false);
         Status24NotificationsListHolder holder = new Status24NotificationsListHolder();
         holder.imagePreview = (ImageView)view.findViewById(R.id.previewImage);
         holder.textPreview = (TextView)view.findViewById(R.id.previewText);
         holder.notificationText = (TextView)view.findViewById(R.id.notificationText);
         holder.dateText = (TextView)view.findViewById(R.id.notificationDate);
         view.setTag(holder);
         return view;
      }
      
      private void bindView(int position, View view) 
      {
         Status24Notification notif = (Status24Notification)getItem(position);
         Status24NotificationsListHolder holder = (Status24NotificationsListHolder)view.getTag();
         
         // Reset preview view
         mImageLoader.cancelDisplayTask(holder.imagePreview);
         // Clearing the view's pending video entry and its tag stops late image or frame callbacks
         // from an earlier binding from drawing into this row. Both previews start hidden until
         // the message type picks one.
         cancelVideoPreviewGenerationForView(holder.imagePreview);
         holder.imagePreview.setTag(null);
         holder.imagePreview.setImageBitmap(null);
         holder.textPreview.setText(null);
         holder.imagePreview.setVisibility(View.INVISIBLE);
         holder.textPreview.setVisibility(View.INVISIBLE);
         
         // Display how long ago the notification was received
         holder.dateText.setText(DateUtils.howLongAgo(mContext, notif.date));
         
         String notifMessage = null;
         boolean displayWithEmphasis = true;
         boolean titleFirst = true;
         
         Resources resources = mContext.getResources();
         User userOfInterest = null;
         // Stays empty when the user is not found, so the message then holds an empty marked name.
         String userName = "";
         switch (notif.type) 
         {
            case STATUS24_NOTIFICATION_TYPE_LIKE:
               userOfInterest = User.findByJid(notif.likeJid);
               if(userOfInterest!=null)
                  userName = userOfInterest.getName();
               // Names are wrapped in # marks, which the emphasis step below turns into bold text.
               notifMessage = resources.getString(R.string.status24notifications_XlikedYourStatus, "#"+userName+"#");
               displayWithEmphasis = true;
               break;
               
            case STATUS24_NOTIFICATION_TYPE_COMMENT:
               // The wording depends on the count and names the first commenter. One commenter
               // gives one name, two give both names, and more give the first name plus the rest
               // as a number; for example, 5 commenters give the first name and 4 others.
               int numberOfComments = notif.commentsJids.size();
               userOfInterest = User.findByJid(notif.commentsJids.get(0));
               if(userOfInterest!=null)
                  userName = userOfInterest.getName();
               if( numberOfComments==1 ) {
                  notifMessage = resources.getString(R.string.status24notifications_XcommentedYourStatus, "#"+userName+"#");
                  displayWithEmphasis = true;
               } else if( numberOfComments==2 ) {
                  userOfInterest = User.findByJid(notif.commentsJids.get(1));
                  String userName2 = "";
                  if(userOfInterest!=null)
                     userName2 = userOfInterest.getName();
                  notifMessage = resources.getString(R.string.status24notifications_XandYcommentedYourStatus, "#"+userName+"#", "#"+userName2+"#");
                  displayWithEmphasis = true;
               } else {
                  notifMessage = resources.getString(R.string.status24notifications_XandYothersCommentedYourStatus, "#"+userName+"#", (numberOfComments-1));
                  displayWithEmphasis = true;
               }
               break;
               
            case STATUS24_NOTIFICATION_TYPE_COMMENTS_AFTER_MINE:
               // Names the status owner without marks; titleFirst false makes the emphasis below
               // start with plain text.
               userOfInterest = User.findByJid(notif.statusJid);
               if(userOfInterest!=null)
                  userName = userOfInterest.getName();
               notifMessage = resources.getString(R.string.status24notifications_morePeopleCommentedStatus, userName);
               displayWithEmphasis = true;
               titleFirst = false;
               break;

            default:
               break;
         }
         
         // Handle marks to emphasize words in the notification message
         if( displayWithEmphasis ) 
         {
            // Splitting on # gives alternating plain and marked pieces. For example, "#Ann# liked
            // your status" splits into "", "Ann" and " liked your status"; the empty first piece
            // is skipped without flipping the flag, so "Ann" is bold and the rest is plain. With
            // titleFirst false, the first piece kept is plain and bold starts from the second.
            boolean emphasize = titleFirst;
            final String token = "#";
            String[] split = notifMessage.split(token);
            // String.split drops trailing empty pieces, so a message made only of # marks yields
            // no pieces and an empty message yields one empty piece; both are shown unchanged.
            if( split.length==0 || (split.length==1 && split[0].length()==0) ) {
               holder.notificationText.setText(notifMessage);
               
            } else {
               int firstIndex = 0;
               if( split[0].length()==0 )
                  firstIndex = 1;
               
               SpannableStringBuilder ssb = new SpannableStringBuilder();
               for( int i = firstIndex; i<split.length ; i++ ) 
               {
                  if( emphasize ) {
                     int start = ssb.length();
                     ssb.append(split[i]);
                     StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                     ssb.setSpan(styleSpan, start, start+split[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                  } else {
                     ssb.append(split[i]);
                  }
                  
                  if( emphasize )
                     emphasize = false;
                  else emphasize = true;
               }
               
               holder.notificationText.setText(ssb);
            }
            
         } else 
         {
            holder.notificationText.setText(notifMessage);
         }
         
         // Set preview for video|picture|text message
         if( notif.message==null ) 
         {
            // Loads the status message once when the notification lacks it, using the statusId and
            // the jid split at @ into its two parts. The message is stored on the notification so
            // later binds reuse it.
            String[] split = notif.statusJid.split("@");
            Status24 status24 = Status24.loadFromCursor(
                  String.valueOf(notif.statusId), split[0], split[1]);
            if( status24 != null ) {
               notif.message = status24.getMessage();
            }
         }
         if( notif.message != null ) {
            final Cloud9Message message = notif.message;
            final ImageView imgView = holder.imagePreview;
            final TextView txtView = holder.textPreview;
            
            String[] split = notif.statusJid.split("@");
            // Loaded again here only to build the cache file name for filtered thumbnails.
            Status24 status24 = Status24.loadFromCursor(
                  String.valueOf(notif.statusId), split[0], split[1]);
            
            MessageType type = message.getMessageType();
            if( type==MessageType.TEXT ) {
               imgView.setVisibility(View.GONE);
               txtView.setVisibility(View.VISIBLE);
               if(message.hasEmojiTags()) {
                  txtView.setText(EmojiUtils.getInstance().emojifyTaggedText(message.getText()), BufferType.SPANNABLE);
               } else { txtView.setText(message.getText(), BufferType.SPANNABLE); }
               
               // Text color
               if(!message.getMessagePingTextUseDarkText())
                  txtView.setTextColor(Color.WHITE);
               else txtView.setTextColor(Color.BLACK);
               
               // Text alignment
               String alignment = message.getMessagePingTextAlignment();
               // "l" aligns left, "c" centers and any other value aligns right; no value aligns
               // left.
               if(alignment!=null) {
                  if(alignment.equals("l")) txtView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
                  else if(alignment.equals("c")) txtView.setGravity(Gravity.CENTER);
                  else txtView.setGravity(Gravity.CENTER_VERTICAL|Gravity.RIGHT);
               } else txtView.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
               
               // Background color
               String color = message.getMessagePingTextBGColor();
               // The color string goes through Color.parseColor; with no color the background is
               // white.
               if(color != null)
                  txtView.setBackgroundColor(Color.parseColor(color));
               else txtView.setBackgroundColor(Color.WHITE);
               
               // Font style on text
               String fontName = message.getMessagePingTextFont();
               if(fontName!=null) {
                  AssetManager am = mContext.getAssets();
                  Typeface typeFace = null;
                  try { 
                     // Each configured font file is matched by the part of its name before the
                     // first dot, so Foo.ttf matches font name Foo, and it is loaded from the
                     // assets fonts folder. The loop does not stop at a match, so the last match
                     // wins.
                     for(int i = 0; i<Config.PING_FONTS.size(); i++) {
                        String fileName = Config.PING_FONTS.get(i);
                        
                        String[] names = fileName.split("\\.");
                        String name = names[0];
                        
                        if(name.equals(fontName)) {
                           typeFace = Typeface.createFromAsset(am, "fonts/" + fileName);
                        }
                     }
                  } catch (Exception e) {
                     Log.e(TAG, "Error getting font on color pings status preview ", e);
                  }
                  // Any failure or missing match falls back to the default typeface in normal
                  // style.
                  if(typeFace != null)
                     txtView.setTypeface(typeFace);
                  else txtView.setTypeface(null, android.graphics.Typeface.NORMAL);
               } else txtView.setTypeface(null, android.graphics.Typeface.NORMAL);

               // The size is fixed at 12sp regardless of the message's own styling.
               txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else if( type==MessageType.IMAGE ) {
               txtView.setVisibility(View.GONE);
               imgView.setVisibility(View.VISIBLE);
               
               // Stickers or still images?
               if(message.getWidgetType()==WidgetType.STICKER) {
                  imgView.setBackgroundColor(Color.WHITE);
                  imgView.setScaleType(ScaleType.CENTER_INSIDE);
                  StickerMessage sticker = (StickerMessage)message;
                  int size = sticker.getListSize();
                  // Tries each sticker name in order and stops at the first one whose drawable is
                  // a BitmapDrawable. A failed lookup or cast is logged and the next name is
                  // tried; the view stays empty if none succeeds.
                  for(int i = 0; i<size; i++) {
                     try {
                        Drawable stckrDrawable = EmojiUtils.getInstance().getEmojiDrawable2Ping(sticker.getName(i));
                        imgView.setImageBitmap(((BitmapDrawable) stckrDrawable).getBitmap());
                        break;
                     } catch (Exception e) {
                        Log.w(TAG, "Could not get sticker image", e);
                     }
                  }
                  
               } else {
                  imgView.setScaleType(ScaleType.CENTER_CROP);

                  // Preview file on cloud
                  String thumbnailUrl = message.getMessageStatusThumbnailSmall();
                  // Without a small thumbnail, the full media URI is loaded into the preview.
                  if( thumbnailUrl==null ) {
                     thumbnailUrl = message.getMediaUri();
                     mImageLoader.displayImage(thumbnailUrl, imgView, 
                           mImageDisplayOptions, mPreviewImageLoadingListener);
                  } else if(message.getMessageStatusNeedsToApplyFilter()) {
                     // The filtered thumbnail is cached in a temp file named from the status, so
                     // later binds can decode it straight from disk instead of loading and
                     // filtering it again.
                     String key = Config.getFilenameForStatusThumbnailCaching(status24, true);
                     final String filename = Config.getTempFilePath("", key, false);
                     File file = new File(filename);
                     Bitmap cachedBitmap = null;
                     if(file.exists()) {
                        try {
                           cachedBitmap = ImageUtils.decodeBitmap(Uri.fromFile(file));
                        } catch (IOException e) {
                           e.printStackTrace();
                        }
                     }
                     if(cachedBitmap != null) {
                        imgView.setImageBitmap(cachedBitmap);
                     } else {
                        // loadImage does not bind to the view, so the tag records which file this
                        // row expects. bindView clears the tag, and the callbacks draw only while
                        // the tag still equals this file name.
                        imgView.setTag(filename);
                        mImageLoader.loadImage(message.getMessageStatusThumbnailSmall(), 
                              mImageDisplayOptions, new ImageLoadingListener() {

                                 @Override
                                 public void onLoadingStarted(String imageUri, View view) {
                                    mPreviewImageLoadingListener.onLoadingStarted(imageUri, view);
                                 }

                                 @Override
                                 public void onLoadingFailed(String imageUri, View view,
                                    FailReason failReason) {
                                    mPreviewImageLoadingListener.onLoadingFailed(imageUri, view, failReason);
                                 }

                                 @Override
                                 public void onLoadingComplete(String imageUri, View view,
                                       Bitmap loadedImage) {
                                    // A filter name of "none" shows the loaded bitmap as is and
                                    // writes no file. Any other name runs that filter and saves
                                    // the result, so the next bind finds it on disk; the save
                                    // happens even if the row was rebound meanwhile.
                                    if(!message.getMessagePingMediaInitialFilter().equalsIgnoreCase("none")) {  
                                       List<GPUImageFilter> mFilterList = new ArrayList<GPUImageFilter>();
                                       mFilterList.add(PingTemplate.getFilterByName(mContext, message.getMessagePingMediaInitialFilter()));
                                       GPUImage.getBitmapForMultipleFilters(loadedImage, mFilterList, new GPUImage.ResponseListener<Bitmap>() {
                                             @Override
                                             public void response(Bitmap item) {
                                                if(filename.equals(imgView.getTag()))
                                                   imgView.setImageBitmap(item);
                                                ImageUtils.saveBitmaponFile(item, filename);
                                             }
                                          });
                                    } else if(filename.equals(imgView.getTag())) {
                                       imgView.setImageBitmap(loadedImage);
                                    }
                                    mPreviewImageLoadingListener.onLoadingComplete(imageUri, view, loadedImage);
                                 }

                                 @Override
                                 public void onLoadingCancelled(String imageUri, View view) {
                                    mPreviewImageLoadingListener.onLoadingCancelled(imageUri, view);
                                 }

                           });
                     }
                  } else {
                     // An unfiltered thumbnail is displayed directly through the loader.
                     mImageLoader.displayImage(thumbnailUrl, imgView, 
                           mImageDisplayOptions, mPreviewImageLoadingListener);
                  }
               }
               
            } else if( type==MessageType.VIDEO ) {
               txtView.setVisibility(View.GONE);
               imgView.setVisibility(View.VISIBLE);  
               imgView.setScaleType(ScaleType.CENTER_CROP);
               
               String thumbnailUrl = message.getMessageStatusThumbnailSmall();
               // Without a thumbnail URL, the frame is taken from the local copy of the video,
               // named from its media URI under the app path; a failure to build that path is only
               // logged.
               if( thumbnailUrl==null ) {
                  try {
                     String fullPath = Config.getPath()+"/"+EncryptUtils.getFileNameFromUri(message.getMediaUri());
                     generateVideoPreviewIntoView(fullPath, imgView);
                  } catch (Exception e) {
                     Log.w(TAG, e);
                  }
               } else mImageLoader.displayImage(thumbnailUrl, imgView, 
                     mImageDisplayOptions, mPreviewImageLoadingListener);
            }
         }
      }

      @Override
      public void status24NotificationsProcessed() 
      {
         // Replaces the snapshot with the manager's current list and redraws, so visible rows are
         // rebound through getView.
         mObjects.clear();
         mObjects.addAll(Status24Manager.getInstance().getNotifications());
         notifyDataSetChanged();
      }

      @Override
      public void status24NotificationsReferenceDateChanged() 
      {
         // Only status24NotificationsProcessed() is relevant to this adapter.
      }
      
      @Override
      protected void finalize() throws Throwable 
      {
         Status24Manager.getInstance().removeNotificationsListener(this);
         super.finalize();
      }
      
      private void cancelVideoPreviewGenerationForView(ImageView imgView)
      {
         // Dropping the entry means a frame still being extracted for this view is discarded when
         // it arrives.
         synchronized (mAsyncVideoPreviewsBeingGenerated) {
            mAsyncVideoPreviewsBeingGenerated.remove(imgView);
         }
      }
      
      private void generateVideoPreviewIntoView(final String path, final ImageView imgView)
      {
         // On a cache hit the frame is drawn at once; otherwise the view is registered with this
         // path and extraction is queued. Locks are taken map first, then cache, and getFrame
         // takes only the cache lock.
         synchronized (mAsyncVideoPreviewsBeingGenerated) {
            Bitmap cached = null;
            synchronized (mVideoPreviewCache) {
               cached = mVideoPreviewCache.get(path);
            }
            if(cached==null) {
               mAsyncVideoPreviewsBeingGenerated.put(imgView, path);
               EXECUTOR_SERVICE.submit(new Runnable() {
                  
                  @Override
                  public void run() 
                  {
                     // Runs on the worker thread; the result is applied on the main thread because
                     // views may only be changed there.
                     final Bitmap bmp = getFrame(path);
                     new Handler(Looper.getMainLooper()).post(new Runnable() {
                        
                        @Override
                        public void run() {
                           synchronized (mAsyncVideoPreviewsBeingGenerated) {
                              String asyncPath = mAsyncVideoPreviewsBeingGenerated.get(imgView);
                              // Applies the frame only if the view is still waiting for this same
                              // path; a rebound view has no entry or a different path, so the old
                              // frame is dropped. The entry is cleared even when extraction
                              // returned null.
                              if(asyncPath!=null && asyncPath.equals(path)) {
                                 if(bmp!=null) {
                                    imgView.setScaleType(ScaleType.CENTER_CROP);
                                    imgView.setImageBitmap(bmp);
                                    imgView.setBackgroundColor(Color.TRANSPARENT);
                                 }
                                 mAsyncVideoPreviewsBeingGenerated.remove(imgView);
                              }
                           }
                        }
                     });
                  }
               });
            } else {
               imgView.setScaleType(ScaleType.CENTER_CROP);
               imgView.setImageBitmap(cached);
               imgView.setBackgroundColor(Color.TRANSPARENT);
            }
         }
      }
      
      private Bitmap getFrame(String path) 
      {
         Bitmap cached = null;
         // Checks the cache again because an earlier queued task may have produced this path's
         // frame meanwhile.
         synchronized (mVideoPreviewCache) { cached = mVideoPreviewCache.get(path); }
         if(cached==null) {
            // MICRO_KIND gives a small square thumbnail; a null result is not cached, so the next
            // bind tries again.
            cached = ThumbnailUtils.createVideoThumbnail(path, Thumbnails.MICRO_KIND);
            if(cached != null)
               synchronized (mVideoPreviewCache) { mVideoPreviewCache.put(path, cached); }
         }
         return cached;
      }
   }
}
