/*
 * Pages a user's YouTube favorites into the list. loadMore runs a background fetch through
 * YouTubeManager, keeps the reply in mIQ and writes it into the local favorites store, while the
 * rows themselves come from the cursor built by createCursor. The loading flag is set in loadMore
 * and cleared in onPostExecute, so fetches cannot overlap. reload waits for that flag to clear
 * before it discards mIQ and fetches again.
 */
package to.typing.ui.cloud.videos;

import android.content.Context;
import android.database.Cursor;

import to.typing.Log;
import to.typing.iq.YoutubeFavoritesIQ;
import to.typing.util.C9IMAsyncTask;

public class CloudVideosFavoritesAdapter extends CloudVideosAdapter
{
	private final String TAG = CloudVideosFavoritesAdapter.class.getSimpleName();
	
	private YoutubeFavoritesIQ mIQ = null;
	
	private String mJid = null;
	
	/**
	 * Passed both to the fetch and to createCursor, so both use the same ordering flag.
	 */
	public boolean isReversed = false;
	
	public CloudVideosFavoritesAdapter(Context context, String jid, int total, int retrive, boolean isReversed)
	{
		super(context, total, retrive);
		mJid = jid;
		this.isReversed = isReversed;
		// The first fetch starts as soon as the adapter is built.
		loadMore();
	}

	@Override
	public void loadMore(int amount)
	{
		if(!isReady())
			return;
		
		if(isLoadingMore())
			return;
		
		// Once a reply has arrived, further fetches are made only while that reply reports more
		// results.
		if(mIQ != null && !mIQ.hasMore())
		{
			return;
		}
		
		setIsLoadingMore(true);
		
		final C9IMAsyncTask<Void, Void, Object> asyncTask = 
				new C9IMAsyncTask<Void, Void, Object>()
				{

					@Override
					protected Object doInBackground() 
					{
						Object ret = null;
						
						String version = mYouTubeManager.getUserFavoritesVersion(mJid);
						
						try
						{
							YoutubeFavoritesIQ newIQ = mYouTubeManager.getFavorites(mJid, 0, isReversed, version, 1);
							
							if(newIQ != null)
							{
								boolean iqIsNull = (mIQ == null);
								
								mIQ = newIQ;
								
								// True when the server reports the same version as the one held
								// locally and sends no videos, meaning the stored favorites are
								// still current; in that case nothing is written.
								boolean shouldReplace = 
										(version != null && version.equals(mIQ.getVersion()) && mIQ.getVideos().size() == 0);
								
								if(!shouldReplace)
								{
									// A first reply, or one that starts from the beginning,
									// replaces the stored list; any later page is appended to it.
									if(iqIsNull || mIQ.isResultFromStart())
									{
										mYouTubeManager.setUserFavorites(mIQ);
									}
									else
									{
										mYouTubeManager.addFavoritesToUser(mIQ);
									}
								}
							}
							
							ret = newIQ;
						}
						catch (Exception e)
						{
							Log.e(TAG, "Caught exception while retrieving favorites: " + e.toString());
							ret = e;
						}
						
						return ret;
					}
					
					protected void onPostExecute(Exception error, Object results) 
					{
						// A null result means the fetch gave no reply, and an Exception means it
						// threw; both mark the adapter failed, while a real reply refreshes the
						// rows.
						if(results != null)
						{
							if(results instanceof Exception)
							{
								setFailed(true);
								setIsLoadingMore(false);
							}
							else
							{
								setIsLoadingMore(false);
								notifyDataSetChanged();
							}
						}
						else
						{
							setFailed(true);
							setIsLoadingMore(false);
						}
					};
				};
		asyncTask.setTaskName("LoadMoreTask");
		asyncTask.start();
	}

	@Override
	public Cursor createCursor() 
	{
		return mYouTubeManager.getFavoritesCursor(mJid, isReversed);
	}

	@Override
	public int getTotal() 
	{
		return (mIQ == null ? 0 : mIQ.getTotal());
	}
	
	public void reload()
	{
		C9IMAsyncTask<Void, Void, Void> task = new C9IMAsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground()
			{
				// Polls every 100 ms on the background thread until any fetch in progress
				// finishes, so the reset in onPostExecute does not overlap a running load.
				while(isLoadingMore())
				{
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Exception error, Void results)
			{
				// Dropping mIQ makes getTotal return 0 and lifts the hasMore guard in loadMore, so
				// loading starts over from the first page.
				mIQ = null;
				notifyDataSetChanged();
				loadMore();
			}
		};
		
		task.setTaskName("ReloadTask");
		task.start();
	}
}
