package to.typing.iq;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/**
 * The request is always the self-closing "st" query. The public fields are never written into it.
 */
public class StorageTokenIQ extends IQ {
    public String mAccessKeyID;
    public String mSecretAccessKey;
    public Date mExpirationDate;
    public String mSessionToken;
    public Integer mTTL;
    public String mFileUploadPrefix;
    public String mBucket;
    public String mLogUploadPrefix;
    public String mCrashUploadPrefix;

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<query xmlns=\"st\"/>");
        return buf.toString();
    }
}
