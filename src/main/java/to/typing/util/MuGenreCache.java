/*
 * Downloads song lists from an RSS XML feed for a fixed list of genres, plus an overall top list,
 * and keeps them in memory as a single shared instance. doGenreCacheAsync sets isCaching and,
 * immediately or after a delay, doCache runs doGenreCache in a background task whose onPostExecute
 * clears the markers. doGenreCache walks mGenres in order and records the code being fetched in
 * isCachingGenre. Each fetch goes to downloadGenre only if the stored data is older than an hour.
 * downloadGenre parses entries into MusicVideo objects and writes either mTopsCache or
 * mGenreStaticCache. The manual* methods seed the cache from outside, and the getters return
 * copies.
 */
package to.typing.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import to.typing.Config;
import to.typing.Log;
import to.typing.core.musicvideo.MusicVideo;

/**
 * This class caches all genres. It also caches the Tops ranking.
 * Is a singleton so the cache is done only once.
 */
public class MuGenreCache {

	// constants
	public static final String TAG = MuGenreCache.class.getSimpleName ();
	
	// singleton
	private static MuGenreCache mInstance = null;
	
	// Tops cached data
	private long mLastTopsFetchedTime = 0;
	
	// to cancel cache
	boolean cancelTask = false;
	
	// caching marker
	public boolean isCaching = false;
	/**
	 * -2 means nothing is being fetched; doGenreCache sets it to the current genre code (-1 for
	 * tops), and onPostExecute resets it to -2.
	 */
	public int isCachingGenre = -2; // -1 for tops
	
	// Genres cached data
	private Map<Integer, GenreCachedData> mGenreStaticCache;
	
	// Tops cached data
	private List<MusicVideo> mTopsCache;
	
	// Genres
	private List<GenreInfo> mGenres;


	/** Constructor */
	public MuGenreCache () {
		mGenreStaticCache = new HashMap<> ();
		mTopsCache = new ArrayList<> ();
		// The genre list always starts with the tops entry (-1), so a caching run fetches tops
		// first.
		mGenres = generateGenreMap ();		
	}
	
	/**
	 * Singleton constructor
	 */
	public static MuGenreCache getInstance () {
		// Lazily creates the shared instance on the first call; later calls return that same
		// object.
		if (null == mInstance) {
			mInstance = new MuGenreCache ();
		}
		return mInstance;
	}
	
	/**
	 * Set cache
	 * @param cache
	 */
	public synchronized void manualUpdateCache (Map<Integer, GenreCachedData> cache) {
		// Copies the caller's map, so later changes to it do not reach the cache.
		mGenreStaticCache = new HashMap<> (cache);
		mGenres = generateGenreMap ();
	}
	
	/**
	 * Update a genre content in cache (only if that genre is not being cached now)
	 * @param genre
	 * @param contents
	 */
	public synchronized void manualUpdateGenre (int genre, GenreCachedData contents) {
		// A genre's entry is kept from being overwritten only while a run is active and that genre
		// is being downloaded; e.g. with isCaching true and isCachingGenre 21, a put for 21 is
		// dropped but a put for 14 is stored.
		if (!isCaching || genre != isCachingGenre) {
			mGenreStaticCache.put (genre, contents);
		}		
	}
	
	/**
	 * Update tops in cache (only if is not now caching tops)
	 * @param lastFetch
	 * @param tops
	 */
	public void manualUpdateTops (long lastFetch, List<MusicVideo> tops) {
		// Only isCachingGenre is checked, not isCaching, so tops can be set whenever the run is
		// not on the tops step.
		if (-1 != isCachingGenre) {
			mTopsCache = new ArrayList<> (tops);
			mLastTopsFetchedTime = lastFetch;
		}
	}
	
	/**
	 * Get current cached genres
	 */
	public synchronized Map<Integer, GenreCachedData> getCurrentCachedMap () {
		// Shallow copy: the map is new, but the GenreCachedData values are the cached objects.
		return new HashMap<> (mGenreStaticCache);
	}
	
	/**
	 * Get current cached genre
	 */
	public synchronized GenreCachedData getCurrentCachedGenre (int genre) {
		// Returns null for a genre that was never cached.
		return mGenreStaticCache.get (genre);
	}
	
	/**
	 * Get current cached tops
	 */
	public List<MusicVideo> getCurrentCachedTops () {
		return new ArrayList<> (mTopsCache);
	}
	
	/**
	 * Get last tops fetch time
	 */
	public long getLastTopsFetchedTime () {
		return mLastTopsFetchedTime;
	}
	
	public boolean isCancelled () {
		// doGenreCache checks this after each genre, so setting cancelTask stops the run only once
		// the current download has finished.
		return cancelTask;
	}
	
