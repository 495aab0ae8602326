/*
 * Registers audio messages under identifier "a", maps them to AudioMessage and returns true from
 * shouldUpdateChat for every message.
 */
package to.typing.core.widgets;

public class AudioWidget extends Widget {
    
    @Override
    public Class<? extends Cloud9Message> widgetClass() {
        return AudioMessage.class;
    }

    @Override
    public boolean shouldUpdateChat(Cloud9Message message) {
       return true;
    }

    @Override
    public String getWidgetIdentifier() {
       return "a";
    }
    
}
