/*
 * Parses a contact list reply into a ContactListIQ, sorting entries by the section they appear in:
 * "nru", "nu" or "ru". Opening a section tag switches one of three flags on, and it stays on until
 * another section opens. In the "nu" section, phone numbers and Facebook ids go straight into the
 * IQ's lists as they are read. In the other two sections, the fields of each "u" or "cfbu" entry
 * are gathered and become a NotRosterUser or a RosterUser when the entry closes.
 */
package to.typing.iq.providers;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.iq.ContactListIQ;

/**
 * The IQProvider that creates contact lists from the server.
 * <p/>
 *
 */
public class ContactListProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        ContactListIQ iq = new ContactListIQ();
        boolean done = false;
        String phoneNumber = null;
        String fbid = null;
        String jid = null;
        boolean deleted = false;
        // The three section flags are mutually exclusive: each section tag sets one and clears the
        // other two.
        boolean inkUserContactListNotRosterUsers = false;
        boolean inkUserContactListRosterUsers= false;
        boolean inkUserContactListNotUsers = false;
        while (!done) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                if ("nru".equals(name)) {
                    inkUserContactListNotRosterUsers = true;
                    inkUserContactListNotUsers = false;
                    inkUserContactListRosterUsers = false;
                } else if ("nu".equals(name)) {
                    inkUserContactListNotRosterUsers = false;
                    inkUserContactListNotUsers = true;
                    inkUserContactListRosterUsers = false;
                } else if ("ru".equals(name)) {
                    inkUserContactListNotRosterUsers = false;
                    inkUserContactListNotUsers = false;
                    inkUserContactListRosterUsers = true;
                } else if ("p".equals(name)) {
                    // Outside "nu", the value is only held until the enclosing entry closes and is
                    // then cleared.
                    phoneNumber = parser.nextText();
                    if (inkUserContactListNotUsers) {
                        iq.mNotUsersPhoneNumbers.add(phoneNumber);
                    }
                } else if ("cfb".equals(name)) {
                    fbid = parser.nextText();
                    if (inkUserContactListNotUsers) {
                        iq.mNotUsersFbIds.add(fbid);
                    }
                } else if ("j".equals(name)) {
                    jid = parser.nextText();
                } else if ("d".equals(name)) {
                    // Only the text "1" marks an entry as deleted; any other value, such as "0",
                    // clears the flag.
                    if (parser.nextText().equals("1")) {
                        deleted = true;
                    } else {
                        deleted = false;
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // A "u" entry is phone-based, so its Facebook id is passed as null. In the "nu"
                // section nothing is built here, because its values were stored when read; the
                // fields are still cleared.
                if ("u".equals(name)) {
                    if (inkUserContactListNotRosterUsers) {
                        // NotRosterUser and RosterUser are inner classes of ContactListIQ, so they
                        // are created through the iq instance.
                        iq.mNotRosterUsers.add(iq.new NotRosterUser(phoneNumber, null, jid));
                    } else if (inkUserContactListRosterUsers) {
                        iq.mRosterUsers.add(iq.new RosterUser(phoneNumber, null, jid, deleted));
                    }
                    // Phone number, Facebook id, jid and deleted flag are cleared so the next entry
                    // does not reuse them.
                    phoneNumber = null;
                    fbid = null;
                    jid = null;
                    deleted = false;
                } else if ("cfbu".equals(name)) {
                    if (inkUserContactListNotRosterUsers) {
                        iq.mNotRosterUsers.add(iq.new NotRosterUser(null, fbid, jid));
                    } else if (inkUserContactListRosterUsers) {
                        iq.mRosterUsers.add(iq.new RosterUser(null, fbid, jid, deleted));
                    }
                    phoneNumber = null;
                    fbid = null;
                    jid = null;
                    deleted = false;
                } else if ("query".equals(name)) {
                    done = true;
                }
            }
        }
        return iq;
    }
}
