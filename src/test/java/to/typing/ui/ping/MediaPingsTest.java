package to.typing.ui.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import to.typing.R;
import to.typing.TypingService;
import to.typing.core.ping.PingChat;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.RegisterManager;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.RealTabHost;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.Start;
import to.typing.stubserver.WebStandIn;
import to.typing.ui.MainActivity;
import to.typing.util.SuperTextView;
import to.typing.util.VideoUtils;

/** Media pings: the camera, image and video composers send; the image and video viewers show. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GPUImageRenderStandIn.class, MediaRecorderStandIn.class, RealTabHost.class, RealTabHost.RealTabSpec.class})
public class MediaPingsTest {

	// b's JID. Every send goes to it, and its chat row is what the sending tests read back.
	private static final String B = "b@typing.test";
	// The application context, used for the database, resource strings, the content resolver and
	// launching the main screen.
	private final Context ctx = RuntimeEnvironment.getApplication();
	private WebStandIn web;
	private ChatServer chat;
	private TypingService service;

	@Before
	public void setUp() throws Exception {
		ConfigurationInfo gles2 = new ConfigurationInfo();
		gles2.reqGlEsVersion = 0x20000; // GPUImageView needs it to inflate
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
		web = new WebStandIn(0).start();
		chat = new ChatServer().start().setWeb(web);
		chat.addAccount("a@typing.test", "pa");
		// b gets an account too, as the recipient of every send here.
		chat.addAccount(B, "pb");
		StandInSettings.pointAt(web.getPort());
		Start.register("a", "typing.test", "pa");
		service = Start.bindTypingService(RuntimeEnvironment.getApplication());
		await(TypingService::isAuthenticated); // uploads take their storage credentials over it
		PingChat old = PingChat.loadPingChat(ctx, B); // the database outlives each test
		// Deleting the leftover chat means lastMessageTo sees only this test's message.
		if (old != null)
			old.delete(ctx.getContentResolver());
	}

	@After
	public void tearDown() throws Exception {
		// Teardown runs in reverse order: the service disconnects before the servers it talks to
		// stop.
		service.disconnect();
		chat.stop();
		web.stop();
	}

	// Polls up to 300 times. Each round advances the main looper by 100 ms, then sleeps 100 ms of
	// real time, about 30 s in all. Unlike a plain wait, it asserts the condition at the end, so a
	// timeout fails right here.
	private static void await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 300 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		}
		assertTrue(done.call());
	}

	// Reloads the chat from the database on every call and returns null until a chat with that JID
	// exists.
	private Cloud9Message lastMessageTo(String jid) {
		PingChat chat = PingChat.loadPingChat(ctx, jid);
		return chat == null ? null : chat.lastMessage;
	}

	/** The main screen from the README's start, its camera opened by "Camera" on the status tab. */
	private MainActivity openCamera() throws Exception {
		MainActivity main = (MainActivity) Start.launch((android.app.Application) ctx).get();
		main.findViewById(R.id.start_camera_talking).performClick();
		// The test treats the main overlay turning GONE as the sign that the camera is up.
		await(() -> main.findViewById(R.id.main_overlay).getVisibility() == View.GONE);
		return main;
	}

	private PingMainComposerImageFragment takePhoto() throws Exception {
		final MainActivity main = openCamera();
		PingMainComposerCameraFragment camera = PingMainComposerCameraFragment.getInstance();
		camera.getView().findViewById(R.id.take_photo).performClick();
		// Page index 2 is where this test expects the image composer after a photo.
		await(() -> main.mComposerViewPager.getCurrentItem() == 2);
		return PingMainComposerImageFragment.getInstance();
	}

	@Test
	public void anImagePingCarriesItsTemplateAndCaption() throws Exception {
		PingMainComposerImageFragment composer = takePhoto();
		((SuperTextView) composer.getView().findViewById(R.id.supertextview)).getEditText().setText("hello");
		composer.leftMovement(); // the next template
		composer.sendMessage(true, Arrays.asList(B));
		// The wait is on the caption "hello", not just any message, so an earlier message cannot
		// satisfy it.
		await(() -> lastMessageTo(B) != null && "hello".equals(lastMessageTo(B).getBody()));
		// One leftMovement moved from the first template to the next, so the message must name the
		// template at index 1.
		assertEquals(to.typing.Config.getPingTemplates().get(1).getName(), lastMessageTo(B).getMessagePingMediaTextTemplate());
	}

	@Test
	public void theImageComposerSavesToTheGalleryThenToMemories() throws Exception {
		View save = takePhoto().getView().findViewById(R.id.button_savePhoto);
		save.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Save to gallery
		await(() -> ctx.getString(R.string.saved_to_gallery).equals(ShadowToast.getTextOfLatestToast()));
		save.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Add to memories, the one offer left
		await(() -> ctx.getString(R.string.memories_add_success).equals(ShadowToast.getTextOfLatestToast()));
		save.performClick();
		assertEquals(1, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount()); // Cancel only
	}

	/** The width of the picture the image composer shows, 0 if none. */
	private static int shownWidth(PingMainComposerImageFragment composer) {
		// Any NullPointerException while reading the shown picture counts as no picture yet, so
		// pollers see 0.
		GPUImage shown = ((GPUImageView) composer.getView().findViewById(R.id.snap_container)).getGPUImage();
		try {
			return shown.getBitmapWithFilterApplied().getWidth();
		} catch (NullPointerException none) {
			return 0;
		}
	}

	@Test
	public void aPictureFromTheMemoriesIsSentByItsUrl() throws Exception {
		MainActivity main = openCamera();
		PingMainComposerCameraFragment.getInstance().getView().findViewById(R.id.button_gallery_holder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Memories
		Intent memories = shadowOf(main).getNextStartedActivityForResult().intent;
		// The file URI of a 40x30 temporary JPEG stands for the memory's URL.
		final String url = Uri.fromFile(jpeg(40, 30)).toString();
		// the memories screen answers with the picture picked in its viewer
		shadowOf(main).receiveResult(memories, android.app.Activity.RESULT_OK,
				new Intent().putExtra("result_url", url).putExtra("result_type", "i"));
		final PingMainComposerImageFragment composer = PingMainComposerImageFragment.getInstance();
		await(() -> shownWidth(composer) == 40); // the memory's own width (40x30)
		composer.sendMessage(true, Arrays.asList(B));
		// The message to b must carry that same file URL.
		await(() -> lastMessageTo(B) != null && url.equals(lastMessageTo(B).getRemoteMediaURL()));
	}

	@Test
	public void aPicturePickedFromTheGalleryIsSentAtItsOwnSize() throws Exception {
		MainActivity main = openCamera();
		PingMainComposerCameraFragment.getInstance().getView().findViewById(R.id.button_gallery_holder).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Gallery
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Image
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://media/external/images/media/7"); // as the gallery answers
		// The shadow content resolver serves this stream for the URI, so the composer reads a
		// 640x480 JPEG.
		shadowOf(ctx.getContentResolver()).registerInputStream(picked, new FileInputStream(jpeg(640, 480)));
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
		final PingMainComposerImageFragment composer = PingMainComposerImageFragment.getInstance();
		await(() -> shownWidth(composer) > 1); // the picture, not an empty preview
		assertEquals(640, shownWidth(composer));
		composer.sendMessage(true, Arrays.asList(B));
		await(() -> lastMessageTo(B) != null && lastMessageTo(B).getRemoteMediaURL() != null);
		final String url = lastMessageTo(B).getRemoteMediaURL();
		// The sent URL is read only after it serves JPEG bytes, since the upload can finish after
		// the message is saved.
		await(() -> CameraTest.jpegAt(url));
		BitmapFactory.Options sent = new BitmapFactory.Options();
		// inJustDecodeBounds reads only the image header, so outWidth and outHeight give the
		// uploaded size, which must match the original 640x480.
		sent.inJustDecodeBounds = true;
		try (InputStream in = new URL(url).openStream()) {
			BitmapFactory.decodeStream(in, null, sent);
		}
		assertEquals(640, sent.outWidth);
		assertEquals(480, sent.outHeight);
	}

	@Test
	public void aGalleryVideoIsSentAsAVideoPing() throws Exception {
		// VideoUtils builds a video file from one blank 64x64 bitmap and returns its path.
		String video = VideoUtils.createVideoFromImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 2f);
		Intent intent = new Intent(ctx, PingComposerVideo.class).putExtra(PingComposerVideo.EXTRA_FILE_PATH, video)
				.putExtra(PingComposerVideo.EXTRA_GALLERY_MESSAGE, true);
		PingComposerVideo composer = Robolectric.buildActivity(PingComposerVideo.class, intent).setup().get();
		composer.sendVideoMessage(true, Arrays.asList(B));
		await(() -> lastMessageTo(B) != null && lastMessageTo(B).getRemoteMediaURL() != null);
		assertEquals(Cloud9Message.MessageType.VIDEO, lastMessageTo(B).getMessageType());
	}

	@Test
	public void aVideoRecordedInTwoPartsIsSentAsAVideoPing() throws Exception {
		final MainActivity main = openCamera();
		PingMainComposerCameraFragment camera = PingMainComposerCameraFragment.getInstance();
		camera.getView().findViewById(R.id.media_switcher).performClick(); // to video
		// Two start and pause cycles of about a second each make a recording in two parts.
		for (int part = 0; part < 2; part++) {
			assertTrue(camera.startRecording());
			Thread.sleep(1000);
			camera.pauseRecording(false);
		}
		camera.getView().findViewById(R.id.button_ok).performClick();
		await(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent recorded = shadowOf(main).getNextStartedActivity();
		// The file handed to the composer must have two samples in its first track, one per
		// recorded part.
		assertEquals(2, MovieCreator.build(recorded.getStringExtra(PingComposerVideo.EXTRA_FILE_PATH)).getTracks().get(0).getSamples().size());
		PingComposerVideo composer = Robolectric.buildActivity(PingComposerVideo.class, recorded).setup().get();
		composer.sendVideoMessage(true, Arrays.asList(B));
		await(() -> lastMessageTo(B) != null && lastMessageTo(B).getRemoteMediaURL() != null);
		assertEquals(Cloud9Message.MessageType.VIDEO, lastMessageTo(B).getMessageType());
	}

	/** A received, unread media ping from B, its file already local. */
	private void receive(Cloud9Message.MessageType type, File media) {
		// Builds a message from b's phone resource to a's own JID, marked as a ping, with its
		// media already local, and saves it.
		CameraMessage m = new CameraMessage();
		m.setFrom(B + "/phone");
		m.setTo(RegisterManager.getInstance().getAccount().getJid());
		m.setIsPing(true);
		m.setMessageType(type);
		m.setBody(""); // the composers always send a caption, empty if none
		m.setLocalMediaUri(Uri.fromFile(media).toString());
		m.save(ctx.getContentResolver());
		// A chat row for b is saved with this message as its last one, so the viewer opened on b
		// has a ping to show.
		PingChat chat = new PingChat();
		chat.withJid = B;
		chat.lastMessage = m;
		// The dates and packet id come from the message, so the chat row matches the saved
		// message.
		chat.setLastMessageReceivedDate(m.getDate());
		chat.setLastMessageActivityDate(m.getDate());
		chat.setLastMessagePacketId(m.getPacketID());
		chat.save(ctx.getContentResolver());
	}

	private ReadPingActivity read() {
		return Robolectric.buildActivity(ReadPingActivity.class,
				new Intent(ctx, ReadPingActivity.class).putExtra("jid", B).putExtra("status_height", 0)).setup().get();
	}

	private static File jpeg(int width, int height) throws Exception {
		// A temporary file holding a blank bitmap of the given size, compressed as JPEG at quality
		// 90.
		File jpeg = File.createTempFile("picture", ".jpg");
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return jpeg;
	}

	@Test
	public void theImageViewerShowsAReceivedImageAndMarksItRead() throws Exception {
		receive(Cloud9Message.MessageType.IMAGE, jpeg(40, 30));
		final ReadPingActivity reader = read();
		await(() -> ((ImageView) reader.findViewById(R.id.ping_image_area)).getDrawable() != null);
		// Opening the viewer must change the stored message state to read by the user.
		await(() -> PingChat.loadPingChat(ctx, B).lastMessage.getMessageState() == Cloud9Message.MessageState.READED_BY_USER);
	}

	@Test
	public void theVideoViewerPlaysAReceivedVideo() throws Exception {
		String video = VideoUtils.createVideoFromImage(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), 2f);
		receive(Cloud9Message.MessageType.VIDEO, new File(video));
		final ReadPingActivity reader = read();
		// A non-null path on the VideoView shows the viewer has set the received file up for
		// playback.
		await(() -> shadowOf((VideoView) reader.findViewById(R.id.ping_video_area)).getVideoPath() != null);
	}
}
