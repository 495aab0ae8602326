package to.typing.ui.cloud.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import to.typing.R;
import to.typing.core.ping.PingChat;
import to.typing.core.user.User;
import to.typing.core.widgets.BingMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.WidgetMessagePacketExtension;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.photo_viewer.PhotoViewer;
import to.typing.ui.ping.GPUImageRenderStandIn;

/**
 * The camera's gallery chooser opens the web-images picker: its top list shows the stand-in's top
 * rated images; a search there lists the stand-in's Bing results, and the one picked comes back to
 * the image composer and is sent as a ping.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GPUImageRenderStandIn.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
public class CloudImagesSearchTest extends StandInScreensBase {

    private Intent open, view;

    /** On the camera: the gallery button, Gallery, Web images. */
    private CloudImagesActivity openWebImages(Activity main) throws Exception {
        openCamera(main);
        main.findViewById(R.id.button_gallery_holder).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Gallery
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(chooser).clickOnItem(chooser.getListView().getCount() - 2); // Web images
        open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CloudImagesActivity.class.getName(), open.getComponent().getClassName());
        return Robolectric.buildActivity(CloudImagesActivity.class, open).setup().get();
    }

    /** In the web-images picker: a search for "pet" on its search tab, and the first image found opened. */
    private PhotoViewer viewTheFirstPet(CloudImagesActivity activity) throws Exception {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("search");
        shadowOf(Looper.getMainLooper()).idle();
        View search = activity.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText text = (EditText) search.findViewById(R.id.search);
        text.setText("pet"); // cat-window and dog-park in bing.tsv
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grid = (GridView) search.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 2);

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        view = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PhotoViewer.class, view).setup().get();
    }

    /** a sends the first pet found, through the viewer's Ping and the image composer, to those contacts. */
    private void sendTheFirstPetTo(String... names) throws Exception {
        Activity main = startAs("a");
        CloudImagesActivity activity = openWebImages(main);
        PhotoViewer viewer = viewTheFirstPet(activity);
        shadowOf(Looper.getMainLooper()).idle();
        viewer.onClickShare(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Ping
        shadowOf(activity).receiveResult(view, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        shadowOf(main).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        main.findViewById(R.id.button_send).performClick(); // the image composer's
        sendFromPicker(main, names);
    }

    @Test
    public void aSearchedImageIsSentAsAPing() throws Exception {
        BlockingQueue<Message> inbox = inboxOf("b");
        User bea = new User("b@" + DOMAIN);
        bea.setUsername("Bea");
        bea.setIsContact(true);
        bea.save();
        sendTheFirstPetTo("Bea");

        WidgetMessagePacketExtension widget = awaitWidget(inbox, "b");
        assertEquals("pet", widget.mPublicParams.get("q"));
        assertTrue(widget.mPublicParams.get("i").endsWith("/cat-window-600x600.png"));
    }

    /** The viewer opened by the picker offers Send once the image has loaded, and Send hands the image back. */
    @Test
    public void theViewersSendItemHandsTheLoadedImageBack() throws Exception {
        PhotoViewer viewer = viewTheFirstPet(openWebImages(startAs("a")));
        waitFor(() -> viewer.findViewById(R.id.image_view) != null); // the page is shown
        RoboMenu menu = new RoboMenu(viewer);
        viewer.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu); // as the action bar asks
        assertEquals(1, menu.size());
        MenuItem send = menu.getItem(0);
        assertEquals(app.getString(R.string.media_send), send.getTitle().toString());
        waitFor(send::isEnabled); // once the full image has loaded
        viewer.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, send);

        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        BingMessage image = shadowOf(viewer).getResultIntent().getParcelableExtra(PhotoViewer.EXTRA_RESULT_MESSAGE);
        assertTrue(image.getRemoteMediaUri().endsWith("/cat-window-600x600.png"));
    }

    /** Sent to two contacts, the picked image is a message of its own for each, and each chat shows its own. */
    @Test
    public void aSearchedImageSentToTwoContactsIsOneMessageForEach() throws Exception {
        chat.addAccount("c@" + DOMAIN, "pc");
        BlockingQueue<Message> toBea = inboxOf("b"), toCy = inboxOf("c");
        for (String[] contact : new String[][] {{"b", "Bea"}, {"c", "Cy"}}) {
            User user = new User(contact[0] + "@" + DOMAIN);
            user.setUsername(contact[1]);
            user.setIsContact(true);
            user.save();
        }
        sendTheFirstPetTo("Bea", "Cy");

        assertTrue(awaitWidget(toBea, "b").mPublicParams.get("i").endsWith("/cat-window-600x600.png"));
        assertTrue(awaitWidget(toCy, "b").mPublicParams.get("i").endsWith("/cat-window-600x600.png"));
        String b = "b@" + DOMAIN, c = "c@" + DOMAIN;
        waitFor(() -> PingChat.findByJid(b).lastMessage != null && PingChat.findByJid(c).lastMessage != null);
        Cloud9Message toB = PingChat.findByJid(b).lastMessage, toC = PingChat.findByJid(c).lastMessage;
        assertEquals(b, toB.getTo());
        assertEquals(c, toC.getTo());
        assertNotEquals(toB.getPacketID(), toC.getPacketID()); // each chat's last message is a row of its own
    }

    @Test
    public void theTopListShowsTheTopRatedImages() throws Exception {
        CloudImagesActivity activity = openWebImages(startAs("a"));
        ((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View featured = activity.getSupportFragmentManager().findFragmentByTag("featured").getView();
        GridView grid = (GridView) featured.findViewById(R.id.gridview);
        waitFor(() -> grid.getAdapter().getCount() == 8); // the rows of bing.tsv, none favourited yet
    }
}
