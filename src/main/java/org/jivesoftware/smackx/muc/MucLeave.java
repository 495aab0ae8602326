package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A member leaving a room: {@code <l xmlns="muc_leave" jid="JID"><nick/></l>}. It goes out on the
 * leave presence, comes back on the room's answer to it and reaches the other members on a
 * message.
 */
public class MucLeave implements PacketExtension {

	private String jid;
	private String nick;

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	/** The bare JID of the member who left. */
	public String getUserLeavingMuc() {
		return StringUtils.parseBareAddress(jid);
	}

	@Override
	public String getElementName() {
		return "l";
	}

	@Override
	public String getNamespace() {
		return "muc_leave";
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<l xmlns=\"muc_leave\" jid=\"").append(StringUtils.escapeForXML(jid)).append("\">");
		element(buf, "nick", nick);
		return buf.append("</l>").toString();
	}

	/** Appends {@code <name>value</name>}, escaped; nothing for null. */
	static void element(StringBuilder buf, String name, String value) {
		if (value != null) {
			buf.append('<').append(name).append('>').append(StringUtils.escapeForXML(value)).append("</").append(name).append('>');
		}
	}
}
