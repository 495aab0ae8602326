package org.jivesoftware.smack;

import android.content.ContentResolver;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

import to.typing.Log;
import to.typing.core.widgets.Cloud9Message;
import to.typing.federation.Account;
import to.typing.packetExtensions.MessageStateExtension;

/**
 * The app's connection to its chat server (the fork's replacement of Smack's XMPPConnection).
 * The login travels in the stream header (stubs/server/PROTOCOL.md), so connect() logs in by
 * itself whenever the writer has an account; each login fires the static
 * AuthenticationListeners. Messages sent with sendMessage are watched by SackTask until the
 * server's acknowledgements arrive, and the acknowledgements move their message states on.
 */
public class XMPPConnection extends Connection {

    private static final String TAG = XMPPConnection.class.getSimpleName();

    /** One set for every connection; a listener added twice is called once. */
    private static final Set<AuthenticationListener> authenticationListeners =
            new CopyOnWriteArraySet<AuthenticationListener>();

    Socket socket;
    String connectionID;
    private String user;
    private volatile boolean connected;
    private volatile boolean authenticated;
    private boolean anonymous;
    private Exception authenticationError;
    private final Object authLock = new Object();

    PacketWriter packetWriter;
    PacketReader packetReader;
    Roster roster;

    public ContentResolver mContentResolver;
    private Account mAccount;
    private final List<C9IMChatStateListener> pingStateListeners =
            new CopyOnWriteArrayList<C9IMChatStateListener>();

    public XMPPConnection(ConnectionConfiguration config, Context context) {
        super(config);
        mContentResolver = context.getContentResolver();
        new SackTask(this, context).start();
    }

    public static void addAuthenticationListener(AuthenticationListener listener) {
        authenticationListeners.add(listener);
    }

    public void setAccount(Account account) {
        mAccount = account;
    }

    Account getAccount() {
        return mAccount;
    }

    public void addPingStateListener(C9IMChatStateListener listener) {
        pingStateListeners.add(listener);
    }

    public void removePingStateListener(C9IMChatStateListener listener) {
        pingStateListeners.remove(listener);
    }

