/*
 * Shows a paged list of featured YouTube videos split into six category tabs, remembers the chosen
 * tab and a search text in shared preferences, and returns a picked video to the host activity.
 * onCreateView finds the views, and onActivityCreated, which runs after it, builds the adapter,
 * applies the saved tab and wires the listeners. The inner adapter runs each page request on a
 * background task, writes the rows through mYouTubeManager and reads them back as a cursor.
 * Switching tabs resets the adapter's paging state and cancels any request still running, so that
 * only the newest category fills the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.YoutubeCloudContract;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;
import to.typing.ui.cloud.videos.api.YouTubeFeaturedResultSet;
import to.typing.ui.cloud.videos.api.YouTubeFeaturedVideoQuery;
import to.typing.ui.cloud.videos.api.YouTubeFeaturedVideoResult;
import to.typing.util.C9IMAsyncTask;

public class FeaturedFragment extends Fragment {

    private static final String TAG = FeaturedFragment.class.getSimpleName();
/**
 * Request code for the video viewer; onActivityResult acts only on this code with RESULT_OK.
 */
protected static final int YT_DETAIL_VIEW_PICK = 0;

/**
 * Fallback returned by loadQueryText when no search text has been stored yet.
 */
private static final String DEFAULT_SEARCH_QUERY = "Coldplay";

/**
 * Tab indices stored in preferences and matched by the switch blocks in onActivityCreated and
 * tabSelection; each maps to one category string.
 */
private static final int POPULAR_TAB = 0;
private static final int MUSIC_TAB = 1;
private static final int ANIMALS_TAB = 2;
private static final int SPORTS_TAB = 3;
private static final int COMEDY_TAB = 4;
private static final int ENTERTAINMENT_TAB = 5;
private static final int DEFAULT_TAB_QUERY = POPULAR_TAB;

/**
 * Preference file and keys shared by the load and save helpers for both the tab index and the
 * search text.
 */
private static final String VIDEO_SEARCH_PREFERENCES = "video_search_prefs";
private static final String VIDEO_SEARCH_QUERY = "search_query";
private static final String VIDEO_TAB_QUERY = "tab_query";
/**
 * Updated only by tabSelection; a value outside the six tabs leaves it unchanged.
 */
private int currentTab = POPULAR_TAB;

private ListView mList = null;

private CloudVideosFeaturedAdapter mAdapter = null;

private View mTopBar = null;

private View mPopular = null;
private View mMusic = null;
private View mAnimals = null;
private View mSports = null;
private View mComedy = null;
private View mEntertainment = null;

/**
 * The holder is given to the ListView as its empty view, and the empty message and retry view sit
 * inside it, so whichever the load listener leaves visible shows only while the list has no rows.
 */
private View mEmptyViewHolder = null;
private View mEmptyView = null;
private View mLoadingView = null;
private View mRetryView = null;
private View mRetryClickableView = null;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setHasOptionsMenu(true);
}

