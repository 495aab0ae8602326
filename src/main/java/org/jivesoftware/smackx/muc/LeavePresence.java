package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.packet.Presence;

/**
 * Leaves a room: an unavailable presence to ROOM/NICK (the member's JID with '@' as '_')
 * carrying a MucLeave with the member's JID and user name.
 */
public class LeavePresence extends Presence {

	public LeavePresence(String room, String jid, String username) {
		super(Presence.Type.unavailable);
		setTo(room + "/" + jid.replace("@", "_"));
		MucLeave leave = new MucLeave();
		leave.setJid(jid);
		leave.setNick(username);
		addExtension(leave);
	}
}
