/*
 * Holds one item to share, either an image or a file, with a message, an optional song entry and
 * hashtags normalized at construction. getHashTags without a sharer returns just the normalized
 * hashtags; with a sharer it assembles the full post text from the message, song details, a
 * per-sharer reference from MUArtistAndTrackInfoManager, the hashtags and song-derived tags.
 * cleanTrack turns a track title into tags, splitting off a featured artist.
 */
package to.typing.util;

import android.graphics.Bitmap;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.ping.musicVideo.MUArtistAndTrackInfoManager;

public class ShareItem {
    private Bitmap mImage;
    private File mFile;
    private String mHashTags;
    /**
     * The hashtags exactly as passed to the constructor; setHashTags does not change it.
     */
    private String mUnparsedHashtags;
    private ITunesSongEntry songEntry;
    private String mMessage;
    
    public ShareItem(File file, String message, String hashTags) {
        this(file, message, hashTags, null);
    }
    
    public ShareItem(Bitmap image, String message, String hashTags) {
        this(image, message, hashTags, null);
    }
    
    public ShareItem(File file, String message, String hashTags, ITunesSongEntry songEntry) {
        mFile = file;
        mUnparsedHashtags = hashTags;
        mHashTags = arrangeHashTags(hashTags);
        this.songEntry = songEntry;
        mMessage = message;
    }

    public ShareItem(Bitmap image, String message, String hashTags, ITunesSongEntry songEntry) {
        mImage = image;
        mUnparsedHashtags = hashTags;
        mHashTags = arrangeHashTags(hashTags);
        this.songEntry = songEntry;
        mMessage = message;
    }

    /**
     * A null or empty input becomes the single tag #musicyou; anything else is normalized by
     * cleanHashTags.
     */
    private String arrangeHashTags(String categories){
    	String ht=null;
    	String mi="#musicyou";
    	if(categories==null || categories.isEmpty()){
    		ht=mi;
    	}else{
    		ht=cleanHashTags(categories);
    	}
    	return ht;
    }
    
    /**
     * Treats '#', commas and spaces alike as separators and prefixes every non-empty word with
     * '#'. Example: "#rock, pop" becomes " rock  pop", splits into "", "rock", "", "pop", and
     * yields "#rock #pop". Input made only of separators gives an empty string.
     */
    private String cleanHashTags(String hashtags){
    	String tags="";
    	tags=hashtags.replaceAll("#", " ");
    	tags=tags.replaceAll(",", " ");
    	StringBuilder stb=new StringBuilder();
    	for(String hash:tags.split(" ")){
    		if (!hash.isEmpty()) {
    		stb.append("#"+hash+" ");
    		}
    	}
    	return stb.toString().trim();
    }
    
    public void setHashTags(String hashTags) {
        mHashTags = arrangeHashTags(hashTags);
    }

    public Bitmap getImage() {
        return mImage;
    }

    public File getFile() {
        return mFile;
    }

    /**
     * With a sharer, parts are appended in this order, joined by spaces: the message, "artist -
     * track", the sharer's reference for the song, an Instagram credit line, the hashtags, a new
     * line with #musicyou, tags for the artist and track, then the song share text, which falls
     * back to an iTunes link when the manager returns none.
     */
    public String getHashTags(String sharer) {
    	String hashTags=mHashTags;
    	
        if (sharer != null && sharer.length() > 0) {
        	
            // A sharer was selected.
			MUArtistAndTrackInfoManager manager = MUArtistAndTrackInfoManager
					.getInstance();
			String newMessage = mMessage == null ? "" : mMessage;

			// Text to share for a song
			if (songEntry != null) {
				// Track
				if (newMessage.length() > 0) {
					newMessage += " " + songEntry.artist + " - "
							+ songEntry.trackName;
				} else {
					newMessage = songEntry.artist + " - " + songEntry.trackName;
				}

				// Userref for a song
				String userRef = manager.referenceForSongEntryForSocialJID(
						songEntry, sharer);
				if (userRef != null && userRef.length() > 0) {
					if (newMessage.length() > 0) {
						newMessage += " " + userRef;
					} else {
						newMessage = userRef;
					}
				}
			}
			
			// The sharer name is compared ignoring case, so "Instagram" also matches.
			if (sharer.equalsIgnoreCase("instagram")) {
				String instagram_account = "@SampleShareApp";
				newMessage = newMessage + " (made with " + instagram_account
						+ ")\n";
			}

			// hashtags
			if (hashTags != null && hashTags.length() > 0) {
				if (newMessage.length() > 0) {
					newMessage += " " + hashTags;
				} else {
					newMessage = hashTags;
				}
			}
	
			// Adding hashtag for musicyou
			newMessage += " \n #"+"musicyou";
			
			String songShareText=null;
			if (songEntry != null) {
				// The track tag comes from cleanTrack, so a title such as "Song (feat. Other)"
				// adds a second tag for the featured artist.
				newMessage += " #" + UrlUtils.slug(songEntry.artist) + " #"
						+ cleanTrack(songEntry.trackName);
				
				songShareText = manager.textToShareForSongEntry(songEntry);
				if (songShareText == null || songShareText.length() == 0) {
					songShareText = "Get your copy on iTunes: " + songEntry.iTunesLink;
				}

			}	
			
			if (songShareText != null && songShareText.length() > 0) {
				if (newMessage.length() > 0) {
					newMessage += " " + songShareText;
				}else{
					newMessage=hashTags;
				}
			}
						
			return newMessage;
		} else{
			return hashTags;
		}
	}

    /**
     * Group 1 is the title before the parenthesis and group 3 the featured artist inside it; the
     * dot after feat or ft is optional and case is ignored.
     */
    private static final Pattern mTrackPattern = Pattern.compile("(.*)\\((feat|ft|featuring)\\.?\\s+(.*)\\)", Pattern.CASE_INSENSITIVE);
    
    /**
     * Example: for "Song (feat. Other)", group 3 gives "Other" and group 1 gives "Song ", and the
     * result is the slug of the title, a space, '#', and the slug of the artist. When the pattern
     * does not match, replaceAll returns the title unchanged, the equality check catches that, and
     * only the slugged title is returned. Null or empty titles are returned as they are.
     */
    private static String cleanTrack(String track) {
        if (track == null || track.length() == 0) {
            return track;
        }
        
        Matcher trackMatcher = mTrackPattern.matcher(track);
        
        String featuredArtist = trackMatcher.replaceAll("$3");
        if (featuredArtist != null && featuredArtist.equals(track)) {
            featuredArtist = null;
        }
        
        String nonFeatTrack = null;
        if (featuredArtist != null && featuredArtist.length() > 0) {
            nonFeatTrack = trackMatcher.replaceAll("$1");
        } else {
            nonFeatTrack = track;
        }
        
        nonFeatTrack = UrlUtils.slug(nonFeatTrack);
        featuredArtist = UrlUtils.slug(featuredArtist);
        
        String ret = null;
        if (featuredArtist != null && featuredArtist.length() > 0) {
            ret = nonFeatTrack + " #" + featuredArtist;
        } else {
            ret = nonFeatTrack;
        }
        
        return ret;
    }
    
    public boolean hasSongEntry() {
        return songEntry != null;
    }
    
    public ITunesSongEntry getSongEntry() {
        return songEntry;
    }
    
    public String getMessage() {
        return mMessage;
    }

    public String getUnparsedHashtags() {
        return mUnparsedHashtags;
    }
}
