/*
 * Builds a SET IQ under the "up" namespace that carries a user's profile, with each field as a
 * short element whose text is XML-escaped. A field is sent only when the User returns a non-null
 * value, so unset fields are left out. The Facebook id is also left out when it is empty.
 */
package to.typing.iq;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import to.typing.core.user.User;

public class UpdateUserProfileIQ extends IQ
{
	private User mUser;

	public UpdateUserProfileIQ(User user)
	{
		setType(IQ.Type.SET);
		mUser = user;
	}

	/**
	 * Escapes the value, so for example "a&b" is sent as "a&amp;b" and user text cannot break the
	 * surrounding markup.
	 */
	private String makeElement(String name, String value)
	{
		return "<" + name + ">" + StringUtils.escapeForXML(value) + "</" + name + ">";
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"up\">");
		String username = mUser.getUsername();
		String bio = mUser.getBio();
		String photo = mUser.getPhotoURL();
		String pin = mUser.getPin();
		String realname = mUser.getRealName();
		String culture = mUser.getCulture();
		String gender = mUser.getGender();
		Date birthdate = mUser.getBirthDate();
		String status_msg = mUser.getStatusMessage();
		Boolean available = mUser.isAvailable();
		String theme = mUser.getTheme();
		Boolean privateCloud = mUser.getIsPrivateCloud();
		String fbId = mUser.getFacebookId();

		// Unlike the other fields, an empty Facebook id is treated as absent.
		if (fbId != null && fbId.length() > 0)
		{
			buf.append(makeElement("fbid", fbId));
		}

		if (username != null)
		{
			buf.append(makeElement("u", username));
		}
		if (bio != null)
		{
			buf.append(makeElement("b", bio));
		}

		if (photo != null)
		{
			buf.append(makeElement("p", photo));
		}
		if (pin != null)
		{
			buf.append(makeElement("pi", pin));
		}
		if (realname != null)
		{
			buf.append(makeElement("rn", realname));
		}
		if (culture != null)
		{
			buf.append(makeElement("c", culture));
		}
		if (gender != null)
		{
			buf.append(makeElement("g", gender));
		}
		if (birthdate != null)
		{
			// Date only in the default time zone, e.g. 31 May 1990 becomes "1990-05-31"; the time
			// of day is dropped.
			SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
			String birthDate = formater.format(birthdate);
			buf.append(makeElement("bd", birthDate));
		}
		if (status_msg != null)
		{
			buf.append(makeElement("m", status_msg));
		}

		// Boolean flags are sent as "1" or "0"; a null one is omitted.
		if (available != null)
		{
			buf.append(makeElement("a", available ? "1" : "0"));
		}
		if (theme != null)
		{
			buf.append(makeElement("t", theme));
		}

		if (privateCloud != null)
		{
			buf.append(makeElement("pc", privateCloud ? "1" : "0"));
		}
        buf.append("</query>");
        String res = buf.toString();
        return res;
    }
}
