/*
 * Keeps the user's roster entries, groups and per-resource presences in memory and mirrors
 * entries, groups and the roster version to a one-row table through a ContentResolver. reload
 * sends the stored version; the result either replaces the entries, deleting those missing from
 * it, or, when it has no items and repeats the stored version, keeps what was loaded from the
 * table. Roster pushes (IQ set) are acknowledged and applied, then saved, and listeners get lists
 * of added, updated and deleted users. Only a result marks the roster initialized, calls
 * rosterLoaded and wakes threads waiting on this object. Presence packets update presenceMap and
 * answer subscription requests as the mode says.
 */
package org.jivesoftware.smack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import to.typing.Log;
import to.typing.iq.providers.C9IMRosterProvider;

/**
 * The user's roster (the fork's Roster). It asks the server for the roster with the version it
 * stored last (table roster); the server answers with the whole roster and its new version, or
 * with no items when the stored one is current, which is then loaded from the table. Pushes keep
 * it and the table up to date. rosterLoaded tells the listeners once the roster is there. Without
 * a connection, dbRoster reads the stored roster alone.
 */
public class Roster {

    private static final String TAG = Roster.class.getSimpleName();

    /** RosterContract's table and columns (the contract builds only together with the provider). */
    static final String TABLE_NAME = "roster";
    static final Uri CONTENT_URI = Uri.parse("content://to.typing/" + TABLE_NAME);
    static final String COL_ROSTER_VERSION = "version";
    static final String COL_GROUPS = "groups";
    static final String COL_ENTRIES = "entries";
    static final String COL_UNFILED_ENTRIES = "unfiled_entries";

    public enum SubscriptionMode {
        accept_all, reject_all, manual
    }

    /**
     * Copied into each new Roster's subscriptionMode when it is built; later changes affect only
     * rosters created afterwards.
     */
    private static SubscriptionMode defaultSubscriptionMode = SubscriptionMode.accept_all;

    private final Connection connection;
    private final ContentResolver resolver;
    /**
     * Group name to group; setGroups creates a group when an entry first names it and removes it
     * when its last entry leaves.
     */
    private final Map<String, RosterGroup> groups = new ConcurrentHashMap<String, RosterGroup>();
    /**
     * Keyed by user; the LinkedHashMap keeps the order in which entries arrived, and getEntries
     * copies it under the map's lock.
     */
    private final Map<String, RosterEntry> entries = Collections.synchronizedMap(new LinkedHashMap<String, RosterEntry>());
    private final List<RosterListener> rosterListeners = new CopyOnWriteArrayList<RosterListener>();
    /**
     * Lower-case bare address to a map from resource to that resource's latest available presence.
     */
    private final Map<String, Map<String, Presence>> presenceMap = new ConcurrentHashMap<String, Map<String, Presence>>();
    /**
     * Set by the first roster result; stays false while only pushes or stored data have been
     * applied.
     */
    boolean rosterInitialized;
    /**
     * Version of the roster now held; sent by reload and saved with the entries.
     */
    private String version;
    private SubscriptionMode subscriptionMode = defaultSubscriptionMode;

    public static SubscriptionMode getDefaultSubscriptionMode() {
        return defaultSubscriptionMode;
    }

    public static void setDefaultSubscriptionMode(SubscriptionMode mode) {
        defaultSubscriptionMode = mode;
    }

    public static void onCreate(SQLiteDatabase db) {
        // A single-row table: save and loadStored both use _id 1, whose columns hold the version
        // and JSON text for groups, entries and unfiled users.
        db.execSQL("create table if not exists " + TABLE_NAME + " (_id integer primary key, "
                + COL_ROSTER_VERSION + " text, " + COL_GROUPS + " text, " + COL_ENTRIES + " text, "
                + COL_UNFILED_ENTRIES + " text)");
    }

    /** The roster stored at the last load or push; null when none is stored. */
    public static Roster dbRoster(Context context) {
        // Without a connection no packet listeners are registered, so this roster holds stored
        // data only.
        Roster roster = new Roster(null, context.getContentResolver());
        return roster.loadStored() ? roster : null;
    }

