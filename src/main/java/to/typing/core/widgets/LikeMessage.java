/*
 * Builds an outgoing like or unlike for an existing message. setLikeToMessage stores "1" or "0"
 * and the target's packet ID, then addresses the message to the target's chat JID; LikeWidget
 * reads these values back on receipt.
 */
package to.typing.core.widgets;

import to.typing.packetExtensions.ControlExtension;
import to.typing.packetExtensions.WidgetControlExtension;

public class LikeMessage extends Cloud9Message
  {
  public static final String kLike = "like";
  public static final String kUUID = "uuid";

  public LikeMessage()
    {
    super(WidgetType.LIKE, MessageType.LIKE);
    addExtension(new ControlExtension());
    addExtension(new WidgetControlExtension());
    }

  public void setLikeToMessage(boolean isLike, Cloud9Message cloud9Message)
    {
    setStringValue(kLike, isLike ? "1" : "0");
    setStringValue(kUUID, cloud9Message.getPacketID());
    // we need to set to to the typist's JID
    setTo(cloud9Message.getChatWithJid());
    }
  }
