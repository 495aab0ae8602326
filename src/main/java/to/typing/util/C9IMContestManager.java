/*
 * Decides whether a contest should be offered and tells a listener once the answer is known.
 * Building the manager parses the contest song from a built-in JSON record, starts its audio
 * download, registers for Liquid events and asks Liquid for values; the download callbacks and
 * Liquid's onValuesLoaded both lead back to checkIfThereIsContest. That check needs a nonzero
 * remote contest number that differs from the one saveParticipation stored in private shared
 * preferences, plus a song entry and a downloaded file path. One shared instance is kept, and
 * getInstanceWithListener replaces its listener rather than building another.
 */
package to.typing.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.Uri;

import io.lqd.sdk.Liquid;
import io.lqd.sdk.LiquidOnEventListener;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.App;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;

public class C9IMContestManager implements LiquidOnEventListener {
    //constantes
    public static final int contest_button = R.drawable.contest_ola_btn;
    public static final int contest_contact = R.drawable.contest_ola_contact;
    public static final int contest_page = R.drawable.contest_ola_banner;

    /**
     * Name of the private preferences file that holds the last contest number taken part in,
     * stored under the key below.
     */
    static final String kContestSharedPreferences ="kContestSharedPreferences";
    static final String kLastContestParticipatedID ="kLastContestParticipatedID";

    static final String TAG ="C9IMContestManager";
    static C9IMContestManager mInstance = null;
    public C9IMContestManagerListener listener;
    /**
     * Any value above zero makes checkIfThereIsContest answer false before anything else is read.
     */
    int ErrorLevel = 1;

    String iTunesSongID = null;

    public String contestContactName = null;
    public String contestContactJID = null;

    ITunesSongEntry songEntry = null;
    /**
     * Absolute path of the downloaded song; it stays null until a download succeeds, which keeps
     * checkIfThereIsContest false until then.
     */
    String songEntryPath = null;
    public boolean inContestMode = false;
    public int contestModeValue = 0;

    //constructor
    public C9IMContestManager(){
        // The song download is started before this object is attached to Liquid; onValuesReceived
        // and onValuesLoaded below are this class's reactions to Liquid's replies.
        loadValues();
        Liquid.getInstance().attachLiquidEventListener(this);
        Liquid.getInstance().requestValues();
    }

    public C9IMContestManager(C9IMContestManagerListener mlistener){
        // The listener is set before loadValues so that a download that reports back at once can
        // already reach it.
        listener = mlistener;
        loadValues();
        Liquid.getInstance().attachLiquidEventListener(this);
        Liquid.getInstance().requestValues();
    }



    /**
     * Reuses the one shared instance; when it already exists only the listener is swapped, so the
     * earlier listener gets no further onContestReady calls.
     */
    synchronized public static C9IMContestManager getInstanceWithListener(C9IMContestManagerListener mlistener) {
        if (mInstance == null)
            mInstance = new C9IMContestManager(mlistener);
        else
            mInstance.setListener(mlistener);

        return mInstance;
    }

    /**
     * Unlike getInstanceWithListener, this keeps whatever listener was set before.
     */
    synchronized public static C9IMContestManager getInstance() {
        if (mInstance == null)
            mInstance = new C9IMContestManager();

        return mInstance;
    }

    public void setInContestMode(boolean inContest){
        inContestMode = inContest;
    }

    /**
     * Checks in order: the error gate, the remote contest number (0, also the default when the
     * variable is missing, means none), the saved participation, then the song data. Example:
     * remote 5 with saved 5 gives false; remote 6 with saved 5 and a downloaded song gives true.
     */
    public boolean checkIfThereIsContest(){
        if (ErrorLevel > 0)
            return false;

        int contestNumber = Liquid.getInstance().getIntVariable("androidContestNumber", 0);

        if (contestNumber == 0)
            return false;

        SharedPreferences sp = App.getInstance().getSharedPreferences(kContestSharedPreferences, Activity.MODE_PRIVATE);
        // The saved value defaults to 0, which never equals a nonzero contest number, so a fresh
        // install passes this step.
        int lastContestParticipation= sp.getInt(kLastContestParticipatedID, 0);

        if (lastContestParticipation == contestNumber)
            return false;


        if (songEntry == null || songEntryPath == null)
            return false;

        return true;
    }

    /**
     * Called from the download callbacks; a failed download answers false without running the
     * check, and with no listener set the result is dropped.
     */
    public void finishedDownload(boolean success){
        if (success){
            if (listener != null){
                listener.onContestReady(checkIfThereIsContest());
            }
        }
        else{
            if (listener != null)
                listener.onContestReady(false);
        }
    }

