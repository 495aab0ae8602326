/*
 * Represents the smack packet extension "w" that carries a widget message. It holds a message
 * type, a widget type, and public and private string parameter maps. toXML serializes these as
 * abbreviated attributes and child elements, and it first tries to embed a base64 JPEG of the
 * message's local thumbnail under private key "p". toJson and fromJSon round-trip the same data
 * through JSON using full enum names. The paired setters and getters convert between enum
 * constants and the short wire codes; unknown codes throw IllegalArgumentException.
 */
package to.typing.core.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Log;

public class WidgetMessagePacketExtension implements PacketExtension {
	private final static String TAG = WidgetMessagePacketExtension.class.getName();
	
	/**
	 * Public and private parameter maps; the provider replaces them wholesale while parsing.
	 */
	public HashMap<String,String> mPrivateParams = new HashMap<String,String>();
	public HashMap<String,String> mPublicParams = new HashMap<String,String>();
	/**
	 * Read only by toXML, so it must be set before serialization.
	 */
	protected Cloud9Message mMessage;
	private Cloud9Message.MessageType type;
	private Cloud9Message.WidgetType widgetType;
	
	public String getElementName() {
		return "w";
	}

	public String getNamespace() {
		return "w";
	}

	@Override
	public String toXML() {
		StringBuilder b = new StringBuilder();
		// Decodes the thumbnail in ARGB_8888, records its width and height on the message, and
		// stores it re-encoded as JPEG at quality 95 in private value "p".
		if(mMessage.localThumbFileExists()) {
			Uri.parse(mMessage.getLocalThumbUri());
			try {
				Bitmap bitMap;
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				bitMap = BitmapFactory.decodeFile(mMessage.getLocalThumbUri().replace("file://",""),options);
				
				if(bitMap != null){
					mMessage.setThumbWidth(bitMap.getWidth());
					mMessage.setThumbHeight(bitMap.getHeight());
					ByteArrayOutputStream baos = new ByteArrayOutputStream();  
					boolean success = bitMap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
					// Recycled right after compressing to free the pixel memory; the bitmap is
					// unusable after this call.
					bitMap.recycle();
					if(!success) {
						Log.e(TAG, "Failed to compress bitmap for sending thumbnail in B64");
					} else {
						byte[] byte_arr = baos.toByteArray();  
						// NO_WRAP keeps the base64 text on one line, with no newlines inside the
						// XML element.
						String image_str = Base64.encodeToString(byte_arr, Base64.NO_WRAP);
						mMessage.setPrivateValue("p", image_str);
					}

				} else {
					// The error is logged only when no earlier preview is already stored under
					// "p".
					if(mMessage.getPrivateValue("p") == null) {
						Log.e(TAG,"will not send preview an error occurred decoding the image");
					}
				}
			} catch(Exception e){
				// Any failure here only drops the preview; serialization continues.
				Log.e(TAG,"error decoding thumbnail " + e);
			}
		}
		// Example: a GALLERY widget carrying an IMAGE message produces <w xmlns='w' i="g" t="i">.
		b.append("<w xmlns='" + getNamespace() + "'");
			
			b.append(" i=\"" + getAbbreviatedWidgetType() + "\"");
			b.append(" t=\"" + getAbbreviatedMessageType() + "\"");
		b.append(">");
		
			b.append("<pu>");
				for(String key: mPublicParams.keySet()) {
					// Each key becomes a child element name as it is; only the value is
					// XML-escaped, so key u with value a&b gives <u>a&amp;b</u>. HashMap iteration
					// order is unspecified.
					b.append("<" + key + ">").append(StringUtils.escapeForXML(mPublicParams.get(key))).append("</" + key + ">");
					
				}
			b.append("</pu>");
			
			b.append("<p>");
				for(String key: mPrivateParams.keySet()) {
					b.append("<" + key + ">").append(StringUtils.escapeForXML(mPrivateParams.get(key))).append("</" + key + ">");
				}
			// the thumbnail preview is dropped once serialized
			mPrivateParams.remove("p");
			b.append("</p>");
		b.append("</w>");
		return b.toString();
	}
	
