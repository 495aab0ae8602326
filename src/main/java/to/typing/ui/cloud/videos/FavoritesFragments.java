/*
 * Shows a user's favorite videos in a list backed by CloudVideosFavoritesAdapter. onCreateView
 * looks up the list and the empty, loading and retry views. onActivityCreated then picks the user
 * from the arguments or the signed-in account, builds the adapter, swaps the empty-state views as
 * loading starts and ends, and loads further pages on scroll. Tapping a row opens the video
 * viewer. Returning from the viewer, or showing the fragment again, reloads the favorites.
 */
package to.typing.ui.cloud.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import to.typing.R;
import to.typing.content_providers.contracts.YoutubeCloudContract;
import to.typing.federation.RegisterManager;
import to.typing.ui.cloud.EndlessListener;
import to.typing.ui.cloud.OnLoadMoreChangeListener;

public class FavoritesFragments extends Fragment
{
	private ListView mList = null;
	private CloudVideosFavoritesAdapter  mAdapter = null;
	
	private View mEmptyViewHolder = null;
	private View mEmptyView = null;
	private View mLoadingView = null;
	private View mRetryView = null; 
	private View mRetryClickableView = null; 
	
	/**
	 * Argument keys: when EXTRA_JID is present the list shows that user's favorites, otherwise the
	 * signed-in account's.
	 */
	public static final String EXTRA_JID = "extra_jid";
	public static final String EXTRA_CAN_SEND = "extra_can_send";
	
	/**
	 * Request code for the video viewer, checked in onActivityResult.
	 */
	protected static final int YOUTUBE_DETAIL = 0;
	
	private String mJid;
	/**
	 * Forwarded to the viewer as can_send; stays true when the argument is absent.
	 */
	private boolean mCanSend = true;


	protected CloudVideosFavoritesAdapter getAdapter()
	{
		return mAdapter;
	}
	
	protected void setAdapter(CloudVideosFavoritesAdapter adapter)
	{
		mAdapter = adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Closes any adapter left from an earlier call before a new one replaces it.
		if(getAdapter() != null)
		{
			getAdapter().close();
		}
		
		Bundle args = getArguments();
		if(args != null && args.containsKey(EXTRA_JID))
		{
			mJid = args.getString(EXTRA_JID);
			mCanSend = args.getBoolean(EXTRA_CAN_SEND, true);
			
			// When showing another user's favorites, the list's margins are set to zero.
			RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mList.getLayoutParams();
			p.setMargins(0, 0, 0, 0);
			mList.setLayoutParams(p);
		}
		else
		{
			mJid = RegisterManager.getInstance().getAccount().getJid();
		}
		
		// Requests pages of 30 with the reversed order flag set.
		setAdapter(new CloudVideosFavoritesAdapter(getActivity(), mJid, 30, 30, true));
		
		getAdapter().setOnLoadMoreChangeListener(new OnLoadMoreChangeListener()
		{
			@Override
			public void didStartLoadingMore()
			{
				mLoadingView.setVisibility(View.VISIBLE);
				mEmptyView.setVisibility(View.INVISIBLE);
				mRetryView.setVisibility(View.INVISIBLE);
			}

			@Override
			public void didEndLoadingMore()
			{
				mLoadingView.setVisibility(View.INVISIBLE);
				// When loading ends, the retry view shows on failure and the empty view otherwise.
				// These views sit inside the list's empty view holder, so they appear only while
				// the list has no rows.
				if(getAdapter().isFailed())
				{
					mRetryView.setVisibility(View.VISIBLE);
					mEmptyView.setVisibility(View.INVISIBLE);
				}
				else
				{
					mEmptyView.setVisibility(View.VISIBLE);
					mRetryView.setVisibility(View.INVISIBLE);
				}					
			}
		});
		mList.setAdapter(getAdapter());
		
		mList.setOnScrollListener(new EndlessListener(getAdapter(), 30));
	
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
			{
				// The extras describe a query on the favorites table for this jid, ordered by
				// _order descending, with start_index set to the tapped row's position.
				Intent intent = new Intent(getActivity(), VideoViewerActivity.class);
				
				intent.putExtra("data_source", YoutubeCloudContract.YtFavorite.FAVORITES_URI);
				intent.putExtra("start_index", position);
				
				intent.putExtra("sort_by", "_order DESC");
				intent.putExtra("copy_favorites", true); 
				intent.putExtra("can_send", mCanSend); 
				intent.putExtra("selection", "jid=?");
				intent.putExtra("selection_args", new String[] {mJid});

				startActivityForResult(intent, YOUTUBE_DETAIL);
			}
		});
		
		mList.setEmptyView(mEmptyViewHolder);
		
		mRetryClickableView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Asks the adapter to try loading again after a failure.
				getAdapter().retry();
			}
		});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Runs before onActivityCreated, which relies on every view looked up here being set.
		View v = inflater.inflate(R.layout.fragment_youtube_favorites, container, false);	
		
		mList = (ListView) v.findViewById(R.id.listview);
		mEmptyViewHolder = v.findViewById(R.id.emptyViewHolder);
		mEmptyView = mEmptyViewHolder.findViewById(R.id.emptyView);
		mLoadingView = mEmptyViewHolder.findViewById(R.id.loadingView);
		mRetryView = mEmptyViewHolder.findViewById(R.id.retryView);
		mRetryClickableView = mRetryView.findViewById(R.id.retryClickableView);
		
		return v;
	}
	
	@Override
	public void onDestroy()
	{
		// Releases the adapter when the fragment is destroyed.
		if(getAdapter() != null)
		{
			getAdapter().close();
		}	
		super.onDestroy();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Favorites are reloaded after any return from the viewer, whatever its result.
		if(getAdapter() != null)
		{
			getAdapter().reload();
		}
		
		// An OK result from the viewer is passed on to the host activity, followed by a back
		// press.
		if (resultCode == Activity.RESULT_OK) 
		{
			switch(requestCode)
			{
				case YOUTUBE_DETAIL:
					getActivity().setResult(resultCode, data);
					getActivity().onBackPressed();
					break;
			}
		}
	}
	
	public int getVideoList() {
		// Returns the list's row count, or 0 before the view has been created.
		return (mList == null ? 0 : mList.getCount());
	}
	
	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		
		// Reloads each time the fragment becomes visible again.
		if(getAdapter() != null && !hidden)
		{
			getAdapter().reload();
		}
	}
}
