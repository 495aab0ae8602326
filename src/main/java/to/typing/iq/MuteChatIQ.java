/*
 * Builds a SET IQ under the "mucs" namespace that sets the mute flag for one JID, for example
 * <query xmlns="mucs"><j id="x"><m>1</m></j></query> when mute is true.
 */
package to.typing.iq;

import org.jivesoftware.smack.packet.IQ;

public class MuteChatIQ extends IQ
{
	private String mJid;
	private boolean mMute = false;

	public MuteChatIQ(String jid, boolean mute)
	{
		setType(IQ.Type.SET);
		mMute = mute;
		mJid = jid;
	}

	private String makeElement(String name, String value)
	{
		return "<" + name + ">" + value + "</" + name + ">";
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"mucs\">");

		buf.append("<j id=\"" + mJid + "\">");
		// The mute flag is sent as "1" or "0".
		String mute = makeElement("m", mMute ? "1" : "0");
		buf.append(mute);
		buf.append("</j>");

		buf.append("</query>");
		String res = buf.toString();
		return res;
	}
}
