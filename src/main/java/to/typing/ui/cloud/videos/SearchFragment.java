/*
 * Shows YouTube video search results in a list that loads more pages as it scrolls, with the
 * results kept in a content provider. The query text is stored in shared preferences. A submitted
 * query is saved there and then handed to the inner adapter, which resets its state and starts a
 * background search. Each page of results is numbered and written to the provider through
 * mYouTubeManager, and the adapter's cursor reads the rows back in that order. Views are looked up
 * in onCreateView and wired in onActivityCreated, so that order of calls is needed. Tapping a row
 * opens VideoViewerActivity, and the video picked there is tagged with the query and returned to
 * the host activity.
 */
package to.typing.ui.cloud.videos;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.YoutubeCloudContract;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.cloud.videos.api.YouTubeSearchResultSet;
import to.typing.ui.cloud.videos.api.YouTubeSearchVideoQuery;
import to.typing.ui.cloud.videos.api.YouTubeSearchVideoResult;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.KeyboardUtils;

public class SearchFragment extends Fragment {
    private static final String TAG = SearchFragment.class.getSimpleName();
    /**
     * Query used when the preferences hold no saved search.
     */
    private static final String DEFAULT_SEARCH_QUERY = "Coldplay";
    private static final String VIDEO_SEARCH_QUERY = "search_query";
    private static final String VIDEO_SEARCH_PREFERENCES = "video_search_prefs";
    private ListView mList = null;
    private CloudVideosSearchAdapter mAdapter = null;
    /**
     * Holder given to the list as its empty view. It holds the empty, loading and retry views, and
     * the load-more listener shows one of them at a time.
     */
    private View mEmptyViewHolder = null;
    private View mEmptyView = null;
    private View mLoadingView = null;
    private View mRetryView = null;
    private View mRetryClickableView = null;
    private EditText mSearchText = null;
    private ImageButton mClearSearchTextButton = null;
    /**
     * Request code for the viewer activity; onActivityResult only acts on this code.
     */
    protected static final int YT_DETAIL_VIEW_PICK = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Context context = getActivity();

