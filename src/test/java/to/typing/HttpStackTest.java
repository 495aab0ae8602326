/*
 * Runs a JDK HttpServer on a free loopback port for each test. GET returns "hello " plus the path,
 * and PUT stores the body by path and answers with an MD5 ETag. The single test sends a request
 * through DefaultHttpClient, then through AsyncHttpClient, pumping the main looper until its
 * callback fires. It then uploads with AmazonS3Client, checking each result against what the
 * server sent or stored.
 */
package to.typing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * android-all carries a trimmed copy of some org.apache.http classes that the sandbox loads first.
 * One real loopback request through each HTTP stack the app uses shows they still work together.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {

    private HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence the concurrent
     * map.
     */
    private final Map<String, byte[]> stored = new ConcurrentHashMap<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            if (ex.getRequestMethod().equals("PUT")) {
                byte[] data = ex.getRequestBody().readAllBytes();
                stored.put(path, data);
                // The ETag is the quoted hex MD5 of the stored bytes, which the S3 client compares
                // with the MD5 of what it sent. %02x pads each byte, so 0x0a becomes "0a".
                StringBuilder md5 = new StringBuilder();
                try {
                    for (byte b : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                ex.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
                body = new byte[0];
            } else {
                body = ("hello " + path).getBytes();
            }
            // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void defaultHttpClientAsyncHttpAndS3ReachALoopbackServer() throws Exception {
        HttpResponse response = new DefaultHttpClient().execute(new HttpGet(base + "/plain"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals("hello /plain", EntityUtils.toString(response.getEntity()));

        AtomicReference<String> async = new AtomicReference<>();
        new AsyncHttpClient().get(base + "/async", new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int status, String content) {
                async.set(status + " " + content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                async.set("failed " + error);
            }
        });
        // Up to 6000 rounds of 10 ms, about 60 s. Each round idles the main looper so callbacks
        // posted to it get to run.
        for (int i = 0; i < 6000 && async.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("200 hello /async", async.get());

        // The handler shown checks no request signature, so any credentials pass.
        AmazonS3Client s3 = new AmazonS3Client(new BasicSessionCredentials("key", "secret", "token"),
                new ClientConfiguration());
        s3.setEndpoint(base);
        // Path-style access puts the bucket in the path, giving /bucket/dir/pic.jpg as the stored
        // key. Without chunked encoding the PUT body is the raw file bytes, which the final assert
        // compares.
        s3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), "picture bytes".getBytes());
        s3.putObject(new PutObjectRequest("bucket", "dir/pic.jpg", file));
        assertArrayEquals("picture bytes".getBytes(), stored.get("/bucket/dir/pic.jpg"));
    }
}