	/** run async
	 * @param delayed true for dont start immediatly
	 * @return true if can start a new caching task. otherwise, false (if was caching now)
	 */
	public boolean doGenreCacheAsync (boolean delayed) {
		boolean ret = true;
		// isCaching is set before any work is scheduled, so a second call, even during the delay,
		// returns false.
		if (isCaching) {

			ret = false;
		}
		else {
			isCaching = true;
			if (delayed) {
				// Defers doCache through AutoRunnable, with 5000 as the delay.
				new AutoRunnable (5000) {
					
					@Override
					public void run () {
						doCache ();
					}
				};
			}
			else {
				doCache ();
			}
		}
		return ret;
	}
	
	/**
	 * Do cache
	 */
	private void doCache () {
		// The background part does the network work, and onPostExecute clears both markers so that
		// doGenreCacheAsync can start a new run.
		C9IMAsyncTask<Void, Void, Void> taskXML = new C9IMAsyncTask<Void, Void, Void> () {
			
			@Override
			protected Void doInBackground () throws Exception {
				Log.d (TAG, "Started genre caching");
				doGenreCache ();
				return null;
			}
			
			@Override
			protected void onPostExecute (Exception e, Void result) {
				Log.d (TAG, "Ended genre caching");
				isCaching = false;
				isCachingGenre = -2;
			}
		};
		taskXML.setTaskName ("GENRE_CACHE");
		taskXML.setTaskPriority (3);
		taskXML.start ();
	}
	
	/**
	 * Do cache
	 */
	public void doGenreCache () {
		for (GenreInfo genre : mGenres) {
			Log.d (TAG, "Caching genre: " + genre.name);
			// Set before the fetch, so manualUpdateGenre and manualUpdateTops leave this code's
			// data alone while it downloads.
			isCachingGenre = genre.code;
			if (genre.code == -1) {
				doTopsCache ();
			}
			else {
				// Example: with country "US" and genre 21 this is Config.ITUNES_URL +
				// "/US/rss/topsongs/limit=150/genre=21/explicit=true/xml".
				String query = Config.ITUNES_URL + "/" + Locale.getDefault ().getCountry () + "/rss/topsongs/limit=150/genre=" + genre.code + "/explicit=true/xml";
				doGenreCache (genre.code, query);
			}
			if (isCancelled ()) {
				break;
			}
		}
	}
	
	/**
	 * Do tops cache
	 */
	public void doTopsCache () { // -1 = all
		// Same feed without the genre segment; the result is stored under code -1, which
		// downloadGenre routes to mTopsCache.
		String query = Config.ITUNES_URL + "/" + Locale.getDefault ().getCountry () + "/rss/topsongs/limit=150/explicit=true/xml";
		doGenreCache (-1, query);
	}
	
	/**
	 * Do tops cache
	 */
	private void doTopsCache (int code, String query) {
		long currentTime = new Date ().getTime ();
		// 3600000 ms is one hour; with mLastTopsFetchedTime still 0 the download always runs.
		if (currentTime - mLastTopsFetchedTime > 3600000) { // 1 hour
			downloadGenre (code, query);
		}
	}
	
	/**
	 * Do genre cache
	 * @param code
	 * @param query
	 */
	private void doGenreCache (int code, String query) {
		long lastGenreFetchedTime = 0;
		// The age is read from the GenreCachedData stored under this code; with no entry it stays
		// 0, so the first run always downloads.
		GenreCachedData obj = getCurrentCachedGenre (code);
		if (null != obj) {
			lastGenreFetchedTime = obj.lastGenreTime;
		}
		long currentTime = new Date ().getTime ();
		if (currentTime - lastGenreFetchedTime > 3600000) { // 1 hour
			downloadGenre (code, query);
		}
	}
	
