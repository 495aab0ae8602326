/*
 * Handles incoming sticker messages with widget identifier "e". receivedChatMessage asks the
 * message which list stickers are missing locally. If none are missing it marks the message
 * delivered; otherwise it marks it processing and downloads the stickers one at a time. Each
 * download is copied into the app directory and the missing list is worked out again, until the
 * message ends delivered or failed.
 */
package to.typing.core.widgets;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.List;

import to.typing.App;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMStickerDownloadManager;
import to.typing.util.FileUtils;

public class StickerWidget extends Widget {
	

	@Override
	public Class<? extends Cloud9Message> widgetClass() {
		return StickerMessage.class;
	}

	@Override
	public String getWidgetIdentifier() {
		return "e";
	}


	@Override
	public boolean shouldUpdateChat(Cloud9Message message) {
		return true;
	}

	@Override
	public void receivedChatMessage(ContentResolver cr, Cloud9Message message) {

		final StickerMessage stkMessage = (StickerMessage) message;
    	List<String> urlsToDownload = stkMessage.getDownloadStickersListUrls();
    	// A null result (no list, or a parse error) and an empty list both count as nothing to
    	// fetch and mark the message delivered.
    	if(urlsToDownload != null) {
    		if(urlsToDownload.size() > 0) {
        		message.setMessageState(Cloud9Message.MessageState.PROCESSING, cr);
        		message.save(cr);
        		downloadStickers(urlsToDownload,stkMessage,cr);
        	}else {
        		setMessageDelivered(message, cr);
        	}
    	}else {
    		setMessageDelivered(message, cr);
    	}
	}
	
	// downloads the first missing sticker, then recurses until none are missing
	private void downloadStickers(List<String> urlsToDownload,final Cloud9Message message,final ContentResolver cr) {
		final C9IMStickerDownloadManager stickerDownloadManager = C9IMStickerDownloadManager.getInstance_2();
		stickerDownloadManager.download(Uri.parse(urlsToDownload.get(0)), new C9IMDownloadManagerListener() {
			
			public void downloadFinishedWithSuccess(Uri loadedURI,
					File cacheFile, Cloud9Message message) {
				// The target comes from the URL's last two segments: ".../meme/abc.png" maps to
				// appDir/meme/abc.png. That is the path getDownloadStickersListUrls checks, so
				// once copied the sticker is no longer listed and the recursion moves on.
				String[] path = loadedURI.toString().split("/");
				String finalPath = App.getAppDir()+"/"+path[path.length-2]+"/"+path[path.length-1];
				File stickerFile = new File(finalPath);
				// A segment such as ".." could resolve outside the app directory; such a target
				// marks the message failed and nothing is written.
				if(!isInsideAppDir(stickerFile)) {
					setMessageFailed(message, cr);
					return;
				}
				boolean copy = FileUtils.copy(cacheFile, stickerFile);
				if(copy) {
					final StickerMessage stkMessage = (StickerMessage) message;
					List<String> urlsToDownload = stkMessage.getDownloadStickersListUrls();
					// Each pass starts a download of the first URL still missing, so this chain of
					// callbacks ends once the list is empty or a step fails.
					if(urlsToDownload.size() > 0) {
						downloadStickers(urlsToDownload,stkMessage,cr);
					}else {
						setMessageDelivered(stkMessage, cr);
					}
				}else {
					setMessageFailed(message, cr);
				}
				
			}
			
			public void downloadFinishedWithError(Uri loadedURI,Cloud9Message message) {
				setMessageFailed(message, cr);
			}
			
			public void downloadDidHaveProgress(Uri loadedURI,
					Integer progress, Cloud9Message message) {
				
			}
		}, message);
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments are resolved first, and any IOException
	 * counts as outside.
	 */
	private static boolean isInsideAppDir(File file) {
		try {
			String base = new File(String.valueOf(App.getAppDir())).getCanonicalPath();
			String target = file.getCanonicalPath();
			// Adding the separator stops a sibling such as "/data/appX/f" from passing as inside
			// "/data/app".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	private void setMessageFailed(Cloud9Message message,final ContentResolver cr) {
		message.setMessageState(Cloud9Message.MessageState.FAILED, cr);
		message.save(cr);
	}
	
	/**
	 * Sets the state, then lets WidgetManager update the chat if needed, and saves last.
	 */
	private void setMessageDelivered(Cloud9Message message,final ContentResolver cr) {
		message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, cr);
		
		WidgetManager wm = WidgetManager.getInstance();
		wm.updateIfNeeded(message, cr);
		
		message.save(cr);
	}

}
