/*
 * Holds one sticker's name, group, image URL and list position. toJsonString writes them under the
 * StickerMessage keys, which is the entry format StickerMessage reads from its sticker list.
 */
package to.typing.core.widgets;

import org.json.JSONException;
import org.json.JSONObject;

public class Sticker {
	private String mName;
	private String mGroup;
	private String mImageUrl;
	/**
	 * Kept as text so the int and String forms of the constructor and setter store the same value.
	 */
	private String mPosition;
	
	public Sticker(String name, String group, String imageUrl, String position) {
		super();
		this.mName = name;
		this.mGroup = group;
		this.mImageUrl = imageUrl;
		this.mPosition = position;
	}
	
	public Sticker(String name, String group, String imageUrl, int position) {
		super();
		this.mName = name;
		this.mGroup = group;
		this.mImageUrl = imageUrl;
		this.mPosition = String.valueOf(position);
	}
	
	public String toJsonString() {
		JSONObject obj = new JSONObject();
		try {
			obj.accumulate(StickerMessage.kStickerWidgetName, mName);
			obj.accumulate(StickerMessage.kStickerWidgetGroup, mGroup);
			obj.accumulate(StickerMessage.kStickerWidgetFullImage, mImageUrl);
			obj.accumulate(StickerMessage.kStickerWidgetPingStickerPosition, mPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getGroup() {
		return mGroup;
	}

	public void setGroup(String group) {
		this.mGroup = group;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.mImageUrl = imageUrl;
	}

	/**
	 * Throws NumberFormatException if the stored text is not a whole number.
	 */
	public int getPosition() {
		return Integer.parseInt(mPosition);
	}

	public void setPosition(String position) {
		this.mPosition = position;
	}

	public void setPosition(int position) {
		this.mPosition = String.valueOf(position);
	}

}
