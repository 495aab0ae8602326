/*
 * Registers gallery messages under identifier "g", maps them to GalleryMessage, returns true from
 * shouldUpdateChat and inherits the download handling.
 */
package to.typing.core.widgets;

public class GalleryWidget extends DownloadableWidget {
    
    @Override
    public Class<? extends Cloud9Message> widgetClass() {
        return GalleryMessage.class;
    }

    @Override
    public boolean shouldUpdateChat(Cloud9Message message) {
       return true;
    }

    @Override
    public String getWidgetIdentifier() {
       return "g";
    }

}