    /**
     * Builds the song entry from a fixed JSON record with a base URL from Config spliced in, sets
     * the contest contact, then downloads the entry's media link; the file path is set only in the
     * success callback.
     */
    public void loadValues(){
        String contestSong  = "{\"wrapperType\":\"track\", \"kind\":\"song\", \"artistId\":17830789, \"collectionId\":186221072, \"trackId\":186221080, \"artistName\":\"Ray Conniff Singers\", \"collectionName\":\"Christmas With Conniff\", \"trackName\":\"Jingle Bells\", \"collectionCensoredName\":\"Christmas With Conniff\", \"trackCensoredName\":\"Jingle Bells\", \"collectionArtistId\":488909, \"collectionArtistName\":\"Ray Conniff\", \"collectionArtistViewUrl\":\"https://itunes.apple.com/pt/artist/ray-conniff/id488909?uo=4\", \"artistViewUrl\":\"https://itunes.apple.com/pt/artist/ray-conniff-singers/id17830789?uo=4\", \"collectionViewUrl\":\"https://itunes.apple.com/pt/album/jingle-bells/id186221072?i=186221080&uo=4\", \"trackViewUrl\":\"https://itunes.apple.com/pt/album/jingle-bells/id186221072?i=186221080&uo=4\", \"previewUrl\":\"" + Config.STATIC_URL + "/us/r1000/103/Music/4f/ff/00/mzm.ahyrhmix.aac.p.m4a\", \"artworkUrl30\":\"http://is5.mzstatic.com/image/thumb/Music/v4/9f/43/0d/9f430d6c-c3dd-a5bb-c5c9-9e9ea8932097/source/30x30bb.jpg\", \"artworkUrl60\":\"http://is5.mzstatic.com/image/thumb/Music/v4/9f/43/0d/9f430d6c-c3dd-a5bb-c5c9-9e9ea8932097/source/60x60bb.jpg\", \"artworkUrl100\":\"http://is5.mzstatic.com/image/thumb/Music/v4/9f/43/0d/9f430d6c-c3dd-a5bb-c5c9-9e9ea8932097/source/100x100bb.jpg\", \"collectionPrice\":9.99, \"trackPrice\":1.29, \"releaseDate\":\"1988-07-15T07:00:00Z\", \"collectionExplicitness\":\"notExplicit\", \"trackExplicitness\":\"notExplicit\", \"discCount\":1, \"discNumber\":1, \"trackCount\":12, \"trackNumber\":1, \"trackTimeMillis\":163560, \"country\":\"PRT\", \"currency\":\"EUR\", \"primaryGenreName\":\"Festividades\", \"isStreamable\":false}";

        ITunesSongEntry song = null;
        try {
            song = new ITunesSongEntry(new JSONObject(contestSong));
        } catch (JSONException e) {
            Log.e(TAG, "Error importing iTunes song: " + e.getMessage());
        }

        // A parse failure leaves all earlier values as they were and starts no download, so
        // onContestReady is not called for this attempt.
        if (song == null)
            return;

        songEntry = song;
        iTunesSongID = "186221080";

        contestContactName = "Contest Host";
        contestContactJID =   "1@contest.example";


        Uri uri = Uri.parse(songEntry.mediaLink);


        //download song
        C9IMAudioDownloadManager.getInstance_2().download(uri, new C9IMDownloadManagerListener() {
            @Override
            public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
                //foi possivel importar com sucesso


                songEntryPath = cacheFile.getAbsolutePath();
                finishedDownload(true);
            }

            @Override
            public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
                finishedDownload(false);
            }

            @Override
            public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {

            }
        }, null);
    }

    public ITunesSongEntry getSongEntry(){
        return songEntry;
    }

    public String getSongEntryPath(){
        return songEntryPath;
    }

    public void setListener(C9IMContestManagerListener mListener){
        listener = mListener;
    }

    /**
     * Stores the current remote contest number so checkIfThereIsContest answers false for it from
     * then on; a number of 0 or one already stored writes nothing, and commit writes
     * synchronously.
     */
    public void saveParticipation(){
        int contestNumber = Liquid.getInstance().getIntVariable("androidContestNumber", 0);

        SharedPreferences sp = App.getInstance().getSharedPreferences(kContestSharedPreferences, Activity.MODE_PRIVATE);
        int lastContestParticipation= sp.getInt(kLastContestParticipatedID, 0);

        if (contestNumber > 0 && lastContestParticipation!= contestNumber){
            sp.edit().putInt(kLastContestParticipatedID, contestNumber).commit();
        }
    }

    @Override
    public void onValuesLoaded() {
        // A contest that is already ready runs loadValues again, which starts the song download
        // again and reports through finishedDownload.
        if (checkIfThereIsContest())
            loadValues();
    }

    @Override
    public void onValuesReceived() {
        // Reacts to new values by asking Liquid to load them, after which onValuesLoaded may run.
        Liquid.getInstance().loadValues();
    }


    /**
     * Receives true only when the check passes after a successful download, false on a failed
     * download.
     */
    public interface C9IMContestManagerListener {
        void onContestReady(boolean ready);
    }

}
