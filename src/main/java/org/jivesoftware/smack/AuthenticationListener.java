package org.jivesoftware.smack;

/**
 * Interface that allows for implementing classes to be notified of successful authentication
 * on the server. The method {@link #didAuthenticate(XMPPConnection)} is invoked when an
 * authentication on the server was successful.
 */
public interface AuthenticationListener {

    /**
     * Notification for a successful authentication on the server.
     *
     * @param connection the connection that authenticated successfully.
     */
    public void didAuthenticate(XMPPConnection connection);

}
