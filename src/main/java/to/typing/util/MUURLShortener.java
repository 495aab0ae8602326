package to.typing.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import to.typing.Config;

/**
 * Shortens links through the URL-shortener service set in Config.URL_SHORTENER_URL, asked the
 * bit.ly v3 way: GET <setting>?longUrl=<encoded url>&format=txt, answered with the short URL as
 * plain text. The setting may carry its own query (an access token); the parameters are appended.
 */
public class MUURLShortener {

	public interface MUURLShortenerListener {
		void urlShortenerFinishedWithSuccess(String url, String shortenedUrl);

		void urlShortenerFinishedWithError(String originalURLString, Exception error);
	}

	/**
	 * Runs the request off the main thread; the listener is called on the main thread. A status
	 * other than 200, an empty answer or an I/O failure reports an error.
	 */
	public static void shortenUrl(final String url, final MUURLShortenerListener listener) {
		GCD.dispatchAsync(new Runnable() {
			@Override
			public void run() {
				try {
					final String shortUrl = requestShortUrl(url);
					new AutoRunnable() {
						@Override
						public void run() {
							listener.urlShortenerFinishedWithSuccess(url, shortUrl);
						}
					};
				} catch (final Exception e) {
					new AutoRunnable() {
						@Override
						public void run() {
							listener.urlShortenerFinishedWithError(url, e);
						}
					};
				}
			}
		});
	}

	static String requestShortUrl(String url) throws IOException {
		String service = Config.URL_SHORTENER_URL;
		String request = service + (service.contains("?") ? "&" : "?") + "longUrl="
				+ URLEncoder.encode(url, "UTF-8") + "&format=txt";
		HttpURLConnection connection = (HttpURLConnection) new URL(request).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("URL shortener answered " + status + " for " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			String shortUrl = out.toString("UTF-8").trim();
			if (shortUrl.length() == 0) {
				throw new IOException("URL shortener gave no short URL for " + url);
			}
			return shortUrl;
		} finally {
			connection.disconnect();
		}
	}
}
