/*
 * A camera-style video message that also carries one iTunes song's metadata, stored as string
 * values under one- or two-letter keys. getSongEntry and setSongEntry convert between these values
 * and an ITunesSongEntry. Parcelling writes fourteen strings and then four ints, and the Parcel
 * constructor reads them back in that same order. hasSongEntry decides whether a song is attached
 * by checking the stored iTunes link alone.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class MusicVideoMessage extends CameraMessage implements Parcelable


  {
  /*
BASE STRING VALUE IDENTIFIERS
  */
  protected static final String kSongVideoMessageITunesLink = "l";
  protected static final String kSongVideoMessageArtist = "a";
  protected static final String kSongVideoMessageArtistId = "ai";
  protected static final String kSongVideoMessageTrackName = "n";
  protected static final String kSongVideoMessageMediaLink = "m";
  protected static final String kSongVideoMessageThumbLink = "t";
  protected static final String kSongVideoMessageID = "i";

  /*
PUBLIC VALUE IDENTIFIERS
   *
   */
  public static final String kMediaLink = "mediaLink";
  public static final String kItunesLink = "iTunesLink";
  public static final String kThumbLink = "thumbLink";
  public static final String kArtist = "artist";
  public static final String kArtistId = "artistID";
  public static final String kTrackName = "trackName";
  public static final String kItunesID = "ID";;

  public MusicVideoMessage()
    {
    super(WidgetType.MUSIC_VIDEO, MessageType.VIDEO);
    }
   
  
  public void setItuneslink(String path)
    {
    setStringValue(kSongVideoMessageITunesLink, path);
    }
  
  public String getITunesLink()
    {
    return getStringValue(kSongVideoMessageITunesLink);
    }
  
  public void setArtist(String artist)
    {
    setStringValue(kSongVideoMessageArtist, artist);
    }
  
  public String getArtist()
    {
    return getStringValue(kSongVideoMessageArtist);
    }

  public void setArtistId(String artistId)
  {
    setStringValue(kSongVideoMessageArtistId, artistId);
  }

  public String getArtistId()
  {
    return getStringValue(kSongVideoMessageArtistId);
  }

  public void setTrackName(String trackName)
    {
    setStringValue(kSongVideoMessageTrackName, trackName);
    }
  
  public String getTrackName()
    {
    return getStringValue(kSongVideoMessageTrackName);
    }
  
  public void setITunesMediaLink(String mediaLink)
    {
    setStringValue(kSongVideoMessageMediaLink, mediaLink);
    }
  
  public String getITunesMediaLink()
    {
    return getStringValue(kSongVideoMessageMediaLink);
    }
  
  public void setThumbLink(String mediaLink)
    {
    setStringValue(kSongVideoMessageThumbLink, mediaLink);
    }
  
  public String getThumbLink()
    {
    return getStringValue(kSongVideoMessageThumbLink);
    }
  
  public void setId(String trackId)
    {
    setStringValue(kSongVideoMessageID, trackId);
    }
  
  public String getID()
    {
    return getStringValue(kSongVideoMessageID);
    }

  @Override
  public ITunesSongEntry getSongEntry() {

    // A new entry is built on each call, so editing it changes nothing here until it is passed
    // back to setSongEntry.
    ITunesSongEntry song = new ITunesSongEntry();
    song.iTunesLink = getITunesLink();
    song.artist = getArtist();
    song.trackName = getTrackName();
    song.mediaLink = getITunesMediaLink();
    song.thumbLink = getThumbLink();
    song.ID = getID();
    song.artistID = getArtistId();

    return song;
  }

  @Override
  public void setSongEntry(ITunesSongEntry song) {
    setItuneslink(song.iTunesLink);
    setArtist(song.artist);
    setTrackName(song.trackName);
    setITunesMediaLink(song.mediaLink);
    setThumbLink(song.thumbLink);
    setId(song.ID);
    // The artist ID is written only when it is non-empty, so a previously stored artist ID
    // survives an entry that has none.
    if (song.hasArtistID()) {
      setArtistId(song.artistID);
    }
  }

  @Override
  public boolean hasSongEntry() {
    // A song counts as present only when the iTunes link is non-null and non-empty; the other song
    // fields are not checked.
    String itunesLink = getStringValue(kSongVideoMessageITunesLink);

    return itunesLink != null && itunesLink.length() > 0;
  }

  /* Parcelable */
  public static final Parcelable.Creator<MusicVideoMessage> CREATOR = new Parcelable.Creator<MusicVideoMessage>(){

    @Override
    public MusicVideoMessage createFromParcel(Parcel source) {
      return new MusicVideoMessage(source);
    }

    @Override
    public MusicVideoMessage[] newArray(int size) {
      return new MusicVideoMessage[size];
    }

  };

  public MusicVideoMessage(Parcel source){
    // The superclass is set up with the same types as the no-argument constructor, and the message
    // type is then replaced by the parcelled one.
    super(WidgetType.MUSIC_VIDEO, MessageType.VIDEO);

    // The fourteen slots follow writeToParcel's order: media and thumbnail URIs at 0 to 3, the
    // message type name at 4, to and from at 5 and 6, song fields at 7 to 12, and the artist ID at
    // 13.
    String[] data = new String[14];
    source.readStringArray(data);
    this.setLocalMediaUri(data[0]);
    this.setRemoteMediaURL(data[1]);

    this.setLocalThumbUri(data[2]);
    this.setRemoteThumbnailUri(data[3]);
    this.setTo(data[5]);  
    this.setFrom(data[6]);
    String messageTypeString = data[4];
    // valueOf throws IllegalArgumentException for an unknown name; the name written by
    // writeToParcel comes from getMessageType().name().
    MessageType messageType = MessageType.valueOf(messageTypeString);
    this.setMessageType(messageType);

    // The ints are read after the strings because that is the order they were written: thumbnail
    // height, thumbnail width, then the thumb size's width and height.
    int[] intdata = new int[4];
    source.readIntArray(intdata);
    this.setThumbHeight(intdata[0]);
    this.setThumbWidth(intdata[1]);
    ImageSize thumbSize = new ImageSize(intdata[2], intdata[3]);
    this.setThumbSize(thumbSize); 

    this.setItuneslink(data[7]);
    this.setArtist(data[8]);
    this.setTrackName(data[9]);
    this.setITunesMediaLink(data[10]);
    this.setThumbLink(data[11]);
    this.setId(data[12]);

    if (data.length >= 14) {
      this.setArtistId(data[13]);
    }

  }

  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int arg1) {

  	// A missing artist ID is sent as "", so after unparcelling getArtistId returns "" instead of
  	// null.
  	String artistId = getArtistId();
  	if (artistId == null) artistId = "";

    String[] data = new String[] { getLocalMediaUri(),
        getRemoteMediaURL(), getLocalThumbUri(), getRemoteThumbnailUri(), getMessageType().name(), getTo(),  
        getFrom(), getITunesLink(), getArtist(), getTrackName(), getITunesMediaLink(), getThumbLink(), getID(), artistId};

    dest.writeStringArray(data);

    // getThumbSize() is dereferenced here, so a thumb size must be set before the message is
    // parcelled.
    int[] intdata = new int[] { getThumbHeight(), getThumbWidth(), getThumbSize().getWidth(), getThumbSize().getHeight() };
    dest.writeIntArray(intdata);        

  }
  }
