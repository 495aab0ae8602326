package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Presence;

/**
 * The presence the app sends when it goes to the background: still available, in mode away.
 */
public class AwayPresence extends Presence {

    public AwayPresence() {
        super(Presence.Type.available);
        setMode(Presence.Mode.away);
    }
}
