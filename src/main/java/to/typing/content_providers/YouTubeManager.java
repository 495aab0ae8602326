/*
 * Keeps a local SQLite cache of YouTube top-rated videos, per-account favorites and search results
 * in step with an XMPP server. Server requests go out as custom IQ packets over the connection
 * that the static listener stores into the singleton, and each request waits for a reply matched
 * by packet id. Replies are written through the ContentResolver into tables whose schema, delete
 * trigger and seeded suggestions are defined here and built by onCreate and onUpgrade. Version
 * strings cached per jid in youtube_info are read back so callers can pass them to later requests.
 * The save methods clear and rewrite a list, while the add methods append further pages to it.
 */
package to.typing.content_providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

import to.typing.App;
import to.typing.Log;
import to.typing.content_providers.contracts.YoutubeCloudContract;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.federation.RegisterManager;
import to.typing.iq.YouTubeTopRatedIQ;
import to.typing.iq.YoutubeFavoritesIQ;

/**
 * Singleton holding the XMPP connection and application Context that every instance method relies
 * on; the static SQL and the static helpers can be used without an instance.
 */
public class YouTubeManager {
	
	/** mConnection to the server */
	protected XMPPConnection mConnection;
	
	/**
	 * Set by the first init call, so later calls, even with another Context, change nothing.
	 */
	private boolean	 inited				= false;
	/**
	 * Context used only to reach the ContentResolver; the constructor fills it from App.
	 */
	private Context	 mContext			= null;
	
	/**
	 * Favorites rows are kept per account through the jid column; _order is the position the
	 * server reports, and it defaults to -1 when an insert leaves it out.
	 */
	public static final String CREATE_FAVORITES_TABLE            = "create table youtube_favorites(_id integer primary key autoincrement," + "jid TEXT,video_id TEXT," + "title TEXT,summary TEXT," + "author TEXT,"
                                                                         + "viewCount INTEGER," + "duration INTEGER," + "rating FLOAT," + "link TEXT," + "thumb_url TEXT," + "hq_thumb_url TEXT," + "related_url TEXT," + "_order INTEGER DEFAULT -1,"
                                                                         + "FOREIGN KEY(jid) REFERENCES youtube_info(jid)" + ");";
	
	/**
	 * One row per jid holding the last favorites and tops versions and totals; the save methods
	 * update it when a row for the jid exists and insert it otherwise.
	 */
	public static final String CREATE_INFO_TABLE                 = "create table youtube_info(_id integer primary key," + "jid text," + "favs_version text," + "favs_total integer," + "tops_Version text," + "tops_total integer)";
	
	/**
	 * Has no jid column, so the tops list is shared by all accounts and saveTops clears the whole
	 * table.
	 */
	public static final String CREATE_TOPS_TABLE                 = "create table youtube_tops(_id integer primary key autoincrement," + "video_id TEXT," + "title TEXT,summary TEXT," + "author TEXT," + "viewCount INTEGER,"
                                                                         + "duration INTEGER," + "rating FLOAT," + "link TEXT," + "thumb_url TEXT," + "hq_thumb_url TEXT," + "related_url TEXT," + "_order INTEGER DEFAULT -1);";
	
	/**
	 * Holds the text of the last search; setSearch empties it before inserting, so it keeps a
	 * single row.
	 */
	public static final String CREATE_SEARCH_INFO_TABLE          = "create table yt_search_info(_id integer primary key,search TEXT);";
	
	/**
	 * Search rows default to _order 0, unlike the -1 default of the favorites and tops tables.
	 */
	public static final String CREATE_SEARCH_TABLE               = "create table youtube_search(_id integer primary key,video_id TEXT,title TEXT,summary TEXT," + "author TEXT," + "viewCount INTEGER," + "duration INTEGER,"
                                                                         + "rating FLOAT," + "link TEXT," + "thumb_url TEXT," + "hq_thumb_url TEXT," + "related_url TEXT,_order INTEGER DEFAULT 0" + ");";
	
