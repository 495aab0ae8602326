/*
 * Maps the widget identifier "y" to YoutubeMessage and asks for a chat update on every message.
 */
package to.typing.core.widgets;

public class YoutubeWidget extends Widget
{

    @Override
    public Class<? extends Cloud9Message> widgetClass()
    {
        return YoutubeMessage.class;
    }

    @Override
    public boolean shouldUpdateChat(Cloud9Message message)
    {
        return true;
    }

    @Override
    public String getWidgetIdentifier()
    {
        return "y";
    }

}
