package to.typing.stubserver;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Facebook likes (namespace ufblk): the set's fblk lists pages liked since the last sync and fbulk
 * those no longer liked, each as [id1,id2]; the user's likes are kept. The answer is an empty query.
 */
class FacebookLikesHandler implements IqHandler {

    final java.util.Map<String, Set<String>> likes = new ConcurrentHashMap<String, Set<String>>();

    public Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        Node query = iq.children.get(0);
        Set<String> mine = likes.computeIfAbsent(session.jid, jid -> ConcurrentHashMap.newKeySet());
        mine.addAll(ids(query.childText("fblk")));
        mine.removeAll(ids(query.childText("fbulk")));
        return new Node("query", "ufblk");
    }

    private static java.util.List<String> ids(String list) {
        java.util.List<String> ids = new java.util.ArrayList<String>();
        for (String id : (list == null ? "" : list.replace("[", "").replace("]", "")).split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }
}
