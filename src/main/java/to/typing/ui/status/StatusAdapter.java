/*
 * Shows one list cell per contact, built from the first status row for that contact in a status
 * cursor. processStatus hands the cursor to a background task that groups rows by username@server,
 * counts leading unread rows, holds back statuses whose media or big thumbnail is not yet
 * available (starting their download and reprocessing when a thumbnail arrives), and sorts the
 * rest newest first before setStatus swaps them in. getView inflates rows through newView, which
 * stores a Status24Holder in the row tag, and bindView fills it according to the message type:
 * styled text, an image loaded through ImageLoader with an optional GPU filter, or a video
 * placeholder replaced by a thumbnail or a frame built on a single worker thread. A
 * shared-preferences flag marks the first run ever, during which the delegate is told items are
 * hidden until status syncing reports zero.
 */
package to.typing.ui.status;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.todddavies.components.progressbar.ProgressWheel;

import io.lqd.sdk.Liquid;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.Status24Manager.StatusDownloaderListener;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.StickerMessage;
import to.typing.federation.RegisterManager;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.RatioImageView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.DateUtils;
import to.typing.util.EmojiUtils;
import to.typing.util.EncryptUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.UrlUtils;
import to.typing.util.Utils;

/**
 * Items live in mStatus, which is replaced as a whole by setStatus; bindView and the download
 * callbacks only swap the Status24 inside an existing StatusAdapterObject.
 */
public class StatusAdapter extends BaseAdapter {
    
    private static final String TAG = StatusAdapter.class.getSimpleName();
    
    /**
     * This represents a status in the list PROCESSED, so I know if it's unread or not.
     */
    private class StatusAdapterObject {
        public Status24 status;
        /**
         * Number of unread rows for this contact counted before its first read row in cursor
         * order; it stays 0 when the contact's first row is already read.
         */
        public int unreadCount;
        public StatusAdapterObject(Status24 s, int ucount) {
            this.status = s; 
            this.unreadCount = ucount;
        }
    }
    
    /**
     * onAdapterRefresh receives getCount() after every notifyDataSetChanged;
     * hidingSomeStatusDueToLoading tells the host whether some contacts are being held back while
     * their media loads.
     */
    interface OnStatusAdapterRefresh {
        public void onAdapterRefresh(int count);
        public void hidingSomeStatusDueToLoading(boolean hiding);
    }
    
    private LayoutInflater mInflater = null; 
    /**
     * Holds up to 9 generated video frames keyed by file path (LruCache counts each entry as 1 by
     * default); every access synchronizes on the cache because the worker thread and the main
     * thread both use it.
     */
    private LruCache<String,Bitmap> mVideoPreviewCache = null;
    /**
     * Maps each image view to the video path it is currently waiting for; a finished frame is
     * applied only while the view still maps to that same path, so a recycled row does not receive
     * another row's frame.
     */
    private HashMap<ImageView, String> mAsyncVideoPreviewsBeingGenerated = null;
    /**
     * One worker thread, so video frames are generated one at a time in submission order.
     */
    private ExecutorService EXECUTOR_SERVICE = null;
    /**
     * Compared with each status owner's jid in bindView to show the account's own username instead
     * of a display name.
     */
    private String mMyJid = null;
    private Context mContext = null;
    private ImageLoader mImageLoader = null;
    private DisplayImageOptions mImageDisplayOptions = null;
    private DisplayImageOptions mUserPhotoDisplayOptions = null;
    private ImageLoadingListener mPreviewImageLoadingListener = null;
    private View.OnClickListener mClickListener = null;
    private View.OnClickListener mCommentClickListener = null;
    private View.OnClickListener mLikesClickListener = null;
    private View.OnClickListener mLikeClickListener = null;
    /**
     * Holds 320dp already converted to pixels by convertDpToPixel; at densityDpi 480 it is 320 * 3
     * = 960.
     */
    private float mMaxMediaHeightInDp = 0;
    private OnStatusAdapterRefresh mDelegate;
    
    private List<StatusAdapterObject> mStatus = null;
    /**
     * Media URIs whose reload from the server is in flight; bindView checks it so the same URI is
     * not requested again while a reload is running.
     */
    private List<String> downloadingUris = null;
    /**
     * The grouping task currently running; processStatus cancels it before starting another so
     * that only the newest cursor's result is applied.
     */
    private C9IMAsyncTask<Object,Void,List<StatusAdapterObject>> mCurrentProcessTask = null;
    /**
     * Non-null while a task is polling for the end of syncing, which keeps a single checkFinish
     * loop alive.
     */
    private C9IMAsyncTask<Object,Void,List<StatusAdapterObject>> mCheckFinishTask = null;
    private Cursor mCurrentCursorToProcess = null;
    /**
     * When this is true, processStatus stores the newest cursor in mCurrentCursorToProcess instead
     * of processing it.
     */
    private boolean mWaitingToProccess = false;
    /**
     * The cursor most recently passed to processStatus; thumbnail callbacks compare against it and
     * reprocess only if their cursor is still the current one.
     */
    private Cursor mCurrentCursor = null;
    /**
     * True while some contacts are held back; isEmpty uses it so the list does not report itself
     * empty during loading.
     */
    private boolean mHiding = false;
    /**
     * Set only when the first-run preference was not yet written; it makes results wait for status
     * syncing to finish before the hiding state is reported.
     */
    private boolean mFirstTime = false;

    /**
     * Starts with an empty list.
     */
    public StatusAdapter(Context context) {
        this(context,null);
    }
    
