/*
 * Caches image lists from an XMPP server in local content-provider tables: the top-rated list,
 * per-user favorites and search results. Each network method builds an IQ and sends it on the
 * shared connection. It then blocks on a packet collector matched by packet ID, up to the Smack
 * reply timeout, and throws if there is no reply or the reply carries an error. The cache methods
 * write those replies through the ContentResolver or read them back into IQ objects, keyed by
 * account JID or by search filter. The static SQL strings and onCreate/onUpgrade build the tables
 * whose column names the cache methods use.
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
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

import to.typing.App;
import to.typing.Log;
import to.typing.content_providers.contracts.BingCloudContract;
import to.typing.content_providers.contracts.BingCloudContract.BingFavorites;
import to.typing.content_providers.contracts.BingCloudContract.BingSearchEntry;
import to.typing.content_providers.contracts.BingCloudContract.BingSearchInfo;
import to.typing.content_providers.contracts.BingCloudContract.BingTops;
import to.typing.content_providers.contracts.BingCloudContract.BingTopsFavInfo;
import to.typing.core.widgets.BingMessage;
import to.typing.federation.RegisterManager;
import to.typing.iq.BingFavoritesIQ;
import to.typing.iq.BingTopRatedIQ;

public class BingManager {
	/**
	 * Set by the listener below and replaced each time a new connection is created; it is null
	 * until then, so the network methods throw NullPointerException if called before any
	 * connection exists.
	 */
	private XMPPConnection mConnection = null;
	private Context mContext = null;
	private boolean inited = false;
	static {
		// Registering the listener calls getInstance, so the singleton is built while the class is
		// initialized and is ready to receive every later connection.
		App.addConnectionCreationListener(new ConnectionCreationListener() {

			@Override
			public void connectionCreated(Connection connection) {
				BingManager.getInstance().mConnection = (XMPPConnection) connection;
			}
		});
	}
	private static volatile BingManager instance;

	/**
	 * This method is thread safe
	 * 
	 * @return Instance of BingManager
	 */
	public static synchronized BingManager getInstance() {
		// Created on the first call; every later call returns the same object.
		if (instance == null) {
			synchronized (BingManager.class) {
				if (instance == null) {
					instance = new BingManager();
				}
			}
		}
		return instance;
	}
	protected BingManager() {
		// Uses the application object as the Context, so the cache methods do not hold onto a
		// shorter-lived component.
		init(App.getInstance());
	}
	private static final String TAG = BingManager.class.getSimpleName();
	private static final String ERROR_INIT_WITH_NULL_CONTEXT = TAG + " cannot be initialized with null context";

	public synchronized void init(Context context) {
		// Only the first call does anything; later calls return at once, whatever context they
		// pass.
		if (!inited) {
			inited = true;
			if (context == null) {
				throw new IllegalArgumentException(ERROR_INIT_WITH_NULL_CONTEXT);
			}
			if (mContext == null) {
				mContext = context;
			}
		}
	}

	/**
	 * Starts a favorites change as a SET request; the caller fills in the IQ and then passes it to
	 * endFavoritesTransaction.
	 */
	public BingFavoritesIQ beginFavoritesTransaction() {
		final BingFavoritesIQ iq = new BingFavoritesIQ();
		iq.setType(IQ.Type.SET);
		return iq;
	}

	/**
	 * Sends the filled SET request and blocks until the reply with the same packet ID arrives or
	 * the timeout passes, then returns the favorites version the server reports.
	 */
	public String endFavoritesTransaction(BingFavoritesIQ iq) throws Exception {
		// Add a packet collector to get the reply from the server.
		final PacketIDFilter idFilter = new PacketIDFilter(iq.getPacketID());
		// The check comes before the collector is created, so throwing here leaves no collector
		// registered on the connection.
		if (!mConnection.isAuthenticated())
			throw new Exception("not authenticated in server");
		final PacketCollector collector = mConnection.createPacketCollector(idFilter);
		// Send the packet.
		mConnection.sendPacket(iq);
		// Wait up to a certain number of seconds for a reply.
		BingFavoritesIQ response = (BingFavoritesIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Stop queuing results
		collector.cancel();

		// nextResult gives null when the timeout passes without a reply, which is reported as an
		// XMPPException, as is an error element in the reply.
		if (response == null) {
			throw new XMPPException("No response from server.");
		} else if (response.getError() != null) {
			throw new XMPPException(response.getError());
		}
		return response.getVersion();
	}

	/**
	 * Requests the first page with an empty version and start index 0.
	 */
	public BingTopRatedIQ getTopRated() throws Exception {
		return getTopRated(0, "", 0);
	}

	// limit
	public BingTopRatedIQ getTopRated(int amount) throws Exception {
		return getTopRated(amount, "", 0);
	}
	
	// limit
	public BingTopRatedIQ getTopRated(int amount, BingTopRatedIQ topRated) throws Exception {
		// Asks for the page that follows a previous reply, reusing its version. For example, a
		// reply with start index 0 and limit 20 makes the next request start at 20.
		return getTopRated(amount, topRated.getVersion(), topRated.getStartIndex()+topRated.getLimit());
	}
	
	/**
	 * Builds a GET for a slice of the top-rated list, sends it and waits synchronously for the
	 * matching reply.
	 */
	public BingTopRatedIQ getTopRated(int amount, String version, int startIndex) throws Exception {
		BingTopRatedIQ iq = new BingTopRatedIQ();
		// A null version is sent as an empty string, so the IQ never carries null.
		version = (version == null ? "" : version);
		iq.setVersion(version);
		iq.setType(IQ.Type.GET);
		iq.setStartIndex(startIndex);
		iq.setLimit(amount);

		// Add a packet collector to get the reply from the server.
		PacketIDFilter idFilter = new PacketIDFilter(iq.getPacketID());
		// Checked before the collector is created so that a failure leaves nothing registered on
		// the connection.
		if (!mConnection.isAuthenticated())
			throw new Exception("not authenticated in server");
		PacketCollector collector = mConnection.createPacketCollector(idFilter);

		// Send the packet.
		mConnection.sendPacket(iq);
		// Wait up to a certain number of seconds for a reply.
		Packet response = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

		// Stop queuing results
		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from server.");
		}
		XMPPError err = response.getError();
		if (err != null) {
			throw new XMPPException(err);
		}

		// The reply is cast without a check, so a reply of another packet type with this ID would
		// throw ClassCastException.
		return (BingTopRatedIQ) response;
	}

	// number of items to request, JID to retrieve favorites from, reverse
	// results or not
	public BingFavoritesIQ getFavorites(String userToGetFavoritesJID, int amount, boolean reversed) throws Exception {
		// Starts favorites paging at index 1 with an empty version, whereas top-rated paging
		// starts at 0.
		return getFavorites(userToGetFavoritesJID, amount, reversed, "", 1);
	}

	// number if items to request, obtained from other favorites iq(before it)
	public BingFavoritesIQ getFavorites(int amount, BingFavoritesIQ favoritesIQ) throws Exception {
		String userToGetFavoritesJID = favoritesIQ.getUserJIDToRetrieveFavorites();
		boolean reverse = favoritesIQ.isReversedListing();
		String version = favoritesIQ.getVersion();
		// The next page begins right after the previous one. For example, start index 1 with limit
		// 20 gives 21.
		int startIndex = favoritesIQ.getStartIndex() + favoritesIQ.getLimit();
		return getFavorites(userToGetFavoritesJID, amount, reverse, version, startIndex);
	}

	/**
	 * Builds a GET for a slice of one user's favorites, optionally in reverse order, and returns
	 * the server's reply after adjusting it for reversed listings.
	 */
	public BingFavoritesIQ getFavorites(String userToGetFavoritesJID, int amount, boolean reversed, String version, int startIndex) throws Exception {
		BingFavoritesIQ iq = new BingFavoritesIQ();
		version = (version == null ? "" : version);
		iq.setVersion(version);
		iq.setType(IQ.Type.GET);
		iq.setStartIndex(startIndex);
		iq.setLimit(amount);
		iq.setReversedListing(reversed);
		iq.setUserJIDToRetrieveFavorites(userToGetFavoritesJID);

		// Add a packet collector to get the reply from the server.
		PacketIDFilter idFilter = new PacketIDFilter(iq.getPacketID());
		if (!mConnection.isAuthenticated())
			throw new Exception("not authenticated in server");
		PacketCollector collector = mConnection.createPacketCollector(idFilter);

		// Send the packet.
		mConnection.sendPacket(iq);
		// Wait up to a certain number of seconds for a reply.
		BingFavoritesIQ response = (BingFavoritesIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());

		// Stop queuing results
		collector.cancel();

		// A missing reply and an error reply are both turned into XMPPException, as in the
		// top-rated request.
		if (response == null) {
			throw new XMPPException("No response from server.");
		}
		XMPPError err = response.getError();
		if (err != null) {
			throw new XMPPException(err);
		}

		// Stores the requested JID on the reply so that the paging overload and setUserFavorites
		// can read it from the reply itself.
		response.setUserJIDToRetrieveFavorites(userToGetFavoritesJID);
		// Runs only when a reversed listing was asked for and the reply does not already say it is
		// reversed. The reply is then marked reversed and its start index is mirrored against the
		// total.
		if (reversed && !response.isReversedListing()) {
			response.setReversedListing(true);
			// For example, total 50, start 1 and limit 10 give 50 - 1 - 10 + 1 = 40, plus 1 = 41.
			// A total of 0 gives 0 + 1 = 1.
			response.setStartIndex((response.getTotal() == 0 ? 0 : response.getTotal() - response.getStartIndex() - response.getLimit() + 1) + 1);
		}

		return response;
	}

	/**
	 * Reads the cached top-rated version for the logged-in account, returning an empty string when
	 * that account has no info row yet.
	 */
	public String getTopsVersion() {
		String version = "";
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		Cursor c = cr.query(BingTopsFavInfo.CONTENT_URI, new String[] { "tops_Version" }, "jid=?",
				new String[] { jid }, null);
		if (c.moveToFirst()) {
			version = c.getString(c.getColumnIndex("tops_Version"));
		}
		c.close();
		return version;
	}

	/**
	 * Returns an open cursor over thumbnail URLs only, sorted by _order. The caller must close it.
	 */
	public Cursor getTopsCursorForThumbUri(boolean desc){
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(BingTops.FEATURED_URI, new String[]{"thumb_url"}, null, null, "_order "+((desc)?"DESC":"ASC"));
		return c;
	}
	
	/**
	 * Replaces everything cached for one filter: it deletes the old entries and info row, stores
	 * the new query text, and bulk-inserts the items. It returns the count from bulkInsert.
	 */
	public int setSearch(int filter, String searchQuery, ArrayList<BingMessage> items) {
		ContentResolver cr = mContext.getContentResolver();
		// Entries are deleted before the info row, and both deletes use the same filter value as a
		// string argument.
		cr.delete(BingSearchEntry.CONTENT_URI, "filter=?", new String[] { String.valueOf(filter) });
		cr.delete(BingSearchInfo.CONTENT_URI, "filter=?", new String[] { String.valueOf(filter) });
		ContentValues v = new ContentValues();
		v.put("filter", filter);
		v.put("search", searchQuery);
		cr.insert(BingSearchInfo.CONTENT_URI, v);
		v.clear();

		// An empty item list gives an empty array, so only the info row is written.
		ContentValues[] iValues = new ContentValues[items.size()];
		BingMessage m;
		for (int i = 0; i < iValues.length; ++i) {
			m = items.get(i);
			iValues[i] = new ContentValues();
			iValues[i].put("filter", filter);
			iValues[i].put("_order", m.getOrder());
			iValues[i].put("image_url", m.getRemoteMediaUri());
			iValues[i].put("image_width", m.getImageWidth());
			iValues[i].put("image_height", m.getImageHeight());
			iValues[i].put("thumb_url", m.getThumbnailUri());
			iValues[i].put("image_file_size", m.getImageFileSize());
		}
		return cr.bulkInsert(BingSearchEntry.CONTENT_URI, iValues);
	}

	/**
	 * Appends items to an existing filter's results without deleting anything or touching the
	 * stored query text, for example to add a further page.
	 */
	public int addToSearch(int filter, ArrayList<BingMessage> items) {
		ContentResolver cr = mContext.getContentResolver();

		ContentValues[] iValues = new ContentValues[items.size()];
		BingMessage m;
		for (int i = 0; i < iValues.length; ++i) {
			m = items.get(i);
			iValues[i] = new ContentValues();
			iValues[i].put("filter", filter);
			iValues[i].put("_order", m.getOrder());
			iValues[i].put("image_url", m.getRemoteMediaUri());
			iValues[i].put("image_width", m.getImageWidth());
			iValues[i].put("image_height", m.getImageHeight());
			iValues[i].put("thumb_url", m.getThumbnailUri());
			iValues[i].put("image_file_size", m.getImageFileSize());
		}
		return cr.bulkInsert(BingSearchEntry.CONTENT_URI, iValues);
	}

	/**
	 * Replaces the whole top-rated cache with one reply and records its version and total for the
	 * logged-in account. It shares the instance lock with init.
	 */
	public synchronized void saveTops(BingTopRatedIQ topRated) {
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		// The tops table has no jid column, so every row is deleted whichever account is logged
		// in.
		cr.delete(BingTops.FEATURED_URI, null, null);
		ContentValues v = new ContentValues();
		v.put("tops_Version", topRated.getVersion());
		v.put("jid", jid);
		v.put("tops_total", topRated.getTotal());
		// Upserts the account's info row: it updates the row if one exists for this jid and
		// inserts one otherwise.
		Cursor c = cr.query(BingTopsFavInfo.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
		if (c.moveToFirst()) {
			// The update writes only the tops and jid columns, so the favorites version and total
			// in the same row are kept.
			cr.update(BingTopsFavInfo.CONTENT_URI, v, "jid=?", new String[] { jid });
		} else {
			cr.insert(BingTopsFavInfo.CONTENT_URI, v);
		}
		c.close();

		ArrayList<BingMessage> images = topRated.getImages();
		ContentValues[] values = new ContentValues[images.size()];
		BingMessage m;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("_order", m.getOrder());
			values[i].put("image_url", m.getRemoteMediaUri());
			values[i].put("image_width", m.getImageWidth());
			values[i].put("image_height", m.getImageHeight());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("image_file_size", m.getImageFileSize());
		}
		cr.bulkInsert(BingTops.FEATURED_URI, values);
	}

	/**
	 * Rebuilds a top-rated IQ from the cache: the version comes from the account's info row and
	 * the images from the tops table in the requested order.
	 */
	public BingTopRatedIQ getTops(Boolean reverse) {
		BingTopRatedIQ res = new BingTopRatedIQ();
		ContentResolver contentResolver = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		Cursor c = contentResolver.query(BingTopsFavInfo.CONTENT_URI, null, "jid= ?", new String[] { jid }, null);
		// The column index is looked up before moving, which works because getColumnIndex depends
		// only on the cursor's columns.
		int version_idx = c.getColumnIndex("tops_Version");

		if (c.moveToFirst()) {
			res.setVersion(c.getString(version_idx));
			c.close();

			// reverse is unboxed here, so passing null throws NullPointerException.
			c = contentResolver.query(BingTops.FEATURED_URI, null, null, null, "_order " + (reverse ? "DESC" : "ASC"));

			final int image_url_idx = c.getColumnIndex("image_url");
			final int image_width_idx = c.getColumnIndex("image_width");
			final int image_heigth_idx = c.getColumnIndex("image_height");
			final int thumb_url_idx = c.getColumnIndex("thumb_url");
			final int image_file_size_idx = c.getColumnIndex("image_file_size");
			// Starting from before the first row, moveToNext visits every row. _order is not
			// copied into the messages, so list position is their only ordering.
			while (c.moveToNext()) {
				BingMessage m = new BingMessage();
				m.setRemoteMediaUri(c.getString(image_url_idx));
				m.setImageWidth(c.getInt(image_width_idx));
				m.setImageHeight(c.getInt(image_heigth_idx));
				m.setThumbnailURL(c.getString(thumb_url_idx));
				m.setImageFileSize(c.getInt(image_file_size_idx));
				res.mImages.add(m);
			}
			c.close();
			return res;
		} else {
			// With no info row for the account the tops table is not read, so the result has an
			// empty version and no images.
			res.setVersion("");
		}

		c.close();
		return res;
	}

	/**
	 * Appends a further page of top-rated images without clearing the table or changing the stored
	 * version and total.
	 */
	public void addTops(BingTopRatedIQ topRated) {
		ContentResolver cr = mContext.getContentResolver();

		ArrayList<BingMessage> images = topRated.getImages();
		ContentValues[] values = new ContentValues[images.size()];
		BingMessage m;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("_order", m.getOrder());
			values[i].put("image_url", m.getRemoteMediaUri());
			values[i].put("image_width", m.getImageWidth());
			values[i].put("image_height", m.getImageHeight());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("image_file_size", m.getImageFileSize());
		}
		cr.bulkInsert(BingTops.FEATURED_URI, values);
	}

	/**
	 * Same as getTopsVersion, but reads favs_version for the given JID rather than for the
	 * logged-in account.
	 */
	public String getUserFavoritesVersion(String jid) {
		String version = "";
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(BingTopsFavInfo.CONTENT_URI, new String[] { "favs_version" }, "jid=?",
				new String[] { jid }, null);
		if (c.moveToFirst()) {
			version = c.getString(c.getColumnIndex("favs_version"));
		}
		c.close();
		return version;
	}

	/**
	 * @param jid
	 *            the user JID
	 * @param order
	 *            order of the favorite image in the favorites list, see
	 *            {@link BingMessage#getOrder()}
	 * @return BingMessage with all its attributes if it is still in the
	 *         database, null otherwise
	 */
	public BingMessage getFavoriteMessage(String jid, int order) {
		// Looks up the favorite by its exact _order value. A missing row returns null.
		BingMessage m = null;
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(BingFavorites.FAVORITES_URI, null, "jid=? AND _order=?", new String[] { jid,
				String.valueOf(order) }, null);
		if (c.moveToFirst()) {
			m = loadFromCursor(c);
		}
		c.close();
		return m;
	}

	/**
	 * Treats order as a position in the user's favorites sorted by descending _order. For example,
	 * 0 picks the row with the highest _order.
	 */
	public BingMessage getFavoriteMessageOrdered(String jid, int order) {
		BingMessage m = null;
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(BingFavorites.FAVORITES_URI, null, "jid=?", new String[] { jid }, "_order DESC");
		// moveToPosition fails for a negative or too-large position, and in that case null is
		// returned.
		if (c.moveToPosition(order)) {
			m = loadFromCursor(c);
		}
		c.close();
		return m;
	}

	/**
	 * Returns an open cursor over one user's favorite thumbnail URLs in the requested order. The
	 * caller must close it.
	 */
	public Cursor getFavoritesCursorForThumbUri(String jid, boolean desc){
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = cr.query(BingFavorites.FAVORITES_URI, new String[]{"thumb_url"}, "jid=?", new String[] { jid }, "_order "+((desc)?"DESC":"ASC"));
		return c;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must have moved it onto a row first. Unlike
	 * getTops and getBingFavorites, it also copies _order.
	 */
	public static BingMessage loadFromCursor(Cursor c) {
		BingMessage m = new BingMessage();
		final int order_idx = c.getColumnIndex("_order");
		final int image_url_idx = c.getColumnIndex("image_url");
		final int width_idx = c.getColumnIndex("image_width");
		final int height_idx = c.getColumnIndex("image_height");
		final int file_size_idx = c.getColumnIndex("image_file_size");
		final int thumb_url_idx = c.getColumnIndex("thumb_url");
		m.setOrder(c.getInt(order_idx));
		m.setRemoteMediaUri(c.getString(image_url_idx));
		m.setImageWidth(c.getInt(width_idx));
		m.setImageHeight(c.getInt(height_idx));
		m.setImageFileSize(c.getInt(file_size_idx));
		m.setThumbnailURL(c.getString(thumb_url_idx));
		return m;
	}

	/**
	 * Replaces one user's cached favorites with a reply and upserts that user's favorites version
	 * and total. The JID comes from the IQ, which getFavorites sets on its replies.
	 */
	public void setUserFavorites(BingFavoritesIQ favorites) {
		ContentResolver cr = mContext.getContentResolver();
		String jid = favorites.getUserJIDToRetrieveFavorites();
		// The delete fires the favorites trigger for each removed row, but every row of this jid
		// is removed, so nothing of this user is left to renumber.
		cr.delete(BingFavorites.FAVORITES_URI, "jid= ?", new String[] { jid });
		ContentValues v = new ContentValues();
		v.put("favs_version", favorites.getVersion());
		v.put("jid", jid);
		v.put("favs_total", favorites.getTotal());
		// The update writes only the favorites and jid columns, leaving that row's tops values
		// unchanged.
		Cursor c = cr.query(BingTopsFavInfo.CONTENT_URI, null, "jid=?", new String[] { jid }, null);
		if (c.moveToFirst()) {
			cr.update(BingTopsFavInfo.CONTENT_URI, v, "jid=?", new String[] { jid });
		} else {
			cr.insert(BingTopsFavInfo.CONTENT_URI, v);
		}
		c.close();

		ArrayList<BingMessage> images = favorites.getImages();
		ContentValues[] values = new ContentValues[images.size()];
		BingMessage m;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("jid", jid);
			values[i].put("_order", m.getOrder());
			values[i].put("image_url", m.getRemoteMediaUri());
			values[i].put("image_width", m.getImageWidth());
			values[i].put("image_height", m.getImageHeight());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("image_file_size", m.getImageFileSize());
		}
		cr.bulkInsert(BingFavorites.FAVORITES_URI, values);
	}

	/**
	 * Rebuilds a favorites IQ for one JID from the cache, or returns an empty-version IQ with no
	 * images when the JID has no info row.
	 */
	public BingFavoritesIQ getBingFavorites(String jid, Boolean reverse) {
		BingFavoritesIQ res = new BingFavoritesIQ();
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor c = contentResolver.query(BingTopsFavInfo.CONTENT_URI, null, "jid= ?", new String[] { jid }, null);
		int version_idx = c.getColumnIndex("favs_version");
		if (c.moveToFirst()) {
			res.setVersion(c.getString(version_idx));
			c.close();
			c = contentResolver.query(BingFavorites.FAVORITES_URI, null, "jid=? ", new String[] { (jid) },
					"_order " + (reverse ? "DESC" : "ASC"));
			final int image_url_idx = c.getColumnIndex("image_url");
			final int image_width_idx = c.getColumnIndex("image_width");
			final int image_heigth_idx = c.getColumnIndex("image_height");
			final int thumb_url_idx = c.getColumnIndex("thumb_url");
			final int image_file_size_idx = c.getColumnIndex("image_file_size");

			int i = 0;
			// Images are stored under keys 0, 1, 2 and so on in cursor order, so key 0 is the
			// first row of the chosen sort.
			while (c.moveToNext()) {
				BingMessage m = new BingMessage();
				m.setRemoteMediaUri(c.getString(image_url_idx));
				m.setImageWidth(c.getInt(image_width_idx));
				m.setImageHeight(c.getInt(image_heigth_idx));
				m.setThumbnailURL(c.getString(thumb_url_idx));
				m.setImageFileSize(c.getInt(image_file_size_idx));
				res.mImages.put(i++, m);
			}
			c.close();
			return res;
		}
		c.close();
		res.setVersion("");
		return res;
	}

	/**
	 * Reports whether the logged-in account has a cached favorite with this exact image URL.
	 */
	public boolean isFavorite(String imageUri) {
		ContentResolver cr = mContext.getContentResolver();
		String jid = RegisterManager.getInstance().getAccount().getJid();
		// The projection is a COUNT expression, so the first column holds the number of matching
		// rows.
		Cursor c = cr.query(BingFavorites.FAVORITES_URI, new String[] { "Count (*) as count" }, "image_url=? AND jid=?",
				new String[] { imageUri, jid }, null);
		if (c.moveToFirst()) {
			int result = c.getInt(0);
			c.close();
			return (result == 0 ? false : true);
		} else {
			c.close();
			// If the cursor cannot reach its first row, an IllegalAccessError is thrown instead of
			// returning false.
			throw new IllegalAccessError("unable to move cursor to first position in checking isFavorite");
		}
	}

	/**
	 * Appends a page of favorites under the JID carried by the IQ, without deleting rows or
	 * updating the info row.
	 */
	public void addFavoritesToUser(BingFavoritesIQ favorites) {
		ContentResolver cr = mContext.getContentResolver();
		String jid = favorites.getUserJIDToRetrieveFavorites();
		ArrayList<BingMessage> images = favorites.getImages();
		ContentValues[] values = new ContentValues[images.size()];
		BingMessage m;
		for (int i = 0; i < images.size(); i++) {
			m = images.get(i);
			values[i] = new ContentValues();
			values[i].put("jid", jid);
			values[i].put("_order", m.getOrder());
			values[i].put("image_url", m.getRemoteMediaUri());
			values[i].put("image_width", m.getImageWidth());
			values[i].put("image_height", m.getImageHeight());
			values[i].put("thumb_url", m.getThumbnailUri());
			values[i].put("image_file_size", m.getImageFileSize());
		}
		cr.bulkInsert(BingFavorites.FAVORITES_URI, values);
	}
	
	/**
	 * Holds one row per JID with both the favorites and the tops version and total. saveTops and
	 * setUserFavorites each update only their own half of the row.
	 */
	public static final String CREATE_INFO_TABLE = "create table bing_info(_id integer PRIMARY KEY autoincrement,jid text ,favs_version text,favs_total integer,tops_Version text,tops_total integer)";

	/**
	 * Favorite images per JID. _order defaults to -1 when it is not supplied, and the delete
	 * trigger keeps it contiguous within a JID.
	 */
	public static final String CREATE_FAVORITES_TABLE = "create table bing_favorites(_id integer PRIMARY KEY autoincrement,jid text ,_order integer DEFAULT -1,image_url text,image_width integer,image_height integer,image_file_size integer,thumb_url text, FOREIGN KEY(jid) REFERENCES bing_info(jid));";

	/**
	 * Top-rated images shared by all accounts, since the table has no jid column.
	 */
	public static final String CREATE_TOPS_TABLE = "create table bing_tops(_id integer PRIMARY KEY autoincrement,_order integer DEFAULT -1,image_url text,image_width integer,image_height integer,image_file_size integer,thumb_url text );";

	/*
	 * Bing search
	 */
	public static final String CREATE_SEARCH_INFO_TABLE = "create table bing_search_info(_id integer primary key autoincrement,filter INTEGER,search TEXT);";

	/**
	 * Result images for each search filter. The filter is linked to the info table that holds the
	 * query text.
	 */
	public static final String CREATE_SEARCH_TABLE = "create table bing_search(_id integer primary key autoincrement,filter INTEGER ,_order integer,image_url text,image_width integer,image_height integer,image_file_size integer,thumb_url text, FOREIGN KEY(filter) REFERENCES bing_search_info(filter));";
	/**
	 * Trigger name, shared by onCreate and by the DROP statement in onUpgrade.
	 */
	private static final String UPDATE_FAV_ON_DELETE = "update_bing_fav_or_on_delete";
	private static final String CREATE_DELETE_FAVORITES_TRIGGER;
	static {
		final StringBuilder tempSB = new StringBuilder();
		tempSB.append("CREATE TRIGGER [").append(UPDATE_FAV_ON_DELETE).append("]");
		tempSB.append("AFTER DELETE ON bing_favorites ");
		tempSB.append("BEGIN ");
		// Each deleted favorite lowers the _order of every row above it by one. For example,
		// deleting _order 3 turns rows 4 and 5 into 3 and 4, so the orders stay contiguous. This
		// applies only to rows with the same jid as the deleted one.
		tempSB.append("UPDATE bing_favorites SET _order=_order-1 WHERE jid IS old.jid AND _order> old._order; ");
		tempSB.append("END");
		CREATE_DELETE_FAVORITES_TRIGGER = tempSB.toString();
	}

	/**
	 * Seeded once with the fixed suggestion list in onCreate.
	 */
	private static final String CREATE_BING_SUGGESTIONS_TABLE = "CREATE TABLE bing_suggestions(_id integer primary key,suggestion text);";
	/**
	 * The only occurrence of bing_favorites in the favorites DDL is the table name, so the copy
	 * gets the same columns and foreign key.
	 */
	public static final String CREATE_TABLE_BING_FAVORITES_COPY = CREATE_FAVORITES_TABLE.replace("bing_favorites", "bing_favorites_copy");

	/**
	 * Referenced tables are created before the tables that point at them, and the trigger after
	 * the favorites table it is attached to.
	 */
	public static void onCreate(final SQLiteDatabase database) {
		database.execSQL(CREATE_INFO_TABLE);
		database.execSQL(CREATE_FAVORITES_TABLE);
		database.execSQL(CREATE_TOPS_TABLE);
		database.execSQL(CREATE_SEARCH_INFO_TABLE);
		database.execSQL(CREATE_SEARCH_TABLE);
		database.execSQL(CREATE_DELETE_FAVORITES_TRIGGER);
		database.execSQL(CREATE_BING_SUGGESTIONS_TABLE);
		database.execSQL(CREATE_TABLE_BING_FAVORITES_COPY);
		ContentValues values = new ContentValues();
		int total = 0;
		// insert returns -1 for a row it could not add, so total counts only suggestions that were
		// stored.
		for (int i = 0; i < BingCloudContract.BingSuggestions.BING_SUGGESTIONS_LIST.length; i++) {
			values.clear();
			String suggestion = BingCloudContract.BingSuggestions.BING_SUGGESTIONS_LIST[i];
			values.put("suggestion", suggestion);
			long result = database.insert("bing_suggestions", null, values);
			if (result != -1) {
				total++;
			}
		}
		Log.i(TAG, "inserted " + total + " suggestions in bing favorites");
	}

	public static void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
		// Any database older than version 2 loses all its data: each table and the trigger are
		// dropped, and the schema is rebuilt by onCreate. Newer versions are left as they are.
		if (oldVersion < 2) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS bing_tops");
			database.execSQL("DROP TABLE IF EXISTS bing_favorites");
			database.execSQL("DROP TABLE IF EXISTS bing_favorites_copy");
			database.execSQL("DROP TABLE IF EXISTS bing_search_info");
			database.execSQL("DROP TABLE IF EXISTS bing_search");
			database.execSQL("DROP TABLE IF EXISTS bing_info");
			database.execSQL("DROP TRIGGER IF EXISTS [" + UPDATE_FAV_ON_DELETE + "]");
			database.execSQL("DROP TABLE IF EXISTS bing_suggestions");
			onCreate(database);
		} else {
			Log.d(TAG, "Nothing to upgrade in database yet");
		}
	}
}
