/*
 * Runs one client connection on its own thread. It reads the stream header and, when the header
 * asks for it, runs a DIGEST-MD5 login through the JDK's SASL server. It then parses each
 * depth-two element into a Node: iq stanzas go to the handler for their child's namespace, and
 * messages and presences go to the ChatServer for routing. Logins share state through the server's
 * nextLogins map, which holds, per bare JID, the SaslServer whose challenge a later quick login
 * must answer. Writes synchronize on the socket, so replies from this thread and stanzas sent
 * through send cannot interleave.
 */
package to.typing.stubserver;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One client stream: the header, the DIGEST-MD5 login (PROTOCOL.md "Login"), then the stanzas.
 */
public class Session implements Runnable {

    private static final Pattern USERNAME = Pattern.compile("username=\"([^\"]*)\"");

    private final ChatServer server;
    private final Socket socket;
    private Writer out;
    private XmlPullParser parser;
    /** The domain the client named in its header. */
    public String domain;
    /** The bare JID once logged in, null on a stream without login. */
    public String jid;
    public String resource;
    boolean available;

    Session(ChatServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public String fullJid() {
        return jid + "/" + resource;
    }

    public void run() {
        try {
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            if (nextStart(1) == null || !parser.getName().equals("stream")) {
                return;
            }
            domain = parser.getAttributeValue("", "to");
            boolean login = "1".equals(parser.getAttributeValue("", "l"));
            boolean quick = "0".equals(parser.getAttributeValue("", "n"));
            resource = parser.getAttributeValue("", "r");
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " from='" + domain + "' id='" + UUID.randomUUID().toString().substring(0, 8) + "' version='1.0'>");
            if (login && !login(quick)) {
                return;
            }
            while (nextStart(2) != null) {
                stanza(Node.parse(parser));
            }
        } catch (Exception e) {
            // The client went away or sent what this server cannot read: the stream ends.
        } finally {
            close();
        }
    }

