package to.typing.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 24-hour statuses (namespace svq) and their likes and comments (svqx), one store shared by all
 * users: a status posted by one user is listed for the others, a like or comment changes the counts
 * and versions everyone sees. Times are in seconds. See PROTOCOL.md, "Statuses, memories,
 * favourites and storage".
 */
public class StatusIqs {

    static class Comment {
        long id;
        String jid;
        long createdAt;
        String text;
        boolean deleted;
    }

    static class Status {
        long id;
        String jid;
        String message;
        int ttl;
        long createdAt;
        boolean deleted;
        int commentsVersion;
        int likesVersion;
        final List<Comment> comments = new ArrayList<Comment>();
        /** Liker's bare jid → [time, 1 liked / 0 unliked]. */
        final Map<String, long[]> likes = new LinkedHashMap<String, long[]>();

        /** A status lives 24 hours; its ttl is the viewing time the poster chose, kept as sent. */
        boolean expired(long now) {
            return createdAt + 24 * 3600L < now;
        }

        int likeCount() {
            int count = 0;
            for (long[] like : likes.values()) {
                count += like[1];
            }
            return count;
        }
    }

    private final List<Status> statuses = new ArrayList<Status>();
    /** Process-wide, as a real server's ids outlive a restart; a client's store keys on them. */
    private static long nextStatusId = 1;
    private long nextCommentId = 1;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    public void register(ChatServer server) {
        server.addIqHandler("svq", new IqHandler() {
            public Node handle(Session session, Node iq) throws IqError {
                return statuses(session, iq);
            }
        });
        server.addIqHandler("svqx", new IqHandler() {
            public Node handle(Session session, Node iq) throws IqError {
                return extraInfo(session, iq);
            }
        });
    }

    private Status find(String id) throws IqHandler.IqError {
        try {
            long statusId = Long.parseLong(id.trim());
            for (Status status : statuses) {
                if (status.id == statusId && !status.deleted) {
                    return status;
                }
            }
        } catch (RuntimeException e) {
            throw new IqHandler.IqError(400, "modify", "bad-request");
        }
        throw new IqHandler.IqError(404, "cancel", "item-not-found");
    }

    synchronized Node statuses(Session session, Node iq) throws IqHandler.IqError {
        if (session.jid == null) {
            throw new IqHandler.IqError(401, "auth", "not-authorized");
        }
        Node query = iq.childIn("svq");
        Node answer = new Node("query", "svq");
        if ("get".equals(iq.attr("type"))) {
            String user = query.childText("j");
            long after = query.childText("lsi") == null ? 0 : Long.parseLong(query.childText("lsi").trim());
            for (Status status : statuses) {
                if (user != null && !status.jid.equals(user) && !status.jid.startsWith(user + "@")) {
                    continue;
                }
                Node st = new Node("st", "svq").attr("si", Long.toString(status.id)).attr("j", status.jid);
                if (status.deleted || status.expired(now())) {
                    answer.add(st.attr("sd", "1"));
                } else if (status.id > after || status.commentsVersion + status.likesVersion > 0) {
                    // Past lsi too once liked or commented: the client's stored versions may lag.
                    st.add(new Node("m", "svq").text(status.message))
                            .add(new Node("ttl", "svq").text(Integer.toString(status.ttl)))
                            .add(new Node("c", "svq").text(Long.toString(status.createdAt)))
                            .add(new Node("scc", "svq").text(Integer.toString(visibleComments(status))))
                            .add(new Node("scv", "svq").text(Integer.toString(status.commentsVersion)))
                            .add(new Node("slc", "svq").text(Integer.toString(status.likeCount())))
                            .add(new Node("slv", "svq").text(Integer.toString(status.likesVersion)));
                    long[] mine = status.likes.get(session.jid);
                    st.add(new Node("slbm", "svq").text(mine == null ? "0" : Long.toString(mine[1])));
                    answer.add(st);
                }
            }
            return answer;
        }
        if (query.childText("d") != null) {
            Status status = find(query.childText("d"));
            if (!status.jid.equals(session.jid)) {
                throw new IqHandler.IqError(403, "auth", "forbidden");
            }
            status.deleted = true;
            return answer;
        }
        if (query.childText("m") == null) {
            throw new IqHandler.IqError(400, "modify", "bad-request");
        }
        Status status = new Status();
        status.id = nextStatusId++;
        status.jid = session.jid;
        status.message = query.childText("m");
        String ttl = query.childText("ttl");
        status.ttl = ttl == null ? 0 : Integer.parseInt(ttl.trim());
        status.createdAt = now();
        statuses.add(status);
        return answer.add(new Node("si", "svq").text(Long.toString(status.id)))
                .add(new Node("c", "svq").text(Long.toString(status.createdAt)));
    }

    private static int visibleComments(Status status) {
        int count = 0;
        for (Comment comment : status.comments) {
            count += comment.deleted ? 0 : 1;
        }
        return count;
    }

    synchronized Node extraInfo(Session session, Node iq) throws IqHandler.IqError {
        if (session.jid == null) {
            throw new IqHandler.IqError(401, "auth", "not-authorized");
        }
        Node query = iq.childIn("svqx");
        Node answer = new Node("query", "svqx");
        if ("get".equals(iq.attr("type"))) {
            Status status = find(query.childText("si") == null ? "" : query.childText("si"));
            Node comments = new Node("cl", "svqx").attr("v", Integer.toString(status.commentsVersion));
            for (Comment comment : status.comments) {
                Node ci = new Node("ci", "svqx").attr("cu", Long.toString(comment.id)).attr("cj", comment.jid)
                        .attr("clc", Long.toString(comment.createdAt)).text(comment.text);
                comments.add(comment.deleted ? ci.attr("cd", "1") : ci);
            }
            Node likes = new Node("ll", "svqx").attr("v", Integer.toString(status.likesVersion));
            for (Map.Entry<String, long[]> like : status.likes.entrySet()) {
                likes.add(new Node("li", "svqx").attr("lj", like.getKey()).attr("llc", Long.toString(like.getValue()[0]))
                        .attr("llk", Long.toString(like.getValue()[1])));
            }
            return answer.add(comments).add(likes);
        }
        for (Node item : query.children) {
            Status status = find(item.attr("si") == null ? "" : item.attr("si"));
            long time = now();
            if (item.name.equals("ca")) {
                Comment comment = new Comment();
                comment.id = nextCommentId++;
                comment.jid = session.jid;
                comment.createdAt = time;
                comment.text = item.text;
                status.comments.add(comment);
                answer.add(new Node("cu", "svqx").text(Long.toString(comment.id)))
                        .add(new Node("ov", "svqx").text(Integer.toString(status.commentsVersion++)))
                        .add(new Node("nv", "svqx").text(Integer.toString(status.commentsVersion)))
                        .add(new Node("clc", "svqx").text(Long.toString(time)));
            } else if (item.name.equals("la")) {
                status.likes.remove(session.jid);
                status.likes.put(session.jid, new long[] {time, "1".equals(item.attr("llk")) ? 1 : 0});
                answer.add(new Node("ov", "svqx").text(Integer.toString(status.likesVersion++)))
                        .add(new Node("nv", "svqx").text(Integer.toString(status.likesVersion)))
                        .add(new Node("llc", "svqx").text(Long.toString(time)));
            }
        }
        return answer;
    }
}
