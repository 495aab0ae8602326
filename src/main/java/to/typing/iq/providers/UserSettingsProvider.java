/*
 * Parses a user-settings IQ into a UserSettingsIQ, mapping one-letter elements to notification,
 * sound and display settings; the flags are true only for the text "1". The m and t values are
 * read and dropped. At the closing query tag, the GCM registration id of the app is attached as
 * the "A" token.
 */
package to.typing.iq.providers;

import com.google.android.gcm.GCMRegistrar;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

import to.typing.App;
import to.typing.iq.UserSettingsIQ;

public class UserSettingsProvider implements IQProvider {

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		UserSettingsIQ userSettings = new UserSettingsIQ();
		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {

				String elementName = parser.getName();

				// Names are case-sensitive: S is the sound name, s is the sound-on flag, and T is
				// the text size while t is ignored.
				if ("S".equals(elementName)) { // SoundName
					userSettings.mSoundName = parser.nextText();

				}

				else if ("i".equals(elementName)) { // isOn
					userSettings.mIsOn = parser.nextText().equals("1");
				}

				else if ("s".equals(elementName)) { // isSoundOn
					userSettings.mIsSoundOn = parser.nextText().equals("1");
				}

				else if ("p".equals(elementName)) { // isTextPreview
					userSettings.mIsTextPreview = parser.nextText().equals("1");
				}

				else if ("v".equals(elementName)) { // Vibrate
					userSettings.mVibrate = parser.nextText().equals("1");
				}

				else if ("n".equals(elementName)) { // Notify
					userSettings.mNotify = parser.nextText();
				}

				else if ("c".equals(elementName)) { // AutoCorrect
					userSettings.mAutoCorrect = parser.nextText().equals("1");
				}

				else if ("m".equals(elementName)) { // value ignored
					parser.nextText();
				}

				else if ("t".equals(elementName)) { // TTL, value ignored
					parser.nextText();
				}

				else if ("T".equals(elementName)) { // Text Size
					userSettings.mTextSize = parser.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG
					&& "query".equals(parser.getName())) {
				// This runs once per parse, at the closing tag, using the application-wide context
				// from App.
				userSettings.setToken("A",  GCMRegistrar.getRegistrationId(App.getInstance()));
				done = true;
			}
		}
		return userSettings;
	}
}
