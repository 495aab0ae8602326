/*
 * Parses a chat history reply into a ChatHistoryIQ. The "chats" element supplies paging data, and
 * each "chat" element is rebuilt as a string of its inner markup and stored with its epoch. Inside
 * a chat, start tags with escaped attribute values, escaped text and end tags are appended to a
 * StringBuilder. That builder's text is handed to addHistoryMessage when the chat closes. Parsing
 * stops at the closing "query" tag or at the end of the document.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import to.typing.iq.ChatHistoryIQ;

/**
 * The IQProvider that creates chat history from the server.
 * <p/>
 *
 */
public class ChatHistoryProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ChatHistoryIQ iq = new ChatHistoryIQ();
        boolean done = false;
        boolean inChat = false;
        StringBuilder sb = null;
        int epoch = 0;
        while (!done) {
            int eventType = parser.next();
            String name = null;
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
                if ("chats".equals(name)) {
                    // The "hasMore" and "return" attributes must be present, or this line throws.
                    // hasMore is true only for the exact value "1".
                    iq.setmHasMore(parser.getAttributeValue(null, "hasMore").equals("1"));
                    iq.setmNumReturned(Integer.parseInt(parser.getAttributeValue(null, "return")));
                    iq.setmOffset(parser.getAttributeValue(null, "offset"));
                } else if ("chat".equals(name)) {
                    inChat = true;
                    sb = new StringBuilder();
                    // A fresh builder for each chat keeps one message's markup out of the next;
                    // the epoch must be a numeric attribute.
                    epoch = Integer.parseInt(parser.getAttributeValue(null, "epoch"));
                } else {
                    // one of the tags inside a chat message
                    if (inChat) {
                        // base tag
                        sb.append("<" + name);
                        // handle attributes
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            sb.append(" " + parser.getAttributeName(i) + "=\"" + StringUtils.escapeForXML(parser.getAttributeValue(i)) + "\"");
                        }
                        // Each start tag is closed at once. An empty element such as <br/> is
                        // reported as a start event and an end event, so it is rebuilt as
                        // "<br></br>".
                        sb.append(">");
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                name = parser.getName();
                if ("query".equals(name)) {
                    done = true;
                } else if ("chats".equals(name)) {
                    // must be the closing of the base chats
                } else if ("chat".equals(name)) {
                    inChat = false;
                    String msg = sb.toString();
                    // For <chat epoch="42"><b>a&amp;b</b></chat> this stores epoch 42 with
                    // "<b>a&amp;b</b>": the parser unescapes the text and escapeForXML escapes it
                    // again.
                    iq.addHistoryMessage(epoch, msg);
                    sb = null;
                } else
                // only add to string if we're in the message
                if (inChat) {
                    sb.append("</" + name + ">");
                }
            } else if (eventType == XmlPullParser.TEXT) {
                // text outside a chat message has no builder to go into
                if (sb != null) {
                    sb.append(StringUtils.escapeForXML(parser.getText()));
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                // no more tags
                done = true;
            }
        }
        return iq;
    }
}
