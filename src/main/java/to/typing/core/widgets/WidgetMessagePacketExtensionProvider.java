/*
 * Parses a "w" element from an XmlPullParser into a WidgetMessagePacketExtension. The widget and
 * message types come from attributes. Events are then read until the closing </w>, and the
 * contents of <pu> and <p> are collected into the public and private maps.
 */
package to.typing.core.widgets;

import java.io.IOException;
import java.util.HashMap;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the widget XML element into a WidgetMessagePacketExtension
 * and sets its PrivateParams / PublicParams / MessageType / WidgetType
 */
public class WidgetMessagePacketExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser)	throws Exception {
		WidgetMessagePacketExtension extension = new WidgetMessagePacketExtension();
		
		// A missing "i" attribute passes null, and setWidgeType then throws NullPointerException.
		String widgetTypeAttributeValue = parser.getAttributeValue(null, "i");
		extension.setWidgeType(widgetTypeAttributeValue);
		
		// message type
		String messageTypeAttributeValue = parser.getAttributeValue(null, "t");
		
		// The "ct" attribute is used when "t" is absent.
		if(messageTypeAttributeValue == null) {
			// used in case the type is custom
			messageTypeAttributeValue = parser.getAttributeValue(null, "ct");
		}
		
		extension.setMessageType(messageTypeAttributeValue);
		
		// Start the parsing
		boolean done = false;
		while (!done) {
            int eventType = parser.next();
            String elementName= parser.getName();
            // The element name is compared only after the event type check, so text events with a
            // null name are never dereferenced.
            if (eventType == XmlPullParser.START_TAG && elementName.equals("pu")) {
                extension.mPublicParams = getParams(parser, "pu");
            } else if (eventType == XmlPullParser.START_TAG && elementName.equals("p")) {
            	extension.mPrivateParams = getParams(parser, "p");
            } else if (eventType == XmlPullParser.END_TAG && elementName.equals("w")) {
                done = true;
            } 
		}
		
		return extension;
	}
	
	/**
	 * Example: <pu><u>x</u><v>y</v></pu> gives {u=x, v=y}. A repeated tag keeps its last value.
	 * nextText throws if a child contains nested elements.
	 */
	private HashMap<String,String> getParams(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
		HashMap<String,String> data = new HashMap<String,String>();
		
		boolean done = false;
		while (!done) {
            int eventType = parser.next();
            String elementName= parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
            	String value = parser.nextText();
            	data.put(elementName, value);
            } else if (eventType == XmlPullParser.END_TAG && elementName.equals(name)) {
                done = true;
            }
		}
		return data;
	}
	
	/**
	 * Collects every attribute of the current tag, keyed by attribute name.
	 */
	public HashMap<String,String> getAttributes(XmlPullParser parser) {
		int attributeCount = parser.getAttributeCount(); 
		HashMap<String,String> data = new HashMap<String,String>();
		for(int i = 0; i<attributeCount; i++) {
			String attribute_name = parser.getAttributeName(i);
			String attribute_value = parser.getAttributeValue(i);
			data.put(attribute_name, attribute_value);
		}
		return data;
	}
}
