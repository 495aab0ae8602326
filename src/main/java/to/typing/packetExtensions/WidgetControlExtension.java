package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.PacketExtension;

import to.typing.NamespacesConstants;

/**
 * Marks a message whose widget acts on another message ({@code <WC xmlns="WC"/>}), such as a
 * like. Receivers go by the widget type; nothing parses it back.
 */
public class WidgetControlExtension implements PacketExtension {

	public String getElementName() {
		return NamespacesConstants.NS_WIDGET_CONTROL_MESSAGE;
	}

	public String getNamespace() {
		return NamespacesConstants.NS_WIDGET_CONTROL_MESSAGE;
	}

	public String toXML() {
		return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\"/>";
	}
}
