/*
 * Handles the text widget: it identifies itself as "t", maps to TextMessage, asks for a chat
 * update on every message, and marks incoming messages delivered, then saves them.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;

public class TextWidget extends Widget { 

	public String getWidgetIdentifier() { return "t";}
	public boolean shouldUpdateChat(Cloud9Message message) { return true;}
	public Class<? extends Cloud9Message> widgetClass() { return TextMessage.class; }
	public void receivedChatMessage(ContentResolver cr, Cloud9Message message) {
		message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, cr);
    	message.save(cr);
	}
	
}
