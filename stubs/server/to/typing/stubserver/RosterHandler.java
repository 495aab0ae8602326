package to.typing.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rosters with versions and presence subscriptions (RFC 6121 in small). A get naming the current
 * version (ver) is answered with no items; otherwise the whole roster and its version. A set adds,
 * renames or removes (subscription="remove") an item. Subscription presences change both users'
 * items; every change is pushed to the owner (an iq set with the new version). A user's presence
 * goes only to users whose item for them has subscription to or both. Results and pushes wrap
 * the query in an iq element (see wrap).
 */
class RosterHandler implements IqHandler {

    static final String NS = "jabber:iq:roster";

    static class Item {
        String name;
        boolean to;
        boolean from;
        boolean ask;
        final List<String> groups = new ArrayList<String>();

        String subscription() {
            return to && from ? "both" : to ? "to" : from ? "from" : "none";
        }
    }

    static class UserRoster {
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        int version;
    }

    private final Accounts accounts;
    private final Map<String, UserRoster> rosters = new ConcurrentHashMap<String, UserRoster>();
    private int pushes;

    RosterHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    private UserRoster roster(String owner) {
        return rosters.computeIfAbsent(owner, o -> new UserRoster());
    }

    public synchronized Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        UserRoster roster = roster(session.jid);
        Node query = iq.children.get(0);
        if ("get".equals(iq.attr("type"))) {
            Node answer = new Node("query", NS).attr("ver", String.valueOf(roster.version));
            if (!String.valueOf(roster.version).equals(query.attr("ver"))) {
                for (Map.Entry<String, Item> item : roster.items.entrySet()) {
                    answer.add(itemNode(item.getKey(), item.getValue()));
                }
            }
            return wrap(answer);
        }
        Node itemNode = query.child("item", null);
        String contact = itemNode == null ? null : ChatServer.bare(itemNode.attr("jid"));
        if (contact == null || contact.equals(session.jid)) {
            throw Accounts.error(400, "modify", "bad-request");
        }
        if ("remove".equals(itemNode.attr("subscription"))) {
            Item old = roster.items.get(contact);
            if (old == null) {
                throw Accounts.error(404, "cancel", "item-not-found");
            }
            if (old.from) {
                change(contact, session.jid, item -> item.to = false);
            }
            roster.items.remove(contact);
            push(session.jid, contact, null);
        } else {
            Item item = roster.items.computeIfAbsent(contact, c -> new Item());
            item.name = itemNode.attr("name");
            item.groups.clear();
            for (Node group : itemNode.children) {
                if (group.name.equals("group")) {
                    item.groups.add(group.text);
                }
            }
            push(session.jid, contact, item);
        }
        return null;
    }

    /** Handles subscribe, subscribed, unsubscribe and unsubscribed from this session and passes them on. */
    synchronized void subscription(Session session, Node presence) {
        String type = presence.attr("type");
        String other = ChatServer.bare(presence.attr("to"));
        if (other == null || other.equals(session.jid)) {
            return;
        }
        String me = session.jid;
        if (type.equals("subscribe")) {
            change(me, other, item -> item.ask = true);
        } else if (type.equals("subscribed")) {
            change(me, other, item -> item.from = true);
            change(other, me, item -> {
                item.to = true;
                item.ask = false;
            });
        } else if (type.equals("unsubscribe")) {
            change(me, other, item -> {
                item.to = false;
                item.ask = false;
            });
            change(other, me, item -> item.from = false);
        } else if (type.equals("unsubscribed")) {
            change(me, other, item -> item.from = false);
            change(other, me, item -> {
                item.to = false;
                item.ask = false;
            });
        }
        presence.attr("from", me);
        accounts.server.route(presence, true);
        if (type.equals("subscribed") && session.available) {
            accounts.server.route(new Node("presence", "jabber:client").attr("from", session.fullJid()).attr("to", other), false);
        }
    }

    interface Change {
        void apply(Item item);
    }

    private void change(String owner, String contact, Change change) {
        Item item = roster(owner).items.computeIfAbsent(contact, c -> new Item());
        change.apply(item);
        push(owner, contact, item);
    }

    /** A new version, pushed to the owner if logged in; item null means removed. */
    private void push(String owner, String contact, Item item) {
        UserRoster roster = roster(owner);
        roster.version++;
        Session session = accounts.server.session(owner);
        if (session != null) {
            Node node = item == null ? new Node("item", null).attr("jid", contact).attr("subscription", "remove")
                    : itemNode(contact, item);
            session.send(new Node("iq", "jabber:client").attr("type", "set").attr("id", "push" + (++pushes))
                    .attr("to", session.fullJid())
                    .add(wrap(new Node("query", NS).attr("ver", String.valueOf(roster.version)).add(node))));
        }
    }

    /**
     * Roster results and pushes travel inside an inner iq element (jabber:client), which the app
     * parses with its C9IMRosterProvider, version included (Smack reads a bare roster query itself
     * and drops the version).
     */
    private static Node wrap(Node query) {
        return new Node("iq", "jabber:client").add(query);
    }

    private static Node itemNode(String contact, Item item) {
        Node node = new Node("item", null).attr("jid", contact).attr("name", item.name)
                .attr("subscription", item.subscription()).attr("ask", item.ask ? "subscribe" : null);
        for (String group : item.groups) {
            node.add(new Node("group", null).text(group));
        }
        return node;
    }

    /** Whether owner's roster has an item for contact. */
    synchronized boolean has(String owner, String contact) {
        UserRoster roster = rosters.get(owner);
        return roster != null && roster.items.containsKey(contact);
    }

    /** Whether observer receives subject's presence (observer's item: to or both). */
    synchronized boolean sees(String observer, String subject) {
        UserRoster roster = rosters.get(observer);
        Item item = roster == null ? null : roster.items.get(subject);
        return item != null && item.to;
    }

    /** Sends the user the presence of each logged-in, available user they see. */
    synchronized void probe(Session session) {
        UserRoster roster = rosters.get(session.jid);
        if (roster == null) {
            return;
        }
        for (Map.Entry<String, Item> item : roster.items.entrySet()) {
            Session other = accounts.server.session(item.getKey());
            if (item.getValue().to && other != null && other.available) {
                session.send(new Node("presence", "jabber:client").attr("from", other.fullJid()).attr("to", session.fullJid()));
            }
        }
    }
}
