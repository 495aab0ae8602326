/*
 * A plain text message: its widget type and message type are both TEXT.
 */
package to.typing.core.widgets;

public class TextMessage extends Cloud9Message{
	
	public TextMessage() {
		super(WidgetType.TEXT, MessageType.TEXT);
	}
	
	public TextMessage(String body) {
		super(WidgetType.TEXT, MessageType.TEXT);
		this.setBody(body);
	}
	
}
