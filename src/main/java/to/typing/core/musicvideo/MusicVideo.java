/*
 * Holds one chart song's seven values as immutable strings. The constructor sets them once and the
 * getters read them back. An instance can be serialized as a whole or turned into an
 * ITunesSongEntry carrying the same values.
 */
package to.typing.core.musicvideo;

import java.io.Serializable;

import to.typing.core.widgets.ITunesSongEntry;

/**
 * One song of an iTunes chart: the track id, artist, track name, preview audio, artwork and
 * store page.
 */
public class MusicVideo implements Serializable {
	/**
	 * Fixed, so a serialized instance stays readable by a build whose fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	private final String mId;
	private final String mArtistName;
	private final String mArtistId;
	private final String mSongName;
	private final String mUrlMusic;
	private final String mUrlImage;
	private final String mITunesUrl;

	public MusicVideo(String id, String artistName, String artistId, String trackName, String musicUrl, String imageUrl, String iTunesUrl) {
		mId = id;
		mArtistName = artistName;
		mArtistId = artistId;
		mSongName = trackName;
		mUrlMusic = musicUrl;
		mUrlImage = imageUrl;
		mITunesUrl = iTunesUrl;
	}

	public String getId() {
		return mId;
	}

	public String getArtistName() {
		return mArtistName;
	}

	public String getArtistId() {
		return mArtistId;
	}

	public String getSongName() {
		return mSongName;
	}

	public String getUrlMusic() {
		return mUrlMusic;
	}

	public String getUrlImage() {
		return mUrlImage;
	}

	public String getITunesUrl() {
		return mITunesUrl;
	}

	/**
	 * Passes the values in the constructor's own order, so the stored song name lands in the track
	 * name position.
	 */
	public ITunesSongEntry toSongEntry() {
		return new ITunesSongEntry(mId, mArtistName, mArtistId, mSongName, mUrlMusic, mUrlImage, mITunesUrl);
	}
}
