package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the new-contact notice {@code <nc xmlns="nc"><p>phone</p><u>username</u></nc>}, which the
 * server puts on a message from a user who just joined and has this user's number; its values are
 * kept by name (p, u).
 */
public class NewContactProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        DefaultPacketExtension extension = new DefaultPacketExtension(parser.getName(), parser.getNamespace());
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth);
                event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                extension.setValue(name, parser.nextText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return extension;
    }
}
