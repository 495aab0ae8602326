/*
 * Base list adapter that pages rows out of a cursor. Subclasses supply the cursor, how a row is
 * parsed, the total and the real load, while this class keeps the row count, the loading-more
 * flag, and the failure and retry state. The count changes only when notifyDataSetChanged swaps in
 * a new cursor from createCursor. The listener hears only real changes of the loading flag, and
 * retry clears the failure before it loads again.
 */
package to.typing.ui.cloud;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.Log;

public abstract class CloudAdapter extends BaseAdapter {
   private final String TAG = CloudAdapter.class.getSimpleName();
   /**
    * Returned by getTotal when the total is not known; hasMoreToLoad then treats the list as never
    * exhausted.
    */
   public static final int UNKNOWN_TOTAL = -1;
   
   protected Context mContext;
   protected LayoutInflater mLayoutInflater;
   protected int mInitialAmount, mLoadMoreAmount;
   protected ImageLoader mImageLoader;
   
   /**
    * Cached from the cursor in notifyDataSetChanged; getCount returns this rather than asking the
    * live cursor.
    */
   protected int mCount = 0;
   protected boolean mLoadingMore = false;
   private OnLoadMoreChangeListener mOnLoadMoreChangeListener = null;
   protected Cursor mCursor = null;
   protected boolean mFailed = false;
   
   /**
    * Set by retry and cleared whenever loading more ends.
    */
   protected boolean mIsRetry = false;
   
   public CloudAdapter(Context context, int initialAmount, int loadMoreAmount) {
      mContext = context;
      mLayoutInflater = LayoutInflater.from(context);
      mLoadMoreAmount = loadMoreAmount;
      mInitialAmount = initialAmount;
      mImageLoader = ImageLoader.getInstance();
   }
   
   /**
    * The cursor stays open until this or notifyDataSetChanged closes it.
    */
   public void close() {
      if (mCursor != null) {
         mCursor.close();
      }
   }
   
   public void setOnLoadMoreChangeListener(OnLoadMoreChangeListener onLoadMoreChangeListener) {
      mOnLoadMoreChangeListener = onLoadMoreChangeListener;
      // Replays the start event so that a listener attached during a load still shows the loading
      // state.
      if (mOnLoadMoreChangeListener != null && isLoadingMore()) {
         mOnLoadMoreChangeListener.didStartLoadingMore();
      }
   }
   
   public boolean isLoadingMore() {
      return mLoadingMore;
   }
   
   public void setIsLoadingMore(boolean isLoadingMore) {
      // Repeated calls with the same value fire nothing, so each start is followed by one end.
      if (isLoadingMore != mLoadingMore) {
         mLoadingMore = isLoadingMore;
         if (!isLoadingMore) {
            mIsRetry = false;
         }
         if (mOnLoadMoreChangeListener != null) {
            if (isLoadingMore) {
               mOnLoadMoreChangeListener.didStartLoadingMore();
            } else {
               mOnLoadMoreChangeListener.didEndLoadingMore();
            }
         }
      }
   }
   
   public boolean isReady() {
      return !mFailed;
   }
   
   @Override
   public int getCount() {
      return mCount;
   }
   
   public void loadMore() {
      // The first page uses the initial amount and later pages the load-more amount; with 30 and
      // 20, an empty list asks for 30 and a list of 30 rows asks for 20.
      if (isEmpty()) {
         loadMore(mInitialAmount);
      } else {
         loadMore(mLoadMoreAmount);
      }
   }
   
   @Override
   public boolean isEmpty() {
      return getCount() == 0;
   }
   
   public boolean hasMoreToLoad() {
      int total = getTotal();
      
      // With a total of 50 and 30 rows this is true; a total of 0 gives false even when the list
      // is empty.
      return total == UNKNOWN_TOTAL ||
            (total > 0 && getCount() < total);
   }
   
   @Override
   public Object getItem(int i) {
      // Needs the cursor built by notifyDataSetChanged; a position outside it is logged and gives
      // null.
      boolean result = mCursor.moveToPosition(i);
      Object item = null;
      if (result) {
         item = parseCursorEntry(mCursor);
      } else {
         Log.e(TAG, "Failed to move search cursor to position " + i);
      }
      return item;
   }
   
   @Override
   public long getItemId(int i) {
      // The position doubles as the id.
      return i;
   }
   
   @Override
   public abstract View getView(int i, View view, ViewGroup viewGroup);
   
   public abstract int getTotal();
   
   public abstract Object parseCursorEntry(Cursor cursor);
   
   public abstract void loadMore(int amount);
   
   public abstract Cursor createCursor();
   
   @Override
   public void notifyDataSetChanged() {
      // The old cursor is closed before it is replaced, so only one stays open; a null new cursor
      // resets the count to 0.
      if (mCursor != null) {
         mCursor.close();
      }
      
      mCursor = createCursor();
      
      if (mCursor != null) {
         mCount = mCursor.getCount();
      } else {
         mCount = 0;
      }
      
      super.notifyDataSetChanged();
   }
   
   protected void setFailed(boolean failed) {
      mFailed = failed;
   }
   
   public boolean isFailed() {
      return mFailed;
   }
   
   public void retry() {
      // Clearing the failure first lets isReady pass in EndlessListener again, and the retry flag
      // lets subclasses tell a retry from a normal page.
      mFailed = false;
      mIsRetry = true;
      loadMore();
   }
   
   public boolean isRetry() {
      return mIsRetry;
   }
}
