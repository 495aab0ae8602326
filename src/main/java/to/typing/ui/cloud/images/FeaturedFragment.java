/*
 * Shows top-rated cloud images in a grid that pages in more rows as the user scrolls, and opens a
 * photo viewer on tap. onCreateView inflates the layout and caches the grid and the status views
 * inside the empty-view holder. onActivityCreated runs after it in the fragment lifecycle and
 * depends on those cached views to build and wire the adapter. The inner adapter fetches pages on
 * a background task and stores them through mBingManager, and a listener switches the loading,
 * empty and retry views as loads start and end.
 */
package to.typing.ui.cloud.images;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.iq.BingTopRatedIQ;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.photo_viewer.PhotoViewer;
import to.typing.util.C9IMAsyncTask;

public class FeaturedFragment extends Fragment {
	/**
	 * Request code for the viewer started on item tap; onActivityResult acts only on this code.
	 */
	protected static final int PHOTO_VIEW_PICK = 0;
	
	private GridView mGrid = null;
	private CloudImagesTopRatedAdapter mAdapter = null;
	private View mEmptyViewHolder = null;
	private View mEmptyView = null;
	private View mLoadingView = null;
	private View mRetryView = null;
	private View mRetryClickableView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Closes any adapter left from an earlier run of this method before replacing it.
		if (mAdapter != null) mAdapter.close();
		mAdapter = new CloudImagesTopRatedAdapter(getActivity(), 30, 30);
		mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {
			@Override
			public void didStartLoadingMore() {
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.INVISIBLE);		
				mRetryView.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void didEndLoadingMore() {
				mLoadingView.setVisibility(View.INVISIBLE);
				if (mAdapter.isFailed()){
					mRetryView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.INVISIBLE);	
				}
				else{
					mEmptyView.setVisibility(View.VISIBLE);	
					mRetryView.setVisibility(View.INVISIBLE);
				}
			}
			
		});
		
		mGrid.setAdapter(mAdapter);
		mGrid.setOnScrollListener(new EndlessListener(mAdapter, 50));
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(FeaturedFragment.this.getActivity(), PhotoViewer.class);
				intent.putExtra("data_source", BingCloudContract.BingTops.FEATURED_URI);
				intent.putExtra("start_index", position);
				intent.putExtra("can_send", true);
				intent.putExtra("show_cloud_tab", true);
				intent.putExtra("can_send_mail", false);
				FeaturedFragment.this.startActivityForResult(intent, PHOTO_VIEW_PICK);
			}
		});
		mGrid.setEmptyView(mEmptyViewHolder);
		
		mRetryClickableView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdapter.retry();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_featured_images, container, false);
		mGrid = (GridView)view.findViewById(R.id.gridview);
		mEmptyViewHolder = view.findViewById(R.id.emptyViewHolder);
		mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
		mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
		mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
		mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);
		return view;
	}
	
	@Override
	public void onDestroy() {
		if (mAdapter!= null) mAdapter.close();
		super.onDestroy();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result from the viewer is handled: its intent becomes the host
		// activity's result and the activity is then backed out of, passing the pick on to whoever
		// started it.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode){
			case PHOTO_VIEW_PICK:
				getActivity().setResult(resultCode, data);
				getActivity().onBackPressed();
				break;
			}
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (mAdapter != null){
			// Asks for more rows each time the fragment is shown again; loadMore's guard drops the
			// request if a load is running or no more exist.
			if (!hidden) mAdapter.loadMore();
		}
	}

	/**
	 * Cursor-backed adapter over stored top-rated thumbnails; mIQ holds the latest page response,
	 * which says whether more exist and gives the total.
	 */
	private class CloudImagesTopRatedAdapter extends CloudImagesAdapter{
		private final String TAG = CloudImagesTopRatedAdapter.class.getSimpleName();
		private BingTopRatedIQ mIQ = null;
		
		public CloudImagesTopRatedAdapter(Context context, int initialAmount, int loadMoreAmount) {
			super(context, initialAmount, loadMoreAmount);
			loadMore();
		}

		@Override
		public void loadMore(int amount) {
			// Runs only when ready, idle, and either nothing has been fetched yet or the last
			// response said more exist; the loading flag is set before the task starts, so calls
			// made during a fetch return at once.
			if (isReady() && !isLoadingMore() && (mIQ == null || mIQ.hasMore())){
				setIsLoadingMore(true);
				C9IMAsyncTask<Void, Void, Object> task = new C9IMAsyncTask<Void, Void, Object>(){
					@Override
					protected Object doInBackground() {
						Object result = null;
						String currentVersion = mBingManager.getTopsVersion();
						BingTopRatedIQ nextIQ = null;
						try{
							// The first request starts at offset 0 and later ones at the current
							// row count, e.g. with 30 rows shown the next page is asked from
							// offset 30; page size comes from mLoadMoreAmount.
							if (mIQ == null){
								nextIQ = mBingManager.getTopRated(mLoadMoreAmount, currentVersion, 0);
								result = nextIQ;
							}
							else{
								int offset = getCount();
								nextIQ = mBingManager.getTopRated(mLoadMoreAmount, currentVersion, offset);
								result = nextIQ;
							}
							if (result != null){
								boolean firstCall = (mIQ == null);
								mIQ = nextIQ;
								// The same version as before with no images means nothing changed,
								// so storage is left alone; otherwise a first response or one
								// restarting from the beginning replaces the stored list, and any
								// other page is appended.
								boolean bNoChange = (	(currentVersion != null)&&
														currentVersion.equals(mIQ.getVersion())&&
														(mIQ.getImages().size() == 0));
								if (!bNoChange){
									if (firstCall || mIQ.isResultFromStart()) mBingManager.saveTops(mIQ);
									else mBingManager.addTops(mIQ);
								}
							}
						}catch (Exception e){
							// Failures are logged and returned as the result object rather than
							// thrown.
							Log.e(TAG, "Caught exception while retrieving top rated: "+e.toString());
							result = e;
						}
						return result;
					}
	
					@Override
					protected void onPostExecute(Exception e, Object data) {
						// An exception or a null response marks the adapter failed; success
						// refreshes the grid from storage. Every path clears the loading flag so
						// the next loadMore can run.
						if (data != null){
							if (data instanceof Exception){
								setFailed(true);
								setIsLoadingMore(false);
							}
							else{
								setIsLoadingMore(false);
								notifyDataSetChanged();
							}
						}
						else{
							setFailed(true);
							setIsLoadingMore(false);
						}
					}
				};
				task.setTaskName("LoadMoreTask");
				task.start();
			}
		}

		@Override
		public Cursor createCursor() {
			return mBingManager.getTopsCursorForThumbUri(false);
		}

		@Override
		public int getTotal() {
			// Zero until the first response arrives.
			return (mIQ == null)?0:mIQ.getTotal();
		}
		
	}
}
