package org.jivesoftware.smack;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.Base64;

import to.typing.federation.Account;

/**
 * Writes packets to the server on its own thread (the fork's replacement of Smack's writer). The
 * stream header follows stubs/server/PROTOCOL.md: with a real account it asks the server for a
 * DIGEST-MD5 challenge (l="1", n="1") and answers every challenge at once with an a element.
 * QuickPacketWriter, the app's writer, overrides the header and challenge handling to log in
 * again with a response stored from the server's next challenge.
 */
class PacketWriter {

    protected Thread writerThread;
    private Thread keepAliveThread;
    protected Writer writer;
    protected XMPPConnection connection;
    protected final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>(500);
    protected volatile boolean done;
    protected volatile long lastActive = System.currentTimeMillis();

    protected PacketWriter(XMPPConnection connection) {
        this.connection = connection;
        init();
    }

    /** Takes the connection's current writer and prepares a new writer thread. */
    protected void init() {
        // The last stream's thread still flushes its queue and closes its writer: it must end
        // before the new writer is taken, or it would close the new stream.
        if (writerThread != null && writerThread != Thread.currentThread()) {
            try {
                writerThread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        writer = connection.writer;
        done = false;
        writerThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        writerThread.setName("Smack Packet Writer (" + connection.connectionCounterValue + ")");
        writerThread.setDaemon(true);
    }

    public void sendPacket(Packet packet) {
        if (done) {
            return;
        }
        connection.firePacketInterceptors(packet);
        try {
            queue.put(packet);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        connection.firePacketSendingListeners(packet);
    }

    public void startup() {
        writerThread.start();
    }

    /** Writes a space whenever the stream has been idle for the keep-alive interval. */
    void startKeepAliveProcess() {
        final int interval = SmackConfiguration.getKeepAliveInterval();
        if (interval <= 0 || keepAliveThread != null && keepAliveThread.isAlive()) {
            return;
        }
        keepAliveThread = new Thread() {
            public void run() {
                while (!done) {
                    try {
                        Thread.sleep(interval);
                        if (!done && System.currentTimeMillis() - lastActive >= interval) {
                            synchronized (writer) {
                                writer.write(" ");
                                writer.flush();
                            }
                            lastActive = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        };
        keepAliveThread.setDaemon(true);
        keepAliveThread.setName("Smack Keep Alive (" + connection.connectionCounterValue + ")");
        keepAliveThread.start();
    }

    void setWriter(Writer writer) {
        this.writer = writer;
    }

    /** Stops the writer; the writer thread still flushes the queue and closes the stream. */
    public void shutdown() {
        done = true;
        if (writerThread != null && writerThread != Thread.currentThread()) {
            try {
                writerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    void cleanup() {
        connection.interceptors.clear();
        connection.sendListeners.clear();
    }

    /** The next queued packet, or null when the writer is done or nothing came within a while. */
    protected Packet nextPacket() {
        try {
            return done ? null : queue.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    protected void writePackets(Thread thisThread) {
        try {
            openStream();
            while (!done && writerThread == thisThread) {
                Packet packet = nextPacket();
                if (packet != null) {
                    synchronized (writer) {
                        writer.write(packet.toXML());
                        writer.flush();
                        lastActive = System.currentTimeMillis();
                    }
                }
            }
            synchronized (writer) {
                while (!queue.isEmpty()) {
                    writer.write(queue.remove().toXML());
                }
                writer.write("</stream:stream>");
                writer.flush();
            }
        } catch (IOException ioe) {
            if (!done) {
                done = true;
                if (connection.packetReader != null) {
                    connection.packetReader.notifyConnectionError(ioe);
                }
            }
        } finally {
            queue.clear();
        }
    }

    /** Whether the stream logs in: the connection has an account that is not the dummy one. */
    public boolean isAccountSet() {
        Account account = connection.getAccount();
        return account != null && account.username != null && !account.isDummy();
    }

    /** Opens the stream; with a real account the header asks for a login challenge. */
    void openStream() throws IOException {
        Account account = connection.getAccount();
        StringBuilder stream = new StringBuilder();
        stream.append("<?xml version=\"1.0\"?><stream:stream to=\"").append(connection.getServiceName())
                .append("\" xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" version=\"1.0\" q=\"1\"");
        if (isAccountSet()) {
            stream.append(" l=\"1\" r=\"").append(account.resource).append("\" n=\"1\">");
        } else {
            stream.append(" l=\"0\" r=\"\">");
        }
        synchronized (writer) {
            writer.write(stream.toString());
            writer.flush();
        }
    }

    /** Answers a server challenge with the DIGEST-MD5 response for the connection's account. */
    public void challengeReceived(String challenge) throws IOException {
        final Account account = connection.getAccount();
        if (account == null) {
            throw new IOException("challenge received without an account");
        }
        SaslClient sc = Sasl.createSaslClient(new String[] { "DIGEST-MD5" }, account.username, "xmpp",
                account.service_name, new HashMap<String, String>(), callbacks -> {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            ((NameCallback) callback).setName(account.username);
                        } else if (callback instanceof PasswordCallback) {
                            ((PasswordCallback) callback).setPassword(account.password.toCharArray());
                        } else if (callback instanceof RealmChoiceCallback) {
                            ((RealmChoiceCallback) callback).setSelectedIndex(0);
                        } else if (callback instanceof RealmCallback) {
                            ((RealmCallback) callback).setText(account.service_name);
                        }
                    }
                });
        byte[] response = sc.evaluateChallenge(Base64.decode(challenge));
        synchronized (writer) {
            writer.write("<a>" + Base64.encodeBytes(response, Base64.DONT_BREAK_LINES) + "</a>");
            writer.flush();
        }
    }

    /**
     * This writer asks for a fresh challenge on every stream (n="1"), so the server's next
     * challenge is not kept; QuickPacketWriter keeps it for its next login.
     */
    public void setNextChallenge(String challenge) throws IOException {
    }

    /** The bare JID the login was made for. */
    public String getAuthenticationResponse() {
        return connection.getAccount().getJid();
    }
}
