/*
 * Turns a Bing favorites query reply into a BingFavoritesIQ. It first reads the version and an
 * optional total from the query element. It then stores each "f" element as a BingMessage, keyed
 * by the element's "o" order value. parseIQ walks the stream until the closing "query" tag and
 * passes each "f" to parseBingFavoriteImage, which consumes events up to that element's own end
 * tag so the outer loop resumes after it. Afterwards the smallest order seen becomes the start
 * index and the number of stored images becomes the limit.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.core.widgets.BingMessage;
import to.typing.iq.BingFavoritesIQ;

/**
 * The IQProvider that creates bing favorites from the server.
 */
public class BingFavoritesProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        BingFavoritesIQ messages = new BingFavoritesIQ();
        boolean done = false;
        // the cursor position of the first and last image loaded from the server.
        int minOrder = Integer.MAX_VALUE;
        int maxOrder = 0;
        // Get the version / total from the query
        String version = parser.getAttributeValue(null, "v");
        String total = parser.getAttributeValue(null, "c");
        messages.setVersion(version);
        // The total is optional in this reply; without a "c" attribute setTotal is not called at
        // all.
        if (total != null) {
            messages.setTotal(Integer.parseInt(total));
        }
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("f".equals(name)) {
                    // Every "f" must carry a numeric "o" attribute; Integer.parseInt throws
                    // NumberFormatException when it is missing or not a number, and the whole
                    // parse fails.
                    int order = Integer.parseInt(parser.getAttributeValue(null, "o"));
                    if (minOrder > order) {
                        minOrder = order;
                    }
                    if (maxOrder < order) {
                        maxOrder = order;
                    }
                    BingMessage bingImage = parseBingFavoriteImage(parser);
                    bingImage.setOrder(order); // save the cursor value for sorting
                    messages.mImages.put(order, bingImage);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("query".equals(name)) {
                    done = true;
                    continue;
                }
            }
        }
        // If no "f" element was read, minOrder still holds Integer.MAX_VALUE, so the start index
        // becomes -1. For orders 5, 3 and 7 the start index becomes 3 and the limit 3.
        if (minOrder == Integer.MAX_VALUE) {
            messages.setStartIndex(-1);
        } else {
            messages.setStartIndex(minOrder);
        }
        messages.setLimit(messages.mImages.size());
        return messages;
    }

    private BingMessage parseBingFavoriteImage(XmlPullParser parser) throws Exception {
        BingMessage image = new BingMessage();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // Size, width and height must be numeric attributes of "i". nextText then reads
                // the image URL and leaves the parser on the closing "i" tag, so the loop's next
                // call moves on to the following sibling.
                if ("i".equals(name)) { // image url
                    image.setImageFileSize(Integer.parseInt(parser.getAttributeValue(null, "s")));
                    image.setImageWidth(Integer.parseInt(parser.getAttributeValue(null, "w")));
                    image.setImageHeight(Integer.parseInt(parser.getAttributeValue(null, "h")));
                    image.setRemoteMediaUri(parser.nextText());
                } else if ("t".equals(name)) {
                    image.setThumbnailURL(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if (name.equals("f")) {
                    done = true;
                }
            }
        }
        return image;
    }
}
