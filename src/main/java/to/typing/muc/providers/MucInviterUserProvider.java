/*
 * Builds a MucInviterUser from an inviter element. The jid comes from an attribute; nick, photo
 * and subject come from child elements read by the shared MucLeaveProvider.children helper.
 */
package to.typing.muc.providers;

import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.MucInviterUser;
import org.xmlpull.v1.XmlPullParser;

import to.typing.NamespacesConstants;

/** Parses {@code <i xmlns="muc_inviter" jid="JID"><nick/><photo/><subject/></i>}. */
public class MucInviterUserProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		MucInviterUser inviter = new MucInviterUser();
		inviter.setJid(parser.getAttributeValue("", NamespacesConstants.MUC_INVITER_JID_ATTRIBUTE_NAME));
		// Reads every child up to the element's end tag into a map keyed by element name. Children
		// other than these three are read but ignored, and a missing one gives null.
		Map<String, String> values = MucLeaveProvider.children(parser);
		inviter.setNick(values.get(NamespacesConstants.MUC_NICK_ELEMENT_NAME));
		inviter.setPhoto(values.get(NamespacesConstants.MUC_PHOTO_ELEMENT_NAME));
		inviter.setSubject(values.get(NamespacesConstants.MUC_SUBJECT_ELEMENT_NAME));
		return inviter;
	}
}
