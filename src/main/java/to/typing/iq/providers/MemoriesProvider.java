/*
 * Builds a MemoriesIQ from a memories reply by handing each "m" element to parseMemory and adding
 * the returned Memory, until the closing "query" tag. parseMemory fills one Memory field for each
 * recognized child tag, reading its text with nextText. It returns at the first end tag its own
 * loop sees.
 */
package to.typing.iq.providers;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import to.typing.core.memories.Memory;
import to.typing.iq.MemoriesIQ;

/**
 * The IQProvider that parses memories from the server. Each memory is an "m" element
 * whose child elements hold the memory fields.
 * <p/>
 *
 */
public class MemoriesProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        MemoriesIQ iq = new MemoriesIQ();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // When parseMemory returns, the parser is normally on the closing "m" tag, so the
                // next event here is whatever follows that element.
                if ("m".equals(name)) {
                    Memory m = parseMemory(parser);
                    iq.addMemory(m);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                if ("query".equals(name)) {
                    done = true;
                }
            }
        }
        return iq;
    }

    private Memory parseMemory(XmlPullParser parser) throws XmlPullParserException, IOException {
        Memory m = new Memory();
        boolean done = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("i".equals(name)) {
                    // Each field tag must hold text only; nextText throws XmlPullParserException
                    // if an element is nested inside it.
                    m.id = parser.nextText();
                }
                else if ("u".equals(name)) {
                    m.url = parser.nextText();
                }
                else if ("p".equals(name)) {
                    m.thumbUrl = parser.nextText();
                }
                else if ("t".equals(name)) {
                    m.type = parser.nextText();
                }
                else if ("ou".equals(name)) {
                    m.originUser = parser.nextText();
                }
                else if ("d".equals(name)) {
                    // The "d" text must be a whole number that fits in a long; otherwise parseLong
                    // throws and the reply fails.
                    m.date = Long.parseLong(parser.nextText());
                }
                else if ("e".equals(name)) {
                    m.extra = parser.nextText();
                }
                else if ("du".equals(name)) {
                    m.destinationUser = parser.nextText();
                }
                else if ("txt".equals(name)) {
                    m.text = parser.nextText();
                }
                else if ("s".equals(name)) {
                    m.sourceUI = parser.nextText();
                }
            }
            else if (eventType == XmlPullParser.END_TAG) {
                    // nextText leaves each recognized child on its own end tag, so the first end
                    // tag seen here is normally the closing "m". A child not listed above is not
                    // consumed, and its end tag ends this memory early; its later siblings then
                    // reach parseIQ, which skips everything except "m".
                    done = true;
            }
        }
        return m;
    }
}
