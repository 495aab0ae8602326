package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

/**
 * Told about changes of the roster (the fork's RosterListener): entries added, updated or deleted,
 * a contact's presence, and the whole roster once it is loaded from the server or the database.
 */
public interface RosterListener {

    void entriesAdded(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void presenceChanged(Presence presence);

    void rosterLoaded(Roster roster);
}
