/*
 * Registers location messages under identifier "l", maps them to LocationMessage, and always lets
 * them update the chat.
 */
package to.typing.core.widgets;

public class LocationWidget extends Widget
	{
  @Override
  public Class<? extends Cloud9Message> widgetClass()
    {
    return LocationMessage.class;
    }

  @Override
  public String getWidgetIdentifier()
    {
    return "l";
    }

  @Override
  public boolean shouldUpdateChat(final Cloud9Message message)
    {
    return true;
    }
	}
