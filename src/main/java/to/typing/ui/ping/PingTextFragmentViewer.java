/*
 * Displays a received ping or status as full-screen text, then fades it away character by
 * character and closes the reader. onActivityCreated reads the fragment arguments and styles the
 * background, font, gravity and fade colors, either from a template or from separate extras. It
 * can also fetch and play a song, and then hands off to seeMessage or seeMessageStickersFading.
 * Those build mString and start a C9IMAsyncTask that edits its spans off the UI thread, posts each
 * frame to the UI thread and waits on semaphor. When the fade ends with no button pressed,
 * closePingReader and doneViewing stop playback and back out of the host activity.
 */
package to.typing.ui.ping;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.Status24Manager;
import to.typing.core.ping.PingChat;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.StickerMessage;
import to.typing.ui.status.StatusReaderFragment;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.ui.widgets.C9IMSherlockFragment;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.FakeActionBar;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.C9IMDownloadManagerListener;
import to.typing.util.EmojiUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.PingTemplate;
import to.typing.util.StickersUtils;
import to.typing.util.Utils;

public class PingTextFragmentViewer extends C9IMSherlockFragment implements Status24Manager.Status24ManagerInterfaceListener, StatusReaderFragment {

    /**
     * Argument keys, read by onActivityCreated and getTalkingWithJid. The status id and the text
     * size arrive as strings and are parsed; the background color arrives as a string for
     * Color.parseColor.
     */
    public static final String EXTRA_MESSAGE_BODY = "message_body";
    public static final String EXTRA_IS_FAILEDUPLOAD = "is_failed_upload";
    public static final String EXTRA_IS_MINE = "is_mine";
    public static final String EXTRA_COUNTER = "counter";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_DO_FADE = "do_fade";
    public static final String EXTRA_STATUS_ID = "status_id";
    public static final String EXTRA_IS_SCREENSHOT = "is_screenshot";
    public static final String EXTRA_HAS_NEXT = "see_next";
    public static final String EXTRA_SECOND_HAS_SOUND = "second";
    public static final String EXTRA_TEMPLATE = "template";
    public static final String EXTRA_USEDARKTEXT = "use_dark_text";
    public static final String EXTRA_BGCOLOR = "bg_color";
    public static final String EXTRA_TEXTALIGNMENT = "text_alignment";
    public static final String EXTRA_TEXTFONT = "text_font";
    public static final String EXTRA_TEXTSIZE = "text_size";
    public static final String EXTRA_TALKING_JID = "talking_jid";
    public static final String EXTRA_HAS_EMOJIS = "has_emojis";
    public static final String EXTRA_SONG_ENTRY = "song_entry";
    public static final String EXTRA_STATUS_BAR_HEIGHT = "statusBarHeight";
    public static final String EXTRA_PACKET_ID = "packet_id";
    public static final String EXTRA_STICKER_MESSAGE = "sticker_message";

    protected static final String TAG = "PingTextFragmentViewer";

    private View mView;
    private ScrollView mMainScroller;
    private RelativeLayout mContentHolder;
    private ImageView mMainImageBackground;
    private TextView mText;
    private ImageView mUselessImageView;
    private TextView mReplyTextView;
    private RelativeLayout mReplyView;
    private TextView mSeeNextTextView;
    private RelativeLayout mSeeNextView;
    private FakeActionBar mFakeActionBar;
    /**
     * Set once a drag in the current gesture has been classified, so later ACTION_MOVE events of
     * that gesture are ignored; each ACTION_DOWN clears it.
     */
    protected boolean mIgnoreMove;
    private Activity mSherlockActivity;
    private EmojiUtils mEmojiUtils;
    /**
     * Lets the anonymous listeners hand this fragment to deleteStatus24 as the deletion listener.
     */
    private PingTextFragmentViewer self;

    /**
     * Touch coordinates in the scroller, taken at ACTION_DOWN and at each evaluated ACTION_MOVE;
     * their differences decide between horizontal and vertical drags.
     */
    protected float mInitialX;
    protected float mInitialY;
    protected float mFinalX;
    protected float mFinalY;
    private String mTalkingWithJid;
    private View mButtonHolder;

    /**
     * Sticker drawables keyed by character position. fillArraysStickers fills it from the sticker
     * message, then updatePositionsEmoticons and updatePositions rewrite the keys until they are
     * indexes into ssb.
     */
    private SparseArrayCompat<Drawable> mStickersResized;
    private boolean mHasEmojis;
    private boolean mIsFailedUpload;
    /**
     * Emoticon data keyed by character position; seeMessageStickersFading shifts the keys in
     * several passes so that, at the end, they index into ssb.
     */
    private SparseArrayCompat<EmoticonsStruct> mEmoticons;

