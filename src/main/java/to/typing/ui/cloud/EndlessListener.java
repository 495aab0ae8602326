/*
 * Scroll listener that asks the adapter for another page as the user nears the end of the list,
 * but only while the adapter has not failed, is not already loading and has more rows to load.
 */
package to.typing.ui.cloud;

import android.widget.AbsListView;

public class EndlessListener implements AbsListView.OnScrollListener {
   
   private CloudAdapter mAdapter;
   private int mLimitToLoadMore;
   
   public EndlessListener(CloudAdapter adapter, int limitToLoadMore) {
      mAdapter = adapter;
      mLimitToLoadMore = limitToLoadMore;
   }
   
   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }
   
   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      CloudAdapter adapter = mAdapter;
      if (adapter.isReady() && !adapter.isLoadingMore() && adapter.hasMoreToLoad()) {
         // With a limit of 30, 60 rows and 20 visible from row 15: 35 >= 30, so a page loads.
         boolean checkEndlessAbsistande = (firstVisibleItem + visibleItemCount) >= (totalItemCount - mLimitToLoadMore);
         if (checkEndlessAbsistande) {
            mAdapter.loadMore();
         }
      }
   }
}
