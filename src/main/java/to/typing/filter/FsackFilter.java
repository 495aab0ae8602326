/*
 * Accepts only Smack Message packets that carry an extension with element name "f" in namespace
 * "S"; any other packet is rejected.
 */
package to.typing.filter;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class FsackFilter implements PacketFilter
{

	@Override
	public boolean accept(Packet packet)
	{
		if (packet instanceof Message
		    && (packet.getExtension("f", "S") != null))
		{
			return true;
		}
		return false;
	}

}