    /**
     * Re-checks the chat whenever the cursor registered in onResume reports a change; onChange is
     * delivered through a Handler bound to the looper of the thread that built the fragment.
     */
    ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Cursor c = PingChat.getPingChatCursorByJid(mTalkingWithJid);
            // Only the first row is read, and an empty cursor leaves the see-next control as it
            // is. The cursor is closed either way.
            if (c.moveToFirst()) {
                PingChat pc = PingChat.loadFromCursor(c);
                // Unread messages reveal the control only while it is hidden, and
                // showSeeNextDuringPingFade ignores the call once the fade has finished.
                if (pc.unreadMessageCount > 0 && (getSeeNextView().getVisibility() == View.GONE || getSeeNextView().getVisibility() == View.INVISIBLE)) {
                    showSeeNextDuringPingFade();
                }
            }
            c.close();
        }
    };

    /**
     * Set in the fade's onPostExecute when no button was pressed; from then on, new unread
     * messages no longer reveal the see-next control.
     */
    private boolean mFadeFinished = false;

    private Cursor mCursor;

    /**
     * Confirmation for deleting the status. A yes shows a cancelable progress dialog and starts
     * deleteStatus24 with this fragment as listener, so statusRemoved or statusFailedToRemove
     * later closes that dialog.
     */
    private Utils.YesNoDialogListener yesNoListener = new Utils.YesNoDialogListener() {

        @Override
        public void yesPressed(DialogInterface dialog) {
            ringProgressDialog = new ProgressDialog(mSherlockActivity);
            ringProgressDialog.setMessage(getResources().getString(R.string.deleting));
            ringProgressDialog.setCancelable(true);
            ringProgressDialog.setIndeterminate(true);
            ringProgressDialog.show();
            deleteStatus24(Long.toString(mStatusId), self);
        }

        @Override
        public void noPressed(DialogInterface dialog) {
            dialog.dismiss();
        }

    };

    private boolean mHasNext;
    private long mStatusId;
    ProgressDialog ringProgressDialog;
    private SpannableStringBuilder ssb;
    /**
     * Bound to the delete entry of the menu from createMenuDialog; it asks for confirmation before
     * anything is deleted.
     */
    private View.OnClickListener mDeleteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showAlertDialog();
        }
    };
    /**
     * Set only when the arguments carry EXTRA_STICKER_MESSAGE; a non-null value selects
     * seeMessageStickersFading instead of seeMessage.
     */
    private StickerMessage mStickerMessage = null;
    private boolean mIsMine = false;
    /**
     * Sticker positions in the text before any newline is inserted; updateEmoticonsPositionsBR
     * uses them to shift emoticon keys.
     */
    private ArrayList<Integer> mStickersPositionsBeforeBr;
    /**
     * Set by reply, animateandSeeNext and the back button. While it is set, onPostExecute neither
     * marks the fade finished nor closes the reader.
     */
    private boolean mPressed = false;
    private ImageView mSeeNextImage = null;
    private ImageView mSettings = null;
    /**
     * The fade built in seeMessage or seeMessageStickersFading. cancel(true) interrupts its
     * sleeps, and its loops also check isCancelled.
     */
    private C9IMAsyncTask<Void, Void, Void> mTask = null;
    /**
     * The fade covers a window of INTERVAL + 1 = 9 characters, and ALFASTEP scales alpha from 8 ×
     * 28 = 224 on the newest character down to 0 on the oldest.
     */
    final int INTERVAL = 8;
    final int ALFASTEP = 28;
    /**
     * One span object reused on every frame. setSpan on a span that is already attached moves it,
     * so it covers exactly [0, i - INTERVAL), the characters already faded, with alpha 1.
     */
    final ForegroundColorSpan transparent = new ForegroundColorSpan(Color.argb(1, 0, 0, 0));
    /**
     * alfas[k] has alpha (8 - k) × 28, so alfas[0] is 224 and alfas[8] is 0. It is filled only in
     * the non-template branch of onActivityCreated when EXTRA_USEDARKTEXT is present, in white or
     * black. Each span is reused, so setSpan moves it and it marks a single character per frame.
     */
    ForegroundColorSpan alfas[] = new ForegroundColorSpan[INTERVAL + 1];
    /**
     * The text the fade edits: the background loop changes its spans and the updater pushes it
     * into the TextView.
     */
    private Spannable mString;
    /**
     * Handshake between the fade thread and the UI thread. The thread sets it false before posting
     * a frame and the updater sets it true after setText, so at most one frame is pending.
     */
    private boolean semaphor = true;
    /**
     * Emoticon ImageSpans from seeMessage keyed by their start index; the fade changes their
     * drawable alpha instead of applying a color span.
     */
    private SparseArrayCompat<ImageSpan> emoticonSpans = new SparseArrayCompat<ImageSpan>();
    /**
     * Fade timing in ms: 3000 before the first frame, at least 100 between frames and 200 after
     * the last. A 20-character string takes at least 3000 + 20 × 100 + 200 = 5200 ms, plus the
     * wait for each frame to be drawn.
     */
    final int BEFORE_FADE_WAIT = 3000;
    final int MIDDLE_FADE_WAIT = 100;
    final int AFTER_FADE_WAIT = 200;
	private String mMessage;
	/**
	 * Guards doneViewing so that shutdown and onBackPressed happen once. It also keeps a late song
	 * download from starting playback after the reader has closed.
	 */
	private boolean doneViewing = false;
	private boolean mIsScreenShot = false;
	private boolean mDoFade = false;
	/**
	 * Time in ms when the see-next control appeared during the fade. It stays 0 until then, which
	 * makes closePingReader close at once.
	 */
	private long mSeeNextTimeAppeared = 0L;
    private ITunesSongEntry mSongEntry = null;
    private C9IMMusicMediaPlayer mediaPlayer = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// mView must be set before the lazy getters below, which look up views in it and attach
		// their listeners and texts on first call.
		mView = inflater.inflate(R.layout.fragment_read_text_ping, container, false);
		getMainScroller();
		getSeeNextTextView();
		getReplyTextView();
        ((ReaderActivity) getActivity()).loadPopUp(getTalkingWithJid());
		getFakeActionBar();
		return mView;
	}

    /**
     * Returns 0 in every case, so the minimum text height in onActivityCreated subtracts nothing
     * for the status bar.
     */
    public int getStatusBarHeight() {
        return 0;
    }

    /**
     * Whether the host reports that this status may be shown; with a non-zero status id,
     * markAsSeen waits for this to be true.
     */
    private boolean mStatusMayShow = false;
    
	/**
	 * mSherlockActivity is set first because the style helpers and markAsSeen use it. The message
	 * is shown and the fade started only after alfas and the text styling are in place.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        DisplayMetrics displaymetrics = new DisplayMetrics();
        mSherlockActivity = getActivity();
        mSherlockActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;

        int actionBarHeight = (int) Utils.convertDpToPixel(45, mSherlockActivity.getApplicationContext());
        int statusBarHeight = getStatusBarHeight();
        
        Bundle bundle = getArguments();

        // Called for its side effect: it caches mTalkingWithJid (or "" when absent) before
        // onResume queries the chat with it.
        getTalkingWithJid();
        
		// A sticker message carries its own text; otherwise the plain message string is used.
		if (bundle.containsKey(EXTRA_STICKER_MESSAGE)) {
			mStickerMessage = bundle.getParcelable(EXTRA_STICKER_MESSAGE);
			mMessage = mStickerMessage.getText();
		} else {
			mMessage = bundle.getString(EXTRA_MESSAGE);
		}
        
        if (bundle.containsKey(EXTRA_IS_MINE)) {
        	mIsMine = bundle.getBoolean(EXTRA_IS_MINE);
        }
        if (bundle.containsKey(EXTRA_DO_FADE)) {
        	mDoFade = bundle.getBoolean(EXTRA_DO_FADE);
        }

        if (bundle.containsKey(EXTRA_STATUS_ID)) {
            // Parsed only when present; otherwise mStatusId stays 0 and markAsSeen does not wait
            // for setStatusMayShow. A non-numeric string throws NumberFormatException.
            mStatusId = Long.parseLong(bundle.getString(EXTRA_STATUS_ID));
        }
        mIsScreenShot = bundle.getBoolean(EXTRA_IS_SCREENSHOT, false);
        mIsFailedUpload = bundle.getBoolean(EXTRA_IS_FAILEDUPLOAD, false);
        // Screenshots and failed uploads hide the fake action bar and its back button. They also
        // hide the reply buttons and skip the song download further down.
        if (mIsScreenShot || mIsFailedUpload) {
        	getFakeActionBar().setVisibility(View.GONE);
        } else {
        	getFakeActionBar().setVisibility(View.VISIBLE);        	
        }
        
        // Only the owner's own message shows the settings icon; onClick opens the delete menu from
        // it.
        if (mIsMine) {
        	getSettingsImageView().setVisibility(View.VISIBLE);
        } else {
        	getSettingsImageView().setVisibility(View.GONE);        
        }
		mEmojiUtils = EmojiUtils.getInstance();
        
		if (bundle.containsKey(EXTRA_HAS_NEXT)) {
        	mHasNext = bundle.getBoolean(EXTRA_HAS_NEXT);
        }
        
        if (bundle.containsKey(EXTRA_SECOND_HAS_SOUND)) {
			mHasSound = bundle.getBoolean(EXTRA_SECOND_HAS_SOUND, false);
		}
        
        mHasEmojis = bundle.getBoolean(EXTRA_HAS_EMOJIS, false);
        
        // The see-next control starts visible only when the arguments say there is a next item;
        // the content observer may reveal it later.
        if (mHasNext) {
        	getSeeNextView().setVisibility(View.VISIBLE);
        } else {
        	getSeeNextView().setVisibility(View.GONE);
        }
        
		// EXTRA_SECOND_HAS_SOUND picks the sound variant of the see-next icon.
		Drawable drawableSeeNext = Utils.getDrawableFromTheme(mSherlockActivity, mHasSound ? R.attr.theme_DrawableMediaSeeNextPingsSound : R.attr.theme_DrawableMediaSeeNextPings);
		getSeeNextImageView().setImageDrawable(drawableSeeNext);
        
        // setTextViewMaxPageSize
        int textHeight = (height - actionBarHeight - statusBarHeight);
        
        
        getButtonsHolder().setVisibility(View.VISIBLE);
        getReplyView().setVisibility(View.VISIBLE);
                
        int buttonsHeight = (int) Utils.convertDpToPixel(154, mSherlockActivity.getApplicationContext());
                        
        // The minimum text height is the screen height less 45 dp, the status bar height (0) and
        // 154 dp, with dp converted by Utils.convertDpToPixel. If those give 135 and 462 px on a
        // 1920 px screen, the minimum is 1920 - 135 - 0 - 462 = 1323 px.
        textHeight = textHeight - buttonsHeight;
              
        getTextView().setMinHeight(textHeight);        
        getContentHolder().invalidate();
        getTextView().invalidate();

        
        // begin to instantiate stuff based on ping template.
        
        
        
        if (bundle.containsKey(EXTRA_TEMPLATE)) {

        	String templateName = bundle.getString(EXTRA_TEMPLATE);
        	PingTemplate pt = PingTemplate.getPingTemplateByName(templateName);

            // Template path: the named PingTemplate supplies the background color or image, text
            // color, gravity, font and back-arrow variant. The arrow set on the next lines
            // replaces the one setPingBackground sets for light text.
            if (pt.isIsColor()) {
                setPingBackgroundColor(pt.getBackgroundColorColor(), pt.isUseDarkText());  
            } else {
                setPingBackgroundImage(pt.getBackgroundImage(), pt.isUseDarkText());
            }
            
            getTextView().setTextColor(pt.getFontColorColor());
            getTextView().setGravity(pt.getTextGravity());
            String fontExtra = pt.getFontName();
            setTextFont(fontExtra);
    		Drawable backButtonDrawable = Utils.getDrawableFromTheme(mSherlockActivity, pt.isUseDarkText() ? R.attr.theme_DrawablePingComposerBackButtonDark : R.attr.theme_DrawablePingComposerBackButton);
    		getFakeActionBar().setBackArrow(backButtonDrawable);

        } else {

            // Without a template, dark text is the default. EXTRA_USEDARKTEXT only matters when
            // present, and only then are the fade spans built.
            boolean useDarkText = true;

            if (bundle.containsKey(EXTRA_USEDARKTEXT)) {
                useDarkText = bundle.getBoolean(EXTRA_USEDARKTEXT);
                if (!useDarkText) {
                    getTextView().setTextColor(Color.WHITE);
                    // Alpha is (8 - c) × 28: c = 0 gives 224, c = 4 gives 112 and c = 8 gives 0.
                    for (int c = 0; c <= 8; c++) {
                        alfas[c] = new ForegroundColorSpan(Color.argb((8 - c) * ALFASTEP, 255, 255, 255));
                    }
                } else {
                    for (int c = 0; c <= 8; c++) {
                        alfas[c] = new ForegroundColorSpan(Color.argb((8 - c) * ALFASTEP, 0, 0, 0));
                    }
                }
            }
        
            if (bundle.containsKey(EXTRA_BGCOLOR)) {
                // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
                // IllegalArgumentException on anything it cannot parse.
                int color = Color.parseColor(bundle.getString(EXTRA_BGCOLOR));
                setPingBackgroundColor(color, useDarkText);
            }
        
            if (bundle.containsKey(EXTRA_TEXTALIGNMENT)) {
                String alignment = bundle.getString(EXTRA_TEXTALIGNMENT);
                // "c" centers both ways and "r" aligns right; any other value aligns left. The
                // right and left cases are centered vertically.
                if (alignment.equals("c")) {
                    getTextView().setGravity(Gravity.CENTER);
                } else if (alignment.equals("r")) {
                    getTextView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    getTextView().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
            }


            if (bundle.containsKey(EXTRA_TEXTFONT)) {
                String fontExtra = bundle.getString(EXTRA_TEXTFONT);
                setTextFont(fontExtra);
            }
    		Drawable backButtonDrawable = Utils.getDrawableFromTheme(mSherlockActivity, useDarkText ? R.attr.theme_DrawablePingComposerBackButtonDark : R.attr.theme_DrawablePingComposerBackButton);
    		getFakeActionBar().setBackArrow(backButtonDrawable);
        }
        
        // The string is parsed as a float and applied in scaled pixels, the unit
        // TextView.setTextSize(float) uses.
        if (bundle.containsKey(EXTRA_TEXTSIZE)) {
            String textSize = bundle.getString(EXTRA_TEXTSIZE);
            getTextView().setTextSize(Float.parseFloat(textSize));
        }
        
        if (bundle.containsKey(EXTRA_SONG_ENTRY)) {
        	mSongEntry = bundle.getParcelable(EXTRA_SONG_ENTRY);
        	
        	// The song is fetched only for real viewing. On success it plays from the cached file
        	// unless the reader has already closed; errors and progress are ignored.
        	if (!mIsScreenShot && !mIsFailedUpload) {
	        	C9IMAudioDownloadManager.getInstance_2().download(Uri.parse(mSongEntry.mediaLink), 
	        												   new C9IMDownloadManagerListener() {
	
								@Override
								public void downloadFinishedWithSuccess(Uri uri, File cacheFile, Cloud9Message message) {
									if (!doneViewing) {
										playMusic(cacheFile.getAbsolutePath());
									}
								}
	
								@Override
								public void downloadFinishedWithError(Uri uri, Cloud9Message message) {
								}
	
								@Override
								public void downloadDidHaveProgress(Uri uri, Integer progress, Cloud9Message message) {
								}
	        	
	        	}, null, true);
        	
				// getView() is available here because onCreateView has returned. The song panel is
				// filled without waiting for the download.
				loadMusicData(getView().findViewById(R.id.songDetails),
		        				mSongEntry.artist,
		        				mSongEntry.thumbLink,
		        				mSongEntry.trackName,
		        				mSongEntry.iTunesLink);
        	}
        }
        
        // Both display paths may start the fade, so they run after every style step above.
        if (mStickerMessage != null) {
        	seeMessageStickersFading(mMessage);
        } else {
        	seeMessage(mMessage);
        }
        // Runs last, once mSherlockActivity is set. A setStatusMayShow(true) that arrived before
        // the activity was attached takes effect here.
        markAsSeen();
	}


	
	/**
	 * Mark the status as seen
	 */
	private void markAsSeen() {
		// mSherlockActivity is null before onActivityCreated. With a status id, marking waits for
		// setStatusMayShow(true).
		if (mSherlockActivity != null) {
			if (mStatusMayShow || mStatusId == 0) { // a ping (no status id) is seen once shown
				((ReaderActivity) mSherlockActivity).markAsSeen();
			}
		}
	}



	/**
	 * Shows the song panel. A tap opens iTunesLink with ACTION_VIEW. The artwork loads through
	 * Universal Image Loader, cached in memory and on disk and stretched to the view. The "artist
	 * - track" label chooses its gravity after layout.
	 */
	private void loadMusicData(View v, String artist, String thumbLink, String trackName, final String iTunesLink) {
		v.setVisibility(View.VISIBLE);
		v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesLink));
	            startActivity(browserIntent);						}
		});
		
		ImageView songImage = (ImageView)v.findViewById(R.id.songDetailImage);
		
        DisplayImageOptions displayITunesPhotoOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
            .build();
        
        ImageLoader.getInstance().displayImage(thumbLink, songImage, displayITunesPhotoOptions, ImageUtils.getBasicImageLoadingListener("PingTextFragmentViewer"));
        
        final C9IMTextView songArtistAndTrack = (C9IMTextView)v.findViewById(R.id.songDetailArtistAndTrack);
		songArtistAndTrack.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
	    songArtistAndTrack.setText(artist + " - " + trackName);
	    songArtistAndTrack.setSelected(true);
	    
      	// Check to see if we need to alter the gravity to be left, and activate the marquee effect
	    // Because marquee is not working if we have a gravity to the right (AKA the measuredWidth of the text is not
	    // great enough)
	    
	    TextView tmp = new TextView(songArtistAndTrack.getContext());
	    tmp.setTypeface(songArtistAndTrack.getTypeface());
	    tmp.setTextSize(songArtistAndTrack.getTextSize());
	    tmp.setText(songArtistAndTrack.getText());
	    tmp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

	    // UNSPECIFIED specs let the detached copy measure its text on one line at full width,
	    // giving tw to compare with the laid-out label.
	    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	    tmp.measure(widthMeasureSpec, heightMeasureSpec);

	    // post defers the comparison until the label has been measured; before its first measure
	    // getMeasuredWidth is 0.
	    final int tw = tmp.getMeasuredWidth();
	    // The target view is compared once it has been laid out.
	    songArtistAndTrack.post(new Runnable() {
	    	@Override
	    	public void run() {
	    int vw = songArtistAndTrack.getMeasuredWidth();

	    if (tw <= vw) {
	    	// we need to make the gravity to be right
	    	songArtistAndTrack.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
	    } else {
	    	// we need to make the gravity to be left, and activate the marquee effect
	    	songArtistAndTrack.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
	    }
	    	}
	    });
	    

		C9IMTextView songView = (C9IMTextView)v.findViewById(R.id.songDetailView);
		songView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());        
	}

	@Override
    public void onResume() {
    	super.onResume();
    	mCursor = PingChat.getPingChatCursorByJid(mTalkingWithJid);
		// A new cursor is queried and observed on every resume. onPause releases the one held in
		// mCursor.
		mCursor.registerContentObserver(mObserver);    	
    }
    
    /**
     * onPause closes the cursor and nulls mCursor, so this branch acts only when a cursor is still
     * held.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mCursor != null) {
    		mCursor.unregisterContentObserver(mObserver);
    		mCursor.close();
    	}
    }

    /**
     * Used by the updater on the UI thread; it returns the same Spannable object the fade thread
     * mutates.
     */
    private Spannable getString() {
            return mString;
    }

    private boolean mHasSound;
    
    /**
     * Shows text without stickers. The message, with a break and trailing non-breaking spaces
     * added, goes through emojifyTaggedText and its ImageSpans are indexed by start. A fade is
     * built when mDoFade is set and started only for other people's ordinary messages.
     */
    private void seeMessage(String msg) {
    	// The tail lengthens the string the fade walks. A character at index t reaches alpha 0
    	// only when the loop reaches i = t + 8, so the last eight positions never do.
    	String message = msg + "<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
                    
        mString = new SpannableString(mEmojiUtils.emojifyTaggedText(message));
        
        getTextView().setText(mString, TextView.BufferType.SPANNABLE);
        ImageSpan[] images = mString.getSpans(0, mString.length(), ImageSpan.class);
        for (ImageSpan image: images) {
             int start = mString.getSpanStart(image);
             emoticonSpans.put(start, image);
        }                

        // Created on the UI thread during onActivityCreated, so updater's setText runs there even
        // though the fade loop runs in the background.
        final Handler mHandler = new Handler();
        final Runnable updater = new Runnable() {
                public void run() {
                        getTextView().setText(getString(), TextView.BufferType.SPANNABLE);
                        semaphor = true;
                }
        };
        
		if (mDoFade) {
	        mTask = new C9IMAsyncTask<Void, Void, Void>() {
							@Override
	                        protected Void doInBackground() throws Exception {
	                                try {
	                                    Thread.sleep(BEFORE_FADE_WAIT);
	                                    // On frame i, the character at i gets alpha 224, the eight
	                                    // before it step down to 0, and everything before i - 8 is
	                                    // covered by transparent. Example with i = 10: index 10
	                                    // gets alfas[0], 9 gets alfas[1] and so on down to index 2
	                                    // with alfas[8], while 0 and 1 are transparent.
	                                    for (int i = 0; i < mString.length() && !isCancelled(); i++) {
	                                            int alfaindex = 0;
	                                            int t = i;
	                                            mString.setSpan(transparent, 0, Math.max(0, i - INTERVAL), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	                                            // t stops at i - INTERVAL or at 0, so the first
	                                            // eight frames touch fewer than nine characters.
	                                            while (t >= i - INTERVAL && t >= 0) {

	            									// An emoticon's alpha follows the same scale as
	            									// alfas, (8 - (i - t)) × 28, set on the mutated
	            									// drawable of its ImageSpan.
	            									if (emoticonSpans.get(t) != null) {
	            										((ImageSpan)emoticonSpans.get(t)).getDrawable().mutate().setAlpha((INTERVAL - (i - t)) * ALFASTEP);
	            									} else {
	            										mString.setSpan(alfas[alfaindex], t, t+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	            									}
	            									t--;
	            									alfaindex++;
	                                            }
	                                            // Hands the frame to the UI thread and spins in 5 ms
	                                            // sleeps until the updater has set the text.
	                                            semaphor = false;
	                                            mHandler.post(updater);
	                                            // The fade also stalls while the ReaderActivity
	                                            // reports that it is showing history.
	                                            while (semaphor == false || ((ReaderActivity)mSherlockActivity).getIsShowingHistory()) {
	                                                    Thread.sleep(5);
	                                            }
	                                            Thread.sleep(MIDDLE_FADE_WAIT);
	                                    }
	                                    // An interrupt from cancel(true) lands in one of these
	                                    // sleeps and ends doInBackground quietly; other exceptions
	                                    // are logged.
	                                    Thread.sleep(AFTER_FADE_WAIT);
	                                } catch (InterruptedException e) {
	                                		
	                                } catch (Exception e) {
	                                	Log.e(TAG, "Error in ping text fade", e);
									}
	                               
	                                return null;
	                        }


	                        @Override
	                        protected void onPostExecute(Exception exception,
	                        		Void result) {
	                        	// The reader closes by itself only when no button was pressed and
	                        	// the task was not cancelled; closePingReader may still delay it.
	                        	if (!mPressed) {
		                        	Log.d("PINGTEXT","Post Execute");
		                        	mFadeFinished = true;
		                        	if (!isCancelled() && mSherlockActivity != null) {
		                        		closePingReader();
		                        	}
	                        	}

	                        };
	        };
		}
        // The owner's own message, a screenshot or a failed upload shows no buttons and never
        // starts the fade, so nothing closes the reader automatically.
        if (mIsMine || mIsScreenShot || mIsFailedUpload) {
        	getButtonsHolder().setVisibility(View.GONE);	
        } else {
    		if (mDoFade && mTask != null) {
    			mTask.start();
    		}
        	getButtonsHolder().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows a sticker message. Sticker and emoticon positions are found in the raw text and then
     * shifted step by step to match ssb, where each sticker sits on its own centered line. The
     * fade then runs over ssb, using color spans for text and drawable alpha for stickers and
     * emoticons.
     */
    private void seeMessageStickersFading(String msg) {
    	getTextView().setTag(msg);
		mStickersPositionsBeforeBr = new ArrayList<Integer>();
		
		//fill the vector only with the stickers needed
		fillArraysStickers();
		
	
		SparseArrayCompat<EmoticonsStruct> emoticonsAux;
		
		if (mHasEmojis) { 
			
			mEmoticons = new SparseArrayCompat<EmoticonsStruct>();
		
			//Fill Arrays Emoticons
			//Get the arrays emoticons
			Spannable aux = new SpannableString(msg);
			// All three lists come from the same Spannable. The loop reads positions and lengths
			// at even indexes m = 0, 2, 4… and names at m / 2, so it expects two entries per
			// emoticon in the first two lists and one in the third.
			ArrayList<Integer> mPositionsEmoticons = mEmojiUtils.emotifySpannablePosition(aux);
			ArrayList<Integer> mLengthEmoticons = mEmojiUtils.emotifySpannableLength(aux);
			ArrayList<String> mNameEmoticons = mEmojiUtils.emotifySpannableName(aux);
	
			int index = 0;
			// Add eoticons to the list
			for (int m = 0; m < mPositionsEmoticons.size(); m+=2, index++) {
				EmoticonsStruct emoStruct = new EmoticonsStruct();
				emoStruct.emoticonLength = mLengthEmoticons.get(m);
				emoStruct.emoticonName = mNameEmoticons.get(index);
				
				mEmoticons.put(mPositionsEmoticons.get(m), emoStruct);
			}
			
			
			
			// Update the positions of the emoticons
			
			if (mEmoticons.size() > 1) {
				
				// Each emoticon after the first moves down by a sum over all earlier emoticons:
				// length + 12, or length + 11 when the earlier name's hex value is above 65532.
				// Keys are ascending, so the subPos <= pos test holds for every earlier one.
				// Example: emoticons at 5 (length 4, value at most 65532) and 40 end at 5 and 40 -
				// 16 = 24.
				emoticonsAux = new SparseArrayCompat<EmoticonsStruct>();
				
				//First emoticon remains the same
				int key = mEmoticons.keyAt(0);
				emoticonsAux.put(key, mEmoticons.get(key));
				
				for (int i=1;i<mEmoticons.size();i++) {
					int sum = 0;
					int pos = mEmoticons.keyAt(i);
					EmoticonsStruct emoStrMain = mEmoticons.get(pos);
					for (int k=0;k<i;k++) {
						int subPos = mEmoticons.keyAt(k);
						// Check for name validation
						if (subPos <= pos) {
							
							EmoticonsStruct emoStrSub = mEmoticons.get(subPos);
							
							String name = emoStrSub.emoticonName;							
							// m <= 1 exactly when the name's hex value is at most 65532; a name
							// that is not valid hex throws NumberFormatException.
							double m = (Integer.parseInt(name, 16)/65532.00);
							if (m <= 1) {
								sum += emoStrSub.emoticonLength+13-1;
							} else if (m > 1){
								sum += emoStrSub.emoticonLength+13-2;
							}
						}
					}
					emoticonsAux.put(pos - sum, emoStrMain);
				}
				mEmoticons.clear();
				mEmoticons = emoticonsAux.clone();
				emoticonsAux.clear();
			}
		}
			

		if (mHasEmojis) {
			
			// Sticker keys move first, compared against the emoticon keys as they stand; then the
			// emoticon keys get their own shift.
			updatePositionsEmoticons();
			
			emoticonsAux = new SparseArrayCompat<EmoticonsStruct>();
			int key = mEmoticons.keyAt(0);
			emoticonsAux.put(key, mEmoticons.get(key));
			
			// Each emoticon key drops by one for every earlier emoticon whose hex value is above
			// 65532. Example: emoticons at 3 (value above 65532) and 10 end at 3 and 9.
			if (mEmoticons.size() > 1){
				for (int i=1;i<mEmoticons.size();i++){
					int sum = 0;
					int ki = mEmoticons.keyAt(i); 
					EmoticonsStruct emoStructMain = mEmoticons.get(ki);
					for (int j=0;j<i;j++){
						int kj = mEmoticons.keyAt(j);
						EmoticonsStruct emoStruct = mEmoticons.get(kj);
						String name = emoStruct.emoticonName;							
						double m = (Integer.parseInt(name, 16)/65532.00);
						
						if(m <= 1){ 
							
						} else if(m > 1){
							sum += 1;
						}	
					}
					emoticonsAux.put(ki - sum, emoStructMain);
				}
			}
			mEmoticons.clear();
			mEmoticons = emoticonsAux.clone();
			emoticonsAux.clear();
		}
		
		//Update the text with the <br>
		Spannable word;
		String auxMessage = new String(msg);
		// With emojis, a "<br/>" and non-breaking-space tail is added, newlines become "<br/>" and
		// the result goes through emojifyTaggedText. Without emojis, a newline and spaces are
		// appended and no markup is processed.
		if (mHasEmojis) {
			auxMessage = auxMessage.concat("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
			word = new SpannableString(mEmojiUtils.emojifyTaggedText(auxMessage.replace("\n", "<br/>")));
		}
		else {
			auxMessage = auxMessage.concat("\n                 ");
            word = new SpannableString(auxMessage);	    
        }
		
		//Update the text with the <br> before and after the stickers
		int l = 0; //length auxiliar
		// lastSticker is where the next unsent slice of word starts. l is where the text after the
		// last sticker starts; it stays 0 with no stickers, so the whole word is appended later.
		int lastSticker = 0; //index of last sticker to append only the text needed	    
	    ssb = new SpannableStringBuilder();
	    boolean isFirstTime = true;
	    // Each sticker character gets its own line: the text before it and a newline, then the
	    // sticker and a newline. Example: word "ab#cd" with a sticker at 2 becomes "ab\n#\ncd",
	    // which moves the sticker to index 3.
	    for (int k=0;k<mStickersResized.size();k++){
			int position = mStickersResized.keyAt(k);
			
			mStickersPositionsBeforeBr.add(position);
			
			// Keys are ascending and distinct, so only the first iteration can find a sticker at
			// 0, and that sticker gets no leading newline.
			if (mStickersResized.keyAt(0) == 0 && isFirstTime) {
				isFirstTime = false;
			} else {
				ssb.append(word, lastSticker, position);
				ssb.append("\n");
				// lastSticker is left unchanged when the sticker is the last character of word.
				lastSticker = position+1<word.length()?position+1:lastSticker;
			}
			
			ssb.append(word.charAt(position)); ssb.append("\n"); 
			lastSticker = position+1<word.length()?position+1:lastSticker;
			l = position+1;
	    } 		
		
		//Update positions
		updatePositions();
		
		// updatePositions has just turned the sticker keys into ssb indexes. The emoticon keys are
		// now moved past the newlines added around earlier stickers, using the positions recorded
		// before the breaks.
		if (mHasEmojis) {
			//Update positions before BR
			updateEmoticonsPositionsBR();
		}
        
        
		//Finished and then updates the string
        ssb.append(word, l, word.length());
        
        // Put the stickers as centered images in the text
        final SparseArrayCompat<Drawable> drawablesStickers = new SparseArrayCompat<Drawable>();
        // Each sticker character gets a baseline ImageSpan and a centered AlignmentSpan at its ssb
        // index, and drawablesStickers remembers the drawable for the fade.
        for (int k = 0; k < mStickersResized.size(); k++) {
        	int position = mStickersResized.keyAt(k);
        	Drawable sticker = mStickersResized.get(position);
        	ImageSpan span = new ImageSpan(sticker, ImageSpan.ALIGN_BASELINE);
        	getUselessImageView().setImageDrawable(sticker);
        	ssb.setSpan(span, position, position+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	ssb.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), position, position+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        	getTextView().setText(ssb, TextView.BufferType.SPANNABLE);
        	drawablesStickers.put(position, mStickersResized.get(position));
        }
               
        // Emoticon drawables are taken from the message as received, the same text the emoticon
        // keys were first built from.
        word = new SpannableString(msg);
        ArrayList<Drawable> emoticonsAux1 = new ArrayList<Drawable>();		
		
		emoticonsAux1 = mEmojiUtils.emotifySpannableDrawables(word);
									
	    final SparseArrayCompat<Drawable> drawablesEmoticons = new SparseArrayCompat<Drawable>();
	    
		if (mHasEmojis){
			for (int index = 0; index < mEmoticons.size(); index++) {

				int positionKey = mEmoticons.keyAt(index);
		
				EmoticonsStruct emoStr = mEmoticons.get(positionKey);
				// The drawables from emotifySpannableDrawables are matched to mEmoticons by index in key
				// order. That list must have at least as many entries as mEmoticons.
				emoStr.emoticonDrawable = emoticonsAux1.get(index);
				// mutate() gives the drawable its own state, so the fade's alpha changes stay on
				// this drawable instead of reaching others that share its constant state.
				drawablesEmoticons.put(positionKey, emoStr.emoticonDrawable.mutate());
			}
		}
		
		final Handler mHandler = new Handler();
        final Runnable updater = new Runnable() {
                public void run() {
                        getTextView().setText(getString(), TextView.BufferType.SPANNABLE);
                        semaphor = true;
                }
        };
        
        // From here the fade edits ssb itself through mString, and the updater reads it through
        // getString.
        mString = ssb;
        
        if (mDoFade) {
        mTask = new C9IMAsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground() throws Exception {
                                try {
                                        Thread.sleep(BEFORE_FADE_WAIT);
                                        for (int i = 0; i < mString.length() && !isCancelled(); i++) {
                                        	
                                                int alfaindex = 0;
                                                int t = i;
                                                // Same window as in seeMessage: transparent covers
                                                // everything before i - 8 and alfas color the nine
                                                // newest plain characters. Emoticons and stickers
                                                // change drawable alpha instead and get a fresh
                                                // ImageSpan on every frame.
                                                mString.setSpan(transparent, 0, Math.max(0, i - INTERVAL), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                while (t >= i - INTERVAL && t >= 0) {
                                                	
                                                	if (drawablesEmoticons.get(t) != null) {
                                                		// Emoticon
                                                		Drawable d = drawablesEmoticons.get(t);
                                                		d.setAlpha((INTERVAL - (i - t)) * ALFASTEP);
    													ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
   
    													mString.setSpan(span, t, t+1,  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                		
                                                	} else if (drawablesStickers.get(t) != null) {
	                                                	//sticker
                                                		final Drawable d = drawablesStickers.get(t);
	                                                	// Stickers follow the same alpha scale. The last
	                                                	// frame that touches one, at i = t + 8, sets its
	                                                	// alpha to 0, and later frames leave it there.
	                                                	d.setAlpha((INTERVAL - (i - t)) * ALFASTEP);
       													ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
       													
 														// Views may only be touched on the UI thread, so the
 														// drawable reaches uselessImageView through
 														// runOnUiThread.
 														getActivity().runOnUiThread(new Runnable() {
															
															@Override
															public void run() {
    															getUselessImageView().setImageDrawable(d);
															}
														});													
	                                                	mString.setSpan(span, t, t+1,  Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
	                                                	mString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), t, t+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                	} else {
                                                		mString.setSpan(alfas[alfaindex], t, t+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                                                	}
													t--;
													alfaindex++;
                                                }

                                                semaphor = false;
                                                mHandler.post(updater);
                                                // Same handshake and history pause as in seeMessage.
                                                while (semaphor == false || ((ReaderActivity)mSherlockActivity).getIsShowingHistory()) {
                                                        Thread.sleep(5);
                                                }
                                                Thread.sleep(MIDDLE_FADE_WAIT);
                                        }
                                        Thread.sleep(AFTER_FADE_WAIT);
                                } catch (InterruptedException e) {

                                } catch (Exception e) {
                                	Log.e(TAG, "Error in ping sticker fade", e);
                                }
                               
                                return null;
                        }


                        @Override
                        protected void onPostExecute(Exception exception,
                                        Void result) {
                        	if (!mPressed) {
	                        	mFadeFinished = true;

	                        	Log.d("PINGTEXT","Post Execute");
	                        	if (!isCancelled()) {
	                        		closePingReader();
	                        	}
                        	}
    
                        };
                        
        	};
		}
        if (mIsMine || mIsScreenShot || mIsFailedUpload) {
        	getButtonsHolder().setVisibility(View.GONE);	
        } else {
    		if (mDoFade && mTask != null) {
    			mTask.start();
    		}
        	getButtonsHolder().setVisibility(View.VISIBLE);
        }

  }

	/**
	 * Moves each emoticon key past the newlines inserted around earlier stickers: +1 for a sticker
	 * at 0, which only gets a trailing newline, and +2 for any other earlier sticker. Example: in
	 * "ab#cd" with a sticker at 2, "d" moves from 4 to 6 in "ab\n#\ncd".
	 */
	private void updateEmoticonsPositionsBR() {
		
		SparseArrayCompat<EmoticonsStruct> myEmoticonsAux = new SparseArrayCompat<EmoticonsStruct>();
		
		for (int i=0;i<mEmoticons.size();i++){
			int count = 0;
			int posEmoticon = mEmoticons.keyAt(i);
			for (int k=0;k<mStickersPositionsBeforeBr.size();k++){
				int posSticker = mStickersPositionsBeforeBr.get(k);
				if (posSticker < posEmoticon && posSticker == 0){
					count += 1;
				} else if(posSticker < posEmoticon){
					count += 2;
				}
			}
			myEmoticonsAux.put(posEmoticon+count,mEmoticons.get(posEmoticon));
		}
		
		mEmoticons.clear();
		mEmoticons = myEmoticonsAux.clone();
		myEmoticonsAux.clear();
	}

    /**
     * Fill array with the just stickers needed
     */
    public void fillArraysStickers(){
    	// Rebuilt on each call. A sticker that fails to load is logged and skipped, and two
    	// entries at the same position keep the later one.
    	mStickersResized = new SparseArrayCompat<Drawable>();
        int size = mStickerMessage.getListSize();

        for (int i = 0 ; i < size; i++) {
                try {
                        Drawable d = mEmojiUtils.getEmojiDrawable2Ping(mStickerMessage.getName(i));
                        // The drawable is found by sticker name and resized by StickersUtils with
                        // 224 and 182 as the size arguments.
                        mStickersResized.put(mStickerMessage.getPosition(i), StickersUtils.getInstance().getDrawableSize(d, 224, 182));
                } catch (Exception e) {
                	Log.e(TAG, "Error loading a sticker", e);
                }
        }
    }
    
	/**
	 * Moves each sticker key down by one for every emoticon before it whose hex name value is
	 * above 65532. Example: a sticker at 12 after emoticons at 3 (above 65532) and 7 (not above)
	 * moves to 11.
	 */
	public void updatePositionsEmoticons(){
		//Get the number of positions should be decreased
		SparseArrayCompat<Drawable> stickersResizedAux = new SparseArrayCompat<Drawable>();
		 
		for (int j =0;j<mStickersResized.size();j++){
			int sum = 0;
			
			int positionSticker = mStickersResized.keyAt(j);
			Drawable d = mStickersResized.get(positionSticker);
			
			if(mEmoticons != null && mEmoticons.size() > 0) {
				for (int k =0;k<mEmoticons.size();k++) {
					int positionEmoticon = mEmoticons.keyAt(k);
					if(positionEmoticon < positionSticker) { 
	
						EmoticonsStruct emoStr = mEmoticons.get(positionEmoticon);
						int i = Integer.parseInt(emoStr.emoticonName,16);
						double s = (i/65532.00);
						
						if (s <= 1){
						} else if(s > 1){
							sum += 1;
						}	
					}
				}
			}
			stickersResizedAux.put(positionSticker-sum, d);
		}  

		mStickersResized.clear();
		mStickersResized = stickersResizedAux.clone();
		stickersResizedAux.clear();
	}
    
	/**
	 * Turns word positions into ssb indexes. When the first sticker is at 0, the sticker at index
	 * i gains 2i; otherwise each gains 2i + 1, counting the newline before the first sticker.
	 * Example: stickers at 2 and 5 of "ab#cd#e" become 3 and 8 in "ab\n#\ncd\n#\ne".
	 */
	public void updatePositions(){
        //Update the array of stickers to have the reel positions
		boolean decrease1 = true; //Decrease 1 or 2 positions
        
        SparseArrayCompat<Drawable> myStickersAux = new SparseArrayCompat<Drawable>();
        
        if (mStickersResized != null) {
        	if (mStickersResized.size() > 0){
        		
        		int position = mStickersResized.keyAt(0);
			
        		Drawable firstSticker = mStickersResized.get(position);
        		
        		if(position == 0){
        			decrease1 = true;
        			myStickersAux.put(position, firstSticker);
        		}else{
        			decrease1 = false;
        			myStickersAux.put(position+1, firstSticker);
        		}
        	}
	
	        if (mStickersResized.size() >= 2){
	        	for (int i=1;i<mStickersResized.size();i++){
	        		int position = mStickersResized.keyAt(i);
	        		Drawable firstSticker = mStickersResized.get(position);
	        		if(decrease1){
	        			position = position+(i*2);
	        			myStickersAux.put(position, firstSticker);
	        		}else{
	        			position = position+(i*2)+1;
	        			myStickersAux.put(position, firstSticker);
	        		}
	        	}
	        }
	        
	        
	        mStickersResized.clear();
        
        }
        // With a null map the result is an empty map, so this call never leaves mStickersResized
        // null.
        mStickersResized = myStickersAux.clone();
        myStickersAux.clear();
	}

	
	/**
	 * Deletes off the UI thread with params [statusId, listener]. The outcome reaches the listener
	 * through statusRemoved or statusFailedToRemove, not through onPostExecute.
	 */
	public void deleteStatus24(final String statusId, PingTextFragmentViewer textViewer) {
    	C9IMAsyncTask<Object, Void, Void> sendTask = new C9IMAsyncTask<Object, Void, Void>() {
    		

			@Override
            protected Void doInBackground() throws Exception {
                   String idStatus = (String) getParams() [0];
                   Status24Manager.getInstance().deleteStatus24(idStatus, (PingTextFragmentViewer) getParams()[1], null);
                   return null;
            }

            @Override
            protected void onPostExecute(Exception exception, Void result) {
            	
            }


        };
        sendTask.setTaskName("DeleteStatus24");
        sendTask.start(statusId, textViewer);
    }

	/**
	 * Closes the progress dialog opened in yesPressed, shows a notice and finishes the host
	 * activity. The failure callback below does the same with another message.
	 */
	@Override
	public void statusRemoved(String statusId, String path) {
        ringProgressDialog.dismiss();

		Utils.simpleNotification(mSherlockActivity, R.string.success_remove);
		mSherlockActivity.finish();
	}

	@Override
	public void statusFailedToRemove(String statusId, String path) {
        ringProgressDialog.dismiss();

		Utils.simpleNotification(mSherlockActivity, R.string.failed_remove);
		mSherlockActivity.finish();
	}
	
	/**
	 * Two items but one listener: the delete listener at index 0 matches the first item, and the
	 * second item's handling is left to Utils.genericMenuCreation.
	 */
	public void createMenuDialog() {
		
		ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
		Resources res = getResources();
		ArrayList<String> items = new ArrayList<String>();
		
		items.add(res.getString(R.string.delete));
		mListeners.add(mDeleteClickListener);
		items.add(res.getString(R.string.cancel));
        CharSequence[] itemsNames = items.toArray(new
                CharSequence[items.size()]);

        Utils.genericMenuCreation(mSherlockActivity, itemsNames, mListeners);
	}
	/**
	 * Deletion only starts from yesNoListener's yesPressed.
	 */
	private void showAlertDialog() {
		Utils.addYesNoCustomTitleDialog(mSherlockActivity, getResources().getString(R.string.delete_confirmation), R.layout.alert_dialog_builder_title, yesNoListener); 
    }

	/**
	 * The scroller and the text are made transparent so the color shows from the background image
	 * view behind them; light text also swaps in the light back arrow.
	 */
	private void setPingBackgroundColor(int colorBack, boolean useDarkText) {
    	getMainScroller().setBackgroundColor(Color.TRANSPARENT);
    	getTextView().setBackgroundColor(Color.TRANSPARENT);
        getMainImageBackground().setBackgroundColor(colorBack);	
        if (!useDarkText) {
        	updateLayoutWithoutDarkText();
        }
    }
	/**
	 * backImage is a drawable resource id, loaded from the activity's resources.
	 */
	private void setPingBackgroundImage(int backImage, boolean useDarkText) {
    	getMainScroller().setBackgroundColor(Color.TRANSPARENT);
    	Drawable drawable = mSherlockActivity.getResources().getDrawable(backImage);
        getMainImageBackground().setBackgroundDrawable(drawable);
    	getTextView().setBackgroundColor(Color.TRANSPARENT);
        if (!useDarkText) {
        	updateLayoutWithoutDarkText();
        }
	}
	
	private void updateLayoutWithoutDarkText() {
		Drawable backButtonDrawable = Utils.getDrawableFromTheme(mSherlockActivity, R.attr.theme_DrawablePingComposerBackButton);
		getFakeActionBar().setBackArrow(backButtonDrawable);   
		
	}

	/**
	 * Looks in Config.PING_FONTS for a file whose part before the first dot equals fontName and
	 * loads it from the fonts asset folder. With no match, fontName itself is tried as the file
	 * name. Example: "abc" matches "abc.ttf" and loads "fonts/abc.ttf". A load failure is logged
	 * and the current typeface stays.
	 */
	private void setTextFont(String fontName) {
        AssetManager am = mSherlockActivity.getAssets();
        Typeface themeFont = null;
        try {
	        for (int i=0;i<Config.PING_FONTS.size();i++) {
	        	String font = Config.PING_FONTS.get(i);
				String pref = font.split("\\.")[0];
				if (pref != null && pref.equals(fontName)) {
					themeFont = Typeface.createFromAsset(am, "fonts/" + font);
					break;
				}
			}
			
			if (themeFont == null) {
				themeFont = Typeface.createFromAsset(am, "fonts/" + fontName);
			}
        } catch (Exception e) {
        	Log.e(TAG, "Error getting font on color pings ",e);
        }
        if (themeFont != null) {
        	getTextView().setTypeface(themeFont);
        }
	}

	/**
	 * Ignored once the fade has finished. Otherwise records when the control appeared, for
	 * closePingReader, and animates it in through a LayoutTransition on the buttons holder.
	 */
	private void showSeeNextDuringPingFade() {
		if (!mFadeFinished) {
			mSeeNextTimeAppeared = new Date().getTime();
			((ViewGroup) getButtonsHolder()).setLayoutTransition(new LayoutTransition());
			getSeeNextView().setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keeps the see-next control on screen for at least 2000 ms before closing. Example: shown 500
	 * ms ago gives a delayed close after 1500 ms; never shown (time 0) gives an immediate close.
	 */
	private void closePingReader() {
		long currentTime = new Date().getTime();
		long differenceInMilliseconds = (currentTime - mSeeNextTimeAppeared);
		if (differenceInMilliseconds > 2000) {
			doneViewing();
		} else { 
			long timeToWait = 2000 - differenceInMilliseconds;

		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
					doneViewing();   	        	
		        }
		    }, timeToWait);
		}
	}

	/**
	 * Synchronized and guarded by the flag, so the immediate path, the delayed path and repeated
	 * calls close only once. The host is cast to ReadPingActivity here.
	 */
	private synchronized void doneViewing() {
		if (!doneViewing) {
			doneViewing = true;
			shutdownMediaPlayer();
	        ((ReadPingActivity)mSherlockActivity).onBackPressed();
		}
	}
	
	/**
	 * Reads the chat id from the arguments on the first call and caches it; a missing key yields
	 * "".
	 */
	private String getTalkingWithJid() {
        Bundle bundle = getArguments();

		if (mTalkingWithJid == null) {
        	if (bundle.containsKey(EXTRA_TALKING_JID)) {
        		mTalkingWithJid = bundle.getString(EXTRA_TALKING_JID);
        	} else {
        		mTalkingWithJid = "";
        	}
        }   
		return mTalkingWithJid;	
	}

	/**
	 * Cancels the fade at most once and blocks its automatic close; later calls do nothing.
	 */
	@Override
	public void animateandSeeNext() {
		if (!mPressed) {
			if (mTask != null) {
				mTask.cancel(true);
			}
			mPressed = true;
		}
	}

	/**
	 * Unlike animateandSeeNext, this cancels and sets the flag on every call.
	 */
	@Override
	public void reply() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		mPressed = true;
	}

	/**
	 * The touch listener only watches drags and returns false except in one case, so the
	 * ScrollView still scrolls.
	 */
	private ScrollView getMainScroller() {
		if (mMainScroller == null) {
			mMainScroller = (ScrollView)mView.findViewById(R.id.mainScroller);
			mMainScroller.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean valueToReturn = false;
	                if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mInitialX = event.getX();
						mInitialY = event.getY();
						mIgnoreMove = false;
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
					} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
						if (!mIgnoreMove) {
							mFinalX = event.getX();
							mFinalY = event.getY();
							float diffY = mFinalY - mInitialY;
							float diffX = mFinalX - mInitialX;
							// Horizontal drags beyond 100 px only end evaluation of the gesture;
							// no other action follows in either direction.
							if (Math.abs(diffX) > Math.abs(diffY)) {
								
								if (Math.abs(diffX) > 100.0F) {
									if (diffX > 0) {
										mIgnoreMove = true;
									} else {
										mIgnoreMove = true;
									}
								}
							} else {
								// A vertical drag beyond 30 px ends evaluation. Dragging down
								// while scrolled to the top also calls downMovement on the
								// ReaderActivity and consumes the event. Example: DOWN at y 200
								// and MOVE at y 240 with x changed by 10 gives diffY 40, which
								// triggers it.
								if (Math.abs(diffY) > 30.0F) {
								    if (diffY > 0) {	
								    	if (mMainScroller.getScrollY() == 0) {
								    		((ReaderActivity)mSherlockActivity).downMovement();
								    		valueToReturn = true;
								    	}
									    mIgnoreMove = true;
								    } else {
								    	mIgnoreMove = true;
								    }
								}
							}
						}
					}
					return valueToReturn;
				}
			});
		}
		return mMainScroller;
	}
	
	private RelativeLayout getContentHolder() {
		if (mContentHolder == null) {
			mContentHolder = (RelativeLayout)mView.findViewById(R.id.content_holder);
		}
		return mContentHolder;
	}
	
	private ImageView getMainImageBackground() {
		if (mMainImageBackground == null) {
			mMainImageBackground = (ImageView)mView.findViewById(R.id.background_image);
		}
		return mMainImageBackground;
	}
	
	private View getButtonsHolder() {
		if (mButtonHolder == null) {
			mButtonHolder = mView.findViewById(R.id.button_holder);
		}
		return mButtonHolder;
	}
	
	private RelativeLayout getSeeNextView() {
		if (mSeeNextView == null) {
			mSeeNextView = (RelativeLayout)mView.findViewById(R.id.see_next_button);
		}
		return mSeeNextView;
	}
	
	private TextView getSeeNextTextView() {
		if (mSeeNextTextView == null) {
			mSeeNextTextView = (TextView)mView.findViewById(R.id.ping_see_next_text);
			mSeeNextTextView.setText(getResources().getString(R.string.see_next_text));
		}
		return mSeeNextTextView;
	}
	
	private ImageView getSeeNextImageView() {
		if (mSeeNextImage  == null) {
			mSeeNextImage = (ImageView)mView.findViewById(R.id.ping_see_next_image);
		}
		return mSeeNextImage;
	}
	
	private TextView getReplyTextView() {
		if (mReplyTextView == null) {
			mReplyTextView = (TextView)mView.findViewById(R.id.ping_reply_text);
			mReplyTextView.setText(getResources().getString(R.string.reply_text));
		}
		return mReplyTextView;
	}
	
	private TextView getTextView() {
		if (mText == null) {
			mText = (C9IMTextView)mView.findViewById(R.id.ping_text);
		}
		return mText;
	}
	
	private ImageView getUselessImageView() {
		if (mUselessImageView == null) {
			mUselessImageView = (ImageView)mView.findViewById(R.id.uselessImageView);
		}
		return mUselessImageView;
	}
	
	private RelativeLayout getReplyView() {
		if (mReplyView == null) {
			mReplyView = (RelativeLayout)mView.findViewById(R.id.ping_reply_button);
		}
		return mReplyView;
	}

	private ImageView getSettingsImageView() {
		if (mSettings == null) {
			mSettings = (ImageView)mView.findViewById(R.id.settings);
		}
		return mSettings;
	}
	
	/**
	 * The first call hides the icon and wires the back button.
	 */
	private FakeActionBar getFakeActionBar() {
		if (mFakeActionBar == null) {
			mFakeActionBar = (FakeActionBar) mView.findViewById(R.id.fakeActionBar);
			mFakeActionBar.hideIcon();
			final View backButton = mFakeActionBar.getBackButton();
			// The listener drives the pressed state itself and returns true, consuming every
			// event. On ACTION_UP it cancels and drops the fade, sets mPressed so onPostExecute
			// cannot close the reader, and finishes the activity.
			backButton.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						backButton.setPressed(true);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						backButton.setPressed(false);
						if (mTask != null) {
							mTask.cancel(true);
							mTask = null;
						}
						mPressed = true;
						if( mSherlockActivity != null) {
							mSherlockActivity.finish();
						}
					}
					return true;
				}
				
			});
		}
		return mFakeActionBar;
	}

	/**
	 * The settings icon opens the delete menu; other ids are ignored.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.settings:
			createMenuDialog();
			break;
		default:
			break;
		}

	}
	
	/**
	 * Replaces any previous player, prepares the file synchronously with prepare() and shuts the
	 * player down on completion. Exceptions are only logged.
	 */
	public void playMusic(String path) {
		try {
			shutdownMediaPlayer();
			mediaPlayer = new C9IMMusicMediaPlayer();
	        mediaPlayer.setDataSource(path);
	        mediaPlayer.prepare();
	        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	        		
					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.start();
					}
	        		
	        });
	        
	        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	        	
				@Override
				public void onCompletion(MediaPlayer mp) {
					shutdownMediaPlayer();
				}
	        });
		} catch (Exception e) {
			Log.e(TAG, "error playing music", e);
		}
	}
	/**
	 * Stops and releases the media player.
	 */
	public void shutdownMediaPlayer() {
		// Does nothing when there is no player and leaves mediaPlayer null, which lets playMusic,
		// doneViewing, onPause, onStop and the completion listener all call it.
		if (mediaPlayer != null)  {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	/**
	 * Stops the music and releases the observer and cursor taken in onResume; nulling mCursor
	 * keeps onDestroy from closing it again.
	 */
	@Override
	public void onPause() {
		shutdownMediaPlayer();
		if (mCursor != null) {
			mCursor.unregisterContentObserver(mObserver);
			mCursor.close();
			mCursor = null;
		}
		super.onPause();
	}
	
	/**
	 * Playback that started after onPause, for example from a late download callback, is stopped
	 * here as well.
	 */
	@Override
	public void onStop() {
		shutdownMediaPlayer();
		super.onStop();
		
	}

	/**
	 * Acts only on a change, and turning it on calls markAsSeen, which marks only once the
	 * activity is attached. If that has not happened yet, the final markAsSeen in
	 * onActivityCreated applies it.
	 */
	@Override
	public void setStatusMayShow(boolean mayShow) {
		if (mayShow != mStatusMayShow) {
			mStatusMayShow = mayShow;
			if (mayShow) {
				markAsSeen();
			}
		}
	}
	
	/**
	 * Per-emoticon data in mEmoticons. The name is a hex string whose value chooses position
	 * offsets, the length feeds the first key shift, and the drawable is filled last for the fade.
	 */
	private class EmoticonsStruct {
		public Drawable emoticonDrawable;
		public String emoticonName;
		public int emoticonLength;
	}
}
