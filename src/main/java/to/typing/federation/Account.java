package to.typing.federation;

public class Account {

    private static String TEAM_APP_USERNAME = "3";

    public static String DUMMY_USERNAME = "me";
    public static String DUMMY_JID = DUMMY_USERNAME + "@dummy";
    public static String DUMMY_SERVICE = "dummy";

    /**
     * Dummy account for un-registered users, before we ask for federation
     * @return dummy account
     */
    public static Account dummyAccount() {
        // Only username and service name are set, so getJid gives "me@dummy", which equals
        // DUMMY_JID.
        Account account = new Account();
        account.username = DUMMY_USERNAME;
        account.service_name = DUMMY_SERVICE;
        return account;
    }

    /**
     * JID "username@service_name"
     */
    public String username;

    public String service_name;

    public String password;
    public String cloudId;
    public String host;

    public String gcm_token;

    public String countryIso3166;

    /**
     * Resource - like device ID that is suffixed with @service_name
     */
    public String resource;

    /**
     * @return the complete XMPP JID "username@service_name"
     */
    public String getJid() {
        // Null unless both parts are set.
        return username != null && service_name != null ? username + "@" + service_name : null;
    }

    public String getTeamJid() {
        // Same domain as the account, with the fixed team username in front.
        return service_name != null ? TEAM_APP_USERNAME + "@" + service_name : null;
    }

    /**
     * @return is this a dummy user
     */
    public boolean isDummy() {
        // username must be non-null here; the comparison ignores case.
        return username.equalsIgnoreCase(DUMMY_USERNAME);
    }

    public static boolean isDummy(String jid) {
        // jid must be non-null. Only the full "me@dummy" form matches, with case ignored.
        return jid.equalsIgnoreCase(DUMMY_JID);
    }
}
