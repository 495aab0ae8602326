/*
 * A sticker message that holds either one sticker, as name, group and full-image keys, or a list
 * of stickers stored as JSON array text under the list key. Index-based getters parse that array
 * again on every call. getThumbnailUri points to the local copy under the app directory, and
 * getMediaUri uses the full-image URL or builds one from the data store. writeToParcel and the
 * Parcel constructor share a layout: a one-element boolean flag, then three strings or one.
 */
package to.typing.core.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Config;
import to.typing.App;
import to.typing.Log;
import to.typing.ui.widgets.smiley.AbstractSmileyLoadAsyncTask;

public class StickerMessage extends Cloud9Message implements Parcelable{

	private static final String TAG = StickerMessage.class.getSimpleName();
	
	/**
	 * These single-letter keys are also used by Sticker.toJsonString, so changing one changes how
	 * both stored and received list entries are read.
	 */
	public static final String kStickerWidgetName = "s";
	public static final String kStickerWidgetGroup = "g";
	public static final String kStickerWidgetFullImage = "f";
	public static final String kStickerWidgetPingStickerPosition = "p";
	
	private static final String kStickerWidgetPingStickerList = "l";
	
	public static final int MAX_THUMB_PREVIEW_WIDTH = 100;
	public static final int MAX_THUMB_PREVIEW_HEIGHT = 100;

	public StickerMessage() {
		super(WidgetType.STICKER, MessageType.IMAGE);
	}

	public StickerMessage(String name, String group) {
		super(WidgetType.STICKER, MessageType.IMAGE);
		setGroup(group);
		setName(name);
	}

	public StickerMessage(String name, String group, String fullImage) {
		super(WidgetType.STICKER, MessageType.IMAGE);
		
		setGroup(group);
		setName(name);
		setFullImage(fullImage);
	}
	
	/**
	 * Builds the array text by hand: two stickers give "[" + first + "," + second + "]", and an
	 * empty array leaves the builder empty, so "[]" is appended.
	 */
	public StickerMessage(String body, Sticker[] list) {
		super(WidgetType.STICKER, MessageType.IMAGE);

		setBody(body);
		
		StringBuilder json = new StringBuilder();
		for (Sticker sticker : list) {
			if(json.length() == 0) {
				json.append("[");
			}else {
				json.append(",");
			}
			json.append(sticker.toJsonString());
		}
		json.append(json.length() == 0 ? "[]" : "]");
		setStringValue(kStickerWidgetPingStickerList, json.toString());

	}
	
	/**
	 * Same as the array constructor, for a list; an empty list stores "[]".
	 */
	public StickerMessage(String body, ArrayList<Sticker> list) {
		super(WidgetType.STICKER, MessageType.IMAGE);

		setBody(body);
		
		StringBuilder json = new StringBuilder();
		for (Sticker sticker : list) {
			if(json.length() == 0) {
				json.append("[");
			}else {
				json.append(",");
			}
			json.append(sticker.toJsonString());
		}
		json.append(json.length() == 0 ? "[]" : "]");
		setStringValue(kStickerWidgetPingStickerList, json.toString());

	}

	/**
	 * Decides which of the two forms this message holds, both here and when parcelling.
	 */
	public boolean isListAvailable() {
		return hasPublicKey(kStickerWidgetPingStickerList);
	}
	
	public String getName() {
		String name = getStringValue(kStickerWidgetName);
		return name;
	}

	public String getName(int index) {
		String name = getStringFromStickerList(kStickerWidgetName,index);;
		return name;
	}
	
	/**
	 * parseInt throws NumberFormatException when the entry lookup returns null, for example when
	 * the index is out of range.
	 */
	public int getPosition(int index) {
		String name = getStringFromStickerList(kStickerWidgetPingStickerPosition,index);;
		return Integer.parseInt(name);
	}
	
	public String getFullImage() {
		String name = getStringValue(kStickerWidgetFullImage);
		return name ;
	}

	public String getFullImage(int index) {
		String name = getStringFromStickerList(kStickerWidgetFullImage,index);;
		return name;
	}
	
	private void setName(String name) {
		setStringValue(kStickerWidgetName, name);
	}

	public String getGroup() {
		String group = getStringValue(kStickerWidgetGroup);
		return group;
	
	}

	public String getGroup(int index) {
		String name = getStringFromStickerList(kStickerWidgetGroup,index);;
		return name;
	}

	private void setGroup(String group) {
		setStringValue(kStickerWidgetGroup, group);
	}

	public void setFullImage(String imageUrl) {
		setStringValue(kStickerWidgetFullImage, imageUrl);
	}

	@Override
	public String getThumbnailUri() {
		return getThumbnailUri(-1);
	}

