/*
 * Makes a and b friends, posts a text status as a, and starts a's app to read the status id from
 * the list. b's raw connection then sends a like and a comment as Status24ExtraInfoIQ requests.
 * Starting a again is what brings those in, so the checks come after that second start: the badge
 * beside the typing title, the row's counts, and the notifications screen's entries.
 */
package to.typing.ui.status;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import to.typing.R;
import to.typing.core.status24.Status24;
import to.typing.core.status24.Status24Comments;
import to.typing.core.status24.Status24Likes;
import to.typing.iq.Status24ExtraInfoIQ;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.StandInScreensBase;

/** A's status is liked and commented on by B: A's app shows the notifications, the badge and the counts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StatusNotificationsTest extends StandInScreensBase {

    @Test
    public void bLikesAndCommentsAndAGetsTheNotificationsAndSeesTheCounts() throws Exception {
        // The first connection is a's and posts the status; the second is b's and sends the like
        // and comment.
        XMPPConnection[] ab = befriend();
        StatusScreensTest.post(ab[0]);
        startAs("a");
        ListView list = (ListView) StatusListFragment.getInstance().getView().findViewById(R.id.status_list);
        // A child beyond the header views means a status row has been laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > list.getHeaderViewsCount());
        // The status id is read from the Status24 stored as the tag of the comments-count view.
        long id = ((Status24) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.commentsNumber).getTag()).getStatusId();

        // B, on another device, likes and comments as the app does.
        ArrayList<Status24Likes> likes = new ArrayList<Status24Likes>();
        // A like with only its status id set is enough for the request.
        likes.add(new Status24Likes());
        likes.get(0).setStatusId(id);
        ask(ab[1], Status24ExtraInfoIQ.setStatus24ExtraInfoIQ(String.valueOf(id), likes, true));
        ArrayList<Status24Comments> comments = new ArrayList<Status24Comments>();
        comments.add(new Status24Comments());
        comments.get(0).setStatusId(id);
        comments.get(0).setComment("nice one");
        // The comment goes through the overload without the boolean argument.
        ask(ab[1], Status24ExtraInfoIQ.setStatus24ExtraInfoIQ(String.valueOf(id), comments));

        // A comes back to the app: it logs in again and syncs.
        Activity main = startAs("a");
        ViewGroup typing = (ViewGroup) main.findViewById(R.id.mainview_action_typing_title).getParent();
        // The badge is the typing title's next sibling and should read 2 once both the like and
        // the comment are synced.
        waitFor(() -> typing.getChildAt(1).isShown() && "2".equals(((TextView) typing.getChildAt(1)).getText().toString()));
        ListView mine = (ListView) StatusListFragment.getInstance().getView().findViewById(R.id.status_list);
        waitFor(() -> {
            View r = mine.getChildAt(mine.getHeaderViewsCount());
            return r != null && "1".equals(((TextView) r.findViewById(R.id.likesNumber)).getText().toString())
                    && "1".equals(((TextView) r.findViewById(R.id.commentsNumber)).getText().toString());
        });
        Activity notifications = Robolectric.buildActivity(Status24NotificationsFragmentActivity.class).setup().get();
        ListView shown = (ListView) notifications.findViewById(R.id.status_notifications_list);
        // One entry is expected for the like and one for the comment.
        assertEquals(2, shown.getAdapter().getCount());
        notifications.finish();
    }
}
