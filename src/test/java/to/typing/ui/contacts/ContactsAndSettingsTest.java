package to.typing.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import to.typing.R;
import to.typing.SetAsActivity;
import to.typing.core.user.User;
import to.typing.iq.GetUsersProfileIQ;
import to.typing.iq.UpdateUserProfileIQ;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.me.UserSettingsFragment;
import to.typing.ui.StandInScreensBase;

/** The contacts list and the settings tab against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class ContactsAndSettingsTest extends StandInScreensBase {

    /** The row showing the user with this JID (rows keep their User on the initials view). */
    static View rowOf(ListView list, String jid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View initials = list.getChildAt(i).findViewById(R.id.user_initials);
            if (initials != null && initials.getTag() instanceof User && jid.equals(((User) initials.getTag()).getJid()))
                return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void bIsListedAndFoundAndSeesTheNameAndPhotoAChanges() throws Exception {
        XMPPConnection[] ab = befriend();
        User bob = new User();
        bob.setUsername("Bob");
        ask(ab[1], new UpdateUserProfileIQ(bob));
        for (XMPPConnection c : ab)
            c.disconnect();
        raw.clear();
        FragmentActivity main = (FragmentActivity) startAs("a");

        // ContactsFragment has no tab of its own (see the report); it runs in the main screen.
        ContactsFragment contacts = new ContactsFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, contacts).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        ListView list = (ListView) contacts.getView().findViewById(R.id.contacts_fragment_list);
        waitFor(() -> rowOf(list, "b@" + DOMAIN) != null);

        // A finds B with the search in the options menu; its suggestion opens B's profile.
        main.openOptionsMenu();
        SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("bo", false);
        waitFor(() -> search.getSuggestionsAdapter().getCount() == 1);
        Cursor found = search.getSuggestionsAdapter().getCursor();
        found.moveToFirst();
        assertEquals("b@" + DOMAIN, found.getString(found.getColumnIndex("jid")));

        // A tap on the suggestion (the list's route to a profile).
        AutoCompleteTextView box = (AutoCompleteTextView) search.findViewById(
                search.getResources().getIdentifier("android:id/search_src_text", null, null));
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactProfile.class.getName(), opened.getComponent().getClassName());
        assertEquals("b@" + DOMAIN, opened.getStringExtra(ContactProfile.EXTRA_JID));
        Robolectric.buildActivity(ContactProfile.class, opened).setup();

        // A renames itself in the settings tab.
        UserSettingsFragment settings = UserSettingsFragment.getInstance();
        EditText name = (EditText) settings.getView().findViewById(R.id.usersettings_username);
        name.setText("Ann");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The photo comes from another app's "set as": SetAsActivity keeps the cropped picture and
        // brings the main screen back, whose settings tab uploads it.
        SetAsActivity setAs = Robolectric.buildActivity(SetAsActivity.class).setup().get();
        shadowOf(setAs).callOnActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888)));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        waitFor(() -> {
            User me = User.findByJid("a@" + DOMAIN);
            return me != null && me.getPhotoURL() != null && me.getPhotoURL().startsWith(to.typing.Config.S3_ENDPOINT);
        });

        // B's fetch of A's profile.
        XMPPConnection b = login("b");
        User a = new User();
        a.setJid("a@" + DOMAIN);
        a.setVersion("1");
        GetUsersProfileIQ fetch = new GetUsersProfileIQ();
        fetch.addUser(a);
        User seen = ((GetUsersProfileIQ) ask(b, fetch)).getUserWithJid("a@" + DOMAIN);
        assertEquals("Ann", seen.getUsername());
        assertEquals(User.findByJid("a@" + DOMAIN).getPhotoURL(), seen.getPhotoURL());
    }
}
