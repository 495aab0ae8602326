/*
 * Models an audio chat message that keeps its remote file URL and duration as string values and
 * resolves its media URI to the local file when one exists, otherwise to the remote URL. Both
 * constructors clear mSendThrougXMPPWhenUploadFinishes. As a Parcelable it carries the local-file
 * flag and the resolved URI. The Parcel constructor routes that URI back to the local or remote
 * setter.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioMessage extends UploadableMessage implements Parcelable{
    private final String kAudioWidgetFileUrl = "f";
    private final String kAudioWidgetDuration = "d";
    
    public AudioMessage(){
        super(WidgetType.AUDIO, MessageType.AUDIO);
        mSendThrougXMPPWhenUploadFinishes = false;
    }
    
    private String getAudioFileURL(){
        return getStringValue(kAudioWidgetFileUrl);
    }
    
    @Override
    public String getMediaUri(){
        return localMediaFileExists() ? getLocalMediaUri() : getAudioFileURL();
    }
    
    @Override
    public void setRemoteMediaURL(String url) {
        setStringValue(kAudioWidgetFileUrl, url);
    }
    
    public void setDuration(float duration){
        // Stored as text rounded to one decimal place, so 3.46f is stored as "3.5".
        setStringValue(kAudioWidgetDuration, String.format("%.1f", duration));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both values are single-element arrays, and the Parcel constructor must read a boolean
        // array and then a string array, in this same order.
        dest.writeBooleanArray(new boolean[]{localMediaFileExists()});
        dest.writeStringArray(new String[]{getMediaUri()});
    }

    public static final Parcelable.Creator<AudioMessage> CREATOR = new Parcelable.Creator<AudioMessage>() {
        public AudioMessage createFromParcel(Parcel in) {
            return new AudioMessage(in);
        }

        public AudioMessage[] newArray(int size) {
            return new AudioMessage[size];
        }
    };

    public AudioMessage(Parcel in) {
        super(WidgetType.AUDIO, MessageType.AUDIO);
        mSendThrougXMPPWhenUploadFinishes = false;
        boolean[] boolData = new boolean[1];
        in.readBooleanArray(boolData);
        Boolean localMediaFileExists = boolData[0];
        String[] data = new String[1];
        in.readStringArray(data);
        // A true flag means the parcelled URI was the local one, so it is restored as the local
        // URI; otherwise it becomes the remote URL.
        if(localMediaFileExists){
            setLocalMediaUri(data[0]);
        }else{
            setRemoteMediaURL(data[0]);
        }
    }
}
