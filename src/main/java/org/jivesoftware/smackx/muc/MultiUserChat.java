package org.jivesoftware.smackx.muc;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.xmlpull.v1.XmlPullParser;

/**
 * The app's group rooms, in place of Smack's MultiUserChat. The server keeps each room's owner,
 * subject and members and joins invited users itself, so nobody joins by presence: the room IQs
 * of namespace {@code muc_room} create a room, invite into it and list its members (PROTOCOL.md
 * "Group rooms"). Leaving is a LeavePresence. Smack's own invitation listener stays for its
 * callers (Workgroup, WidgetManager).
 */
public class MultiUserChat {

	public static final String NAMESPACE = "muc_room";

	/** UserContract.CONTENT_URI, where the invite finds nicks and photos of the people it names. */
	private static final Uri USERS = Uri.parse("content://to.typing/users");

	static {
		ProviderManager.getInstance().addIQProvider("query", NAMESPACE, new RoomProvider());
	}

	private final Connection connection;
	private final String room;
	private String nickname;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room.toLowerCase();
	}

	public String getRoom() {
		return room;
	}

	public String getNickname() {
		return nickname;
	}

	/** Creates the room with this user as owner and only member, under the subject. */
	public synchronized void create(String nickname, String subject) throws XMPPException {
		RoomIQ create = new RoomIQ();
		create.setType(IQ.Type.SET);
		create.body = "<create nick=\"" + StringUtils.escapeForXML(nickname) + "\">" + escape(subject) + "</create>";
		request(connection, room, create);
		this.nickname = nickname;
	}

	/**
	 * Adds the users to the room. The server tells every member, with the inviter and the
	 * invitees (nick and photo from the user table, else the JID's user part); a subject given
	 * here becomes the room's.
	 */
	public void invite(ContentResolver cr, ArrayList<String> jids, String inviterJid, String subject) throws XMPPException {
		MucInviterUser inviter = new MucInviterUser();
		inviter.setJid(inviterJid);
		fill(cr, inviterJid, inviter, null);
		inviter.setSubject(subject);
		StringBuilder body = new StringBuilder(inviter.toXML());
		for (String jid : jids) {
			MucInvitedUser invitee = new MucInvitedUser();
			invitee.setJid(jid);
			fill(cr, jid, null, invitee);
			body.append(invitee.toDoInviteXML());
		}
		RoomIQ invite = new RoomIQ();
		invite.setType(IQ.Type.SET);
		invite.body = body.toString();
		request(connection, room, invite);
	}

	private static void fill(ContentResolver cr, String jid, MucInviterUser inviter, MucInvitedUser invitee) {
		String nick = StringUtils.parseName(jid);
		String photo = null;
		Cursor c = cr == null ? null : cr.query(USERS, new String[] { "username", "photo" }, "jid=?", new String[] { jid }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				nick = c.isNull(0) ? nick : c.getString(0);
				photo = c.getString(1);
			}
			c.close();
		}
		if (inviter != null) {
			inviter.setNick(nick);
			inviter.setPhoto(photo);
		} else {
			invitee.setNick(nick);
			invitee.setPhoto(photo);
		}
	}

	/** The room's members (bare JIDs) and subject, as the server keeps them. */
	public static RoomUsersInfo getRoomUsers(XMPPConnection connection, String room) throws XMPPException {
		RoomIQ reply = (RoomIQ) request(connection, room, new RoomIQ());
		return reply.info;
	}

	/** Calls the listener for each Smack (muc#user) invitation that reaches the connection. */
	public static void addInvitationListener(final Connection connection, final InvitationListener listener) {
		connection.addPacketListener(new PacketListener() {
			public void processPacket(Packet packet) {
				MUCUser user = (MUCUser) packet.getExtension("x", "http://jabber.org/protocol/muc#user");
				Message message = (Message) packet;
				if (user.getInvite() != null && message.getType() != Message.Type.error) {
					listener.invitationReceived(connection, packet.getFrom(), user.getInvite().getFrom(),
							user.getInvite().getReason(), user.getPassword(), message);
				}
			}
		}, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("x", "http://jabber.org/protocol/muc#user")));
	}

	private static IQ request(Connection connection, String room, RoomIQ iq) throws XMPPException {
		iq.setTo(room);
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		connection.sendPacket(iq);
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (reply == null) {
			throw new XMPPException("No response from the server.");
		}
		if (reply.getType() == IQ.Type.ERROR) {
			throw new XMPPException(reply.getError());
		}
		return reply;
	}

	private static String escape(String text) {
		return text == null ? "" : StringUtils.escapeForXML(text);
	}

	/** A muc_room query: what goes out in body, what came back in info. */
	static class RoomIQ extends IQ {
		String body = "";
		RoomUsersInfo info = new RoomUsersInfo();

		@Override
		public String getChildElementXML() {
			return "<query xmlns=\"" + NAMESPACE + "\">" + body + "</query>";
		}
	}

	/** Reads {@code <query xmlns="muc_room"><subject/><member/>…</query>}. */
	static class RoomProvider implements IQProvider {
		public IQ parseIQ(XmlPullParser parser) throws Exception {
			RoomIQ iq = new RoomIQ();
			for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getName().equals("query")); event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("subject")) {
					iq.info.subject = parser.nextText();
				} else if (event == XmlPullParser.START_TAG && parser.getName().equals("member")) {
					iq.info.users.add(parser.nextText());
				}
			}
			return iq;
		}
	}
}
