/*
 * Tests room creation, invitation, group messages, leaving and the server's refusals, against an
 * in-process ChatServer whose accounts are added as each user logs in. login connects, then
 * attaches a listener that copies Message and Presence packets into the queue the caller passes.
 * next scans such a queue for a given extension namespace, or for any message with a body, and
 * fails after a 20-second gap. Packets skipped by next are dropped, so each queue has to be read
 * in the order the server sends.
 */
package org.jivesoftware.smackx.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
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
import to.typing.muc.providers.MucInvitedUserProvider;
import to.typing.muc.providers.MucInviterUserProvider;
import to.typing.muc.providers.MucLeaveProvider;
import to.typing.stubserver.ChatServer;

/** Group rooms through the fork's MultiUserChat against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MultiUserChatTest {

    private static final String DOMAIN = "typing.test";
    /**
     * Room JID shared by both tests; group messages come from it with the sender's nick as
     * resource, e.g. ROOM + "/b_typing.test".
     */
    private static final String ROOM = "a_typing.test_1700000000@muc." + DOMAIN;
    private ChatServer server;
    private final List<XMPPConnection> connections = new ArrayList<XMPPConnection>();

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(0).start();
        // As TypingService.configure registers them.
        ProviderManager pm = ProviderManager.getInstance();
        pm.addExtensionProvider("invitee", "muc_invited", new MucInvitedUserProvider());
        pm.addExtensionProvider("i", "muc_inviter", new MucInviterUserProvider());
        // Invitee, inviter and leave elements get their own namespaces; the tests look them up by
        // namespace alone.
        pm.addExtensionProvider("l", "muc_leave", new MucLeaveProvider());
    }

    @After
    public void tearDown() throws Exception {
        for (XMPPConnection connection : connections) {
            connection.disconnect();
        }
        server.stop();
    }

    private XMPPConnection login(String user, BlockingQueue<Packet> inbox) throws Exception {
        // Password is "p" plus the user name, e.g. "pa" for a; the account below uses the same
        // rule.
        server.addAccount(user + "@" + DOMAIN, "p" + user);
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = "p" + user;
        // As the app does: QuickPacketWriter logs in with RegisterManager's account (and it picks the resource).
        RegisterManager.getInstance().setAccountInfo(account);
        connection.setAccount(account);
        connections.add(connection);
        connection.connect();
        // The listener is attached only after connect, so it sees room traffic and nothing sent
        // during login.
        final BlockingQueue<Packet> in = inbox;
        connection.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                in.add(packet);
            }
        }, new PacketFilter() {
            public boolean accept(Packet packet) {
                return packet instanceof Message || packet instanceof Presence;
            }
        });
        return connection;
    }

    /** The next packet carrying this extension namespace (body: any with a body). */
    private static Packet next(BlockingQueue<Packet> inbox, String namespace) throws InterruptedException {
        for (Packet p; (p = inbox.poll(20, TimeUnit.SECONDS)) != null;) {
            if (namespace.equals("body") ? p instanceof Message && ((Message) p).getBody() != null
                    : p.getExtension(namespace) != null) {
                return p;
            }
        }
        fail("nothing in " + namespace);
        return null;
    }

    /**
     * Collects invitee JIDs in the order the extensions appear in the packet.
     */
    private static List<String> invitees(Packet invite) {
        List<String> jids = new ArrayList<String>();
        for (Object extension : invite.getExtensions()) {
            if (extension instanceof MucInvitedUser) {
                jids.add(((MucInvitedUser) extension).getJid());
            }
        }
        return jids;
    }

    @Test
    public void createInviteTalkAndLeave() throws Exception {
        List<BlockingQueue<Packet>> in = new ArrayList<BlockingQueue<Packet>>();
        for (int i = 0; i < 3; i++) {
            in.add(new LinkedBlockingQueue<Packet>());
        }
        XMPPConnection a = login("a", in.get(0));
        XMPPConnection b = login("b", in.get(1));
        XMPPConnection c = login("c", in.get(2));
        String bJid = "b@" + DOMAIN, cJid = "c@" + DOMAIN;

        MultiUserChat muc = new MultiUserChat(a, ROOM);
        muc.create("a_typing.test", "Trip");
        muc.invite(null, new ArrayList<String>(Arrays.asList(bJid, cJid)), "a@" + DOMAIN, "Trip");
        // All three inboxes, the creator's included, get the invitation from the room under a's
        // nick, listing b and c in order.
        for (BlockingQueue<Packet> inbox : in) {
            Packet invite = next(inbox, "muc_inviter");
            MucInviterUser inviter = (MucInviterUser) invite.getExtension("muc_inviter");
            assertEquals(ROOM + "/a_typing.test", invite.getFrom());
            assertEquals("a@" + DOMAIN, inviter.getJid());
            assertEquals("a", inviter.getNick());
            assertEquals("Trip", inviter.getSubject());
            assertEquals(Arrays.asList(bJid, cJid), invitees(invite));
        }
        // Asked by c, a member after the invitation; the users are listed as a, b, c with the
        // room's subject.
        RoomUsersInfo info = MultiUserChat.getRoomUsers(c, ROOM);
        assertEquals(Arrays.asList("a@" + DOMAIN, bJid, cJid), info.users);
        assertEquals("Trip", info.subject);

        Message hi = new Message(ROOM, Message.Type.groupchat);
        hi.setBody("hi");
        b.sendMessage(hi);
        // a and c get b's message with b's packet id unchanged; b's own queue is not read.
        for (BlockingQueue<Packet> inbox : Arrays.asList(in.get(0), in.get(2))) {
            Packet received = next(inbox, "body");
            assertEquals(ROOM + "/b_typing.test", received.getFrom());
            assertEquals(hi.getPacketID(), received.getPacketID());
        }

        c.sendPacket(new LeavePresence(ROOM, cJid, "c"));
        // c itself gets the leave notice too, before a and b are checked.
        Packet left = next(in.get(2), "muc_leave");
        assertEquals(cJid, ((MucLeave) left.getExtension("muc_leave")).getUserLeavingMuc());
        for (BlockingQueue<Packet> inbox : in.subList(0, 2)) {
            MucLeave leave = (MucLeave) next(inbox, "muc_leave").getExtension("muc_leave");
            assertEquals(cJid, leave.getUserLeavingMuc());
            assertEquals("c", leave.getNick());
        }
        // After c leaves, only a and b remain in the member list.
        assertEquals(Arrays.asList("a@" + DOMAIN, bJid), MultiUserChat.getRoomUsers(a, ROOM).users);
    }

    @Test
    public void refusals() throws Exception {
        BlockingQueue<Packet> aIn = new LinkedBlockingQueue<Packet>();
        XMPPConnection a = login("a", aIn);
        XMPPConnection b = login("b", new LinkedBlockingQueue<Packet>());
        new MultiUserChat(a, ROOM).create("a_typing.test", "Trip");
        try {
            new MultiUserChat(b, ROOM).create("b_typing.test", "Mine");
            fail("created a room twice");
        } catch (XMPPException e) {
            // A second create of an existing room is refused with 409.
            assertEquals(409, e.getXMPPError().getCode());
        }
        try {
            new MultiUserChat(b, ROOM).invite(null, new ArrayList<String>(Arrays.asList("b@" + DOMAIN)), "b@" + DOMAIN, null);
            fail("a stranger invited");
        } catch (XMPPException e) {
            // b is not a member, so its invitation is refused with 403.
            assertEquals(403, e.getXMPPError().getCode());
        }
        a.sendPacket(new LeavePresence("nowhere@muc." + DOMAIN, "a@" + DOMAIN, "a"));
        // Leaving a room that does not exist comes back as a presence carrying the leave extension
        // and error 404.
        Presence notIn = (Presence) next(aIn, "muc_leave");
        assertNotNull(notIn.getError());
        assertEquals(404, notIn.getError().getCode());
    }
}
