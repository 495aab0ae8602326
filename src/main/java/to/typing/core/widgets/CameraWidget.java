/*
 * Registers camera messages under identifier "c", maps them to CameraMessage, returns true from
 * shouldUpdateChat and inherits the download handling.
 */
package to.typing.core.widgets;

public class CameraWidget extends DownloadableWidget {
    
    @Override
    public Class<? extends Cloud9Message> widgetClass() {
        return CameraMessage.class;
    }

    @Override
    public boolean shouldUpdateChat(Cloud9Message message) {
       return true;
    }

    @Override
    public String getWidgetIdentifier() {
       return "c";
    }
    
}
