package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/** Reads {@code <C xmlns="C"/>} (skipping anything inside) into a ControlExtension. */
public class ControlExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		int depth = parser.getDepth();
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
			// Nothing inside is used.
		}
		return new ControlExtension();
	}
}
