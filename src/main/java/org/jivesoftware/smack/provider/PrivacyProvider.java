/*
 * Turns a jabber:iq:privacy query into a Privacy object by walking the pull parser. parseIQ
 * handles active, default and list elements, parseList gathers the list's item elements, and
 * parseItem reads one item with its stanza-kind children. Each loop ends on the end tag at the
 * depth where it began, so a nested method leaves the parser on its own element's end tag and the
 * caller's loop goes on from there. END_DOCUMENT ends a loop early on cut-off input.
 */
package org.jivesoftware.smack.provider;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Privacy;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a jabber:iq:privacy query (the fork's PrivacyProvider) into Privacy: the lists' version
 * (attribute ver), the active and default list names and each list with its items.
 */
public class PrivacyProvider implements IQProvider {

    public IQ parseIQ(XmlPullParser parser) throws Exception {
        Privacy privacy = new Privacy(parser.getAttributeValue("", "ver"));
        // End tags of nested elements are deeper than this depth, so only the query's own end tag
        // stops the loop.
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth);
                event = parser.next()) {
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            String listName = parser.getAttributeValue("", "name");
            if (name.equals("active")) {
                // An active element with no name attribute means the active list is declined, not
                // that it is named null.
                if (listName == null) {
                    privacy.setDeclineActiveList(true);
                } else {
                    privacy.setActiveName(listName);
                }
            } else if (name.equals("default")) {
                if (listName == null) {
                    privacy.setDeclineDefaultList(true);
                } else {
                    privacy.setDefaultName(listName);
                }
            } else if (name.equals("list")) {
                // parseList reads up to the list's end tag, so its items and their children never
                // reach this loop.
                parseList(parser, privacy);
            }
        }
        return privacy;
    }

    public void parseList(XmlPullParser parser, Privacy privacy) throws Exception {
        String listName = parser.getAttributeValue("", "name");
        List<PrivacyItem> items = new ArrayList<PrivacyItem>();
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth);
                event = parser.next()) {
            // Only item start tags count; any other child of the list is skipped.
            if (event == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                items.add(parseItem(parser));
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        privacy.setPrivacyList(listName, items);
    }

    public PrivacyItem parseItem(XmlPullParser parser) throws Exception {
        // A missing order becomes 0. A non-numeric one makes Integer.parseInt throw
        // NumberFormatException, which leaves parseIQ uncaught.
        String order = parser.getAttributeValue("", "order");
        PrivacyItem item = new PrivacyItem(parser.getAttributeValue("", "type"),
                !"deny".equals(parser.getAttributeValue("", "action")), order == null ? 0 : Integer.parseInt(order));
        item.setValue(parser.getAttributeValue("", "value"));
        int depth = parser.getDepth();
        for (int event = parser.next(); !(event == XmlPullParser.END_TAG && parser.getDepth() == depth);
                event = parser.next()) {
            // Unknown child names are ignored. An item with no children leaves all four filters
            // false, so it filters every stanza kind.
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("iq")) {
                    item.setFilterIQ(true);
                } else if (name.equals("message")) {
                    item.setFilterMessage(true);
                } else if (name.equals("presence-in")) {
                    item.setFilterPresence_in(true);
                } else if (name.equals("presence-out")) {
                    item.setFilterPresence_out(true);
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return item;
    }
}
