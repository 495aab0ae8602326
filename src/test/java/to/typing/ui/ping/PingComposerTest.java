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
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import to.typing.core.ping.PingChat;
import to.typing.core.widgets.PingPipelineTest;
import to.typing.core.widgets.WidgetManager;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.Start;

@RunWith(RobolectricTestRunner.class)
public class PingComposerTest {

	@Test
	public void aTextPingWrittenInTheComposerReachesThePeer() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		ChatServer server = new ChatServer(0).start();
		server.addAccount("mia@typing.test", "pm");
		server.addAccount("bo@typing.test", "pb");
		XMPPConnection b = PingPipelineTest.connect(server, "bo", "pb");
		XMPPConnection me = PingPipelineTest.connect(server, "mia", "pm");
		ActivityController<PingComposer> composer = null;
		try {
			final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
			b.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
			// The composer binds the service; binding (re)connects the service's own connection and
			// hands it to WidgetManager, so the test's connection is handed over after it.
			Start.bindTypingService(RuntimeEnvironment.getApplication());
			WidgetManager.configure(me, ctx);
			Intent open = new Intent(ctx, PingComposer.class).putExtra("name", "Bo").putExtra("jid", "bo@typing.test");
			composer = Robolectric.buildActivity(PingComposer.class, open).setup();
			PingComposerWriteFragment.getInstance().mEditText.setText("hello from the composer");
			composer.get().onSendMessage();

			PingPipelineTest.await(() -> {
				PingChat chat = PingChat.loadPingChat(ctx, "bo@typing.test");
				return chat != null && chat.lastMessage != null;
			});
			Message received = inbox.poll(10, TimeUnit.SECONDS);
			while (received != null && received.getBody() == null) {
				received = inbox.poll(10, TimeUnit.SECONDS);
			}
			assertEquals("hello from the composer", received.getBody());
		} finally {
			if (composer != null) {
				composer.close();
			}
			me.disconnect();
			b.disconnect();
			server.stop();
		}
	}
}
