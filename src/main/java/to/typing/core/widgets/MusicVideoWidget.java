/*
 * Registers music video messages under identifier "sv", keeping CameraWidget's behaviour but
 * building MusicVideoMessage instances.
 */
package to.typing.core.widgets;

public class MusicVideoWidget extends CameraWidget
	{
  @Override
  public Class<? extends Cloud9Message> widgetClass()
    {
    return MusicVideoMessage.class;
    }

  @Override
  public String getWidgetIdentifier()
    {
    return "sv";
    }
  }
