/*
 * Models a gallery image message. Its remote URL is stored under key "m" and passed through
 * Utils.convertUrl when read, and getMediaUri prefers the local file when one exists. Its parcel
 * holds eight strings: local and remote media, local and remote thumbnails, message type name,
 * recipient, sender and private value "p". Four ints follow: thumb height, thumb width, then the
 * thumb size's width and height. The Parcel constructor reads both arrays in that order.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import to.typing.util.Utils;

public class GalleryMessage extends UploadableMessage implements Parcelable{

	private static final String kGalleryWidgetMediaUrl = "m";
	
	public GalleryMessage() {
		super(WidgetType.GALLERY, MessageType.IMAGE);
	}
	
	@Override 
	public void setRemoteMediaURL(String uri){ 
		this.setStringValue(kGalleryWidgetMediaUrl, uri);
	}
	
	@Override
	public String getRemoteMediaURL(){
		String remote = getStringValue(kGalleryWidgetMediaUrl);
		return Utils.convertUrl(remote); 
	}
	
	@Override
	public String getMediaUri(){
		return localMediaFileExists() ? getLocalMediaUri() : getRemoteMediaURL();
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[]{ getLocalMediaUri(), getRemoteMediaURL(),
				getLocalThumbUri(), getRemoteThumbnailUri(), 
				getMessageType().name(), getTo(), getFrom(), getPrivateValue("p")});
		dest.writeIntArray(new int[]{this.getThumbHeight(), this.getThumbWidth(), this.getThumbSize().getWidth(), this.getThumbSize().getHeight() });
	}

	public static final Parcelable.Creator<GalleryMessage> CREATOR = new Parcelable.Creator<GalleryMessage>() {
		public GalleryMessage createFromParcel(Parcel in) {
			return new GalleryMessage(in);
		}

		public GalleryMessage[] newArray(int size) {
			return new GalleryMessage[size];
		}
	};
	
	public GalleryMessage(Parcel in) {
		super(WidgetType.GALLERY, MessageType.IMAGE);
		String[] data = new String[8];
		in.readStringArray(data);
		this.setLocalMediaUri(data[0]);
		this.setRemoteMediaURL(data[1]);
		this.setLocalThumbUri(data[2]);
		this.setRemoteThumbnailUri(data[3]);
		this.setTo(data[5]);
		this.setFrom(data[6]);
		this.setPrivateValue("p", data[7]); 

		// valueOf throws IllegalArgumentException for any name that is not a MessageType constant,
		// which is why the writer uses name().
		MessageType messageType = MessageType.valueOf(data[4]); 
		this.setMessageType(messageType);

		int[] intdata = new int[4];
		in.readIntArray(intdata); 
		this.setThumbHeight(intdata[0]);
		this.setThumbWidth(intdata[1]);
		// Indices 2 and 3 give width then height, matching the order in which writeToParcel stores
		// them.
		ImageSize thumbSize = new ImageSize(intdata[2], intdata[3]);
		this.setThumbSize(thumbSize);
	}

}
