package to.typing.stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The group rooms (PROTOCOL.md "Group rooms"): addresses on a domain starting with "muc". The
 * IQs of namespace muc_room create a room, invite into it and list it; messages to a room go to
 * every member, and a leave presence takes the member out. The server joins invited users
 * itself, so no member joins by presence.
 */
public class Rooms implements IqHandler {

    public static final String NS = "muc_room";
    static final String INVITER_NS = "muc_inviter";
    static final String INVITED_NS = "muc_invited";
    static final String LEAVE_NS = "muc_leave";

    static class Room {
        final String owner;
        String subject;
        final Set<String> members = new LinkedHashSet<String>();

        Room(String owner, String subject) {
            this.owner = owner;
            this.subject = subject;
            members.add(owner);
        }
    }

    private final ChatServer server;
    private final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();

    Rooms(ChatServer server) {
        this.server = server;
    }

    static boolean isRoom(String jid) {
        String bare = ChatServer.bare(jid);
        int at = bare == null ? -1 : bare.indexOf('@');
        return at > 0 && bare.startsWith("muc", at + 1);
    }

    /** A member's address inside a room: ROOM/JID with '@' written as '_'. */
    static String occupant(String room, String member) {
        return room + "/" + member.replace('@', '_');
    }

    public synchronized Node handle(Session session, Node iq) throws IqError {
        String name = ChatServer.bare(iq.attr("to"));
        Node query = iq.children.get(0);
        Room room = rooms.get(name == null ? "" : name);
        Node create = query.child("create", null);
        if (create != null) {
            if (!isRoom(name) || session.jid == null) {
                throw new IqError(400, "modify", "bad-request");
            }
            if (room != null) {
                throw new IqError(409, "cancel", "conflict");
            }
            rooms.put(name, new Room(session.jid, create.text));
            return new Node("query", NS);
        }
        if (room == null) {
            throw new IqError(404, "cancel", "item-not-found");
        }
        if ("get".equals(iq.attr("type"))) {
            Node reply = new Node("query", NS).add(new Node("subject", null).text(room.subject));
            for (String member : room.members) {
                reply.add(new Node("member", null).text(member));
            }
            return reply;
        }
        if (!room.members.contains(session.jid)) {
            throw new IqError(403, "auth", "forbidden");
        }
        invite(name, room, session.jid, query);
        return new Node("query", NS);
    }

    /**
     * Adds the invite elements' users and tells every member, the new ones included, who invited
     * whom under which subject (the inviter's subject, when given, becomes the room's).
     */
    private void invite(String name, Room room, String inviterJid, Node query) {
        Node given = query.child("i", INVITER_NS);
        if (given != null && given.childText("subject") != null) {
            room.subject = given.childText("subject");
        }
        Node inviter = new Node("i", INVITER_NS).attr("jid", inviterJid)
                .add(new Node("nick", null).text(text(given, "nick")))
                .add(new Node("photo", null).text(text(given, "photo")))
                .add(new Node("subject", null).text(room.subject));
        List<Node> invitees = new ArrayList<Node>();
        for (Node invite : query.children) {
            String jid = ChatServer.bare(invite.attr("to"));
            if (invite.name.equals("invite") && jid != null && room.members.add(jid)) {
                invitees.add(new Node("invitee", INVITED_NS).attr("jid", jid)
                        .add(new Node("nick", null).text(text(invite, "nick")))
                        .add(new Node("photo", null).text(text(invite, "photo"))));
            }
        }
        Node message = new Node("message", "jabber:client").attr("id", UUID.randomUUID().toString())
                .attr("type", "groupchat").attr("from", occupant(name, inviterJid)).add(inviter);
        message.children.addAll(invitees);
        toMembers(room, message);
    }

    private static String text(Node node, String child) {
        String text = node == null ? null : node.childText(child);
        return text == null ? "" : text;
    }

    private void toMembers(Room room, Node stanza) {
        for (String member : room.members) {
            server.route(stanza.copy().attr("to", member));
        }
    }

    /**
     * A message or presence to a room. A member's message is acknowledged like a chat message and
     * goes to every member (the sender too) from ROOM/SENDER; anyone else's comes back as an
     * error. A leave presence takes the member out: the leaver gets an unavailable presence with
     * the leave, the others a message with it; leaving a room one is not in answers 404.
     * @return false when the stanza is not for a room
     */
    synchronized boolean take(Session session, Node stanza) {
        String name = ChatServer.bare(stanza.attr("to"));
        if (!isRoom(name) || stanza.name.equals("iq")) {
            return false;
        }
        Room room = rooms.get(name);
        if (stanza.name.equals("message")) {
            String id = stanza.attr("id");
            session.send(session.ack(id, "s"));
            if (room == null || !room.members.contains(session.jid)) {
                session.send(stanza.copy().attr("type", "error").attr("from", name).attr("to", session.fullJid())
                        .add(new Node("error", "jabber:client").attr("code", "404").attr("type", "cancel")
                                .add(new Node("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas"))));
                return true;
            }
            toMembers(room, stanza.attr("from", occupant(name, session.jid)));
            session.send(session.ack(id, "f"));
        } else if (stanza.name.equals("presence") && "unavailable".equals(stanza.attr("type"))) {
            Node leave = stanza.childIn(LEAVE_NS);
            if (leave == null) {
                leave = new Node("l", LEAVE_NS);
            }
            leave.attr("jid", session.jid);
            Node answer = new Node("presence", "jabber:client").attr("from", occupant(name, session.jid))
                    .attr("to", session.fullJid()).attr("type", "unavailable").add(leave);
            if (room == null || !room.members.remove(session.jid)) {
                session.send(answer.attr("type", "error").add(new Node("error", "jabber:client").attr("code", "404")
                        .attr("type", "cancel").add(new Node("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas"))));
                return true;
            }
            session.send(answer);
            toMembers(room, new Node("message", "jabber:client").attr("id", UUID.randomUUID().toString())
                    .attr("type", "groupchat").attr("from", answer.attr("from")).add(leave.copy()));
        }
        return true;
    }
}
