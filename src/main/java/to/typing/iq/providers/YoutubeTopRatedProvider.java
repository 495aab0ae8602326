/*
 * Parses a top-rated YouTube IQ into a YouTubeTopRatedIQ, much like the favorites parser. The
 * differences: videos are appended to a list in document order, so repeated orders are all kept,
 * and the total attribute c is required. The start index is the smallest o among the topRated
 * blocks, or -1 if there are none, and the limit is the number of videos read.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.core.widgets.YoutubeMessage;
import to.typing.iq.YouTubeTopRatedIQ;

public class YoutubeTopRatedProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		YouTubeTopRatedIQ iq = new YouTubeTopRatedIQ();
		boolean done = false;

		iq.setVersion(parser.getAttributeValue(null, "v")); //version
		// Integer.parseInt throws when c is missing, so the whole parse fails before any video is
		// read.
		iq.setTotal(Integer.parseInt(parser.getAttributeValue(null, "c"))); //total
		//start index is set later by parsing the top rated

		int minOrder = Integer.MAX_VALUE, maxOrder = 0; //to set firstKey/startIndex
		while (!done) {
			int eventType = parser.next();
			String elementName = parser.getName();
			if (eventType == XmlPullParser.START_TAG) {
				if ("topRated".equals(elementName)) { //start toprated block
					// A missing or non-numeric o likewise aborts the IQ.
					int order = Integer.parseInt(parser.getAttributeValue(null, "o")); //order
					if (minOrder > order) minOrder = order;
					if (maxOrder < order) maxOrder = order;
					YoutubeMessage video = parseTopRatedVideo(parser);
					video.setOrder(order);
					// The list keeps arrival order: blocks with orders 7 then 2 are stored in that
					// order, and the start index becomes 2.
					iq.mVideos.add(video);
				}
			} else if (eventType == XmlPullParser.END_TAG && "query".equals(elementName)) {
				done = true;
			}
		}

		if (minOrder == Integer.MAX_VALUE)  iq.setStartIndex(-1); //no top rated (weird)
		else iq.setStartIndex(minOrder);
		
		iq.setLimit(iq.mVideos.size());

		return iq;
	}

	/**
	 * Reads one topRated block and returns at its end tag. End tags of unrecognised children are
	 * ignored because the end-tag check compares the name. V, d and r must parse as numbers, or
	 * the exception fails the whole IQ.
	 */
	private YoutubeMessage parseTopRatedVideo(XmlPullParser parser) throws Exception {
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
					video.setViewCount(Integer.valueOf(parser.getAttributeValue(null, "V")));
					video.setDuration(Integer.valueOf(parser.getAttributeValue(null, "d")));
                    video.setRating(Float.valueOf(parser.getAttributeValue(null, "r")));
                    // This is read last because nextText moves the parser past v, after which its
                    // attributes can no longer be read.
                    video.setRemoteMediaUri(parser.nextText());
				} else if ("t".equals(elementName)) {
					video.setThumbnailURL(parser.nextText());
				} else if ("h".equals(elementName)) {
					video.setHqThumbnailURL(parser.nextText());
				} else if ("l".equals(elementName)) {
					video.setRelatedUrl(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG 
					&& elementName.equals("topRated")) {
				return video;
			}
		}
		return null;
	}

}
