/*
 * Drives accounts a and b over XMPPConnection against an in-process ChatServer. It covers
 * acknowledgement states, offline delivery with delay stamps, typing notices, reconnection and a
 * refused login. connect points RegisterManager's shared account at the user just before
 * connecting, and tearDown disconnects every recorded connection and stops the server.
 * PacketListeners copy received messages into blocking queues. nextState and nextChat then poll
 * those queues with 20-second timeouts, to find an acknowledgement for a packet id or the next
 * message with a body.
 */
package org.jivesoftware.smack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.packetExtensions.MessageStateExtension;
import to.typing.packetExtensions.MessageStateProvider;
import to.typing.stubserver.ChatServer;

/**
 * The fork's connection against the stand-in chat server: login in the stream header,
 * acknowledgements, offline delivery, typing notices, a refused login. Plain messages here, so the
 * acknowledgements are read from the stanzas rather than from the message table.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatConnectionTest {

    private static final String DOMAIN = "typing.test";
    private ChatServer server;
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(0).start();
        server.addAccount("a@" + DOMAIN, "pa");
        server.addAccount("b@" + DOMAIN, "pb");
        // As TypingService.configure registers them.
        ProviderManager pm = ProviderManager.getInstance();
        // Each acknowledgement element r, s, f and A in namespace "S" is parsed by
        // MessageStateProvider; nextState looks for these extensions.
        for (String state : new String[] { "r", "s", "f", "A" }) {
            pm.addExtensionProvider(state, "S", new MessageStateProvider());
        }
        pm.addExtensionProvider("delay", "urn:xmpp:delay", new DelayInfoProvider());
        // "resend" shares the namespace and provider with "delay"; the offline test expects two
        // delay-information extensions on one message.
        pm.addExtensionProvider("resend", "urn:xmpp:delay", new DelayInfoProvider());
    }

    @After
    public void tearDown() throws Exception {
        for (XMPPConnection connection : connections) {
            connection.disconnect();
        }
        server.stop();
    }

    /** Logs in as the app does: QuickPacketWriter takes RegisterManager's account. */
    private XMPPConnection connect(String user, String password) throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = password;
        // The shared account must be set before connect, because the login reads it; each call
        // replaces the previous user's account.
        RegisterManager.getInstance().setAccountInfo(account);
        connection.setAccount(account);
        // Recorded before connect, so a connect that throws still leaves it in the list; the
        // wrong-password test reads it back at index 0.
        connections.add(connection);
        connection.connect();
        return connection;
    }

    /** Every message the connection receives, in order. */
    private static BlockingQueue<Message> inbox(XMPPConnection connection) {
        final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                // The filter passes only Message packets, so the cast holds.
                inbox.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        return inbox;
    }

    /** The next acknowledgement for this id: s, f, A or r. */
    private static String nextState(BlockingQueue<Message> inbox, String id) throws InterruptedException {
        for (Message m; (m = inbox.poll(20, TimeUnit.SECONDS)) != null;) {
            for (String state : new String[] { "s", "f", "A", "r" }) {
                if (id.equals(m.getPacketID()) && m.getExtension(state, "S") instanceof MessageStateExtension) {
                    return state;
                }
            }
        }
        return null;
    }

    /**
     * Skips and drops body-less messages such as acknowledgements; returns null after a 20-second
     * gap.
     */
    private static Message nextChat(BlockingQueue<Message> inbox) throws InterruptedException {
        for (Message m; (m = inbox.poll(20, TimeUnit.SECONDS)) != null;) {
            if (m.getBody() != null) {
                return m;
            }
        }
        return null;
    }

    @Test
    public void messageMovesFromServerAckToRead() throws Exception {
        final BlockingQueue<XMPPConnection> logins = new LinkedBlockingQueue<XMPPConnection>();
        // Registered on the class, so it hears both logins below.
        XMPPConnection.addAuthenticationListener(new AuthenticationListener() {
            public void didAuthenticate(XMPPConnection connection) {
                logins.add(connection);
            }
        });
        XMPPConnection a = connect("a", "pa");
        assertTrue(a.isAuthenticated());
        // Checked before b connects, while RegisterManager still holds a's account and its
        // resource.
        assertEquals("a@" + DOMAIN + "/" + RegisterManager.getInstance().getAccount().resource, a.getUser());
        XMPPConnection b = connect("b", "pb");
        assertNotNull(logins.poll(20, TimeUnit.SECONDS));
        assertNotNull(logins.poll(20, TimeUnit.SECONDS));
        BlockingQueue<Message> aInbox = inbox(a);
        BlockingQueue<Message> bInbox = inbox(b);

        Message hello = new Message("b@" + DOMAIN, Message.Type.chat);
        hello.setBody("hello");
        a.sendMessage(hello);
        // b's inbox was attached after both logins and before a sends, so hello lands in it.
        Message received = nextChat(bInbox);
        assertEquals("hello", received.getBody());
        assertEquals("a@" + DOMAIN, org.jivesoftware.smack.util.StringUtils.parseBareAddress(received.getFrom()));
        String id = hello.getPacketID();
        // Acknowledgements for the id arrive as s, f and A; r only follows once b sends the read
        // notice.
        assertEquals("s", nextState(aInbox, id));
        assertEquals("f", nextState(aInbox, id));
        assertEquals("A", nextState(aInbox, id));
        b.sendReadMessageTo(received);
        assertEquals("r", nextState(aInbox, id));
    }

    @Test
    public void messageToOfflineUserArrivesAtLoginWithDelay() throws Exception {
        XMPPConnection a = connect("a", "pa");
        BlockingQueue<Message> aInbox = inbox(a);
        Message later = new Message("b@" + DOMAIN, Message.Type.chat);
        later.setBody("later");
        a.sendMessage(later);
        // b is offline, so only s and f come back now; A follows once b logs in.
        assertEquals("s", nextState(aInbox, later.getPacketID()));
        assertEquals("f", nextState(aInbox, later.getPacketID()));

        final BlockingQueue<Message> bInbox = new LinkedBlockingQueue<Message>();
        // Listeners added at creation see what the server delivers right after the login.
        ConnectionCreationListener early = new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                connection.addPacketListener(new PacketListener() {
                    public void processPacket(Packet packet) {
                        bInbox.add((Message) packet);
                    }
                }, new PacketTypeFilter(Message.class));
            }
        };
        Connection.addConnectionCreationListener(early);
        try {
            connect("b", "pb");
        } finally {
            // Removed in finally so it does not attach to connections made later.
            Connection.removeConnectionCreationListener(early);
        }
        Message received = nextChat(bInbox);
        assertEquals("later", received.getBody());
        assertNotNull(received.getExtension("delay", "urn:xmpp:delay"));
        // The stored message carries two delay-information extensions.
        assertEquals(2, countDelays(received));
        assertEquals("A", nextState(aInbox, later.getPacketID()));
    }

    private static int countDelays(Message message) {
        int count = 0;
        for (org.jivesoftware.smack.packet.PacketExtension extension : message.getExtensions()) {
            if (extension instanceof org.jivesoftware.smackx.packet.DelayInformation) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void typingNoticesReachThePeer() throws Exception {
        XMPPConnection a = connect("a", "pa");
        XMPPConnection b = connect("b", "pb");
        // Typing notices reach only a user the server already has online.
        for (int i = 0; i < 300 && server.session("b@" + DOMAIN) == null; i++) {
            Thread.sleep(100);
        }
        final BlockingQueue<String> typing = new LinkedBlockingQueue<String>();
        b.addPingStateListener(new C9IMChatStateListener() {
            public void onComposingMessageFrom(String from) {
                typing.add("composing " + org.jivesoftware.smack.util.StringUtils.parseBareAddress(from));
            }

            public void onPausedComposingMessageFrom(String from) {
                typing.add("paused " + org.jivesoftware.smack.util.StringUtils.parseBareAddress(from));
            }
        });
        // Sent composing then paused; the queue keeps arrival order, and the asserts expect that
        // order.
        a.sendPingComposingMessage("b@" + DOMAIN);
        a.sendPingPausedComposingMessage("b@" + DOMAIN);
        assertEquals("composing a@" + DOMAIN, typing.poll(20, TimeUnit.SECONDS));
        assertEquals("paused a@" + DOMAIN, typing.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void reconnectAnswersTheStoredChallengeInTheHeader() throws Exception {
        XMPPConnection a = connect("a", "pa");
        // The server's next challenge follows its success; the writer keeps its answer.
        QuickPacketWriter writer = (QuickPacketWriter) a.packetWriter;
        // Waits up to about 30 s until the writer has stored an answer, so the reconnect below
        // uses it.
        for (int i = 0; i < 300 && writer.getNextChallenge() == null; i++) {
            Thread.sleep(100);
        }
        // Simulates a dropped stream. Reconnection is disabled, so the connection stays closed
        // until connect is called.
        a.packetReader.notifyConnectionError(new Exception("dropped"));
        assertFalse(a.isConnected());
        // Same connection object; RegisterManager still holds a's account, the only one set in
        // this test.
        a.connect();
        assertTrue(a.isAuthenticated());
        BlockingQueue<Message> aInbox = inbox(a);
        Message again = new Message("b@" + DOMAIN, Message.Type.chat);
        again.setBody("again");
        a.sendMessage(again);
        // An s acknowledgement shows the reconnected session carries messages; b never logs in
        // here.
        assertEquals("s", nextState(aInbox, again.getPacketID()));
    }

    @Test
    public void wrongPasswordFailsTheLoginAndClosesOnError() throws Exception {
        final BlockingQueue<Exception> errors = new LinkedBlockingQueue<Exception>();
        // SackTask listens the same way; on this call it keeps the sack queue for the next login.
        ConnectionCreationListener listen = new ConnectionCreationListener() {
            public void connectionCreated(Connection connection) {
                connection.addConnectionListener(new AbstractConnectionListener() {
                    public void connectionClosedOnError(Exception e) {
                        errors.add(e);
                    }
                });
            }
        };
        Connection.addConnectionCreationListener(listen);
        try {
            // The refused login makes connect throw an XMPPException.
            connect("a", "wrong");
            fail("logged in with a wrong password");
        } catch (XMPPException expected) {
            // Refused.
        } finally {
            Connection.removeConnectionCreationListener(listen);
        }
        // connect recorded the connection before it threw, so index 0 is that failed connection.
        XMPPConnection a = connections.get(0);
        assertFalse(a.isAuthenticated());
        assertFalse(a.isConnected());
        // The refusal also reaches listeners as a close-on-error within 20 s.
        assertNotNull(errors.poll(20, TimeUnit.SECONDS));
    }
}
