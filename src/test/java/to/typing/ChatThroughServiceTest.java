package to.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SackablePacket;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.content_providers.contracts.MessageContract;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.TextMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.Start;
import to.typing.stubserver.WebStandIn;

/**
 * A chat message as the app sends it: TypingService connects the registered account, WidgetManager
 * sends, SackTask keeps the message through a refused login, and the acknowledgements move its
 * state in the message table. The peer is a second connection in this process.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatThroughServiceTest {

    @Test
    public void messageWaitsOutAWrongPasswordThenIsDeliveredAndRead() throws Exception {
        ChatServer server = new ChatServer().start();
        WebStandIn web = new WebStandIn(0).start();
        server.setWeb(web);
        StandInSettings.pointAt(web.getPort());
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            server.addAccount("a@typing.test", "pa");
            server.addAccount("b@typing.test", "pb");
            register("b", "pb");
            ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), "typing.test");
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
            config.setReconnectionAllowed(false);
            XMPPConnection b = new XMPPConnection(config, RuntimeEnvironment.getApplication());
            b.connect();
            final BlockingQueue<Message> bInbox = new LinkedBlockingQueue<Message>();
            b.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet) {
                    if (((Message) packet).getBody() != null) {
                        bInbox.add((Message) packet);
                    }
                }
            }, new PacketTypeFilter(Message.class));

            final BlockingQueue<Exception> refused = new LinkedBlockingQueue<Exception>();
            ConnectionCreationListener listen = new ConnectionCreationListener() {
                public void connectionCreated(Connection connection) {
                    connection.addConnectionListener(new AbstractConnectionListener() {
                        public void connectionClosedOnError(Exception e) {
                            refused.add(e);
                        }
                    });
                }
            };
            Connection.addConnectionCreationListener(listen);
            register("a", "wrong");
            TypingService service = Start.bindTypingService(RuntimeEnvironment.getApplication());
            service.connectIfRegistered();
            TextMessage hello = new TextMessage("hello");
            hello.setPacketID(Packet.nextID());
            hello.setTo("b@typing.test");
            hello.save(cr);
            WidgetManager.getInstance().sendChatMessageTroughtXMPP(hello);
            assertNotNull(refused.poll(10, TimeUnit.SECONDS));
            Connection.removeConnectionCreationListener(listen);
            assertNotNull(SackablePacket.loadSackMessageWithPacketId(cr, hello.getPacketID()));

            register("a", "pa");
            service.disconnect();
            service.connectIfRegistered();
            Message received = bInbox.poll(10, TimeUnit.SECONDS);
            assertEquals("hello", received.getBody());
            awaitState(cr, hello.getPacketID(), Cloud9Message.MessageState.DELIVERED_TO_USER);
            b.sendReadMessageTo(received);
            awaitState(cr, hello.getPacketID(), Cloud9Message.MessageState.READED_BY_USER);
            b.disconnect();
            service.disconnect();
        } finally {
            server.stop();
            web.stop();
        }
    }

    /** Saves the account as the registration screens do; QuickPacketWriter logs in with it. */
    private static void register(String user, String password) {
        Account account = new Account();
        account.username = user;
        account.service_name = "typing.test";
        account.password = password;
        RegisterManager.getInstance().setAccountInfo(account);
    }

    private static void awaitState(ContentResolver cr, String packetId, Cloud9Message.MessageState state)
            throws InterruptedException {
        String seen = null;
        for (int i = 0; i < 100 && !state.name().equals(seen); i++) {
            Thread.sleep(100);
            Cursor c = cr.query(MessageContract.CONTENT_URI, new String[] { "message_state" }, "packet_id=?",
                    new String[] { packetId }, null);
            seen = c.moveToFirst() ? c.getString(0) : null;
            c.close();
        }
        assertEquals(state.name(), seen);
    }
}
