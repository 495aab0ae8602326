package to.typing.stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Privacy lists (XEP-0016) with a version per user (attribute ver). A get answers the named list
 * (empty when there is none) with the current version; a set replaces the lists it carries (an
 * empty list deletes it) and answers the new version. The first item, by order, that matches a
 * sender decides whether a stanza of that kind reaches the user.
 */
class PrivacyHandler implements IqHandler {

    static final String NS = "jabber:iq:privacy";

    static class Lists {
        final Map<String, List<Node>> lists = new LinkedHashMap<String, List<Node>>();
        int version;
    }

    private final Map<String, Lists> users = new ConcurrentHashMap<String, Lists>();

    public synchronized Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        Lists lists = users.computeIfAbsent(session.jid, jid -> new Lists());
        Node query = iq.children.get(0);
        Node answer = new Node("query", NS);
        if ("set".equals(iq.attr("type"))) {
            for (Node list : query.children) {
                if (!list.name.equals("list")) {
                    continue;
                }
                List<Node> items = new ArrayList<Node>();
                for (Node item : list.children) {
                    if (item.name.equals("item")) {
                        items.add(item.copy());
                    }
                }
                items.sort(Comparator.comparingInt(PrivacyHandler::order));
                if (items.isEmpty()) {
                    lists.lists.remove(list.attr("name"));
                } else {
                    lists.lists.put(list.attr("name"), items);
                }
            }
            lists.version++;
        } else {
            for (Node list : query.children) {
                if (list.name.equals("list")) {
                    Node out = new Node("list", null).attr("name", list.attr("name"));
                    for (Node item : lists.lists.getOrDefault(list.attr("name"), new ArrayList<Node>())) {
                        out.add(item.copy());
                    }
                    answer.add(out);
                }
            }
        }
        return answer.attr("ver", String.valueOf(lists.version));
    }

    private static int order(Node item) {
        try {
            return Integer.parseInt(item.attr("order"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Whether owner's lists keep a stanza of this kind (message, iq, presence-in) from sender
     * away: the first matching jid item, or item for everyone, in any list decides.
     */
    synchronized boolean blocks(String owner, String sender, String kind) {
        Lists lists = owner == null ? null : users.get(owner);
        if (lists == null || sender == null) {
            return false;
        }
        for (List<Node> items : lists.lists.values()) {
            for (Node item : items) {
                String type = item.attr("type");
                boolean matches = type == null || ("jid".equals(type) && sender.equalsIgnoreCase(item.attr("value")));
                if (matches && (item.children.isEmpty() || item.child(kind, null) != null)) {
                    return "deny".equals(item.attr("action"));
                }
            }
        }
        return false;
    }
}
