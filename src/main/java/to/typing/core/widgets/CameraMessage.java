/*
 * Models a camera image or video message. Its remote URL is stored under key "u" and passed
 * through Utils.convertUrl when read, and getMediaUri prefers the local file when one exists.
 * toGalleryMessage copies media, thumbnails, type, thumb dimensions, participants and private
 * value "p" into a new GalleryMessage.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;

import to.typing.util.Utils;

public class CameraMessage extends UploadableMessage {
	/* Video constraints */
	public static final int MAX_VIDEO_DURATION_SECONDS = 120; //2 minutes for video
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes. Casting the first operand to long makes the whole
	 * multiplication run in long.
	 */
	public static final long MAX_VIDEO_FILE_SIZE = (long) 1024 * 1024 * 10; //10 MB for video
	
	protected static final String kCameraMessageFileUrl = "u";

	public CameraMessage() {
		super(WidgetType.CAMERA, MessageType.IMAGE);
	}
	
	protected CameraMessage(WidgetType widgetType, MessageType messageType) {
		super(widgetType, messageType);
	}

	@Override
	public void setRemoteMediaURL(String uri){ 
		this.setStringValue(kCameraMessageFileUrl, uri); 
	}
	
	@Override
	public String getRemoteMediaURL(){
		return Utils.convertUrl(getStringValue(kCameraMessageFileUrl)); 
	}
	
	@Override
	public String getMediaUri(){
		return localMediaFileExists() ? getLocalMediaUri() : getCameraFileURL();
	}
	
	private String getCameraFileURL(){
		return getRemoteMediaURL();
	}
	
	/**
	 * Only the message type is copied. The widget type stays GALLERY, as set by the GalleryMessage
	 * constructor.
	 */
	public GalleryMessage toGalleryMessage(){
		GalleryMessage message = new GalleryMessage();
		message.setLocalMediaUri(this.getLocalMediaUri());
		message.setRemoteMediaURL(this.getCameraFileURL());
		message.setLocalThumbUri(this.getLocalThumbUri());
		message.setRemoteThumbnailUri(this.getRemoteThumbnailUri());
		message.setMessageType(this.getMessageType());
		message.setThumbHeight(this.getThumbHeight());
		message.setThumbWidth(this.getThumbWidth());
		message.setTo(this.getTo());
		message.setFrom(this.getFrom());
		message.setPrivateValue("p", this.getPrivateValue("p"));
		return message;
	}
	
	@Override
	public void save(ContentResolver cr) {
		super.save(cr);
	}
}