	/*  the WidgetMessagePacketExtension as json
	 * {
	 * type:XXXXx
	 * widgetid:XXXX
	 * privateParams:{}
	 * publicParams:{}
	 * }
	 * 
	 */
	public String toJson() throws JSONException {
		JSONObject root = new JSONObject();
		JSONObject privateParams = new JSONObject();
		JSONObject publicParams = new JSONObject();
		for(String key: mPrivateParams.keySet()) {
			privateParams.put(key, mPrivateParams.get(key));
		}
		
		for(String key: mPublicParams.keySet()) {
			publicParams.put(key, mPublicParams.get(key));
		}
		
		// The enums are written as their string form, which fromJSon reads back with valueOf, not
		// the abbreviated codes used in XML.
		root.put("type", type);
		root.put("widgetid", widgetType);
		root.put("privateParams", privateParams);
		root.put("publicParams", publicParams);
		
		return root.toString();
	}
	
	public static WidgetMessagePacketExtension fromJSon(String json) throws JSONException {
		WidgetMessagePacketExtension ret = new WidgetMessagePacketExtension();
		JSONObject root = new JSONObject(json);
		// getJSONObject and getString throw JSONException when a key is missing.
		JSONObject privateParams = root.getJSONObject("privateParams");
		JSONObject publicParams = root.getJSONObject("publicParams");
		ret.setMessageType(Cloud9Message.MessageType.valueOf(root.getString("type")));
		ret.setWidgeType(Cloud9Message.WidgetType.valueOf(root.getString("widgetid")));
		
		Iterator<?> it = privateParams.keys();
		while(it.hasNext()) {
			String key = (String)it.next();
			// getString also converts non-string JSON values to their string form.
			String value = privateParams.getString(key);
			ret.mPrivateParams.put(key, value);
		}
		
		it = publicParams.keys();
		while(it.hasNext()) {
			String key = (String)it.next();
			String value = publicParams.getString(key);
			ret.mPublicParams.put(key, value);
		}
		return ret;
	}

	public void setMessageType(String abbreviatedMessageType) {
		// Calling equals on the argument means a null code throws NullPointerException.
		if(abbreviatedMessageType.equals("t")) {
			type = Cloud9Message.MessageType.TEXT;
		} else if(abbreviatedMessageType.equals("a")) {
			type = Cloud9Message.MessageType.AUDIO;
		} else if(abbreviatedMessageType.equals("c")) {
			type = Cloud9Message.MessageType.CUSTOM;
		} else if(abbreviatedMessageType.equals("g")) {
			type = Cloud9Message.MessageType.GIFT;
		} else if(abbreviatedMessageType.equals("i")) {
			type = Cloud9Message.MessageType.IMAGE;
		} else if(abbreviatedMessageType.equals("v")) {
			type = Cloud9Message.MessageType.VIDEO;
		} else if (abbreviatedMessageType.equals("action_like")) {
			type = Cloud9Message.MessageType.LIKE;
		} else if (abbreviatedMessageType.equals("muc_invite")) {
			type = Cloud9Message.MessageType.CUSTOM_MUC_INVITE;
		} else if (abbreviatedMessageType.equals("muc_leave")) {
			type = Cloud9Message.MessageType.CUSTOM_MUC_LEAVE;
		} else if (abbreviatedMessageType.equals("l")) {
			type = Cloud9Message.MessageType.LOCATION;
		} else {
			throw new IllegalArgumentException("abbreviated message type:" + abbreviatedMessageType + " invalid");
		}
	}

