package to.typing.stubserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Arrays;

/**
 * Memories (namespace mem), kept per user: add (u, p, t, ou, du, txt, s, e), remove (r: ids with
 * commas) and list those after an id (i). The answer to an add holds the stored memory.
 */
public class MemoriesIq implements IqHandler {

    private static final String[] FIELDS = {"u", "p", "t", "ou", "du", "txt", "s", "e"};
    /** Each memory as it is answered: an m element with i, d (seconds) and the fields sent. */
    private final List<Node> memories = new ArrayList<Node>();
    private final List<String> owners = new ArrayList<String>();
    private long nextId = 1;

    public synchronized Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw new IqError(401, "auth", "not-authorized");
        }
        Node query = iq.childIn("mem");
        Node answer = new Node("query", "mem");
        if ("get".equals(iq.attr("type"))) {
            long after = query.childText("i") == null ? 0 : Long.parseLong(query.childText("i").trim());
            for (int n = 0; n < memories.size(); n++) {
                if (owners.get(n).equals(session.jid) && Long.parseLong(memories.get(n).childText("i")) > after) {
                    answer.add(memories.get(n).copy());
                }
            }
            return answer;
        }
        if (query.childText("r") != null) {
            List<String> ids = Arrays.asList(query.childText("r").split(","));
            Iterator<String> owner = owners.iterator();
            for (Iterator<Node> memory = memories.iterator(); memory.hasNext();) {
                boolean mine = owner.next().equals(session.jid);
                if (ids.contains(memory.next().childText("i")) && mine) {
                    memory.remove();
                    owner.remove();
                }
            }
            return answer;
        }
        if (query.childText("u") == null || query.childText("t") == null) {
            throw new IqError(400, "modify", "bad-request");
        }
        Node memory = new Node("m", "mem").add(new Node("i", "mem").text(Long.toString(nextId++)))
                .add(new Node("d", "mem").text(Long.toString(System.currentTimeMillis() / 1000)));
        for (String field : FIELDS) {
            if (query.childText(field) != null) {
                memory.add(new Node(field, "mem").text(query.childText(field)));
            }
        }
        memories.add(memory);
        owners.add(session.jid);
        return answer.add(memory.copy());
    }
}
