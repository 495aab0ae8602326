/*
 * Pairs registration details with whether account creation is supported; connection is a public
 * field that callers fill in.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Registration;

public class Account {
    public Account(Registration info, boolean accountCreationSupported) {
        this.info = info;
        this.accountCreationSupported = accountCreationSupported;
    }

    public Registration info;

    public boolean accountCreationSupported;

    public Connection connection;
}
