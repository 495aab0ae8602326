package to.typing.packetExtensions;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * An acknowledgement of a message, in namespace S, carried by a message with the acknowledged
 * message's id: s (the server has it), f (the server stored or delivered it), A (delivered to the
 * user), r (read by the user).
 */
public class MessageStateExtension implements PacketExtension {

    public static final String NAMESPACE = "S";

    private final String mElementName;

    public MessageStateExtension(String elementName) {
        mElementName = elementName;
    }

    @Override
    public String getElementName() {
        return mElementName;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + mElementName + " xmlns=\"" + NAMESPACE + "\"/>";
    }
}
