/*
 * Models a camera-widget upload that the user sends to themself, and keeps a local copy of the
 * uploaded file at a location derived from its remote URL. Each constructor takes the local file
 * path from a URI string. The ping variants address the message from and to the account's own JID.
 * When the remote URL is set, setRemoteMediaURL copies the local file into the image disc cache or
 * the app's file path, replacing any earlier copy. The message is not sent over XMPP after the
 * upload finishes.
 */
package to.typing.ui.ping;

import android.content.ContentResolver;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import com.nostra13.universalimageloader.cache.disc.DiscCacheAware;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import to.typing.Config;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.UploadableMessage;
import to.typing.federation.RegisterManager;
import to.typing.util.EncryptUtils;
import to.typing.util.FileUtils;

public class MessageToSelf extends UploadableMessage {

    private String mLocalFilePath = null;
    /**
     * Path of the last copy made by setRemoteMediaURL. It is deleted before a new copy is made, so
     * repeated URL updates leave only one copy.
     */
    private String mCopyPath = null;
    private boolean mIsImage = false;

    public MessageToSelf(String localPath, boolean isImage) {
        super(Cloud9Message.WidgetType.CAMERA, Cloud9Message.MessageType.CUSTOM);

        mLocalFilePath = Uri.parse(localPath).getPath();
        mIsImage = isImage;
    }

    public MessageToSelf(String localPath, boolean isImage, boolean isSkipUploadProcessing, ContentResolver cr) {
        super(Cloud9Message.WidgetType.CAMERA, Cloud9Message.MessageType.CUSTOM);

        mLocalFilePath = Uri.parse(localPath).getPath();
        mIsImage = isImage;
        setSkipUploadProcessing(isSkipUploadProcessing);

        setIsPing(true);
        setFrom(RegisterManager.getInstance().getAccount().getJid());
        setTo(this.getFrom());
    }

    /**
     * Builds a self-addressed message from one that was already uploaded. Upload processing is
     * skipped and the state is set straight to DELIVERED_TO_USER.
     */
    public MessageToSelf(UploadableMessage message, boolean isImage, ContentResolver cr) {
        super(Cloud9Message.WidgetType.CAMERA, Cloud9Message.MessageType.CUSTOM);

        mLocalFilePath = Uri.parse(message.getLocalMediaUri()).getPath();
        mIsImage = isImage;
        setSkipUploadProcessing(true);

        setIsPing(true);
        setFrom(RegisterManager.getInstance().getAccount().getJid());
        setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, cr);
        setTo(this.getFrom());
    }

    @Override
    public void setRemoteMediaURL(String remoteMediaURL) {
        // Null or empty URLs are ignored, and any existing copy is left in place.
        if (remoteMediaURL == null || remoteMediaURL.length() == 0) {
            return;
        }

        if (mCopyPath != null) {
            File firstCopy = new File(mCopyPath);
            firstCopy.delete();
        }
        /* Save a copy */
        if (mIsImage) {
            // Images are copied to the file that the ImageLoader disc cache maps to this URL,
            // which is the file the cache reads for that URL.
            DiscCacheAware dca = ImageLoader.getInstance().getDiscCache();
            File newImgFile = dca.get(remoteMediaURL);
            mCopyPath = newImgFile.getAbsolutePath();
            FileUtils.copy(new File(mLocalFilePath), new File(mCopyPath));
        } else {
            // Other files go under Config.getFilePath, with a name that EncryptUtils derives from
            // the URL.
            String faFileName = EncryptUtils.getFileNameFromUri(remoteMediaURL);
            mCopyPath = Config.getFilePath(faFileName);
            FileUtils.copy(new File(mLocalFilePath), new File(mCopyPath));
        }
    }

    @Override
    public synchronized void save(ContentResolver cr) {
        super.save(cr);
    }

    @Override
    public void save(SQLiteStatement statement) {
        super.save(statement);
    }

    @Override
    public boolean sendThroughXMPPWhenUploadFinishes() {
        return false;
    }
}
