/*
 * Extends the packet writer so that the stream opening carries extra attributes. Once an account
 * is known, the opening also carries a DIGEST-MD5 SASL response inside an <a> element.
 * accountCheck loads the account from RegisterManager and prepares the SASL client. Challenges
 * arrive through setNextChallenge, the inner mechanism evaluates them, and the encoded response is
 * kept in mResponse. The first response is written at once; later ones are stored and sent by the
 * next openStream.
 */
package org.jivesoftware.smack;

import de.measite.smack.Sasl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.sasl.SASLDigestMD5Mechanism;
import org.jivesoftware.smack.util.Base64;

import to.typing.federation.RegisterManager;

/**
 * A thread that sends packets to the server.
 */
public class QuickPacketWriter extends PacketWriter {
	/**
	 * Cleared by the first challengeReceived, after which challenges take the re-authenticating
	 * path.
	 */
	private boolean mIsFirstChallenge = true;
	/**
	 * Holds the Base64 response from the latest evaluation and is written by the inner mechanism
	 * class.
	 */
	private String mResponse;
	private String mChallenge;
	private to.typing.federation.Account mAccount;

	private XMPPConnection mConnection;

	private MySASLDigestMD5Mechanism mMD5Mechanism;

	protected QuickPacketWriter(XMPPConnection connection) throws IOException, XMPPException {
		super(connection);
		mConnection = connection;
		// The mechanism must exist before accountCheck, because accountCheck may call authenticate
		// on it.
		mMD5Mechanism = new MySASLDigestMD5Mechanism(new SASLAuthentication(mConnection));
		accountCheck();
	}

	public boolean isAccountSet(){
		return mAccount != null && !mAccount.isDummy();
	}

	/**
	 * Does nothing once a real account is set. Otherwise it fetches the current account and, if
	 * that account is not a dummy, creates the SASL client for its credentials without sending
	 * anything.
	 */
	public void accountCheck() throws IOException, XMPPException {
		if(!isAccountSet()){
			mAccount = RegisterManager.getInstance().getAccount();
			if(isAccountSet()){
				mMD5Mechanism.authenticate(mAccount.username, mAccount.service_name, mAccount.password);
			}
		}
	}

