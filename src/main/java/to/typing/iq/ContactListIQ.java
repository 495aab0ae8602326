/*
 * Sends contact-list changes in the "uc" namespace as one SET IQ. Phone numbers and Facebook ids
 * to add go under an a element and those to remove go under r, both inside c. The public lists of
 * roster users, non-roster users and numbers or ids that are not users hold the server's reply.
 * They are filled from outside, and the nested classes describe each entry.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;

public class ContactListIQ extends IQ
{

	private static final String TAG = ContactListIQ.class.getSimpleName();
	/**
	 * Each list starts empty and is replaced by the caller's list when one is given, so a null
	 * argument means nothing of that kind is sent.
	 */
	private List<String> mPhonesToAdd = new ArrayList<String>();
	private List<String> mPhonesToRemove = new ArrayList<String>();
	private List<String> mFbIdsToAdd = new ArrayList<String>();
	private List<String> mFbIdsToRemove = new ArrayList<String>();

	
	/**
	 * Reply data: phone numbers and Facebook ids the server reports as not belonging to users.
	 */
	public ArrayList<String> mNotUsersPhoneNumbers = new ArrayList<String>();
	public ArrayList<String> mNotUsersFbIds = new ArrayList<String>();
	public ArrayList<RosterUser> mRosterUsers = new ArrayList<RosterUser>();
	public ArrayList<NotRosterUser> mNotRosterUsers = new ArrayList<NotRosterUser>();
	
	/**
	 * Reply entry for a contact in the roster. Either the phone number or the Facebook id may be
	 * set, and mDeleted carries the server's deleted flag.
	 */
	public class RosterUser
	{
		public boolean isFbUser()
		{
			return mFBId != null;
		}
		
		public boolean isPhoneUser()
		{
			return mPhoneNumber != null;
		}
		
		public String mPhoneNumber;
		public String mJid;
		public String mFBId;
		public boolean mDeleted;
		
		public RosterUser(String phone, String fbid, String jid, boolean deleted)
		{
			mPhoneNumber = phone;
			mFBId = fbid;
			mJid = jid;
			mDeleted = deleted;
		}
		
		/**
		 * When a Facebook id is present it is shown instead of the phone number.
		 */
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<RosterUser>:{");
			if(isFbUser())
			{
				buf.append("fbid:"+mFBId+",");
			}
			else
			{
				buf.append("phone_number: "+mPhoneNumber+",");
			}
			buf.append("jid:"+mJid+",deleted:"+mDeleted+"}\n");
			return buf.toString();			
		}
		
		
	}
	
	/**
	 * Reply entry for a matched user who is not in the roster; it has the same phone-or-Facebook
	 * shape as RosterUser but no deleted flag.
	 */
	public class NotRosterUser
	{
		public boolean isFbUser()
		{
			return mFBId != null;
		}
		
		public boolean isPhoneUser()
		{
			return mPhoneNumber != null;
		}
	
		public String mPhoneNumber;
		public String mJid;
		public String mFBId;
		
		public NotRosterUser(String phone, String fbid, String jid)
		{
			mPhoneNumber = phone;
			mFBId = fbid;
			mJid = jid;
		}
		
		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append("<NotRosterUser>:{");
			if(isFbUser())
			{
				buf.append("fbid:"+mFBId+",");
			}
			else
			{
				buf.append("phone_number: "+mPhoneNumber+",");
			}
			buf.append("jid:"+mJid+"}\n");
			return buf.toString();			
		}
	}
	public ContactListIQ()
	{
		
	}

	/**
	 * Keeps the given lists by reference and sets type SET, which getChildElementXML requires.
	 */
	public ContactListIQ(List<String> phoneNumbersToAdd,
	                     List<String> phoneNumberToRemove, List<String> fbIdsToAdd, List<String>fbIdsToRemove)
	{
		super();
		if (phoneNumbersToAdd != null)
		{
			this.mPhonesToAdd = phoneNumbersToAdd;
		}
		if (phoneNumberToRemove != null)
		{
			this.mPhonesToRemove = phoneNumberToRemove;
		}
		if(fbIdsToAdd != null)
		{
			this.mFbIdsToAdd = fbIdsToAdd;
		}
		if(fbIdsToRemove != null)
		{
			this.mFbIdsToRemove = fbIdsToRemove;
		}
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML()
	{
		// The no-argument constructor never sets the type, so such an instance yields "" here
		// unless setType(SET) is called.
		if(getType() != IQ.Type.SET)
		{
			Log.e(TAG, "bad iq type, should be 'set'");
			return "";
		}
		else
		{
			XmlSerializer serializer = Xml.newSerializer();
			try
			{
				StringWriter writer = new StringWriter();
				serializer.setOutput(writer);

				serializer.setPrefix("", "uc");
				serializer.startTag("uc", "query");
				// The a and r elements are always written, even when empty, with phone numbers as
				// p elements before Facebook ids as cfb elements.
				serializer.startTag(null, "c");
				serializer.startTag(null, "a");
				for (String phone : mPhonesToAdd)
				{
					serializer.startTag(null, "p");
					serializer.text(phone);
					serializer.endTag(null, "p");
				}
				for(String fbid : mFbIdsToAdd)
				{
					serializer.startTag(null, "cfb");
					serializer.text(fbid);
					serializer.endTag(null, "cfb");
				}
				serializer.endTag(null, "a");
				serializer.startTag(null, "r");
				for (String phone : mPhonesToRemove)
				{
					serializer.startTag(null, "p");
					serializer.text(phone);
					serializer.endTag(null, "p");
				}
				for(String fbid : mFbIdsToRemove)
				{
					serializer.startTag(null, "cfb");
					serializer.text(fbid);
					serializer.endTag(null, "cfb");
				}
				serializer.endTag(null, "r");
				serializer.endTag(null, "c");
				serializer.endTag("uc", "query");
				serializer.flush();
				return writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		// Reached only when serializing threw; the error is already logged.
		return null;
	}

}
