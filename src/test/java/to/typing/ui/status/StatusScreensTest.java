package to.typing.ui.status;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.content_providers.contracts.Status24Contract;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.TextMessage;
import to.typing.iq.Status24IQ;
import to.typing.stubserver.RealTabHost;
import to.typing.ui.StandInScreensBase;
import to.typing.ui.ping.PingComposerVideo;
import to.typing.ui.ping.share.ShareActivity;
import to.typing.util.VideoUtils;

/** The status tab, the scrolling reader, likes and comments, sharing to Facebook, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class StatusScreensTest extends StandInScreensBase {

    @Test
    public void bSeesAsNewStatusUnreadReadsItAndItTurnsRead() throws Exception {
        post(befriend()[0]);
        // After a posts, every raw connection is closed and the list emptied, so the app started
        // next is the only client from here on.
        for (XMPPConnection c : raw)
            c.disconnect();
        raw.clear();

        startAs("b");
        ListView list = (ListView) StatusListFragment.getInstance().getView().findViewById(R.id.status_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && list.getChildCount() > list.getHeaderViewsCount());
        View row = list.getChildAt(list.getHeaderViewsCount());
        // The status id comes from the Status24 stored as the tag of the comments-count view.
        long id = ((Status24) row.findViewById(R.id.commentsNumber).getTag()).getStatusId();
        TextView unread = (TextView) row.findViewById(R.id.unreadCountLabel);
        assertEquals(View.VISIBLE, unread.getVisibility());
        // A single unread status shows as 1.
        assertEquals("1", unread.getText().toString());

        row.performClick();
        // The row click only records an intent, and the reader is built from it on the next lines.
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(StatusScrollableReaderActivity.class.getName(), reader.getComponent().getClassName());
        Activity readerActivity = Robolectric.buildActivity(StatusScrollableReaderActivity.class, reader).setup().get();
        // Opening the reader should mark the status read, which hides the unread label on b's list
        // row.
        waitFor(() -> {
            View r = list.getChildAt(list.getHeaderViewsCount());
            return r != null && r.findViewById(R.id.unreadCountLabel).getVisibility() != View.VISIBLE;
        });

        // B likes it and comments on it.
        readerActivity.findViewById(R.id.likeButton_holder).performClick();
        readerActivity.findViewById(R.id.commentsButton_holder).performClick();
        Intent comments = shadowOf(app).getNextStartedActivity();
        assertEquals(Status24ExtraInfoActivity.class.getName(), comments.getComponent().getClassName());
        Activity commentsScreen = Robolectric.buildActivity(Status24ExtraInfoActivity.class, comments).setup().get();
        ((TextView) commentsScreen.findViewById(R.id.text_comment)).setText("nice one");
        commentsScreen.findViewById(R.id.post_button).performClick();
        ListView commentList = (ListView) commentsScreen.findViewById(R.id.comments_list);
        waitFor(() -> commentList.getAdapter() != null && commentList.getAdapter().getCount() == 1);
        // Waits for both the list counts and the stored versions, because the counts alone can
        // change before the server has answered.
        waitFor(() -> {
            View r = list.getChildAt(list.getHeaderViewsCount());
            // The versions move to the server's once it took the like and the comment.
            Status24 seen = Status24.loadFromCursor(String.valueOf(id), "a", DOMAIN);
            return "1".equals(((TextView) r.findViewById(R.id.likesNumber)).getText().toString())
                    && "1".equals(((TextView) r.findViewById(R.id.commentsNumber)).getText().toString())
                    && "1".equals(seen.getLikesVersion()) && "1".equals(seen.getCommentsVersion());
        });
        commentsScreen.finish();
        readerActivity.finish();
    }

    @Test
    public void aDeletesTheirOnlyStatusAndTheReaderCloses() throws Exception {
        // An earlier test's statuses may still be in this sandbox's database: a has none but this one.
        app.getContentResolver().delete(Status24Contract.CONTENT_URI, null, null);
        // login gives a raw connection for a that is used only to post the status.
        post(login("a"));
        startAs("a");
        ListView list = (ListView) StatusListFragment.getInstance().getView().findViewById(R.id.status_list);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > list.getHeaderViewsCount());
        list.getChildAt(list.getHeaderViewsCount()).performClick();
        Intent reader = shadowOf(app).getNextStartedActivity();
        StatusScrollableReaderActivity readerActivity = Robolectric.buildActivity(StatusScrollableReaderActivity.class, reader).setup().get();
        View delete = readerActivity.findViewById(R.id.delete_button);
        // The delete button turns visible some time after the reader opens, so the click waits for
        // it.
        waitFor(() -> delete.getVisibility() == View.VISIBLE);

        delete.performClick();
        // Confirming the dialog deletes the status; with none left, the reader is expected to
        // finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(readerActivity::isFinishing);
    }

    @Test
    public void aStatusVideoSharedToFacebookReachesTheGraph() throws Exception {
        startAs("a");
        // A blank 64 by 64 bitmap is turned into a video file, with 2f as the length argument.
        File video = new File(VideoUtils.createVideoFromImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 2f));
        // As the memories viewer's export to a status opens the video composer.
        Intent status = new Intent(app, PingComposerVideo.class).putExtra("file_path", video.getPath()).putExtra("is_status", true);
        PingComposerVideo composer = Robolectric.buildActivity(PingComposerVideo.class, status).setup().get();
        composer.findViewById(R.id.button_send).performClick();
        // The composer starts the share screen for a result, and the sharer is built from that
        // recorded intent.
        Intent share = shadowOf(composer).getNextStartedActivityForResult().intent;
        ShareActivity sharer = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        ListView social = (ListView) sharer.findViewById(R.id.social_list);
        social.getChildAt(1).findViewById(R.id.togglebutton).performClick(); // Facebook, below the header
        waitFor(() -> sharer.mIsToShareFacebook);
        sharer.findViewById(R.id.share_button).performClick();
        // The sharer's result code and intent are handed back to the composer by hand as the reply
        // to the share request.
        shadowOf(composer).receiveResult(share, shadowOf(sharer).getResultCode(), shadowOf(sharer).getResultIntent());

        waitFor(() -> app.getString(R.string.share_facebook_success).equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> upload = web.facebookUploads().get(0);
        assertEquals("videos", upload.get("edge"));
        // Comparing the source's length with the file's length checks that the whole video was
        // sent.
        assertEquals(video.length(), upload.get("source").length());
        // The status itself reaches the server in this test too, or its post would land on the next test's server.
        waitFor(() -> Status24Manager.getInstance().getStatus24(DOMAIN, "a", 0).getStatus().size() == 1);
    }

    /** A posts a text status from another device, as the composer builds it. */
    static void post(XMPPConnection a) {
        // The packet id, post id 77 and time-to-live 0 are fixed, so each call posts with the same
        // ids.
        TextMessage text = new TextMessage("hello from a");
        text.setPacketID("p1");
        text.setIsPing(true);
        text.setIsStatus(true);
        Status24IQ post = new Status24IQ(DOMAIN);
        // A SET IQ to the domain carries the text marked as both a ping and a status.
        post.setType(IQ.Type.SET);
        post.setMessage(text);
        post.setPostId("77");
        post.setTimeToLive(0);
        ask(a, post);
    }
}
