/*
 * Shows a grid of image search results for a typed query, narrowed by a filter chosen through a
 * row of scope buttons. The query text and each scope's grid scroll position are kept in shared
 * preferences, and the selected filters are kept through the SearchFilters singleton. Each scope
 * button maps by index to one list of filters in which one filter is marked selected, and a double
 * tap moves that mark to the next filter in the list. The inner adapter builds an Azure image
 * search query, runs it on a background task, stores the results through the content provider, and
 * reads them back as a cursor of thumbnails. onCreateView must bind the views before
 * onActivityCreated wires them up and creates the adapter.
 */
package to.typing.ui.cloud.images;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.billylieurance.azuresearch.AzureSearchImageQuery;
import net.billylieurance.azuresearch.AzureSearchImageResult;
import net.billylieurance.azuresearch.AzureSearchResultSet;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.core.widgets.BingMessage;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.photo_viewer.PhotoViewer;
import to.typing.ui.widgets.DoubleTapButton;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.KeyboardUtils;
import to.typing.util.Utils;

/**
 * Tapping a grid item opens the photo viewer, and a picked image comes back through
 * onActivityResult and is handed to the hosting activity as its result.
 */
public class SearchFragment extends Fragment {

	private static final String TAG = SearchFragment.class.getSimpleName();
	private static final int REQUEST_CODE_SEARCH_OPTIONS = 1;
	/**
	 * One value serves as the adapter's first page size, its page size for further loads, the
	 * scroll listener's threshold, and the item count below which a load is started.
	 */
	private static final int LIMIT_TO_LOAD_MORE = 30;

	/**
	 * Kept apart from REQUEST_CODE_SEARCH_OPTIONS (0 against 1) so that onActivityResult's switch
	 * can tell the viewer's result from the filter settings result.
	 */
	protected static final int PHOTO_VIEW_PICK = 0;
	
	private static final String IMAGE_SEARCH_PREFERENCES = "image_search_prefs";
	private static final String IMAGE_SEARCH_QUERY = "search_query";	
	/**
	 * One key for each of scope indexes 0 to 3. A scope index above 3 has no key, so its grid
	 * position is neither saved nor restored.
	 */
	private static final String IMAGE_SEARCH_GRID_INDEX_1 = "grid_index_1";
	private static final String IMAGE_SEARCH_GRID_INDEX_2 = "grid_index_2";
	private static final String IMAGE_SEARCH_GRID_INDEX_3 = "grid_index_3";
	private static final String IMAGE_SEARCH_GRID_INDEX_4 = "grid_index_4";
	
	
	private GridView mGrid = null;
	private CloudImagesSearchAdapter mAdapter = null;
	private RadioGroup mRadioGroup = null;
	private ArrayList<DoubleTapButton> mRadioButtons = null;
	/**
	 * The outer list is indexed by scope, the same index as a button's tag; each inner list holds
	 * that scope's filters. applyFilters reads one entry per button, so there must be at least as
	 * many scopes as buttons.
	 */
	private ArrayList<ArrayList<SearchFilter>> mFilters = null;
	private SearchFilter mCurrentFilter = null;
	/**
	 * -1 means no scroll restore is pending. applyFilterToRadioButton sets it, and a runnable
	 * posted later reads it.
	 */
	private int mLoadedGridIndex;
	
	private View mEmptyViewHolder = null;
	private View mEmptyView = null;
	private View mLoadingView = null;
	private View mRetryView = null;
	
	private View mRetryClickableView = null;
	
	/**
	 * True only while onDoubleTap switches scope, so the button state and mCurrentFilter change
	 * without starting a load; the cycling step after it does the load.
	 */
	private boolean mSkipLoadMore = false;
	
	private EditText mSearchText = null;
	private ImageButton mClearSearchTextButton = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Context context = getActivity();
		
		// Releases an adapter left from an earlier onActivityCreated before a new one is built.
		// This also keeps mAdapter null during the applyFilters call below, so that call starts no
		// load.
		if (mAdapter != null) {
			mAdapter.close();
			mAdapter = null;
		}
		
