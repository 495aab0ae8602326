/*
 * Runs a daemon thread that pulls XML events from the connection's reader and dispatches them by
 * element name. Stanzas are parsed and handed to collectors at once, and to receive listeners on
 * one listener thread. The stream header's id releases startup, and the SASL challenge, success
 * and failure elements drive login through the writer and the connection. init builds fresh
 * threads and a fresh parser, so it must run again before startup on each new stream. A read error
 * or stream error ends the loop and goes to notifyConnectionError, which closes the connection
 * once.
 */
package org.jivesoftware.smack;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the server's stream on its own thread (the fork's replacement of Smack's reader). Besides
 * handing stanzas to collectors and listeners it logs in (challenges go to the writer, success
 * and failure to the connection), turns acknowledgements (namespace S) into message states and
 * chat states into C9IMChatStateListener calls. The elements are in stubs/server/PROTOCOL.md.
 */
class PacketReader {

    static final String SASL_NS = "urn:ietf:params:xml:ns:xmpp-sasl";
    /**
     * Namespace of the message-state extensions that processPacket looks for.
     */
    static final String STATE_NS = "S";
    static final String CHAT_STATES_NS = "http://jabber.org/protocol/chatstates";

    private Thread readerThread;
    private ExecutorService listenerExecutor;
    private final XMPPConnection connection;
    private XmlPullParser parser;
    /**
     * Volatile because shutdown and notifyConnectionError set it from other threads while the
     * reader loop reads it.
     */
    private volatile boolean done;
    /**
     * Set by the reader thread under streamLock and read by startup after waiting on the same
     * lock.
     */
    private String connectionID;
    private final Object streamLock = new Object();

    protected PacketReader(final XMPPConnection connection) {
        this.connection = connection;
        init();
    }

