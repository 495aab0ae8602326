package to.typing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import to.typing.R;
import to.typing.TypingService;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

@RunWith(RobolectricTestRunner.class)
// The first test needs the fresh (dummy) account; the second registers one.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StartScreenTest {

    @Test
    public void firstRunOpensTheIntroThenTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.bindTypingService(app);
        assertEquals(VideoIntroActivity.class, Start.launch(app).get().getClass());

        // Set between the two launches, so only the second one opens MainActivity.
        app.getSharedPreferences(VideoIntroActivity.INTRO_SHARED_PREFERENCES, 0).edit()
                .putBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, true).commit();
        Activity main = Start.launch(app).get();
        assertEquals(MainActivity.class, main.getClass());
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertEquals(3, tabs.getTabWidget().getTabCount());
        assertEquals(MainActivity.STATUS_TAB, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void registeredAccountConnectsOnStart() throws Exception {
        // Started without startOn443's retry, so a port still held by another run fails this test
        // at once.
        ChatServer chat = new ChatServer().start();
        WebStandIn web = new WebStandIn(0).start();
        chat.setWeb(web);
        StandInSettings.pointAt(web.getPort());
        try {
            chat.addAccount("alice@typing.test", "secret");
            Start.register("alice", "typing.test", "secret");
            Start.bindTypingService(RuntimeEnvironment.getApplication());
            assertEquals(MainActivity.class, Start.launch(RuntimeEnvironment.getApplication()).get().getClass());
            // At most 300 rounds, each running 100 ms of main-looper tasks and sleeping 100 ms, so
            // about 30 seconds in all.
            for (int i = 0; i < 300 && !TypingService.isAuthenticated(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            assertTrue(TypingService.isAuthenticated());
            assertTrue(chat.session("alice@typing.test") != null);
        } finally {
            chat.stop();
            web.stop();
        }
    }
}