@Override
public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    Context context = getActivity();

    // If onActivityCreated runs again on the same fragment, the previous adapter is closed first
    // so its cursor and any running request are not left behind.
    if (mAdapter != null) {
        mAdapter.close();
        mAdapter = null;
    }

    loadQueryText();

    // Asks for 50 rows first and 50 per further page; the constructor starts loading the default
    // "" category at once.
    mAdapter = new CloudVideosFeaturedAdapter(context, 50, 50);
    mAdapter.setOnLoadMoreChangeListener(new OnLoadMoreChangeListener() {

        @Override
        public void didStartLoadingMore() {
            // Loading hides both the empty message and the retry view so only the spinner shows.
            mLoadingView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.INVISIBLE);
            mRetryView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void didEndLoadingMore() {
            // After a load, a failed adapter shows the retry view; otherwise the plain empty
            // message is left, which is seen only if no rows came back.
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
    // The scroll listener gets the adapter and the same 50 as the page size.
    mList.setOnScrollListener(new EndlessListener(mAdapter, 50));

    boolean alreadySearching = false;

    // Gives -1 when the fragment has no activity, which matches no case below, so the category
    // stays as the constructor set it.
    int tabSelected = loadTabSelected();

    // setCategory returns true only when the category is unchanged, so for Popular the load the
    // constructor already started is kept, while any other tab resets the adapter and needs the
    // loadMore below.
    switch (tabSelected){
        case POPULAR_TAB:
            alreadySearching = mAdapter.setCategory("");
            break;
        case MUSIC_TAB:
            alreadySearching = mAdapter.setCategory("_Music");
            break;
        case ANIMALS_TAB:
            alreadySearching = mAdapter.setCategory("_Animals");
            break;
        case SPORTS_TAB:
            alreadySearching = mAdapter.setCategory("_Sports");
            break;
        case COMEDY_TAB:
            alreadySearching = mAdapter.setCategory("_Comedy");
            break;
        case ENTERTAINMENT_TAB:
            alreadySearching = mAdapter.setCategory("_Entertainment");
            break;
    }
    tabSelection(tabSelected);
    saveTabSelected(tabSelected);

    if (!alreadySearching) {
        mAdapter.loadMore();
    }

    //Set listener to Popular
    mPopular.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(POPULAR_TAB);
            boolean category = mAdapter.setCategory("");
            if (!category) {
                mAdapter.loadMore();
            }

        }
    });

    //Set listener to Music
    mMusic.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(MUSIC_TAB);
            boolean category = mAdapter.setCategory("_Music");
            if (!category) {
                mAdapter.loadMore();
            }
        }
    });

    //Set listener to Animals
    mAnimals.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(ANIMALS_TAB);
            boolean category = mAdapter.setCategory("_Animals");
            if (!category) {
                mAdapter.loadMore();
            }
        }
    });

    //Set listener to Sports
    mSports.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(SPORTS_TAB);
            boolean category = mAdapter.setCategory("_Sports");
            if (!category) {
                mAdapter.loadMore();
            }
        }
    });

    //Set listener to Comedy
    mComedy.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(COMEDY_TAB);
            boolean category = mAdapter.setCategory("_Comedy");
            if (!category) {
                mAdapter.loadMore();
            }
        }
    });

    //Set listener to Entertainment
    mEntertainment.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            tabSelection(ENTERTAINMENT_TAB);
            boolean category = mAdapter.setCategory("_Entertainment");
            if (!category) {
                mAdapter.loadMore();
            }
        }
    });


    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Clicks are ignored while a page is loading, since the stored rows and their order
            // may be changing under the viewer.
            if (!mAdapter.isLoadingMore()) {
                Intent intent = new Intent(getActivity(), VideoViewerActivity.class);
                // The viewer reads rows from the same content URI the adapter fills and opens at
                // the clicked position.
                intent.putExtra("data_source", YoutubeCloudContract.YtTops.CONTENT_URI);
                intent.putExtra("start_index", position);
                intent.putExtra("can_send", true);
                startActivityForResult(intent, YT_DETAIL_VIEW_PICK);
            }
        }
    });

    mList.setEmptyView(mEmptyViewHolder);

    // Re-asks the adapter for the failed page; loadMore sees isRetry() and reissues the current
    // page instead of moving to the next one.
    mRetryClickableView.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            mAdapter.retry();
        }

    });

}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

    // Only finds views here; listeners and the adapter are attached later in onActivityCreated,
    // which relies on these fields being set.
    View view = inflater.inflate(R.layout.fragment_featured_videos, container, false);

    mList = (ListView) view.findViewById(R.id.listview);

    mEmptyViewHolder = view.findViewById(R.id.emptyViewHolder2);
    // The empty and retry views are looked up inside the empty-view holder, the loading view in
    // the whole layout.
    mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
    mLoadingView = view.findViewById(R.id.loadingView);
    mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
    mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);

    mPopular = view.findViewById(R.id.popular);
    mMusic = view.findViewById(R.id.music);
    mAnimals = view.findViewById(R.id.animals);
    mSports= view.findViewById(R.id.sports);
    mComedy = view.findViewById(R.id.comedy);
    mEntertainment = view.findViewById(R.id.entertainment);

    return view;
}

@Override
public void onDestroy() {
    // Closing the adapter here releases its cursor and state when the fragment goes away.
    if (mAdapter != null) {
        mAdapter.close();
    }
    super.onDestroy();
}

/**
 * Returns the stored tab index, DEFAULT_TAB_QUERY when none is stored, or -1 when the fragment is
 * detached.
 */
private int loadTabSelected(){
    int returnstate = -1;
    Context context = getActivity();
    if (context != null) {
        SharedPreferences prefs = context.getSharedPreferences(
                VIDEO_SEARCH_PREFERENCES, 0); // 0 - for private mode
        int prefquery = prefs.getInt(VIDEO_TAB_QUERY, DEFAULT_TAB_QUERY);
        returnstate = prefquery;
    }
    return returnstate;
}

