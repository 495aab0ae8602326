package to.typing.ui.cloud.images;

import android.content.Context;
import android.database.Cursor;

import to.typing.Log;
import to.typing.iq.BingFavoritesIQ;
import to.typing.util.C9IMAsyncTask;

/**
 * Favorites adapter for the image grid. It syncs a JID's favorites from the server into local
 * storage off the main thread and shows them through the cursor from createCursor.
 */
public class CloudImagesFavoritesAdapter extends CloudImagesAdapter {

	private final String TAG = CloudImagesFavoritesAdapter.class.getSimpleName();
	
	private BingFavoritesIQ mIQ = null;
	private String mJid = null;
	
	public boolean isReversed = false;

	public CloudImagesFavoritesAdapter(Context context, String jid, int initialAmount, int loadMoreAmount, boolean isReversed) {

		super(context, initialAmount, loadMoreAmount);
		
		this.mJid = jid;
		this.isReversed = isReversed;

		// The first sync starts as soon as the adapter is constructed.
		loadMore();
	}

	@Override
	public void loadMore(int amount) {
		
		// Skipped when not ready, already loading, or when the last result said nothing more is
		// available. With no result yet (mIQ null), loading always proceeds.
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
				
				  // The stored version goes with the request and is compared with the returned
				  // version below.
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
								
								// An incremental result after the first call is added to the
								// stored favorites.
								mBingManager.addFavoritesToUser(mIQ);
							}
							
							// Else we should replace previous favorites with these ones
							
							else {
								
								// The first call or a from-start result replaces the stored
								// favorites entirely.
								mBingManager.setUserFavorites(mIQ);
							}
						}						
					}
				}
				catch (Exception e) {
					
					Log.e(TAG, "Caught exception while retrieving favorites: " + e.toString());
					// The caught exception becomes the task result, which onPostExecute recognizes
					// by type as a failure.
					o = e;
				}
				
				return o;
			}

			@Override
			protected void onPostExecute(Exception exception, Object result) {
				
				// A null result, meaning the server returned nothing, is treated as a failure just
				// like an exception.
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

		// 0 until a server result arrives, and again after reload.
		return mIQ == null ? 0 : mIQ.getTotal();
	}

	public void reload() {
		
		C9IMAsyncTask<Void, Void, Void> task = new C9IMAsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground() {
				
				// Waits in 100 ms steps for any running load to finish, because loadMore would
				// otherwise return at its isLoadingMore guard.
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
				
				// Resetting mIQ turns the next load into a first call that replaces stored
				// favorites and bypasses the hasMore check.
				mIQ = null;
				notifyDataSetChanged();
				loadMore();
			}				
		};
		
		task.setTaskName("ReloadTask");
		task.start();
	}
}
