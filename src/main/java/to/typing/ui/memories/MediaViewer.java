/*
 * Shows one image, plain video or music video described by the launching intent's extras, and
 * offers saving, memory management, export and returning the media to the caller. onCreate reads
 * the extras, picks the image or video tab, and either loads the image through Universal Image
 * Loader or plays a local video file, downloading it first when no local copy exists. Save and
 * export icons start disabled and are enabled only once the media has loaded, so every action
 * after that can rely on the bitmap in the image view or on mMemoryFile. Each loaded item is also
 * copied to a fixed mail file that saveToStorage hands to the email share. Menu taps pair with
 * listener fields; thumbnails for video exports come back asynchronously through ended().
 */
package to.typing.ui.memories;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.graphics.FastBitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import to.typing.Config;
import to.typing.Flags;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.MemoriesContract;
import to.typing.content_providers.contracts.MessageContract;
import to.typing.core.memories.MemoriesManager;
import to.typing.core.memories.MemoriesManager.MemoriesManagerInterfaceListener;
import to.typing.core.memories.Memory;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.Cloud9Message.WidgetType;
import to.typing.core.widgets.MusicVideoMessage;
import to.typing.federation.RegisterManager;
import to.typing.ui.ping.PingComposer;
import to.typing.ui.ping.PingComposerVideo;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMMusicVideoView;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.C9IMVideoDownloadManager;
import to.typing.util.EmailUtils;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;
import to.typing.util.Utils.BitmapInterfaceListener;
import to.typing.util.VideoUtils;

/**
 * The activity acts as its own listener for media player completion and preparation, view clicks,
 * download manager results, the email share's file request (saveToStorage) and video thumbnail
 * results (ended).
 */
