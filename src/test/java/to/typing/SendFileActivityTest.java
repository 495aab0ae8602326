/*
 * Plays a text share from another app into SendFileActivity, then opens MainActivity as the
 * signed-in user a and looks for the MucAddPeople screen it starts. The picker's intent must carry
 * one YoutubeMessage with the video id taken from the link. The first test then picks Bea into a
 * new group and waits for the widget to reach b's inbox.
 */
package to.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import to.typing.core.user.User;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.ui.MainActivity;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.VideoIntroActivity;
import to.typing.ui.muc.MucAddPeople;

/**
 * A link shared in from another app reaches the send picker (the hand-off files are spent), and
 * is sent to the group made of the contact picked there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SendFileActivityTest extends StandInScreensBase {

    @Test
    public void sharedLinkIsSentToTheContactPickedForIt() throws Exception {
        // Opened before anything is sent, so the widget cannot arrive unseen.
        BlockingQueue<Message> inbox = inboxOf("b");
        Start.register("a", DOMAIN, "pa");
        // b is saved as a contact named Bea so the picker can find them by that name.
        User b = new User("b@" + DOMAIN);
        b.setUsername("Bea");
        b.setIsContact(true);
        b.save();
        // The trailing &feature=share must not end up in the id, which has to stop at m1sunrise.
        ActivityController<MainActivity> main = shareAndOpenTheApp("https://www.youtube.com/watch?v=m1sunrise&feature=share");
        Intent picker = pickerStartedBy(main);
        ArrayList<Parcelable> messages = picker.getParcelableArrayListExtra(MucAddPeople.EXTRA_TO_SEND_MULTIPLE_MESSAGE);
        assertEquals(1, messages.size());
        assertEquals("m1sunrise", ((YoutubeMessage) messages.get(0)).getVideoID());
        // The hand-off file is gone once the picker intent has been built from it.
        assertFalse(new File(app.getFilesDir(), "send_to_chat.txt").exists());

        pickIntoNewGroup(main, picker, "Bea");
        // The widget b receives must carry the same id in its "vi" parameter.
        assertEquals("m1sunrise", awaitWidget(inbox, "y").mPublicParams.get("vi"));
    }

    @Test
    public void aLinkEndingInTheVideoIdKeepsTheId() throws Exception {
        Start.register("a", DOMAIN, "pa");
        // Here the id runs to the end of the link with nothing after it.
        ActivityController<MainActivity> main = shareAndOpenTheApp("https://www.youtube.com/watch?v=m1sunrise");
        Intent picker = pickerStartedBy(main);
        ArrayList<Parcelable> messages = picker.getParcelableArrayListExtra(MucAddPeople.EXTRA_TO_SEND_MULTIPLE_MESSAGE);
        assertEquals("m1sunrise", ((YoutubeMessage) messages.get(0)).getVideoID());
    }

    /** Another app shares the link (the intro already seen), then the user opens the app. */
    private ActivityController<MainActivity> shareAndOpenTheApp(String link) throws Exception {
        // commit writes synchronously, so the flag is in place before either activity reads it.
        app.getSharedPreferences(VideoIntroActivity.INTRO_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, true).commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link);
        // setup takes the activity through create, start and resume, where it handles the share.
        Robolectric.buildActivity(SendFileActivity.class, share).setup();
        Start.bindTypingService(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for the service login before returning, so a send made from the picker has a
        // connection.
        waitFor(TypingService::isAuthenticated);
        return main;
    }

    /** The send picker (MucAddPeople) among the screens that the main screen started. */
    private static Intent pickerStartedBy(ActivityController<MainActivity> main) {
        Intent picker = shadowOf(main.get()).getNextStartedActivity();
        // Each call removes one started intent. Intents for other screens are skipped, and null
        // comes back if the picker was never started.
        while (picker != null && !MucAddPeople.class.getName().equals(picker.getComponent().getClassName())) {
            picker = shadowOf(main.get()).getNextStartedActivity();
        }
        return picker;
    }
}
