package to.typing.stubserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * jabber:iq:register set: creates or recovers the account of a phone (country, phone, code: the
 * code WebStandIn sent by "SMS") or of a Facebook user (fbid, fbtoken: the token the register
 * endpoint saw). A phone or Facebook id always has the same account; each success gives it a new
 * password. Wrong codes: 401; after three in a row for one phone: 406; recovering an account that
 * does not exist: 404.
 */
class RegisterHandler implements IqHandler {

    static final int MAX_WRONG = 3;
    private final Accounts accounts;
    private final Map<String, Integer> wrong = new ConcurrentHashMap<String, Integer>();

    RegisterHandler(Accounts accounts) {
        this.accounts = accounts;
    }

    public Node handle(Session session, Node iq) throws IqError {
        Node query = iq.children.get(0);
        WebStandIn web = accounts.server.web();
        if (!"set".equals(iq.attr("type")) || web == null) {
            throw Accounts.error(405, "cancel", "not-allowed");
        }
        boolean recover = "1".equals(query.childText("recover"));
        String key;
        boolean right;
        String fbId = query.childText("fbid");
        if (fbId != null) {
            key = "fb:" + fbId;
            right = web.checkFacebook(fbId, query.childText("fbtoken"));
        } else {
            String country = query.childText("country");
            String phone = query.childText("phone");
            if (country == null || phone == null) {
                throw Accounts.error(400, "modify", "bad-request");
            }
            key = country.toUpperCase() + ":" + phone;
            if (wrong.getOrDefault(key, 0) >= MAX_WRONG) {
                throw Accounts.error(406, "modify", "not-acceptable");
            }
            right = web.checkCode(country, phone, query.childText("code"));
        }
        if (!right) {
            wrong.merge(key, 1, Integer::sum);
            throw Accounts.error(401, "auth", "not-authorized");
        }
        wrong.remove(key);
        String jid = accounts.owners.get(key);
        if (jid == null && recover) {
            throw Accounts.error(404, "cancel", "item-not-found");
        }
        if (jid == null) {
            jid = accounts.randomString("abcdefghijklmnopqrstuvwxyz0123456789", 10) + "@" + session.domain;
            accounts.owners.put(key, jid);
            Accounts.Profile profile = accounts.profile(jid);
            if (fbId != null) {
                profile.facebookId = fbId;
                profile.fields.put("fbid", fbId);
            } else {
                profile.phone = key.substring(key.indexOf(':') + 1);
            }
        }
        String password = accounts.randomString("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789", 16);
        accounts.server.addAccount(jid, password);
        return new Node("query", "jabber:iq:register")
                .add(new Node("username", null).text(jid.substring(0, jid.indexOf('@'))))
                .add(new Node("password", null).text(password))
                .add(new Node("domain", null).text(jid.substring(jid.indexOf('@') + 1)));
    }
}
