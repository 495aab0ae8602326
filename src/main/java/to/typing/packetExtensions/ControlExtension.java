package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.PacketExtension;

import to.typing.NamespacesConstants;

/**
 * Marks a control message ({@code <C xmlns="C"/>}), such as a like: it does not become the chat's
 * last message.
 */
public class ControlExtension implements PacketExtension {

	public String getElementName() {
		return NamespacesConstants.CONTROL_ELEMENT_NAME;
	}

	public String getNamespace() {
		return NamespacesConstants.NS_CONTROL_MESSAGE;
	}

	public String toXML() {
		return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
	}
}
