/*
 * Parses a users-profile IQ into a GetUsersProfileIQ. The profile version comes from the v
 * attribute of the element the parser is on when called. Each us block then creates a User, fills
 * its fields from the child elements and appends it to the list at the us end tag. The list is set
 * on the IQ only after the closing query tag.
 */
package to.typing.iq.providers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.core.user.User;
import to.typing.iq.GetUsersProfileIQ;

public class UserProfileProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		GetUsersProfileIQ usersProfile = new GetUsersProfileIQ();
		// This reads before the first next(), so the parser must already be on the element that
		// carries v.
		usersProfile.setProfileVersion(parser
				.getAttributeValue(null, "v")); // Version
		boolean done = false;
		ArrayList<User> users = new ArrayList<User>();
		// Every field branch dereferences user, so a field element before any us block throws
		// NullPointerException.
		User user = null;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if ("us".equals(elementName)) { // Start user block
					user = new User();
					user.setJid(parser.getAttributeValue(null, "j"));
					user.setVersion(parser.getAttributeValue(null, "v"));
				}

				else if ("u".equals(elementName)) {
					user.setUsername(parser.nextText());
				}

				else if ("fbid".equals(elementName)) {
					user.setFacebookId(parser.nextText());
				}

				else if ("b".equals(elementName)) {
					user.setBio(parser.nextText());
				}

				else if ("p".equals(elementName)) {
					user.setPhoto(parser.nextText());
				}

				else if ("pi".equals(elementName)) { // PIN
					user.setPin(parser.nextText());
				}

				else if ("rn".equals(elementName)) { // Real Name
					user.setRealName(parser.nextText());
				}

				else if ("c".equals(elementName)) { // Culture
					user.setCulture(parser.nextText());
				}

				else if ("g".equals(elementName)) { // Gender
					user.setGender(parser.nextText());
				}

				else if ("bd".equals(elementName)) {
					// A new formatter is made each time, and Locale.US fixes how the digits are
					// read. An empty bd leaves the birth date unset; a malformed one throws
					// ParseException and aborts the whole IQ.
					SimpleDateFormat formater = new SimpleDateFormat(
							"yyyy-MM-dd", Locale.US);
					String birthDate = parser.nextText();
					if (!birthDate.equals(""))
						user.setBirthDate(formater.parse(birthDate));

				}

				else if ("m".equals(elementName)) { // statusMessage
					user.setStatusMessage(parser.nextText());
				}

				else if ("a".equals(elementName)) { // isAvailable
					// Only the exact text "1" gives true; this holds for every flag below as well.
					user.setIsAvailable(parser.nextText().equals("1"));
				}

				else if ("t".equals(elementName)) { // Theme
					user.setTheme(parser.nextText());
				}

				else if ("n".equals(elementName)) { // Phone numbers
					String phoneNumber = parser.nextText();
					// Each n element adds one number, so a user can have several.
					user.addPhoneNumber(phoneNumber);
				}
				
				else if ("pc".equals(elementName)) { // Private cloud 
					user.setIsPrivateCloud(parser.nextText().equals("1"));
				}
				
				else if ("hi".equals(elementName)) { // has image favorites
					user.setHasImageFavorites(parser.nextText().equals("1"));
				}
				
				else if ("hv".equals(elementName)) { // has video favorites
					user.setHasVideoFavorites(parser.nextText().equals("1"));
				}

			} else if (eventType == XmlPullParser.END_TAG) {
				String elementName = parser.getName();
				if ("us".equals(elementName)) { // End user block
					// The user is added only when its block closes, after all its fields are
					// filled.
					users.add(user);
				}

				else if ("query".equals(parser.getName())) {
					done = true;
				}
			}
		}
		usersProfile.setmUsers(users);
		return usersProfile;
	}
}
