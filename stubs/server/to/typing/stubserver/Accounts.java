package to.typing.stubserver;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users' side of the stand-in chat server: which phone or Facebook id owns which account,
 * every user's profile and settings, rosters with subscriptions, and privacy lists. Installs the
 * handlers of jabber:iq:register, jabber:iq:roster, jabber:iq:privacy, up, us, uc and ufblk
 * (PROTOCOL.md "Accounts, rosters, profiles, blocking").
 */
public class Accounts {

    /** One user's profile fields by element name (u, b, p, pi, rn, …), with its version. */
    static class Profile {
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final Map<String, String> settings = new LinkedHashMap<String, String>();
        String phone;
        String facebookId;
        int version = 1;
    }

    final ChatServer server;
    final Random random = new SecureRandom();
    /** Bare JIDs by COUNTRY:phone and fb:id. */
    final Map<String, String> owners = new ConcurrentHashMap<String, String>();
    final Map<String, Profile> profiles = new ConcurrentHashMap<String, Profile>();
    final RosterHandler rosters;
    final PrivacyHandler privacy;

    Accounts(ChatServer server) {
        this.server = server;
        rosters = new RosterHandler(this);
        privacy = new PrivacyHandler();
    }

    static Accounts install(ChatServer server) {
        Accounts accounts = new Accounts(server);
        server.addIqHandler("jabber:iq:register", new RegisterHandler(accounts));
        server.addIqHandler("jabber:iq:roster", accounts.rosters);
        server.addIqHandler("jabber:iq:privacy", accounts.privacy);
        server.addIqHandler("up", new ProfileHandler(accounts));
        server.addIqHandler("us", new SettingsHandler(accounts));
        server.addIqHandler("uc", new ContactListHandler(accounts));
        server.addIqHandler("ufblk", new FacebookLikesHandler());
        return accounts;
    }

    Profile profile(String bareJid) {
        return profiles.computeIfAbsent(bareJid.toLowerCase(), jid -> new Profile());
    }

    String randomString(String alphabet, int length) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) {
            out.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return out.toString();
    }

    static IqHandler.IqError error(int code, String type, String condition) {
        return new IqHandler.IqError(code, type, condition);
    }
}
