package to.typing.ui.cloud.images;

import android.content.Context;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;

import to.typing.Log;
import to.typing.iq.BingFavoritesIQ;
import to.typing.util.C9IMAsyncTask;

/**
 * Favorites adapter for the chat grid. It syncs the user's favorites from the server into local
 * storage in the background, and the grid reads them back through createCursor.
 */
public class CloudImagesChatFavoritesAdapter extends CloudImagesChatAdapter {

	private final String TAG = CloudImagesChatFavoritesAdapter.class.getSimpleName();
	
	private BingFavoritesIQ mIQ = null;
	private String mJid = null;
	
	public boolean isReversed = false;

	public CloudImagesChatFavoritesAdapter(Context context, String jid, int initialAmount, int loadMoreAmount, boolean isReversed) {

		super(context, initialAmount, loadMoreAmount);
		
		this.mJid = jid;
		this.isReversed = isReversed;

		// Starts the first sync as soon as the adapter is built.
		loadMore();
	}

	@Override
	public void loadMore(int amount) {
		
		// Runs only when ready and idle. Once a server result reports no more pages, further calls
		// do nothing; before the first result (mIQ null) the load always goes ahead.
		if (! isReady() || isLoadingMore() || (mIQ != null && ! mIQ.hasMore())) return;
		
		setIsLoadingMore(true);
		
		C9IMAsyncTask<Void, Void, Object> task = new C9IMAsyncTask<Void, Void, Object>() {

			@Override
			protected Object doInBackground() {
				
				// Get local version
				
				String dbVersion = mBingManager.getUserFavoritesVersion(mJid);
				Object o = null;
				
				// Try to get favorites from server
				
				try {
				
				  // The local version is sent with the request so the result can be compared
				  // against it below.
				  o = mBingManager.getFavorites(mJid, 0, isReversed, dbVersion, 1);
	
					if (o != null) {
																
						// Check if this is the first call
						
						boolean firstCall = mIQ == null;
										
						// Set mIQ to latest result
						
						mIQ = (BingFavoritesIQ)o;
						
						// Check if local & remote versions are the same
						
						boolean isSameVersion = dbVersion != null && dbVersion.equals(mIQ.getVersion());
						
						// Check if the version is the same and we have images
						
						if (isSameVersion && mIQ.getImages().size() != 0) isSameVersion = false;
						
						// If the local and remote versions aren't the same then we have stuff to save to the db
						
						if (! isSameVersion) {
													
							// If it's not the first call we are only saving recent changes so we should add those cached favorites
														
							if (! firstCall && ! mIQ.isResultFromStart()) {
								
								// A later, incremental result is merged into the stored favorites.
								mBingManager.addFavoritesToUser(mIQ);
							}
							
							// Else we should replace previous favorites with these ones
							
							else {
								
								// The first call, or a result from the start, replaces the stored
								// set. After reload clears mIQ, this path always rewrites the
								// store.
								mBingManager.setUserFavorites(mIQ);
							}
						}						
					}
				}
				catch (Exception e) {
					
					Log.e(TAG, "Caught exception while retrieving favorites: " + e.toString());
					// The exception is returned as the result so onPostExecute can tell failure
					// from success by its type.
					o = e;
				}
				
				return o;
			}

			@Override
			protected void onPostExecute(Exception exception, Object result) {
				
				// Both a null result and an exception mark the adapter failed. Only a real result
				// triggers notifyDataSetChanged.
				if (result != null) {
					
					if (result instanceof Exception) {
						
						setFailed(true);
						setIsLoadingMore(false);
					}
					
					else {
						
						setIsLoadingMore(false);
						notifyDataSetChanged();
					}
				}
				
				// An unknown error occurred

				else {

					setFailed(true);
					setIsLoadingMore(false);
				}
			}				
		};
		
		task.setTaskName("LoadMoreImagesTask");
		task.start();		
	}

	@Override
	public Cursor createCursor() {

		// Create a cursor based on bing thumb Uri
		
		return mBingManager.getFavoritesCursorForThumbUri(mJid, isReversed);
	}

	@Override
	public int getTotal() {

		// Total from the last server result. It is 0 before the first result and after reload
		// clears mIQ.
		return mIQ == null ? 0 : mIQ.getTotal();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Adapter-level listener that consumes nothing. The per-cell listeners set in getView are
		// separate from it.
		return false;
	}

	public void reload() {
		
		C9IMAsyncTask<Void, Void, Void> task = new C9IMAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground() {
				
				// Polls every 100 ms until the running load ends. Otherwise the loadMore below
				// would return early while isLoadingMore is still true.
				while (isLoadingMore()) {
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
				
				// Clearing mIQ makes the next load a first call, so its result replaces the stored
				// favorites and the hasMore guard no longer blocks it.
				mIQ = null;
				notifyDataSetChanged();
				loadMore();
			}				
		};
		
		task.setTaskName("ReloadTask");
		task.start();
	}
}
