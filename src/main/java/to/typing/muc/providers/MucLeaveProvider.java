package to.typing.muc.providers;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.MucLeave;
import org.xmlpull.v1.XmlPullParser;

import to.typing.NamespacesConstants;

/** Parses {@code <l xmlns="muc_leave" jid="JID"><nick/></l>} into a MucLeave. */
public class MucLeaveProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		MucLeave leave = new MucLeave();
		leave.setJid(parser.getAttributeValue("", NamespacesConstants.MUC_LEAVE_JID_ATTRIBUTE_NAME));
		leave.setNick(children(parser).get(NamespacesConstants.MUC_NICK_ELEMENT_NAME));
		return leave;
	}

	/** The text of each child element, read up to the end of the element the parser stands on. */
	static Map<String, String> children(XmlPullParser parser) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		int depth = parser.getDepth();
		for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth); event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				values.put(parser.getName(), parser.nextText());
			}
		}
		return values;
	}
}