    protected void init() {
        done = false;
        connectionID = null;
        // The thread passes itself to parsePackets so that a loop started before a later init can
        // see it is no longer readerThread and stop.
        readerThread = new Thread() {
            public void run() {
                parsePackets(this);
            }
        };
        readerThread.setName("Smack Packet Reader (" + connection.connectionCounterValue + ")");
        readerThread.setDaemon(true);
        // A single listener thread keeps receive listeners called in arrival order and off the
        // reader thread, so a slow listener does not stall parsing.
        listenerExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "Smack Listener Processor (" + connection.connectionCounterValue + ")");
            thread.setDaemon(true);
            return thread;
        });
        resetParser();
    }

    /** Starts reading and waits for the server's stream header. */
    public void startup() throws XMPPException {
        readerThread.start();
        synchronized (streamLock) {
            // The deadline is fixed once: with a 5000 ms reply timeout and a wake-up after 1200
            // ms, left is about 3800 and the wait resumes for that long, so early wake-ups never
            // stretch or shorten the total wait.
            long end = System.currentTimeMillis() + SmackConfiguration.getPacketReplyTimeout();
            long left;
            while (connectionID == null && !done && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    streamLock.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt stops the waiting early; the null check below then reports
                    // failure unless the id has already arrived.
                    break;
                }
            }
        }
        if (connectionID == null) {
            throw new XMPPException("Connection failed. No response from server.");
        }
        // Copied to the connection only once a header has arrived.
        connection.connectionID = connectionID;
    }

    public void shutdown() {
        // Listeners hear connectionClosed only on the first shutdown, and not after
        // notifyConnectionError has already set done.
        if (!done) {
            for (ConnectionListener listener : connection.getConnectionListeners()) {
                try {
                    listener.connectionClosed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        done = true;
        listenerExecutor.shutdown();
        // Wakes startup if it is still waiting, so it throws at once instead of running out its
        // timeout.
        synchronized (streamLock) {
            streamLock.notifyAll();
        }
    }

    void cleanup() {
        connection.recvListeners.clear();
        connection.collectors.clear();
    }

    /** Closes the connection and tells the connection listeners about the error. */
    void notifyConnectionError(Exception e) {
        if (done) {
            return;
        }
        // Set before the connection is shut down, so any further error from the reader or writer
        // returns at the check above and listeners are told only once.
        done = true;
        connection.shutdown(new org.jivesoftware.smack.packet.Presence(
                org.jivesoftware.smack.packet.Presence.Type.unavailable));
        connection.authenticationEnded(e);
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.connectionClosedOnError(e);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    protected void notifyReconnection() {
        for (ConnectionListener listener : connection.getConnectionListeners()) {
            try {
                listener.reconnectionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void resetParser() {
        try {
            parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // The parser reads connection.reader as it is at this call; a replaced reader needs
            // init, which calls this again.
            parser.setInput(connection.reader);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parsePackets(Thread thread) {
        try {
            int eventType = parser.getEventType();
            // The loop ends on done, at the end of the document, or once init has given
            // readerThread to a newer thread.
            do {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("message")) {
                        processPacket(PacketParserUtils.parseMessage(parser));
                    } else if (name.equals("iq")) {
                        processPacket(PacketParserUtils.parseIQ(parser, connection));
                    } else if (name.equals("presence")) {
                        processPacket(PacketParserUtils.parsePresence(parser));
                    } else if (name.equals("stream")) {
                        synchronized (streamLock) {
                            // The header's id attribute; storing it under the lock and notifying
                            // releases startup.
                            connectionID = parser.getAttributeValue("", "id");
                            streamLock.notifyAll();
                        }
                    } else if (name.equals("error")) {
                        // A stream-level error is thrown into the catch below, which reports it as
                        // a connection error.
                        throw new XMPPException(PacketParserUtils.parseStreamError(parser));
                    } else if (name.equals("challenge") && SASL_NS.equals(parser.getNamespace())) {
                        String challenge = parser.nextText();
                        // Before login the challenge is answered at once; after login the writer
                        // only receives it for a later login.
                        if (connection.isAuthenticated()) {
                            connection.packetWriter.setNextChallenge(challenge);
                        } else {
                            connection.packetWriter.challengeReceived(challenge);
                        }
                    } else if (name.equals("success") && SASL_NS.equals(parser.getNamespace())) {
                        // Reads the success element's text so that the parser moves past it.
                        parser.nextText();
                        connection.authenticated(connection.packetWriter.getAuthenticationResponse());
                    } else if (name.equals("failure") && SASL_NS.equals(parser.getNamespace())) {
                        throw new XMPPException("SASL authentication failed");
                    }
                } else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("stream")) {
                    // The server has closed its stream, so the connection is closed in turn.
                    connection.disconnect();
                }
                eventType = parser.next();
            } while (!done && eventType != XmlPullParser.END_DOCUMENT && thread == readerThread);
        } catch (Exception e) {
            // Errors from a thread that init has replaced, or after a deliberate shutdown, are
            // dropped.
            if (!done && thread == readerThread) {
                notifyConnectionError(e);
            }
        }
    }

    private void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        if (packet instanceof Message) {
            // Each of the four state extensions present in namespace STATE_NS is reported
            // separately with the message's packet id, so one message can yield several states.
            for (String state : new String[] { "s", "f", "A", "r" }) {
                if (packet.getExtension(state, STATE_NS) != null) {
                    connection.messageStateReceived(packet.getPacketID(), state);
                }
            }
            PacketExtension chatState = packet.getExtension(CHAT_STATES_NS);
            if (chatState != null) {
                connection.chatStateReceived(packet.getFrom(), chatState.getElementName());
            }
        }
        // Collectors get the packet on the reader thread before any listener, so a thread blocked
        // in nextResult wakes without waiting behind the listener queue.
        for (PacketCollector collector : connection.getPacketCollectors()) {
            collector.processPacket(packet);
        }
        listenerExecutor.submit(() -> {
            // The listener map is read when the task runs, not when it is queued, so listeners
            // added in between also see this packet.
            for (Connection.ListenerWrapper wrapper : connection.recvListeners.values()) {
                wrapper.notifyListener(packet);
            }
        });
    }
}
