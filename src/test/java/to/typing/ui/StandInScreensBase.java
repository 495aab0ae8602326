package to.typing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import to.typing.R;
import to.typing.TypingService;
import to.typing.core.widgets.TextMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.core.widgets.WidgetMessagePacketExtension;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.Start;
import to.typing.stubserver.WebStandIn;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.muc.MucNameRoom;

/**
 * The app as one user against the stand-ins on 127.0.0.1 (chat on the app's port 443, web on a
 * free port), with accounts a and b, each also reachable from another device over the fork.
 */
public abstract class StandInScreensBase {

    protected static final String DOMAIN = "typing.test";
    protected ChatServer chat;
    protected WebStandIn web;
    protected final List<XMPPConnection> raw = new ArrayList<XMPPConnection>();
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The screen that startAs launched, and the app's service that it bound. */
    protected ActivityController<? extends Activity> launched;
    private TypingService service;

    @Before
    public void setUp() throws Exception {
        // The device has OpenGL ES 2 (GPUImage, which the composers and previews use, asks).
        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gl);
        chat = startOn443();
        web = new WebStandIn(0).start();
        chat.setWeb(web);
        StandInSettings.pointAt(web.getPort());
        chat.addAccount("a@" + DOMAIN, "pa");
        chat.addAccount("b@" + DOMAIN, "pb");
    }

    /** 127.0.0.1:443 is the app's fixed port; other test runs on this machine may hold it a while. */
    static ChatServer startOn443() throws Exception {
        for (int i = 0;; i++) {
            try {
                return new ChatServer().start();
            } catch (java.net.BindException e) {
                if (i == 300)
                    throw e;
                Thread.sleep(500);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        if (chat == null)
            return;
        for (XMPPConnection c : raw)
            c.disconnect();
        if (service != null)
            service.disconnect(); // or it would log in to the next test's stand-in
        chat.stop();
        web.stop();
    }

    /** A user's other device, on the fork's connection. */
    protected XMPPConnection login(String user) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", chat.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, app);
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = "p" + user;
        // As the app does: QuickPacketWriter logs in with RegisterManager's account.
        RegisterManager.getInstance().setAccountInfo(account);
        connection.setAccount(account);
        raw.add(connection);
        connection.connect();
        // The device runs in this process, where every connection gets the app's message handler:
        // off it, so what this device receives is not stored among the app's own messages.
        connection.removePacketListener(WidgetManager.getInstance());
        return connection;
    }

    /** a and b accept each other as contacts. */
    protected XMPPConnection[] befriend() throws Exception {
        XMPPConnection a = login("a"), b = login("b");
        Presence toB = new Presence(Presence.Type.subscribed), toA = new Presence(Presence.Type.subscribed);
        toB.setTo("b@" + DOMAIN);
        toA.setTo("a@" + DOMAIN);
        a.sendPacket(toB);
        b.sendPacket(toA);
        return new XMPPConnection[] {a, b};
    }

    protected static IQ ask(XMPPConnection connection, IQ iq) {
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        connection.sendPacket(iq);
        IQ answer = (IQ) collector.nextResult(5000);
        collector.cancel();
        assertNotNull(answer);
        return answer;
    }

    /**
     * The README's start as that user, then on to the tabs: with nothing unread the main screen
     * opens on its camera (once the camera is ready the splash overlay goes), which the user
     * leaves with Back.
     */
    protected Activity startAs(String user) throws Exception {
        Start.register(user, DOMAIN, "p" + user);
        // The service's connection is static: one left by an earlier test in this sandbox is
        // closed, so the app logs in afresh with this account (asked before binding, whose own
        // login may already be under way).
        boolean left = TypingService.isConnected();
        service = Start.bindTypingService(app);
        if (left) {
            service.getConnection().disconnect();
            service.connectIfRegistered();
        }
        launched = Start.launch(app);
        waitFor(() -> TypingService.isAuthenticated());
        Activity main = launched.get();
        waitFor(() -> main.findViewById(R.id.main_overlay).getVisibility() == View.GONE);
        if (main.findViewById(R.id.pager).getVisibility() != View.VISIBLE)
            main.onBackPressed();
        return main;
    }

    /** Opens the main screen's camera as a user does: "Camera" on the status tab. */
    protected static void openCamera(Activity main) throws Exception {
        main.findViewById(R.id.start_camera_talking).performClick();
        waitFor(() -> main.findViewById(R.id.main_overlay).getVisibility() == View.GONE);
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /** What reaches a user's other device. */
    protected BlockingQueue<Message> inboxOf(String user) throws Exception {
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        login(user).addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
        return inbox;
    }

    /** The widget of the first message of that widget type (abbreviated, e.g. "y") in the inbox. */
    protected static WidgetMessagePacketExtension awaitWidget(BlockingQueue<Message> inbox, String type) throws Exception {
        for (Message got; (got = inbox.poll(10, TimeUnit.SECONDS)) != null;) {
            WidgetMessagePacketExtension widget = (WidgetMessagePacketExtension) got.getExtension("w", "w");
            if (widget != null && type.equals(widget.getAbbreviatedWidgetType()))
                return widget;
        }
        throw new AssertionError("no " + type + " widget");
    }

    /**
     * In the send picker (MucAddPeople making a group) the contact shown by that name is picked
     * as well (the status row stays as it is), the group is named; once MucNameRoom has made the
     * room, its hand-off reaches MainActivity.
     */
    protected static void pickIntoNewGroup(ActivityController<MainActivity> main, Intent picker, String name) throws Exception {
        MucAddPeople add = Robolectric.buildActivity(MucAddPeople.class, picker).setup().get();
        ListView list = (ListView) add.findViewById(R.id.muc_add_list_view);
        waitFor(() -> position(list, name) >= 0);
        click(list, position(list, name));
        add.getOKButtonLayoutView().performClick();
        MucNameRoom room = Robolectric.buildActivity(MucNameRoom.class,
                shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) room.findViewById(R.id.display_name_edit_text)).setText("Group");
        RoboMenu menu = new RoboMenu(room);
        room.onCreateOptionsMenu(menu);
        room.onOptionsItemSelected(menu.getItem(0));
        waitFor(room::isFinishing);
        main.newIntent(shadowOf(room).getNextStartedActivity());
    }

    /**
     * In the send picker that the screen started for its result, the contacts shown by those names
     * are picked (with the rows checked by default) and the picked jids go back to the screen.
     */
    protected static void sendFromPicker(Activity screen, String... names) throws Exception {
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        MucAddPeople add = Robolectric.buildActivity(MucAddPeople.class, picker).setup().get();
        ListView list = (ListView) add.findViewById(R.id.muc_add_list_view);
        for (String name : names) {
            waitFor(() -> position(list, name) >= 0);
            click(list, position(list, name));
        }
        add.getOKButtonLayoutView().performClick();
        shadowOf(screen).receiveResult(picker, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    private static void click(ListView list, int row) {
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** The list row that shows the text, or -1. */
    private static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text))
                return i;
        }
        return -1;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView)
            return text.contentEquals(((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text))
                return true;
        }
        return false;
    }
}