/**
 * Writes with commit(), which blocks until stored and reports success; the result is true only
 * when the write succeeded.
 */
private boolean saveTabSelected(int query) {
    boolean saveresult = false;

    SharedPreferences prefs = getActivity().getSharedPreferences(
            VIDEO_SEARCH_PREFERENCES, 0); // 0 - for private mode
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(VIDEO_TAB_QUERY, query);
    // Commit the edits!
    if (!editor.commit()) {
        Log.e(TAG, "Failed to save cloud images search query to preferences: "
                + query);
    } else {
        saveresult = true;
    }
    return saveresult;
}

/**
 * Returns the stored search text, DEFAULT_SEARCH_QUERY if none was saved, or null when the
 * fragment is detached.
 */
private String loadQueryText() {
    String found = null;
    Context context = getActivity();

    if (context != null) {
        SharedPreferences prefs = context.getSharedPreferences(
                VIDEO_SEARCH_PREFERENCES, 0); // 0 - for private mode
        String query = prefs.getString(VIDEO_SEARCH_QUERY, DEFAULT_SEARCH_QUERY);

        found = query;
    }

    return found;
}

private boolean saveQueryText(String query) {
    boolean saveresult = false;

    SharedPreferences prefs = getActivity().getSharedPreferences(
            VIDEO_SEARCH_PREFERENCES, 0); // 0 - for private mode
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString(VIDEO_SEARCH_QUERY, query);
    // Commit the edits!
    if (!editor.commit()) {
        Log.e(TAG, "Failed to save cloud videos search query to preferences: "
                + query);
    } else {
        saveresult = true;
    }
    return saveresult;
}

/**
 * On a video pick, the viewer's YoutubeMessage gets the adapter's current query text attached, is
 * placed on the host activity's own intent as its OK result, and the activity is closed with a
 * back press.
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (resultCode) {
        case Activity.RESULT_OK: {
            switch (requestCode) {
                case YT_DETAIL_VIEW_PICK: {
                    YoutubeMessage result = (YoutubeMessage)data.getExtras().get("result_message");
                    result.setSearchQuery(mAdapter.getQueryText());
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("result_message", result);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().onBackPressed();

                    break;
                }

            }
            break;
        }
    }
}

/**
 * Stores the trimmed text only when it is not blank; "  x " is saved as "x" and "   " is ignored.
 */
public boolean onQueryTextSubmit(String query) {
    String trimmedQuery = query.trim();
    if (trimmedQuery.length() != 0) {
        saveQueryText(trimmedQuery);
    }
    return false;
}

/**
 * Pages featured videos for one category into local storage and serves them from a cursor; mQuery
 * keeps the paging position between pages and is dropped whenever the category or query text
 * changes.
 */
private class CloudVideosFeaturedAdapter extends CloudVideosAdapter {
    private final String TAG = CloudVideosFeaturedAdapter.class
            .getSimpleName();

    private YouTubeFeaturedVideoQuery mQuery = null;

    private String mQueryText = null;

    /**
     * Total result count reported by the last successful page; -1 means not known yet and is
     * restored on each reset.
     */
    private int mTotal = -1;

    /**
     * Starts as "", the Popular category, which is what the constructor's first loadMore fetches.
     */
    private String category = "";

    public CloudVideosFeaturedAdapter(Context context, int initialLoadAmount,
                              int loadMoreAmount) {
        super(context, initialLoadAmount, loadMoreAmount);

        loadMore();
    }

    /**
     * Returns true when the category is already current and nothing is done; otherwise clears the
     * failure flag, total, running query, cursor and row count, refreshes the list and returns
     * false so the caller starts a fresh load.
     */
    public boolean setCategory(String Cat){
        boolean catset = false;
        if (!Cat.equals(category)) {
            category = Cat;
            // Reset
            setFailed(false);
            mTotal = -1;

            // The running state is read before setIsLoadingMore(false) clears it, so a request in
            // flight can still be cancelled; its task then finds the query cancelled and discards
            // its rows.
            boolean isLoadingMore = (mQuery != null) && mLoadingMore;
            setIsLoadingMore(false);
            if (isLoadingMore) {
                mQuery.cancelQuery();
            }
            mQuery = null;

            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
            mCount = 0;

            super.notifyDataSetChanged();
        } else {
            catset = true;
        }
        return catset;
    }