public class MediaViewer extends C9IMFragmentActivity implements OnCompletionListener,
        OnPreparedListener, OnClickListener,
        C9IMDownloadManagerListener, EmailUtils.ShareMessagesByEmail,
        BitmapInterfaceListener {

    private static final String TAG = "MediaViewer";

    /**
     * Intent extra keys read in onCreate; EXTRA_TYPE selects the tab and must hold one of the
     * TYPE_ values below.
     */
    public static final String EXTRA_TYPE = "type";

    public static final String EXTRA_TITLE = "title";

    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_THUMB_URL = "thumb_url";
    public static final String EXTRA_LOCAL_URI = "local_uri";
    public static final String EXTRA_MESSAGE = "text";
    public static final String EXTRA_MUSICVIDEO_EXTRA = "extra";
    public static final String EXTRA_ID = "id_memory";

    /**
     * Boolean extras; each is read only when its key is present, so an absent key leaves the
     * matching field at its default.
     */
    public static final String EXTRA_CHAT = "from_chat";
    public static final String EXTRA_CAN_SAVE = "can_save";
    public static final String EXTRA_CAN_ADDMEMORIES = "can_addmemories";
    public static final String EXTRA_RETURN_RESULT = "return_result";
    public static final String EXTRA_CAMEBYMEMORIES = "camebymemories";
    public static final String EXTRA_AUTO_PLAY = "auto_play";

    /**
     * Values of EXTRA_TYPE; any value other than "v" or "mv" is shown in image mode.
     */
    public static final String TYPE_IMAGE = "i";
    public static final String TYPE_VIDEO = "v";
    public static final String TYPE_MUSIC_VIDEO = "mv";
    
    /**
     * Expected in the launching intent: many methods call mType.equals without a null check.
     */
    private String mType = null;
    private String mMessage = null;
    private String mExtra = null;
    private String mArtist;
    private String mTrackName;
    private String mITunesLink;
    private String mArtistId;
    /**
     * Remote media address; used to load images, to download videos and as the remote URL of
     * exported messages.
     */
    private String mUri = null;
    /**
     * Holds the EXTRA_ID value, which is used both as the chat packet_id and as the memory_id in
     * the lookups below.
     */
    private String mMessageId = null;
    private String mThumbUrl = null;
    private String mLocalUri = null;

    /**
     * True once playback has reached the end; makes onCompletion act only once per playthrough and
     * makes playVideo restart instead of starting fresh.
     */
    private boolean mCompleted = false;

    private boolean mFromChat = false;

    /**
     * These two flags decide which entries the save menu offers; each is cleared after its action
     * succeeds, and updateSaveIcon disables the save icons once both are false.
     */
    private boolean mCanSave = false;
    private boolean mCanAddMemories = false;

    private boolean mIsAutoPlay = false;

    /**
     * Loaded from the message provider only when EXTRA_CHAT is present; addToMemories and the last
     * thumbnail fallback for video export dereference it.
     */
    private Cloud9Message mCloudMessage;

    private LinearLayout mTabImage;
    private LinearLayout mTabVideo;

    private ImageView mSaveVideoIcon;
    private ImageView mPlayPauseVideoIcon;
    private ImageView mExportVideoIcon;

    private ImageView mSaveImageIcon;
    private ImageView mExportImageIcon;

    private ImageLoader mImageLoader;

    private C9IMMusicVideoView mVideoView;

    private ImageViewTouch mImageContent;
    private ProgressBar mProgressBar;
    private ImageView mPlayStub;

    /**
     * The playable video file; assigned in displayVideoFile and null until a local file exists or
     * a download has finished.
     */
    private File mMemoryFile;
    private RelativeLayout mSongDetails;
    private View mSongPresentation;
    private String mThumbLink;
    private String mItunesID;
    private String mItunesMediaLink;

    private Context mContext;
    private RelativeLayout mTextArea;
    private C9IMTextView mTextMessage;

    /**
     * Drawable ids resolved from theme attributes in onCreate so the icons follow the active
     * theme.
     */
    int saveDrawableId;
    int playDrawableId;
    int pauseDrawableId;
    int exportDrawableId;

    /**
     * Selectors that show the theme icon when enabled and an inactive icon when disabled; the same
     * save and export instances serve the image and video tabs, only one of which is ever visible.
     */
    StateListDrawable statesSave;
    StateListDrawable statesPlay;
    StateListDrawable statesExport;

    /**
     * Shared by the save paths; saveBitmaponFile and the load failure callback check isShowing
     * before dismissing or notifying, so a dialog the user already cancelled gets no toast.
     */
    ProgressDialog ringProgressDialog;

    private OnClickListener mAddToMemoriesClickListener = new OnClickListener() {
        public void onClick(View v) {
            addToMemories();
        }
    };

    /**
     * Image mode saves the decoded bitmap; every other type saves the video file.
     */
    private OnClickListener mSaveToGalleryClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (mType.equals(TYPE_IMAGE))
                saveImageToGallery();
            else
                saveVideoToGallery();
        }
    };

    private OnClickListener mExportToChatClickListener = new OnClickListener() {
        public void onClick(View v) {
            sendToChat();
        }
    };

    private OnClickListener mExportToPingClickListener = new OnClickListener() {
        public void onClick(View v) {
            sendToPing(false);
        }
    };

    private OnClickListener mExportToStatusClickListener = new OnClickListener() {
        public void onClick(View v) {
            sendToPing(true);
        }
    };

    private OnClickListener mExportToEmailClickListener = new OnClickListener() {
        public void onClick(View v) {
            sendToEmail();
        }
    };

    /**
     * Reused by each showExportBuilder call, which clears it first; each listener is added right
     * after its label so the label and listener lists stay in step, and the trailing cancel label
     * has no listener.
     */
    private ArrayList<OnClickListener> mListeners = new ArrayList<OnClickListener>();

    /**
     * Receives results of addToMemories; on success it clears mCanAddMemories so the save menu
     * stops offering the action and the icons can be disabled.
     */
    private MemoriesManagerInterfaceListener mMemoriesListener = new MemoriesManagerInterfaceListener() {

        @Override
        public void memoryAdded(Cloud9Message cMessage, Memory mMemory) {
            Utils.simpleNotification(mContext, R.string.memories_add_success);
            mCanAddMemories = false;
            updateSaveIcon();
        }

        @Override
        public void memoryFailedToAdd(Cloud9Message cMessage) {
            Utils.simpleNotification(mContext, R.string.memories_add_failed);
        }

        @Override
        public void memoriesRemoved(List<Memory> memories) {
        }

        @Override
        public void memoriesFailedToRemove(List<Memory> memories) {
        }
    };

    /**
     * Receives results of deleteMemory; a successful removal closes the viewer because the shown
     * memory no longer exists.
     */
    private MemoriesManagerInterfaceListener mListener = new MemoriesManagerInterfaceListener() {

        @Override
        public void memoryAdded(Cloud9Message cMessage, Memory mMemory) {
        }

        @Override
        public void memoryFailedToAdd(Cloud9Message cMessage) {
        }

        @Override
        public void memoriesRemoved(List<Memory> memories) {
            Utils.simpleNotification(mContext, R.string.success_remove_memory);
            finish();
        }

        @Override
        public void memoriesFailedToRemove(List<Memory> memories) {
            Utils.simpleNotification(mContext, R.string.failed_remove_memory);
        }
    };

    /**
     * Lets the first onResume, which directly follows onCreate, skip the restart logic.
     */
    private boolean mInitial = true;
    /**
     * Set by sendToActivity when playback was running as the viewer handed off, so onResume can
     * start it again on return.
     */
    private boolean mIsPlaying = false;

    private boolean mIsToReturnResult = false;
    /**
     * Set by changeOptionsMenu; when true the options menu shows the send item instead of delete.
     */
    private boolean mShowSend = false;

    private boolean mCameByMemories = false;

    @Override
    public void onResume() {
        super.onResume();
        // Restarts playback only on later resumes, and only when a video has been loaded and was
        // playing when sendToActivity stopped it.
        if (!mInitial && mVideoView != null && mMemoryFile != null) {
            if (mIsPlaying) {
                mVideoView.start();
                mPlayPauseVideoIcon.setImageResource(pauseDrawableId);
            }
        } else
            mInitial = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // The intent must carry extras: the bundle is used below without a null check.
        Bundle bundle = getIntent().getExtras();
        
        // The application context is kept for the toasts raised by the memories listeners.
        mContext = getApplicationContext();

        final String customTitle = getResources().getString(
                R.string.default_player_title);

        if (bundle.containsKey(EXTRA_TITLE))
            bundle.getString(EXTRA_TITLE);

        setContentView(R.layout.activity_media_viewer);

        mImageLoader = ImageLoader.getInstance();

        mImageContent = (ImageViewTouch) findViewById(R.id.image_memory);

        mVideoView = (C9IMMusicVideoView) findViewById(R.id.video_memory);

        mTabImage = (LinearLayout) findViewById(R.id.tab_image);
        mTabVideo = (LinearLayout) findViewById(R.id.tab_video);

        mSaveImageIcon = (ImageView) findViewById(R.id.save_image_button);
        mExportImageIcon = (ImageView) findViewById(R.id.export_image_button);

        mSaveVideoIcon = (ImageView) findViewById(R.id.save_video_button);
        mPlayPauseVideoIcon = (ImageView) findViewById(R.id.play_video_button);
        mExportVideoIcon = (ImageView) findViewById(R.id.export_video_button);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPlayStub = (ImageView) findViewById(R.id.play_stub);
        mSongDetails = (RelativeLayout) findViewById(R.id.songDetails);

        mSongPresentation = findViewById(R.id.music_video_data_displays);

        mTextArea = (RelativeLayout) findViewById(R.id.memory_text_area);
        mTextMessage = (C9IMTextView) findViewById(R.id.memory_text);
        // The caption uses the Helvetica Neue typeface from FontUtils.
        mTextMessage.setTypeface(FontUtils.getTypefaceHelveticaNeue());

        if (bundle.containsKey(EXTRA_CAMEBYMEMORIES))
            mCameByMemories = bundle.getBoolean(EXTRA_CAMEBYMEMORIES, false);

        if (bundle.containsKey(EXTRA_RETURN_RESULT))
            mIsToReturnResult = bundle.getBoolean(EXTRA_RETURN_RESULT, false);

        if (bundle.containsKey(EXTRA_THUMB_URL))
            mThumbUrl = bundle.getString(EXTRA_THUMB_URL);

        if (bundle.containsKey(EXTRA_TYPE))
            mType = bundle.getString(EXTRA_TYPE);

        // The caption area is shown only for non-empty text; a missing key, null or "" all hide
        // it.
        if (bundle.containsKey(EXTRA_MESSAGE)) {
            mMessage = bundle.getString(EXTRA_MESSAGE);
            if (mMessage != null && !mMessage.equals("")) {
                mTextMessage.setText(mMessage);
                mTextArea.setVisibility(View.VISIBLE);
            } else
                mTextArea.setVisibility(View.GONE);
        } else
            mTextArea.setVisibility(View.GONE);

        // Music video metadata arrives as JSON; getString throws on a missing key, so parsing
        // stops at the first absent field. For example, if "ID" is missing, artist, thumbLink,
        // trackName and iTunesLink are set while mItunesID, mItunesMediaLink and mArtistId stay
        // null. Only artistID uses optString and tolerates absence.
        if (bundle.containsKey(EXTRA_MUSICVIDEO_EXTRA) && mType.equals(TYPE_MUSIC_VIDEO)) {
            mExtra = bundle.getString(EXTRA_MUSICVIDEO_EXTRA);
            JSONObject obj = null;
            String json = mExtra;
            try {
                obj = new JSONObject(json);

                mArtist = obj.getString("artist");
                mThumbLink = obj.getString("thumbLink");
                mTrackName = obj.getString("trackName");
                mITunesLink = obj.getString("iTunesLink");
                mItunesID = obj.getString("ID");
                mItunesMediaLink = obj.getString("mediaLink");
                mArtistId = obj.optString("artistID");

            } catch (Throwable t) {
                // Any parse failure is only logged; the viewer still opens, with the fields not
                // yet parsed left null.
                Log.e(TAG, "Could not parse malformed JSON: \"" + json + "\"");
            }
        }

        if (bundle.containsKey(EXTRA_URI))
            mUri = bundle.getString(EXTRA_URI);

        if (bundle.containsKey(EXTRA_LOCAL_URI))
            mLocalUri = bundle.getString(EXTRA_LOCAL_URI);

        if (bundle.containsKey(EXTRA_ID))
            mMessageId = bundle.getString(EXTRA_ID);

        // This lookup uses mMessageId, so EXTRA_ID has to be read before it. When no row matches
        // packet_id, mCloudMessage stays null.
        if (bundle.containsKey(EXTRA_CHAT)) {
            mFromChat = bundle.getBoolean(EXTRA_CHAT);
            Cursor c = getContentResolver().query(MessageContract.CONTENT_URI,
                    null, "packet_id=?",
                    new String[] {mMessageId}, null);

            if (c.moveToFirst())
                mCloudMessage = Cloud9Message.loadFromCursor(c);

            c.close();
        }

        if (bundle.containsKey(EXTRA_CAN_SAVE))
            mCanSave = bundle.getBoolean(EXTRA_CAN_SAVE);

        if (bundle.containsKey(EXTRA_CAN_ADDMEMORIES))
            mCanAddMemories = bundle.getBoolean(EXTRA_CAN_ADDMEMORIES);

        if (bundle.containsKey(EXTRA_AUTO_PLAY)) 
            mIsAutoPlay = bundle.getBoolean(EXTRA_AUTO_PLAY, false);

        saveDrawableId = Utils.getResourceId(this, R.attr.theme_SaveTabIcon);
        playDrawableId = Utils.getResourceId(this, R.attr.theme_PlayTabIcon);
        exportDrawableId = Utils.getResourceId(this, R.attr.theme_ExportTabIcon);
        pauseDrawableId = Utils.getResourceId(this, R.attr.theme_PauseTabIcon);

        statesSave = new StateListDrawable();

        // A StateListDrawable uses the first state set that matches, so the enabled entry comes
        // first, then the disabled one, and the empty set is the fallback.
        statesSave.addState(new int[] { android.R.attr.state_enabled }, getResources().getDrawable(saveDrawableId));
        statesSave.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.typ_save_icon_memories_inactive));
        statesSave.addState(new int[] {}, getResources().getDrawable(saveDrawableId));

        statesPlay = new StateListDrawable();

        statesPlay.addState(new int[] { android.R.attr.state_enabled }, getResources().getDrawable(playDrawableId));
        statesPlay.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.typ_play_icon_player_inactive));
        statesPlay.addState(new int[] {}, getResources().getDrawable(playDrawableId));

        statesExport = new StateListDrawable();

        statesExport.addState(new int[] { android.R.attr.state_enabled }, getResources().getDrawable(exportDrawableId));
        statesExport.addState(new int[] { -android.R.attr.state_enabled }, getResources().getDrawable(R.drawable.typ_send_icon_memories_inactive));
        statesExport.addState(new int[] {}, getResources().getDrawable(exportDrawableId));

        // All action icons start disabled; seeMemoryImage's completion or displayVideoFile enables
        // them once the media is usable.
        mSaveImageIcon.setEnabled(false);

        mSaveVideoIcon.setEnabled(false);
        mPlayPauseVideoIcon.setEnabled(false);

        mExportImageIcon.setEnabled(false);
        mExportVideoIcon.setEnabled(false);

        // Anything that is not a plain or music video is treated as an image.
        if (!mType.equals(TYPE_VIDEO) && !mType.equals(TYPE_MUSIC_VIDEO)) {
            mVideoView.setVisibility(View.GONE);

            mSaveImageIcon.setImageDrawable(statesSave);
            mExportImageIcon.setImageDrawable(statesExport);

            mTabImage.setVisibility(View.VISIBLE);
            mTabVideo.setVisibility(View.GONE);
            seeMemoryImage();
        }
        else {
            // In video mode the image view stays visible; playVideo clears and hides it the first
            // time playback starts.
            mImageContent.setVisibility(View.VISIBLE);

            mSaveVideoIcon.setImageDrawable(statesSave);
            mPlayPauseVideoIcon.setImageDrawable(statesPlay);
            mExportVideoIcon.setImageDrawable(statesExport);

            mTabImage.setVisibility(View.GONE);
            mTabVideo.setVisibility(View.VISIBLE);

            File localMedia = null;

            // Only the path part of the local URI is used. An existing file plays at once;
            // otherwise mUri is downloaded with the spinner shown, and downloadFinishedWithSuccess
            // passes the cached file to displayVideoFile.
            if (mLocalUri != null)
                localMedia = new File(Uri.parse(mLocalUri).getPath());

            if (localMedia != null && localMedia.exists()) {
                displayVideoFile(localMedia);
            } else {
                C9IMVideoDownloadManager videoDownloadManager = C9IMVideoDownloadManager
                        .getInstance_2();
                mProgressBar.setVisibility(View.VISIBLE);
                videoDownloadManager.download(Uri.parse(mUri), this, null, false, true);
            }
        }

        // All six tappable views route through onClick, which switches on the view id.
        mSaveImageIcon.setOnClickListener(this);
        mSaveVideoIcon.setOnClickListener(this);
        mPlayStub.setOnClickListener(this);
        mPlayPauseVideoIcon.setOnClickListener(this);
        mExportImageIcon.setOnClickListener(this);
        mExportVideoIcon.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
            // Only on API level 10, matching the readability toggling that displayVideoFile does
            // on that level.
            if (Build.VERSION.SDK_INT == 10)
                mVideoView.setVideoPathNonReadable();
        }
        super.onDestroy();
    }

    /**
     * Loads mUri into the zoomable view with memory and disk caching and a failure icon. When
     * loading completes it refreshes the options menu, enables save, enables export unless a
     * result is to be returned, and writes the bitmap as the photo mail file that saveToStorage
     * offers to the email share.
     */
    public void seeMemoryImage() {
        // using UIL
        DisplayImageOptions imageDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.cloud_images_download_failed_icon)
                .build();

        mImageLoader.displayImage(mUri, mImageContent, imageDisplayOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String uri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view,
                            FailReason reason) {
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view,
                            Bitmap loadedImage) {
                        changeOptionsMenu();
                        mSaveImageIcon.setEnabled(true);
                        if (!mIsToReturnResult)
                            mExportImageIcon.setEnabled(true);

                        // The old mail file is removed before the new one is written.
                        File temp = Config.getPhotoMailPath();
                        if (temp.exists())
                            temp.delete();

                        // No save dialog exists at this point, so the branch in saveBitmaponFile
                        // that notifies and clears mCanSave is skipped.
                        saveBitmaponFile(loadedImage, Config.getPhotoMailPath()
                                .getAbsolutePath());
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                    }
                });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Restores the play icon, hides the in-video song details and, for music videos, shows the
        // track presentation overlay. mCompleted makes this run once per playthrough until
        // playVideo clears it.
        if (!mCompleted) {
            mPlayPauseVideoIcon.setImageResource(playDrawableId);
            mSongDetails.setVisibility(View.GONE);
            if (mType.equals(TYPE_MUSIC_VIDEO))
                loadMusicData(mSongPresentation, mArtist, mThumbLink,
                        mTrackName, mITunesLink, mArtistId);

            mCompleted = true;
        }
    }

    /**
     * Set when playback first starts; afterwards onPrepared no longer brings back the play stub.
     */
    private boolean alreadyPlayed;

    @Override
    public void onPrepared(MediaPlayer mp) {

        // The preparation steps run in an AutoRunnable: show the play stub if nothing has played
        // yet, enable saving if allowed, fill the song details for music videos, rewind, and start
        // playback when auto-play was requested.
        new AutoRunnable() {

            @Override
            public void run() {
                if (!alreadyPlayed)
                    mPlayStub.setVisibility(View.VISIBLE);

                updateVideoSaveIcon();

                if (mType.equals(TYPE_MUSIC_VIDEO))
                    loadMusicData(mSongDetails, mArtist, mThumbLink, mTrackName,
                            mITunesLink, mArtistId);

                mVideoView.seekTo(0);

                if (mIsAutoPlay)
                    playVideo();
            }

        };
    }

    public void onClick(View v) {
        int id = v.getId();

        // The play button and the play stub share one toggle. Save and export open the same menus
        // from either tab, because the entries depend on the flags and not on the tab.
        switch (id) {
        case R.id.play_video_button:
            playVideo();
            break;
        case R.id.play_stub:
            playVideo();
            break;
        case R.id.save_video_button:
            showSaveBuilder();
            break;
        case R.id.save_image_button:
            showSaveBuilder();
            break;
        case R.id.export_video_button:
            showExportBuilder();
            break;
        case R.id.export_image_button:
            showExportBuilder();
            break;
        }
    }

    /**
     * Ping and Status are always offered; Email is offered unless the item is a music video and
     * Flags.CAN_SAVE_MUSIC_VIDEO is false. For a music video with the flag off, the labels are
     * Ping, Status24 and cancel, with two listeners.
     */
    public void showExportBuilder() {
        mListeners.clear();
        Resources res = getResources();
        ArrayList<String> items = new ArrayList<String>();

        items.add(res.getString(R.string.Ping));
        mListeners.add(mExportToPingClickListener);

        items.add(res.getString(R.string.Status24));
        mListeners.add(mExportToStatusClickListener);

        boolean isMusicVideo = mType.equals(TYPE_MUSIC_VIDEO);

        // Music videos can be emailed only when the flag allows it.
        if (!isMusicVideo || Flags.CAN_SAVE_MUSIC_VIDEO) {
            items.add(res.getString(R.string.Email));
            mListeners.add(mExportToEmailClickListener);
        }

        items.add(res.getString(R.string.cancel));

        CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);

        Utils.genericMenuCreation(this, itemsNames, mListeners);
    }

    /**
     * With both mCanSave and mCanAddMemories false, the menu contains only cancel and an empty
     * listener list.
     */
    public void showSaveBuilder() {
        // The save menu has its own list, so it never touches the export menu's listeners.
        ArrayList<OnClickListener> saveListeners = new ArrayList<OnClickListener>();
        Resources res = getResources();
        ArrayList<String> items = new ArrayList<String>();

        if (mCanSave) {
            items.add(res.getString(R.string.save_gallery));
            saveListeners.add(mSaveToGalleryClickListener);
        }

        if (mCanAddMemories) {
            items.add(res.getString(R.string.add_memories));
            saveListeners.add(mAddToMemoriesClickListener);
        }

        items.add(res.getString(R.string.cancel));

        CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);

        Utils.genericMenuCreation(this, itemsNames, saveListeners);
    }

    /**
     * Shows a cancelable progress dialog, then asks the loader for mUri again (served from its
     * caches) to get the bitmap. Completion calls saveBitmaponFile with a null path, which saves
     * to the gallery and dismisses the dialog.
     */
    public void saveImageToGallery() {
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setMessage(getResources().getString(R.string.saving));
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setIndeterminate(true);
        ringProgressDialog.show();

        DisplayImageOptions imageDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageOnFail(R.drawable.cloud_images_download_failed_icon)
                .build();

        mImageLoader.displayImage(mUri, mImageContent, imageDisplayOptions,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String uri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String uri, View view,
                            FailReason reason) {
                        // The failure toast appears only if the dialog is still up, so a dialog
                        // the user cancelled gets no message.
                        if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                            ringProgressDialog.dismiss();
                            Utils.simpleNotification(MediaViewer.this, R.string.failed_save);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String uri, View view,
                            Bitmap loadedImage) {
                        saveBitmaponFile(loadedImage, null);
                    }

                    @Override
                    public void onLoadingCancelled(String uri, View view) {
                    }
                });
    }

    /**
     * Two modes. With a path, the bitmap is written there as JPEG at quality 95; if a save dialog
     * is showing, this counts as a user save, so it notifies and clears mCanSave. With a null
     * path, FileUtils.saveToGallery stores it, any dialog is dismissed and a successful save
     * clears mCanSave.
     */
    public void saveBitmaponFile(Bitmap bitmap, String path) {
        if (path != null) {
            // We probably have a wanted path
            File dir = new File(path);
            try {
                FileOutputStream fOut = new FileOutputStream(dir);
                // JPEG at quality 95. The stream is closed on every path.
                try {
                    bitmap.compress(CompressFormat.JPEG, 95, fOut);
                    fOut.flush();
                } finally {
                    fOut.close();
                }

                // During background writes (the mail file, the ping temp file) no dialog is
                // showing, so mCanSave stays unchanged.
                if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                    ringProgressDialog.dismiss();
                    Utils.simpleNotification(this, R.string.success_save);
                    mCanSave = false;
                    updateSaveIcon();
                }

            } catch (Exception e) {
                e.printStackTrace();

                if (ringProgressDialog != null && ringProgressDialog.isShowing()) {
                    ringProgressDialog.dismiss();
                    Utils.simpleNotification(this, R.string.failed_save);
                }
            }
        } else {
            boolean saved = FileUtils.saveToGallery(bitmap, this);

            if (ringProgressDialog != null && ringProgressDialog.isShowing())
                ringProgressDialog.dismiss();

            if (saved) {
                mCanSave = false;
                updateSaveIcon();
            }
        }
    }

    /**
     * Only ever disables, and only when neither save action is left; enabling is done in
     * seeMemoryImage and updateVideoSaveIcon.
     */
    private void updateSaveIcon() {
        if (!mCanSave && !mCanAddMemories) {
            mSaveImageIcon.setEnabled(false);
            mSaveVideoIcon.setEnabled(false);
        }
    }

    /**
     * Copies mMemoryFile into the gallery through FileUtils in a single call, so the dialog is
     * dismissed before this method returns. A successful save disables the video save icon.
     */
    public void saveVideoToGallery() {
        ringProgressDialog = new ProgressDialog(this);
        ringProgressDialog.setMessage(getResources().getString(R.string.saving));
        ringProgressDialog.setCancelable(true);
        ringProgressDialog.setIndeterminate(true);
        ringProgressDialog.show();

        File src = mMemoryFile;

        boolean saved = FileUtils.saveToGallery(src, this, true);

        if (ringProgressDialog != null && ringProgressDialog.isShowing())
            ringProgressDialog.dismiss();

        if (saved) {
            mSaveVideoIcon.setEnabled(false);
        }
    }

    /**
     * Copies src to dst in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
     */
    public void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Runs for a file that is already local or one that has just been downloaded. It enables the
     * controls, records mMemoryFile, copies the video to the video mail file for email sharing and
     * hands the path to the video view with this activity as listener.
     */
    protected void displayVideoFile(File video) {

        changeOptionsMenu();
        mProgressBar.setVisibility(View.GONE);
        updateVideoSaveIcon();
        mPlayPauseVideoIcon.setEnabled(true);
        if (!mIsToReturnResult)
            mExportVideoIcon.setEnabled(true);

        mMemoryFile = video;

        // The previous mail copy is removed so saveToStorage never returns stale media.
        File temp = Config.getVideoMailPath();
        if (temp.exists())
            temp.delete();

        try
        {
            // On API level 10 the source is made readable for the copy and made non-readable again
            // afterwards.
            if (Build.VERSION.SDK_INT == 10)
                FileUtils.setFileReadable(video);

            FileUtils.copy(video.getAbsolutePath(), temp.getAbsolutePath());

            if (Build.VERSION.SDK_INT == 10)
                FileUtils.setFileNonReadable(video);
        }
        catch (Exception e)
        {
            // A copy failure is only logged; playback setup continues, though saveToStorage may
            // then find no video mail file.
            Log.e(TAG, e.toString());
        }

        mVideoView.setVideoPath(video.getAbsolutePath());
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);
        
        // On a playback error the viewer is closed through an AutoRunnable; returning false
        // reports the error as not handled.
        mVideoView.setOnErrorListener(new OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
                new AutoRunnable(3000L) {

                    @Override
                    public void run() {
                        finish();
                    }

                };
				
				return false;
			}
		});
    }

    @Override
    public void downloadFinishedWithSuccess(Uri uri, File cacheFile,
            Cloud9Message message) {
        displayVideoFile(cacheFile);
    }

    @Override
    public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
        // On a failed download the spinner hides and every control stays disabled, leaving nothing
        // to play or export.
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void downloadDidHaveProgress(Uri uri, Integer progress,
            Cloud9Message message) {
    }

    /**
     * Toggles playback and always hides the end-of-track overlay. The first start also hides the
     * play stub and clears and hides the cover image. A start after completion clears mCompleted
     * so the next completion shows the overlay again.
     */
    public void playVideo() {
        mSongPresentation.setVisibility(View.GONE);

        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mPlayPauseVideoIcon.setImageResource(playDrawableId);
        } else {
            if (!mCompleted) {
                mVideoView.start();

                alreadyPlayed = true;

                mPlayStub.setVisibility(View.GONE);
                mImageContent.setImageBitmap(null);
                mImageContent.setVisibility(View.GONE);

                mPlayPauseVideoIcon.setImageResource(pauseDrawableId);
            } else {
                mVideoView.start();
                mPlayPauseVideoIcon.setImageResource(pauseDrawableId);
                mCompleted = false;
            }
        }
    }

    /**
     * After confirmation, looks up the memory whose memory_id equals mMessageId and asks
     * MemoriesManager to remove it; mListener then reports and closes the viewer on success. With
     * no matching row nothing is removed and the dialog just closes.
     */
    public void deleteMemory() {
        Utils.addYesNoDialog(this, getResources().getString(R.string.sure_to_delete), new Utils.YesNoDialogListener() {

            @Override
            public void yesPressed(DialogInterface dialog) {
                ContentResolver cr = getContentResolver();
                Cursor c = cr.query(MemoriesContract.CONTENT_URI, null,
                        "memory_id=?",
                        new String[] {mMessageId}, null);

                if (c.moveToFirst()) {
                    Memory mem = Memory.loadFromCursor(c, cr);
                    MemoriesManager.getInstance().removeMemory(mem, mListener, cr);
                }

                c.close();
                dialog.dismiss();
            }

            @Override
            public void noPressed(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Image messages are built synchronously; for videos the thumbnail is found asynchronously and
     * the finished message arrives in ended().
     */
    public void sendToChat() {
        if (mType.equals(TYPE_IMAGE))
            sendToActivity(((CameraMessage) composeImageMessageToExport())
                    .toGalleryMessage());
        else
            composeVideoMessageToExport(this);
    }

    /**
     * Only ONE method to export both to ping composer or status
     * 
     * @param isStatus true to export as a status
     */
    public void sendToPing(boolean isStatus) {
        // The visible frame's top is taken as the status bar height and passed to the video
        // composer as "Keyboarminus".
        Rect rectgle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight = rectgle.top;

        // Images are written to the ping temp file first, since PingComposer is started with only
        // flags and the media URI.
        if (mType.equals(TYPE_IMAGE)) {
            saveBitmaponFile(getImageBitmap(), Config.getCAMERA_PING_TEMP_FILE());
            Intent intent = new Intent(this, PingComposer.class);
            intent.putExtra("status", isStatus);
            intent.putExtra("media_uri", mUri);
            intent.putExtra("from_beggining", false);
            intent.putExtra("from_memories", true);
            startActivity(intent);
        }
        else {
            // Videos over the length limit checked by VideoUtils return silently, before any
            // animation.
            boolean isLower9Secs = isLowerThanMaxSecs(mMemoryFile.getAbsolutePath());
            if (!isLower9Secs)
                return;

            // Playback is stopped and the field nulled here, so onDestroy skips its own video
            // teardown.
            mVideoView.stopPlayback();
            mVideoView.setVideoPathNonReadable();
            mVideoView = null;

            // finish only schedules the close, so the composer launch below still runs.
            finish();

            // Viewers opened from memories pass extra keys marking the video as a gallery memory,
            // along with its thumbnail and remote URLs.
            if (mCameByMemories) {
                Intent playPingIntent = new Intent(this, PingComposerVideo.class);
                playPingIntent.putExtra("Keyboarminus", statusBarHeight);
                playPingIntent.putExtra("artist_name", mArtist);
                playPingIntent.putExtra("track_name", mTrackName);
                playPingIntent.putExtra("itunes_link", mITunesLink);
                playPingIntent.putExtra("thumb_link", mThumbLink);
                playPingIntent.putExtra("itunes_id", mItunesID);
                playPingIntent.putExtra("media_link", mItunesMediaLink);
                playPingIntent.putExtra("artist_id", mArtistId);
                playPingIntent.putExtra("file_path", mMemoryFile.getAbsolutePath());
                playPingIntent.putExtra("is_status", isStatus);
                playPingIntent.putExtra("came_composer", false);
                playPingIntent.putExtra("gallery_message", true);
                playPingIntent.putExtra("thumb_url", mThumbUrl);
                playPingIntent.putExtra("video_url", mUri);
                playPingIntent.putExtra("is_memory", true);

                startActivity(playPingIntent);
            } else{
                Intent intent = new Intent(this, PingComposerVideo.class);
                intent.putExtra("Keyboarminus", statusBarHeight);
                intent.putExtra("artist_name", mArtist);
                intent.putExtra("track_name", mTrackName);
                intent.putExtra("itunes_link", mITunesLink);
                intent.putExtra("thumb_link", mThumbLink);
                intent.putExtra("itunes_id", mItunesID);
                intent.putExtra("media_link", mItunesMediaLink);
                intent.putExtra("artist_id", mArtistId);
                intent.putExtra("file_path", mMemoryFile.getAbsolutePath());
                intent.putExtra("is_status", isStatus);
                intent.putExtra("came_composer", false);
                startActivity(intent);
            }
        }
        // Reached for images and for videos that passed the length check.
        Utils.setEnterAnimation(MediaViewer.this);
    }

    /**
     * Passes this activity as the email share callback; saveToStorage supplies the file to attach.
     */
    public void sendToEmail() {
        EmailUtils.shareByEmail(null, this, this);
    }

    /**
     * Fills a song panel with cover art, track name and artist. It serves both the in-video
     * details (from onPrepared) and the end overlay (from onCompletion).
     */
    private void loadMusicData(View view, String MusicVideoArtist,
            String thumbLink, String trackName, final String iTunesLink, String artistID) {

        view.setVisibility(View.VISIBLE);

        final Activity viewer = this;

        // With a link present, tapping the panel opens it through ACTION_VIEW and closes the
        // viewer; the link is null when JSON parsing stopped early.
        if (iTunesLink != null)
            view.setOnClickListener( new OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent browserIntent = new Intent(
                            Intent.ACTION_VIEW, Uri
                                    .parse(iTunesLink));

                    startActivity(browserIntent);
                    viewer.finish();
                }
            });

        ImageView songImage = (ImageView) view
                .findViewById(R.id.songDetailImage);

        DisplayImageOptions displayITunesPhotoOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).build();
        ImageLoader.getInstance().displayImage(thumbLink, songImage,
                displayITunesPhotoOptions,
                ImageUtils.getBasicImageLoadingListener("MediaViewer"));

        C9IMTextView songName = (C9IMTextView) view
                .findViewById(R.id.songDetailName);
        songName.setText(trackName);
        C9IMTextView songArtist = (C9IMTextView) view
                .findViewById(R.id.songDetailArtist);
        songArtist.setText(MusicVideoArtist);
        // Keeps the panel above the video surface.
        view.bringToFront();
    }

    /**
     * Builds a CameraMessage for the shown image with mUri as thumbnail, local and remote media,
     * and the sender set to the current account's JID. The preview comes from the displayed bitmap
     * sized with a 182 by 224 box, compressed to JPEG at quality 95 and stored Base64 without line
     * wraps under private key "p".
     */
    public Cloud9Message composeImageMessageToExport() {
        Cloud9Message cMessage = new CameraMessage();

        cMessage.setRemoteThumbnailUri(mUri);
        cMessage.setLocalThumbUri(mUri);

        Bitmap preview = ImageUtils.aspectFitBitmap(getImageBitmap(), 182, 224);
        if (preview != null) {
            cMessage.setThumbWidth(preview.getWidth());
            cMessage.setThumbHeight(preview.getHeight());

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            boolean success = preview.compress(CompressFormat.JPEG, 95, stream);
            // The scaled preview is recycled right after compression and must not be used after
            // this line.
            preview.recycle();
            if (!success) {
                Log.e(TAG, "Failed to compress bitmap for sending thumbnail in B64");
            } else {
                String previewB64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                cMessage.setPrivateValue("p", previewB64);
            }
        } else {
            // A missing preview only drops the "p" value; the message is still built and returned.
            Log.e(TAG, "Will not send preview of message, error occured when decoding thumb");
        }
        cMessage.setLocalMediaUri(mUri);
        cMessage.setRemoteMediaURL(mUri);
        cMessage.setBody(mMessage);
        cMessage.setIsStatus(false);
        cMessage.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER,
                null);
        cMessage.setFrom(RegisterManager.getInstance().getAccount().getJid());

        return cMessage;
    }

    /**
     * Tries three thumbnail sources in order and reports to the listener at most once from each
     * tier: a frame from MediaMetadataRetriever, then a MINI_KIND thumbnail from ThumbnailUtils,
     * then the chat message's thumbnail URI through the loader. If the first tier yields a bitmap,
     * the later null checks skip the rest.
     */
    public void composeVideoMessageToExport(
            final BitmapInterfaceListener listener) {
        Cloud9Message cMessage = new CameraMessage();

        // Music videos need the MusicVideoMessage subclass, which ended() casts back to fill the
        // track fields.
        if (mType.equals(TYPE_MUSIC_VIDEO))
            cMessage = new MusicVideoMessage();

        cMessage.setMessageType(Cloud9Message.MessageType.VIDEO);

        File mLocalMediaFile = new File(mMemoryFile.getAbsolutePath());

        cMessage.setLocalMediaUri(Uri.fromFile(mLocalMediaFile)
                .toString());

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bmp;
        try {
            retriever.setDataSource(mMemoryFile.getAbsolutePath());
            bmp = retriever.getFrameAtTime();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "Error releasing retriever", e);
            }
        }

        if (bmp != null)
            listener.ended(cMessage, bmp);

        if (bmp == null) {
            bmp = ThumbnailUtils.createVideoThumbnail(
                    mMemoryFile.getAbsolutePath(),
                    MediaStore.Images.Thumbnails.MINI_KIND);
            if (bmp != null)
                listener.ended(cMessage, bmp);
        }

        if (bmp == null) {

            // Copies to final locals so the anonymous loader listener can capture them.
            BitmapInterfaceListener listenerBitmap = listener;
            Cloud9Message message = cMessage;
            final Cloud9Message messageSend = message;
            final BitmapInterfaceListener listenerBitmapSend = listenerBitmap;

            // This last tier needs mCloudMessage, which exists only when the viewer was opened
            // with EXTRA_CHAT. A failed load reports a null bitmap, which ended() rejects.
            mImageLoader.loadImage(mCloudMessage.getThumbnailUri(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri,
                                View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri,
                                View view, FailReason failReason) {
                            listenerBitmapSend.ended(messageSend, null);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            listenerBitmapSend
                                    .ended(messageSend, loadedImage);

                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {
                        }

                    });
        }
    }

    @Override
    public File saveToStorage() {
        if ((mType.equals(TYPE_IMAGE)) && Config.getPhotoMailPath().exists())
            return Config.getPhotoMailPath();
        else if (Config.getVideoMailPath().exists())
            return Config.getVideoMailPath();

        return null;
    }

    /**
     * Enables only, so it never re-enables an icon that updateSaveIcon turned off while both flags
     * remain false.
     */
    public void updateVideoSaveIcon() {
        if (mCanSave || mCanAddMemories)
            mSaveVideoIcon.setEnabled(true);
    }

    /**
     * Adds the chat message to memories through MemoriesManager, with mMemoriesListener reporting
     * the result. Images pass the displayed bitmap as thumbnail; videos first load the message's
     * thumbnail and add the memory with it, or with null if loading fails. Requires mCloudMessage,
     * so the viewer must have been opened with EXTRA_CHAT.
     */
    public void addToMemories() {
        final MemoriesManager manager = MemoriesManager.getInstance();
        final ContentResolver cr = getContentResolver();

        final Cloud9Message message = mCloudMessage;

        if (mType.equals(TYPE_IMAGE)) {
            Bitmap thumb = getImageBitmap();
            manager.addMemoryForMessage(message, mUri, thumb, mMemoriesListener, cr);
        } else {
            mImageLoader.loadImage(message.getThumbnailUri(),
                    new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                            manager.addMemoryForMessage(message, mUri, null, mMemoriesListener, cr);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri,
                                View view, Bitmap loadedImage) {
                            manager.addMemoryForMessage(message, mUri, loadedImage, mMemoriesListener, cr);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri,
                                View view) {
                        }

                    });

        }
    }

    @Override
    public void ended(Cloud9Message cMessage, Bitmap bmp) {

        CameraMessage message = (CameraMessage) cMessage;
        CameraMessage cam;
        if (message.getWidgetType() == WidgetType.MUSIC_VIDEO)
            cam = (MusicVideoMessage) message;
        else
            cam = (CameraMessage) message;

        File thumbFile = null;

        Bitmap bitmap = ImageUtils.aspectFitBitmap(bmp, 182, 224);
        // A null input, including the loader failure case, ends here with only a log entry.
        if (bitmap == null) {
            Log.e(TAG, "error generating thumbnail for video file");
            return;
        }

        ImageSize thumbSize = new ImageSize(bitmap.getWidth(),
                bitmap.getHeight());

        try {
            thumbFile = File.createTempFile("gallery_thumb_", ".jpg",
                    getExternalCacheDir());

            FileOutputStream fos = new FileOutputStream(thumbFile);
            boolean success;
            try {
                success = bitmap.compress(CompressFormat.JPEG, 95, fos);
                fos.flush();
            } finally {
                fos.close();
            }

            Log.i(TAG, "result:" + success);

        } catch (Exception e)
        {
            Log.e(TAG, "error generating thumbnail for video file");
            // Returns only if the temp file was never created; if it was created but the write
            // failed, the message is still built with that file.
            if (thumbFile == null)
                return;
        }
        
        cam.setLocalMediaUri(Uri.fromFile(mMemoryFile).toString());
        cam.setLocalThumbUri(Uri.fromFile(thumbFile).toString());
        cam.setThumbSize(thumbSize);
        cam.setRemoteMediaURL(mUri);
        cam.setBody(mMessage);
        cam.setIsStatus(false);
        cam.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER,
                null);
        cam.setFrom(RegisterManager.getInstance().getAccount().getJid());

        if (mType.equals(TYPE_VIDEO))
            sendToActivity(cam.toGalleryMessage());
        else {
            // For "mv" the message was created as a MusicVideoMessage, so this cast holds.
            MusicVideoMessage messageMV = (MusicVideoMessage) cam;
            messageMV.setItuneslink(mITunesLink);
            messageMV.setArtist(mArtist);
            messageMV.setTrackName(mTrackName);
            messageMV.setITunesMediaLink(mItunesMediaLink);
            messageMV.setThumbLink(mThumbLink);
            messageMV.setId(mItunesID);
            messageMV.setArtistId(mArtistId);
            sendToActivity(messageMV);
        }
    }

    /**
     * Remembers whether the video was playing, so onResume can restart it, then stops playback and
     * resets the play icon before the transition animation.
     */
    public void sendToActivity(Cloud9Message message) {
        if (mVideoView.isPlaying())
            mIsPlaying = true;

        mVideoView.stopPlayback();
        mPlayPauseVideoIcon.setImageResource(playDrawableId);

        Utils.setEnterAnimation(MediaViewer.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The send item takes priority; delete appears only for viewers opened from memories that
        // have an id to look up.
        if (mShowSend)
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.send_text).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        else if (mCameByMemories && mMessageId != null)
            menu.add(Menu.NONE, Menu.FIRST + 1, Menu.NONE, R.string.delete);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu.FIRST sends the media back and Menu.FIRST + 1 deletes the memory, matching the ids
        // used in onCreateOptionsMenu.
        if (mShowSend && item.getItemId() == Menu.FIRST) {
            sendMemoryBack();
            return true;
        } else if (item.getItemId() == Menu.FIRST + 1) {
            deleteMemory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Utils.setLeaveAnimation(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back closes the viewer with the leave animation and reports the key as handled; every
        // other key returns false.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            this.finish();
            Utils.setLeaveAnimation(this);
            handled = true;
            break;
        }
        return handled;
    }

    /**
     * Only viewers that return a result switch the menu to send mode. It is invalidated natively
     * on Honeycomb and later, and through the support library on earlier releases.
     */
    @SuppressLint("NewApi")
    public void changeOptionsMenu() {
        if (mIsToReturnResult) {
            mShowSend = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                invalidateOptionsMenu();
            else
                supportInvalidateOptionsMenu();
        }
    }

    /**
     * Reuses the launching intent as the result: the URL and type always, plus the local path and
     * the music video JSON for videos. The send item only appears after the media has loaded, so
     * mMemoryFile is set by then for videos.
     */
    public void sendMemoryBack() {
        Intent intent = getIntent();

        if (mType.equals(TYPE_IMAGE))
        {
            intent.putExtra("result_url", mUri);
        }
        else
        {
            intent.putExtra("result_url", mUri);
        	intent.putExtra("result_path", mMemoryFile.getAbsolutePath());
            if (mExtra != null)
            {
            	intent.putExtra("result_mv", mExtra);
            }
        }
        
        intent.putExtra(EXTRA_THUMB_URL, mThumbUrl);

		intent.putExtra("result_type", mType);
        
        setResult(RESULT_OK, intent);
        
        finish();
    }

    /**
     * Delegates the length check to VideoUtils with this activity as context.
     */
    private boolean isLowerThanMaxSecs(String path) {
        return VideoUtils.isLowerThanMaxSecs(this, path);
    }
    
    /**
     * Expects the zoom view to hold a FastBitmapDrawable; callers use it only in image mode after
     * the image has loaded.
     */
    private Bitmap getImageBitmap() {
        FastBitmapDrawable bmp = (FastBitmapDrawable) mImageContent.getDrawable();
        return bmp.getBitmap();
    }

}
