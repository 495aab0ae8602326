package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import to.typing.core.ping.PingChat;
import to.typing.core.widgets.PingPipelineTest;
import to.typing.core.widgets.WidgetManager;
import to.typing.stubserver.ChatServer;

@RunWith(RobolectricTestRunner.class)
public class PingComposerTest {

	@Test
	public void aTextPingWrittenInTheComposerReachesThePeer() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		ChatServer server = new ChatServer(0).start();
		server.addAccount("me@typing.test", "pm");
		server.addAccount("b@typing.test", "pb");
		XMPPConnection me = PingPipelineTest.connection(server, "me", "pm");
		XMPPConnection b = PingPipelineTest.connection(server, "b", "pb");
		try {
			me.connect();
			b.connect();
			final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
			b.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
			WidgetManager.configure(me, ctx);

			Intent open = new Intent(ctx, PingComposer.class).putExtra("name", "B").putExtra("jid", "b@typing.test");
			PingComposer composer = Robolectric.buildActivity(PingComposer.class, open).setup().get();
			PingComposerWriteFragment.getInstance().mEditText.setText("hello from the composer");
			composer.onSendMessage();

			PingPipelineTest.await(() -> {
				PingChat chat = PingChat.loadPingChat(ctx, "b@typing.test");
				return chat != null && chat.lastMessage != null;
			});
			Message received = inbox.poll(10, TimeUnit.SECONDS);
			while (received != null && received.getBody() == null) {
				received = inbox.poll(10, TimeUnit.SECONDS);
			}
			assertEquals("hello from the composer", received.getBody());
		} finally {
			me.disconnect();
			b.disconnect();
			server.stop();
		}
	}
}
