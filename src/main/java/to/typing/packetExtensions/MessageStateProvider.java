package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the acknowledgement elements r, s, f and A (namespace S) into a MessageStateExtension
 * named after the element.
 */
public class MessageStateProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String name = parser.getName();
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            // The elements carry nothing inside; skip whatever a server puts there.
        }
        return new MessageStateExtension(name);
    }
}
