/*
 * Produces an XMPP ping request: the constructor fixes the type to GET, and getChildElementXML
 * writes a single empty ping element in the "urn:xmpp:ping" namespace.
 */
package to.typing.iq;

import android.util.Xml;

import java.io.StringWriter;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlSerializer;

import to.typing.Log;

public class PingIq extends IQ
{
	private static final String TAG = PingIq.class.getSimpleName();

	public PingIq()
	{
		super();
		setType(IQ.Type.GET);

	}

	@Override
	public String getChildElementXML() {
		String res = null;
		// Only a GET yields XML; if the type is later changed, the method logs an error and
		// returns null.
		if (getType() == Type.GET) {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			try {
	            serializer.setOutput(writer);
	            serializer.setPrefix("", "urn:xmpp:ping");
	            serializer.startTag("urn:xmpp:ping", "ping");
	            serializer.endTag("urn:xmpp:ping", "ping");
	            serializer.flush();
	            // Reached only when no serializer call threw; otherwise res stays null.
	            res = writer.toString();
			} catch (Exception e) {
				Log.e(TAG, "exception building xml for iq:", e);
			}
		} else
		{
			Log.e(TAG, "Ping Iq does have a set action");
		}
		return res;
	}
}
