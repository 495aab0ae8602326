/*
 * Reads or updates notification and text settings under the "us" namespace. A GET sends an empty
 * query. A SET writes each non-null setting as a one-letter element, with booleans as "1" or "0".
 * Before writing, a SET fills a missing push token from GCMRegistrar with model type "A" and falls
 * back to "A" for the model type, so serializing a SET can change the object's token fields.
 */
package to.typing.iq;

import android.util.Xml;

import com.google.android.gcm.GCMRegistrar;

import java.io.StringWriter;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.App;
import to.typing.Log;

public class UserSettingsIQ extends IQ {
	public String mSoundName;
	public Boolean mIsOn;
	public Boolean mIsSoundOn;
	public Boolean mIsTextPreview;
	public Boolean mVibrate;
	/**
	 * The token and model type are set together by setToken.
	 */
	private String mToken;
	private String mModelType;

	public String mNotify;
	public Boolean mAutoCorrect;
	public String mTextSize;

	private static String TAG = "UserSettings";

	public UserSettingsIQ() {
	}

	public void setToken(String modelType, String token) {
		this.mModelType = modelType;
		this.mToken = token;
	}

	@Override
	public String getChildElementXML() {
		if (getType() == Type.GET) {
			StringBuilder buf = new StringBuilder();
			buf.append("<query xmlns=\"us\"/>");
			return buf.toString();
		} else if (getType() == Type.SET) {
			XmlSerializer serializer = Xml.newSerializer();
			try {
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.setPrefix("", "us");
				serializer.startTag("us", "query");
				// If no token is set, the GCM registration id for the app is fetched and stored
				// with model "A"; the stored values remain after this call returns.
				if (mToken == null) {
					setToken("A", GCMRegistrar.getRegistrationId(App.getInstance()));
				}

				// If the token is still null after that lookup, the t element is skipped and a
				// warning is logged.
				if (mToken != null) {
					serializer.startTag(null, "t");
					serializer.text(mToken);
					serializer.endTag(null, "t");
				} else
					Log.w(TAG, "Not sending token because is null");
				if (mSoundName != null) {
					// Element names are case-sensitive: "S" carries the sound name and "s" the
					// sound-on flag, and "T" carries the text size and "t" the token.
					serializer.startTag(null, "S");
					serializer.text(mSoundName);
					serializer.endTag(null, "S");
				}
				if (mIsOn != null) {
					serializer.startTag(null, "i");
					serializer.text(mIsOn ? "1" : "0");
					serializer.endTag(null, "i");
				}
				if (mIsSoundOn != null) {
					serializer.startTag(null, "s");
					serializer.text(mIsSoundOn ? "1" : "0");
					serializer.endTag(null, "s");
				}
				if (mIsTextPreview != null) {
					serializer.startTag(null, "p");
					serializer.text(mIsTextPreview ? "1" : "0");
					serializer.endTag(null, "p");
				}

				if (mVibrate != null) {
					serializer.startTag(null, "v");
					serializer.text(mVibrate ? "1" : "0");
					serializer.endTag(null, "v");
				}

				if (mNotify != null) {
					serializer.startTag(null, "n");
					serializer.text(mNotify);
					serializer.endTag(null, "n");
				}

				if (mAutoCorrect != null) {
					serializer.startTag(null, "c");
					serializer.text(mAutoCorrect ? "1" : "0");
					serializer.endTag(null, "c");
				}

				if (mTextSize != null) {
					serializer.startTag(null, "T");
					serializer.text(mTextSize);
					serializer.endTag(null, "T");
				}

				// Defaulting to "A" means the m element is always written on a SET.
				if (mModelType == null) {
					mModelType = "A";
				}
				if (mModelType != null) {
					serializer.startTag(null, "m");
					serializer.text(mModelType);
					serializer.endTag(null, "m");
				}
				serializer.endTag("us", "query");
				serializer.flush();
				return writer.toString();

			} catch (Exception e) {
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		// Reached for types other than GET or SET, or when serialization throws.
		return null;
	}

	public String getToken() {
		return mToken;
	}

	/**
	 * Unboxes mIsOn, so it must have been set, for example through setNotifyOn, before this is
	 * called.
	 */
	public boolean isNotifyOn() {
		return mIsOn;
	}

	public void setNotifyOn(boolean on) {
		mIsOn = on;
	}
}
