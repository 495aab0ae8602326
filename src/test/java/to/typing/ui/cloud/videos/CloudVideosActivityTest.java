/*
 * Follows one YouTube video from search to a contact's device. Account a is registered and Bea
 * saved as a contact before the service is bound and MainActivity is built. The app's first login
 * therefore uses a, and the picker can show Bea. Each screen is built by hand from the intent its
 * parent started. Results travel back by receiveResult, inner to outer: viewer to videos, then
 * videos to main. After that, main's next started activity is the send picker that
 * pickIntoNewGroup drives. The test passes when b's other device receives a "y" widget carrying
 * the video's ID.
 */
package to.typing.ui.cloud.videos;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import to.typing.R;
import to.typing.TypingService;
import to.typing.core.user.User;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.ui.MainActivity;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.ping.PingMainComposerCameraFragment;

/**
 * The composer's gallery chooser opens the web videos picker; a YouTube search there finds the
 * stand-in feed's video, the viewer's share to chat hands it to the send picker, the viewer sends
 * it back, and it goes to the contact picked for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class CloudVideosActivityTest extends StandInScreensBase {

    @Test
    public void aFoundVideoIsSentToThePickedContact() throws Exception {
        // Opened before the app logs in, so b's device is already listening when the widget
        // arrives.
        BlockingQueue<Message> inbox = inboxOf("b");
        Start.register("a", DOMAIN, "pa");
        User b = new User("b@" + DOMAIN);
        b.setUsername("Bea");
        b.setIsContact(true);
        b.save();
        Start.bindTypingService(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The gallery button only works on an authenticated app, so the test waits here first.
        waitFor(TypingService::isAuthenticated);

        openCamera(main.get());
        PingMainComposerCameraFragment.getInstance().getView().findViewById(R.id.button_gallery_holder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Gallery
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's last item; the web-images test picks the one before it.
        shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 1); // YouTube
        Intent open = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        CloudVideosActivity videos = Robolectric.buildActivity(CloudVideosActivity.class, open).setup().get();
        ((TabHost) videos.findViewById(android.R.id.tabhost)).setCurrentTabByTag("search");
        // Runs the pending tab switch so the search fragment has a view to look up.
        shadowOf(Looper.getMainLooper()).idle();
        View search = videos.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText text = (EditText) search.findViewById(R.id.search);
        text.setText("surf"); // a2dogsurf in youtube.tsv
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = (ListView) search.findViewById(R.id.listview);
        // The single row matches the one entry for "surf" in the feed.
        waitFor(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent view = shadowOf(videos).getNextStartedActivityForResult().intent;
        VideoViewerActivity viewer = Robolectric.buildActivity(VideoViewerActivity.class, view).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.share_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Chat
        // The chat share starts the picker as a plain activity, not for a result. This only checks
        // that the message it carries holds the video ID.
        Intent shared = shadowOf(viewer).getNextStartedActivity();
        assertEquals("a2dogsurf", ((YoutubeMessage) shared.getParcelableExtra(MucAddPeople.EXTRA_MESSAGE_TO_SEND)).getVideoID());
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreateOptionsMenu(menu);
        viewer.onOptionsItemSelected(menu.getItem(0)); // send
        // Robolectric does not pass results between these built activities, so each result is
        // handed up by hand, innermost first.
        shadowOf(videos).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(main.get()).receiveResult(open, shadowOf(videos).getResultCode(), shadowOf(videos).getResultIntent());

        // After main gets the video back, it starts the send picker, and that picker intent is
        // what comes next.
        pickIntoNewGroup(main, shadowOf(main.get()).getNextStartedActivity(), "Bea");
        // "vi" is the widget's public parameter that holds the YouTube video ID.
        assertEquals("a2dogsurf", awaitWidget(inbox, "y").mPublicParams.get("vi"));
    }
}
