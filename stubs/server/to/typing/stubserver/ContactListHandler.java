package to.typing.stubserver;

/**
 * Contact sync (namespace uc). The set names phone numbers (p, calling code and number) and
 * Facebook ids (cfb) added (a) and removed (r) on the phone. The answer sorts the added ones into
 * non-users (nu), users not in the asker's roster (nru) and users in it (ru); a user is
 * {@code <u><p/><j/></u>} or {@code <cfbu><cfb/><j/></cfbu>}. Removed ones that are users come back
 * in nru or ru with {@code <d>1</d>}.
 */
class ContactListHandler implements IqHandler {

    private final Accounts accounts;

    ContactListHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        Node contacts = iq.children.get(0).child("c", null);
        Node nonUsers = new Node("nu", null);
        Node notInRoster = new Node("nru", null);
        Node inRoster = new Node("ru", null);
        for (String section : new String[] { "a", "r" }) {
            Node part = contacts == null ? null : contacts.child(section, null);
            for (Node contact : part == null ? new java.util.ArrayList<Node>() : part.children) {
                String jid = owner(contact);
                if (jid == null) {
                    if (section.equals("a")) {
                        nonUsers.add(new Node(contact.name, null).text(contact.text));
                    }
                    continue;
                }
                Node user = new Node(contact.name.equals("cfb") ? "cfbu" : "u", null)
                        .add(new Node(contact.name, null).text(contact.text)).add(new Node("j", null).text(jid));
                if (section.equals("r")) {
                    user.add(new Node("d", null).text("1"));
                }
                (accounts.rosters.has(session.jid, jid) ? inRoster : notInRoster).add(user);
            }
        }
        return new Node("query", "uc").add(nonUsers).add(notInRoster).add(inRoster);
    }

    private String owner(Node contact) {
        for (java.util.Map.Entry<String, Accounts.Profile> profile : accounts.profiles.entrySet()) {
            if (contact.name.equals("p") ? contact.text.equals(profile.getValue().phone)
                    : contact.text.equals(profile.getValue().facebookId)) {
                return profile.getKey();
            }
        }
        return null;
    }
}
