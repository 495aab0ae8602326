package to.typing.ui.memories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Menu;
import android.widget.GridView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import to.typing.R;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.Memory;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.MemoriesIQ;
import to.typing.iq.providers.MemoriesProvider;
import to.typing.iq.providers.StorageTokenProvider;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/** A memory saved from a ping, through the grid, its select mode and the viewer, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MemoriesTest {

    /**
     * Used for the account JIDs and as the XMPP service name, so the server account, the
     * connection and the ping addresses all agree.
     */
    private static final String DOMAIN = "typing.test";
    private WebStandIn web;
    private ChatServer server;
    private XMPPConnection connection;
    private MemoriesActivity grid;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        server = new ChatServer(0).setWeb(web).start();
        StandInSettings.pointAt(web.getPort());
        // Only account a is created on the server; b appears only as the ping's recipient.
        server.addAccount("a@" + DOMAIN, "pa");
        // As TypingService.configure registers them.
        ProviderManager.getInstance().addIQProvider("query", "st", new StorageTokenProvider());
        // Both providers are registered before connect, so the server's memories replies parse
        // into MemoriesIQ objects, which onTheServer casts them to.
        ProviderManager.getInstance().addIQProvider("query", "mem", new MemoriesProvider());
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        // Security is off and reconnection is disallowed, so stopping the server in tearDown ends
        // the session instead of starting retries.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = "a";
        account.service_name = DOMAIN;
        account.password = "pa";
        account.resource = "memories-test";
        connection.setAccount(account);
        // QuickPacketWriter logs in with the account RegisterManager holds, as after sign-up.
        RegisterManager.getInstance().setAccountInfo(account);
        connection.connect();
        // MemoriesManager is a singleton. It gets this logged-in connection so that its adds and
        // removes go over the test's session.
        MemoriesManager.getInstance().setConnection(connection);
    }

    @After
    public void tearDown() throws Exception {
        connection.disconnect();
        server.stop();
        web.stop();
    }

    /**
     * Polls up to 6000 times at 10 ms each, about a minute, and runs queued main-looper work every
     * round so callbacks posted to the main thread can fire. On timeout it returns quietly, and
     * the caller's next line fails instead.
     */
    private static void waitFor(AtomicReference<?> ref) throws InterruptedException {
        for (int i = 0; i < 6000 && ref.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A memory saved from an image ping, as the composers save one, and the grid that shows it. */
    private GridView saveAndOpenGrid(String url) throws Exception {
        // An image ping from a to b with a caption, marked as a ping; it is passed below with the
        // URL and a 200x100 bitmap.
        Cloud9Message ping = new Cloud9Message(Cloud9Message.WidgetType.CAMERA, Cloud9Message.MessageType.IMAGE);
        ping.setIsPing(true);
        ping.setFrom("a@" + DOMAIN);
        ping.setTo("b@" + DOMAIN);
        ping.setBody("at the stadium");
        // An AtomicReference because memoryAdded may run on another thread than the test.
        final AtomicReference<Memory> added = new AtomicReference<Memory>();
        MemoriesManager.getInstance().addMemoryForMessage(ping, url,
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), new Listener() {
                    @Override
                    public void memoryAdded(Cloud9Message message, Memory memory) {
                        added.set(memory);
                    }
                }, RuntimeEnvironment.getApplication().getContentResolver());
        // If the add never reports back, added stays null and the next line fails with a
        // NullPointerException.
        waitFor(added);
        assertEquals(url, added.get().url);

        // The grid is opened only once the memory exists. It is kept in a field so the tests can
        // read its started activities and drive its menu.
        grid = Robolectric.buildActivity(MemoriesActivity.class).setup().get();
        GridView cells = (GridView) grid.findViewById(R.id.memories_grid);
        // The same 10 ms polling as waitFor, but on the grid's adapter count, which fills
        // asynchronously.
        for (int i = 0; i < 6000 && cells.getCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, cells.getCount());
        return cells;
    }

    /** The memories the server lists. */
    private List<Memory> onTheServer() {
        // Sends a list request and waits up to Smack's reply timeout for the reply with the same
        // packet id. On timeout nextResult gives null, and the cast followed by getMemories
        // throws.
        MemoriesIQ all = MemoriesIQ.getMemoriesIQ();
        // The collector is created before the packet is sent, so a fast reply cannot slip past it.
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(all.getPacketID()));
        connection.sendPacket(all);
        List<Memory> left = ((MemoriesIQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout())).getMemories();
        // Cancelling unregisters the collector from the connection once its one reply is read.
        collector.cancel();
        return left;
    }

    @Test
    public void aMemoryAddedFromAPingShowsInTheGridOpensInTheViewerAndIsRemovedOnTheServer() throws Exception {
        String url = "http://127.0.0.1:" + web.getPort() + "/static/ping-640x480.png";
        GridView cells = saveAndOpenGrid(url);
        // Clicks cell 0 with a freshly built row view. The grid answers by starting the viewer,
        // whose intent carries the URL under "uri".
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, cells.getItemIdAtPosition(0));
        Intent open = shadowOf(grid).getNextStartedActivity();
        assertEquals(url, open.getStringExtra("uri"));

        MediaViewer viewer = Robolectric.buildActivity(MediaViewer.class, open).setup().get();
        assertFalse(viewer.isFinishing());
        // This menu item brings up a confirmation dialog. Its positive button confirms, and the
        // loop below waits for the viewer to finish.
        shadowOf(viewer).clickMenuItem(Menu.FIRST + 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 6000 && !viewer.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(viewer.isFinishing());

        // The server no longer lists it.
        List<Memory> left = onTheServer();
        // Both a null list and an empty list count as nothing left.
        assertTrue(left == null || left.isEmpty());
    }

    @Test
    public void memoriesPickedInSelectModeAreRemovedOnTheServer() throws Exception {
        GridView cells = saveAndOpenGrid("http://127.0.0.1:" + web.getPort() + "/static/beach-640x480.png");
        // The menu is built by hand and passed to onCreateOptionsMenu, so its first item, Select,
        // can be chosen directly.
        RoboMenu menu = new RoboMenu(grid);
        grid.onCreateOptionsMenu(menu);
        grid.onOptionsItemSelected(menu.getItem(0)); // Select
        // In select mode this click marks cell 0 for the remove button that follows.
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, cells.getItemIdAtPosition(0));
        grid.findViewById(R.id.remove_image).performClick();
        // Waits up to 600 times 100 ms for any toast. A failure toast would also end the wait, and
        // the assertion below then tells the two apart.
        for (int i = 0; i < 600 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(grid.getString(R.string.success_remove_memories), ShadowToast.getTextOfLatestToast());
        List<Memory> left = onTheServer();
        assertTrue(left == null || left.isEmpty());
    }

    /**
     * A listener whose callbacks all do nothing; saveAndOpenGrid overrides only memoryAdded.
     */
    private static class Listener implements MemoriesManager.MemoriesManagerInterfaceListener {
        public void memoriesRemoved(List<Memory> memoriesRemoved) {
        }

        public void memoriesFailedToRemove(List<Memory> memoriesFailed) {
        }

        public void memoryAdded(Cloud9Message message, Memory memoryAdded) {
        }

        public void memoryFailedToAdd(Cloud9Message message) {
        }
    }
}
