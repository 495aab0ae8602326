/*
 * Shows a user's favourite images in a two-column grid backed by CloudImagesFavoritesAdapter.
 * onCreateView inflates the layout and finds the grid and its status views. onActivityCreated,
 * which relies on those views, chooses the jid, builds the adapter and wires up the load listener,
 * endless scrolling, item taps that open the photo viewer, and retry. Coming back from the viewer
 * or becoming visible again reloads the adapter. An OK result from the viewer is passed on to the
 * host activity, which is then sent back.
 */
package to.typing.ui.cloud.images;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.core.user.User;
import to.typing.federation.RegisterManager;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.photo_viewer.PhotoViewer;
import to.typing.ui.widgets.ExpandableHeightGridView;

public class FavoritesFragments extends Fragment {

	public static final String EXTRA_JID = "extra_jid";
	public static final User EXTRA_USER = null;
	public static final String EXTRA_CLASS = "extra_class";

	private ExpandableHeightGridView mGrid = null;

	private CloudImagesFavoritesAdapter mAdapter = null;

	private View mEmptyViewHolder = null;
	private View mEmptyView = null;
	private View mLoadingView = null;
	private View mRetryView = null;
	private View mRetryClickableView = null;

	private String mJid;
	private String mClass;

	/**
	 * Request code used when opening the photo viewer; onActivityResult matches on it.
	 */
	protected static final int PHOTO_VIEW_PICK = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Clean up

		if (mAdapter != null) mAdapter.close();

		// Read bundle

		Bundle bundle = getArguments();

		// The jid passed in the fragment arguments takes priority.
		if (bundle != null && bundle.containsKey(EXTRA_JID)) {

			mJid = bundle.getString(EXTRA_JID);
		}

		else {

			// Without that argument, the current registered account's jid is used.
			mJid = RegisterManager.getInstance().getAccount().getJid();
		}

		// Create new adapter

		mAdapter = new CloudImagesFavoritesAdapter(getActivity(), mJid, 30, 30,true);

		// Set load more change listener for enabling/disabling views

		mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {

			@Override
			public void didStartLoadingMore() {

				// All three status views sit inside the grid's empty-view holder, so they show
				// only while the grid has no items.
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.INVISIBLE);
				mRetryView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void didEndLoadingMore() {

				mLoadingView.setVisibility(View.INVISIBLE);

				// After a load ends, a failure shows the retry view; otherwise the empty message
				// shows.
				if (mAdapter.isFailed()) {

					mRetryView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.INVISIBLE);
				}
				else {
					mEmptyView.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.INVISIBLE);
				}
			}			
		});

		// The adapter constructor has already started its first load, which runs in the
		// background.
		mGrid.setAdapter(mAdapter);
		// The load is asynchronous, so this count may not yet include the fetched favourites.
		Log.d("Fragmento", "O numero de imagens \ufffd " + mAdapter.getCount() );

		// The threshold of 30 matches the adapter's load-more amount of 30.
		mGrid.setOnScrollListener(new EndlessListener(mAdapter, 30));
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The viewer is given the favourites URI filtered by mJid and opens at the tapped
				// grid position.
				Intent intent = new Intent(getActivity(), PhotoViewer.class);
				intent.putExtra("data_source", BingCloudContract.BingFavorites.FAVORITES_URI);
				intent.putExtra("start_index", position);
				intent.putExtra("sort_by", "_order DESC");
				intent.putExtra("can_send", true);
				intent.putExtra("copy_favorites", true);
				intent.putExtra("show_cloud_tab", true);
				intent.putExtra("search_filter", mJid);
				intent.putExtra("jid", mJid);
				intent.putExtra("use_id", true);
				intent.putExtra("can_send_mail", false);

				// The result comes back through onActivityResult using PHOTO_VIEW_PICK.
				startActivityForResult(intent, PHOTO_VIEW_PICK);
			}
		});
		// The holder is shown whenever the adapter reports no items.
		mGrid.setEmptyView(mEmptyViewHolder);
		mGrid.setBackgroundColor(Color.WHITE);

		// Set retry click listener

		mRetryClickableView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Retrying reloads after a failed load.
				mAdapter.retry();
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Read bundle

		Bundle bundle = getArguments();

		// Set layout

		View view = inflater.inflate(R.layout.fragment_images_favorites, container, false);

		// Set Grid

		mGrid = (ExpandableHeightGridView)view.findViewById(R.id.gridview);

		// setExpanded(false) is passed to the grid's own view class, whose code is not included
		// here.
		mGrid.setExpanded(false);
		mGrid.setNumColumns(2);

		// Initialize views

		mEmptyViewHolder = view.findViewById(R.id.emptyViewHolder);
		// The status views are looked up inside the holder, and the clickable retry area inside
		// the retry view.
		mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
		mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
		mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
		mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);

		return view;
	}

	@Override
	public void onDestroy() {

		// Releases the adapter before the fragment is destroyed.
		if (mAdapter != null) mAdapter.close();

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The reload runs for any result, including a cancelled one; it waits for any load in
		// progress, then clears the adapter's state and loads again.
		if (mAdapter != null) mAdapter.reload();


		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {

			case PHOTO_VIEW_PICK:
				// Passes the viewer's result to the host activity and then goes back.
				getActivity().setResult(resultCode, data);
				getActivity().onBackPressed();

				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {

		// reload adapter

		super.onHiddenChanged(hidden);

		// Reloads only when the fragment becomes visible, not when it is hidden.
		if (mAdapter != null && ! hidden) {

			mAdapter.reload();
		}
	}

	public int getImageList (){
		// Returns 0 before onActivityCreated has built the adapter.
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	public void changeGridViewHeight(int height){

		// Must be called only after onCreateView has set mGrid.
		ViewGroup.LayoutParams params = mGrid.getLayoutParams();
		params.height = height;

		mGrid.setLayoutParams(params);

	}

	public int getCellHeight() {
		// Must be called only after onActivityCreated has built the adapter.
		return mAdapter.getCellHeight();
	}

}
