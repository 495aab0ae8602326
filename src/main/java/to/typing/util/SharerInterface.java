/*
 * Contract for one sharing destination. Callers check isAuthorized and call authorize with a
 * listener that reports success or the failing exception. They then publish text, an image with
 * hashtags, or a video file, and each publish call reports its outcome to a publishing listener
 * that receives the sharer.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

public interface SharerInterface {
	boolean isAuthorized();
	void authorize(Context context, SharerInterfaceAuthorizationListener listener);
	void signOut();
	void publish(Context context, String message, SharerInterfacePublishingListener listener);
	void publish(Context context, String message, Bitmap image, String hashTags, SharerInterfacePublishingListener listener);
	void publishVideo(Context context, String message, File video, SharerInterfacePublishingListener listener);
	
	public interface SharerInterfaceAuthorizationListener {
	    void sharerAuthorizedSuccessfully(SharerInterface sharer);
	    void sharerFailedToAuthorize(SharerInterface sharer, Exception e);
	}
	public interface SharerInterfacePublishingListener {
	    void sharerPublishedSuccessfully(SharerInterface sharer);
	    void sharerFailedToPublish(SharerInterface sharer, Exception e);
	}
}
