package to.typing.util;

import java.text.Normalizer;
import java.util.Locale;

public class UrlUtils {

	/**
	 * True for local media addresses such as "file:///sdcard/a.jpg", which callers open with
	 * new File(URI.create(url)). Null gives false.
	 */
	public static boolean isFileUrl(String url) {
		return url != null && url.regionMatches(true, 0, "file://", 0, 7);
	}

	/**
	 * Makes a word usable as a hashtag: accents are dropped and everything but letters and digits
	 * is removed, in lower case. "Beyoncé Knowles" gives "beyonceknowles". Null stays null.
	 */
	public static String slug(String text) {
		if (text == null) {
			return null;
		}
		String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return plain.replaceAll("[^\\p{L}\\p{Nd}]", "").toLowerCase(Locale.ENGLISH);
	}
}
