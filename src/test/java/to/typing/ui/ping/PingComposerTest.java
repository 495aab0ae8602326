package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import to.typing.R;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.StandInScreensBase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PingComposerTest extends StandInScreensBase {

	@Test
	public void aTextPingWrittenInTheComposerReachesThePeerAndIsStoredOnceUntilRead() throws Exception {
		BlockingQueue<Message> inbox = inboxOf("b");
		XMPPConnection b = raw.get(0); // the device inboxOf logged in
		startAs("a");
		Intent open = new Intent(app, PingComposer.class).putExtra("name", "Bea").putExtra("jid", "b@" + DOMAIN);
		PingComposer composer = Robolectric.buildActivity(PingComposer.class, open).setup().get();
		PingComposerWriteFragment.getInstance().mEditText.setText("hello from the composer");
		composer.findViewById(R.id.send_holder).performClick();

		Message received = inbox.poll(60, TimeUnit.SECONDS);
		while (received.getBody() == null) // chat states
			received = inbox.poll(60, TimeUnit.SECONDS);
		assertEquals("hello from the composer", received.getBody());
		String id = received.getPacketID();
		waitFor(() -> rows(id).equals(Arrays.asList("b@" + DOMAIN + " DELIVERED_TO_USER")));
		b.sendReadMessageTo(received);
		waitFor(() -> rows(id).equals(Arrays.asList("b@" + DOMAIN + " READED_BY_USER")));
	}

	/** a's stored rows of the ping: whom each is with, and its state. */
	private List<String> rows(String packetId) {
		List<String> rows = new ArrayList<String>();
		try (Cursor c = app.getContentResolver().query(PingMessageContract.CONTENT_URI,
				new String[] { "chat_with_jid", "message_state" }, "packet_id=?", new String[] { packetId }, null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getString(1));
		}
		return rows;
	}
}