		this.setupRadioButtons();
		
		mClearSearchTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchText.setText(null);
				KeyboardUtils.showSoftKeyboard(mSearchText);
			}
		});
		
		mSearchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing								
			}

			@Override
			public void afterTextChanged(Editable s) {
				// INVISIBLE rather than GONE keeps the button's layout space when the text is
				// empty.
				mClearSearchTextButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
			}
			
		});
		
		// The stored query fills the field and also the hint, so the last submitted query still
		// shows after the field is cleared.
		String qt = this.loadQueryText();
		mSearchText.setText(qt);
		mSearchText.setHint(qt);
		
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Accepts the keyboard's search action, or a hardware Enter reported as IME_NULL.
				// The key-up check stops a single press from submitting twice.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
			        || actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					onQueryTextSubmit(mSearchText.getText().toString());
					handled = true;
				}
				return handled;
			}
			
		});
		
		SearchFilters searchFilters = SearchFilters.getInstance(context);
		mFilters = searchFilters.getFilters();
		// Selecting the stored scope's button first makes applyFilters treat it as the active
		// scope and set mCurrentFilter from it.
		mRadioButtons.get(searchFilters.getCurrentFilterScopeIndex()).setSelected(true);
		this.applyFilters();

		// Both sizes are 30. The constructor's own loadMore does nothing yet, because isReady
		// needs the query text and filter set below.
		mAdapter = new CloudImagesSearchAdapter(context, LIMIT_TO_LOAD_MORE, LIMIT_TO_LOAD_MORE);
		// Switches between the three views inside the empty-view holder: loading while a fetch
		// runs, then retry if the adapter is marked failed, otherwise the empty message.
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
				if (mAdapter.isFailed()) {
					mRetryView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.INVISIBLE);
				} else {
					mEmptyView.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.INVISIBLE);
				}
			}
		});
		mGrid.setAdapter(mAdapter);
		mGrid.setOnScrollListener(new EndlessListener(mAdapter, LIMIT_TO_LOAD_MORE));
		// The query text and filter must both be set before isReady lets loadMore fetch. A load
		// starts here only when fewer than 30 items are already available.
		mAdapter.setQueryText(this.loadQueryText());
		mAdapter.setFilter(mCurrentFilter);
		if (mAdapter.getCount() < LIMIT_TO_LOAD_MORE) {
			mAdapter.loadMore();
		}
		
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The viewer reads the stored search entries for the current filter, starting at
				// the tapped position.
				Intent intent = new Intent(getActivity(), PhotoViewer.class);
				intent.putExtra("data_source", BingCloudContract.BingSearchEntry.CONTENT_URI);
				intent.putExtra("start_index", position);
				intent.putExtra("search_filter", String.valueOf(mCurrentFilter.filterDbId));
				intent.putExtra("can_send", true);
				intent.putExtra("show_cloud_tab", true);
				intent.putExtra("can_send_mail", false);
				SearchFragment.this.startActivityForResult(intent, PHOTO_VIEW_PICK);
				Utils.setEnterAnimation(getActivity());
			}
		});
		
		// The grid shows the holder, with its loading, empty or retry child, whenever the adapter
		// has no items.
		mGrid.setEmptyView(mEmptyViewHolder);
		
		mRetryClickableView.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				mAdapter.retry();
			}
		});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds every view field that onActivityCreated and the listeners later use.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_images_search, container, false);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.filterHolder);
		mGrid = (GridView) view.findViewById(R.id.gridview);
		mEmptyViewHolder = view.findViewById(R.id.emptyViewHolder);
		mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
		mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
		mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);	
		mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);
		mSearchText = (EditText) view.findViewById(R.id.search);
		mClearSearchTextButton = (ImageButton) view.findViewById(R.id.clearSearchButton);
		
		return view;
	}
	
	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.close();
		}
		super.onDestroy();
	}
	
    /**
     * Returns null when the fragment is not attached; otherwise returns the stored query, or
     * DEFAULT_SEARCH_QUERY if none was stored.
     */
    private String loadQueryText() {
    	String text = null;
    	Context context = getActivity();
    	if (context != null) {
    		SharedPreferences preferences = context.getSharedPreferences(IMAGE_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
    		text = preferences.getString(IMAGE_SEARCH_QUERY, DEFAULT_SEARCH_QUERY);
    	} 
    	return text;
    }
    
    /**
     * commit writes synchronously and returns false on failure, which is logged. The caller
     * ignores the result.
     */
    private boolean saveQueryText(String query) {
    	boolean result = false;
    	SharedPreferences preferences = getActivity().getSharedPreferences(IMAGE_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString(IMAGE_SEARCH_QUERY, query);
    	result = editor.commit();
    	if (!result) {
    		Log.e(TAG, "Failed to save cloud images search query to preferences: " + query);
    	}
    	return result;
    }
	
    /**
     * Searches the filters structure to find the current scope index of the filter passed as parameter
     * @param filter The filter to search it's scope index
     * @return The filter's scope index or -1 if failed to find it
     */
	private int scopeIndexOfFilter(SearchFilter filter) {
		// Filters are matched by name, not by identity, and the first scope holding a filter with
		// that name wins. A null filter or an unmatched name gives -1.
		int index = -1;
		if (filter != null) {
			for (int scopeIndex = 0; scopeIndex < mFilters.size(); scopeIndex++) {
				ArrayList<SearchFilter> filterList = mFilters.get(scopeIndex);
				for (int filterIndex = 0; filterIndex < filterList.size(); filterIndex++) {
					SearchFilter f = filterList.get(filterIndex);
					if (f.name.equals(filter.name)) {
						return scopeIndex;
					}
				}

			}
		}
		return index;
	}
	
	/**
	 * Loads the grid index for the filter passed as parameter
	 * @param filter The filter to load the grid index for
	 * @return The index of the grid for the filter passed
	 */
	private int loadGridIndexForFilter(SearchFilter filter) {
		// Gives 0 when detached, when the filter's scope is not found or above 3, or when no index
		// was saved for that scope.
		int result = 0;
		Context context = getActivity();
    	if (context != null) {
    		int idx = scopeIndexOfFilter(filter);
    		if (idx != -1) {
    			String key = null;
    			switch (idx) {
    				case 0: key = IMAGE_SEARCH_GRID_INDEX_1; break;
    				case 1: key = IMAGE_SEARCH_GRID_INDEX_2; break;
    				case 2: key = IMAGE_SEARCH_GRID_INDEX_3; break;
    				case 3: key = IMAGE_SEARCH_GRID_INDEX_4; break;
    			}
    			
    			if (key != null) {
    				SharedPreferences preferences = context.getSharedPreferences(IMAGE_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
    				result = preferences.getInt(key, 0);
    			}
    		}
    	} 
    	return result;
	}
	
	/**
	 * Saves a new index for the supplied filter in preferences
	 * @param filter The filter to save grid index to it
	 * @param index The grid index value to save to preferences
	 * @return True if saved successfully or false otherwise
	 */
	private boolean saveGridIndexForFilter(SearchFilter filter, int index) {
		// Example: a filter found in scope 2 writes its index under grid_index_3. Returns false
		// for a null or unknown filter, a scope above 3, a detached fragment, or a failed commit.
		boolean result = false;
		int idx = scopeIndexOfFilter(filter);
		if (idx != -1) {
			String key = null;
			switch (idx) {
				case 0: key = IMAGE_SEARCH_GRID_INDEX_1; break;
				case 1: key = IMAGE_SEARCH_GRID_INDEX_2; break;
				case 2: key = IMAGE_SEARCH_GRID_INDEX_3; break;
				case 3: key = IMAGE_SEARCH_GRID_INDEX_4; break;		
			}
			
			if (key != null) {
				Context context = getActivity();
				if (context != null) {
					SharedPreferences preferences = getActivity().getSharedPreferences(IMAGE_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(key, index);
					result = editor.commit();
					if (!result) {
						Log.e(TAG, "Failed to save cloud images search index to preferences");
					}
				}
			}
		}
		return result;
	}
	
	private void setOnClickListenerForFilter(DoubleTapButton filter) {
		final DoubleTapButton f = filter;
		f.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {				
				// Makes this button the only selected one and the only one with double tap
				// enabled, then applyFilters restyles every button and loads the selected filter.
				for (DoubleTapButton btn : mRadioButtons) {
					if (btn.equals(f)) {
						btn.setSelected(true);
						btn.setDoubleTapEnabled(true);
					} else {
						btn.setSelected(false);
						btn.setDoubleTapEnabled(false);
					}
				}
				
				applyFilters();
			}
		});
	}
	
	private void setOnDoubleTapListenerForFilter(DoubleTapButton filter) {
		final DoubleTapButton f = filter;
		f.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				// A confirmed single tap behaves like a click.
				for (DoubleTapButton btn : mRadioButtons) {
					if (btn.equals(f)) {
						btn.setSelected(true);
						btn.setDoubleTapEnabled(true);
					} else {
						btn.setSelected(false);
						btn.setDoubleTapEnabled(false);
					}
				}
				
				applyFilters();
				
				return true;
			}
			
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			
			@Override
			public boolean onDoubleTap(MotionEvent e) {	
				
				// A double tap on an unselected button first switches to its scope without
				// loading, so the double tap then cycles inside the new scope.
				if (!f.isSelected()) {
					for (DoubleTapButton btn : mRadioButtons) {
						if (btn.equals(f)) {
							btn.setSelected(true);
							btn.setDoubleTapEnabled(true);
						} else {
							btn.setSelected(false);
							btn.setDoubleTapEnabled(false);
						}
					}
					
					mSkipLoadMore = true;
					applyFilters();
					mSkipLoadMore = false;
				}
				
				// The tag is the button's position in mRadioButtons, which is also its scope index
				// in mFilters.
				int idx = (Integer) f.getTag();
				ArrayList<SearchFilter> filters = mFilters.get(idx);
				for (int i = 0, count = filters.size(); i < count; i++) {
					SearchFilter tmpFilter = filters.get(i);
					// Finds the first selected filter. If it is not fixed, the mark moves to the
					// next filter, wrapping around: with 3 filters, index 2 passes to index 0. The
					// change is saved and applyFilters loads it. A fixed filter, or a list with no
					// selected filter, changes nothing.
					if (tmpFilter.selected) {
						if (!tmpFilter.fixed) {
							tmpFilter.selected = false;
							int next = i + 1;
							if (next >= count) next = 0;
							SearchFilter nextFilter = filters.get(next);
							nextFilter.selected = true;
							SearchFilters.getInstance(getActivity()).saveFilters();
							applyFilters();
						}
						break;
					}
				}
				return true;
			}
		});
	}
	
	private void setupRadioButtons() {
		// Takes only children whose class is exactly DoubleTapButton. Each tag is the button's
		// index among the buttons, not its child index, and double tap stays off until a button is
		// selected.
		mRadioButtons = new ArrayList<DoubleTapButton>();
		
		for (int f = 0; f < mRadioGroup.getChildCount(); f++) {
			View child = mRadioGroup.getChildAt(f);
			if (child.getClass().equals(DoubleTapButton.class)) {
				DoubleTapButton filter = (DoubleTapButton)child;
				filter.setTag(mRadioButtons.size());
				mRadioButtons.add(filter);
				setOnClickListenerForFilter(filter);
				setOnDoubleTapListenerForFilter(filter);
				filter.setDoubleTapEnabled(false);
			}
		}
	}
	
	private void applyFilters() {
		// For each button and scope pair, styles the button from the scope's first selected
		// filter. A scope with no selected filter leaves its button as it is.
		for (int f = 0; f < mRadioButtons.size(); f++) {
			DoubleTapButton radio = (DoubleTapButton)mRadioButtons.get(f);
			ArrayList<SearchFilter> filterList = mFilters.get(f);
			for (SearchFilter filter : filterList) {
				if (filter.selected) {
					this.applyFilterToRadioButton(filter, radio);
					break;
				}
			}
		}
	}
	
	private void applyFilterToRadioButton(final SearchFilter filter, DoubleTapButton radio) {
		if (radio.isSelected()) {
			radio.setDoubleTapEnabled(true);
			
			// Special processing to determine the scope of the filter. If the scope is the same, reset the
			// new filter's grid index and move to the beginning of the grid; otherwise save the current
			// filter's grid index and restore the new filter's one
			mLoadedGridIndex = -1;
			// For a new filter in the same scope, its saved index is reset to 0 and the grid
			// scrolls to the top. For a different scope, the old filter's position is saved and
			// the new one's is restored. On first use mCurrentFilter is null, which gives scope
			// -1, so the restore branch runs and the save does nothing.
			if (mCurrentFilter != filter) {
				if (scopeIndexOfFilter(mCurrentFilter) == scopeIndexOfFilter(filter)) { 
					saveGridIndexForFilter(filter, 0);
					mLoadedGridIndex = 0;
				} else {
					int index = mGrid.getFirstVisiblePosition();
					saveGridIndexForFilter(mCurrentFilter, index);
					mLoadedGridIndex = loadGridIndexForFilter(filter);
				}
			}
			
			mCurrentFilter = filter;
			// The adapter update is posted to the main looper, so it runs after the current event
			// handling. setFilter returns true only on a real change, so an unchanged filter
			// starts no reload.
			if (!mSkipLoadMore) {
				if (mAdapter != null) {
					Handler handler = new Handler(getActivity().getMainLooper());
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (mAdapter.setFilter(mCurrentFilter)) {
								if (mAdapter.getCount() < LIMIT_TO_LOAD_MORE) {
									mAdapter.loadMore();
								}
							}
							
							if (mLoadedGridIndex != -1) {
								// Posted once more so that setSelection runs on a later pass of
								// the queue, after the adapter change. Example: a saved index of
								// 45 with only 30 items scrolls to 0.
								mGrid.post(new Runnable() {
									@Override
									public void run() {
										if (mAdapter != null && mAdapter.getCount() > mLoadedGridIndex) {
											mGrid.setSelection(mLoadedGridIndex);
										} else {
											mGrid.setSelection(0);
										}
									}
								});
							}
						}
					});
				}
				// Highlighting the button and persisting the current filter are both skipped while
				// mSkipLoadMore is set.
				radio.setImageResource(filter.scopeImageHighlighted);
				radio.setBackgroundResource(filter.scopeBGHighlighted);
				boolean res = SearchFilters.getInstance(getActivity()).setCurrentFilter(filter);
				if (!res) {
					Log.e(TAG, "Failed to save current filter to preferences");
				}	
			}
		} else {
			radio.setBackgroundResource(0);
			radio.setImageResource(filter.scopeImage);
			radio.setDoubleTapEnabled(false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The item id also serves as the request code for the filter settings screen.
		menu.add(Menu.NONE, REQUEST_CODE_SEARCH_OPTIONS, Menu.NONE, R.string.cloud_filters_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != REQUEST_CODE_SEARCH_OPTIONS) return false;
		startActivityForResult(new Intent(getActivity(), SearchFiltersActivity.class), REQUEST_CODE_SEARCH_OPTIONS);
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case PHOTO_VIEW_PICK:
				// The picked message is tagged with the current query, put into the hosting
				// activity's own intent, and returned as that activity's result before the back
				// press closes it.
				BingMessage message = (BingMessage) data.getExtras().get("result_message");
				message.setSearchQuery(mAdapter.getQueryText());
				Intent i = this.getActivity().getIntent();
				i.putExtra("result_message", message);
				this.getActivity().setResult(Activity.RESULT_OK, i);				
				this.getActivity().onBackPressed();
				break;

			case REQUEST_CODE_SEARCH_OPTIONS:	
				// Re-reads the selected flags in mFilters, since the settings screen may have
				// changed them.
				this.applyFilters();
				break;
			}
		}
	}
	
	public boolean onQueryTextSubmit(String query) {
		// A blank query is ignored. Any other query is saved and shown as the hint, but only a
		// changed query hides the keyboard, starts a load and scrolls to the top. The method
		// always returns false.
		query = query.trim();
		if (query.length() == 0) return false;
		this.saveQueryText(query);
		mSearchText.setHint(query);
		
		boolean changed = mAdapter.setQueryText(query);
		if (changed) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
			
			mAdapter.loadMore();
			mGrid.post(new Runnable() {
				@Override
				public void run() {
					mGrid.setSelection(0);
				}
			});
		}
		return false;
	}
	
	@Override
	public void onDestroyView() {
		// Saves the current filter's scroll position so a later switch back to this scope restores
		// it.
		int index = mGrid.getFirstVisiblePosition();
		saveGridIndexForFilter(mCurrentFilter, index);
		super.onDestroyView();
	}
	
	private static final String DEFAULT_SEARCH_QUERY = "happy";
	
	private class CloudImagesSearchAdapter extends CloudImagesAdapter {
	
		private final String TAG = CloudImagesSearchAdapter.class.getSimpleName();
		
		/**
		 * Reused across pages. Null means the next loadMore builds a fresh query whose skip is the
		 * current count.
		 */
		private AzureSearchImageQuery mQuery = null;
		private String mQueryText = null;
		private SearchFilter mFilter = null;
		/**
		 * Set from the last completed page; getTotal reports a total only when this is true.
		 */
		private boolean mReachedEnd = false;
		
		public CloudImagesSearchAdapter(Context context, int initialCount, int loadMoreAmount) {
			super(context, initialCount, loadMoreAmount);
			this.loadMore();
		}
		
		public boolean setQueryText(String query) {
			boolean changed = false;
			// On a new text the adapter clears the failed and end flags, cancels any query in
			// flight, and drops mQuery. If ready, it also closes the cursor, sets the count to
			// zero and notifies. The comparison is case-sensitive.
			if (!query.equals(mQueryText)) {
				changed = true;
				this.setFailed(false);
				mReachedEnd = false;
				mQueryText = query;
				// Read before the loading flag is cleared on the next line, which would otherwise
				// hide that a query was running.
				boolean wasLoadingMore = mQuery != null && mLoadingMore;
				this.setIsLoadingMore(false);
				if (wasLoadingMore) {
					mQuery.cancelQuery();
				}
				mQuery = null;
				if (this.isReady()) {
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}	
					mCount = 0;
					super.notifyDataSetChanged();
				}
			}
			return changed;
		}
		
		public String getQueryText() {
			return mQueryText;
		}
		
		public boolean setFilter(SearchFilter filter) {
			boolean changed = false;
			// Same reset as setQueryText, triggered when the filter differs by equals.
			if (!filter.equals(mFilter)) {
				changed = true;
				this.setFailed(false);
				mReachedEnd = false;
				mFilter = filter;
				boolean wasLoadingMore = mQuery != null && mLoadingMore;
				this.setIsLoadingMore(false);
				if (wasLoadingMore) {
					mQuery.cancelQuery();
				}
				mQuery = null;
				if (isReady()) {
					if (mCursor != null) {
						mCursor.close();
						mCursor = null;
					}	
					mCount = 0;
					super.notifyDataSetChanged();
				}
			}
			return changed;
		}
		
		@Override
		public boolean isReady() {
			return mQueryText != null && mFilter != null && super.isReady();
		}
		
		/**
		 * Reads the query text stored alongside the current filter's saved results; null when
		 * nothing is stored.
		 */
		private String previousQueryTextForCurrentFilter() {
			ContentResolver cr = mContext.getContentResolver();
			Cursor cursor = cr.query(BingCloudContract.BingSearchInfo.CONTENT_URI,
					new String[] {"search"}, 
					"filter=?",
					new String[] { String.valueOf(mFilter.filterDbId) }, null);
			
			String previousQuery = null;
			if (cursor.moveToFirst()) {
				previousQuery = cursor.getString(0);
			}
			cursor.close();
			return previousQuery;
		}
		
		@Override
		public void loadMore(int amount) {
			if (isReady() && !isLoadingMore()) {
				
				// A fetch happens when a cursor already exists (paging) or the stored results
				// belong to another text. With no cursor and stored results for this same text,
				// the grid is only notified, with no network request.
				if (mCursor != null || !mQueryText.equals(previousQueryTextForCurrentFilter())) {
					this.setIsLoadingMore(true);
					mReachedEnd = false;
					
					if (mQuery == null) {
						mQuery = new AzureSearchImageQuery();
						mQuery.setAppid("YOUR_BING_APP_ID");
						mQuery.setMarket("");
						// A fresh query asks for one page of mLoadMoreAmount results, skipping as
						// many as are already shown.
						mQuery.setPerPage(mLoadMoreAmount);
						mQuery.setSkip(this.getCount());
						String query = mQueryText.trim();
						if (query.equalsIgnoreCase("hello")) {
							query += " -kitty";
						}
						// Example with filter text F: "red sports car" becomes "F red sports car
						// F", while "cat" becomes "cat F". A filter containing "site:" is always
						// appended once.
						if (!mFilter.filter.contains("site:") && query.split(" ").length > 2) {
							query = mFilter.filter + " " + query + " " + mFilter.filter;
						} else {
							query += " " + mFilter.filter;
						}
						mQuery.setQuery(query);
					} else {
						// On retry the query keeps its page, so the failed page is requested
						// again.
						if (!this.isRetry()) {
							mQuery.nextPage();
						}
					}
					
					// Captured so the background write goes to the filter and text that started
					// this load, even if they change while it runs.
					final SearchFilter loadingFilter = mFilter;
					final String loadingQueryText = mQueryText;
					C9IMAsyncTask<AzureSearchImageQuery, Void, Object> task = new C9IMAsyncTask<AzureSearchImageQuery, Void, Object>() {
									
						private AzureSearchImageQuery mLoadingQuery;
						private boolean mReachedEndResultInBackground = false;
								
						@Override
						protected Object doInBackground() {
							Object output = null;
							try {
								mLoadingQuery = this.getParams()[0];
								// Cancellation is checked before the request, after it, and again
								// before writing, so a replaced query stores nothing.
								if (mLoadingQuery.isCancelled()) {
									return null;
								}
								mLoadingQuery.doQuery();
								AzureSearchResultSet<AzureSearchImageResult> queryResult = mLoadingQuery.getQueryResult();
								if (queryResult == null || mLoadingQuery.isCancelled()) {
									return null;
								}
								SearchResult result = new SearchResult(queryResult);
								output = result;
								if (result.result != null) {
									int retrievedResults = result.messages.size();
									// The end is reached when a page is empty or shorter than the
									// page size; for example, 12 results on a page of 30 set it.
									mReachedEndResultInBackground = (retrievedResults == 0 || mLoadingQuery.getPerPage().intValue() > retrievedResults);
									int count = getCount();
									// On a first call, orders start at 0 and setSearch replaces
									// the stored results along with their text. Otherwise orders
									// continue from the count and addToSearch appends: with 30
									// shown, 30 new items get orders 30 to 59.
									boolean isFirstCall = count == 0 || mLoadingQuery.getSkip().intValue() == 0;
									int base = isFirstCall ? 0 : count;
									int i = 0; 
									for (BingMessage message : result.messages) {
										message.setOrder(base + i);
										i++;
									}
									
									if (mLoadingQuery.isCancelled()) {
										return null;
									}
									
									if (isFirstCall) {
										mBingManager.setSearch(loadingFilter.filterDbId, loadingQueryText, result.messages);
									} else {
										mBingManager.addToSearch(loadingFilter.filterDbId, result.messages);
									}
								}
							} catch (Exception e) {
								Log.e(TAG, "Caught exception while searching: " + e.toString(), e);
								// Returning the exception makes onPostExecute mark the adapter
								// failed.
								output = e;
							}
							return output;
						}

						@Override
						protected void onPostExecute(Exception exception, Object result) {
							
							// Results are applied only while this query is still the adapter's
							// current one. A cancelled or replaced query is dropped without
							// touching adapter state.
							if (mLoadingQuery.isCancelled()) {
								mLoadingQuery = null;
							} else if (mLoadingQuery != mQuery) {
								Log.w(TAG, "Query not cancelled but its not the current one!");
								mLoadingQuery = null;
							} else {
								// A null result, a thrown exception or a missing result set each
								// mark the adapter failed and end loading. Only a good result
								// updates mReachedEnd and refreshes the grid.
								if (result != null) {
									if (result instanceof Exception) {
										setFailed(true);
										setIsLoadingMore(false);
										mLoadingQuery = null;
										return;
									}
									
									SearchResult res = (SearchResult) result;
									if (res.result != null) {
										mReachedEnd = mReachedEndResultInBackground;
										setIsLoadingMore(false);
										notifyDataSetChanged();
									} else {
										setFailed(true);
										setIsLoadingMore(false);
									}
								} else {
									setFailed(true);
									setIsLoadingMore(false);
								}
								mLoadingQuery = null;
							}
						}
					};
					task.setTaskName("LoadMoreTask");
					task.start(new AzureSearchImageQuery[] { mQuery });
				} else {
					notifyDataSetChanged();
				}
			}
		}

		@Override
		public Cursor createCursor() {
			Cursor cursor = null;
			
			// A cursor is built only when the stored results match the current text, and rows come
			// back in the _order numbers set during loading. Otherwise null is returned, so
			// nothing is shown until new results are stored.
			if (mQueryText.equals(previousQueryTextForCurrentFilter())) {
				ContentResolver cr = mContext.getContentResolver();
				cursor = cr.query(BingCloudContract.BingSearchEntry.CONTENT_URI,
						new String[] {"thumb_url"}, 
						"filter=?",
						new String[] { String.valueOf(mFilter.filterDbId) }, "_order ASC");
			}
			
			return cursor;
		}
		
		@Override
		public int getTotal() {
			// -1 means the total is not known yet.
			return mReachedEnd ? getCount() : -1;
		}
		
		/**
		 * messages is never null; a null result set gives an empty list.
		 */
		private class SearchResult {
			public AzureSearchResultSet<AzureSearchImageResult> result = null;
			public ArrayList<BingMessage> messages = null;
			public SearchResult(AzureSearchResultSet<AzureSearchImageResult> result) {
				this.result = result;

				ArrayList<BingMessage> newResults = new ArrayList<BingMessage>();
				if (result != null) {
					for (AzureSearchImageResult anr : result) {
						BingMessage message = this.parseMessageFromResultImage(anr);
						newResults.add(message);
					}
				}

				this.messages = newResults;
			}

			private BingMessage parseMessageFromResultImage(AzureSearchImageResult resultImage) {

				BingMessage image = new BingMessage();
				image.setImageFileSize(resultImage.getFileSize().intValue());
				image.setImageWidth(resultImage.getWidth());
				image.setImageHeight(resultImage.getHeight());
				image.setRemoteMediaUri(resultImage.getMediaUrl());
				image.setThumbnailURL(resultImage.getThumbnail().getMediaUrl());

				return image;
			}
		}
	}
	
}