    /** Moves to the next start tag at this depth; null at the end of the stream. */
    private String nextStart(int depth) throws Exception {
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() == depth) {
                return parser.getName();
            }
            if (event == XmlPullParser.END_TAG && parser.getDepth() < depth) {
                return null;
            }
        }
        return null;
    }

    /**
     * n="1": a challenge, answered by an a element. n="0": the a element follows the header and
     * answers the challenge this server sent after the user's last login. After success the next
     * challenge goes out at once; after a failed quick login too, before the failure.
     */
    private boolean login(boolean quick) throws Exception {
        SaslServer sasl;
        if (quick) {
            if (!"a".equals(nextStart(2))) {
                return false;
            }
            String response = parser.nextText();
            Matcher user = USERNAME.matcher(new String(Base64.getDecoder().decode(response), StandardCharsets.UTF_8));
            String bare = user.find() ? (user.group(1) + "@" + domain).toLowerCase() : null;
            sasl = bare == null ? null : server.nextLogins.remove(bare);
            if (sasl == null || !verify(sasl, response)) {
                if (bare != null) {
                    sendNextChallenge(bare);
                }
                return fail();
            }
        } else {
            sasl = newSasl();
            challenge(sasl.evaluateResponse(new byte[0]));
            if (!"a".equals(nextStart(2)) || !verify(sasl, parser.nextText())) {
                return fail();
            }
        }
        jid = (sasl.getAuthorizationID() + "@" + domain).toLowerCase();
        write("<success xmlns='" + ChatServer.SASL_NS + "'/>");
        sendNextChallenge(jid);
        server.online(this);
        return true;
    }

    private boolean verify(SaslServer sasl, String response) {
        try {
            sasl.evaluateResponse(Base64.getDecoder().decode(response));
            return sasl.isComplete();
        } catch (SaslException | IllegalArgumentException e) {
            return false;
        }
    }

    private boolean fail() throws IOException {
        write("<failure xmlns='" + ChatServer.SASL_NS + "'><not-authorized/></failure></stream:stream>");
        return false;
    }

    private void sendNextChallenge(String bare) throws IOException {
        SaslServer next = newSasl();
        challenge(next.evaluateResponse(new byte[0]));
        server.nextLogins.put(bare, next);
    }

    private void challenge(byte[] challenge) throws IOException {
        write("<challenge xmlns='" + ChatServer.SASL_NS + "'>" + Base64.getEncoder().encodeToString(challenge) + "</challenge>");
    }

    /** DIGEST-MD5 for xmpp/domain against the server's accounts. */
    private SaslServer newSasl() throws SaslException {
        Map<String, String> props = new HashMap<String, String>();
        props.put(Sasl.QOP, "auth");
        return Sasl.createSaslServer("DIGEST-MD5", "xmpp", domain, props, callbacks -> {
            String name = null;
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    name = ((NameCallback) callback).getDefaultName();
                } else if (callback instanceof RealmCallback) {
                    RealmCallback realm = (RealmCallback) callback;
                    realm.setText(realm.getDefaultText() != null ? realm.getDefaultText() : domain);
                } else if (callback instanceof PasswordCallback) {
                    String password = name == null ? null : server.password(name + "@" + domain);
                    ((PasswordCallback) callback).setPassword(password == null ? null : password.toCharArray());
                } else if (callback instanceof AuthorizeCallback) {
                    AuthorizeCallback authorize = (AuthorizeCallback) callback;
                    authorize.setAuthorized(authorize.getAuthenticationID().equals(authorize.getAuthorizationID()));
                }
            }
        });
    }

    private void stanza(Node stanza) throws IOException {
        if (stanza.name.equals("iq")) {
            iq(stanza);
        } else if (jid == null || server.rooms.take(this, stanza)) {
            return;
        } else if (stanza.name.equals("message")) {
            message(stanza);
        } else if (stanza.name.equals("presence")) {
            presence(stanza);
        }
    }

    static boolean isChat(Node message) {
        return message.childIn(ChatServer.STATE_NS) == null && message.childIn(ChatServer.CHAT_STATES_NS) == null;
    }

    /**
     * A chat message is acknowledged with s on arrival and f once delivered or stored; a delivery
     * also sends A back. Receipts (namespace S) go on like messages but without acknowledgements;
     * chat states go only to a user who is online.
     */
    private void message(Node message) throws IOException {
        String to = ChatServer.bare(message.attr("to"));
        message.attr("from", fullJid());
        if (!isChat(message)) {
            server.route(message, message.childIn(ChatServer.STATE_NS) != null);
            return;
        }
        String id = message.attr("id");
        send(ack(id, "s"));
        if (to == null || !server.exists(to)) {
            send(message.copy().attr("type", "error").attr("from", message.attr("to")).attr("to", fullJid())
                    .add(new Node("error", "jabber:client").attr("code", "404").attr("type", "cancel")
                            .add(new Node("item-not-found", "urn:ietf:params:xml:ns:xmpp-stanzas"))));
            return;
        }
        if (server.accounts().privacy.blocks(to, jid, "message")) {
            send(ack(id, "f"));
            return;
        }
        boolean delivered = server.route(message, true);
        send(ack(id, "f"));
        if (delivered) {
            send(ChatServer.delivered(message));
        }
    }

    Node ack(String id, String element) {
        return new Node("message", "jabber:client").attr("id", id).attr("from", domain).attr("to", fullJid())
                .add(new Node(element, ChatServer.STATE_NS));
    }

    /** Subscription presences go to the rosters; one with a "to" goes to that user; one without is this user's own, for its subscribers. */
    private void presence(Node presence) {
        presence.attr("from", fullJid());
        String type = presence.attr("type");
        if (type != null && type.matches("(un)?subscribed?")) {
            server.accounts().rosters.subscription(this, presence);
        } else if (presence.attr("to") != null) {
            server.route(presence, false);
        } else {
            available = !"unavailable".equals(presence.attr("type"));
            server.broadcast(this, presence);
            if (available) {
                server.accounts().rosters.probe(this);
            }
        }
    }

    /** Gets and sets go to the handler of their child's namespace; others are answered with an error. */
    private void iq(Node iq) {
        String type = iq.attr("type");
        if (!"get".equals(type) && !"set".equals(type)) {
            return;
        }
        Node query = iq.children.isEmpty() ? null : iq.children.get(0);
        Node reply = new Node("iq", "jabber:client").attr("id", iq.attr("id")).attr("to", jid == null ? null : fullJid())
                .attr("from", iq.attr("to") != null ? iq.attr("to") : domain);
        IqHandler handler = server.iqHandler(query == null ? null : query.namespace);
        try {
            if (handler == null) {
                throw new IqHandler.IqError(503, "cancel", "service-unavailable");
            }
            Node child = handler.handle(this, iq);
            reply.attr("type", "result");
            if (child != null) {
                reply.add(child);
            }
        } catch (IqHandler.IqError e) {
            reply.attr("type", "error");
            if (query != null) {
                reply.add(query);
            }
            reply.add(new Node("error", "jabber:client").attr("code", String.valueOf(e.code)).attr("type", e.type)
                    .add(new Node(e.condition, "urn:ietf:params:xml:ns:xmpp-stanzas")));
        }
        send(reply);
    }

    public void send(Node stanza) {
        try {
            write(stanza.toXML());
        } catch (IOException e) {
            close();
        }
    }

    private void write(String xml) throws IOException {
        synchronized (socket) {
            out.write(xml);
            out.flush();
        }
    }

    /** Ends the stream because the same user logged in on another one. */
    void conflict() {
        try {
            write("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
        } catch (IOException e) {
            // Closing anyway.
        }
        close();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // Closed anyway.
        }
        server.closed(this);
    }
}
