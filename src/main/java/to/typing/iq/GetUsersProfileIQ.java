/*
 * Asks for profile data of several users in the "up" namespace, sending each user's local name
 * with the profile version the client holds. All users must share one server. The first user added
 * fixes that server as the IQ's recipient, and later users from another server throw. Users are
 * keyed by the local part of their JID, so the reply can be matched back through getUserWithJid.
 */
package to.typing.iq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import to.typing.core.user.User;

public class GetUsersProfileIQ extends IQ
{

	/**
	 * Keyed by the JID's local part only, so adding a second user with the same local part
	 * replaces the first.
	 */
	private Map<String, User> mUsers = new HashMap<String, User>();
	private String mProfileVersion = "";
	private String toServer;

	public GetUsersProfileIQ()
	{

	}

	/**
	 * The user is stored before the server check runs. The first call sets the recipient to the
	 * user's server, and any later user whose server differs throws.
	 */
	public void addUser(User user) throws Exception
	{
		mUsers.put(StringUtils.parseName(user.getJid()), user);
		String server = StringUtils.parseServer(user.getJid());
		if (toServer == null)
		{
			toServer = server;
			this.setTo(server);
		}
		else
		{
			if (!toServer.equals(server))
			{
				throw new Exception("trying to add an user belong to server:"
				                        + server
				                        + "but prevously added user belonging to server:"
				                        + toServer);
			}
		}
	}

	/**
	 * Adds the users in list order and stops at the first one that throws.
	 */
	public void setmUsers(ArrayList<User> users) throws Exception
	{
		for (User user : users)
		{
			addUser(user);
		}
	}

	public String getProfileVersion()
	{
		return mProfileVersion;
	}

	public void setProfileVersion(String profileVersion)
	{
		this.mProfileVersion = profileVersion;
	}

	/**
	 * Returns a new list, so changing it does not change this IQ's map; HashMap order is not
	 * defined.
	 */
	public ArrayList<User> getAllUsers()
	{
		return new ArrayList<User>(mUsers.values());
	}

	public User getUserWithJid(String jid)
	{
		User u = mUsers.get(StringUtils.parseName(jid));
		return u;
	}

	@Override
	public String getChildElementXML()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("<query xmlns=\"up\">");
		buf.append("<ul>");

		for (User user : mUsers.values())
		{
			String username = StringUtils.parseName(user.getJid());
			// Built as a string, not with a serializer, so the JID local part and version are
			// escaped by hand for the attribute values.
			buf.append("<us j=\"" + StringUtils.escapeForXML(username) + "\" v=\""
			               + StringUtils.escapeForXML(String.valueOf(user.getVersion()))
			               + "\"/>");
		}

		buf.append("</ul>");
		buf.append("</query>");
		String res = buf.toString();
		return res;
	}
}
