package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

import java.util.regex.Matcher;

/**
 * Parses a roster (jabber:iq:roster) with its version: the query element's ver attribute and its
 * items (jid, name, subscription, ask, groups). Registered for the query element and for an iq
 * element wrapping it; either way the items inside the element are read.
 */
public class C9IMRosterProvider implements IQProvider {

    /** A roster request, result or push that carries the roster's version. */
    public static class VersionedRoster extends RosterPacket {
        /** The roster's version; null when the server sent none. */
        public String version;

        public String getChildElementXML() {
            String xml = super.getChildElementXML();
            if (version == null) {
                return xml;
            }
            return xml.replaceFirst("<query xmlns=\"jabber:iq:roster\"",
                    Matcher.quoteReplacement("<query xmlns=\"jabber:iq:roster\" ver=\"" + StringUtils.escapeForXML(version) + "\""));
        }
    }

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        VersionedRoster roster = new VersionedRoster();
        String outer = parser.getName();
        int depth = parser.getDepth();
        if ("query".equals(outer)) {
            roster.version = parser.getAttributeValue("", "ver");
        }
        RosterPacket.Item item = null;
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth);
                event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("query")) {
                roster.version = parser.getAttributeValue("", "ver");
            } else if (name.equals("item")) {
                item = new RosterPacket.Item(parser.getAttributeValue("", "jid"), parser.getAttributeValue("", "name"));
                item.setItemStatus(RosterPacket.ItemStatus.fromString(parser.getAttributeValue("", "ask")));
                String subscription = parser.getAttributeValue("", "subscription");
                item.setItemType(RosterPacket.ItemType.valueOf(subscription != null ? subscription : "none"));
                roster.addRosterItem(item);
            } else if (name.equals("group") && item != null) {
                String group = parser.nextText();
                if (group != null && group.trim().length() > 0) {
                    item.addGroupName(group);
                }
            }
        }
        return roster;
    }
}
