/*
 * Models an image-search result message. The image URL, thumbnail URL, query, file size and
 * dimensions are kept as string values, the thumbnail dimensions as private values, and the
 * thumbnail file size as a local parameter. The integer getters parse those strings back. As a
 * Parcelable it writes three strings and then three ints, and the Parcel constructor reads them in
 * that order and derives a thumbnail size that fits a 182 by 224 box.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import to.typing.util.ImageUtils;

public class BingMessage extends Cloud9Message implements Parcelable {
    private final String kBingWidgetImageUrl = "i";
    private final String kBingWidgetThumbnailUrl = "t";
    private final String kBingWidgetQuery = "q";
    private final String kBingWidgetImageSize = "s";
    private final String kBingWidgetImageWidth = "w";
    private final String kBingWidgetImageHeight = "h";
    private final String kBingThumbnailFileSize = "ts";
    
    /**
     * Held in memory only; it is neither parcelled nor written as a stored value.
     */
    private int order = 0;
    
    public int getOrder(){
    	return order;
    }
    
    public void setOrder(int order){
    	this.order = order;
    }

    public BingMessage(){
        super(WidgetType.BING, MessageType.IMAGE);
    }
    
    public void setRemoteMediaUri(String url){
        setStringValue(kBingWidgetImageUrl, url);
    }
    
    public String getRemoteMediaUri(){
        return getStringValue(kBingWidgetImageUrl);
    }
    
    public void setThumbnailURL(String url){
        setStringValue(kBingWidgetThumbnailUrl, url);
        // The URL is stored twice: as the string value that getThumbnailUri falls back to, and as
        // private value "l".
        setPrivateValue("l", url);
    }

    @Override
    public String getMediaUri() {
        return localMediaFileExists() ? getLocalMediaUri() : getRemoteMediaUri();
    }
    
    @Override
    public String getThumbnailUri(){
        // Uses the parent's thumbnail URI when a local thumbnail file exists, otherwise the remote
        // URL given to setThumbnailURL.
        return localThumbFileExists() ? super.getThumbnailUri() : getStringValue(kBingWidgetThumbnailUrl);
    }
    
    public void setSearchQuery(String query){
        setStringValue(kBingWidgetQuery, query);
    }
    
    public String getSearchQuery(){
        return getStringValue(kBingWidgetQuery);
    }
    
    public void setImageFileSize(int fileSize){
        setStringValue(kBingWidgetImageSize, Integer.toString(fileSize));
    }
    
    public int getImageFileSize(){
        String fileSize = getStringValue(kBingWidgetImageSize);
        // The value must have been set first, because parseInt throws NumberFormatException on
        // null or non-numeric text.
        return Integer.parseInt(fileSize);
    }
    
    public void setImageWidth(int width){
        setStringValue(kBingWidgetImageWidth, Integer.toString(width));
    }
    
    public int getImageWidth(){
        return Integer.parseInt(getStringValue(kBingWidgetImageWidth));
    }
    
    public void setImageHeight(int height){
        setStringValue(kBingWidgetImageHeight, Integer.toString(height));
    }
    
    public int getImageHeight(){
        return Integer.parseInt(getStringValue(kBingWidgetImageHeight));
    }
    
    public void setThumbnailWidth(int width){
        // Thumbnail dimensions go through setPrivateValue, while the full-image dimensions use
        // setStringValue under the same letters.
        setPrivateValue("w", Integer.toString(width));
    }
    
    public int getThumbnailWidth(){
        return Integer.parseInt(getPrivateValue("w"));
    }
    
    public void setThumbnailHeight(int height){
        setPrivateValue("h", Integer.toString(height));
    }
    
    public int getThumbnailHeight(){
        return Integer.parseInt(getPrivateValue("h"));
    }
    
    public void setThumbnailFileSize(int fileSize){
        setLocalParam(kBingThumbnailFileSize, Integer.toString(fileSize));
    }
    
    public int getThumbnailFileSize(){
        return Integer.parseInt(getLocalParam(kBingThumbnailFileSize));
    }
    
       
    public static final Creator<BingMessage> CREATOR = new Creator<BingMessage>() {
        public BingMessage createFromParcel(Parcel in) {
            return new BingMessage(in);
        }
        public BingMessage[] newArray(int size) {
            return new BingMessage[size];
        }
    };
 
    @Override
    public void writeToParcel(Parcel dest, int flags) { 
        // Writes the raw thumbnail string value rather than getThumbnailUri, so a local thumbnail
        // path is not parcelled. Height, width and file size must all be set, or their getters
        // throw.
        dest.writeStringArray(new String[]{getRemoteMediaUri(), getStringValue(kBingWidgetThumbnailUrl), getSearchQuery()});
        dest.writeIntArray(new int[]{getImageHeight(), getImageWidth(), getImageFileSize()});
    }
 
    @Override
    public int describeContents() {
        return 0;
    }
 
    public BingMessage(Parcel in) {
        super(WidgetType.BING, MessageType.IMAGE);
        String[] data = new String[3];
        in.readStringArray(data);
        setRemoteMediaUri(data[0]);
        setThumbnailURL(data[1]);
        setSearchQuery(data[2]);
        int[] intData = new int[3];
        in.readIntArray(intData);
        setImageHeight(intData[0]);
        setImageWidth(intData[1]);
        setImageFileSize(intData[2]);
        
        // The scale comes from ImageUtils.getAspectFitScale, using the image size and a 182 by 224
        // box. The thumb size is the image width and height times that scale, truncated to int.
        float scale = ImageUtils.getAspectFitScale(this.getImageWidth(), this.getImageHeight(), 182, 224);
        setThumbSize(new ImageSize((int)(this.getImageWidth() * scale), (int)(this.getImageHeight() * scale)));
    }
    
    public static enum LoadingState{
        NONE, LOADING, LOADED, FAILED
    }
}
