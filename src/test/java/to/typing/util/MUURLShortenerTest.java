package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MUURLShortenerTest {

    private HttpServer server;
    private String lastQuery;
    private final String setting = to.typing.Config.URL_SHORTENER_URL;

    @Before
    public void startShortener() throws Exception {
        // Answers like bit.ly's format=txt: a short URL derived from longUrl; "fail" in it gives 500.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v3/shorten", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            String longUrl = "";
            for (String p : lastQuery.split("&")) {
                // 8 is the length of "longUrl=". The value is percent-decoded, so the hash is
                // taken of the original URL.
                if (p.startsWith("longUrl=")) longUrl = URLDecoder.decode(p.substring(8), "UTF-8");
            }
            byte[] body = ("http://s.test/" + Integer.toHexString(longUrl.hashCode())).getBytes("UTF-8");
            exchange.sendResponseHeaders(longUrl.contains("fail") ? 500 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The shortener is expected to add its parameters after this existing access_token, as the
        // query checks below require.
        to.typing.Config.URL_SHORTENER_URL = "http://127.0.0.1:" + server.getAddress().getPort()
                + "/v3/shorten?access_token=t";
    }

    @After
    public void stop() {
        server.stop(0);
        to.typing.Config.URL_SHORTENER_URL = setting;
    }

    private String shorten(String url) throws InterruptedException {
        final String[] result = new String[1];
        MUURLShortener.shortenUrl(url, new MUURLShortener.MUURLShortenerListener() {
            @Override
            public void urlShortenerFinishedWithSuccess(String u, String shortened) {
                result[0] = u + " -> " + shortened;
            }

            @Override
            public void urlShortenerFinishedWithError(String u, Exception error) {
                result[0] = u + " -> error";
            }
        });
        // Waits at most 2400 × 25 ms = 60 s. It runs the main looper each round so callbacks
        // posted there can run.
        for (int i = 0; i < 2400 && result[0] == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void asksTheServiceInTheSettingAndReportsItsAnswer() throws Exception {
        String longUrl = "https://itunes.example/album?id=1&i=2";
        assertEquals(longUrl + " -> http://s.test/" + Integer.toHexString(longUrl.hashCode()), shorten(longUrl));
        // The long URL arrives percent-encoded, with ':' as %3A and '/' as %2F, right after the
        // token.
        assertTrue(lastQuery, lastQuery.startsWith("access_token=t&longUrl=https%3A%2F%2Fitunes.example"));
        assertTrue(lastQuery, lastQuery.endsWith("&format=txt"));

        // A 500 answer must reach the error callback.
        assertEquals("https://x.example/fail -> error", shorten("https://x.example/fail"));
    }
}
