package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import to.typing.R;
import to.typing.core.user.User;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.WidgetManager;
import to.typing.iq.MemoriesIQ;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.MainActivity;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.memories.MediaViewer;
import to.typing.ui.memories.MemoriesActivity;

/**
 * The main screen's camera, from the README's start: a photo and a video reach a friend's device,
 * and so does a video that the gallery button picks in the memories.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GPUImageRenderStandIn.class, MediaRecorderStandIn.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
public class CameraTest extends StandInScreensBase {

    /** a, with b ("Bea") among its contacts, opens the camera from the status tab; b's device listens. */
    private BlockingQueue<Message> openCamera() throws Exception {
        // The inbox is taken before the screen starts, so every message sent afterwards can reach
        // the queue.
        BlockingQueue<Message> inbox = inboxOf("b");
        User bea = new User("b@" + DOMAIN);
        bea.setUsername("Bea");
        // Bea is marked as a contact and saved, which the picker choice by the name "Bea" relies
        // on.
        bea.setIsContact(true);
        bea.save();
        // This calls the base class's openCamera, which takes the started activity; this private
        // overload only adds the setup around it.
        openCamera(startAs("a"));
        return inbox;
    }

    @Test
    public void aPhotoTakenWithTheCameraReachesAFriend() throws Exception {
        BlockingQueue<Message> inbox = openCamera();
        MainActivity main = MainActivity.getInstance();
        main.findViewById(R.id.take_photo).performClick();
        // The switch to the image composer can come after the click returns, so the test waits for
        // the pager.
        waitFor(() -> main.mComposerViewPager.getCurrentItem() == MainActivity.IMAGE_COMPOSER_TAB);
        main.findViewById(R.id.button_send).performClick();
        sendFromPicker(main, "Bea");
        String url = received(inbox, Cloud9Message.MessageType.IMAGE).getRemoteMediaURL();
        waitFor(() -> jpegAt(url)); // the upload may end after the ping went out
    }

    /** The first ping of that type that b's device receives (an earlier test's may be resent first). */
    private static Cloud9Message received(BlockingQueue<Message> inbox, Cloud9Message.MessageType type) throws Exception {
        // Keeps polling while nothing has arrived or the wrong type has; each poll waits up to 10
        // s, and a null poll ends the loop. For example, if the queue holds an IMAGE then a VIDEO
        // and VIDEO is asked for, the first pass reads the IMAGE and the loop continues to the
        // VIDEO. If nothing arrives at all, received stays null and the assertion throws a
        // NullPointerException.
        Cloud9Message received = null;
        for (Message m; (received == null || received.getMessageType() != type) && (m = inbox.poll(10, TimeUnit.SECONDS)) != null;)
            received = WidgetManager.getInstance().messageToCloud9Message(m);
        assertEquals(type, received.getMessageType());
        return received;
    }

    // JPEG data starts with the FF D8 start-of-image marker, so two bytes are enough. Any
    // IOException, such as a missing file before the upload lands, gives false so the caller keeps
    // polling.
    static boolean jpegAt(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.read() == 0xFF && in.read() == 0xD8;
        } catch (IOException notYet) {
            return false;
        }
    }

    @Test
    public void aVideoFromTheMemoriesReachesAFriend() throws Exception {
        String url = "http://127.0.0.1:" + web.getPort() + "/static/goal.mp4";
        // a video memory that a saved from another device
        ask(login("a"), MemoriesIQ.addMemoryIQ(url, "v", url + ".jpg", "a@" + DOMAIN, "b@" + DOMAIN, "the goal", "p", null));
        BlockingQueue<Message> inbox = openCamera();
        MainActivity main = MainActivity.getInstance();
        main.findViewById(R.id.button_gallery_holder).performClick();
        // Item 1 of the gallery dialog opens the memories screen, started for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Memories
        // The intent of that result request is replayed to build the memories screen separately.
        Intent memories = shadowOf(main).getNextStartedActivityForResult().intent;
        MemoriesActivity grid = Robolectric.buildActivity(MemoriesActivity.class, memories).setup().get();
        GridView cells = (GridView) grid.findViewById(R.id.memories_grid);
        waitFor(() -> cells.getCount() > 0); // the app fetches them after logging in
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, cells.getItemIdAtPosition(0));
        Intent open = shadowOf(grid).getNextStartedActivityForResult().intent;
        MediaViewer viewer = Robolectric.buildActivity(MediaViewer.class, open).setup().get();
        // The click is retried on every poll until it is accepted and the viewer finishes.
        waitFor(() -> shadowOf(viewer).clickMenuItem(Menu.FIRST) && viewer.isFinishing()); // Send, once downloaded
        // The separately built activities are not linked, so each result is delivered by hand: the
        // viewer's to the grid, then the grid's to the main screen.
        shadowOf(grid).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(main).receiveResult(memories, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        // The main screen answers the result by starting the video composer, which is built from
        // that intent.
        PingComposerVideo composer = Robolectric.buildActivity(PingComposerVideo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        composer.findViewById(R.id.button_send).performClick();
        sendFromPicker(composer, "Bea");
        assertEquals(url, received(inbox, Cloud9Message.MessageType.VIDEO).getRemoteMediaURL());
    }

    @Test
    public void aVideoRecordedWithTheCameraReachesAFriend() throws Exception {
        BlockingQueue<Message> inbox = openCamera();
        MainActivity main = MainActivity.getInstance();
        main.findViewById(R.id.media_switcher).performClick();
        View record = main.findViewById(R.id.record);
        record.performClick();
        // The recording runs at least 3 s before the first attempt to stop it.
        Thread.sleep(3000);
        waitFor(() -> {
            record.performClick(); // stops once the recording has run long enough
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        // The intent the camera started once recording stopped opens the video composer.
        Intent recorded = shadowOf(main).getNextStartedActivity();
        PingComposerVideo composer = Robolectric.buildActivity(PingComposerVideo.class, recorded).setup().get();
        composer.findViewById(R.id.button_send).performClick();
        sendFromPicker(composer, "Bea");
        received(inbox, Cloud9Message.MessageType.VIDEO);
    }
}
