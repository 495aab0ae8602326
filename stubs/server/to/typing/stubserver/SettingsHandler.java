package to.typing.stubserver;

/**
 * Notification settings and the push token (namespace us). A set stores each element it carries
 * (t = push token, S sound, i notify, s sound on, p preview, v vibrate, n, c autocorrect, T text
 * size, m); a get, and the answer to a set, list what is stored.
 */
class SettingsHandler implements IqHandler {

    private final Accounts accounts;

    SettingsHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public Node handle(Session session, Node iq) throws IqError {
        if (session.jid == null) {
            throw Accounts.error(401, "auth", "not-authorized");
        }
        Accounts.Profile profile = accounts.profile(session.jid);
        Node answer = new Node("query", "us");
        synchronized (profile) {
            if ("set".equals(iq.attr("type"))) {
                for (Node setting : iq.children.get(0).children) {
                    profile.settings.put(setting.name, setting.text);
                }
            }
            for (java.util.Map.Entry<String, String> setting : profile.settings.entrySet()) {
                answer.add(new Node(setting.getKey(), null).text(setting.getValue()));
            }
        }
        return answer;
    }
}
