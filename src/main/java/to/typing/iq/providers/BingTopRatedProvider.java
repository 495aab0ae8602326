/*
 * Turns a Bing top rated reply into a BingTopRatedIQ. The version and total come from the query
 * element, and each "topRated" element becomes a BingMessage. Each message is appended to the IQ's
 * images in the order received and tagged with its "o" value. parseTopRatedImage reads the
 * element's "i" and "t" children and returns as soon as its closing tag arrives, so the main loop
 * carries on after that element until the closing "query" tag.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.core.widgets.BingMessage;
import to.typing.iq.BingTopRatedIQ;

/**
 * The IQProvider that creates bing top rated images from the server.
 * <p/>
 */

public class BingTopRatedProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        BingTopRatedIQ messages = new BingTopRatedIQ();
        boolean done = false;
        // the cursor position of the first and last image loaded from the server.
        int minOrder = Integer.MAX_VALUE;
        int maxOrder = 0;

        // Get the version / total from the query
        String version = parser.getAttributeValue(null, "v");
        // Here "c" is required: a missing or non-numeric total makes parseInt throw and the whole
        // reply fails.
        int total = Integer.parseInt(parser.getAttributeValue(null, "c"));
        messages.setVersion(version);
        messages.setTotal(total);
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("topRated".equals(name)) {
                    int order = Integer.parseInt(parser.getAttributeValue(null, "o"));
                    if (minOrder > order) {
                        minOrder = order;
                    }
                    if (maxOrder < order) {
                        maxOrder = order;
                    }
                    BingMessage bingImage = parseTopRatedImage(parser);
                    bingImage.setOrder(order); // save the cursor value for sorting
                    // Images are appended rather than keyed, so list position follows document
                    // order, not the "o" value.
                    messages.mImages.add(bingImage);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("query".equals(name)) {
                    done = true;
                    continue;
                }
            }
        }
        // With no "topRated" elements the start index is -1 and the limit 0. Otherwise the lowest
        // order is the start; for example, orders 10 and 11 give start 10 and limit 2.
        if (minOrder == Integer.MAX_VALUE) {
            messages.setStartIndex(-1);
        } else {
            messages.setStartIndex(minOrder);
        }
        messages.setLimit(messages.mImages.size());
        return messages;
    }

    private BingMessage parseTopRatedImage(XmlPullParser parser) throws Exception {
        BingMessage image = new BingMessage();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("i".equals(name)) { // image url
                    image.setImageFileSize(Integer.parseInt(parser.getAttributeValue(null, "s")));
                    image.setImageWidth(Integer.parseInt(parser.getAttributeValue(null, "w")));
                    image.setImageHeight(Integer.parseInt(parser.getAttributeValue(null, "h")));
                    image.setRemoteMediaUri(parser.nextText());
                } else if ("t".equals(name)) {
                    // A "t" child holds the thumbnail URL as its text.
                    image.setThumbnailURL(parser.nextText());
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Returning on the element's own end tag leaves the parser positioned so that the
                // outer loop's next call moves past this entry.
                if (name.equals("topRated")) {
                    return image;
                }
            }
        }
        return null;
    }

}
