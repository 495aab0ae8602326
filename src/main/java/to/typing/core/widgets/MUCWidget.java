/*
 * Registers group-chat invite and leave notices under identifier "m" as MUCInviteOrLeaveMessage,
 * always updating the chat.
 */
package to.typing.core.widgets;

public class MUCWidget extends Widget
	{
	@Override
	public String getWidgetIdentifier() 
	  {
		return "m";
	  }

	@Override
	public boolean shouldUpdateChat(final Cloud9Message message)
		{
		return true;
		}

  @Override
  public Class<? extends Cloud9Message> widgetClass()
    {
    return MUCInviteOrLeaveMessage.class;
    }
	}
