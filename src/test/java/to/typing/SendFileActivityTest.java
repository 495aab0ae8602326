package to.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import to.typing.core.widgets.YoutubeMessage;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.ui.MainActivity;
import to.typing.ui.VideoIntroActivity;
import to.typing.ui.muc.MucAddPeople;

/** A link shared in from another app reaches the send picker, and the hand-off files are spent. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SendFileActivityTest {

    @Test
    public void sharedLinkReachesTheSendPicker() {
        Context context = RuntimeEnvironment.getApplication();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000; // GPUImageView needs it to inflate
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        context.getSharedPreferences(VideoIntroActivity.INTRO_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, true).commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=m1sunrise&feature=share");
        Robolectric.buildActivity(SendFileActivity.class, share).setup();
        Start.bindTypingService(RuntimeEnvironment.getApplication());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent picker = shadowOf(main).getNextStartedActivity();
        while (picker != null && !MucAddPeople.class.getName().equals(picker.getComponent().getClassName())) {
            picker = shadowOf(main).getNextStartedActivity();
        }
        ArrayList<Parcelable> messages = picker.getParcelableArrayListExtra(MucAddPeople.EXTRA_TO_SEND_MULTIPLE_MESSAGE);
        assertEquals(1, messages.size());
        assertEquals("m1sunrise", ((YoutubeMessage) messages.get(0)).getVideoID());
        assertFalse(new File(context.getFilesDir(), "send_to_chat.txt").exists());
    }
}
