package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import to.typing.App;
import to.typing.R;
import to.typing.content_providers.contracts.PingMessageContract;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.StandInScreensBase;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class PingComposerTest extends StandInScreensBase {

	@Test
	public void aTextPingWrittenInTheComposerReachesThePeerAndIsStoredOnceUntilRead() throws Exception {
		// The inbox is set up before a's app starts, so b is already logged in when the composer
		// sends.
		BlockingQueue<Message> inbox = inboxOf("b");
		XMPPConnection b = raw.get(0); // the device inboxOf logged in
		startAs("a");
		Intent open = new Intent(app, PingComposer.class).putExtra("name", "Bea").putExtra("jid", "b@" + DOMAIN);
		PingComposer composer = Robolectric.buildActivity(PingComposer.class, open).setup().get();
		PingComposerWriteFragment.getInstance().mEditText.setText("hello from the composer");
		composer.findViewById(R.id.send_holder).performClick();

		// poll returns null when 60 seconds pass with nothing, and the getBody call below then
		// throws, which fails the test.
		Message received = inbox.poll(60, TimeUnit.SECONDS);
		while (received.getBody() == null) // chat states
			received = inbox.poll(60, TimeUnit.SECONDS);
		assertEquals("hello from the composer", received.getBody());
		// The packet id ties the received message to a's stored row, and rows queries by it.
		String id = received.getPacketID();
		// Exactly one row is expected, so a second stored copy would make the list two long and
		// the wait would run out.
		waitFor(() -> rows(id).equals(Arrays.asList("b@" + DOMAIN + " DELIVERED_TO_USER")));
		// b's read receipt should move that same single row from delivered to read rather than add
		// another.
		b.sendReadMessageTo(received);
		waitFor(() -> rows(id).equals(Arrays.asList("b@" + DOMAIN + " READED_BY_USER")));
	}

	@Test
	public void aStickerPickedInTheComposerStaysOneImageWhileTheUserTypesOn() throws Exception {
		startAs("a");
		Intent open = new Intent(app, PingComposer.class).putExtra("name", "Bea").putExtra("jid", "b@" + DOMAIN);
		PingComposer composer = Robolectric.buildActivity(PingComposer.class, open).setup().get();
		composer.findViewById(R.id.smile_holder).performClick();
		View keyboard = shadowOf(app).getLatestPopupWindow().getContentView();
		// Opening the keyboard fetches the sticker packs; once the lion pack is in, its tab shows it.
		waitFor(() -> new File(App.getAppDir(), "lion/lion_download").exists());
		AdapterView<?> tabs = (AdapterView<?>) keyboard.findViewById(R.id.smiley_keyboard_tab);
		// Index 2 is the lion tab, after recents and smileys, and the same number is passed as
		// both position and id.
		tabs.performItemClick(tabs.getAdapter().getView(2, null, tabs), 2, 2); // recents, smileys, lion
		GridView page = (GridView) keyboard.findViewById(R.id.smiley_keyboard_page);
		// The tab's page switches once the keyboard's posted selection runs; until then it shows smileys.
		waitFor(() -> page.getAdapter().getCount() > 0 && String.valueOf(page.getAdapter().getItem(0)).startsWith("lion"));
		// Clicking the first lion sticker puts its code into a's text field.
		page.getAdapter().getView(0, null, page).performClick();

		EditText text = PingComposerWriteFragment.getInstance().mEditText;
		String sticker = text.getText().toString();
		assertEquals("<[sp_lion_c9im_sticker_1]>", sticker);
		// Each keystroke runs the composer's emotify over the text again.
		text.append("h");
		text.append("i");
		assertEquals(sticker + "hi", text.getText().toString());
		// One ImageSpan over the code's range shows the repeated emotify did not add a second
		// image on top of the first.
		assertEquals(1, text.getText().getSpans(0, sticker.length(), ImageSpan.class).length);
	}

	/** a's stored rows of the ping: whom each is with, and its state. */
	private List<String> rows(String packetId) {
		// Each row becomes "jid state", for example "b@DOMAIN DELIVERED_TO_USER", so the whole
		// result can be compared with a one-element list.
		List<String> rows = new ArrayList<String>();
		try (Cursor c = app.getContentResolver().query(PingMessageContract.CONTENT_URI,
				new String[] { "chat_with_jid", "message_state" }, "packet_id=?", new String[] { packetId }, null)) {
			while (c.moveToNext())
				rows.add(c.getString(0) + " " + c.getString(1));
		}
		return rows;
	}
}
