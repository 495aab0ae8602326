package to.typing.core.widgets;

/**
 * A widget gives a unique identifier and the Cloud9Message subclass it handles.
 */
public abstract interface WidgetProtocol {
	/**
	 * This has to be an unique id for the specific widget
	 */
	public abstract String getWidgetIdentifier();
	
	public abstract Class<? extends Cloud9Message> widgetClass();
	
}