	public  String getAbbreviatedMessageType() {
		// A null type makes the switch throw NullPointerException, and any constant not listed
		// falls through to the exception. Codes overlap with widget codes but mean different
		// things: "g" is GIFT here but GALLERY for widgets, and "c" is CUSTOM here but CAMERA for
		// widgets.
		switch(type) {
		case VIDEO:
			return "v";
		case IMAGE:
			return "i";
		case TEXT:
			return "t";
		case AUDIO:
			return "a";
		case GIFT:
			return "g";
		case CUSTOM:
			return "c";
		case LIKE:
			return "action_like";
		case LOCATION:
			return "l";
		case CUSTOM_MUC_INVITE:
			return "muc_invite";
		case CUSTOM_MUC_LEAVE:
			return "muc_leave";
		}
		throw new IllegalArgumentException("Unknow abbreviated message type:" + type);
	}

	public void setMessageType(Cloud9Message.MessageType type) {
		this.type = type;
	}
	
	public Cloud9Message.MessageType getMessageType() {
		return this.type;
	}
	
	public Cloud9Message.WidgetType getWidgetType() {
		return widgetType;
	}
	
	public String getAbbreviatedWidgetType() {
		// Widget GIFT is encoded as "s" and LIKE as "ma"; setWidgeType(String) is the exact
		// inverse of this mapping.
		switch(widgetType) {
		case TEXT:
			return "t";
		case AUDIO:
			return "a";
		case BING:
			return "b";
		case GALLERY:
			return "g";
		case YOUTUBE:
			return "y";
		case CAMERA:
			return "c";
		case GIFT:
			return "s";
		case WAITING_FOR_OFFLINE:
			return "o";
		case MUC:
			return "m";
		case LIKE:
			return "ma";
		case TALKING_CHARACTER:
			return "tc";
		case LOCATION:
			return "l";
		case STICKER:
			return "e";
		case MUSIC_VIDEO:
			return "sv";
		}
		throw new IllegalArgumentException("unknown widgetType: " + widgetType);
	}
	
	
	public void setWidgeType(String abbreviatedWidgetType) {
		if(abbreviatedWidgetType.equals("t")) {
			widgetType = Cloud9Message.WidgetType.TEXT;
		} else if (abbreviatedWidgetType.equals("a")) {
			widgetType = Cloud9Message.WidgetType.AUDIO;
		} else if(abbreviatedWidgetType.equals("b")) {
			widgetType = Cloud9Message.WidgetType.BING;
		} else if(abbreviatedWidgetType.equals("g")) {
			widgetType = Cloud9Message.WidgetType.GALLERY;
		} else if(abbreviatedWidgetType.equals("y")) {
			widgetType = Cloud9Message.WidgetType.YOUTUBE;
		} else if (abbreviatedWidgetType.equals("c")) {
			widgetType = Cloud9Message.WidgetType.CAMERA;
		} else if (abbreviatedWidgetType.equals("s")) {
			widgetType = Cloud9Message.WidgetType.GIFT;
		} else if (abbreviatedWidgetType.equals("o")) {
			widgetType = Cloud9Message.WidgetType.WAITING_FOR_OFFLINE;
		} else if (abbreviatedWidgetType.equals("m")) {
			widgetType = Cloud9Message.WidgetType.MUC;
		} else if (abbreviatedWidgetType.equals("ma")) {
			widgetType = Cloud9Message.WidgetType.LIKE;
		} else if(abbreviatedWidgetType.equals("tc")) {
			widgetType = Cloud9Message.WidgetType.TALKING_CHARACTER;
		} else if (abbreviatedWidgetType.equals("l")) {
			widgetType = Cloud9Message.WidgetType.LOCATION;
		} else if (abbreviatedWidgetType.equals("e")) {
			widgetType = Cloud9Message.WidgetType.STICKER;
		} else if (abbreviatedWidgetType.equals("sv")) {
			widgetType = Cloud9Message.WidgetType.MUSIC_VIDEO;
		} else {
			throw new IllegalArgumentException("abbreviated widget type:" + abbreviatedWidgetType + " invalid");
		}
	}
	
	public void setWidgeType(Cloud9Message.WidgetType widgetType) {
		this.widgetType = widgetType;
	}
}
