/*
 * Looks up sharing text and per-network references for songs, keeping the results in a 100-entry
 * LRU cache keyed by song ID that is shared through one lazily created instance. Each public
 * lookup reads the cache. On a miss it starts an asynchronous HTTP request and returns null, so
 * callers only get data on a later call. When the JSON reply arrives, the handler builds a cache
 * object from it and stores it. If the reply yields no share text, that object also asks the URL
 * shortener for a short iTunes link, which becomes the fallback text once the listener receives
 * it.
 */
package to.typing.ui.ping.musicVideo;

import android.content.Context;
import android.support.v4.util.LruCache;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import to.typing.Config;
import to.typing.App;
import to.typing.C9ImKeystore;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.util.MUURLShortener;

public class MUArtistAndTrackInfoManager
{
	private static volatile MUArtistAndTrackInfoManager instance = null;
	/**
	 * The limit of 100 counts entries, since no sizeOf override is given.
	 */
	private LruCache<String, MUArtistAndTrackInfoManagerCacheObject> mCache = null;

    private static String TAG = MUArtistAndTrackInfoManager.class.getSimpleName();

	private MUArtistAndTrackInfoManager () {
        mCache = new LruCache<String, MUArtistAndTrackInfoManagerCacheObject>(100);
    }

	/**
	 * The method is synchronized, so the instance is created once, on the first call.
	 */
	public static synchronized MUArtistAndTrackInfoManager getInstance() {
		if (instance == null) {
			synchronized (MUArtistAndTrackInfoManager.class) {
				if (instance == null) {
					instance = new MUArtistAndTrackInfoManager ();
				}
			}
		}

		return instance;
	}

	/*
	 *	Public interface
	 */

	public void maybeFetchInfoForSongEntry(ITunesSongEntry songEntry)
	{
		if ( songEntry != null ) {
			MUArtistAndTrackInfoManagerCacheObject value = mCache.get(songEntry.ID);

			// Only a miss triggers a request; failed requests cache nothing, so the next call
			// requests again.
			if ( value == null )
			{
                fetchInfoForSongEntry(songEntry);
			}
		}
	}

	public String textToShareForSongEntry(ITunesSongEntry songEntry)
	{
		String textToShare = null;

		if ( songEntry != null ) {
			MUArtistAndTrackInfoManagerCacheObject value = mCache.get(songEntry.ID);
			if ( value == null )
			{
				// Returns null on this call; the text becomes available once the reply has been
				// cached.
				fetchInfoForSongEntry(songEntry);
			}
			else
			{
                textToShare = value.textToShare();
			}
		}

		return textToShare;
	}

	public String referenceForSongEntryForSocialJID(ITunesSongEntry songEntry, String socialName){
		String reference = null;

		if ( songEntry != null ) {
			MUArtistAndTrackInfoManagerCacheObject value = mCache.get(songEntry.ID);
			if ( value == null )
			{
				fetchInfoForSongEntry(songEntry);
			}
			else
			{
				// Null when the reply had no social entry for this name.
				reference = value.referenceForSocialJID(socialName);
			}
		}

		return reference;
	}

	/*
	 *	Private stuff
	 */

	private void fetchInfoForSongEntry(ITunesSongEntry songEntry) {
		if (songEntry == null)
			return;

		MUArtistAndTrackInfoManagerAsyncHttpResponseHandler rh = new MUArtistAndTrackInfoManagerAsyncHttpResponseHandler();
		rh.songEntry = songEntry;
		rh.manager = this;

		// Example: track ID 123 with artist ID 45 gives ARTIST_MAPPER_URL followed by
		// /artists?track_id=123&artist_id=45.
		String requestURL = Config.ARTIST_MAPPER_URL + "/artists?track_id=" + songEntry.ID;
		if ( songEntry.hasArtistID() ){
			requestURL += "&artist_id=" + songEntry.artistID;
		}

		AsyncHttpClient requestGetManager = new AsyncHttpClient();
		Context context = App.getInstance();
		// Requests go through an SSL socket factory built by C9ImKeystore with additional
		// certificates.
		requestGetManager.setSSLSocketFactory(C9ImKeystore.createAdditionalCertsSSLSocketFactory(context));
		// Returns at once; the handler calls back into this manager with the JSON object.
		requestGetManager.get( requestURL, rh );
	}

