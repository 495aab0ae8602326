/*
 * Handles image-search messages under identifier "b". Incoming status messages, and pings not sent
 * by this user, are marked PROCESSING and handed to runImageLoader, whose callbacks save them
 * later. Every other message is saved at once.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;

public class BingWidget extends DownloadableWidget{
    
    @Override
    public Class<? extends Cloud9Message> widgetClass() {
        return BingMessage.class;
    }

    @Override
    public boolean shouldUpdateChat(Cloud9Message message) {
       return true;
    }

    @Override
    public String getWidgetIdentifier() {
       return "b";
    }
    
    @Override
    public void receivedChatMessage(ContentResolver cr, Cloud9Message message) {
        if(message.isStatus() || (message.isPing() && !message.isMyMessage())){
            message.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
            runImageLoader(message, cr);
        }else{
            message.save(cr);
        }
    }
 
}
