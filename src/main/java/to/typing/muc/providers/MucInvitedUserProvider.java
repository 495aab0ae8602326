/*
 * Builds a MucInvitedUser from an invitee element. The jid comes from an attribute; the nick and
 * photo come from child elements read by the shared MucLeaveProvider.children helper.
 */
package to.typing.muc.providers;

import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.muc.MucInvitedUser;
import org.xmlpull.v1.XmlPullParser;

import to.typing.NamespacesConstants;

/** Parses {@code <invitee xmlns="muc_invited" jid="JID"><nick/><photo/></invitee>}. */
public class MucInvitedUserProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		MucInvitedUser invitee = new MucInvitedUser();
		invitee.setJid(parser.getAttributeValue("", NamespacesConstants.MUC_INVITEE_JID_ATTRIBUTE_NAME));
		// Consumes the parser up to the invitee's end tag. An absent child leaves its value null,
		// and a repeated child keeps its last text.
		Map<String, String> values = MucLeaveProvider.children(parser);
		invitee.setNick(values.get(NamespacesConstants.MUC_NICK_ELEMENT_NAME));
		invitee.setPhoto(values.get(NamespacesConstants.MUC_PHOTO_ELEMENT_NAME));
		return invitee;
	}
}
