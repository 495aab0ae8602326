package to.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import to.typing.core.user.User;
import to.typing.core.widgets.WidgetMessagePacketExtension;
import to.typing.core.widgets.YoutubeMessage;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.Start;
import to.typing.ui.MainActivity;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.VideoIntroActivity;
import to.typing.ui.muc.MucAddPeople;
import to.typing.ui.muc.MucNameRoom;

/**
 * A link shared in from another app reaches the send picker (the hand-off files are spent), and
 * is sent to the group made of the contact picked there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class SendFileActivityTest extends StandInScreensBase {

    @Test
    public void sharedLinkIsSentToTheContactPickedForIt() throws Exception {
        BlockingQueue<Message> inbox = new LinkedBlockingQueue<Message>();
        login("b").addPacketListener(p -> inbox.add((Message) p), new PacketTypeFilter(Message.class));
        Start.register("a", DOMAIN, "pa");
        new User("a@" + DOMAIN).save();
        User b = new User("b@" + DOMAIN);
        b.setUsername("Bea");
        b.setIsContact(true);
        b.save();
        app.getSharedPreferences(VideoIntroActivity.INTRO_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putBoolean(VideoIntroActivity.INTRO_SHOW_BOOLEAN_KEY, true).commit();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://www.youtube.com/watch?v=m1sunrise&feature=share");
        Robolectric.buildActivity(SendFileActivity.class, share).setup();
        Start.bindTypingService(app);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(TypingService::isAuthenticated);
        Intent picker = shadowOf(main.get()).getNextStartedActivity();
        while (picker != null && !MucAddPeople.class.getName().equals(picker.getComponent().getClassName())) {
            picker = shadowOf(main.get()).getNextStartedActivity();
        }
        ArrayList<Parcelable> messages = picker.getParcelableArrayListExtra(MucAddPeople.EXTRA_TO_SEND_MULTIPLE_MESSAGE);
        assertEquals(1, messages.size());
        assertEquals("m1sunrise", ((YoutubeMessage) messages.get(0)).getVideoID());
        assertFalse(new File(app.getFilesDir(), "send_to_chat.txt").exists());

        // b is picked, the group named; the room is made and MainActivity sends the link into it
        MucAddPeople add = Robolectric.buildActivity(MucAddPeople.class, picker).setup().get();
        ListView list = (ListView) add.findViewById(R.id.muc_add_list_view);
        waitFor(() -> position(list, "Bea") >= 0);
        SparseBooleanArray checked = list.getCheckedItemPositions();
        click(list, checked.keyAt(checked.indexOfValue(true))); // the status row, checked by default
        click(list, position(list, "Bea"));
        add.getOKButtonLayoutView().performClick();
        MucNameRoom name = Robolectric.buildActivity(MucNameRoom.class,
                shadowOf(add).getNextStartedActivityForResult().intent).setup().get();
        ((EditText) name.findViewById(R.id.display_name_edit_text)).setText("Sunrise");
        RoboMenu menu = new RoboMenu(name);
        name.onCreateOptionsMenu(menu);
        name.onOptionsItemSelected(menu.getItem(0));
        waitFor(name::isFinishing);
        main.newIntent(shadowOf(name).getNextStartedActivity());

        WidgetMessagePacketExtension widget = null;
        for (Message got; (widget == null || !"y".equals(widget.getAbbreviatedWidgetType()))
                && (got = inbox.poll(10, TimeUnit.SECONDS)) != null;) {
            widget = got.getType() == Message.Type.groupchat ? (WidgetMessagePacketExtension) got.getExtension("w", "w") : null;
        }
        assertEquals("m1sunrise", widget.mPublicParams.get("vi"));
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
