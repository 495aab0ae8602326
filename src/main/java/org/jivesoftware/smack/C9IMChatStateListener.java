package org.jivesoftware.smack;

/**
 * Notified when a remote peer starts or pauses composing a message.
 */

public interface C9IMChatStateListener {

    /**
     * Paired with onPausedComposingMessageFrom for the same from value.
     */
    public void onComposingMessageFrom(String from);

    public void onPausedComposingMessageFrom(String from);
}