	public String getThumbnailUri(int index) {
		String appDir = "file://"+ App.getAppDir();
		String name,group;
		if(index >= 0) {
			name = getName(index);
			group = getGroup(index);
			return appDir+"/"+group+"/"+ name + ".png";
		}else {
			name = getName();
			group = getGroup();
			return appDir+"/"+group+"/"+ name + ".png";
		}
		
		
	}

	@Override
	public String getMediaUri() {
		// A null or empty full-image value falls back to a URL built from name and group.
		String url = getFullImage();
		if(url == null || url.length() <= 0) {
			url = createMediaUrl(getName(),getGroup());
		}else {
			url = getFullImage();
		}
		
		return url;
	}
	
	public String createMediaUrl(String name,String group) {
		String url;
		// Only "meme" and "world_cup_2014" get their own folder; every other group maps to "lion".
		if(group.equals("meme")) {
			url =  Config.DATASTORE_URL + "/meme/"+name+".png";
		}else if (group.equals("world_cup_2014")) {
			url =  Config.DATASTORE_URL + "/world_cup_2014/"+name+".png";
		}else {
			url = Config.DATASTORE_URL + "/lion/"+ name + ".png";
		}
		return url;
	}

	/**
	 * Returns null if the array text fails to parse or the index has no entry, since both raise
	 * JSONException, which is caught here.
	 */
	private String getStringFromStickerList(String key,int index) {
		String json = getStringValue(kStickerWidgetPingStickerList);
		String value = null;
		try {
			JSONArray obj = new JSONArray(json);
			value = (String) obj.getJSONObject(index).get(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Returns null when there is no list or an entry cannot be read. Otherwise it returns the
	 * full-image URLs of entries whose group/name.png file is missing under the app directory, so
	 * an empty list means every sticker is already present.
	 */
	public List<String> getDownloadStickersListUrls() {
		List<String> urls = new ArrayList<String>();
		
		String json = getStringValue(kStickerWidgetPingStickerList);
		try {
			if(json != null) {
				JSONArray obj = new JSONArray(json);
		
				for (int i = 0; i < obj.length(); i++) {
					JSONObject childJSONObject = obj.getJSONObject(i);
					String name = childJSONObject.getString(kStickerWidgetName);
					String group = childJSONObject.getString(kStickerWidgetGroup);
					String path = App.getAppDir() + "/" + group + "/" + name + ".png";
					
					File file = new File(path);
					if (!file.exists() ) {
						String url = childJSONObject.getString(kStickerWidgetFullImage);
						if (url != null)
							urls.add(url);
					}			
				}
				return urls;
			}else {
				return null;
			}

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing stickers list", e);
		}
		return null;
	}
	public String getStickersListUrls() {
		String json = getStringValue(kStickerWidgetPingStickerList);
		return json;
	}
	
	/**
	 * Returns 0 both when no list is stored and when the text does not parse.
	 */
	public int getListSize() {
		String json = getStringValue(kStickerWidgetPingStickerList);
		int size = 0;
		if(json == null) {
			return size;
		}
		try {
			JSONArray obj = new JSONArray(json);
			size = obj.length();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return size;
	}

	public static Drawable getDrawable(Context context, String name, String group) {
		return AbstractSmileyLoadAsyncTask.getInstance(group).getDrawableByName(context, name);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<StickerMessage> CREATOR = new Parcelable.Creator<StickerMessage>() {
        public StickerMessage createFromParcel(Parcel in) {
            return new StickerMessage(in);
        }

        public StickerMessage[] newArray(int size) {
            return new StickerMessage[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes: the flag first, then either name, group
     * and full image, or the list text.
     */
    public StickerMessage(Parcel in) {
    	super(WidgetType.STICKER, MessageType.IMAGE);
    
    	boolean booldata[] = new boolean[1];
        in.readBooleanArray(booldata);
        
    	if(booldata[0] == false) {
	    	String chatData[] = new String[3];
	        in.readStringArray(chatData);
	        
	        setName(chatData[0]);
	        setGroup(chatData[1]);
	        setFullImage(chatData[2]);
	        
	        
    	}else {
    		String pingData[] = new String[1];
	        in.readStringArray(pingData);
	        
	        setStringValue(kStickerWidgetPingStickerList,pingData[0]);
    	}
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeBooleanArray(new boolean[] {isListAvailable()});
    	
    	if(!isListAvailable()) {
    		dest.writeStringArray(new String[] {getName(),getGroup(),getFullImage()});
    	}else {
    		dest.writeStringArray(new String[] {getStringValue(kStickerWidgetPingStickerList)});
    	}
    }
}