        // If an adapter is left from an earlier call, it is closed before a new one replaces it,
        // so it does not stay open unreferenced.
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }

        // Clearing the field also shows the keyboard again, so the user can type a new query at
        // once.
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
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // The button shows only while the field has text. INVISIBLE rather than GONE keeps
                // its space in the layout.
                mClearSearchTextButton.setVisibility(s.toString().length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        // setText triggers afterTextChanged, so the clear button is shown for the restored query.
        // The hint keeps the last query visible after the field is cleared.
        String qt = loadQueryText();
        mSearchText.setText(qt);
        mSearchText.setHint(qt);

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Accepts the keyboard's search action. A hardware Enter arrives as IME_NULL, so
                // only its key-up is accepted and one press submits once rather than twice.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (actionId == EditorInfo.IME_NULL && event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                            && event.getAction() == KeyEvent.ACTION_UP)) {
                    onQueryTextSubmit(mSearchText.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        /*
         * Set up our adapter
         */
        mAdapter = new CloudVideosSearchAdapter(context, 50, 50);
        // These views only show when the list is empty, because the holder is the list's empty
        // view. While a page loads only the spinner shows; afterwards it is the retry view if the
        // adapter failed, otherwise the empty message.
        mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {
            @Override
            public void didStartLoadingMore() {
                mLoadingView.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.INVISIBLE);
                mRetryView.setVisibility(View.INVISIBLE);
            }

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
        mList.setAdapter(mAdapter);
        // The 50 given here is the same value as the adapter's page sizes above.
        mList.setOnScrollListener(new EndlessListener(mAdapter, 50));

        /*
         * Load our initial query and begin searching
         */
        mAdapter.setQueryText(loadQueryText());
        // setQueryText must run before this call. loadMore returns early while the adapter's query
        // text is null.
        mAdapter.loadMore();
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The viewer gets the search provider URI and the tapped position, so it opens at
                // the same video. Its answer comes back to onActivityResult under
                // YT_DETAIL_VIEW_PICK.
                Intent intent = new Intent(getActivity(), VideoViewerActivity.class);
                intent.putExtra("data_source", YoutubeCloudContract.YtSearch.CONTENT_URI);
                intent.putExtra("start_index", position);
                intent.putExtra("can_send", true);
                startActivityForResult(intent, YT_DETAIL_VIEW_PICK);
            }
        });

        mList.setEmptyView(mEmptyViewHolder);
        mRetryClickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the adapter reports a retry, loadMore reuses the current query without
                // calling nextPage, so the failed page is asked for again.
                mAdapter.retry();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are only looked up here. onActivityCreated attaches listeners and expects every
        // one of these fields to be set.
        View fragmentView = inflater.inflate(R.layout.fragment_videos_search, container, false);
        mList = (ListView) fragmentView.findViewById(R.id.listview);
        mEmptyViewHolder = fragmentView.findViewById(R.id.emptyViewHolder);
        mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
        mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
        mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
        mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);

        mSearchText = (EditText) fragmentView.findViewById(R.id.search);
        mClearSearchTextButton = (ImageButton) fragmentView.findViewById(R.id.clearSearchButton);
        return fragmentView;
    }

    @Override
    public void onDestroy() {
        // mAdapter is null if onActivityCreated never ran.
        if (mAdapter != null) {
            mAdapter.close();
        }
        super.onDestroy();
    }

    /**
     * Adapter that fetches search pages on a background task, stores them in the provider and
     * shows them through a provider cursor. mCursor, mCount, mLoadingMore and mYouTubeManager come
     * from CloudVideosAdapter.
     */
    private class CloudVideosSearchAdapter extends CloudVideosAdapter {
        private final String TAG = CloudVideosSearchAdapter.class.getSimpleName();
        private YouTubeSearchVideoQuery mQuery = null;
        private String mQueryText = null;
        /**
         * -1 until a page loads successfully; getTotal returns it.
         */
        private int mTotal = -1;

        public CloudVideosSearchAdapter(Context context, int initialAmount, int loadMoreAmount) {
            super(context, initialAmount, loadMoreAmount);

            // At this point mQueryText is still null, so isReady is false and this call returns
            // without loading.
            loadMore();
        }

        /**
         * Returns true only when the text differs from the current query. In that case it clears
         * the failed flag and the total, cancels any running query, and drops the cursor and count
         * so the list empties. For the same text nothing changes and it returns false. queryText
         * must be non-null, since equals is called on it.
         */
        public boolean setQueryText(String queryText) {
            boolean didRestart = true;
            if (!queryText.equals(mQueryText)) {
                setFailed(false);
                mTotal = -1;
                mQueryText = queryText;

                // Whether a load was running is read before the flag is cleared. The running task
                // then finds its query cancelled and ignores its result.
                boolean isLoadingMore = mQuery != null && mLoadingMore;
                setIsLoadingMore(false);
                if (isLoadingMore) {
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
            } else {
                didRestart = false;
            }

            return didRestart;
        }

        public String getQueryText() {
            return mQueryText;
        }

        @Override
        public boolean isReady() {
            return mQueryText != null && super.isReady();
        }

        /**
         * Reads the search text stored with the provider's current results, taken from the first
         * row's "search" column. Returns null when there are no rows. It is used to tell whether
         * the stored rows belong to mQueryText.
         */
        private String previousQueryText() {
            ContentResolver cr = mContext.getContentResolver();
            Cursor c = cr.query(YoutubeCloudContract.YtSearchInfo.CONTENT_URI, new String[] { "search" }, null, null, null);

            String previousQuery = null;
            if (c.moveToFirst()) {
                previousQuery = c.getString(0);
            }

            c.close();

            return previousQuery;
        }

        @Override
        public void loadMore(int amount) {
            if (!isReady() || isLoadingMore()) {
                return;
            }

            // A network fetch runs when a cursor is already open (a later page) or when the stored
            // rows belong to another query. Otherwise the rows already stored for this query are
            // reused and the list is only refreshed, e.g. reopening the screen on a saved
            // "Coldplay" search with matching rows makes no request.
            if (mCursor != null || !mQueryText.equals(previousQueryText())) {
                setIsLoadingMore(true);

                // A new query starts one past the rows already counted. isFirstLoad later depends
                // on that start index being 1.
                if (mQuery == null) {
                    mQuery = new YouTubeSearchVideoQuery();
                    mQuery.setAppid(Config.YOUTUBE_DEVELOPER_KEY);
                    mQuery.setStartIndex(getCount() + 1);
                    mQuery.setPerPage(mLoadMoreAmount);
                    mQuery.setQuery(mQueryText);
                } else if (!isRetry()) {
                    mQuery.nextPage();
                }

                C9IMAsyncTask<YouTubeSearchVideoQuery, Void, Object> task = new C9IMAsyncTask<YouTubeSearchVideoQuery, Void, Object>() {
                    private YouTubeSearchVideoQuery mLoadingQuery;
                    // Captured when the task is created, so setSearch stores the text this query
                    // was built for, even if mQueryText changes while it runs.
                    private final String mLoadingQueryText = mQueryText;

                    @Override
                    protected Object doInBackground() {
                        Object result = null;
                        try {
                            mLoadingQuery = getParams()[0];

                            // Cancellation is checked before the request, after it, and before the
                            // write. A query replaced by setQueryText therefore never writes into
                            // the provider.
                            if (mLoadingQuery.isCancelled()) {
                                return null;
                            }

                            mLoadingQuery.doQuery();
                            YouTubeSearchResultSet<YouTubeSearchVideoResult> videos = mLoadingQuery.getQueryResult();

                            if (mLoadingQuery.isCancelled()) {
                                return null;
                            }

                            if (videos == null) {
                                result = null;
                            } else {
                                result = new SearchResult(videos);
                            }

                            SearchResult searchResult;
                            boolean isFirstLoad;
                            // Numbering continues from the rows already shown. The first page gets
                            // 1..50; with 50 rows shown, the next page gets 51..100. createCursor
                            // sorts by this order.
                            if (result != null && (searchResult = (SearchResult) result).result != null) {
                                mTotal = mLoadingQuery.getTotalResults();
                                isFirstLoad = mLoadingQuery.getStartIndex() == 1;
                                int i = 1;
                                if (!isFirstLoad) {
                                    i += CloudVideosSearchAdapter.this.getCount();
                                }
                                for (YoutubeMessage msg : searchResult.messages) {
                                    msg.setOrder(i++);
                                }
                            } else {
                                return null;
                            }

                            if (mLoadingQuery.isCancelled()) {
                                return null;
                            }

                            /*
                             * Save out the message objects to content provider so the cursor is loaded.
                             */
                            if (isFirstLoad) {
                                // setSearch stores the rows together with the query text that
                                // previousQueryText reads back. addToSearch appends a later page.
                                mYouTubeManager.setSearch(mLoadingQueryText, searchResult.messages);
                            } else {
                                mYouTubeManager.addToSearch(searchResult.messages);
                            }
                        } catch (Exception e) {
                            // Any exception becomes the result, so onPostExecute marks the load
                            // failed instead of leaving the spinner running.
                            Log.e(CloudVideosSearchAdapter.this.TAG, "Caught exception while searching: " + e.toString(), e);
                            result = e;
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Exception exception, Object result) {
                        // A cancelled load leaves the loading flag alone. setQueryText already
                        // cleared it, and a newer load may own it now.
                        if (mLoadingQuery.isCancelled()) {
                            mLoadingQuery = null;
                        } else if (result != null) {
                            if (result instanceof Exception) {
                                setFailed(true);
                                setIsLoadingMore(false);
                            } else {
                                SearchResult res = (SearchResult) result;
                                if (res.result != null) {
                                    setIsLoadingMore(false);
                                    notifyDataSetChanged();
                                } else {
                                    setFailed(true);
                                    setIsLoadingMore(false);
                                }
                            }
                            mLoadingQuery = null;
                        } else {
                            // A null result, when the query was not cancelled, means no result set
                            // came back, and is treated as a failure.
                            setFailed(true);
                            setIsLoadingMore(false);
                            mLoadingQuery = null;
                        }
                    }

                    // Pairs the raw result set with its messages. parseMessageFromResultVideo
                    // returns each result unchanged, because a YouTubeSearchVideoResult is used
                    // directly as a YoutubeMessage.
                    private class SearchResult {
                        public YouTubeSearchResultSet<YouTubeSearchVideoResult> result = null;
                        public ArrayList<YoutubeMessage> messages = null;

                        public SearchResult(YouTubeSearchResultSet<YouTubeSearchVideoResult> result) {
                            this.result = result;
                            final ArrayList<YoutubeMessage> newResults = new ArrayList<YoutubeMessage>();
                            if (result != null) {
                                for (YouTubeSearchVideoResult anr : result) {
                                    YoutubeMessage message = parseMessageFromResultVideo(anr);
                                    newResults.add(message);
                                }
                            }
                            messages = newResults;
                        }

                        private YoutubeMessage parseMessageFromResultVideo(YouTubeSearchVideoResult resultVideo) {
                            return resultVideo;
                        }
                    }
                };

                task.setTaskName("LoadMoreTask");
                // The task's only parameter is the adapter's current query object; it is read back
                // through getParams()[0].
                task.start(new YouTubeSearchVideoQuery[] { mQuery });
            } else {
                notifyDataSetChanged();
            }
        }

        @Override
        public Cursor createCursor() {
            Cursor cursor = null;
            if (mQueryText.equals(previousQueryText())) {
                ContentResolver cr = mContext.getContentResolver();
                cursor = cr.query(YoutubeCloudContract.YtSearch.CONTENT_URI, null, null, null, "_order ASC");
            }
            return cursor;
        }

        @Override
        public int getTotal() {
            return mTotal;
        }
    }

    /**
     * Returns the saved query, or DEFAULT_SEARCH_QUERY if none is saved. Returns null when the
     * fragment has no activity.
     */
    private String loadQueryText() {
        Context context = getActivity();
        String qt = null;
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(VIDEO_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
            qt = sp.getString(VIDEO_SEARCH_QUERY, DEFAULT_SEARCH_QUERY);
        }
        return qt;
    }

    /**
     * commit writes synchronously and reports success. A failure is only logged, and the caller
     * ignores the return value. Needs an attached activity.
     */
    private boolean saveQueryText(String queryText) {
        boolean didSave = false;
        Context context = getActivity();
        SharedPreferences sp = context.getSharedPreferences(VIDEO_SEARCH_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VIDEO_SEARCH_QUERY, queryText);
        didSave = editor.commit();
        if (!didSave) {
            Log.e(TAG, "Failed to save cloud videos search query to preferences: " + queryText);
        }
        return didSave;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picked message is tagged with the current query, put on the host activity's own
        // intent and returned as RESULT_OK. onBackPressed then leaves the screen.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case YT_DETAIL_VIEW_PICK:
                Bundle extras = data.getExtras();
                YoutubeMessage ytRst = (YoutubeMessage) extras.get("result_message");
                ytRst.setSearchQuery(mAdapter.getQueryText());
                Intent resultIntent = getActivity().getIntent();
                resultIntent.putExtra("result_message", ytRst);
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().onBackPressed();
                break;
            }
        }
    }

    /**
     * Input is trimmed, and an empty query does nothing. A non-empty query is saved and shown as
     * the hint even when it equals the current one. The keyboard is hidden and a new first page
     * loaded only when the adapter actually restarted. Always returns false.
     */
    public boolean onQueryTextSubmit(String query) {
        query = query.trim();

        /*
         * Doesn't really make any sense to do a lot of work for an empty query
         */
        if (query.length() != 0) {
            /*
             * Save the new query so that it's loaded the next time this view is opened
             */
            saveQueryText(query);
            mSearchText.setHint(query);

            /*
             * Reset the content provider and load the first page
             */
            if (mAdapter.setQueryText(query)) {
                // hide the keyboard
                InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                mAdapter.loadMore();
                // Posted so the selection is applied after the list has handled the reset from
                // setQueryText.
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        /*
                         * Scroll all the way to the top of the list
                         */
                        mList.setSelection(0);
                    }
                });
            }
        }

        return false;
    }
}
