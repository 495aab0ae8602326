/*
 * Gives each test a fresh WebStandIn and ChatServer with accounts a and b. It registers the IQ and
 * extension providers and creates S3FileUploader and Status24Manager before any connection exists.
 * Each test logs in as a and posts a status with UploadStatus24DataTask, pumping the main looper
 * until the message turns read. It then logs in as b and asks Status24Manager for a's statuses.
 * For images, the listed media URL must match the posted one, lie under the S3 endpoint's image
 * path and be fetchable; for text, only the body is compared. The third test repeats the image
 * case with the uploader's clock offset forced to an hour.
 */
package to.typing.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.provider.ProviderManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.Config;
import to.typing.content_providers.Status24Manager;
import to.typing.core.status24.Status24;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.TextMessage;
import to.typing.core.widgets.WidgetMessagePacketExtensionProvider;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.Status24IQ;
import to.typing.iq.providers.Status24Provider;
import to.typing.iq.providers.StorageTokenProvider;
import to.typing.stubserver.ChatServer;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/**
 * An image status goes up through UploadStatus24DataTask (S3 upload with credentials from st, then
 * svq set) and another user's Status24Manager lists it with its media; a text status, which has no
 * file, is posted too.
 */
@RunWith(RobolectricTestRunner.class)
public class Status24UploadTest {

    private static final String DOMAIN = "typing.test";
    private WebStandIn web;
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        StandInSettings.pointAt(web.getPort());
        server = new ChatServer(0).setWeb(web).start();
        server.addAccount("a@" + DOMAIN, "pa");
        server.addAccount("b@" + DOMAIN, "pb");
        // As TypingService registers them.
        ProviderManager.getInstance().addIQProvider("query", "st", new StorageTokenProvider());
        ProviderManager.getInstance().addIQProvider("query", "svq", new Status24Provider());
        ProviderManager.getInstance().addExtensionProvider("w", "w", new WidgetMessagePacketExtensionProvider());
        // Loaded before a connection exists, so their creation listeners take it.
        new S3FileUploader(RuntimeEnvironment.getApplication());
        Status24Manager.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        web.stop();
    }

    private XMPPConnection login(String user, String password) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", server.getPort(), DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config, RuntimeEnvironment.getApplication());
        Account account = new Account();
        account.username = user;
        account.service_name = DOMAIN;
        account.password = password;
        // A different resource per user keeps a's and b's connections apart when both are open at
        // once, as happens in the listing step.
        account.resource = "a35-test-" + user;
        connection.setAccount(account);
        // Saved too, so the app-level account matches whoever logged in last.
        RegisterManager.getInstance().setAccountInfo(account);
        connection.connect();
        return connection;
    }

    /** As PingMainComposerImageFragment builds an image status and posts it. */
    private Cloud9Message postImageStatus() throws Exception {
        File image = File.createTempFile("status", ".jpg");
        FileOutputStream out = new FileOutputStream(image);
        // A 40×30 JPEG at quality 90 gives the upload a small real file.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        Status24 status = new Status24();
        status.setRandomStatusId();
        CameraMessage message = new CameraMessage();
        message.setLocalMediaUri(Uri.fromFile(image).toString());
        message.setMessageType(Cloud9Message.MessageType.IMAGE);
        message.setIsPing(true);
        message.setIsStatus(true);
        status.setMessage(message);
        status.setTimeToLive(0);
        status.setStatusToFromValues(status);
        // The message's packet id is the status id as a string, which ties the two together.
        message.setPacketID(String.valueOf(status.getStatusId()));
        // The absolute path is passed on as the one file to upload.
        return post(status, image.getAbsolutePath());
    }

    private static Cloud9Message post(Status24 status, String... file) throws Exception {
        Cloud9Message message = status.getMessage();
        // With no file argument, as for a text status, the task gets an empty array.
        new UploadStatus24DataTask(RuntimeEnvironment.getApplication(), status, false).start(file);
        // The status is prepared and saved right after the task starts, before the wait.
        status.prepareStatusToSave();
        status.save(RuntimeEnvironment.getApplication().getContentResolver());
        // wasPostedWithIQ marks the message read once the server gave the status its id.
        for (int i = 0; i < 6000 && message.getMessageState() != Cloud9Message.MessageState.READED_BY_USER; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Cloud9Message.MessageState.READED_BY_USER, message.getMessageState());
        return message;
    }

    private void assertListedForB(Cloud9Message posted) throws Exception {
        // a's connection stays open while b logs in.
        login("b", "pb");
        Status24IQ listed = Status24Manager.getInstance().getStatus24(DOMAIN, "a", 0);
        // The first listed status must be the one just posted, since each test starts with a fresh
        // ChatServer.
        Status24 status = listed.getStatus().get(0);
        String media = status.getMessage().getRemoteMediaURL();
        assertEquals(posted.getRemoteMediaURL(), media);
        assertTrue(media, media.startsWith(Config.S3_ENDPOINT + "/media/uploads/messages/images/"));
        // A 200 from the media URL shows the uploaded file can be fetched back.
        assertEquals(200, new DefaultHttpClient().execute(new HttpGet(media)).getStatusLine().getStatusCode());
    }

    @Test
    public void imageStatusPostedByAIsListedByBsStatus24ManagerWithItsMedia() throws Exception {
        login("a", "pa");
        assertListedForB(postImageStatus());
    }

    @Test
    public void textStatusWithNoFileIsPostedAndListed() throws Exception {
        login("a", "pa");
        // As PingComposerWriteFragment posts a text status.
        Status24 status = new Status24();
        status.setRandomStatusId();
        status.setTimeToLive(0);
        TextMessage message = new TextMessage("hello from a");
        message.setPacketID(String.valueOf(status));
        message.setIsPing(true);
        message.setIsStatus(true);
        status.setMessage(message);
        post(status);
        login("b", "pb");
        Status24IQ listed = Status24Manager.getInstance().getStatus24(DOMAIN, "a", 0);
        // Text statuses have no media, so only the body is compared.
        assertEquals("hello from a", listed.getStatus().get(0).getMessage().getBody());
    }

    @Test
    public void uploadSignedWithASkewedClockSurvivesTheSkewRetry() throws Exception {
        // As if the phone's clock were an hour behind S3's: every signed date is an hour late.
        Field offset = S3FileUploader.class.getDeclaredField("ComputedTimeOffset");
        // The field is private and static, so it is made accessible and set with a null target.
        // 3600 is the hour of skew.
        offset.setAccessible(true);
        offset.setInt(null, 3600);
        login("a", "pa");
        // The same check as in the plain image test must pass despite the offset.
        assertListedForB(postImageStatus());
    }
}
