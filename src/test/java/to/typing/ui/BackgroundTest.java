/*
 * Puts account a's main screen into the background and brings it back, while b watches a's
 * presence over a raw connection and pings a in between. A listener queues a's presences, and the
 * queue is cleared before each step so every wait sees only what that step caused: away on stop,
 * then a plain available on resume.
 */
package to.typing.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import to.typing.core.ping.PingChat;
import to.typing.core.widgets.TextMessage;
import to.typing.stubserver.RealTabHost;

/** The main screen leaving and coming back to the foreground, from the README's start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class BackgroundTest extends StandInScreensBase {

    @Test
    public void aFriendSeesAwayAndAvailableAndAPingInTheBackgroundIsNotified() throws Exception {
        XMPPConnection b = befriend()[1];
        // befriend logs in a first, so this closes a's raw session and leaves the app as a's only
        // login.
        raw.get(0).disconnect(); // a's other device
        BlockingQueue<Presence> seen = new LinkedBlockingQueue<Presence>();
        b.addPacketListener(p -> {
            if (((Presence) p).getFrom().startsWith("a@"))
                seen.add((Presence) p);
        }, new PacketTypeFilter(Presence.class));
        startAs("a");
        // Drops the presences sent while startAs logged the app in.
        seen.clear();

        launched.pause().stop();
        // Polls for up to waitFor's 600 rounds of 100 ms.
        waitFor(() -> seen.peek() != null && seen.peek().getMode() == Presence.Mode.away);
        seen.clear();

        TextMessage ping = new TextMessage("are you there?");
        ping.setTo("a@" + DOMAIN);
        ping.setIsPing(true);
        b.sendPacket(ping);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // Exactly one unread message means the ping was stored once, under b's chat.
        assertEquals(1, PingChat.loadPingChat(app, "b@" + DOMAIN).unreadMessageCount);

        launched.start().resume();
        Presence back = seen.poll(10, TimeUnit.SECONDS);
        assertEquals(Presence.Type.available, back.getType());
        // A mode of null together with type available is the plain available presence.
        assertEquals(null, back.getMode());
    }
}
