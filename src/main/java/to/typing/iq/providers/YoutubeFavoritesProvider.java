/*
 * Parses a YouTube-favorites IQ into a YoutubeFavoritesIQ keyed by order. The version and an
 * optional total come from the attributes of the current element, and the o attribute of each f
 * block gives its order. parseYouTubeFavoriteVideo reads the v, t, h and l children of the block
 * into a YoutubeMessage. After the loop, the smallest order becomes the start index (-1 when there
 * are none), and the number of entries in the map becomes the limit.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.core.widgets.YoutubeMessage;
import to.typing.iq.YoutubeFavoritesIQ;

public class YoutubeFavoritesProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		YoutubeFavoritesIQ iq = new YoutubeFavoritesIQ();
		boolean done = false;

		iq.setVersion(parser.getAttributeValue(null, "v"));
		// start index is set later by parsing the favorites

		String total = parser.getAttributeValue(null, "c");
		// The total is optional here, unlike in the top-rated parser, where a missing c fails the
		// parse.
		if (total != null) {
			iq.setTotal(Integer.parseInt(total));
		}

		// minOrder starts at MAX_VALUE so that any order lowers it; for orders 5, 3 and 8 the
		// start index becomes 3.
		int minOrder = Integer.MAX_VALUE, maxOrder = 0; // to set
														// firstKey/startIndex
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if ("f".equals(elementName)) { // start favorite block
					// A missing or non-numeric o makes Integer.parseInt throw and fails the whole
					// IQ.
					int order = Integer.parseInt(parser.getAttributeValue(null,
							"o")); // order
					if (minOrder > order)
						minOrder = order;
					if (maxOrder < order)
						maxOrder = order;
					YoutubeMessage video = parseYouTubeFavoriteVideo(parser);
					video.setOrder(order);
					// Keying by order means a repeated o replaces the earlier video: orders 3, 3
					// and 4 leave 2 entries and a limit of 2.
					iq.mVideos.put(order, video);
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(elementName)) {
				done = true;
			}
		}

		if (minOrder == Integer.MAX_VALUE)
			iq.setStartIndex(-1);// no favorites
		else
			iq.setStartIndex(minOrder);

		iq.setLimit(iq.mVideos.size());

		return iq;
	}

	/**
	 * Reads one f block and returns at its end tag; end tags of other elements are ignored. V, d
	 * and r must be present and numeric, or Integer.valueOf and Float.valueOf throw and the whole
	 * IQ fails.
	 */
	private YoutubeMessage parseYouTubeFavoriteVideo(XmlPullParser parser)
			throws Exception {
		YoutubeMessage video = new YoutubeMessage();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if ("v".equals(elementName)) {
					video.setVideoID(parser.getAttributeValue(null, "i"));
					video.setTitle(parser.getAttributeValue(null, "T"));
					video.setSummary(parser.getAttributeValue(null, "s"));
					video.setAuthor(parser.getAttributeValue(null, "a"));
					video.setViewCount(Integer.valueOf(parser
							.getAttributeValue(null, "V")));
					video.setDuration(Integer.valueOf(parser
							.getAttributeValue(null, "d")));
					video.setRating(Float.valueOf(parser.getAttributeValue(null,
							"r")));
					// The v element's text is the media URI; it is read after the attributes
					// because nextText moves the parser past v.
					video.setRemoteMediaUri(parser.nextText());
				} else if ("t".equals(elementName)) {
					video.setThumbnailURL(parser.nextText());
				} else if ("h".equals(elementName)) {
					video.setHqThumbnailURL(parser.nextText());
				} else if ("l".equals(elementName)) {
					video.setRelatedUrl(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& "f".equals(elementName)) {
				return video;
			}
		}
		return null;
	}

}
