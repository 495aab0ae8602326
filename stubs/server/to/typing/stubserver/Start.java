package to.typing.stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ConfigurationInfo;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import to.typing.TypingService;
import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;

/**
 * The README's start (a host example, not a test): starts the stand-in chat server on
 * 127.0.0.1:443 and the HTTP stand-in, points the settings at them, launches the manifest's
 * LAUNCHER activity under the manifest's Application, runs the main looper while the app connects
 * and prints the activity and the texts on screen.
 *
 *   mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dto.typing.start.account=alice]
 *
 * With to.typing.start.account the account NAME@typing.test (password "secret") is made on the
 * stand-in and saved as the app's registered account first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class Start {

    @Test
    public void start() throws Exception {
        ChatServer chat = new ChatServer().start();
        WebStandIn web = new WebStandIn().start();
        chat.setWeb(web);
        StandInSettings.pointAt(web.getPort());
        Application app = RuntimeEnvironment.getApplication();

        String name = System.getProperty("to.typing.start.account");
        if (name != null) {
            chat.addAccount(name + "@typing.test", "secret");
            register(name, "typing.test", "secret");
        }
        bindTypingService(app);
        Activity activity = launch(app).get();

        for (int i = 0; i < 100 && !(name != null && TypingService.isAuthenticated()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("connected: " + TypingService.isConnected() + ", authenticated: "
                + TypingService.isAuthenticated() + " as " + RegisterManager.getInstance().getAccount().getJid());
        printTexts(activity.getWindow().getDecorView());
        chat.stop();
        web.stop();
    }

    /**
     * Leaves what a finished sign-up leaves once the server accepted the account: the account
     * saved, the user's own profile row, and the registration ended.
     */
    public static void register(String username, String domain, String password) {
        Account account = new Account();
        account.username = username;
        account.service_name = domain;
        account.password = password;
        account.countryIso3166 = "PT";
        RegisterManager.getInstance().setAccountInfo(account);
        new User(account.getJid()).save();
        RegisterManager.getInstance().endRegistration();
    }

    /**
     * The system's part: creates the service the app starts and hands its binder to binds, those
     * made before it was there (the Application's, at its start) included.
     */
    public static TypingService bindTypingService(Application app) {
        TypingService service = Robolectric.buildService(TypingService.class).create().get();
        ComponentName name = new ComponentName(app, TypingService.class);
        IBinder binder = service.onBind(new Intent(app, TypingService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
            connection.onServiceConnected(name, binder);
        return service;
    }

    /**
     * Starts the LAUNCHER activity and follows the activities it hands on to while finishing. The
     * device reports OpenGL ES 2, which the composer's GPUImageView needs to inflate.
     */
    public static ActivityController<? extends Activity> launch(Application app) throws ClassNotFoundException {
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        ActivityController<? extends Activity> activity = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Intent next;
        while (activity.get().isFinishing() && (next = shadowOf(activity.get()).getNextStartedActivity()) != null)
            activity = show(next);
        return activity;
    }

    static ActivityController<? extends Activity> show(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // As on a device, an activity that finishes in onCreate is never started or resumed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        return controller.get().isFinishing() ? controller
                : controller.start().postCreate(null).resume().visible();
    }

    static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
