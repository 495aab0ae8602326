/*
 * Sends Facebook likes to add and to remove in the "ufblk" namespace as a SET IQ. Each list is
 * packed into one bracketed, comma-separated string as the text of fblk (add) or fbulk (remove).
 * The no-argument constructor leaves the type unset, so such an instance produces "" unless
 * setType(SET) is called.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;

public class FacebookLikesIQ extends IQ {

	private static final String TAG = FacebookLikesIQ.class.getSimpleName();
	private List<String> mFbLikesToAdd = new ArrayList<String>();
	private List<String> mFbLikesToRemove = new ArrayList<String>();
	
	public FacebookLikesIQ() {

	}
	
	public FacebookLikesIQ(List<String> likesToAdd, List<String>likesToRemove)
	{
		// Null lists become empty lists, so the serializer always has something to write.
		this.mFbLikesToAdd = (likesToAdd == null) ? new ArrayList<String>() : likesToAdd;
		this.mFbLikesToRemove = (likesToRemove == null) ? new ArrayList<String>() : likesToRemove;
		setType(IQ.Type.SET);
	}

	@Override
	public String getChildElementXML()
	{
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

				serializer.setPrefix("", "ufblk");
				serializer.startTag("ufblk", "query");
				serializer.startTag(null, "fblk");
				
				String likesToAdd = "";
				
				// Joins the items by hand: ["11","22","33"] gives "[11,22,33]" and ["11"] gives
				// "[11]". The items are not quoted, and the XML escaping of the whole string is
				// left to the serializer.
				if(mFbLikesToAdd != null && mFbLikesToAdd.size() != 0)
				{
					StringBuilder builder = new StringBuilder();
					builder.append("[");
					builder.append(mFbLikesToAdd.get(0));
					for(String like : mFbLikesToAdd.subList(1, mFbLikesToAdd.size()))
					{
						builder.append(",");
						builder.append(like);
					}
					builder.append("]");
					likesToAdd = builder.toString();
				}
				// An empty list yields "" and so an empty fblk element, not "[]".
				serializer.text(likesToAdd);
				serializer.endTag(null, "fblk");
				
				serializer.startTag(null, "fbulk");
				
				String likesToRemove = "";
				
				if(mFbLikesToRemove != null && mFbLikesToRemove.size() != 0)
				{
					StringBuilder builder = new StringBuilder();
					builder.append("[");
					builder.append(mFbLikesToRemove.get(0));
					for(String like : mFbLikesToRemove.subList(1, mFbLikesToRemove.size()))
					{
						builder.append(",");
						builder.append(like);
					}
					builder.append("]");
					likesToRemove = builder.toString();
				}
				// The same joining as for fblk; an empty remove list leaves fbulk empty.
				serializer.text(likesToRemove);
				
				serializer.endTag(null, "fbulk");
				
				
				serializer.endTag("ufblk", "query");
				serializer.flush();
				return writer.toString();
			}
			catch (Exception e)
			{
				Log.e(TAG, "exception building xml for iq:", e);
			}
		}
		// Reached only when serializing threw; the error is logged and null is returned.
		return null;
	}

}
