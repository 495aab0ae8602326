/*
 * Saves two users, opens the group members screen with their JIDs, and checks the grid: an add
 * cell plus one cell per member. Then it presses leave and expects RESULT_OK with the leave flag
 * set in the result intent.
 */
package to.typing.ui.muc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.R;
import to.typing.core.user.User;

/** The members screen of a group, with the manifest's Application. */
@RunWith(RobolectricTestRunner.class)
public class MucMembersActivityTest {

	@Test
	public void listsTheMembersAndReportsLeaving() {
		// The users are saved first, so the screen can show a username for each JID passed in the
		// intent.
		for (String name : new String[] { "b", "c" }) {
			User user = new User(name + "@typing.test");
			user.setUsername(name);
			user.save();
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MucMembersActivity.class)
				.putExtra(MucMembersActivity.EXTRA_MUC_USERS, new ArrayList<String>(Arrays.asList("b@typing.test", "c@typing.test")))
				.putExtra(MucMembersActivity.EXTRA_IN_MUC, true);
		Activity screen = Robolectric.buildActivity(MucMembersActivity.class, intent).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.membersGrid);
		// The add cell first, then one cell per member.
		assertEquals(3, grid.getAdapter().getCount());
		// Position 2 is the second member cell. Either name is accepted because the test does not
		// fix the member order.
		TextView second = (TextView) grid.getAdapter().getView(2, null, grid).findViewById(R.id.muc_username);
		assertTrue(Arrays.asList("b", "c").contains(second.getText().toString()));

		screen.findViewById(R.id.leaveButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(MucMembersActivity.EXTRA_LEAVE_GROUP_RESULT, false));
	}
}
