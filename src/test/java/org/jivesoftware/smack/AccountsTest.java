package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.providers.C9IMRosterProvider;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.WebStandIn;

/**
 * Accounts by SMS code, the roster with subscriptions, and blocking, through the fork's
 * AccountManager, Roster and Privacy against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * Every JID, account service name and ConnectionConfiguration uses this domain; the two
     * accounts added in setUp live under it.
     */
    private static final String DOMAIN = "typing.test";
    /**
     * The same number goes to get_token, to lastSms and to createAccount/recoverAccount, so the
     * code read back is the one the server checks.
     */
    private static final String PHONE = "34612345678";
    private ChatServer server;
    private WebStandIn web;
    /**
     * Holds each connection made by connect; tearDown disconnects them all.
     */
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        server = new ChatServer(0).start().setWeb(web);
        server.addAccount("a@" + DOMAIN, "pa");
        server.addAccount("b@" + DOMAIN, "pb");
        // As TypingService.configure registers them.
        ProviderManager.getInstance().addIQProvider("iq", "jabber:client", new C9IMRosterProvider());
        // The same roster provider is registered for both the plain iq element and the roster
        // query.
        ProviderManager.getInstance().addIQProvider("query", "jabber:iq:roster", new C9IMRosterProvider());
    }

    @After
    public void tearDown() throws Exception {
        for (XMPPConnection connection : connections) {
            connection.disconnect();
        }
        server.stop();
        web.stop();
    }

    /**
     * Passing null opens an unauthenticated registration stream under a dummy account. Passing an
     * account logs it in during connect. RegisterManager's account is shared by all connections,
     * so each call overwrites it right before connecting.
     */
    private XMPPConnection connect(Account account) throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        // Without TLS and without automatic reconnection, a dropped or refused connection stays
        // down and the test sees it directly.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        // As the app does: QuickPacketWriter logs in with RegisterManager's account (and it picks
        // the resource); without one the stream is the registration stream.
        RegisterManager.getInstance().setAccountInfo(account != null ? account : Account.dummyAccount());
        if (account != null) {
            connection.setAccount(account);
        }
        // Recorded before connect so tearDown still disconnects it if connect throws.
        connections.add(connection);
        connection.connect();
        return connection;
    }

    private static Account account(String user, String password) {
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = password;
        return account;
    }

    /** Asks the federation mapper for a code, as RegisterManager does, and reads the "SMS". */
    private String smsCode() throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getPort() + "/fedmapper/get_token").openConnection();
        http.setRequestProperty("Country", "ES");
        http.setRequestProperty("PhoneNumber", PHONE);
        // Reading the response code forces the request to be sent; the body is not used.
        http.getResponseCode();
        http.disconnect();
        String sms = web.lastSms(PHONE);
        // The last three characters of the recorded SMS are taken as the code, so the SMS must be
        // at least three characters long.
        return sms.substring(sms.length() - 3);
    }

    /**
     * Expects createAccount to fail and returns the XMPP error code carried by the exception. fail
     * throws, so return 0 is only reached in a form the compiler needs.
     */
    private static int errorCode(AccountManager manager, String code) {
        try {
            manager.createAccount("ES", PHONE, code);
            fail("a wrong code was taken");
            return 0;
        } catch (XMPPException e) {
            return e.getXMPPError().getCode();
        }
    }

    @Test
    public void accountByPhoneLogsInAndIsRecoveredWithTheSameJid() throws Exception {
        String code = smsCode();
        AccountManager manager = connect(null).getAccountManager();
        // Chooses a code that always differs from the real one: "001" when the real code is "000",
        // otherwise "000".
        String wrong = code.equals("000") ? "001" : "000";
        assertEquals(401, errorCode(manager, wrong));

        Account created = manager.createAccount("ES", PHONE, code);
        assertEquals(DOMAIN, created.service_name);
        XMPPConnection login = connect(created);
        assertTrue(login.isAuthenticated());
        // The logged-in user is the created bare JID plus the resource the account carries.
        assertEquals(created.getJid() + "/" + created.resource, login.getUser());

        // Recovery needs a fresh SMS code and its own registration connection; it must give back
        // the JID made above.
        Account recovered = connect(null).getAccountManager().recoverAccount("ES", PHONE, smsCode());
        assertEquals(created.getJid(), recovered.getJid());
        assertTrue(connect(recovered).isAuthenticated());
    }

    @Test
    public void repeatedWrongCodesAreRefusedWith406() throws Exception {
        String code = smsCode();
        AccountManager manager = connect(null).getAccountManager();
        String wrong = code.equals("000") ? "001" : "000";
        // Three wrong codes in a row each get 401; after that even the right code is refused with
        // 406.
        for (int i = 0; i < 3; i++) {
            assertEquals(401, errorCode(manager, wrong));
        }
        assertEquals(406, errorCode(manager, code));
    }

    @Test
    public void subscribedContactIsAContactAndSeesPresence() throws Exception {
        XMPPConnection a = connect(account("a", "pa"));
        XMPPConnection b = connect(account("b", "pb"));
        final Roster roster = a.getRoster();
        // Asks to subscribe to b with the name "Bea" and no groups.
        roster.createEntry("b@" + DOMAIN, "Bea", null);
        // b's roster accepts the subscription on its own (accept_all).
        for (int i = 0; i < 300 && (roster.getEntry("b@" + DOMAIN) == null || b.getRoster().getEntry("a@" + DOMAIN) == null
                || roster.getEntry("b@" + DOMAIN).getType() != org.jivesoftware.smack.packet.RosterPacket.ItemType.to); i++) {
            Thread.sleep(100);
        }
        RosterEntry entry = roster.getEntry("b@" + DOMAIN);
        assertEquals(org.jivesoftware.smack.packet.RosterPacket.ItemType.to, entry.getType());
        assertTrue(entry.isContact());
        // Only a subscribed, so b's entry for a is not counted as a contact.
        assertFalse(b.getRoster().getEntry("a@" + DOMAIN).isContact());

        b.sendPacket(new Presence(Presence.Type.available));
        // Waits up to about 30 s for b's available presence to reach a's roster.
        for (int i = 0; i < 300 && !roster.getPresence("b@" + DOMAIN).isAvailable(); i++) {
            Thread.sleep(100);
        }
        assertTrue(roster.getPresence("b@" + DOMAIN).isAvailable());

        // Asked again with the current version, the server sends no items: the entries stay.
        final BlockingQueue<Roster> loaded = new LinkedBlockingQueue<Roster>();
        roster.addRosterListener(new RosterAdapter() {
            public void rosterLoaded(Roster r) {
                loaded.add(r);
            }
        });
        roster.reload();
        // Blocks up to 20 s for rosterLoaded after the reload.
        assertNotNull(loaded.poll(20, TimeUnit.SECONDS));
        assertTrue(roster.isRosterInitialized());
        assertTrue(roster.getEntry("b@" + DOMAIN).isContact());
    }

    @Test
    public void blockedUserMessagesDoNotArrive() throws Exception {
        XMPPConnection a = connect(account("a", "pa"));
        XMPPConnection b = connect(account("b", "pb"));
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        b.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                if (((Message) packet).getBody() != null) {
                    inbox.add((Message) packet);
                }
            }
        }, new PacketTypeFilter(Message.class));

        // A jid-type rule with the allow flag false; the read-back below checks that isAllow stays
        // false.
        PrivacyItem deny = new PrivacyItem("jid", false, 0);
        deny.setFilterMessage(true);
        deny.setValue("a@" + DOMAIN);
        Privacy set = new Privacy();
        set.setType(IQ.Type.SET);
        // The rule goes into a list named "B"; the get below reads the same name.
        set.setPrivacyList("B", Arrays.asList(deny));
        Privacy answer = (Privacy) request(b, set);
        // The server answers the set with a list version, which the get below sends back.
        assertNotNull(answer.version);

        a.sendPacket(new Message("b@" + DOMAIN, Message.Type.chat) {{ setBody("hello"); }});
        // Only a 1-second wait, so this shows the message did not arrive within that time.
        assertNull(inbox.poll(1, TimeUnit.SECONDS));

        Privacy get = new Privacy(answer.version);
        get.setPrivacyList("B", new ArrayList<PrivacyItem>());
        // Fetched with the stored version, the server still returns the list with the same version
        // and the deny rule for a.
        Privacy lists = (Privacy) request(b, get);
        assertEquals(answer.version, lists.version);
        assertEquals("a@" + DOMAIN, lists.getPrivacyList("B").get(0).getValue());
        assertFalse(lists.getPrivacyList("B").get(0).isAllow());
    }

    /**
     * Sends an IQ and waits up to 5000 ms for the packet with the same id. The collector is
     * created before sending so a fast reply is not missed, and it is cancelled afterwards so it
     * stops collecting.
     */
    private static Packet request(XMPPConnection connection, IQ iq) {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        Packet answer = collector.nextResult(5000);
        collector.cancel();
        return answer;
    }

    /**
     * No-op listener, so a test overrides only the callback it needs.
     */
    private static class RosterAdapter implements RosterListener {
        public void entriesAdded(java.util.Collection<String> addresses) {
        }

        public void entriesUpdated(java.util.Collection<String> addresses) {
        }

        public void entriesDeleted(java.util.Collection<String> addresses) {
        }

        public void presenceChanged(Presence presence) {
        }

        public void rosterLoaded(Roster roster) {
        }
    }
}