    Roster(Connection connection) {
        // Only an XMPPConnection supplies a content resolver; with any other Connection type
        // nothing is stored or loaded.
        this(connection, connection instanceof XMPPConnection ? ((XMPPConnection) connection).mContentResolver : null);
        // Registered at construction, so pushes and presences that arrive before any reload are
        // still applied.
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                rosterPacket((RosterPacket) packet);
            }
        }, new PacketTypeFilter(RosterPacket.class));
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                presence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
    }

    private Roster(Connection connection, ContentResolver resolver) {
        this.connection = connection;
        this.resolver = resolver;
    }

    public SubscriptionMode getSubscriptionMode() {
        return subscriptionMode;
    }

    public void setSubscriptionMode(SubscriptionMode mode) {
        subscriptionMode = mode;
    }

    public boolean isRosterInitialized() {
        return rosterInitialized;
    }

    /** Asks the server for the roster, naming the stored version. */
    public void reload() {
        // Loads the table first so that the request names the stored version and an unchanged
        // answer finds the entries already in memory.
        if (version == null) {
            loadStored();
        }
        C9IMRosterProvider.VersionedRoster request = new C9IMRosterProvider.VersionedRoster();
        // An empty version asks for the full roster.
        request.version = version == null ? "" : version;
        connection.sendPacket(request);
    }

    public void addRosterListener(RosterListener listener) {
        if (!rosterListeners.contains(listener)) {
            rosterListeners.add(listener);
        }
    }

    public void removeRosterListener(RosterListener listener) {
        rosterListeners.remove(listener);
    }

    public RosterGroup createGroup(String name) {
        if (groups.containsKey(name)) {
            // Names are unique; the new group exists only locally until entries are put in it.
            throw new IllegalArgumentException("Group with name " + name + " alread exists.");
        }
        RosterGroup group = new RosterGroup(name, connection);
        groups.put(name, group);
        return group;
    }

    /** Adds the user on the server and asks for their presence (subscribe). */
    public void createEntry(String user, String name, String[] groupNames) throws XMPPException {
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(user, name);
        if (groupNames != null) {
            for (String group : groupNames) {
                // Null and blank group names are dropped.
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        packet.addRosterItem(item);
        // Blocks until the server answers the set; the entry appears locally only when
        // rosterPacket handles the server's push.
        request(packet);
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(user);
        // Sent only after the roster set succeeded; an XMPPException from request skips it.
        connection.sendPacket(subscribe);
    }

    public void removeEntry(RosterEntry entry) throws XMPPException {
        // Users not held are ignored without contacting the server.
        if (!entries.containsKey(entry.getUser())) {
            return;
        }
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        RosterPacket.Item item = RosterEntry.toRosterItem(entry);
        // Item type remove asks the server to delete the user; the local entry goes when the
        // resulting push arrives.
        item.setItemType(RosterPacket.ItemType.remove);
        packet.addRosterItem(item);
        request(packet);
    }

    private void request(RosterPacket packet) throws XMPPException {
        // Collector before send, wait up to the reply timeout, then cancel: null means a timeout,
        // an error reply carries the server's error.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        connection.sendPacket(packet);
        IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (response == null) {
            throw new XMPPException("No response from the server.");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    public Collection<RosterEntry> getEntries() {
        synchronized (entries) {
            // The copy is made under the map's lock, so iterating the returned list is unaffected
            // by later changes.
            return Collections.unmodifiableList(new ArrayList<RosterEntry>(entries.values()));
        }
    }

    public int getUnfiledEntryCount() {
        return getUnfiledEntries().size();
    }

    public Collection<RosterEntry> getUnfiledEntries() {
        List<RosterEntry> unfiled = new ArrayList<RosterEntry>();
        for (RosterEntry entry : getEntries()) {
            // Unfiled means no group names; worked out from the entries on each call rather than
            // kept.
            if (entry.groupNames.isEmpty()) {
                unfiled.add(entry);
            }
        }
        return unfiled;
    }

    public RosterEntry getEntry(String user) {
        // The key is the bare address in lower case, so "Bob@Host/phone" finds the entry stored as
        // "bob@host".
        return user == null ? null : entries.get(StringUtils.parseBareAddress(user).toLowerCase());
    }

    public boolean contains(String user) {
        return getEntry(user) != null;
    }

    public RosterGroup getGroup(String name) {
        return groups.get(name);
    }

    public int getGroupCount() {
        return groups.size();
    }

    public Collection<RosterGroup> getGroups() {
        return Collections.unmodifiableCollection(groups.values());
    }

    /** The user's available presence of most weight, else an unavailable one. */
    public Presence getPresence(String user) {
        Map<String, Presence> presences = presenceMap.get(StringUtils.parseBareAddress(user).toLowerCase());
        Presence best = null;
        if (presences != null) {
            for (Presence presence : presences.values()) {
                // Only available presences compete, and a later one must rank strictly higher to
                // win, so among equal ranks the first one iterated stays.
                if (presence.isAvailable() && (best == null || rank(presence) > rank(best))) {
                    best = presence;
                }
            }
        }
        if (best == null) {
            best = new Presence(Presence.Type.unavailable);
            best.setFrom(user);
        }
        return best;
    }

    private static int rank(Presence presence) {
        Presence.Mode mode = presence.getMode();
        // Example: chat gives 4, no mode or mode available gives 3, away gives 2 and any other
        // mode gives 1, so a chat resource wins over an available one.
        return mode == null || mode == Presence.Mode.available ? 3 : mode == Presence.Mode.chat ? 4
                : mode == Presence.Mode.away ? 2 : 1;
    }

    public Presence getPresenceResource(String userWithResource) {
        Map<String, Presence> presences = presenceMap.get(StringUtils.parseBareAddress(userWithResource).toLowerCase());
        // Looks up the resource part; an unknown user or resource gives an unavailable presence
        // from the full address.
        Presence presence = presences == null ? null : presences.get(StringUtils.parseResource(userWithResource));
        if (presence == null) {
            presence = new Presence(Presence.Type.unavailable);
            presence.setFrom(userWithResource);
        }
        return presence;
    }

    public Iterator<Presence> getPresences(String user) {
        Map<String, Presence> presences = presenceMap.get(StringUtils.parseBareAddress(user).toLowerCase());
        if (presences == null || presences.isEmpty()) {
            // With no stored presence the iterator still yields one unavailable presence.
            return Collections.singletonList(getPresence(user)).iterator();
        }
        return new ArrayList<Presence>(presences.values()).iterator();
    }

    void cleanup() {
        // Entries and groups are kept, so the roster stays readable after the connection ends.
        rosterListeners.clear();
        presenceMap.clear();
    }

    /** A result replaces the roster (or, without items and with the stored version, keeps it); a push changes it. */
    private void rosterPacket(RosterPacket packet) {
        // Only a VersionedRoster carries a version; a plain RosterPacket leaves the held version
        // as it is.
        String packetVersion = packet instanceof C9IMRosterProvider.VersionedRoster
                ? ((C9IMRosterProvider.VersionedRoster) packet).version : null;
        List<String> added = new ArrayList<String>();
        List<String> updated = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        boolean result = packet.getType() == IQ.Type.RESULT;
        // Roster packets from anyone else are ignored without a reply.
        if (!fromOwnServer(packet.getFrom())) {
            return;
        }
        if (packet.getType() == IQ.Type.SET) {
            // A set is a push and is acknowledged with an empty result carrying the same packet
            // id.
            IQ ack = new IQ() {
                public String getChildElementXML() {
                    return null;
                }
            };
            ack.setType(IQ.Type.RESULT);
            ack.setPacketID(packet.getPacketID());
            ack.setTo(packet.getFrom());
            connection.sendPacket(ack);
        } else if (!result) {
            return;
        }
        // Example: with stored version "7" and 12 loaded entries, a result with version "7" and no
        // items is current, so nothing is deleted and the 12 entries stay.
        boolean current = result && packet.getRosterItemCount() == 0 && packetVersion != null
                && packetVersion.equals(version) && !entries.isEmpty();
        if (result && !current) {
            // A full result lists every entry, so each held user missing from it is removed and
            // reported as deleted.
            List<String> gone = new ArrayList<String>(entries.keySet());
            for (RosterPacket.Item item : packet.getRosterItems()) {
                gone.remove(item.getUser().toLowerCase());
            }
            for (String user : gone) {
                removeLocal(user);
                deleted.add(user);
            }
        }
        // For a current result there are no items, so this loop does nothing.
        for (RosterPacket.Item item : packet.getRosterItems()) {
            String user = item.getUser().toLowerCase();
            if (item.getItemType() == RosterPacket.ItemType.remove) {
                if (removeLocal(user) != null) {
                    deleted.add(user);
                }
                continue;
            }
            RosterEntry entry = entries.get(user);
            if (entry == null) {
                entry = new RosterEntry(user, item.getName(), item.getItemType(), item.getItemStatus(), this, connection);
                entries.put(user, entry);
                added.add(user);
            } else {
                entry.updateState(item.getName(), item.getItemType(), item.getItemStatus());
                updated.add(user);
            }
            // The entry's groups are replaced by the item's group list as a whole.
            setGroups(entry, item.getGroupNames());
        }
        if (packetVersion != null) {
            version = packetVersion;
        }
        // Saved after every set or result handled, including an unchanged current result.
        save();
        fire(added, updated, deleted);
        // Listeners get the change lists first; rosterLoaded follows on every result, not only the
        // first.
        if (result) {
            rosterInitialized = true;
            for (RosterListener listener : rosterListeners) {
                listener.rosterLoaded(this);
            }
            synchronized (this) {
                // Wakes threads waiting on this Roster's monitor for the roster to arrive.
                notifyAll();
            }
        }
    }

    /** True when a roster packet names no sender or comes from the user's own account or server. */
    private boolean fromOwnServer(String from) {
        if (from == null) {
            // A roster packet without a sender is taken as coming from the server itself.
            return true;
        }
        String user = connection.getUser();
        // Accepted when the sender's bare address matches the logged-in user's, or the sender
        // equals the service name, ignoring case.
        return (user != null && StringUtils.parseBareAddress(from).equalsIgnoreCase(StringUtils.parseBareAddress(user)))
                || from.equalsIgnoreCase(connection.getServiceName());
    }

    private RosterEntry removeLocal(String user) {
        RosterEntry entry = entries.remove(user);
        if (entry != null) {
            // Clearing the entry's groups also drops any group it leaves empty.
            setGroups(entry, Collections.<String>emptyList());
        }
        return entry;
    }

    private void setGroups(RosterEntry entry, Collection<String> names) {
        // Iterates over a copy because groupNames is cleared and refilled below.
        for (String old : new ArrayList<String>(entry.groupNames)) {
            if (!names.contains(old) && groups.containsKey(old)) {
                RosterGroup group = groups.get(old);
                group.removeEntryLocal(entry);
                if (group.getEntryCount() == 0) {
                    // A group that loses its last entry is dropped from groups.
                    groups.remove(old);
                }
            }
        }
        entry.groupNames.clear();
        entry.groupNames.addAll(names);
        for (String name : names) {
            RosterGroup group = groups.get(name);
            if (group == null) {
                // A group named for the first time is created here.
                groups.put(name, group = new RosterGroup(name, connection));
            }
            group.addEntryLocal(entry);
        }
    }

    private void fire(Collection<String> added, Collection<String> updated, Collection<String> deleted) {
        // Each listener gets only the non-empty lists, in the order added, updated, deleted.
        for (RosterListener listener : rosterListeners) {
            if (!added.isEmpty()) {
                listener.entriesAdded(added);
            }
            if (!updated.isEmpty()) {
                listener.entriesUpdated(updated);
            }
            if (!deleted.isEmpty()) {
                listener.entriesDeleted(deleted);
            }
        }
    }

    /** Keeps each resource's presence; answers a subscription request as the mode says. */
    private void presence(Presence presence) {
        String from = presence.getFrom();
        if (from == null) {
            return;
        }
        String bare = StringUtils.parseBareAddress(from).toLowerCase();
        Presence.Type type = presence.getType();
        // In manual mode the request falls to the type check below and is dropped here, leaving it
        // to other packet listeners.
        if (type == Presence.Type.subscribe && subscriptionMode != SubscriptionMode.manual) {
            Presence answer = new Presence(subscriptionMode == SubscriptionMode.accept_all
                    ? Presence.Type.subscribed : Presence.Type.unsubscribed);
            answer.setTo(presence.getFrom());
            connection.sendPacket(answer);
            return;
        }
        // Other types, such as subscribed or unsubscribe, change no stored presence.
        if (type != Presence.Type.available && type != Presence.Type.unavailable) {
            return;
        }
        Map<String, Presence> presences = presenceMap.get(bare);
        if (presences == null) {
            presenceMap.put(bare, presences = new ConcurrentHashMap<String, Presence>());
        }
        // Each resource keeps its latest available presence; an unavailable one removes it, which
        // can leave an empty map for the user.
        String resource = StringUtils.parseResource(from);
        if (type == Presence.Type.available) {
            presences.put(resource, presence);
        } else {
            presences.remove(resource);
        }
        // Listeners hear every available or unavailable presence, even from users not in the
        // roster.
        for (RosterListener listener : rosterListeners) {
            listener.presenceChanged(presence);
        }
    }

    /** Writes the roster and its version to the table (one row). */
    private void save() {
        if (resolver == null) {
            return;
        }
        try {
            JSONArray entryArray = new JSONArray();
            JSONArray unfiled = new JSONArray();
            for (RosterEntry entry : getEntries()) {
                JSONObject object = new JSONObject();
                object.put("user", entry.getUser());
                object.put("name", entry.getName());
                // The enum's name and the status text are stored so that loadStored can rebuild
                // them with valueOf and fromString.
                object.put("type", entry.getType() == null ? null : entry.getType().name());
                object.put("status", entry.getStatus() == null ? null : entry.getStatus().toString());
                object.put("groups", new JSONArray(entry.groupNames));
                entryArray.put(object);
                if (entry.groupNames.isEmpty()) {
                    unfiled.put(entry.getUser());
                }
            }
            ContentValues values = new ContentValues();
            values.put(COL_ROSTER_VERSION, version);
            // Only group names; membership is rebuilt from each entry's groups on load.
            values.put(COL_GROUPS, new JSONArray(groups.keySet()).toString());
            values.put(COL_ENTRIES, entryArray.toString());
            // loadStored does not read this column; it works out groups from the entries instead.
            values.put(COL_UNFILED_ENTRIES, unfiled.toString());
            // Updates row 1; when no row was updated, the first save inserts it with _id 1.
            if (resolver.update(CONTENT_URI, values, "_id=?", new String[] { "1" }) < 1) {
                values.put("_id", 1);
                resolver.insert(CONTENT_URI, values);
            }
        } catch (Exception e) {
            Log.e(TAG, "could not store the roster", e);
        }
    }

    /** Reads the stored roster and its version; false when there is none. */
    private boolean loadStored() {
        if (resolver == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = resolver.query(CONTENT_URI, null, "_id=?", new String[] { "1" }, null);
            // No cursor or no row means nothing has been stored yet.
            if (cursor == null || !cursor.moveToFirst()) {
                return false;
            }
            // The version is set before the entries are parsed, so a later parse failure leaves it
            // set along with the entries read so far.
            version = cursor.getString(cursor.getColumnIndex(COL_ROSTER_VERSION));
            JSONArray array = new JSONArray(cursor.getString(cursor.getColumnIndex(COL_ENTRIES)));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                String user = object.getString("user");
                RosterEntry entry = new RosterEntry(user, object.optString("name", null),
                        object.isNull("type") ? null : RosterPacket.ItemType.valueOf(object.getString("type")),
                        object.isNull("status") ? null : RosterPacket.ItemStatus.fromString(object.getString("status")),
                        this, connection);
                List<String> names = new ArrayList<String>();
                JSONArray groupArray = object.optJSONArray("groups");
                for (int g = 0; groupArray != null && g < groupArray.length(); g++) {
                    names.add(groupArray.getString(g));
                }
                // Stored entries are added to whatever entries already holds, keyed by the user
                // text as it was saved.
                entries.put(user, entry);
                setGroups(entry, names);
            }
            // Returns true even when the stored entries array is empty.
            return true;
        } catch (Exception e) {
            Log.e(TAG, "could not read the stored roster", e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
