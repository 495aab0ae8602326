/*
 * Handles like messages under identifier "ma". They never update the chat; instead the like is
 * applied to the message it refers to.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;

public class LikeWidget extends Widget
  {
	@Override
	public Class<? extends Cloud9Message> widgetClass()
		{
		return LikeMessage.class;
		}

	@Override
	public String getWidgetIdentifier() 
	{
		return "ma";
	}

	@Override
	public boolean shouldUpdateChat(final Cloud9Message message)
		{
		return false;
		}

    @Override
    public void receivedChatMessage(ContentResolver cr, Cloud9Message currentMessage)
      {
      // get the current value
      boolean isLike = (currentMessage.getStringValue(LikeMessage.kLike).equals("1"));
      String uuid = currentMessage.getStringValue(LikeMessage.kUUID);
      Cloud9Message cloud9Message = Cloud9Message.getMessageWithPacketId(uuid, cr);
      // A packet ID that matches no stored message is ignored. A match records the like, with
      // whether it is our own, and is saved back through the ContentResolver.
      if(cloud9Message != null)
        {
        cloud9Message.receivedLikeMessage(isLike, currentMessage.isMyMessage());
        cloud9Message.save(cr);
        }
      }
  }