    public StatusAdapter(final Context context, List<StatusAdapterObject> status) {
    	
    	mContext = context;
    	if (status == null) status = new ArrayList<StatusAdapterObject>();
    	
    	// Copies the given list so later changes by the caller do not reach the adapter.
    	this.mStatus = new ArrayList<StatusAdapterObject>(status);
        
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Converted once here and reused as the fixed height for image and video previews.
        this.mMaxMediaHeightInDp = convertDpToPixel(320,context);
        mVideoPreviewCache = new LruCache<String, Bitmap>(9);
        mAsyncVideoPreviewsBeingGenerated = new HashMap<ImageView, String>();
        this.EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
        // The single worker thread runs this first, lowering its priority; later video-frame jobs
        // run on that same thread.
        this.EXECUTOR_SERVICE.submit(new Runnable(){
            @Override
            public void run() {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }});
        // Read once at construction; if the account changes afterwards bindView still compares
        // against this jid.
        this.mMyJid = RegisterManager.getInstance().getAccount().getJid();
        this.mImageLoader = ImageLoader.getInstance();
        this.mImageDisplayOptions = ImageUtils.getMinimalImageDisplayOptions();
        int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
        // Missing or failed user photos fall back to the theme's no-photo drawable resolved here.
        this.mUserPhotoDisplayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);
        // Shared by all preview loads; each image view's tag must be its ProgressBar (set in
        // addViewsToLists). On completion the view switches to ratio mode with width/height, e.g.
        // a 640x480 bitmap gives 1.333.
        mPreviewImageLoadingListener = new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                ProgressBar progress = (ProgressBar) view.getTag();
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Log.d(TAG, "onLoadingFailed " + imageUri);
                ProgressBar progress = (ProgressBar) view.getTag();
                progress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ProgressBar progress = (ProgressBar) view.getTag();
                progress.setVisibility(View.INVISIBLE);
                RatioImageView imgView = (RatioImageView)view;
                imgView.setRatio((float)loadedImage.getWidth()/(float)loadedImage.getHeight());
                imgView.setDontUseRatio(false);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                ProgressBar progress = (ProgressBar) view.getTag();
                progress.setVisibility(View.INVISIBLE);
            }
        };
        // Row click: the row tag is the holder. If its status is missing it is reloaded from the
        // stored id, username and server; without a message the failure is logged and tracked,
        // otherwise the reader opens with the chat jid and status id.
        mClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Status24Holder holder = (Status24Holder) v.getTag();
                if(holder.status == null){
                	if(holder.status24id > 0 && holder.status24username != null && holder.status24server != null){
                		holder.status =  Status24.loadFromCursor(String.valueOf(holder.status24id), holder.status24username, holder.status24server);
                	}
                }
                if(holder.status == null || holder.status.getMessage() == null){
                	Log.e(TAG,"Status without message");
                	logWhyUserCannotEnterStatus(holder.status, holder.status != null ? holder.status.getMessage() : null, holder.status24username, null);
                }else{
                	
	                Intent intent = new Intent(mContext,StatusScrollableReaderActivity.class);
	                intent.putExtra("jid",holder.status.getMessage().getChatWithJid());
	                intent.putExtra("status_message",holder.status.getStatusId());
	                mContext.startActivity(intent);
                }
            }
        };
        
        downloadingUris = new ArrayList<String>();
        
        // Comment count, its holder and the comment button open the reader with the comments flag.
        mCommentClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                likesCommentsMethodClick(v, true);
            }
        };
        
        // Like count and its holder open the reader with the likes flag instead.
        mLikesClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                likesCommentsMethodClick(v, false);
            }
        };
        
        // The like button's tag is the Status24 set in bindView; the like is handled by the
        // manager only when its instance exists.
        mLikeClickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Status24 status = (Status24)v.getTag();
                Status24Manager managerInstance = Status24Manager.getInstance();
                if (managerInstance != null)
                {
                    managerInstance.handlePostLikeStatus24ExtraInfo(mContext, status);
                }
            }
        };
    }
    
    /**
     * Needs to be set before the first processStatus with a cursor, because processCursor and its
     * result handler call the delegate directly.
     */
    public void setDelegate(OnStatusAdapterRefresh delegate){
        mDelegate = delegate;
    }
    
    /**
     * Tracks which data was missing when a status could not be opened.
     */
    public void logWhyUserCannotEnterStatus(Status24 status, Cloud9Message message, String holderStatusUsername, String hasType){
    	// Any exception while building or sending the event only prints a stack trace, so a click
    	// on a broken status cannot crash through here.
    	try{
    		HashMap<String, Object> properties = new HashMap<String, Object>();
    		// Presence is sent as 1 or 0, with ids and username added only when the corresponding
    		// object exists; hasType is passed through as given.
    		properties.put("hasStatus", status != null ? 1 : 0);
    		properties.put("hasMessage", message != null ? 1 : 0);
    		properties.put("hasUsername", holderStatusUsername != null ? 1 : 0);
    		properties.put("hasType", hasType);
    		if(status != null){
    			// The status id is narrowed to int before it is sent.
    			properties.put("statusid", (int)status.getId());
    		}
    		if(message != null){
    			properties.put("messageid", message.getPacketID());
    		}
    		if(holderStatusUsername != null){
    			properties.put("holderStatusUsername", holderStatusUsername);
    		}
    		Liquid.getInstance().track("cannot_enter_status", properties);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Every refresh, including those from setStatus and checkFinish, reports the new count to the
     * delegate.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if(mDelegate != null){
            mDelegate.onAdapterRefresh(getCount());
        }
    }
    
    /**
     * A null list becomes empty; the list is copied, so the adapter owns its own instance.
     */
    public void setStatus(List<StatusAdapterObject> status) {
        if (status == null) status = new ArrayList<StatusAdapterObject>();
        this.mStatus = new ArrayList<StatusAdapterObject>(status);
        notifyDataSetChanged();
    }

    /**
     * Cancelling first means the old task's onPostExecute sees isCancelled and drops its result. A
     * null cursor clears the list and any parked cursor.
     */
    public void processStatus(final Cursor cursor) {
        mCurrentCursor = cursor;
        if (mCurrentProcessTask != null) {
            mCurrentProcessTask.cancel(true);
            mCurrentProcessTask = null;
        }
        if (cursor == null) {
            setStatus(null);
            mWaitingToProccess = false;
            mCurrentCursorToProcess = null;
        }else{
        	if (mWaitingToProccess) {
	            mCurrentCursorToProcess = cursor;
	        }else{
	                processCursor(cursor);
	        }
        }
    }
    
    /**
     * The task receives its inputs through start(...): index 0 is this adapter, 1 the cursor, 2
     * the content resolver.
     */
    private void processCursor(final Cursor c) {
        mCurrentProcessTask = new C9IMAsyncTask<Object,Void,List<StatusAdapterObject>>() {
        	
        	// Set when at least one contact was left out because its status or thumbnail was not
        	// ready.
        	boolean hidingSomeStatus = false;
        	
            @Override
            protected List<StatusAdapterObject> doInBackground()
                    throws Exception {
                final Cursor c = (Cursor) getParams()[1];
                ContentResolver cr = (ContentResolver) getParams()[2];
                List<StatusAdapterObject> tmpStatus = new ArrayList<StatusAdapterObject>();
                
                // Rows grouped per username@server in cursor order, plus per-contact unread counts
                // and a marker for contacts where a read row has been seen.
                Map<String, List<Status24>> statusByJid = new HashMap<String, List<Status24>>();
                Map<String, Integer> unreadByJid = new HashMap<String,Integer>();
                Map<String, Boolean> readByJid = new HashMap<String,Boolean>();
                
                // Rewinds the cursor, since it may have been read before; cancellation and closing
                // are checked on every step so a replaced cursor stops the scan.
                if (!isCancelled() && !c.isClosed()) c.moveToPosition(-1);
                while (!isCancelled() && !c.isClosed() && c.moveToNext()) {
                        Status24 status = Status24.loadFromCursor(c,cr);
                        String sjid = status.getUsername() + "@" + status.getServer();
                        if (statusByJid.containsKey(sjid)) {
                            statusByJid.get(sjid).add(status);
                        }else{
                            List<Status24> status24List = new ArrayList<Status24>();
                            status24List.add(status);
                            statusByJid.put(sjid, status24List);
                        }
                        // Only unread rows before the first read row count. For rows unread,
                        // unread, read, unread of one contact, the count reaches 2 and the last
                        // unread row is ignored because readByJid is already set.
                        if (status.getIsUnread()){
                            Integer unread = unreadByJid.get(sjid);
                            Boolean read = readByJid.get(sjid);
                            if (unread == null && read == null) {
                                unreadByJid.put(sjid, 1);
                            }else if (read == null) {
                                unreadByJid.put(sjid,unread+1);
                            }
                        }else{
                            readByJid.put(sjid, true);
                        }
                }

                // Only the first row of each contact in cursor order becomes a list item; the
                // other rows only feed the counts.
                for (Map.Entry<String, List<Status24>> entry : statusByJid.entrySet()){
                    if (isCancelled()) break;
                    List<Status24> list = entry.getValue();
                    int size = list.size();
                    boolean isMostRecentUnread = (size > 0 ? list.get(0).getIsUnread() : false);
                    if (size > 0){
                        Status24 s = list.get(0);
                        // A status not ready to show starts its download and is left out of this
                        // pass.
                        if(!s.getIsReadyToShow()){
                            s.downloadIfNeeded();
                            hidingSomeStatus = true;
                        }else{
                            boolean mayShow = true;
                            // A status with a big thumbnail is shown only when that thumbnail is
                            // already in the memory or disk cache; otherwise it is hidden and the
                            // thumbnail is fetched.
                            String bigThumb = s.getMessage().getMessageStatusThumbnailBig();
                            if (bigThumb != null){
                                Bitmap bmp = mImageLoader.getMemoryCache().get(bigThumb);
                                boolean exists = false;          
                                if (bmp == null){
                                    File f = mImageLoader.getDiscCache().get(bigThumb);
                                    if (f != null && f.exists()){
                                        exists = true;
                                    }
                                }else{
                                    exists = true;
                                }
                                if (!exists){
                                    hidingSomeStatus = true;
                                    mayShow = false;
                                    mImageLoader.loadImage(bigThumb, mImageDisplayOptions, new ImageLoadingListener() {
                                        
                                        @Override
                                        public void onLoadingStarted(String imageUri, View view) {
                                        }
                                        
                                        @Override
                                        public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                                        }
                                        
                                        @Override
                                        public void onLoadingComplete(String imageUri, View view,
                                                Bitmap loadedImage) {
                                            // Reprocesses only if this task's cursor is still the
                                            // newest and open, so thumbnails from an old cursor do
                                            // not trigger work.
                                            if (c == mCurrentCursor && !c.isClosed()){
                                                    processStatus(mCurrentCursor);
                                            }
                                        }
                                        
                                        @Override
                                        public void onLoadingCancelled(String imageUri, View view) {
                                        }
                                    });
                                }
                            }
                            if (mayShow){
                                // The unread count is carried only when the contact's first row is
                                // unread; otherwise 0.
                                tmpStatus.add(new StatusAdapterObject(s,(isMostRecentUnread ? unreadByJid.get(s.getChatJID()) : 0)));
                            }
                        }
                    }
                }
                if (!isCancelled()){
                    // Newest first: rhs minus lhs on createdAt puts larger timestamps earlier.
                    Collections.sort(tmpStatus,new Comparator<StatusAdapter.StatusAdapterObject>() {
                        @Override
                        public int compare(StatusAdapterObject lhs, StatusAdapterObject rhs) {
                            return (int) (rhs.status.getCreatedAt() - lhs.status.getCreatedAt());
                        }
                    });
                }
                return tmpStatus;
            }

            @Override
            protected void onPostExecute(Exception exception,
                    List<StatusAdapterObject> result) {
                // On the first run while syncing is still in progress the hiding state is deferred
                // to checkFinish; otherwise it is reported right away. The list is updated in both
                // cases.
                if(!isCancelled()){
                	StatusAdapter sa = (StatusAdapter) getParams()[0];
                	if(Status24Manager.getInstance().syncingStatus() > 0 && mFirstTime){
                		if(mCheckFinishTask == null){
                			mCheckFinishTask = this;
                			checkFinish();
                		}
                	}else{
                		sa.mDelegate.hidingSomeStatusDueToLoading(hidingSomeStatus);
                		mHiding = hidingSomeStatus;
                		mFirstTime = false;
                	}
                    sa.taskFinishedWithResult(result, exception);
                }
            }
            
            // Polls until syncingStatus() reaches 0. Then, if no newer task is running, hiding is
            // reported only when the list has items, so an empty list can show its empty state;
            // finally the first-run state and the poll marker are cleared.
            private void checkFinish(){
            	if(Status24Manager.getInstance().syncingStatus() == 0 && mFirstTime){
            		if(mCurrentProcessTask == null ||mCurrentProcessTask.isCancelled()){
            			StatusAdapter sa = (StatusAdapter) getParams()[0];
            			boolean hiding = (sa.getCount() == 0 ? false : mHiding);
            			sa.mDelegate.hidingSomeStatusDueToLoading(hiding);
            			mHiding = hiding;
            			notifyDataSetChanged();
            		}
            		mFirstTime = false;
            		mCheckFinishTask = null;
            	}else{
	            	// Not finished yet: checks again later through AutoRunnable(1000).
	            	new AutoRunnable(1000) {
						
						@Override
						public void run() {
							checkFinish();
						}
					};
            	}
            }
        };
        // First run ever: report hiding and refresh right away, persist the flag so this happens
        // once, and run the task at minimum priority; later runs use maximum priority.
        SharedPreferences prefs = mContext.getSharedPreferences("STATUS_ADAPTER_PREFS", Context.MODE_PRIVATE); 
        if(!prefs.getBoolean("STATUS_ADAPTER_PREFS_RUNNED_ONCE", false)){
        	mDelegate.hidingSomeStatusDueToLoading(true);
        	mHiding = true;
        	notifyDataSetChanged();
        	prefs.edit().putBoolean("STATUS_ADAPTER_PREFS_RUNNED_ONCE", true).commit();
        	mFirstTime = true;
        }
        mCurrentProcessTask.setTaskName("StatusProcessTask");
        mCurrentProcessTask.setTaskPriority(mFirstTime ? Thread.MIN_PRIORITY : Thread.MAX_PRIORITY);
        mCurrentProcessTask.start(this,c, mContext.getContentResolver());
    }
    
    /**
     * On an exception the previous list stays; the task reference is cleared either way.
     */
    private void taskFinishedWithResult(List<StatusAdapterObject> result,
            Exception exception) {
        if (exception == null) {
            setStatus(result);
        }
        mCurrentProcessTask = null;
    }

    @Override
    public int getCount() {
        return (mStatus == null ? 0 : mStatus.size());
    }
    
    @Override
    public boolean isEmpty() {
    	return super.isEmpty() && !mHiding;
    }

    @Override
    public StatusAdapterObject getItem(int position) {
        return mStatus.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids change whenever the list is replaced.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // newView stores the Status24Holder in the row tag, which bindView and the row click
        // listener read.
        if (convertView == null)
            convertView = newView(parent);
        bindView(position, convertView);
        return convertView;
    }

    private void likesCommentsMethodClick(View v, boolean isComment) {
        // The view's tag must be the Status24 set in bindView, and its message must be non-null
        // here.
        Status24 status = (Status24)v.getTag();
        Intent intent = new Intent(mContext,StatusScrollableReaderActivity.class);
        intent.putExtra("jid",status.getMessage().getChatWithJid());
        intent.putExtra("status_message",status.getStatusId());
        
        if (isComment) {
            intent.putExtra("status_show_comments",true);
        } else {
            intent.putExtra("status_show_likes",true);
        }
        mContext.startActivity(intent);
    }
    
    /**
     * Each image view's tag is set to its ProgressBar, which the preview loading listener relies
     * on. The views go into both the slot lists and the all-views lists that bindView resets.
     */
    private void addViewsToLists(Status24Holder holder, ViewGroup vg, List<RatioImageView> imgList, List<C9IMTextView> txtList)
    {
        RatioImageView imgView = (RatioImageView)vg.findViewById(R.id.status_preview_image);
        imgView.setMaxHeightWhenUsingRatio((int) mMaxMediaHeightInDp);
        imgList.add(imgView);
        holder.allStatusImages.add(imgView);
        ProgressBar progress = (ProgressBar)vg.findViewById(R.id.imageProgress);
        imgView.setTag(progress);
        holder.allStatusImagesProgress.add(progress);
        C9IMTextView txtView = (C9IMTextView)vg.findViewById(R.id.status_preview_text);
        txtList.add(txtView);
        holder.allStatusTexts.add(txtView);
    }
    
    /**
     * Removing the mapping makes a pending frame callback skip this view.
     */
    private void cancelVideoPreviewGenerationForView(ImageView imgView) {
        synchronized(this.mAsyncVideoPreviewsBeingGenerated) {
            this.mAsyncVideoPreviewsBeingGenerated.remove(imgView);
        }
    }
    
    /**
     * Returns false when the local file exists and is smaller than the status minimum size: both
     * the media URI and remote URL are evicted from the image caches so a reload starts fresh.
     * Otherwise returns true and loads asynchronously, or from the saved filtered file when
     * skipFilter is set and it exists.
     */
    private boolean generateImagePreviewIntoView(final Status24 status,final Cloud9Message message, final String url, final RatioImageView imgView, boolean skipFileTest, final boolean skipFilter) {
    	if (UrlUtils.isFileUrl(url)){
	        URI uri = null;
	        File file = null;
	        try {
	            // A malformed or non-file URI makes URI.create or new File throw; file then stays
	            // null and the size test is skipped.
	            uri = URI.create(url);
	            file = new File(uri);
	        } catch (IllegalArgumentException ex) {
	        	ex.printStackTrace();
	        } 
	        if (!skipFileTest && (file != null && file.exists()) && file.length() < Status24.STATUS24_MINIMUM_IMAGE_FILESIZE){
	        	try{
		        	MemoryCacheUtils.removeFromCache(message.getMediaUri(), ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(message.getMediaUri(), ImageLoader.getInstance().getDiscCache());
        			MemoryCacheUtils.removeFromCache(message.getRemoteMediaURL(), ImageLoader.getInstance().getMemoryCache());
					DiskCacheUtils.removeFromCache(message.getRemoteMediaURL(), ImageLoader.getInstance().getDiscCache());
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	            return false;
	        }
    	}
        // Per-status cache file for the thumbnail with its initial filter already applied.
        final String filename = Config.getTempFilePath("",Config.getFilenameForStatusThumbnailCaching(status, false),false); 
        // The saved filtered file is reused only when skipFilter is true, the mode used for big
        // thumbnails.
        boolean fileExists = skipFilter && new File(filename).exists();
        if(!fileExists){
        	// Callbacks are forwarded with the captured imgView rather than the view argument,
        	// since loadImage is not bound to a view.
        	mImageLoader.loadImage(url, mImageDisplayOptions, new ImageLoadingListener() {
        		@Override
        		public void onLoadingStarted(String imageUri, View view) {
        			mPreviewImageLoadingListener.onLoadingStarted(imageUri, imgView);
        		}
        		
        		@Override
        		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        			mPreviewImageLoadingListener.onLoadingFailed(imageUri, imgView, failReason);
        		}
        		
        		@Override
        		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    final String myImageUri = imageUri;
        			// Full media: the message's filter is applied unless it is "none".
        			if(!skipFilter && !message.getMessagePingMediaFilter().equalsIgnoreCase("none")){
        				List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
    					filters.add(PingTemplate.getFilterByName(mContext, message.getMessagePingMediaFilter()));
    					
    					GPUImage.getBitmapForMultipleFilters(loadedImage, filters, new GPUImage.ResponseListener<Bitmap>() {
    						@Override
    						public void response(Bitmap item) {
    							imgView.setImageBitmap(item);
    							mPreviewImageLoadingListener.onLoadingComplete(myImageUri, imgView, item);
    						}
    					});
        			}else if(skipFilter && !message.getMessagePingMediaInitialFilter().equalsIgnoreCase("none") && message.getMessageStatusNeedsToApplyFilter()){
        				List<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
    					filters.add(PingTemplate.getFilterByName(mContext, message.getMessagePingMediaInitialFilter()));
    					
    					GPUImage.getBitmapForMultipleFilters(loadedImage, filters, new GPUImage.ResponseListener<Bitmap>() {
    						@Override
    						public void response(Bitmap item) {
    							imgView.setImageBitmap(item);
    							ImageUtils.saveBitmaponFile(item,filename);
    							mPreviewImageLoadingListener.onLoadingComplete(myImageUri, imgView, item);
    						}
    					});
        			}else{
        				imgView.setImageBitmap(loadedImage);
        				mPreviewImageLoadingListener.onLoadingComplete(imageUri, imgView, loadedImage);
        			}
        		}
        		
        		@Override
        		public void onLoadingCancelled(String imageUri, View view) {
        			mPreviewImageLoadingListener.onLoadingCancelled(imageUri, imgView);
        		}
        	});
        } else{
        	try{
        		// A decode failure is only printed; the view keeps whatever bitmap it had.
        		imgView.setImageBitmap(ImageUtils.decodeBitmap(Uri.fromFile(new File(filename))));
        	}catch(IOException ex){
        		ex.printStackTrace();
        	}
        }
        return true;
    }
    
    private void generateVideoPreviewIntoView(final Cloud9Message message, final String path, final RatioImageView imgView) {
        // check if we already generated the frame and return immediately if we did
        Bitmap cached = null;
        
        // The path is recorded for the view before the job is submitted, so
        // cancelVideoPreviewGenerationForView can drop it while the frame is being built.
        synchronized (this.mAsyncVideoPreviewsBeingGenerated) {
            synchronized (this.mVideoPreviewCache) {
                cached = this.mVideoPreviewCache.get(path);
            }
            if (cached == null) {
                this.mAsyncVideoPreviewsBeingGenerated.put(imgView, path);
                
                this.EXECUTOR_SERVICE.submit(new Runnable() {
                    public void run() {
                        // Runs on the worker thread; the bitmap is then posted to the main looper
                        // because views may only be changed there.
                        final Bitmap bmp = getFrame(path);
                        
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                synchronized (mAsyncVideoPreviewsBeingGenerated) {
                                    String currentImagePath = mAsyncVideoPreviewsBeingGenerated.get(imgView);
                                    // A null frame leaves the placeholder in place, but the
                                    // mapping is still removed.
                                    if (currentImagePath != null  && currentImagePath.equals(path)) {
                                        if (bmp != null) {
                                            imgView.setScaleType(ScaleType.CENTER_CROP);
                                            imgView.setImageBitmap(bmp);
                                            imgView.setBackgroundColor(Color.TRANSPARENT);
                                            imgView.setRatio((float)bmp.getWidth()/(float)bmp.getHeight());
                                            imgView.setDontUseRatio(false);
                                        }
                                        mAsyncVideoPreviewsBeingGenerated.remove(imgView);
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                // A cached frame is applied at once in the same way a generated one is.
                imgView.setScaleType(ScaleType.CENTER_CROP);
                imgView.setImageBitmap(cached);
                imgView.setBackgroundColor(Color.TRANSPARENT);
                imgView.setRatio((float)cached.getWidth()/(float)cached.getHeight());
                imgView.setDontUseRatio(false);
            }
        }
    }

    /**
     * Checks the cache again because an earlier queued job may already have built this frame; a
     * null thumbnail is not cached, so the next request tries again.
     */
    private Bitmap getFrame(String path) {
        Bitmap cached = null;
        synchronized (this.mVideoPreviewCache) {
            cached = this.mVideoPreviewCache.get(path);
        }
        if (cached == null) {
            cached = ThumbnailUtils.createVideoThumbnail(path,MediaStore.Video.Thumbnails.MINI_KIND);
            if (cached != null) {
                synchronized (this.mVideoPreviewCache) {
                    this.mVideoPreviewCache.put(path, cached);
                }
            }
        }
        return cached;
    }

	public void bindView(int position, View view) {
		Status24Holder holder = (Status24Holder) view.getTag();
        StatusAdapterObject statusAdapterObject = getItem(position);
        Status24 status = statusAdapterObject.status;
        // Same Status24 object as the row already shows: the view reset and the type-specific
        // setup below are skipped, keeping current images and text.
        boolean redisplaying = (holder.status == status);
        String jid = status.getUsername() + "@" + status.getServer();
        User user = User.findByJid(jid);
        
        holder.status = status;
        holder.status24id = status.getStatusId();
        holder.status24server = status.getServer();
        holder.status24username = status.getUsername();
        
        // The count and button views carry the Status24 in their tags for the like and comment
        // listeners.
        holder.numberOfComments.setTag(holder.status);
        holder.numberOfCommentsHolder.setTag(holder.status);
        holder.numberOfLikes.setTag(holder.status);
        holder.numberOfLikesHolder.setTag(holder.status);
        holder.buttonLike.setTag(holder.status);
        holder.buttonLikeHolder.setTag(holder.status);
        holder.buttonComment.setTag(holder.status);
        holder.buttonCommentHolder.setTag(holder.status);
        
        for(ProgressBar pb: holder.allStatusImagesProgress) {
            pb.setVisibility(View.INVISIBLE);
        }
        // A different status: clear images, padding and text, and cancel any pending frame or
        // image load that targets these views.
        if (!redisplaying) {
	        for(RatioImageView imgView: holder.allStatusImages) {
                imgView.setImageBitmap(null);
                imgView.setBackgroundColor(Color.TRANSPARENT);
	            imgView.setScaleType(ScaleType.CENTER_CROP);
	            imgView.setPadding(0, 0, 0, 0);
	            this.cancelVideoPreviewGenerationForView(imgView);
	            mImageLoader.cancelDisplayTask(imgView);
	        }
	        for(TextView txtView: holder.allStatusTexts) {
	            txtView.setText(null);
	        }
        }
        // Stays hidden when the owner's User cannot be found.
        holder.oneStatusHolder.setVisibility(View.INVISIBLE);
        if (user == null) {
            Log.e(TAG, "No user to show in status cell for jid " + jid);
        } else {
            boolean isMine = jid.equals(mMyJid);
            if(isMine) {
                holder.username.setText(user.getUsername());
            } else {
                holder.username.setText(user.getName());
            }

            holder.userPhoto.setImageBitmap(null);
            mImageLoader.displayImage(user.getPhotoURL(), holder.userPhoto, mUserPhotoDisplayOptions, null);
            
            ViewGroup h = holder.oneStatusHolder; 
            List<RatioImageView> imgList = holder.oneStatusImages;
            List<C9IMTextView> txtList = holder.oneStatusTexts;
            boolean hasFailed = false;
            h.setVisibility(ViewGroup.VISIBLE);
            int i = 0;
            Cloud9Message message = status.getMessage();
            if (message == null) {
                Log.w(TAG, "Status id " + status.getStatusId() + " from " + status.getUsername() + "@" + status.getServer() + " without message, maybe it was just posted");
            } else {
                // Each row has exactly one image and one text slot (index 0), created in newView.
                RatioImageView imgView = imgList.get(i);
                C9IMTextView txtView = txtList.get(i);
                hasFailed |= (message.getMessageState() == Cloud9Message.MessageState.FAILED);
                    
                Cloud9Message.MessageType msgType = message.getMessageType();
                // Full width, wrapped height; applied to the previews holder for image and video
                // cells.
                RelativeLayout.LayoutParams vp2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // Chooses the shadow theme variants for the edit, like and comment drawables
                // further down.
                boolean isToUseShadowCommentsLikes = false;  
                if (!redisplaying) {
	                if (msgType == Cloud9Message.MessageType.TEXT) {
	                    holder.shadow.setVisibility(View.GONE);
	                    imgView.setVisibility(View.GONE);
	                    txtView.setVisibility(View.VISIBLE);
	                    
	                    if (message.hasEmojiTags()) {
                            txtView.setText(EmojiUtils.getInstance().emojifyTaggedText(message.getText()), BufferType.SPANNABLE);
	                    } else {
	                        txtView.setText(message.getText(),BufferType.SPANNABLE);
	                    }
	                    if (message.hasTemplateBackground()) {
	                    	PingTemplate.getPingTemplateByName(message.getMessagePingTextTemplate());
	                    } else {
	                    	// White text unless the message asks for dark text.
	                    	if (!message.getMessagePingTextUseDarkText()) {
	                    		txtView.setTextColor(Color.WHITE);
	                    	}else{
	                    		txtView.setTextColor(Color.BLACK);
	                    	}
	                    	String bgColor = message.getMessagePingTextBGColor();
	                    	// A background color from the message is parsed with Color.parseColor
	                    	// and switches to the shadow theme; without one the background is
	                    	// white.
	                    	if (bgColor != null) {
	                    		isToUseShadowCommentsLikes = true;
	                    		txtView.setBackgroundColor(Color.parseColor(bgColor));
	                    	}else{
                                txtView.setBackgroundColor(Color.WHITE);
                            }
	                    }
	                    // "l" aligns left, "c" centres, any other value aligns right; no value
	                    // aligns left.
	                    String alignment = message.getMessagePingTextAlignment();
	                    if (alignment != null) {
	                    	if (alignment.equals("l")) {
	                    		txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	                    	}else if (alignment.equals("c")) {
	                    		txtView.setGravity(Gravity.CENTER);
	                    	}else{
	                    		txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	                    	}
	                    }else{
	                		txtView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	                    }
                        String font = message.getMessagePingTextFont();
                        if (font != null) {
                        	AssetManager am = mContext.getAssets();
                        	Typeface themeFont = null;
                        	try {
                                // Matches the font name against each bundled file name up to its
                                // first dot, e.g. "Foo.ttf" matches "Foo"; a later match
                                // overwrites an earlier one.
                                for(int k = 0; k < Config.PING_FONTS.size(); k++) {
                                    String localfont = Config.PING_FONTS.get(k);
                                    if(localfont.split("\\.")[0].equals(font)) {
                                    	themeFont = Typeface.createFromAsset(am, "fonts/" + localfont);
                                    }
                                }
                        	} catch (Exception e) {
                        		Log.e(TAG,"Error getting font on template status preview ",e);
                        	}
                        	if (themeFont != null) {
                        		txtView.setTypeface(themeFont);
                        	}else{
                        		txtView.setTypeface(null, Typeface.NORMAL);
                        	}
                        }else{
                        	txtView.setTypeface(null, Typeface.NORMAL);
                        }
                        // The parsed size goes to setTextSize(float), which uses sp; without a
                        // size the default is 18sp.
                        String textSize = message.getMessagePingTextFontSize();
                        if (textSize != null) {
                        	txtView.setTextSize(Float.parseFloat(textSize));
                        }else{
                        	txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }
	                }else if (msgType == Cloud9Message.MessageType.IMAGE) {
	                    txtView.setVisibility(View.GONE);
	                    imgView.setVisibility(View.VISIBLE);
	                    // Stickers: drawn centred on white with 5dp padding (10 px at density 2),
	                    // ignoring the ratio.
	                    if (message.getWidgetType() == Cloud9Message.WidgetType.STICKER){
                            holder.shadow.setVisibility(View.GONE);
	                        imgView.setBackgroundColor(Color.WHITE);
                            imgView.setScaleType(ScaleType.CENTER_INSIDE);
                            imgView.setDontUseRatio(true);
                            int padding = (int) (5.0F * this.mContext.getResources().getDisplayMetrics().density);
                            imgView.setPadding(padding, padding, padding, padding);
                            StickerMessage sm = (StickerMessage)message;
                            int size = sm.getListSize();
                            // The first sticker name that yields a drawable is shown; failures are
                            // logged and the next name is tried.
                            for(int j = 0;j<size;j++){
                            try {
                                BitmapDrawable bmd = (BitmapDrawable)EmojiUtils.getInstance().getEmojiDrawable2Ping(sm.getName(j));
                                imgView.setImageBitmap(bmd.getBitmap());
                                break;
                            } catch (Exception e) {
                                Log.w(TAG,"Could not get sticker image",e);
                            }
                            }
                            imgView.getLayoutParams().height = (int) mMaxMediaHeightInDp;
	                        holder.previewsHolder.setLayoutParams(vp2);
	                    }
                        else
	                    {
	                        holder.shadow.setVisibility(View.VISIBLE);
	                        isToUseShadowCommentsLikes = true;
	                        imgView.setDontUseRatio(true);
	                        imgView.setScaleType(ScaleType.CENTER_CROP);
	                        imgView.getLayoutParams().height = (int) mMaxMediaHeightInDp;
	                        holder.previewsHolder.setLayoutParams(vp2);
	                        // With a big thumbnail, or a status that is ready, the preview is
	                        // drawn now; otherwise the status is downloaded first.
	                        boolean hasThumbnailBig = (status.getMessage().getMessageStatusThumbnailBig() != null);
	                        String uri = message.getMediaUri();
	                    	if(uri != null) {
		                        if (hasThumbnailBig || status.getIsReadyToShow()) {
		                            // Uses the big thumbnail if there is one, else the media URI.
		                            // A false result (file too small) triggers a server reload,
		                            // unless that URI is already reloading or the status is not
		                            // ready.
		                            if (!generateImagePreviewIntoView(status,message, (hasThumbnailBig ? status.getMessage().getMessageStatusThumbnailBig() : uri), imgView, false, hasThumbnailBig)) {
		                                if (!downloadingUris.contains(uri) && status.getIsReadyToShow()) {
		                                    this.reloadImageFromServer(status,message, uri, imgView, false);
		                                }
		                            }
		                        }else{
		                            // Not ready and no thumbnail: the status is downloaded first.
		                            // The result replaces the item still holding this status, if
		                            // any, before the preview is drawn.
		                            final int finalPosition = position;
		                            final Status24 finalStatus = status;
		                            final RatioImageView finalImgView = imgView;
		                            final boolean hasBigThumb = hasThumbnailBig;
		                            
		                            status.downloadIfNeeded(new StatusDownloaderListener() {
		                                @Override
		                                public void downloadHasFinished(Status24 newStatus) {
		                                    
		                                    for (int k = 0; k < mStatus.size(); k++) {
		                                        StatusAdapterObject sao = mStatus.get(k);
		                                        if (sao.status == finalStatus) {
		                                            sao.status = newStatus;
		                                            mStatus.set(k, sao);
		                                            break;
		                                        }
		                                    }
		                                    // Filter mode is off here, so the message's media
		                                    // filter is applied to the downloaded image.
		                                    boolean result = generateImagePreviewIntoView(newStatus,newStatus.getMessage(), ( hasBigThumb ? newStatus.getMessage().getMessageStatusThumbnailBig() : newStatus.getMessage().getMediaUri()), 
		                                                finalImgView, false, false);
		                                    if (!result && !downloadingUris.contains(newStatus.getMessage().getMediaUri()) && newStatus.getIsReadyToShow()){
		                                            reloadImageFromServer(newStatus,newStatus.getMessage(),newStatus.getMessage().getMediaUri(), finalImgView, false);
		                                    }
		                                }
		                            });
		                        }
	                    	}
	                        holder.previewsHolder.setLayoutParams(vp2);
	                    }
	                }else if (msgType == Cloud9Message.MessageType.VIDEO) {
	                    holder.shadow.setVisibility(View.VISIBLE);
	                    isToUseShadowCommentsLikes = true;
	                    txtView.setVisibility(View.GONE);
	                    imgView.setVisibility(View.VISIBLE);
	                    // Music videos and other videos get different placeholders and background
	                    // colors until a thumbnail or frame replaces them.
	                    if (message.getWidgetType() == Cloud9Message.WidgetType.MUSIC_VIDEO) {
	                        imgView.setImageResource(R.drawable.typ_place_holder_music_video);
	                        imgView.setBackgroundColor(0xFFC2C9C5);
	                    } else {
	                        imgView.setImageResource(R.drawable.typ_place_holder_video);
	                        imgView.setBackgroundColor(0xFFB7B7B4);
	                    }
	                    imgView.setDontUseRatio(true);
	                    imgView.setScaleType(ScaleType.CENTER);
	                    imgView.getLayoutParams().height =  (int) mMaxMediaHeightInDp;
	                    holder.previewsHolder.setLayoutParams(vp2);
	                    // A big thumbnail is displayed directly; otherwise a frame is built from
	                    // the local file named after the media URI under Config.getPath().
	                    boolean hasThumbnailBig = (status.getMessage().getMessageStatusThumbnailBig() != null);
	                    if (hasThumbnailBig || status.getIsReadyToShow()) {
		                    try{
			                    if (hasThumbnailBig) {
			                        imgView.setScaleType(ScaleType.CENTER_CROP);
			                        imgView.setBackgroundColor(Color.TRANSPARENT);
			                        imgView.setImageBitmap(null);
			                        ImageLoader.getInstance().displayImage(message.getMessageStatusThumbnailBig(),imgView,ImageUtils.getMinimalImageDisplayOptions());
			                    } else {
			                        final String absolutePath = Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(message.getMediaUri());
			                        generateVideoPreviewIntoView(message, absolutePath, imgView);
			                    }
			                }catch(Exception e){
			                	Log.w(TAG,e);
			                }
	                    }else{
	                    	// Not ready and no thumbnail: download first, swap the new status into
	                    	// the matching item, then build the frame.
	                    	final Status24 finalStatus = status;
	                        final RatioImageView finalImgView = imgView;
	                        status.downloadIfNeeded(new StatusDownloaderListener() {
	                            
	                            @Override
	                            public void downloadHasFinished(Status24 newStatus) {
	                                for (int k = 0; k < mStatus.size(); k++) {
	                                    StatusAdapterObject sao = mStatus.get(k);
	                                    if (sao.status == finalStatus) {
	                                        sao.status = newStatus;
	                                        break;
	                                    }
	                                }
	                        
	                                final String absolutePath = Config.getPath() + "/" + EncryptUtils.getFileNameFromUri(newStatus.getMessage().getMediaUri());
	                                generateVideoPreviewIntoView(newStatus.getMessage(), absolutePath, finalImgView);
	                            }
	                        });
	                    }
	                   
	                }
                }
                Drawable editButtonDrawable;
                int colorLikesCommentsText;
                Drawable commentDrawable;
                Drawable likeDrawable;
                // Shadow variants go with image and video cells and colored text backgrounds; the
                // like icon also reflects whether the account liked this status.
                if (isToUseShadowCommentsLikes) {
                	editButtonDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListEditButtonShadow);
                    colorLikesCommentsText = Utils.getColorFromTheme(mContext, R.attr.theme_ColorStatusListLikeCommentTextShadow);
                    commentDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListCommentShadow);
                    if (holder.status.isLikedByMe()) {
                    	likeDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListLikeSelectedShadow);
                    }else{
                    	likeDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListLikeUnselectedShadow);
                    }
                }else{
                    editButtonDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListEditButton);
                    colorLikesCommentsText = Utils.getColorFromTheme(mContext, R.attr.theme_ColorStatusListLikeCommentText);
                    commentDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListComment);
                    if (holder.status.isLikedByMe()) {
                    	likeDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListLikeSelected);
                    }else{
                    	likeDrawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableStatusListLikeUnselected);
                    }
                }
                holder.buttonComment.setImageDrawable(commentDrawable);
                holder.buttonLike.setImageDrawable(likeDrawable);
                holder.numberOfComments.setTextColor(colorLikesCommentsText);
                holder.numberOfLikes.setTextColor(colorLikesCommentsText);
                holder.editButton.setImageDrawable(editButtonDrawable);
                
                // State overlay: failed, still processing, or unread count.
                Cloud9Message msg = status.getMessage();
                // A message still processing with no big thumbnail shows a spinner over a darkened
                // preview; a failed one shows the alert icon. Both hide the unread count.
                boolean isProcessingTheFirst = msg.getMessageState() == Cloud9Message.MessageState.PROCESSING && msg.getMessageStatusThumbnailBig() == null;
                if (hasFailed || isProcessingTheFirst) {
                    holder.darkenView.setVisibility(View.VISIBLE);
                    if(isProcessingTheFirst){
                    	holder.stateView.setVisibility(View.INVISIBLE);
	                	holder.sendingProgress.setVisibility(View.VISIBLE);
	                	holder.stateView.setImageBitmap(null);
                    }else{
	                    holder.stateView.setVisibility(View.VISIBLE);
	                	holder.sendingProgress.setVisibility(View.INVISIBLE);
	                    holder.stateView.setImageResource(R.drawable.typ_status24_preview_alert_icon);
                    }
                    holder.unreadCountLabel.setVisibility(View.INVISIBLE);
                } else {
                    holder.darkenView.setVisibility(View.INVISIBLE);
                    holder.stateView.setVisibility(View.VISIBLE);
                    holder.sendingProgress.setVisibility(View.INVISIBLE);
                    
                    // The play icon is shown in both cases; only the unread label depends on the
                    // count.
                    if (statusAdapterObject.unreadCount > 0){
                        holder.unreadCountLabel.setText(String.valueOf(statusAdapterObject.unreadCount));
                        holder.unreadCountLabel.setVisibility(View.VISIBLE);
                        holder.stateView.setImageResource(R.drawable.mus_play_icon);
                    }else{
                        holder.unreadCountLabel.setVisibility(View.INVISIBLE);
                        holder.stateView.setImageResource(R.drawable.mus_play_icon);
                    }
                    holder.stateView.setVisibility(View.VISIBLE);
                }
                // Date, comment count and like count are refreshed on every bind, including
                // redisplays.
                holder.date.setText(DateUtils.howLongAgo(mContext, status.getCreatedAt()));
                holder.numberOfComments.setText(String.valueOf(status.getCommentsCount()));
                holder.numberOfLikes.setText(String.valueOf(status.getLikesCount()));
            }
        }
    }
	
    /**
     * Marks the URI as reloading. On success it is unmarked and the preview is regenerated with
     * skipFileTest true, so the size check that caused the reload is not repeated, followed by a
     * refresh.
     */
    public void reloadImageFromServer(final Status24 status, final Cloud9Message tempMsg, final String tempUri, final RatioImageView tempIV, final boolean skipFilter) {
        downloadingUris.add(tempUri);
        status.reloadImageFromServer(tempMsg,new Status24.OnReloadImageFromServer() {
            
            @Override
            public void onReloadImageFromServerSuccess() {
                downloadingUris.remove(tempUri);
                if ( tempMsg != null && tempUri != null && tempIV != null) {
                    new AutoRunnable() {
                                
                        @Override
                        public void run() {
                            generateImagePreviewIntoView(status,tempMsg,tempUri,tempIV, true, skipFilter);
                            notifyDataSetChanged();
                        }
                    };
                }
            }
        });
    }
	
    public View newView(ViewGroup parent) {
        // Inflated without attaching; the parent is used only for layout parameters.
        View row = mInflater.inflate(R.layout.status24_list_row, parent, false);
        row.setOnClickListener(mClickListener);
        Status24Holder holder = new Status24Holder();
        holder.layout = (ViewGroup) row.findViewById(R.id.status_view);
        ViewGroup headerHolder = (ViewGroup) holder.layout.findViewById(R.id.status_header_holder);
        holder.headerHolder = headerHolder;
        RelativeLayout previewHolder = (RelativeLayout) holder.layout.findViewById(R.id.status_preview_holder);
        holder.previewsHolder = previewHolder;
        holder.username = (C9IMTextView) headerHolder.findViewById(R.id.status_username);
        holder.date = (C9IMTextView) headerHolder.findViewById(R.id.status_date);
        holder.editButton = (ImageView) previewHolder.findViewById(R.id.editButton);
        holder.editButton.setTag(holder);
        holder.userPhoto = (ImageView) row.findViewById(R.id.user_photo);
        // The photo background is a GradientDrawable and is tinted white once per row.
        holder.userPhotoBG = (GradientDrawable) row.findViewById(R.id.userPhotoBG).getBackground();
        holder.userPhotoBG.setColor(Color.WHITE);
        holder.oneStatusHolder = (ViewGroup) previewHolder.findViewById(R.id.one_status_holder);
        holder.darkenView = previewHolder.findViewById(R.id.darkenView);
        holder.stateView = (ImageView) previewHolder.findViewById(R.id.stateImage);
        holder.sendingProgress = (ProgressBar) previewHolder.findViewById(R.id.sendingProgress);
        
        holder.allStatusImages = new ArrayList<RatioImageView>(1);
        holder.allStatusImagesProgress = new ArrayList<ProgressBar>(1);
        holder.allStatusTexts = new ArrayList<C9IMTextView>(1);
        
        holder.oneStatusImages = new ArrayList<RatioImageView>(1);
        holder.oneStatusTexts = new ArrayList<C9IMTextView>(1);

        ViewGroup vg = holder.oneStatusHolder;
        // Creates the single image/text slot that bindView reads at index 0.
        this.addViewsToLists(holder,vg,holder.oneStatusImages,holder.oneStatusTexts);
        // Text previews are capped at 6 lines.
        holder.oneStatusTexts.get(0).setMaxLines(6);
        
        holder.numberOfComments = (C9IMTextView) previewHolder.findViewById(R.id.commentsNumber);
        holder.numberOfCommentsHolder = (RelativeLayout) previewHolder.findViewById(R.id.commentsNumber_holder);
        holder.numberOfComments.setOnClickListener(mCommentClickListener);
        holder.numberOfCommentsHolder.setOnClickListener(mCommentClickListener);
        
        holder.numberOfLikes = (C9IMTextView) previewHolder.findViewById(R.id.likesNumber);
        holder.numberOfLikesHolder = (RelativeLayout) previewHolder.findViewById(R.id.likesNumber_holder);
        holder.numberOfLikes.setOnClickListener(mLikesClickListener);
        holder.numberOfLikesHolder.setOnClickListener(mLikesClickListener);
        
        holder.buttonLike = (ImageView) previewHolder.findViewById(R.id.likeButton);
        holder.buttonLikeHolder = (RelativeLayout)previewHolder.findViewById(R.id.likeButton_holder);
        holder.buttonLike.setOnClickListener(mLikeClickListener);
        holder.buttonLikeHolder.setOnClickListener(mLikeClickListener);
        
        holder.buttonComment = (ImageView) previewHolder.findViewById(R.id.commentsButton);
        holder.buttonCommentHolder = (RelativeLayout)previewHolder.findViewById(R.id.commentsButton_holder);
        holder.buttonComment.setOnClickListener(mCommentClickListener);
        holder.buttonCommentHolder.setOnClickListener(mCommentClickListener);
        
        holder.shadow = (ImageView) previewHolder.findViewById(R.id.cell_shadow);
        holder.pw = (ProgressWheel) headerHolder.findViewById(R.id.pw_spinner);
        // The spinner and edit button are hidden when the row is built, and bindView does not show
        // them.
        holder.pw.setVisibility(View.GONE);
        holder.editButton.setVisibility(View.GONE);
        
        holder.unreadCountLabel = (TextView) previewHolder.findViewById(R.id.unreadCountLabel);
        // The unread label's font, size and color are fixed here once per row.
        holder.unreadCountLabel.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
        holder.unreadCountLabel.setTextSize(14);
        holder.unreadCountLabel.setTextColor(Color.WHITE);
        
        row.setTag(holder);
        return row;
    }
    
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Divides by density relative to 160dpi, e.g. 960 px at densityDpi 480 gives 960 / 3 =
        // 320dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Multiplies by density relative to 160dpi, e.g. 320dp at densityDpi 240 gives 320 * 1.5 =
        // 480 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