    /** Connects and logs in on a background thread unless already connected. */
    public void connectAndAuthenticateAsync() {
        Thread thread = new Thread("C9IM connect") {
            public void run() {
                try {
                    synchronized (XMPPConnection.this) {
                        if (!isConnected()) {
                            connect();
                        }
                    }
                } catch (XMPPException e) {
                    Log.e(TAG, "connect and authenticate failed", e);
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens the socket and the stream. When the writer has an account the server logs it in from
     * the header, and this waits for the outcome: a refused login throws.
     */
    public synchronized void connect() throws XMPPException {
        String host = config.getHost();
        int port = config.getPort();
        try {
            SocketFactory factory = config.getSocketFactory();
            socket = factory == null ? new Socket(host, port) : factory.createSocket(host, port);
        } catch (IOException e) {
            throw new XMPPException("Could not connect to " + host + ":" + port, e);
        }
        initConnection();
        if (packetWriter.isAccountSet()) {
            waitForAuthentication();
        }
    }

    private void initConnection() throws XMPPException {
        boolean firstInitialization = packetReader == null || packetWriter == null;
        synchronized (authLock) {
            authenticationError = null;
        }
        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            if (firstInitialization) {
                packetWriter = new QuickPacketWriter(this);
                packetReader = new PacketReader(this);
            } else {
                packetWriter.init();
                packetReader.init();
            }
            connected = true;
            // Before the stream opens: the server may deliver messages right after the login.
            if (firstInitialization) {
                for (ConnectionCreationListener listener : getConnectionCreationListeners()) {
                    listener.connectionCreated(this);
                }
            }
            packetWriter.startup();
            packetReader.startup();
            packetWriter.startKeepAliveProcess();
            if (!firstInitialization) {
                packetReader.notifyReconnection();
            }
        } catch (Exception e) {
            shutdown(new Presence(Presence.Type.unavailable));
            throw e instanceof XMPPException ? (XMPPException) e
                    : new XMPPException("Could not open the stream", e);
        }
    }

    private void waitForAuthentication() throws XMPPException {
        Exception error;
        synchronized (authLock) {
            long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
            long left;
            while (!authenticated && authenticationError == null
                    && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    authLock.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (authenticated) {
                return;
            }
            error = authenticationError;
        }
        if (error == null) {
            error = new XMPPException("No login answer from the server");
            if (packetReader != null) {
                packetReader.notifyConnectionError(error);
            }
        }
        throw error instanceof XMPPException ? (XMPPException) error : new XMPPException(error);
    }

    /** Called by the reader on the server's success. */
    void authenticated(String bareJid) {
        user = bareJid + (mAccount != null && mAccount.resource != null ? "/" + mAccount.resource : "");
        synchronized (authLock) {
            authenticated = true;
            anonymous = false;
            authLock.notifyAll();
        }
        if (roster == null) {
            roster = new Roster(this);
        }
        roster.reload();
        if (config.isSendPresence()) {
            sendPacket(new Presence(Presence.Type.available));
        }
        // On their own thread: the listeners wait for replies that the reader thread delivers.
        Thread thread = new Thread("C9IM authentication listeners") {
            public void run() {
                for (AuthenticationListener listener : authenticationListeners) {
                    try {
                        listener.didAuthenticate(XMPPConnection.this);
                    } catch (Exception e) {
                        Log.e(TAG, "authentication listener failed", e);
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /** Called by the reader when the stream ends before or without a login. */
    void authenticationEnded(Exception e) {
        synchronized (authLock) {
            if (!authenticated) {
                authenticationError = e;
            }
            authLock.notifyAll();
        }
    }

    /**
     * The login itself happened in the stream header; this waits for it and fails when the
     * stream did not log in.
     */
    public synchronized void login(String username, String password, String resource) throws XMPPException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        waitForAuthentication();
    }

    /** A stream opened without an account (l="0") is the anonymous session. */
    public synchronized void loginAnonymously() throws XMPPException {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (authenticated) {
            throw new IllegalStateException("Already logged in to server.");
        }
        anonymous = true;
    }

    public String getConnectionID() {
        return isConnected() ? connectionID : null;
    }

    public String getUser() {
        return isAuthenticated() ? user : null;
    }

    public Roster getRoster() {
        return roster;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public boolean isSecureConnection() {
        return socket instanceof SSLSocket;
    }

    public boolean isUsingCompression() {
        return false;
    }

    public void sendPacket(Packet packet) {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        packetWriter.sendPacket(packet);
    }

    /**
     * Sends a message. An app message (Cloud9Message) goes into the sack queue first, where
     * SackTask waits for its acknowledgements; while not logged in it waits in the resend queue,
     * which SackTask sends after the next login.
     */
    public void sendMessage(Message message) {
        if (!(message instanceof Cloud9Message)) {
            sendPacket(message);
        } else if (isAuthenticated()) {
            // A resend from the resend queue counts as a retry.
            SackablePacket packet = SackablePacket.loadSackMessageWithPacketId(mContentResolver, message.getPacketID());
            if (packet == null) {
                packet = new SackablePacket((Cloud9Message) message);
            } else {
                packet.setNumberRetrys(packet.getNumberRetrys() + 1);
                packet.setSentDate(new Date());
            }
            packet.saveSackPacket(mContentResolver);
            sendPacket(message);
        } else {
            new SackablePacket((Cloud9Message) message).saveSackMessage(mContentResolver);
        }
    }

    /** Tells the sender of a received message that it was read. */
    public void sendReadMessageTo(Message message) {
        Message read = new Message(StringUtils.parseBareAddress(message.getFrom()));
        read.setPacketID(message.getPacketID());
        read.addExtension(new MessageStateExtension("r"));
        sendPacket(read);
    }

    public void sendPingComposingMessage(String jid) {
        sendChatState(jid, ChatState.composing);
    }

    public void sendPingPausedComposingMessage(String jid) {
        sendChatState(jid, ChatState.paused);
    }

    /** Typing notices are passing news: without a login they are not sent. */
    private void sendChatState(String jid, ChatState state) {
        if (isAuthenticated()) {
            Message message = new Message(jid, Message.Type.chat);
            message.addExtension(new ChatStateExtension(state));
            sendPacket(message);
        }
    }

    /** Called by the reader for each acknowledgement element (s, f, A, r) of a message. */
    void messageStateReceived(String packetId, String element) {
        applyState(packetId, element);
    }

    /** Called by the reader for each chat state a peer sends. */
    void chatStateReceived(String from, String state) {
        for (C9IMChatStateListener listener : pingStateListeners) {
            if (ChatState.composing.name().equals(state)) {
                listener.onComposingMessageFrom(from);
            } else if (ChatState.paused.name().equals(state)) {
                listener.onPausedComposingMessageFrom(from);
            }
        }
    }

    protected void shutdown(Presence unavailablePresence) {
        if (packetWriter != null && authenticated) {
            packetWriter.sendPacket(unavailablePresence);
        }
        authenticated = false;
        connected = false;
        if (packetReader != null) {
            packetReader.shutdown();
        }
        if (packetWriter != null) {
            packetWriter.shutdown();
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // Closing anyway.
        }
    }

    public synchronized void disconnect(Presence unavailablePresence) {
        if (packetReader == null || packetWriter == null) {
            return;
        }
        shutdown(unavailablePresence);
        if (roster != null) {
            roster.cleanup();
            roster = null;
        }
        packetWriter.cleanup();
        packetWriter = null;
        packetReader.cleanup();
        packetReader = null;
    }

    /**
     * s = the server has the message (sacked), f = the server stored or delivered it (out of
     * the sack queue), A = delivered to the user, r = read by the user.
     */
    private void applyState(String packetId, String element) {
        if (packetId == null) {
            return;
        }
        ContentResolver cr = mContentResolver;
        Cloud9Message.setMessageState(packetId, element.equals("s") ? Cloud9Message.MessageState.RECEIVED_SERVER_ACK
                : element.equals("f") ? Cloud9Message.MessageState.RECEIVED_FINAL_SERVER_ACK
                : element.equals("A") ? Cloud9Message.MessageState.DELIVERED_TO_USER
                : Cloud9Message.MessageState.READED_BY_USER, cr);
        if (element.equals("s")) {
            SackablePacket packet = SackablePacket.loadSackPacketWithPacketId(cr, packetId);
            if (packet != null) {
                packet.setWasSacked(true);
                packet.saveSackPacket(cr);
            }
        } else if (element.equals("f")) {
            SackablePacket.deleteSackPacket(cr, packetId);
        }
    }
}
