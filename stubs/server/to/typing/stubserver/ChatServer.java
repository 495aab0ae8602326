package to.typing.stubserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.sasl.SaslServer;

/**
 * The stand-in chat server the app talks to (contract: PROTOCOL.md beside this package). It keeps
 * accounts, logged-in sessions, queues for users who are offline and the IQ handlers by
 * namespace. Start it in-process with {@code new ChatServer().start()} (127.0.0.1:443), or alone
 * with {@code main}.
 */
public class ChatServer {

    public static final int PORT = 443;
    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    static final String STATE_NS = "S";
    static final String CHAT_STATES_NS = "http://jabber.org/protocol/chatstates";
    static final String DELAY_NS = "urn:xmpp:delay";

    private final int port;
    private ServerSocket serverSocket;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
    private final Map<String, List<Node>> offline = new HashMap<String, List<Node>>();
    private final Map<String, IqHandler> iqHandlers = new ConcurrentHashMap<String, IqHandler>();
    private final List<Session> open = new ArrayList<Session>();
    /** Per user, the DIGEST-MD5 exchange that the user's next quick login (n="0") answers. */
    final Map<String, SaslServer> nextLogins = new ConcurrentHashMap<String, SaslServer>();
    private WebStandIn web;
    private final Accounts accounts;
    final Rooms rooms = new Rooms(this);

    public ChatServer() {
        this(PORT);
    }

    /** @param port 0 picks a free port (for tests that connect without the app's fixed port) */
    public ChatServer(int port) {
        this.port = port;
        StatusesStandIn.register(this);
        accounts = Accounts.install(this);
        addIqHandler(Rooms.NS, rooms);
    }

    public synchronized ChatServer start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("stub chat server :" + getPort()) {
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        Session session = new Session(ChatServer.this, socket);
                        synchronized (open) {
                            open.add(session);
                        }
                        Thread thread = new Thread(session, "stub chat session");
                        thread.setDaemon(true);
                        thread.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public synchronized void stop() throws IOException {
        serverSocket.close();
        synchronized (open) {
            for (Session session : new ArrayList<Session>(open)) {
                session.close();
            }
        }
    }

    public void addAccount(String bareJid, String password) {
        passwords.put(bareJid.toLowerCase(), password);
    }

    public String password(String bareJid) {
        return passwords.get(bareJid.toLowerCase());
    }

    /** Joins the HTTP side, whose sign-up codes and storage credentials the IQ handlers use. */
    public ChatServer setWeb(WebStandIn web) {
        this.web = web;
        return this;
    }

    public WebStandIn web() {
        return web;
    }

    /** Accounts, profiles, rosters and privacy lists (their IQ handlers are installed). */
    public Accounts accounts() {
        return accounts;
    }

    public void addIqHandler(String namespace, IqHandler handler) {
        iqHandlers.put(namespace, handler);
    }

    IqHandler iqHandler(String namespace) {
        return namespace == null ? null : iqHandlers.get(namespace);
    }

    public Session session(String bareJid) {
        return sessions.get(bareJid.toLowerCase());
    }

    /**
     * A logged-in session takes over its user's address (the older stream ends with a conflict,
     * which stops its reconnecting) and receives what waited for it.
     */
    void online(Session session) {
        Session old;
        List<Node> queued;
        // Under the queue's lock, as route looks up and queues: nothing is queued after the drain.
        synchronized (offline) {
            old = sessions.put(session.jid, session);
            queued = offline.remove(session.jid);
        }
        if (old != null && old != session) {
            old.conflict();
        }
        if (queued != null) {
            String now = stamp(new Date());
            for (Node stanza : queued) {
                stanza.add(new Node("resend", DELAY_NS).attr("stamp", now));
                session.send(stanza);
                if (Session.isChat(stanza)) {
                    route(delivered(stanza));
                }
            }
        }
    }

    void closed(Session session) {
        synchronized (open) {
            open.remove(session);
        }
        if (session.jid != null && sessions.remove(session.jid, session) && session.available) {
            broadcast(session, new Node("presence", "jabber:client").attr("type", "unavailable"));
        }
    }

    /**
     * Hands a stanza to the session of its bare "to" address. When that user is offline it is
     * queued (with the time it was stored) if keep is true, and dropped otherwise.
     * @return whether it was delivered now
     */
    boolean route(Node stanza, boolean keep) {
        String to = bare(stanza.attr("to"));
        Session target;
        synchronized (offline) {
            target = sessions.get(to);
            if (target == null && keep) {
                stanza.add(new Node("delay", DELAY_NS).attr("stamp", stamp(new Date())));
                List<Node> queue = offline.get(to);
                if (queue == null) {
                    offline.put(to, queue = new ArrayList<Node>());
                }
                queue.add(stanza);
            }
        }
        if (target != null) {
            target.send(stanza);
        }
        return target != null;
    }

    void route(Node stanza) {
        route(stanza, true);
    }

    /** Sends a presence from this session to every other logged-in session subscribed to it. */
    void broadcast(Session from, Node presence) {
        for (Session session : sessions.values()) {
            if (session != from && accounts.rosters.sees(session.jid, from.jid)
                    && !accounts.privacy.blocks(session.jid, from.jid, "presence-in")) {
                session.send(presence.copy().attr("from", from.fullJid()).attr("to", session.fullJid()));
            }
        }
    }

    /** The "delivered" receipt (A) for a chat message, addressed to its sender. */
    static Node delivered(Node message) {
        return new Node("message", "jabber:client").attr("id", message.attr("id"))
                .attr("from", bare(message.attr("to"))).attr("to", bare(message.attr("from")))
                .add(new Node("A", STATE_NS));
    }

    boolean exists(String bareJid) {
        return passwords.containsKey(bareJid) || sessions.containsKey(bareJid);
    }

    static String bare(String jid) {
        if (jid == null) {
            return null;
        }
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    static String stamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Runs the server alone until killed. Arguments: accounts as jid:password, e.g.
     * {@code a@typing.test:secret}; -Dto.typing.stubserver.port changes the port.
     */
    public static void main(String[] args) throws Exception {
        ChatServer server = new ChatServer(Integer.getInteger("to.typing.stubserver.port", PORT));
        for (String arg : args) {
            int colon = arg.indexOf(':');
            server.addAccount(arg.substring(0, colon), arg.substring(colon + 1));
        }
        server.start();
        System.out.println("stub chat server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
