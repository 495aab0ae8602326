package to.typing.ui.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.Cloud9imDatabase;
import to.typing.federation.RegisterManager;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;
import to.typing.ui.MainActivity;
import to.typing.ui.VideoIntroActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class RegisterTest {

    private static final String PHONE = "12015550123";
    private ChatServer chat;
    private WebStandIn web;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The app connects to port 443 only, which other runs on this machine may hold a while.
        for (int i = 0; chat == null; i++) {
            try {
                chat = new ChatServer().start();
            } catch (java.net.BindException e) {
                if (i == 120) throw e;
                Thread.sleep(1000);
            }
        }
        web = new WebStandIn(0).start();
        chat.setWeb(web);
        StandInSettings.pointAt(web.getPort());
        app = RuntimeEnvironment.getApplication();
        // Each test is a new install's first run: no saved account, database or connection yet.
        for (Field field : new Field[] {RegisterManager.class.getDeclaredField("mInstance"),
                Cloud9imDatabase.class.getDeclaredField("helper"), TypingService.class.getDeclaredField("mConnection")}) {
            // setAccessible lets the test write these fields, and set with a null target works
            // only on static fields, so all three are statics that would otherwise carry the
            // previous test's account, database helper and connection.
            field.setAccessible(true);
            field.set(null, null);
        }
        // Binding comes last so that the service starts from the cleared fields.
        Start.bindTypingService(app);
    }

    @After
    public void tearDown() throws Exception {
        chat.stop();
        web.stop();
    }

    @Test
    public void facebookSignUpFromTheIntroLogsIn() throws Exception {
        // On a fresh install the launched first screen is expected to be the intro; the cast fails
        // if it is not.
        VideoIntroActivity intro = (VideoIntroActivity) Start.launch(app).get();
        // The fb_connect group's first child is the text that is clicked.
        TextView connect = (TextView) ((android.view.ViewGroup) intro.findViewById(R.id.fb_connect)).getChildAt(0);
        connect.performClick();

        // Login runs off the test thread, so the test waits until the service is authenticated and
        // the intro is finishing.
        waitFor(() -> TypingService.isAuthenticated() && intro.isFinishing());
        // The account must not be a dummy, and the chat server must hold a session for its jid.
        assertFalse(RegisterManager.getInstance().getAccount().isDummy());
        assertNotNull(chat.session(RegisterManager.getInstance().getAccount().getJid()));
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newUserRegistersAPhoneNumberAndLandsOnTheMainScreen() throws Exception {
        ActivityController<RegisterActivity> controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        RegisterActivity register = controller.get();
        askForCode(register);

        register.processSms("+1000", web.lastSms(PHONE));
        waitFor(() -> flipper(register).getDisplayedChild() == 3);
        String jid = RegisterManager.getInstance().getAccount().getJid();
        assertTrue(TypingService.isAuthenticated());

        // The user leaves on the name step and opens the app again: it goes on there.
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        RegisterActivity again = (RegisterActivity) Start.launch(app).get();
        assertEquals(3, flipper(again).getDisplayedChild());
        ((EditText) again.findViewById(R.id.register_display_name_edit_text)).setText("Ana");
        again.findViewById(R.id.register_done_button_2).performClick();
        waitFor(again::isFinishing);
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra(MainActivity.EXTRA_FROM_REGISTER, false));
        assertTrue(TypingService.isAuthenticated());
        // The same jid after relaunch shows the resumed flow kept the account rather than
        // registering again.
        assertEquals(jid, RegisterManager.getInstance().getAccount().getJid());
        assertNotNull(chat.session(jid));
    }

    @Test
    public void thePhonesOwnNumberIsFilledInWithoutItsCountryCode() throws Exception {
        // The line number is set with a plus, for example +12015550123; the screen should split it
        // into the prefix +1 and 2015550123, which is PHONE.substring(1).
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("+" + PHONE);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        assertEquals("+1", ((TextView) register.findViewById(R.id.country_prefix_button)).getText().toString());
        assertEquals(PHONE.substring(1), ((EditText) register.findViewById(R.id.phone_number_edit_text)).getText().toString());
    }

    @Test
    public void wrongCodeShowsTheErrorAndAResendWorks() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        askForCode(register);
        // Keeping only the digits of the SMS text leaves the code.
        String code = web.lastSms(PHONE).replaceAll("[^0-9]", "");

        ((EditText) register.findViewById(R.id.token)).setText(code.equals("000") ? "001" : "000");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(register.getString(R.string.register_failed_to_register_confirm_code),
                ShadowToast.getTextOfLatestToast());
        assertEquals(2, flipper(register).getDisplayedChild());

        // Moves the main looper's clock 21 seconds ahead, running tasks due in that span, before
        // the resend is clicked.
        idle(21000);
        register.findViewById(R.id.resend_token_button).performClick();
        // The latest SMS is read only after the button has gone disabled following the click.
        waitFor(() -> !register.findViewById(R.id.resend_token_button).isEnabled());
        register.processSms("+1000", web.lastSms(PHONE));
        waitFor(() -> flipper(register).getDisplayedChild() == 3);
        assertTrue(TypingService.isAuthenticated());
        assertNotNull(chat.session(RegisterManager.getInstance().getAccount().getJid()));
    }

    /** Cover, then the number on step 1; waits for the code step. */
    private void askForCode(RegisterActivity register) throws Exception {
        // The number is typed without PHONE's leading 1, so the SMS looked up later under PHONE
        // belongs to this request.
        register.findViewById(R.id.register_done_button_cover).performClick();
        ((EditText) register.findViewById(R.id.phone_number_edit_text)).setText("2015550123");
        register.findViewById(R.id.register_done_button_1).performClick();
        waitFor(() -> flipper(register).getDisplayedChild() == 2);
    }

    private static ViewFlipper flipper(Activity activity) {
        return (ViewFlipper) activity.findViewById(R.id.register_view_flipper);
    }

    private static void idle(long millis) {
        // idleFor advances the main looper's clock by the span and runs the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Tries up to 300 times, idling 100 ms of looper time and sleeping 100 ms of real time
        // between tries so that posted tasks and background threads both make progress; after
        // about 30 seconds the assertTrue fails if the condition still does not hold.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            idle(100);
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }
}
