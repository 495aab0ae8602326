/*
 * Holds one song's identifiers and links, filled from a JSON object, from seven explicit strings,
 * or from a Parcel. The JSON constructor reads fixed keys such as trackId, artistName and
 * previewUrl. writeToParcel and the Parcel constructor move the same seven strings in one fixed
 * order, so the two must change together.
 */
package to.typing.core.widgets;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Represents a song card
*/
public class ITunesSongEntry implements Parcelable {

	public String ID;
	public String trackName;
	/** artist name **/
	public String artist;
	/** artist ID of iTunes **/
	public String artistID;

	/** iTunes track page link **/
	public String iTunesLink;

	public String mediaLink;
	public String thumbLink;

	public ITunesSongEntry() {
	}

	/**
	 * getString throws JSONException when a key is missing, so an entry is built only when all
	 * seven keys are present.
	 */
	public ITunesSongEntry(JSONObject songObject) throws JSONException {
		ID = songObject.getString("trackId");
		artist = songObject.getString("artistName");
		artistID = songObject.getString("artistId");
		trackName = songObject.getString("trackName");
		mediaLink = songObject.getString("previewUrl");

		thumbLink = songObject.getString("artworkUrl100");

		iTunesLink = songObject.getString("trackViewUrl");
	}

	public ITunesSongEntry(String idVid, String artistName, String artistIdVid, String trackNameName, String previewUrl, String artwork, String itunesTrackViewUrl) {

		ID = idVid;
		artist = artistName;
		artistID = artistIdVid;
		trackName = trackNameName;
		mediaLink = previewUrl;
		thumbLink = artwork;
		iTunesLink = itunesTrackViewUrl;

	}

	/* Parcelable */
  public static final Parcelable.Creator<ITunesSongEntry> CREATOR = new Parcelable.Creator<ITunesSongEntry>(){

    @Override
    public ITunesSongEntry createFromParcel(Parcel source) {
      return new ITunesSongEntry(source);
    }

    @Override
    public ITunesSongEntry[] newArray(int size) {
      return new ITunesSongEntry[size];
    }

  };

  public ITunesSongEntry(Parcel source){
    // The array is sized to the seven strings writeToParcel writes, and each index must match that
    // write order, e.g. index 0 is the iTunes link and 5 is the ID.
    String[] data = new String[7];
    source.readStringArray(data);
    this.iTunesLink = data[0];
    this.artist = data[1];
    this.trackName = data[2];
    this.mediaLink = data[3];
    this.thumbLink = data[4];
    this.ID = data[5];

    if (data.length >= 7) {
	    this.artistID = data[6];
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }
  
  @Override
  public void writeToParcel(Parcel dest, int arg1) {

  	// A null artist ID is replaced by "" in the field itself before writing; hasArtistID still
  	// reports false afterwards because the length is 0.
  	if (artistID == null) artistID = "";

    String[] data = new String[] { iTunesLink,
        artist, trackName, mediaLink, thumbLink, ID, artistID};

    dest.writeStringArray(data);

  }


	/**
	 * True only for a non-null, non-empty artist ID; MusicVideoMessage.setSongEntry uses this to
	 * decide whether to copy the artist ID.
	 */
	public boolean hasArtistID() {
		return artistID != null && artistID.length() > 0;
	}

}
