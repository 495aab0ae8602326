package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MucInvitedUser implements PacketExtension {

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
		// Null becomes an empty string, so both XML methods can escape and write the photo without
		// checking for null.
		return photo==null?"":photo;
	}

	public void setPhoto(String photo) {
		this.photo = photo;
	}

	private String nick;
	private String photo;
	private String jid;
	
	@Override
	public String getElementName() {
		return "invitee";
	}

	@Override
	public String getNamespace() {
		return "muc_invited";
	}
        
        public String toXML() {
		StringBuilder buf = new StringBuilder();

		// Nick is left out when null. Photo is always written, and is empty when unset. The xmlns
		// attribute carries getNamespace.
		buf.append("<").append(getElementName()).append(" xmlns='").append(getNamespace()).append("'>");
		if (getNick()!=null) 
		buf.append("<").append("nick").append(">").append(StringUtils.escapeForXML(getNick()))
				.append("</").append("nick").append(">");
		buf.append("<").append("photo").append(">").append(StringUtils.escapeForXML(getPhoto()))
		.append("</").append("photo").append(">");
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
	public String getSendElementName() {
            return "invite";
	}
        
	public String toDoInviteXML() {
		StringBuilder buf = new StringBuilder();

		// The JID is escaped before it goes into the single-quoted to attribute. Unlike toXML,
		// this element has no xmlns attribute.
		buf.append("<").append(getSendElementName()).append(" to='").append(StringUtils.escapeForXML(getJid())).append("'>");
		if (getNick()!=null)
                buf.append("<").append("nick").append(">").append(StringUtils.escapeForXML(getNick()))
				.append("</").append("nick").append(">");
                buf.append("<").append("photo").append(">").append(StringUtils.escapeForXML(getPhoto()))
		.append("</").append("photo").append(">");
		buf.append("</").append(getSendElementName()).append(">");
		return buf.toString();
	}
        

}
