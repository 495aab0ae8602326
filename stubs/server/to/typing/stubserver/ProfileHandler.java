package to.typing.stubserver;

/**
 * Profiles (namespace up). A get lists users as us elements (j = the user part, v = the version
 * the client has) and is answered with the profiles whose version differs, each a us element
 * (j = bare JID, v = version) with its fields and phone (n). A set stores the fields it carries,
 * moves the user's version on and is answered with the user's new profile. The query's v is the
 * asking user's own profile version.
 */
class ProfileHandler implements IqHandler {

    static final String NS = "up";
    static final String[] ORDER = { "u", "fbid", "b", "p", "pi", "rn", "c", "g", "bd", "m", "a", "t", "pc", "hi", "hv" };

    private final Accounts accounts;

    ProfileHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        Node query = iq.children.get(0);
        Node answer = new Node("query", NS);
        Accounts.Profile own = accounts.profile(session.jid);
        if ("set".equals(iq.attr("type"))) {
            synchronized (own) {
                for (Node field : query.children) {
                    own.fields.put(field.name, field.text);
                }
                own.version++;
            }
            answer.add(user(session.jid, own));
        } else {
            String domain = iq.attr("to") != null && !iq.attr("to").contains("@") ? iq.attr("to") : session.domain;
            Node list = query.child("ul", null);
            for (Node asked : list == null ? new java.util.ArrayList<Node>() : list.children) {
                String jid = (asked.attr("j") + "@" + domain).toLowerCase();
                Accounts.Profile profile = accounts.server.password(jid) == null ? null : accounts.profile(jid);
                if (profile != null && !String.valueOf(profile.version).equals(asked.attr("v"))) {
                    answer.add(user(jid, profile));
                }
            }
        }
        return answer.attr("v", String.valueOf(own.version));
    }

    private static Node user(String jid, Accounts.Profile profile) {
        synchronized (profile) {
            Node us = new Node("us", null).attr("j", jid).attr("v", String.valueOf(profile.version));
            for (String name : ORDER) {
                String value = profile.fields.get(name);
                if (value != null) {
                    us.add(new Node(name, null).text(value));
                }
                if (name.equals("t") && profile.phone != null) {
                    us.add(new Node("n", null).text(profile.phone));
                }
            }
            return us;
        }
    }
}
