/*
 * Keeps one roster item's state on the client: its address, display name, subscription type and
 * status, and its group names. Only setName talks to the server: it changes the name locally, then
 * sends an IQ set that carries the whole item as toRosterItem builds it. updateState overwrites
 * the same fields locally and sends nothing. Plain equality and hashing use the address alone,
 * while equalsDeep compares every field.
 */
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * One user in the roster (the fork's RosterEntry). A contact is a user whose presence this user
 * receives or has asked for: subscription to or both, or a pending subscription.
 */
public class RosterEntry {

    private final String user;
    private String name;
    private RosterPacket.ItemType type;
    private RosterPacket.ItemStatus status;
    final List<String> groupNames = new ArrayList<String>();
    private final Roster roster;
    private final Connection connection;

    RosterEntry(String user, String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status,
            Roster roster, Connection connection) {
        this.user = user;
        this.name = name;
        this.type = type;
        this.status = status;
        this.roster = roster;
        this.connection = connection;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    /** Renames the entry on the server; the roster push brings the change back. */
    public void setName(String name) {
        // The send is skipped only when a non-null name equals the current one, so setting null
        // always sends, even when the name is already null.
        if (name != null && name.equals(this.name)) {
            return;
        }
        // The field is changed before the packet is built because toRosterItem reads the name back
        // through getName.
        this.name = name;
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        packet.addRosterItem(toRosterItem(this));
        connection.sendPacket(packet);
    }

    /**
     * Overwrites all three fields, nulls included, and sends no packet.
     */
    void updateState(String name, RosterPacket.ItemType type, RosterPacket.ItemStatus status) {
        this.name = name;
        this.type = type;
        this.status = status;
    }

    /**
     * Builds a new list on each call by asking every group of the roster whether it contains this
     * entry; groupNames is not consulted here.
     */
    public Collection<RosterGroup> getGroups() {
        List<RosterGroup> groups = new ArrayList<RosterGroup>();
        for (RosterGroup group : roster.getGroups()) {
            if (group.contains(this)) {
                groups.add(group);
            }
        }
        return groups;
    }

    public RosterPacket.ItemType getType() {
        return type;
    }

    public RosterPacket.ItemStatus getStatus() {
        return status;
    }

    /**
     * Example: type from with status SUBSCRIPTION_PENDING gives true, while type from with no
     * pending status gives false.
     */
    public boolean isContact() {
        return type == RosterPacket.ItemType.both || type == RosterPacket.ItemType.to
                || status == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
    }

    public String toString() {
        return (name != null ? name + ": " : "") + user;
    }

    /**
     * Two entries for the same address count as equal even when their names or groups differ.
     */
    public boolean equals(Object object) {
        return object instanceof RosterEntry && user.equals(((RosterEntry) object).getUser());
    }

    public int hashCode() {
        return user.hashCode();
    }

    public boolean equalsDeep(Object object) {
        if (!(object instanceof RosterEntry)) {
            return false;
        }
        RosterEntry other = (RosterEntry) object;
        // List.equals compares groupNames in order, so the same groups in a different order are
        // not deep-equal.
        return user.equals(other.user) && eq(name, other.name) && type == other.type && status == other.status
                && groupNames.equals(other.groupNames);
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    static RosterPacket.Item toRosterItem(RosterEntry entry) {
        RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
        item.setItemType(entry.getType());
        item.setItemStatus(entry.getStatus());
        // Group names come from the field itself, not from getGroups.
        for (String group : entry.groupNames) {
            item.addGroupName(group);
        }
        return item;
    }
}
