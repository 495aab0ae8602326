/*
 * Stores a shared location as string values under short keys. Latitude and longitude are kept as
 * Double.toString text, title and address store null as "", and the user-location flag is "1" or
 * "0"; the getters parse these back. getThumbnailUri picks a thumbnail in order: the inherited
 * URI, then an external URL kept as a private value, then a static map URL built from the
 * coordinates.
 */
package to.typing.core.widgets;

import com.nostra13.universalimageloader.core.assist.ImageSize;

import to.typing.Config;

public class LocationMessage extends Cloud9Message
{
  private static final String kLocationWidgetLat = "lat";
  private static final String kLocationWidgetLong = "lng";
  private static final String kLocationWidgetTitle = "t";
  private static final String kLocationWidgetAddress = "a";
  private static final String kLocationWidgetIsUserLocation = "u";

  public LocationMessage()
    {
    super(WidgetType.LOCATION, MessageType.LOCATION);
    }
  
  public void setLatitude(double latitude)
    {
    setStringValue(kLocationWidgetLat, Double.toString(latitude));
    }

  public double getLatitude()
    {
    return Double.parseDouble(getStringValue(kLocationWidgetLat));
    }
  
  public void setLongitude(double longitude)
    {
    setStringValue(kLocationWidgetLong, Double.toString(longitude));
    }
  
  public double getLongitude()
    {
    return Double.parseDouble(getStringValue(kLocationWidgetLong)); 
    }
  
  public void setTitle(String title)
    {
    // Storing null as "" lets hasTitle call length() without a null check, as long as the title
    // was set through this setter.
    setStringValue(kLocationWidgetTitle, title == null ? "" : title);
    }
  
  public String getTitle()
    {
    return getStringValue(kLocationWidgetTitle);
    }

  public void setAddress(String address)
    {
    setStringValue(kLocationWidgetAddress, address == null ? "" : address);
    }
  
  public String getAddress()
    {
    return getStringValue(kLocationWidgetAddress);
    }
  
  public void setIsUserLocation(boolean isUserLocation)
    {
    setStringValue(kLocationWidgetIsUserLocation, isUserLocation ? "1" : "0");
    }
  
  public boolean getIsUserLocation()
    {
    // Any value other than "1" reads as false.
    return getStringValue(kLocationWidgetIsUserLocation).equals("1");
    }
  
  public boolean hasTitle()
    {
    return getTitle().length() > 0;
    }

  public boolean hasAddress()
    {
    return getAddress().length() > 0;
    }
  
  @Override
  public String getThumbnailUri()
    {
    String ret = super.getThumbnailUri();
    // Each fallback runs only when the previous source returned null, so a static map URL is built
    // only when there is neither a stored thumbnail nor an external one.
    if(ret == null)
      {
      ret = getExternalThumbnailUri();
      if(ret == null)
        {
        ret = getStaticMapUrl();
        }
      }
    return ret;
    }

  public String getExternalThumbnailUri()
    {
    return getPrivateValue("l");
    }
  public void setExternalThumbnailUrl(String externalThumbnailUri)
    {
    setPrivateValue("l", externalThumbnailUri);
    }
  
  public String getStaticMapUrl()
    {
    ImageSize thumbSize = getThumbSize();
    // The same "lat,lng" text is used as both the map centre and the marker. For example, 48.85
    // and 2.35 give center=48.85,2.35&markers=color:blue%7C48.85,2.35, where %7C is an encoded
    // "|", and the size comes from getThumbSize as widthxheight.
    String latlng = Double.toString(getLatitude()) + "," + Double.toString(getLongitude());
    // generate static map url
    String ret = Config.STATIC_MAPS_URL + "/maps/api/staticmap?center="+latlng+"&markers=color:blue%7C"+latlng+"&zoom=16&size="+thumbSize.getWidth()+"x"+thumbSize.getHeight()+"&sensor=false";
    return ret;
    }
  }
