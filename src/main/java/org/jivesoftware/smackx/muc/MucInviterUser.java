/*
 * Holds the inviter's JID, nick and photo plus the room subject, and writes them as the i element
 * that MultiUserChat.invite puts first in a room invite, ahead of the invitees. toXML writes
 * children through MucLeave.element, which skips nulls, so a null nick or subject is left out. A
 * photo element is still written when none is set, because getPhoto turns null into an empty
 * string.
 */
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Who invited people into a room, and the room's subject:
 * {@code <i xmlns="muc_inviter" jid="JID"><nick/><photo/><subject/></i>}.
 */
public class MucInviterUser implements PacketExtension {

	private String jid;
	private String nick;
	private String photo;
	private String subject;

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

	public String getPhoto() {
		return photo == null ? "" : photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getElementName() {
		return "i";
	}

	@Override
	public String getNamespace() {
		return "muc_inviter";
	}

	public String toXML() {
		StringBuilder buf = new StringBuilder("<i xmlns=\"muc_inviter\" jid=\"").append(StringUtils.escapeForXML(jid)).append("\">");
		MucLeave.element(buf, "nick", nick);
		MucLeave.element(buf, "photo", getPhoto());
		MucLeave.element(buf, "subject", subject);
		return buf.append("</i>").toString();
	}
}