	@Override
	void openStream() throws IOException {
		// Rechecks the account on each stream open, so a registration finished since construction
		// is picked up. An XMPPException is only printed.
		try {
			accountCheck();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		StringBuilder stream = new StringBuilder();
		stream.append("<?xml version=\"1.0\"?>");
		stream.append("<stream:stream");
		stream.append(" to=\"").append(connection.getServiceName()).append("\"");
		stream.append(" xmlns=\"jabber:client\"");
		stream.append(" xmlns:stream=\"http://etherx.jabber.org/streams\"");
		// With an account, l is 1 and r carries the resource. n is 0 with the stored response once
		// a challenge has been seen, otherwise n is 1. Without an account, l is 0 and r is empty.
		if(isAccountSet()){
			stream.append(" version=\"1.0\" q=\"1\" l=\"1\" r=\"");
			stream.append(mAccount.resource);
			stream.append("\" ");
			if(getNextChallenge() != null){
				stream.append("n=\"0\">");
				stream.append("<a>");
				stream.append(nextChallengeResp());
				stream.append("</a>");
			}else {
				stream.append("n=\"1\">");
			}
		}
		else{
			stream.append(" version=\"1.0\" q=\"1\" l=\"0\" r=\"\">");
		}
		writer.write(stream.toString());
		writer.flush();
	}

	private void challengeResponse() throws IOException {
		String s = nextChallengeResp();
		writer.write("<a>"+s+"</a>");
		writer.flush();
	}

	/**
	 * On the first challenge, or with no account, it evaluates with the existing client and sends
	 * the response now. Later challenges with an account build a fresh mechanism and client and
	 * evaluate the challenge, but only store the response.
	 */
	public void challengeReceived(String challenge) throws IOException {
		if(!mIsFirstChallenge && isAccountSet()){
			mMD5Mechanism = new MySASLDigestMD5Mechanism(new SASLAuthentication(mConnection));
			try {
				mMD5Mechanism.authenticate(mAccount.username, mAccount.service_name, mAccount.password);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
			mMD5Mechanism.challengeReceived(challenge);
		}else {
			mIsFirstChallenge = false;
			mMD5Mechanism.challengeReceived(challenge);
			challengeResponse();
		}
	}

	
	/**
	 * Returns the last computed SASL challenge response.
	 */
	private String nextChallengeResp() throws IOException {
		return mResponse;
	}

    /**
     * Opens the stream, writes queued packets until done, then closes the stream.
     *
     * @param thisThread the writer thread running this loop.
     */
    @Override
	protected void writePackets(Thread thisThread) {
        try {
            // Open the stream.
            openStream();
            // Write out packets from the queue.
            while (!done && (writerThread == thisThread)) {
                Packet packet = nextPacket();
                if (packet != null) {
                    synchronized (writer) {
                        writer.write(packet.toXML());
                        writer.flush();
                        lastActive = System.currentTimeMillis();
                    }
                }
            }
            // Flush out the rest of the queue. If the queue is extremely large, it's possible
            // we won't have time to entirely flush it before the socket is forced closed
            // by the shutdown process.
            try {
                synchronized (writer) {
                    while (!queue.isEmpty()) {
                        Packet packet = queue.remove();
                        writer.write(packet.toXML());
                    }
                    writer.flush();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Delete the queue contents (hopefully nothing is left).
            queue.clear();

            // Close the stream.
            try {
                writer.write("</stream:stream>");
                writer.flush();
            }
            catch (Exception e) {
                // Do nothing
            }
            finally {
                try {
                    writer.close();
                }
                catch (Exception e) {
                    // Do nothing
                }
            }
        }
        catch (IOException ioe) {
            // Only the first failure is reported: the packet reader gets the connection error if
            // present, otherwise the trace is printed.
            if (!done) {
                done = true;
                if (connection != null && connection.packetReader != null) {
                    connection.packetReader.notifyConnectionError(ioe);
                }
                else {
                	ioe.printStackTrace();
                }
            }
        }
    }

	public String getNextChallenge() {
		return mChallenge;
	}

	/**
	 * Evaluates the challenge first and then stores it, so the next openStream puts the response
	 * into the stream header.
	 */
	public void setNextChallenge(String challenge) throws IOException {
		this.challengeReceived(challenge);
		this.mChallenge = challenge;
	}

	public String getAuthenticationResponse(){
		return mAccount.getJid();
	}

	private class MySASLDigestMD5Mechanism extends SASLDigestMD5Mechanism {
		public MySASLDigestMD5Mechanism(
                SASLAuthentication saslAuthentication) {
            super(saslAuthentication);
        }

		@Override
		public void authenticate(String username, String host, String password) throws IOException, XMPPException{
			 this.authenticationId = username;
	            this.password = password;
	            this.hostname = host;

	            String[] mechanisms = { getName() };
	            Map<String, String> props = new HashMap<String, String>();
	            if (sc == null) {
	                sc = Sasl.createSaslClient(mechanisms, username, "xmpp", host, props, this);
	            }
		}

		@Override
		public void challengeReceived(String challenge)
				throws IOException
		{
			byte[] response;
			// A null challenge is evaluated as empty input; otherwise the challenge is
			// Base64-decoded first.
			if (challenge != null) {
			    response = sc.evaluateChallenge(Base64.decode(challenge));
			}
			else {
			    response = sc.evaluateChallenge(new byte[0]);
			}

			// A null response leaves the previous mResponse in place.
			if (response != null) {
			    String res = Base64.encodeBytes(response, Base64.DONT_BREAK_LINES);
			    mResponse = res;
			}
		}
	}
}
