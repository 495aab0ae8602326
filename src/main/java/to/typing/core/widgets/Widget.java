/*
 * Base widget behaviour: every message updates the chat, received chat messages are marked
 * delivered to user and saved, and control messages are ignored.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;

public abstract class Widget implements WidgetProtocol {
	
	public boolean shouldUpdateChat(Cloud9Message message)
	{
		return true;
	}

	public void receivedChatMessage(ContentResolver cr, Cloud9Message message) {
		message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, cr);
    	message.save(cr);
	}
	
	public void receivedControlMessage(ContentResolver cr, Cloud9Message message) {}
}