	/**
	 * The trigger name is wrapped in brackets both when it is created and when onUpgrade drops it,
	 * so the two statements match.
	 */
	private static final String	 UPDATE_FAV_ON_DELETE	     = "update_yt_fav_or_on_delete";
	/**
	 * After any favorites row is deleted, every row of the same jid with a higher _order is shifted
	 * down by one, so the orders stay contiguous. For example, deleting order 3 from 1..5 leaves 1, 2, 3, 4.
	 * The condition filters on jid, and the trigger exists only on youtube_favorites, not
	 * on the copy table.
	 */
	private static final String	 CREATE_DELETE_FAVORITES_TRIGGER	= "CREATE TRIGGER [" + UPDATE_FAV_ON_DELETE + "]" + "AFTER DELETE ON youtube_favorites BEGIN " + "UPDATE youtube_favorites "
                                                                                    + "SET _order=_order-1 " + "WHERE _order> old._order AND jid=old.jid; END";
	
	/**
	 * Seeded in onCreate with the fixed suggestion list from the contract.
	 */
	private static final String	 CREATE_YT_SUGGESTIONS_TABLE	= "CREATE TABLE youtube_suggestions(" + "_id integer primary key," + "suggestion text);";
	
	/**
	 * Builds the copy table by renaming only the table in the favorites DDL, so it gets the same
	 * columns and foreign key.
	 */
	public static final String	CREATE_TABLE_YT_FAVORITES_COPY	= CREATE_FAVORITES_TABLE.replace("youtube_favorites", "youtube_favorites_copy");
	
	/**
	 * Message of the exception init throws when it is given a null Context.
	 */
	private static final String	ERROR_INIT_WITH_NULL_CONTEXT	= (YouTubeManager.class.getSimpleName()) + " cannot be initialized with null context";
	
	/** the singleton instance of this class */
	private static volatile YouTubeManager		   instance		       = null;
	
	static {
		
	
		// Registered when the class loads, so the manager learns of every connection created after
		// that point.
		App.addConnectionCreationListener(new ConnectionCreationListener() {
			
			@Override
			public void connectionCreated(Connection connection) {
				// Calling getInstance here creates the singleton if it does not exist yet, and
				// each new connection replaces the one stored before.
				getInstance().mConnection = (XMPPConnection) connection;
			}
			
		});
	}
	
	/**
	 * protected constructor, use {@link #getInstance()} instead
	 */
	protected YouTubeManager() {
		
		// Binds the singleton to the application Context, so instance methods never depend on an
		// Activity's lifetime.
		init(App.getInstance());
	}
	
	/**
	 * 
	 * @return the singleton instance of {@link YouTubeManager}
	 */
	public static synchronized YouTubeManager getInstance() {
		
		// The method is already synchronized, so at most one instance is ever built and every
		// caller gets that same one.
		if (instance == null) {
			synchronized (YouTubeManager.class) {
				if (instance == null)
				instance = new YouTubeManager();
			}
		}
		
		return instance;
	}
	
	/**
	 * Stores the Context once; all ContentResolver work in the instance methods depends on this
	 * call having run.
	 */
	public synchronized void init(Context context) {
		
		// The flag is set before the null check, so a null Context throws on the first call and
		// every later call returns without storing anything.
		if (!inited) {
			inited = true;
			if (context == null)
				throw new IllegalArgumentException(ERROR_INIT_WITH_NULL_CONTEXT);
			
		if (mContext == null)
				mContext = context;
		}
	}
	
	/**
	 * Reads the cached tops version for the current account's jid, or returns "" when youtube_info
	 * has no row for it.
	 */
	public String getTopsVersion() {
		
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		
		String version = "";
		// Filters by the jid of the account from RegisterManager, so an account must be registered
		// before this runs.
		Cursor c = cr.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, new String[] { "tops_Version" }, "jid=?", new String[] { jid }, null);
		
		if (c.moveToFirst()) {
			version = c.getString(c.getColumnIndex("tops_Version"));
		}
		
		c.close();
		
