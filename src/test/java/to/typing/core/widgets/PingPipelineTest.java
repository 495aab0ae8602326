/*
 * Drives incoming and outgoing pings through WidgetManager under Robolectric, and checks the
 * encoding rules they depend on: type codes, delay stamps, the thumbnail extension and emoji
 * tagging. incoming addresses a message from a peer's phone resource to RegisterManager's current
 * account and flags it as a ping. received then looks for that ping in the stored PingChat by
 * packet ID. await polls for asynchronous results while running the main looper, so work posted
 * there completes. bindTypingService runs before each test, and the tests that need a ChatServer
 * or WebStandIn start their own and stop it in finally.
 */
package to.typing.core.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Xml;

import java.io.File;
import java.io.StringReader;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlPullParser;

import to.typing.App;
import to.typing.core.ping.PingChat;
import to.typing.federation.RegisterManager;
import to.typing.ui.ping.ReadPingActivity;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.Start;
import to.typing.stubserver.WebStandIn;
import to.typing.util.EmojiUtils;

/** Incoming pings through WidgetManager, and the wire rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PingPipelineTest {

	/**
	 * Polls done up to 100 times, 100 ms apart (about 10 s), draining the main looper before each
	 * sleep so handlers posted there run. The last call is asserted, so a timeout fails instead of
	 * hanging.
	 */
	public static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	private static <T extends Cloud9Message> T incoming(T m) {
		return incoming(m, "a@typing.test");
	}

	/** The database outlives each test (the app keeps one open helper), so tests that read a chat use their own peer. */
	private static <T extends Cloud9Message> T incoming(T m, String from) {
		// The /phone resource makes the sender a full JID; received strips it again with
		// parseBareAddress to find the chat.
		m.setFrom(from + "/phone");
		// The message is addressed to whichever account RegisterManager holds at call time, so it
		// reaches the logged-in user.
		m.setTo(RegisterManager.getInstance().getAccount().getJid());
		m.setIsPing(true);
		return m;
	}

	/** The ping as its chat holds it (pings are stored apart from chat messages), once both are saved. */
	private static Cloud9Message received(Cloud9Message ping) {
		// Returns the ping only when it is the chat's last message with the same packet ID. Null
		// means either no chat yet or a different last message, and await keeps looping on that.
		PingChat chat = PingChat.loadPingChat(RuntimeEnvironment.getApplication(), StringUtils.parseBareAddress(ping.getFrom()));
		Cloud9Message last = chat == null ? null : chat.lastMessage;
		return last != null && ping.getPacketID().equals(last.getPacketID()) ? last : null;
	}

	/** A ping received in background binds the service to fetch more: the system hands it over. */
	@Before
	public void bindTypingService() {
		Start.bindTypingService(RuntimeEnvironment.getApplication());
	}

	@Test
	public void openingAReceivedTextPingMarksItRead() throws Exception {
		final Context ctx = RuntimeEnvironment.getApplication();
		final TextMessage ping = incoming(new TextMessage("read me"), "r@typing.test");
		// processPacket stores the ping asynchronously, so the test waits until received finds it
		// before opening the reader.
		WidgetManager.getInstance().processPacket(ping);
		await(() -> received(ping) != null);
		Intent open = new Intent(ctx, ReadPingActivity.class).putExtra("jid", "r@typing.test").putExtra("status_height", 0);
		// setup drives the activity to resumed. The test then waits for the stored ping to reach
		// READED_BY_USER and checks that the chat's unread count is 0.
		ActivityController<ReadPingActivity> reader = Robolectric.buildActivity(ReadPingActivity.class, open).setup();
		await(() -> received(ping).getMessageState() == Cloud9Message.MessageState.READED_BY_USER);
		assertEquals(0, PingChat.loadPingChat(ctx, "r@typing.test").unreadMessageCount);
		// Closing the controller destroys the activity so it does not carry into later tests.
		reader.close();
	}

	@Test
	public void aPingSentWhileOfflineGoesOutAtLogin() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// bo logs in first and stays online as the receiver. Start.register(mia) must come after
		// connect(bo), because each registration replaces RegisterManager's account.
		ChatServer server = new ChatServer(0).start();
		server.addAccount("mia@typing.test", "pm");
		server.addAccount("bo@typing.test", "pb");
		XMPPConnection b = connect(server, "bo", "pb");
		Start.register("mia", "typing.test", "pm");
		// me is built for mia but not connected yet, so the ping below is sent while offline.
		XMPPConnection me = connection(server);
		try {
			final BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
			// The listener is added before me connects, so no message can arrive unseen.
			b.addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
			// WidgetManager is handed the unconnected connection; the test expects the ping to
			// leave only once me.connect runs.
			WidgetManager.configure(me, ctx);
			TextMessage ping = new TextMessage("sent offline");
			ping.setTo("bo@typing.test");
			ping.setIsPing(true);
			// The ping is saved to the content resolver before the send call.
			ping.save(ctx.getContentResolver());
			WidgetManager.getInstance().sendChatMessageTroughtXMPP(ping);
			me.connect();
			// Messages without a body are skipped, waiting up to 10 s for each. If none with a
			// body arrives, received ends as null and the test fails.
			Message received = inbox.poll(10, TimeUnit.SECONDS);
			while (received != null && received.getBody() == null) {
				received = inbox.poll(10, TimeUnit.SECONDS);
			}
			assertEquals("sent offline", received.getBody());
			// The same packet ID shows that the ping queued offline went out, not a newly built
			// message.
			assertEquals(ping.getPacketID(), received.getPacketID());
		} finally {
			me.disconnect();
			b.disconnect();
			server.stop();
		}
	}

	/**
	 * Returns an unconnected plaintext connection without reconnection; callers connect it after
	 * choosing the account.
	 */
	public static XMPPConnection connection(ChatServer server) {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), "typing.test");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		return new XMPPConnection(config, RuntimeEnvironment.getApplication());
	}

	/** Logs in as the app does: QuickPacketWriter takes RegisterManager's account when it connects. */
	public static XMPPConnection connect(ChatServer server, String user, String password) throws Exception {
		Start.register(user, "typing.test", password);
		XMPPConnection connection = connection(server);
		connection.connect();
		return connection;
	}

	@Test
	public void aStickerListIsDownloadedIntoItsGroup() throws Exception {
		WebStandIn web = new WebStandIn(0).start();
		// pointAt makes Config's addresses, STATIC_URL among them, lead to this server's port, so
		// the sticker URL below is served locally.
		StandInSettings.pointAt(web.getPort());
		try {
			String url = to.typing.Config.STATIC_URL + "/lion/lion_c9im_sticker_99.png";
			// A sticker message whose body is the tag and whose single sticker belongs to group
			// lion; processing it should download the PNG.
			WidgetManager.getInstance().processPacket(incoming(new StickerMessage("<[lion_c9im_sticker_99]>",
					new Sticker[] { new Sticker("lion_c9im_sticker_99", "lion", url, 0) })));
			// The file is expected in a folder named after the group under the app dir; await
			// waits until it has bytes.
			final File file = new File(App.getAppDir(), "lion/lion_c9im_sticker_99.png");
			await(() -> file.length() > 0);
		} finally {
			web.stop();
		}
	}

	@Test
	public void everyTypeCodeParsesBack() {
		WidgetMessagePacketExtension ext = new WidgetMessagePacketExtension();
		// Each of the four types is set, converted to its abbreviated code, and that code is set
		// back. The type read at the end must equal the one at the start, so these codes parse
		// back to their own type.
		for (Cloud9Message.MessageType type : new Cloud9Message.MessageType[] { Cloud9Message.MessageType.LIKE,
				Cloud9Message.MessageType.CUSTOM_MUC_INVITE, Cloud9Message.MessageType.CUSTOM_MUC_LEAVE,
				Cloud9Message.MessageType.CUSTOM }) {
			ext.setMessageType(type);
			ext.setMessageType(ext.getAbbreviatedMessageType());
			assertEquals(type, ext.getMessageType());
		}
	}

	/** DelayInfoProvider reads <delay> and <resend> alike: both report element name "delay". */
	private static Message offline(long delayAgo, Long resendAgo) {
		// now is taken once, so both stamps are measured from the same instant.
		long now = System.currentTimeMillis();
		Message xmpp = incoming(new TextMessage("late"));
		xmpp.addExtension(new DelayInfo(new DelayInformation(new Date(now - delayAgo))));
		if (resendAgo != null) {
			// The second DelayInfo plays the resend stamp.
			xmpp.addExtension(new DelayInfo(new DelayInformation(new Date(now - resendAgo))));
		}
		return xmpp;
	}

	@Test
	public void anOfflinePingIsDatedByTheTimeItWaited() {
		TextMessage waited = new TextMessage();
		// With the delay stamp 60000 ms ago and the resend stamp 10000 ms ago, the expected date
		// is now minus 50000 ms (60000 - 10000). The 2000 ms tolerance covers the time spent
		// between building and asserting.
		waited.initFromXMPPMessage(offline(60000, 10000L));
		assertEquals(System.currentTimeMillis() - 50000, waited.getDate().getTime(), 2000);

		TextMessage delayOnly = new TextMessage();
		delayOnly.initFromXMPPMessage(offline(60000, null));
		// Without a resend stamp, the date is the delay stamp itself: now minus 60000 ms.
		assertEquals(System.currentTimeMillis() - 60000, delayOnly.getDate().getTime(), 2000);
	}

	@Test
	public void theRemoteThumbnailTravelsWithTheMessage() throws Exception {
		TextMessage sent = new TextMessage("x");
		sent.setRemoteThumbnailUri("http://127.0.0.1/t.jpg");
		XmlPullParser parser = Xml.newPullParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		// The sent message's widget extension is serialized so it can be parsed back with the
		// provider, as a received packet would be.
		parser.setInput(new StringReader(sent.getExtension("w", "w").toXML()));
		// next moves from the document start to the extension's start tag, so parsing begins at
		// it.
		parser.next();
		Message xmpp = incoming(new TextMessage());
		// The fresh TextMessage already carries its own w extension; it is removed so only the
		// parsed one is read.
		xmpp.removeExtension(xmpp.getExtension("w", "w"));
		xmpp.addExtension(new WidgetMessagePacketExtensionProvider().parseExtension(parser));
		TextMessage received = new TextMessage();
		received.initFromXMPPMessage(xmpp);
		assertEquals("http://127.0.0.1/t.jpg", received.getRemoteThumbnailUri());
	}

	@Test
	public void anEmojiTypedInAPingRoundTrips() {
		String typed = "hi \uD83D\uDE04 there";
		String tagged = EmojiUtils.getInstance().tagText(typed);
		// tagText must replace the surrogate pair with a tag, and taggedTextToRegularText must
		// restore the exact input.
		assertFalse(tagged.contains("\uD83D\uDE04"));
		assertEquals(typed, EmojiUtils.getInstance().taggedTextToRegularText(tagged));
	}
}