    /**
     * Returns true when the text changed and the paging state was reset; the cursor and count are
     * cleared only once the adapter is ready.
     */
    public boolean setQueryText(String query) {
        boolean changed = false;

        if (!query.equals(mQueryText)) {
            // Reset
            setFailed(false);
            mTotal = -1;

            changed = true;
            mQueryText = query;

            boolean isLoadingMore = (mQuery != null) && mLoadingMore;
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

        }

        return changed;
    }

    public String getQueryText() {
        return mQueryText;
    }

    /**
     * Reads the first column of the first row from the favourites info URI, or null when that
     * table is empty.
     */
    private String previousQueryText() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, null, null, null, null);

        String previous = null;
        if (cursor.moveToFirst()) {
            previous = cursor.getString(0);
        }

        cursor.close();

        return previous;
    }

    @Override
    public void loadMore(int amount) {
        // Setting the loading flag first makes repeated calls, such as further scroll events,
        // return early until this page finishes.
        if (isReady() && !isLoadingMore()) {
            setIsLoadingMore(true);

            // A new query starts at getCount() + 1, a 1-based index, so an empty list asks from 1
            // and a list of 50 rows from 51.
            if (mQuery == null) {
                mQuery = new YouTubeFeaturedVideoQuery();
                mQuery.setAppid(Config.YOUTUBE_DEVELOPER_KEY);
                mQuery.setStartIndex(getCount() + 1);
                mQuery.setPerPage(mLoadMoreAmount);
                mQuery.setQuery(mQueryText);
            } else {
                // On retry the same query is sent again; otherwise it moves on one page.
                if (!isRetry()) {
                    mQuery.nextPage();
                }
            }

            C9IMAsyncTask<YouTubeFeaturedVideoQuery, Void, Object> task = new C9IMAsyncTask<YouTubeFeaturedVideoQuery, Void, Object>() {
                private YouTubeFeaturedVideoQuery mLoadingQuery;

                @Override
                protected Object doInBackground() {
                    try {
                        YouTubeFeaturedVideoQuery[] params = getParams();
                        mLoadingQuery = params[0];
                        // Cancellation is checked before the request, after it and before writing
                        // rows, so a category switch mid-request never stores rows from the old
                        // category.
                        if (mLoadingQuery.isCancelled()) {
                            return null;
                        }

                        mLoadingQuery.doQuery(category);

                        YouTubeFeaturedResultSet<YouTubeFeaturedVideoResult> result = mLoadingQuery
                                .getQueryResult();
                        if (mLoadingQuery.isCancelled()) {
                            return null;
                        }

                        SearchResult searchResult = null;
                        if (result != null) {
                            searchResult = new SearchResult(result);
                        }

                        if (searchResult == null
                                || searchResult.result == null) {
                            // A null result set is passed on as null, which onPostExecute treats
                            // as a failure.
                            return searchResult;
                        }


                        // Start index 1 marks the first page, whose rows replace the stored tops
                        // through saveTops; later pages are appended with addTops.
                        boolean firstLoad = mLoadingQuery.getStartIndex()
                                .intValue() == 1;

                        // Orders run on from the rows already held: a first page of 50 gets orders
                        // 1 to 50, and with 50 rows shown the next page gets 51 to 100.
                        int startIndex = firstLoad ? 0 : getCount();
                        int i = 1;
                        for (YoutubeMessage youtubeMessage : searchResult.messages) {
                            youtubeMessage.setOrder(startIndex + i);
                            i++;
                        }

                        if (mLoadingQuery.isCancelled()) {
                            return null;
                        }

                        if (firstLoad) {
                            mYouTubeManager.saveTops(searchResult.messages);
                        } else {
                            mYouTubeManager.addTops(searchResult.messages);
                        }

                        return searchResult;

                    } catch (Exception searchException) {
                        Log.e(TAG, "Caught exception while searching: "
                                + searchException.toString(), searchException);
                        // The exception is returned rather than thrown so onPostExecute can tell
                        // it apart from a result with instanceof.
                        return searchException;
                    }
                }

                @Override
                protected void onPostExecute(Exception exception,
                        Object result) {
                    // A cancelled load leaves the flags alone, because the reset that cancelled it
                    // has already cleared them.
                    if (mLoadingQuery.isCancelled()) {
                        mLoadingQuery = null;
                        return;
                    }

                    // Every failure branch sets the failed flag before clearing the loading flag,
                    // so isFailed() is already true when loading is seen to end.
                    if (result != null) {
                        if (result instanceof Exception) {
                            setFailed(true);

                            setIsLoadingMore(false);

                        } else {
                            SearchResult searchResult = (SearchResult) result;
                            if (searchResult.result != null) {
                                // The total is only taken from a successful page, and the list is
                                // refreshed so the cursor picks up the rows just stored.
                                mTotal = mLoadingQuery.getTotalResults();
                                setIsLoadingMore(false);

                                notifyDataSetChanged();
                            } else {
                                setFailed(true);

                                setIsLoadingMore(false);

                            }
                        }
                    } else {
                        setFailed(true);

                        setIsLoadingMore(false);

                    }

                    mLoadingQuery = null;

                }

            };
            task.setTaskName("LoadMoreTask");
            // The task receives the query as its single parameter, read back in doInBackground
            // through getParams().
            task.start(new YouTubeFeaturedVideoQuery[]{mQuery});
        }
    }

    @Override
    public Cursor createCursor() {
        // Rows come from the tops store that the load task writes to, so the list shows whatever
        // pages have been saved.
        return mYouTubeManager.getTopsCursor(false);
    }

    @Override
    public int getTotal() {
        // Returns -1 until a page has loaded after the last reset.
        return mTotal;
    }

    /**
     * Holds a page's raw result set together with its videos as YoutubeMessage objects; messages
     * is empty rather than null when there is no result set.
     */
    private class SearchResult {
        public YouTubeFeaturedResultSet<YouTubeFeaturedVideoResult> result = null;
        public ArrayList<YoutubeMessage> messages = null;

        public SearchResult(YouTubeFeaturedResultSet<YouTubeFeaturedVideoResult> result) {
            this.result = result;

            ArrayList<YoutubeMessage> newResults = new ArrayList<YoutubeMessage>();

            if (result != null) {
                for (YouTubeFeaturedVideoResult video : result) {
                    YoutubeMessage message = parseMessageFromResultVideo(video);

                    newResults.add(message);
                }
            }

            messages = newResults;
        }

        /**
         * Each result video is itself a YoutubeMessage, so it is handed over as is.
         */
        private YoutubeMessage parseMessageFromResultVideo(
                YouTubeFeaturedVideoResult resultVideo) {
            return resultVideo;
        }

    }

}
    /**
     * Stores the tab first, then marks exactly one tab view selected and the rest not; an index
     * outside the six tabs is stored but changes no view.
     */
    public void tabSelection(int pos){
        saveTabSelected(pos);
        switch (pos) {
            case POPULAR_TAB:
                currentTab = POPULAR_TAB;
                mPopular.setSelected(true);
                mMusic.setSelected(false);
                mAnimals.setSelected(false);
                mSports.setSelected(false);
                mComedy.setSelected(false);
                mEntertainment.setSelected(false);
                break;

            case MUSIC_TAB:
                currentTab = MUSIC_TAB;
                mPopular.setSelected(false);
                mMusic.setSelected(true);
                mAnimals.setSelected(false);
                mSports.setSelected(false);
                mComedy.setSelected(false);
                mEntertainment.setSelected(false);
                break;

            case ANIMALS_TAB:
                currentTab = ANIMALS_TAB;
                mPopular.setSelected(false);
                mMusic.setSelected(false);
                mAnimals.setSelected(true);
                mSports.setSelected(false);
                mComedy.setSelected(false);
                mEntertainment.setSelected(false);
                break;

            case SPORTS_TAB:
                currentTab = SPORTS_TAB;
                mPopular.setSelected(false);
                mMusic.setSelected(false);
                mAnimals.setSelected(false);
                mSports.setSelected(true);
                mComedy.setSelected(false);
                mEntertainment.setSelected(false);
                break;

            case COMEDY_TAB:
                currentTab = COMEDY_TAB;
                mPopular.setSelected(false);
                mMusic.setSelected(false);
                mAnimals.setSelected(false);
                mSports.setSelected(false);
                mComedy.setSelected(true);
                mEntertainment.setSelected(false);
                break;

            case ENTERTAINMENT_TAB:
                currentTab = ENTERTAINMENT_TAB;
                mPopular.setSelected(false);
                mMusic.setSelected(false);
                mAnimals.setSelected(false);
                mSports.setSelected(false);
                mComedy.setSelected(false);
                mEntertainment.setSelected(true);
                break;


        }
    }

}