		return version;
	}
	
	/**
	 * Sends a GET request for one page of top-rated videos and blocks until the matching reply
	 * arrives or the Smack reply timeout passes.
	 */
	public YouTubeTopRatedIQ getTopRated(final int amount, final String version, final int startIndex) throws Exception {
		
		YouTubeTopRatedIQ iq = new YouTubeTopRatedIQ();
		// A null version is sent as "", so the request always carries a version value.
		iq.setVersion(version == null ? "" : version);
		iq.setType(org.jivesoftware.smack.packet.IQ.Type.GET);
		iq.setStartIndex(startIndex);
		iq.setLimit(amount);
		
		// Filtering on the packet id means only the reply to this exact request reaches the
		// collector.
		PacketFilter filter = new PacketIDFilter(iq.getPacketID());
		
		// The collector is created before the packet is sent, so a fast reply cannot arrive before
		// anything is listening; mConnection must already be set by the connection listener.
		PacketCollector collector = mConnection.createPacketCollector(filter);

		if (!mConnection.isAuthenticated()) {
			// Cancelling unregisters the collector, which would otherwise keep collecting packets
			// after the exception.
			collector.cancel();
			throw new Exception("not authenticated in server");
		}
		
		mConnection.sendPacket(iq);
		
		// wait for an answer from server
		Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// nextResult returns null when the timeout passes, which the next check turns into an
		// XMPPException.
		collector.cancel();
		
		if (response == null) {
			throw new XMPPException("No response from server.");
		}

		XMPPError err = response.getError();
		if (err != null) {
			throw new XMPPException(err);
		}

		// The cast relies on the IQ provider having parsed the reply as a YouTubeTopRatedIQ.
		YouTubeTopRatedIQ result = (YouTubeTopRatedIQ) response;
		
		return result;
	}
	
	/**
	 * Returns every cached tops row sorted by _order; the caller owns the cursor and must close
	 * it.
	 */
	public Cursor getTopsCursor(boolean descendingOrder) {
		
		// Get a handle to the content resolver object for your app
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cursor = cr.query(YoutubeCloudContract.YtTops.CONTENT_URI, null, null, null, "_order " + (descendingOrder ? "DESC" : "ASC"));
		
		return cursor;
	}
	
	/**
	 * Replaces the whole tops cache with one server result and records its version and total under
	 * the current jid. Being synchronized, it cannot interleave with the other saveTops overload
	 * on this instance.
	 */
	public synchronized void saveTops(final YouTubeTopRatedIQ topRated) {
		
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		// Clears the tops of all accounts, because the table has no jid column.
		cr.delete(YoutubeCloudContract.YtTops.CONTENT_URI, null, null);
		
		ContentValues v = new ContentValues();
		v.put("tops_Version", topRated.getVersion());
		v.put("jid", jid);
		v.put("tops_total", topRated.getTotal());
		
		Cursor c = cr.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
		
		// Updates the existing info row when present; inserting instead would leave two rows for
		// one jid.
		if (c.moveToFirst())
			cr.update(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v, "jid=?", new String[] { jid });
		else
			cr.insert(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v);
		
		c.close();
		
		// These values carry no _order, so row order depends on the column default of -1 unless
		// the provider assigns one.
		ArrayList<YoutubeMessage> videos = topRated.mVideos;
		ContentValues[] values = new ContentValues[videos.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < videos.size(); i++) {
			m = videos.get(i);
			values[i] = new ContentValues();
			values[i].put("title", m.getTitle());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("video_id", m.getVideoID());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtTops.CONTENT_URI, values);
	}
	
	/**
	 * Same replace-and-record flow as the other overload, but tops_total is the list size and no
	 * version is put, so an existing version stays unchanged and a newly inserted row has none.
	 */
	public synchronized void saveTops(final ArrayList<YoutubeMessage> messages) {
		
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		cr.delete(YoutubeCloudContract.YtTops.CONTENT_URI, null, null);
		
		ContentValues v = new ContentValues();
		v.put("jid", jid);
		v.put("tops_total", messages.size());
		
		Cursor c = cr.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
		
		if (c.moveToFirst())
			cr.update(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v, "jid=?", new String[] { jid });
		else
			cr.insert(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v);
		
		c.close();
		
		ArrayList<YoutubeMessage> videos = messages;
		ContentValues[] values = new ContentValues[videos.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < videos.size(); i++) {
			m = videos.get(i);
			values[i] = new ContentValues();
			values[i].put("title", m.getTitle());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("video_id", m.getVideoID());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtTops.CONTENT_URI, values);
	}
	
	/**
	 * Appends another page of tops without clearing the table or touching youtube_info, so it
	 * belongs after saveTops; it is not synchronized.
	 */
	public void addTops(final YouTubeTopRatedIQ topRated) {
		
		ContentResolver cr = mContext.getContentResolver();
		ArrayList<YoutubeMessage> videos = topRated.getVideos();
		
		ContentValues[] values = new ContentValues[videos.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < videos.size(); i++) {
			m = videos.get(i);
			values[i] = new ContentValues();
			values[i].put("title", m.getTitle());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("video_id", m.getVideoID());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtTops.CONTENT_URI, values);
	}
	
	/**
	 * Appends a list of tops in the same way, leaving the stored version and total untouched.
	 */
	public void addTops(final ArrayList<YoutubeMessage> messages) {
		
		ContentResolver cr = mContext.getContentResolver();
		ArrayList<YoutubeMessage> videos = messages;
		ContentValues[] values = new ContentValues[videos.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < videos.size(); i++) {
			m = videos.get(i);
			values[i] = new ContentValues();
			values[i].put("title", m.getTitle());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("video_id", m.getVideoID());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtTops.CONTENT_URI, values);
	}
	
	/**
	 * Reads the cached favorites version for the given jid, or "" when youtube_info has no row for
	 * it.
	 */
	public String getUserFavoritesVersion(final String jid) {
		
		ContentResolver cr = mContext.getContentResolver();
		
		String version = "";
		
		Cursor c = cr.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, new String[] { "favs_version" }, "jid=?", new String[] { jid }, null);
		
		if (c.moveToFirst()) {
			version = c.getString(c.getColumnIndex("favs_version"));
		}
		
		c.close();
		
		return version;
	}
	
	/**
	 * Requests one page of a user's favorites and blocks for the reply, as getTopRated does, then
	 * stamps the requested jid onto the reply so the save methods know whose rows they write.
	 */
	public YoutubeFavoritesIQ getFavorites(final String userToGetFavoritesJID, final int amount, boolean reversedListing, final String version, final int startIndex) throws Exception {
		
		YoutubeFavoritesIQ iq = new YoutubeFavoritesIQ();
		iq.setVersion(version == null ? "" : version);
		iq.setType(org.jivesoftware.smack.packet.IQ.Type.GET);
		iq.setStartIndex(startIndex);
		
		iq.setLimit(amount);
		// Asks the server to list from the end; the reply is checked after it arrives in case the
		// flag was ignored.
		iq.setReversedListing(reversedListing);
		iq.setUserJIDToRetrieveFavorites(userToGetFavoritesJID);
		
		PacketFilter filter = new PacketIDFilter(iq.getPacketID());
		
		PacketCollector collector = mConnection.createPacketCollector(filter);

		if (!mConnection.isAuthenticated()) {
			collector.cancel();
			throw new Exception("not authenticated in server");
		}
		
		mConnection.sendPacket(iq);
		
		// wait for an answer from server
		YoutubeFavoritesIQ response = (YoutubeFavoritesIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		
		if (response == null) {
			throw new XMPPException("No response from server.");
		}

		if ((response).getError() != null) {
			throw new XMPPException((response).getError());
		}
		
		((YoutubeFavoritesIQ) response).setUserJIDToRetrieveFavorites(userToGetFavoritesJID);
		// the server ignored the reversed flag, so translate the start index to the reversed listing
		if (reversedListing && !response.isReversedListing()) {
			response.setReversedListing(true);
			// Counts the start index back from the end of the list. For total 50, start 1 and
			// limit 10 it gives 50 - 1 - 10 + 1 + 1 = 41; for total 0 it gives 1.
			int tmp = (response.getTotal() == 0 ? 0 : response.getTotal() - response.getStartIndex() - response.getLimit() + 1) + 1;
			response.setStartIndex(tmp);
		}
		return (YoutubeFavoritesIQ) response;
	}
	
	/**
	 * Returns the given jid's favorites sorted by _order; the caller must close the cursor.
	 */
	public Cursor getFavoritesCursor(final String jid, final boolean descendingOrder) {
		
		// Get a handle to the content resolver object for your app
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor c = cr.query(YoutubeCloudContract.YtFavorite.FAVORITES_URI, null, "jid=?", new String[] { jid }, "_order "
                + (descendingOrder ? "DESC" : "ASC"));
		
		return c;
	}
	
	/**
	 * Replaces one user's cached favorites with the reply, keyed by the jid that getFavorites
	 * stamped on it. The delete trigger runs once per removed row, but only on rows of that same
	 * jid, which are all being removed anyway.
	 */
	public void setUserFavorites(final YoutubeFavoritesIQ favorites) {
		
		ContentResolver cr = mContext.getContentResolver();
		String jid = favorites.getUserJIDToRetrieveFavorites();
		cr.delete(YoutubeCloudContract.YtFavorite.FAVORITES_URI, "jid=?", new String[] { jid });
		
		ContentValues v = new ContentValues();
		// Stores the reply's version and total for this jid, so getUserFavoritesVersion can return
		// them for the next request.
		v.put("favs_version", favorites.getVersion());
		v.put("jid", jid);
		v.put("favs_total", favorites.getTotal());
		
		Cursor c = cr.query(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
		
		if (c.moveToFirst())
			cr.update(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v, "jid=?", new String[] { jid });
		else
			cr.insert(YoutubeCloudContract.YtTopsFavInfo.CONTENT_URI, v);
		
		c.close();
		
		ArrayList<YoutubeMessage> images = favorites.getVideos();
		ContentValues[] values = new ContentValues[images.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("jid", jid);
			// Keeps the server's order for each video, so getFavoritesCursor can sort by it.
			values[i].put("_order", m.getOrder());
			values[i].put("title", m.getTitle());
			values[i].put("video_id", m.getVideoID());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtFavorite.FAVORITES_URI, values);
	}
	
	/**
	 * Appends another page of favorites for the reply's jid without deleting rows or updating
	 * version and total, so it follows setUserFavorites.
	 */
	public void addFavoritesToUser(final YoutubeFavoritesIQ favorites) {
		
		ContentResolver cr = mContext.getContentResolver();
		
		String jid = favorites.getUserJIDToRetrieveFavorites();
		ArrayList<YoutubeMessage> images = favorites.getVideos();
		ContentValues[] values = new ContentValues[images.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("jid", jid);
			values[i].put("_order", m.getOrder());
			values[i].put("title", m.getTitle());
			values[i].put("video_id", m.getVideoID());
			values[i].put("summary", m.getSummary());
			values[i].put("viewCount", m.getViewCount());
			values[i].put("author", m.getAuthor());
			values[i].put("duration", m.getDuration());
			values[i].put("rating", m.getRating());
			values[i].put("link", m.getRemoteMediaUri());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("hq_thumb_url", m.getHqThumbnailURL());
			values[i].put("related_url", m.getRelatedUrl());
		}
		
		cr.bulkInsert(YoutubeCloudContract.YtFavorite.FAVORITES_URI, values);
	}
	
	/**
	 * Starts a new search: clears both search tables, stores the query text, then inserts the
	 * results and returns the number of rows bulkInsert reports.
	 */
	public int setSearch(final String queryText, final ArrayList<YoutubeMessage> messages) {
		
		ContentResolver cr = mContext.getContentResolver();
		cr.delete(YoutubeCloudContract.YtSearch.CONTENT_URI, null, null);
		cr.delete(YoutubeCloudContract.YtSearchInfo.CONTENT_URI, null, null);
		
		ContentValues values = new ContentValues();
		values.put("search", queryText);
		
		cr.insert(YoutubeCloudContract.YtSearchInfo.CONTENT_URI, values);
		
		values.clear();
		// An empty list still clears the old results and stores the query, and the method then
		// returns the result of inserting an empty array.
		ContentValues[] iValues = new ContentValues[messages.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < iValues.length; i++) {
			m = messages.get(i);
			iValues[i] = new ContentValues();
			iValues[i].put("_order", m.getOrder());
			iValues[i].put("title", m.getTitle());
			iValues[i].put("video_id", m.getVideoID());
			iValues[i].put("summary", m.getSummary());
			iValues[i].put("viewCount", m.getViewCount());
			iValues[i].put("author", m.getAuthor());
			iValues[i].put("duration", m.getDuration());
			iValues[i].put("rating", m.getRating());
			iValues[i].put("link", m.getRemoteMediaUri());
			iValues[i].put("thumb_url", m.getThumbnailUri());
			iValues[i].put("hq_thumb_url", m.getHqThumbnailURL());
			iValues[i].put("related_url", m.getRelatedUrl());
		}
		
		return cr.bulkInsert(YoutubeCloudContract.YtSearch.CONTENT_URI, iValues);
	}
	
	/**
	 * Appends more results to the current search without changing the stored query, and returns
	 * the number of rows bulkInsert reports.
	 */
	public int addToSearch(final ArrayList<YoutubeMessage> messages) {
		
		ContentResolver cr = mContext.getContentResolver();
		
		ContentValues[] iValues = new ContentValues[messages.size()];
		YoutubeMessage m = null;
		for (int i = 0; i < iValues.length; i++) {
			m = messages.get(i);
			iValues[i] = new ContentValues();
			iValues[i].put("_order", m.getOrder());
			iValues[i].put("title", m.getTitle());
			iValues[i].put("video_id", m.getVideoID());
			iValues[i].put("summary", m.getSummary());
			iValues[i].put("viewCount", m.getViewCount());
			iValues[i].put("author", m.getAuthor());
			iValues[i].put("duration", m.getDuration());
			iValues[i].put("rating", m.getRating());
			iValues[i].put("link", m.getRemoteMediaUri());
			iValues[i].put("thumb_url", m.getThumbnailUri());
			iValues[i].put("hq_thumb_url", m.getHqThumbnailURL());
			iValues[i].put("related_url", m.getRelatedUrl());
		}
		
		return cr.bulkInsert(YoutubeCloudContract.YtSearch.CONTENT_URI, iValues);
	}
	
	/**
	 * Builds a message from the row the cursor is positioned on; the caller must move the cursor
	 * first, and the columns read are those shared by the favorites, tops and search tables.
	 */
	public static YoutubeMessage loadFromCursor(Cursor c) {
		
		YoutubeMessage m = new YoutubeMessage();
		
		int title_idx = c.getColumnIndex("title");
		int summary_idx = c.getColumnIndex("summary");
		int author_idx = c.getColumnIndex("author");
		int view_count_idx = c.getColumnIndex("viewCount");
		int duration_idx = c.getColumnIndex("duration");
		int rating_idx = c.getColumnIndex("rating");
		int link_idx = c.getColumnIndex("link");
		int thumb_idx = c.getColumnIndex("thumb_url");
		int hq_thumb_idx = c.getColumnIndex("hq_thumb_url");
		int related_idx = c.getColumnIndex("related_url");
		int video_id_idx = c.getColumnIndex("video_id");
		// Tops and search rows also have _order, so the same reader works for every video table.
		int order_idx = c.getColumnIndex("_order");
		
		m.setTitle(c.getString(title_idx));
		m.setSummary(c.getString(summary_idx));
		m.setAuthor(c.getString(author_idx));
		m.setViewCount(c.getInt(view_count_idx));
		m.setDuration(c.getInt(duration_idx));
		m.setRating(c.getFloat(rating_idx));
		m.setRemoteMediaUri(c.getString(link_idx));
		m.setThumbnailURL(c.getString(thumb_idx));
		m.setHqThumbnailURL(c.getString(hq_thumb_idx));
		m.setRelatedUrl(c.getString(related_idx));
		m.setVideoID(c.getString(video_id_idx));
		m.setOrder(c.getInt(order_idx));
		
		return m;
	}
	
	/**
	 * Builds one favorites row for jid, filling link from getLink where the bulk writers use
	 * getRemoteMediaUri.
	 */
	public static ContentValues getSaveValuesFavoritesMessage(final YoutubeMessage m, String jid) {
		
		ContentValues cv = new ContentValues();
		
		cv.put("title", m.getTitle());
		cv.put("summary", m.getSummary());
		cv.put("author", m.getAuthor());
		cv.put("viewCount", m.getViewCount());
		cv.put("duration", m.getDuration());
		cv.put("rating", m.getRating());
		cv.put("link", m.getLink());
		cv.put("thumb_url", m.getThumbnailUri());
		cv.put("hq_thumb_url", m.getHqThumbnailURL());
		cv.put("related_url", m.getRelatedUrl());
		cv.put("video_id", m.getVideoID());
		cv.put("_order", m.getOrder());
		cv.put("jid", jid);
		
		return cv;
	}
	
	/**
	 * Builds the whole schema on a new database. The trigger comes after youtube_favorites because
	 * SQLite needs the table it watches to exist first.
	 */
	public static void onCreate(SQLiteDatabase database) {
		
		database.execSQL(CREATE_INFO_TABLE);
		database.execSQL(CREATE_FAVORITES_TABLE);
		database.execSQL(CREATE_TOPS_TABLE);
		database.execSQL(CREATE_SEARCH_INFO_TABLE);
		database.execSQL(CREATE_SEARCH_TABLE);
		database.execSQL(CREATE_DELETE_FAVORITES_TRIGGER);
		database.execSQL(CREATE_YT_SUGGESTIONS_TABLE);
		database.execSQL(CREATE_TABLE_YT_FAVORITES_COPY);
		
		int total = 0;
		
		// Counts only inserts that succeed, since SQLiteDatabase.insert returns -1 on failure, so
		// the log shows how many suggestions were stored.
		for (int i = 0; i < YoutubeCloudContract.YtSuggestions.SUGGESTION_LIST.length; i++) {
			ContentValues values = new ContentValues();
			String suggestion = YoutubeCloudContract.YtSuggestions.SUGGESTION_LIST[i];
			values.put("suggestion", suggestion);
			if (database.insert("youtube_suggestions", null, values) != -1)
				total++;
		}
		
		Log.i(YouTubeManager.class.getName(), "inserted " + total + " suggestions in yt favorites");
	}
	
	/**
	 * Any database older than version 2 loses all cached YouTube data and is rebuilt through
	 * onCreate; newer versions are left as they are.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		
		if (oldVersion < 2) {
			Log.w(YouTubeManager.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS youtube_tops");
			database.execSQL("DROP TABLE IF EXISTS youtube_favorites");
			database.execSQL("DROP TABLE IF EXISTS youtube_favorites_copy");
			database.execSQL("DROP TABLE IF EXISTS youtube_info");
			database.execSQL("DROP TABLE IF EXISTS youtube_search");
			database.execSQL("DROP TABLE IF EXISTS yt_search_info");
			// The trigger is dropped by the same bracketed name used to create it, before onCreate
			// creates it again.
			database.execSQL("DROP TRIGGER IF EXISTS " + "[" + UPDATE_FAV_ON_DELETE + "]");
			database.execSQL("DROP TABLE IF EXISTS youtube_suggestions");
			onCreate(database);
		} else {
			Log.d(YouTubeManager.class.getName(), "Nothing to upgrade in database yet");
		}
	}
	
	/**
	 * Counts rows for this video under the current account's jid, so a video saved by another
	 * account does not count.
	 */
	public boolean isFavorite(String videoId) {
		
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		Cursor c = cr.query(YoutubeCloudContract.YtFavorite.FAVORITES_URI, new String[] { "Count (*) as count" }, "video_id=? AND "
                + "jid=?", new String[] { videoId, jid }, null);
		
		// A count query always yields one row, so a cursor that cannot reach it is treated as an
		// error rather than as false.
		if (!c.moveToFirst()) throw new IllegalAccessError("unable to move cursor to first position in checking isFavorite");
		

		int result = c.getInt(0);
		c.close();
		
		return result != 0;
	}
	
	/**
	 * Creates an empty SET favorites packet; the caller fills it with changes and then passes it
	 * to endFavoritesTransaction.
	 */
	public YoutubeFavoritesIQ beginFavoritesTransaction() {
		
		YoutubeFavoritesIQ iq = new YoutubeFavoritesIQ();
		iq.setType(org.jivesoftware.smack.packet.IQ.Type.SET);
		return iq;
	}
	
	/**
	 * Sends the filled SET packet, waits for the reply with the same id under the usual timeout,
	 * and returns the version the server reports, which callers can store as the new favorites
	 * version.
	 */
	public String endFavoritesTransaction(final YoutubeFavoritesIQ iq) throws Exception {
		
		PacketFilter filter = new PacketIDFilter(iq.getPacketID());
		
		PacketCollector collector = mConnection.createPacketCollector(filter);

		if (!mConnection.isAuthenticated()) {
			collector.cancel();
			throw new Exception("not authenticated in server");
		}
		
		mConnection.sendPacket(iq);
		
		// wait for an answer from server
		Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		
		if (response == null) {
			throw new XMPPException("No response from server.");
		}

		// The reply is cast to YoutubeFavoritesIQ both here and for the returned version, so a
		// reply parsed as another type raises ClassCastException.
		XMPPError err = ((YoutubeFavoritesIQ)response).getError();
		
		if (err != null) {
			throw new XMPPException(((YoutubeFavoritesIQ)response).getError());
		}
		
		return ((YoutubeFavoritesIQ)response).getVersion();
	}
}