	private void fetchedInforForSongEntry(ITunesSongEntry songEntry, JSONObject response){
		MUArtistAndTrackInfoManagerCacheObject cacheObj = new MUArtistAndTrackInfoManagerCacheObject(response,songEntry);

		String value = cacheObj.textToShare();
		// Shortening starts only when neither the artist pair nor the track pair is complete, and
		// the object is cached whether or not shortening succeeds.
		if ( value == null || value.length() == 0 )
        {
            cacheObj.retrieveBitlyUrl();
        }

        mCache.put(songEntry.ID, cacheObj);
	}

	/*
	 *	AsyncHttpResponseHandler
	 */

	private class MUArtistAndTrackInfoManagerAsyncHttpResponseHandler extends JsonHttpResponseHandler
	{
		public ITunesSongEntry songEntry;
		public MUArtistAndTrackInfoManager manager;

		@Override
		public void onSuccess(JSONObject response) {
			// manager and songEntry are set in fetchInfoForSongEntry before the request starts.
			manager.fetchedInforForSongEntry(songEntry, response);
		}

		/**
		 * Failures leave the cache empty for this song, so the next lookup retries.
		 */
		@Override
		public void onFailure(Throwable e, JSONObject errorResponse) {
		}

        @Override
        public void onFailure(Throwable error, String content) {
        }
    }

	/*
	 *	MUArtistAndTrackInfoManagerCacheObject
	 */

	private static class MUArtistAndTrackInfoManagerCacheObject implements MUURLShortener.MUURLShortenerListener {
		private ITunesSongEntry mSongEntry;

		private String artistTextToShare;
		private String artistLinkToShare;
		private String trackTextToShare;
		private String trackLinkToShare;
		private String mBitlyUrl;

        private Map<String,String> referencesForSharers;

        public MUArtistAndTrackInfoManagerCacheObject(JSONObject response, ITunesSongEntry songEntry){
			super();

            mSongEntry = songEntry;
            // optString yields an empty string for a missing key, which is why textToShare checks
            // length rather than null.
            artistTextToShare = response.optString("artist_title");
            artistLinkToShare = response.optString("artist_link");
            trackTextToShare = response.optString("track_title");
            trackLinkToShare = response.optString("track_link");

            JSONObject socialMap = response.optJSONObject("social");
            if ( socialMap != null ){
                referencesForSharers = new HashMap<String,String>(socialMap.length());
                Iterator<String> itr = socialMap.keys();
                while(itr.hasNext()){
                    String key = itr.next();
                    // Keys are lowercased with the default locale, matching the lowercased lookup
                    // in referenceForSocialJID.
                    referencesForSharers.put(key.toLowerCase(Locale.getDefault()),socialMap.optString(key));
                }
            } else {
                referencesForSharers = new HashMap<String,String>();
            }
		}

        public String textToShare(){
            // Example: if the artist title and link are both present, the result is the title, a
            // space, then the link; if the artist link is empty but both track fields are set, the
            // track pair is used; otherwise the short URL is used if it has been set.
            if ( artistTextToShare.length() > 0 &&
                 artistLinkToShare.length() > 0 )
                return artistTextToShare + " " + artistLinkToShare;
            else if ( trackTextToShare.length() > 0 &&
                      trackLinkToShare.length() > 0 )
                return trackTextToShare + " " + trackLinkToShare;

            if ( mBitlyUrl != null && mBitlyUrl.length() > 0 )
                return "Get your copy on iTunes: " + mBitlyUrl;

            return null;
        }

        public void retrieveBitlyUrl(){
            MUURLShortener.shortenUrl(mSongEntry.iTunesLink, this);
        }

        public String referenceForSocialJID(String socialJID){
            // socialJID must not be null; lowercasing both sides makes the match case-insensitive.
            String sharerSocialNameLC = socialJID.toLowerCase(Locale.getDefault());
            return referencesForSharers.get(sharerSocialNameLC);
        }

        /*
         * MUURLShortenerListener
         */

        @Override
        public void urlShortenerFinishedWithSuccess(String url, String shortenedUrl){
            // Once set, textToShare falls back to it when neither pair is complete.
            mBitlyUrl = shortenedUrl;
        }

        @Override
        public void urlShortenerFinishedWithError(String originalURLString, Exception error){
        }
	}
}
