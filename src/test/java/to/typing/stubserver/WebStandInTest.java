/*
 * Sends one request of each kind the WebStandIn answers, using the HTTP clients the app uses,
 * after setUp starts it on a fresh port and points Config at it. The registration test walks the
 * mapper calls: a code sent by SMS, checked once, then registered. The upload test signs
 * single-part and multipart puts with the AWS SDK, reads them back by GET, and has a wrong secret
 * refused. The feeds test parses the chart and video-search answers built from the data files.
 * tearDown stops the server after each test.
 */
package to.typing.stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One round trip per family of the HTTP stand-in, through the HTTP clients the app uses, with the
 * addresses StandInSettings puts into to.typing.Config (the app's own callers do not build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class WebStandInTest {

    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        StandInSettings.pointAt(web.getPort());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    /** As RegisterManager.register and resendToken ask: the answer, or "failed " and the body. */
    private String mapper(String call, String phone) throws Exception {
        // Set from a callback; the wait loop below reads it until it is non-null.
        final AtomicReference<String> answer = new AtomicReference<String>();
        // The country and phone number travel in headers, since the GET carries no body.
        Header[] headers = {new BasicHeader("Country", "PT"), new BasicHeader("PhoneNumber", phone)};
        // held to the end: android-async-http 1.4.4 holds its handler only weakly
        JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject data) {
                // On success the answer is the Federation field, or an empty string if the field
                // is absent.
                answer.set(data.optString("Federation"));
            }

            @Override
            public void onFailure(Throwable e, JSONObject data) {
                // A JSON failure body is returned whole after "failed ", so the test can compare
                // the server's exact error.
                answer.set("failed " + data);
            }

            @Override
            public void onFailure(Throwable e, String data) {
                // Non-JSON failures report the exception instead of a body.
                answer.set("failed " + e);
            }
        };
        new AsyncHttpClient().get(RuntimeEnvironment.getApplication(), to.typing.Config.FEDERATION_MAPPER_URL + "/" + call,
                headers, null, handler);
        // Waits up to 6000 × 10 ms (60 s), draining the main looper each time so callbacks posted
        // there run.
        for (int i = 0; i < 6000 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Keeps handler strongly reachable until the answer is read.
        java.lang.ref.Reference.reachabilityFence(handler);
        return answer.get();
    }

    @Test
    public void phoneCodeIsSentReadOnceAndThenMeansRegistered() throws Exception {
        // Before any token request, resend_token fails for this number.
        assertTrue(mapper("resend_token", "351912345678").startsWith("failed"));
        // get_token answers with the federation typing.test and triggers the SMS read below.
        assertEquals("typing.test", mapper("get_token", "351912345678"));
        HttpResponse sms = new DefaultHttpClient().execute(new HttpGet(
                "http://127.0.0.1:" + web.getPort() + "/sms?phone=351912345678"));
        String text = EntityUtils.toString(sms.getEntity());
        // As RegisterActivity.processSms reads the SMS.
        assertTrue(text, Pattern.compile(to.typing.Config.REGISTER_CODE_STRING + "[0-9][0-9][0-9]").matcher(text).matches());
        String code = text.replaceAll(to.typing.Config.REGISTER_CODE_STRING, "");
        // Once a token exists, resend_token succeeds, and the last SMS still equals the first, so
        // the code is unchanged.
        assertEquals("typing.test", mapper("resend_token", "351912345678"));
        assertEquals(text, web.lastSms("351912345678"));

        // The wrong code is 000, or 001 when the real code is 000, so it always differs. It is
        // refused, the real code is accepted once, and the same code is then refused.
        assertFalse(web.checkCode("PT", "351912345678", code.equals("000") ? "001" : "000"));
        assertTrue(web.checkCode("PT", "351912345678", code));
        assertFalse(web.checkCode("PT", "351912345678", code));
        // Registered now: the failure body names the federation (onAlreadyRegisteredAtFederation).
        assertEquals("failed {\"Federation\":\"typing.test\"}", mapper("get_token", "351912345678"));
        // A malformed number gets a JSON error body instead of a federation.
        assertEquals("failed {\"Error\":\"Invalid phone number\"}", mapper("get_token", "+351 91"));
    }

    /**
     * Each digest byte becomes two lowercase hex digits, zero-padded by %02x, and the whole is
     * wrapped in double quotes to match the ETag header.
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }

    /** GETs a public upload by the URL S3FileUploader.uploadFile returns; checks bytes and ETag. */
    private static void assertStored(String key, byte[] bytes) throws Exception {
        // Plain unsigned GET of endpoint/media/key.
        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(
                String.format("%s/%s/%s", to.typing.Config.S3_ENDPOINT, "media", key)));
        assertArrayEquals(bytes, EntityUtils.toByteArray(response.getEntity()));
        // The ETag must be the quoted MD5 of the whole content, for the multipart upload too.
        assertEquals(md5(bytes), response.getFirstHeader("ETag").getValue());
    }

    @Test
    public void signedUploadsSinglePartAndMultipartReadBackWithMd5ETags() throws Exception {
        // Registers the key pair the server checks signatures against.
        web.addCredentials("AKID", "secret");
        // As S3FileUploader.uploadFile builds its client.
        AmazonS3Client client = new AmazonS3Client(new BasicSessionCredentials("AKID", "secret", "token"), new ClientConfiguration());
        client.setEndpoint(to.typing.Config.S3_ENDPOINT);
        File small = File.createTempFile("photo", ".jpg");
        byte[] photo = "jpeg bytes".getBytes();
        Files.write(small.toPath(), photo);
        PutObjectRequest request = new PutObjectRequest("media", "p/k/1_photo.jpg", small);
        request.setCannedAcl(CannedAccessControlList.PublicRead);
        new TransferManager(client).upload(request).waitForCompletion();
        assertStored("p/k/1_photo.jpg", photo);

        File large = File.createTempFile("video", ".mp4");
        // 2 MiB plus 12345 bytes, with a 1 MiB threshold and part size, is sent as three parts:
        // two of 1048576 bytes and one of 12345.
        byte[] video = new byte[2 * 1024 * 1024 + 12345];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(video);
        Files.write(large.toPath(), video);
        TransferManager multipart = TransferManagerBuilder.standard().withS3Client(client)
                .withMultipartUploadThreshold(1024L * 1024).withMinimumUploadPartSize(1024L * 1024).build();
        multipart.upload(new PutObjectRequest("media", "p/k/2_video.mp4", large)).waitForCompletion();
        assertStored("p/k/2_video.mp4", video);

        // Same access key with a wrong secret; the put must fail with SignatureDoesNotMatch.
        AmazonS3Client stranger = new AmazonS3Client(new BasicSessionCredentials("AKID", "guess", "token"), new ClientConfiguration());
        stranger.setEndpoint(to.typing.Config.S3_ENDPOINT);
        try {
            stranger.putObject(new PutObjectRequest("media", "p/k/3_other.jpg", small));
            fail("stored with a wrong secret");
        } catch (AmazonS3Exception e) {
            assertEquals("SignatureDoesNotMatch", e.getErrorCode());
        }
    }

    @Test
    public void feedsAnswerFromTheDataFiles() throws Exception {
        // As MuGenreCache.downloadGenre reads the Rock chart (genre 21).
        Document chart = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(to.typing.Config.ITUNES_URL + "/US/rss/topsongs/limit=150/genre=21/explicit=true/xml");
        NodeList entries = chart.getElementsByTagName("entry");
        // The genre 21 chart must hold exactly two entries.
        assertEquals(2, entries.getLength());
        Element second = (Element) entries.item(1);
        // The second entry's name, im:id, artist link and second link all come from the same
        // record, the last ending in its id plus .m4a.
        assertEquals("Handshake", second.getElementsByTagName("im:name").item(0).getTextContent());
        assertEquals("900004", ((Element) second.getElementsByTagName("id").item(0)).getAttribute("im:id"));
        assertTrue(((Element) second.getElementsByTagName("im:artist").item(0)).getAttribute("href").endsWith("/id800003"));
        assertTrue(((Element) second.getElementsByTagName("link").item(1)).getAttribute("href").endsWith("/900004.m4a"));

        // As AbstractYouTubeSearchQuery asks, one result a page.
        HttpGet search = new HttpGet(to.typing.Config.YOUTUBE_FEED_URL
                + "/feeds/api/videos?v=2&q=dog%20cats&start-index=1&max-results=1&format=5&paid-content=false");
        search.addHeader("X-GData-Key", "key=" + to.typing.Config.YOUTUBE_DEVELOPER_KEY);
        Document feed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new DefaultHttpClient().execute(search).getEntity().getContent());
        // totalResults counts both matches while the page holds only the first, since max-results
        // is 1.
        assertEquals("2", feed.getElementsByTagName("openSearch:totalResults").item(0).getTextContent());
        assertEquals("a1catnap", feed.getElementsByTagName("yt:videoid").item(0).getTextContent());
        // The first link on page one is taken as the next page's URL and requested with the same
        // key header.
        String next = ((Element) feed.getElementsByTagName("link").item(0)).getAttribute("href");
        HttpGet page2 = new HttpGet(next);
        page2.addHeader("X-GData-Key", "key=" + to.typing.Config.YOUTUBE_DEVELOPER_KEY);
        feed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new DefaultHttpClient().execute(page2).getEntity().getContent());
        assertEquals("a2dogsurf", feed.getElementsByTagName("yt:videoid").item(0).getTextContent());
        // On page two the first link is rel previous, and the second link differs from the URL
        // that led here.
        assertEquals("previous", ((Element) feed.getElementsByTagName("link").item(0)).getAttribute("rel"));
        assertFalse(next.equals(((Element) feed.getElementsByTagName("link").item(1)).getAttribute("href")));
    }
}
