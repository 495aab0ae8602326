package to.typing.stubserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Favourites and top-rated lists of Bing images (bf, bt) or YouTube videos (yf, yt). Each user
 * keeps an ordered favourites list (positions from 1) changed by add (f), switch (s) and delete (d)
 * operations, readable by any user (u names the owner). Top rated (positions from 0) lists the
 * items most favourited by all users, then the rows of bing.tsv or youtube.tsv.
 */
public class FavouritesIqs {

    private final boolean videos;
    private final String favNs;
    private final String topNs;
    private final ChatServer server;
    /** Owner → favourites in order; each is the content of an f element (i and t, or v, t, h, l). */
    private final Map<String, List<Node>> favourites = new HashMap<String, List<Node>>();
    private final Map<String, Integer> versions = new HashMap<String, Integer>();

    /** @param videos true for YouTube (yf, yt), false for Bing (bf, bt) */
    public FavouritesIqs(ChatServer server, boolean videos) {
        this.server = server;
        this.videos = videos;
        favNs = videos ? "yf" : "bf";
        topNs = videos ? "yt" : "bt";
    }

    public void register() {
        server.addIqHandler(favNs, new IqHandler() {
            public Node handle(Session session, Node iq) throws IqError {
                return favourites(session, iq);
            }
        });
        server.addIqHandler(topNs, new IqHandler() {
            public Node handle(Session session, Node iq) throws IqError {
                return topRated(session, iq);
            }
        });
    }

    /** The item an f or topRated element's content stands for: the image URL or the video id. */
    private String key(List<Node> item) {
        Node main = item.get(0);
        return videos ? main.attr("i") : main.text;
    }

    private static int number(Node query, String name, int otherwise) {
        String text = query.childText(name);
        return text == null ? otherwise : Integer.parseInt(text.trim());
    }

    synchronized Node favourites(Session session, Node iq) throws IqHandler.IqError {
        if (session.jid == null) {
            throw new IqHandler.IqError(401, "auth", "not-authorized");
        }
        Node query = iq.childIn(favNs);
        if ("get".equals(iq.attr("type"))) {
            String user = query.childText("u");
            String owner = user == null ? session.jid : (user.contains("@") ? user : user + "@" + session.domain).toLowerCase();
            List<Node> list = list(owner);
            int total = list.size();
            int index = number(query, "index", 1);
            int count = number(query, "count", total);
            int first = "1".equals(query.childText("reverse")) ? total - index - count + 2 : index;
            Node answer = new Node("query", favNs).attr("v", version(owner)).attr("c", Integer.toString(total));
            for (int o = Math.max(1, first); o < first + count && o <= total; o++) {
                Node f = new Node("f", favNs).attr("o", Integer.toString(o));
                f.children.addAll(list.get(o - 1).copy().children);
                answer.add(f);
            }
            return answer;
        }
        List<Node> list = list(session.jid);
        for (Node op : query.children) {
            int o = Integer.parseInt(op.attr("o"));
            if (op.name.equals("f")) {
                Node item = new Node("f", favNs);
                item.children.addAll(op.copy().children);
                list.add(o >= 1 && o <= list.size() ? o - 1 : list.size(), item);
            } else if (op.name.equals("s") && o >= 1 && o <= list.size()) {
                int n = Math.max(1, Math.min(list.size(), Integer.parseInt(op.attr("n"))));
                list.add(n - 1, list.remove(o - 1));
            } else if (op.name.equals("d") && o >= 1 && o <= list.size()) {
                list.remove(o - 1);
            }
        }
        versions.put(session.jid, versions.containsKey(session.jid) ? versions.get(session.jid) + 1 : 1);
        return new Node("query", favNs).attr("v", version(session.jid)).attr("c", Integer.toString(list.size()));
    }

    private List<Node> list(String owner) {
        List<Node> list = favourites.get(owner);
        if (list == null) {
            favourites.put(owner, list = new ArrayList<Node>());
        }
        return list;
    }

    private String version(String owner) {
        return versions.containsKey(owner) ? Integer.toString(versions.get(owner)) : "0";
    }

    synchronized Node topRated(Session session, Node iq) throws IqHandler.IqError {
        if (session.jid == null) {
            throw new IqHandler.IqError(401, "auth", "not-authorized");
        }
        // Most favourited first (ties: first favourited first), then the data file's rows.
        final Map<String, Node> items = new LinkedHashMap<String, Node>();
        final Map<String, Integer> counts = new HashMap<String, Integer>();
        for (List<Node> list : favourites.values()) {
            for (Node item : list) {
                String key = key(item.children);
                counts.put(key, counts.containsKey(key) ? counts.get(key) + 1 : 1);
                if (!items.containsKey(key)) {
                    items.put(key, item);
                }
            }
        }
        List<String> ranked = new ArrayList<String>(items.keySet());
        ranked.sort((a, b) -> counts.get(b) - counts.get(a));
        try {
            for (Node item : dataRows()) {
                String key = key(item.children);
                if (!items.containsKey(key)) {
                    items.put(key, item);
                    ranked.add(key);
                }
            }
        } catch (IOException e) {
            throw new IqHandler.IqError(500, "wait", "internal-server-error");
        }
        Node query = iq.childIn(topNs);
        int index = number(query, "index", 0);
        int count = number(query, "count", ranked.size());
        Node answer = new Node("query", topNs).attr("v", Integer.toString(ranked.hashCode()))
                .attr("c", Integer.toString(ranked.size()));
        for (int o = Math.max(0, index); o < index + count && o < ranked.size(); o++) {
            Node top = new Node("topRated", topNs).attr("o", Integer.toString(o));
            top.children.addAll(items.get(ranked.get(o)).copy().children);
            answer.add(top);
        }
        return answer;
    }

    /** The data file's rows as favourite contents, with addresses on the HTTP stand-in. */
    private List<Node> dataRows() throws IOException {
        List<Node> rows = new ArrayList<Node>();
        WebStandIn web = server.web();
        if (web == null) {
            return rows;
        }
        String base = "http://127.0.0.1:" + web.getPort();
        for (String[] row : web.rows(videos ? "youtube.tsv" : "bing.tsv")) {
            Node item = new Node("f", favNs);
            if (videos) {
                if (row[1].equals("intro")) {
                    continue;
                }
                item.add(new Node("v", topNs).attr("i", row[0]).attr("T", row[6]).attr("s", row[7]).attr("a", row[5])
                        .attr("V", row[3]).attr("d", row[2]).attr("r", row[4]).text(base + "/static/video/" + row[0] + ".mp4"))
                        .add(new Node("t", topNs).text(base + "/static/youtube/vi/" + row[0] + "/default.jpg"))
                        .add(new Node("h", topNs).text(base + "/static/youtube/vi/" + row[0] + "/hqdefault.jpg"))
                        .add(new Node("l", topNs).text(base + "/youtube/feeds/api/videos/" + row[0] + "/related?v=2"));
            } else {
                int width = Integer.parseInt(row[1]), height = Integer.parseInt(row[2]);
                int scale = Math.max(width, height);
                String name = "bing/" + row[0] + "-" + width + "x" + height + ".png";
                item.add(new Node("i", topNs).attr("s", Integer.toString(WebStandIn.image(name, width, height, "png").length))
                        .attr("w", row[1]).attr("h", row[2]).text(base + "/static/" + name))
                        .add(new Node("t", topNs).text(base + "/static/bing/" + row[0] + "-" + width * 160 / scale + "x"
                                + height * 160 / scale + ".png"));
            }
            rows.add(item);
        }
        return rows;
    }
}