	/**
	 * Download genre
	 * @param genre
	 * @param query
	 */
	private void downloadGenre (int genre, String query) {
		// mv stays null on failure: any exception while fetching or parsing, including a missing
		// element, drops the whole list, and the existing cache is kept.
		List<MusicVideo> mv = null;
		try {
			String url = query;
		
			//begin reading xml 
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance ();
			factory.setExpandEntityReferences (false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The String overload of parse takes a URI, so this call both downloads and parses the
			// feed.
			Document doc = builder.parse (url);
			doc.getDocumentElement().normalize();
			NodeList itemList = doc.getElementsByTagName("entry");
			mv = new ArrayList<> ();
			// For each entry: the text of im:name and im:artist, the text of the third im:image,
			// the href of the second link (musicUrl) and of the first link (iTunesUrl), and the
			// im:id attribute of id.
			for (int i = 0; i < itemList.getLength(); i++) {
		        Node itemNode = itemList.item (i);
		        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) itemNode;
					NodeList trackNameList = eElement.getElementsByTagName("im:name");
					Element trackNameElement = (Element) trackNameList.item(0);
					String lastTrackName = trackNameElement.getChildNodes().item(0).getNodeValue();
					trackNameList = eElement.getElementsByTagName("im:artist");
					trackNameElement = (Element) trackNameList.item(0);
					String artistName = trackNameElement.getChildNodes().item(0).getNodeValue();
					trackNameList = eElement.getElementsByTagName("im:image");
					trackNameElement = (Element) trackNameList.item(2);
					String imageUrl = trackNameElement.getChildNodes().item(0).getNodeValue();
					trackNameList = eElement.getElementsByTagName("link");
					trackNameElement = (Element) trackNameList.item(1);
					String musicUrl = trackNameElement.getAttributeNode ("href").getNodeValue();
		
					Element iTunesElement = (Element) trackNameList.item(0);
					String iTunesUrl = iTunesElement.getAttributeNode ("href").getNodeValue();
		
					trackNameList = eElement.getElementsByTagName("id");
					trackNameElement = (Element) trackNameList.item(0);
					String videoId = trackNameElement.getAttributeNode ("im:id").getNodeValue();
		
					trackNameList = eElement.getElementsByTagName("im:artist");
					trackNameElement = (Element) trackNameList.item(0);
					// The DOM getAttribute returns an empty string when the attribute is absent,
					// so the length check below skips the parsing.
					String artistLink = trackNameElement.getAttribute ("href");
					String artistId = null;
					if (artistLink != null && artistLink.length () > 0) {
						Uri artistLinkUri = Uri.parse (artistLink);
						if (artistLinkUri != null) {
							String artistLinkPath = artistLinkUri.getPath ();
							if (artistLinkPath != null && artistLinkPath.length () > 0) {
								// the artist id follows the last "/id" in the path
								int pos = -1;
								int found = -1;
								// Finds the last "/id" in the path; e.g. "/us/idol/id99" leaves
								// pos at the second "/id", so the id becomes "99".
								while (true) {
									found = artistLinkPath.indexOf ("/id", pos + 1);
									if (found == -1) {
										break;
									}
									pos = found;
								}
								if (pos != -1) {
									StringBuilder sb = new StringBuilder ();
									pos += 3;
									while (pos < artistLinkPath.length ()) {
										char chr = artistLinkPath.charAt (pos);
										// Copies ASCII letters and digits up to the first other
										// character; e.g. "/id123/x" gives "123", and a path
										// ending in "/id" gives "".
										if ((chr >= '0' && chr <= '9') || (chr >= 'a' && chr <= 'z') || (chr >= 'A' && chr <= 'Z')) {
											sb.append (chr);
										}
										else {
											break;
										}
										pos++;
									}
									artistId = sb.toString ();
								}
							}
						}
					}
					
					MusicVideo musicVideo = new MusicVideo (videoId, artistName, artistId, lastTrackName, musicUrl, imageUrl, iTunesUrl);
					mv.add (musicVideo);
		        }
			}
		}
		catch (Exception e) {
			Log.e (TAG, "Exception retrieving music videos top rated", e);
			mv = null;
		}
		if (null != mv) {
			// Tops get their own timestamp and list; genres get a new GenreCachedData, written
			// under the same lock as the synchronized accessors.
			if (genre == -1) {
				mLastTopsFetchedTime = new Date ().getTime ();
				mTopsCache = new ArrayList<> (mv);		
			}
			else {
				synchronized (this) {
					mGenreStaticCache.put (genre, new GenreCachedData (new Date ().getTime (), mv));
				}
			}
		}
	} 
	
	/**
	 * Generate genre map
	 */
	public static List<GenreInfo> generateGenreMap () {
		List<GenreInfo> map = new ArrayList<> ();
		// -1 marks the overall top list; the other numbers are put into the feed URL as genre
		// codes.
		map.add (new GenreInfo ("Top", -1));
		map.add (new GenreInfo ("Rock", 21));
		map.add (new GenreInfo ("Pop", 14));
		map.add (new GenreInfo ("HipHop/Rap", 18));
		map.add (new GenreInfo ("Alternative", 20));
		map.add (new GenreInfo ("Electronic", 7));
		map.add (new GenreInfo ("R&B/Soul", 15));
		map.add (new GenreInfo ("Blues", 2));
		map.add (new GenreInfo ("Brasil", 1122));
		map.add (new GenreInfo ("Latin", 12));
		
		return map;
	}
	
}
