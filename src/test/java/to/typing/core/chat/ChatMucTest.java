/*
 * Logs in as a on a fresh local server and creates a group with b and c and the subject Trip
 * through Chat.createMuc. It checks the room's subject and member list, then leaves through
 * Chat.leaveMuc and checks that only b and c remain.
 */
package to.typing.core.chat;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.stubserver.ChatServer;

/** Chat's group calls, as MucNameRoom and the members screen make them, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatMucTest {

	private static final String DOMAIN = "typing.test";
	private final ChatServer server = new ChatServer(0);
	private XMPPConnection connection;

	@After
	public void tearDown() throws Exception {
		connection.disconnect();
		server.stop();
	}

	@Test
	public void createdGroupHasItsMembersAndSubjectUntilOneLeaves() throws Exception {
		server.start();
		server.addAccount("a@" + DOMAIN, "pa");
		Account account = new Account();
		account.username = "a";
		account.service_name = DOMAIN;
		account.password = "pa";
		// The saved account and a's User row are in place before the connection is made, and the
		// connection uses that same account.
		RegisterManager.getInstance().setAccountInfo(account);
		User me = new User("a@" + DOMAIN);
		me.setUsername("a");
		me.save();
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		Context context = RuntimeEnvironment.getApplication();
		connection = new XMPPConnection(config, context);
		connection.setAccount(RegisterManager.getInstance().getAccount());
		connection.connect();

		// Only a is added to the server; b and c are invited without accounts of their own.
		String room = Chat.createMuc(context, connection, new ArrayList<String>(Arrays.asList("b@" + DOMAIN, "c@" + DOMAIN)), "Trip");
		assertEquals("Trip", MultiUserChat.getRoomUsers(connection, room).subject);
		// The creator comes first, then the invitees in the order given.
		assertEquals(Arrays.asList("a@" + DOMAIN, "b@" + DOMAIN, "c@" + DOMAIN), MultiUserChat.getRoomUsers(connection, room).users);

		Chat.leaveMuc(context, connection, room);
		// Gives the server half a second to handle the leave before the list is read again.
		Thread.sleep(500);
		assertEquals(Arrays.asList("b@" + DOMAIN, "c@" + DOMAIN), MultiUserChat.getRoomUsers(connection, room).users);
	}
}
