/*
 * Runs the image composer screen. It shows a camera, gallery, web or memory image through a GPU
 * filter, lets the user add styled text with a SuperTextView, pick a template (filter plus text
 * style), a display timeout and a song, and then sends the result as a ping, posts it as a status,
 * saves it to the gallery or adds it to memories. An image enters through onActivityResult,
 * setOutsideImage or setImage. setImage stores the bitmap in mBitmap and mCurrentBitmapSetted and
 * can start a background pre-upload, which sendMessageTask later reuses. mType chooses the send
 * path: BING images are re-sent as copies of the picked message, MEMORIES images reuse their
 * remote URL, and all others are rendered to a temp JPEG and uploaded. onCreateView must run
 * before most methods, because they use the views it binds; the static myInstance lets background
 * code reach the live fragment.
 */
package to.typing.ui.ping;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.PingChatContract;
import to.typing.core.UploadMessageDataTask;
import to.typing.core.UploadStatus24DataTask;
import to.typing.core.geo.GeolocationManager;
import to.typing.core.ping.PingChat;
import to.typing.core.status24.Status24;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.BingMessage;
import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.core.widgets.GalleryMessage;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.core.widgets.ListeneableUploadableMessage;
import to.typing.core.widgets.UploadableMessage;
import to.typing.core.widgets.WidgetManager;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.cloud.images.CloudImagesActivity;
import to.typing.ui.ping.musicVideo.MusicVideoActivity;
import to.typing.ui.widgets.C9IMMediaPlayer;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.ui.widgets.EFStrokeTextView;
import to.typing.ui.widgets.EcoGallery;
import to.typing.ui.widgets.EcoGalleryAdapterView;
import to.typing.ui.widgets.MuFragment;
import to.typing.ui.widgets.MuSharingFragmentActivity;
import to.typing.ui.widgets.SuperTextViewParentInterface;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMContestManager;
import to.typing.util.EncryptUtils;
import to.typing.util.EndScrollInterface;
import to.typing.util.FacebookSharer;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.InviteAlertHelper;
import to.typing.util.KeyboardUtils;
import to.typing.util.PingTemplate;
import to.typing.util.ShareItem;
import to.typing.util.SharerInterface;
import to.typing.util.SuperTextView;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;

/**
 * Implements SuperTextViewParentInterface so the text overlay can ask for the current template,
 * text-box colours and allowed area, and can report keyboard, swipe and movement events back to
 * this fragment.
 */
@SuppressWarnings("deprecation")
public class PingMainComposerImageFragment extends MuFragment implements
		SuperTextViewParentInterface {

	private static final String TAG = "ImageComposerFragment";
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this fragment, so a
	 * newer instance created before the old one is destroyed stays registered.
	 */
	private static PingMainComposerImageFragment myInstance = null;
	/**
	 * Passed as the dest file to getDoodleFile and getFullImage, which use it only when no temp
	 * file could be created; new File(null) throws, so it must be set before they run.
	 */
	private String mPingFile;
	/**
	 * Source of the current image. Null is treated like a camera capture; BING, GALLERY and
	 * MEMORIES pick the message class and the send path in sendMessage and createStatusForPosting.
	 * reset sets it back to null.
	 */
	private ComposerWidgetType mType;

	/**
	 * Seconds the ping is shown, 3 by default. It is set from the text of the tapped counter
	 * label, rounded for display and truncated to int for a status time to live.
	 */
	private float imageTimeout = 3;
	private Cloud9Message mOutsideMessage;
	private EFStrokeTextView mPingText;
	private TextView mPingSeconds;
	/**
	 * Timeout choices; pingTimeClickListener parses the label text of each as the new timeout, so
	 * their text must stay numeric.
	 */
	private TextView mPing1, mPing2, mPing3, mPing5, mPing7, mPing9;
	private RelativeLayout mPingArea, mPingSelector;
	private ImageView mButtonX, mTopLeftWatermark, mTopRightWatermark,
			mBottomRightWatermark, mBottomLeftWatermark,
			mPingSeparator1, mPingSeparator2, mPingSeparator3,
			mPingSeparator4, mPingSeparator5, mScrollArrow, mTemplatesImage;
	private ImageView mRemoveBox = null;
	private HorizontalScrollView mScrollSelector;
	private ImageView mSnapBlured = null;
	/**
	 * Bitmap last passed to setImage; getDoodleFile compresses it without filter or text when the
	 * template and text are not taken into account.
	 */
	private Bitmap mBitmap;
	private View mView;

	/**
	 * Live preview that draws the image through the current template's GPU filter; its filter is
	 * reset to the first template after each send and on reset.
	 */
	private GPUImageView mSnapContainer = null;
	/**
	 * Unfiltered bitmap shown in the preview and the source for filtered exports and template
	 * thumbnails; cacheSettedBitmap writes it to a fixed file so getBitmapWithFilter can reload it
	 * when this is null.
	 */
	private Bitmap mCurrentBitmapSetted = null;

	private EcoGallery mTemplatesGalleryHolder;

	private RoundedImageView mMusicVideoImageInBottomHolder = null;
	private RoundedImageView mMusicVideoImage = null;

	private ViewGroup mMusicVideoImageInBottomHolderHolder = null;
	private ViewGroup mMusicVideoImageHolder = null;

	private ViewGroup mSend = null;
	private ViewGroup mPickASongTipHolder = null;
	private TextView mPickASongText = null;
	private LinearLayout mTopWatermarks, mBottomWatermarks;
	private RelativeLayout main;
	private boolean arrow;
	/**
	 * Set only by showSoftKeyboard and hideSoftKeyboard; the layout listener, the preview touch
	 * handler and updateTextBoxVisibility read it.
	 */
	private boolean mIsKeyboardShowing = false;
	private int mKeyboardHeight = 0;
	/**
	 * Height difference from the previous layout pass, used to notice the step from a nonzero
	 * value to zero when the keyboard closes.
	 */
	protected int mLastHeightDiff;
	/**
	 * 20 dp and 44 dp converted to pixels once in onCreate, used as paddings of the timeout
	 * scroller.
	 */
	private int m20Converted;
	private int m44Converted;

	private View mSavePhoto;

	/**
	 * Only the mOriginal flags are read (by isSaved and isMemory), to leave out menu entries for
	 * actions already done on this image; reset clears all four.
	 */
	private boolean mOriginalIsSaved = false;
	private boolean mCurrentIsSaved = false;
	private boolean mOriginalIsMemory = false;
	private boolean mCurrentIsMemory = false;
	private TemplatesGalleryAdapter mTemplatesAdapter;

	/**
	 * True while the timeout selector is collapsed; slideIn clears it, slideOut and hideOut set
	 * it.
	 */
	private boolean mSelectorHidden = true;
	/**
	 * Together with mMediaTextBlackEnabled this encodes three text-box styles: box off with white
	 * text, box off with black text, and filled box with template colours.
	 */
	private boolean mIsTextBoxDisable = true;
	private boolean mMediaTextBlackEnabled = false;
	/**
	 * Touch points of the current gesture on the preview; mIgnoreMove is set once a swipe has been
	 * handled, so one drag triggers at most one action and no tap on release.
	 */
	protected float mFinalX;
	protected float mFinalY;
	protected float mInitialY;
	protected float mInitialX;
	protected boolean mIgnoreMove;
	private SuperTextView mSuperTextView;
	private MainActivity mActivity;
	private Context mContext;
	/**
	 * mPreUploadPingTask is an upload started as soon as an image is set, so sending can attach
	 * recipients to it; mUploadPingToMemoriesTask is the upload created for adding to memories.
	 */
	private UploadMessageDataTask mPreUploadPingTask = null;
	private UploadStatus24DataTask mPreUploadStatusTask = null;
	private UploadMessageDataTask mUploadPingToMemoriesTask = null;
	private UploadStatus24DataTask mUploadStatusToMemoriesTask = null;
	/**
	 * Incremented on each send; threads started by setImage compare it with the value they
	 * captured and skip their pre-upload when it changed.
	 */
	private int mPreUploadGeneration = 0;

	/**
	 * Attached song and the path of its local file; playback, video export and video sharing all
	 * need both to be non-null. mediaPlayer is the looping preview player and is null when
	 * stopped.
	 */
	private ITunesSongEntry mITunesSongEntry = null;
	private String mITunesSongEntryPath = null;
	private C9IMMediaPlayer mediaPlayer = null;
	/**
	 * Mirrors setMenuVisibility, so onResume only restarts music while this page is the visible
	 * one.
	 */
	private boolean mIsMenuVisible = false;

	private ImageSize mGlobalSize;
	/**
	 * Set from outside; only MediaType.Image makes gallery loading set the IMAGE type and compute
	 * a thumbnail size.
	 */
	public MainActivity.MediaType mMediaType;
	public String mThumbUrl;
	/**
	 * Default recipient for sendMessage(boolean), read from MainActivity in onCreateView.
	 */
	public String mTalkingWithJid = null;
	private String mTalkingWithName;
	private List<String> mJidsToSend = null;
	/**
	 * Hold the social targets and share item while sharePhotoMusicAsyncTask builds the video; its
	 * onPostExecute reads them and then sets both to null.
	 */
	List<String> auxSocialJids = null;
	ShareItem auxShareItem = null;

	/**
	 * Geometry for text placement: the holder rectangle and the allowed frame are computed on the
	 * first move check and kept, while mStvRect is the last candidate rectangle that
	 * superTextViewFallbackMoveForPoint adjusts.
	 */
	private View mPreviewHolder = null;
	private Rect mPreviewHolderRect = null;
	private Rect mStvRect = null;
	private Rect mAllowedFrame = null;
	private String mCurrentBitmapCachedPath = null;

	/**
	 * Image of the last loaded watermark corner, together with mw and w, which take that corner's
	 * _madeForWidth and _watermarkWidthMadeForWidth values; getBitmapToExport passes all three to
	 * ImageUtils.watermarkImage.
	 */
	Bitmap watermarkGeoImage;
	static Bitmap mBmp = null;
	float mw;
	float w;

	public void setPingFile(String pingFile) {
		mPingFile = pingFile;
	}

	/**
	 * Returns null before onCreate and after onDestroy of the registered instance.
	 */
	public static PingMainComposerImageFragment getInstance() {
		return myInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mActivity = (MainActivity) getActivity();
		mContext = mActivity.getApplicationContext();
		myInstance = this;

		arrow = false;
		m44Converted = (int) Utils.convertDpToPixel(44, mContext);
		m20Converted = (int) Utils.convertDpToPixel(20, mContext);
	}

	@Override
	public void onDestroy() {
		if (myInstance == this) {
			myInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Reads the stored keyboard height again, closes a selector, text edit or template popup left
	 * open, applies template icons and the gallery position, and restarts the song only if this
	 * page is visible and no player exists.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mKeyboardHeight = Utils.getKeyboardSize(mActivity);
		updateLayoutWithoutKeyboard();
		this.prepareTemplateLayoutFromPreferences();

		if (mIsMenuVisible && mediaPlayer == null && mITunesSongEntry != null
				&& mITunesSongEntryPath != null) {
			playMusic(mITunesSongEntryPath);
		}

		if (mMusicVideoImageInBottomHolder != null) {
			mMusicVideoImageInBottomHolder.setAlpha(1.0f);
		}
	}

	@Override
	public void onPause() {
		// Releases the player on pause and on stop; shutdownMediaPlayer does nothing when the
		// player is already null, so the second call has no effect.
		shutdownMediaPlayer();

		super.onPause();
	}

	@Override
	public void onStop() {
		shutdownMediaPlayer();
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// Drops cached view references so the lazy getters look views up in the next inflated
		// layout instead of returning views of the destroyed one.
		clearLayoutInstances();
		super.onDestroyView();
	}

	private static final String PINGS_IMAGE_TEMPLATE_PREFERENCES_JID = "pings_image_template_preferences_jid";
	private static final String STATUS_IMAGE_TEMPLATE_PREFERENCES = "status_image_template_prefs";
	private static final String TEMPLATE_NAME = "template_name";
	private static final String TEMPLATE_FONT = "template_font";
	private static final String TEMPLATE_ALIGNMENT = "template_align";
	private static final String TEMPLATE_SIZE = "template_size";

	/**
	 * Default font, size and template come from the first configured template and are read when
	 * the class loads, so Config.getPingTemplates() must be non-empty by then.
	 */
	private static final String DEFAULT_PING_TEMPLATE = Config.getPingTemplates()
			.get(0).getName();
	private static final String DEFAULT_PING_FONT = Config.getPingTemplates()
			.get(0).getFontName();
	private static final String DEFAULT_PING_FONT_SIZE = Config
			.getPingTemplates().get(0).getFontSize();

	/**
	 * Bottom tab bar height in dp, used when the menu container has no height yet and to place the
	 * menu above the keyboard.
	 */
	private static final int TAB_BAR_HEIGHT = 60; // dips

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d("Performance", "onCreateView Started");

		// Cleared first because the lazy getters would otherwise hand back views from an earlier
		// inflation.
		clearLayoutInstances();

		mTalkingWithJid = MainActivity.getInstance().getTalkingJid();
		View view = inflater.inflate(R.layout.image_composer_fragment,
				container, false);
		mView = view;
		main = (RelativeLayout) view.findViewById(R.id.main_container);

		// Obtain the view tree observer associated with the views inside
		main.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Runs on every layout pass and only acts when the measured keyboard height
					// differs from the stored one, so repeated passes with the same keyboard do
					// nothing.
					@Override
					public void onGlobalLayout() {
						// This callback is called multiple times. Be aware not
						// to perform the same analysis again
						Rect r = new Rect();

						main.getWindowVisibleDisplayFrame(r);

						// heightDiff is the root view height minus the visible frame. Example:
						// root 1920 and visible frame 0..1100 give 820, which exceeds 100 and
						// counts as a keyboard; if the stored size is 800 and the keyboard is
						// showing, 820 is stored, the text view and popup are resized and the menu
						// moves up by 20.
						int heightDiff = main.getRootView().getHeight()
								- (r.bottom - r.top);
						int keyboardSize = Utils
								.getKeyboardSize(mActivity);

						// if more than 100 pixels, it's probably a keyboard
						if (heightDiff > 100) {
							if (heightDiff != keyboardSize) {
								if (mIsKeyboardShowing) {
									Utils
											.setKeyboardHeigth(mActivity,
													heightDiff);

									mKeyboardHeight = heightDiff;

									mSuperTextView
											.updateKeyboardHeight(getMenuContainer()
													.getHeight()
													+ heightDiff);

									if (mTemplatePopupWindow != null
											&& mTemplatePopupWindow.getHeight() != heightDiff) {
										mTemplatePopupWindow
												.setHeight(heightDiff);
									}

									// Adjust Menu Container accordingly
									if (mMenuContainer != null) {
										// Moves the menu only by the change (new height minus
										// stored height), which keeps it directly above the
										// resized keyboard.
										mMenuContainer.setY(mMenuContainer
												.getY()
												- (heightDiff - keyboardSize));
									}
								}
							}
						} else {
							// no keyboard, but maybe the keyboard was
							// recently toggled?
							if (heightDiff == 0 && mIsKeyboardShowing
									&& mLastHeightDiff != 0) {
								// A drop to zero while the keyboard flag is still set, after a
								// nonzero previous pass, means the keyboard went away without
								// hideSoftKeyboard; the text edit is closed but its text kept.
								dismissSuperTextView(false);
							}
						}

						mLastHeightDiff = heightDiff;
					}
				});

		int color = Color.parseColor("#66000000");

		getMenuContainer();

		mSend = (ViewGroup) main.findViewById(R.id.button_send);
		TextView doneButton = (TextView) main.findViewById(R.id.done_button);
		doneButton.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		doneButton.setTextSize(20);
		doneButton.setTextColor(Color.parseColor("#00ffff"));
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done only hides the keyboard; the text stays in the editor.
				KeyboardUtils.hideSoftKeyboard(mSuperTextView.getEditText());
			}
		});

		TextView sendText = (TextView) main
				.findViewById(R.id.button_send_text);
		sendText.setTypeface(FontUtils
				.getTypefaceAvenirNextCondensedRegular());
		sendText.setTextSize(17);
		sendText.setTextColor(Color.WHITE);
		sendText.setText(R.string.composer_send_text);

		mSnapContainer = (GPUImageView) view.findViewById(R.id.snap_container);
		// Gesture handling on the preview: a tap opens the text editor or closes it, a horizontal
		// drag changes the template, and a downward drag is passed to the text view.
		mSnapContainer.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mInitialX = event.getX();
					mInitialY = event.getY();
					mIgnoreMove = false;
				}

				else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A tap with no handled swipe, no keyboard and empty text opens the text
					// editor; with the keyboard up the next branch closes it instead.
					if (!mIgnoreMove && !mIsKeyboardShowing
							&& mSuperTextView.getEditText().getText().length() <= 0) {
						mSuperTextView.onClick();
					}

					// User was moving the screen and moved up. Pessimist
					// approach: dismiss the textbox.
					else if (!mIgnoreMove && mIsKeyboardShowing) {
						dismissSuperTextView(false);
					}
				}

				else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (!mIgnoreMove) {
						mFinalX = event.getX();
						mFinalY = event.getY();

						float diffY = mFinalY - mInitialY;
						float diffX = mFinalX - mInitialX;

						// Use the longest side to decide the swipe direction.
						if (Math.abs(diffX) > Math.abs(diffY)) {
							float desiredScreenMovement = 100;

							if (Math.abs(diffX) > desiredScreenMovement) {
								if (diffX > 0) { // To right
									mSuperTextView.rightMovement();
									mIgnoreMove = true;
								} else { // To left
									mSuperTextView.leftMovement();
									mIgnoreMove = true;
								}
							}
						} else { // Use the Y axis
							// Vertical drags need only 15 px; an upward drag is consumed with no
							// action so that releasing it does not count as a tap.
							float desiredScreenMovement = 15;

							if (Math.abs(diffY) > desiredScreenMovement) {
								if (diffY > 0) { // Move down
									mSuperTextView.downMovement();
									mIgnoreMove = true;
								} else { // Move up
									mIgnoreMove = true;
								}
							}
						} // Y axis
					}
				}

				// Consuming every event keeps the following MOVE and UP events of the gesture
				// coming to this listener.
				return true;
			}
		});

		mSnapBlured = (ImageView) view.findViewById(R.id.snap_blured);

		mSuperTextView = (SuperTextView) view
				.findViewById(R.id.supertextview);

		mSuperTextView.setFragmentListener(this);
		// Before the first layout the measured height is 0, so the declared layout height is used,
		// or TAB_BAR_HEIGHT when that is 0 or negative (match or wrap), and the result goes
		// through convertDpToPixel.
		int heightOfMenuContainer = getMenuContainer().getHeight();
		if (heightOfMenuContainer == 0) {
			heightOfMenuContainer = getMenuContainer().getLayoutParams().height;
			if (heightOfMenuContainer <= 0) {
				heightOfMenuContainer = TAB_BAR_HEIGHT;
			}
			heightOfMenuContainer = (int) Utils.convertDpToPixel(
					heightOfMenuContainer, mActivity);
		}
		// The text view gets the keyboard height plus the menu height as the space covered at the
		// bottom of the screen.
		mSuperTextView.setContextActivityAndKeyboard(mActivity,
				Utils.getKeyboardSize(getActivity())
						+ heightOfMenuContainer);

		mTalkingWithName = null;

		mSavePhoto = view.findViewById(R.id.button_savePhoto);
		// Offers only the actions not yet done for this image, then Cancel; labels and listeners
		// are added in the same order, and Cancel has no listener.
		mSavePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ArrayList<View.OnClickListener> mListeners = new ArrayList<View.OnClickListener>();
				Resources res = PingMainComposerImageFragment.this.getResources();
				ArrayList<String> items = new ArrayList<String>();

				boolean saved = isSaved();
				if (saved == false) {
					items.add(res.getString(R.string.save_gallery));
					mListeners.add(mSaveClickListener);
				}

				boolean addedToMemory = PingMainComposerImageFragment.this.isMemory();
				if (addedToMemory == false) {
					items.add(res.getString(R.string.add_memories));
					mListeners.add(mAddToMemoriesClickListener);
				}

				items.add(res.getString(R.string.cancel));
				final CharSequence[] itemsNames = items
						.toArray(new CharSequence[items.size()]);
				Utils.genericMenuCreation(mActivity, itemsNames, mListeners);
			}
		});

		mButtonX = (ImageView) view.findViewById(R.id.button_x);
		mButtonX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the text and closes the template popup before the bars animate out;
				// goBack runs once the animation time has passed.
				dismissSuperTextView(true);
				animateOut();
			}
		});

		mPingText = (EFStrokeTextView) view.findViewById(R.id.ping_counter_text);
		mPingText.setStrokeColor(color);
		mPingText.setStrokeWidth(2);

		updateCounterValue();

		mPingSeconds = (TextView) view.findViewById(R.id.ping_counter_seconds);
		mPingSeparator1 = (ImageView) view.findViewById(R.id.ping_counter_sep);
		mPingSeparator2 = (ImageView) view.findViewById(R.id.ping_counter_sep2);
		mPingSeparator3 = (ImageView) view.findViewById(R.id.ping_counter_sep3);
		mPingSeparator4 = (ImageView) view.findViewById(R.id.ping_counter_sep4);
		mPingSeparator5 = (ImageView) view.findViewById(R.id.ping_counter_sep5);

		mScrollArrow = (ImageView) view.findViewById(R.id.scroll_arrow);
		mScrollSelector = (HorizontalScrollView) view.findViewById(R.id.scroll_selector);
		mScrollSelector.setHorizontalScrollBarEnabled(false);

		mScrollSelector.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Only when an arrow is needed: the arrow hides when scrollX equals the measured
				// width and the padding is set again; returning false lets the scroller still
				// handle the touch.
				if (arrow) {
					if (v.getScrollX() == v.getMeasuredWidth()) {
						mScrollArrow.setVisibility(View.INVISIBLE);
					} else {
						mScrollArrow.setVisibility(View.VISIBLE);
					}
					mScrollSelector.setPadding(m44Converted, 0, m20Converted,
							0);
				}
				return false;
			}
		});

		mPingArea = (RelativeLayout) view.findViewById(R.id.ping_counter_area);
		mPingArea.setVisibility(View.GONE);

		mPing1 = (TextView) view.findViewById(R.id.ping_counter_1);
		mPing1.setOnClickListener(pingTimeClickListener);
		mPing2 = (TextView) view.findViewById(R.id.ping_counter_2);
		mPing2.setOnClickListener(pingTimeClickListener);
		mPing3 = (TextView) view.findViewById(R.id.ping_counter_3);
		mPing3.setOnClickListener(pingTimeClickListener);
		mPing5 = (TextView) view.findViewById(R.id.ping_counter_5);
		mPing5.setOnClickListener(pingTimeClickListener);
		mPing7 = (TextView) view.findViewById(R.id.ping_counter_7);
		mPing7.setOnClickListener(pingTimeClickListener);
		mPing9 = (TextView) view.findViewById(R.id.ping_counter_9);
		mPing9.setOnClickListener(pingTimeClickListener);

		mPingSelector = (RelativeLayout) view.findViewById(R.id.ping_counter_selector);

		mPingArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Tapping the counter area toggles the timeout selector between open and closed.
				mPingSelector.setVisibility(View.VISIBLE);

				if (mSelectorHidden)
					slideIn();
				else
					slideOut();
			}
		});

		mScrollArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scrolls by 1000 px, which the scroller clamps at its end, then hides the arrow.
				mScrollSelector.smoothScrollBy(1000, 0);
				mScrollArrow.setVisibility(View.GONE);
				mScrollSelector.setPadding(m44Converted, 0, m20Converted, 0);

			}

		});

		// Calculate Screen Size
		DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		int width = displaymetrics.widthPixels;

		// The timeout row is 314 dp wide; the arrow appears when that exceeds the screen width
		// minus 12 dp. Example: a 480 px screen at density 1.5 gives 471 against 462, so the arrow
		// and right padding are used.
		float scrollContentSize = Utils.convertDpToPixel(314, mContext);
		float screenSizeAvailable = width - Utils.convertDpToPixel(12, mContext);

		if (scrollContentSize > screenSizeAvailable) {
			mScrollArrow.setVisibility(View.VISIBLE);
			mScrollSelector.setPadding(m44Converted, 0, m20Converted, 0);
			arrow = true;
		} else {

			mScrollArrow.setVisibility(View.INVISIBLE);
			mScrollSelector.setPadding(m44Converted, 0, 0, 0);

		}

		Intent intent = mActivity.getIntent();
		boolean exportedFromMemories = false;
		if (intent != null && intent.hasExtra("from_memories")) {
			exportedFromMemories = intent.getBooleanExtra("from_memories", false);
		}

		// An activity intent flagged from_memories marks the image as a memory before
		// setOutsideImage, so an outside image already set is loaded without a pre-upload.
		if (exportedFromMemories) {
			mType = ComposerWidgetType.MEMORIES;
		}

		setOutsideImage();

		// Both song thumbnails open the song picker tab of MainActivity, except in contest mode
		// where taps do nothing.
		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!C9IMContestManager.getInstance().inContestMode)
				{
					MainActivity.getInstance().reachAuxiliarViewPager(PingMainComposerImageFragment.this, true, MainActivity.SONG_PICKER_TAB);
					v.setAlpha(1.0f);
				}
			}
		};

		getMusicVideoImageInBottomHolderHolder().setOnClickListener(l);
		getMusicVideoImageHolder().setOnClickListener(l);

		getRemoveBoxImageView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchTextBoxVisibility();
			}
		});

		getTemplatesHolder().setOnClickListener(mTemplatesClickListener);

		mPickASongText = (TextView) main
				.findViewById(R.id.pick_a_song_text);
		mPickASongText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
		mPickASongText.setTextSize(15);
		mPickASongText.setTextColor(Color.WHITE);

		mPickASongTipHolder = (ViewGroup) main.findViewById(R.id.pick_a_song_tip_holder);

		updatePickASongTipVisibility();

		Log.d("Performance", "onCreateView finished");

		return view;
	}

	/**
	 * Shows the tip and its click handler only when no song was ever chosen and none is attached;
	 * otherwise the tip is hidden and its handler removed. The picker is started on the activity,
	 * so its result goes to the activity.
	 */
	private void updatePickASongTipVisibility() {
		if (userHasSelectedAnySong() || mITunesSongEntry != null) {
			mPickASongTipHolder.setVisibility(View.GONE);
			mPickASongTipHolder.setOnClickListener(null);
		} else {
			mPickASongTipHolder.setVisibility(View.VISIBLE);
			mPickASongTipHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = getActivity();
					Intent intent = new Intent(activity,
							MusicVideoActivity.class);
					intent.putExtra("retake", mITunesSongEntry != null);
					activity.startActivityForResult(intent, PingComposer.REQUEST_CODE_MUSIC_VIDEO_IN_IMAGE);
					Utils.setEnterAnimation(activity);
				}
			});
		}
	}

	private boolean userHasSelectedAnySong() {
		return MusicVideoActivity.userHasChosenASong();
	}

	public void clearCacheSettedBitmap() {
		FileUtils.deleteFileAtFilepath(ImageUtils.getFixedFilePath());
	}

	/**
	 * Writes mCurrentBitmapSetted to the single fixed cache file; with async true the write runs
	 * on a new thread and may finish after this returns.
	 */
	public void cacheSettedBitmap(boolean async) {
		if(async)
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					auxCacheSettedBitmap();
				}
			}).start();
		}
		else
		{
			auxCacheSettedBitmap();
		}
	}
	
	private void auxCacheSettedBitmap()
	{
		// Nothing is written when no bitmap is set, and the old file is deleted first so a stale
		// image is never left behind under the fixed name.
		if (mCurrentBitmapSetted != null) {
			try {
				FileUtils.deleteFileAtFilepath(ImageUtils.getFixedFilePath());
			} catch (Exception e) {
				Log.e(TAG,"Error deleting file: " + e.getMessage());
			}

			ImageUtils.saveBitmapOnFixedFile(mCurrentBitmapSetted);
		}
	}

	/**
	 * Reads the fixed cache file written by cacheSettedBitmap.
	 */
	public Bitmap loadCacheSettedBitmap() {
		return ImageUtils.loadBitmapOnFixedFile();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Brings the screen back to its no-keyboard state: closes the selector, closes the text edit
	 * (keeping its text), shows send, and closes the template popup.
	 */
	private void updateLayoutWithoutKeyboard() {
		if (mSelectorHidden == false) {
			slideOut();
		}

		if (mIsKeyboardShowing) {
			if (mSuperTextView.getEditTextLayout().getVisibility() == View.VISIBLE) {
				dismissSuperTextView(false);
			}
			if (!isStatus()) {
				mPingArea.setVisibility(View.GONE);
				if (mSelectorHidden == false) {
					mPingSelector.setVisibility(View.VISIBLE);
				}
			}

			mSend.setVisibility(View.VISIBLE);
		}
		if (mTemplatesGalleryHidden == false) {
			toggleTemplatesKeyboard();
		}
	}

	private void updateSaveButton() {
	}

	private void updateCounterValue() {
		// Math.round gives the nearest whole second, so 3.0 shows as 3.
		mPingText.setText(String.valueOf(Math.round(imageTimeout)));
	}

	protected void saveImageToGallery() {
		// With a song, the exported image becomes a video merged with the song's audio and is
		// saved on a GCD background runnable, then a success or failure toast is posted through
		// AutoRunnable.
		if (mITunesSongEntry != null && mITunesSongEntryPath != null) {
			final String songEntryPath = mITunesSongEntryPath;
			final Context context = getActivity();

			final Bitmap bmp = getBitmapToExport(BitmapExportType.NORMAL);

			// With a song attached, a video is built from the image and saved instead
			new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {
				@Override
				public void run() {
					// isError stays true when no video file was produced, so the failure toast is
					// shown.
					boolean isError = true;

					String outFile = VideoUtils.createVideoFromImage(bmp, 15.0f);
					if (outFile != null && songEntryPath != null) {
						VideoUtils.MergeVideoWithSoundResult res =
								VideoUtils.mergeVideoWithSound(context, outFile, songEntryPath);
						File finalResult = new File(res.filename);
						if (FileUtils.saveToGallery(finalResult, context, true, false) == true) {
							isError = false;
						} else {
							isError = true;
						}
					}

					final boolean finalIsError = isError;
					new AutoRunnable() {
						@Override
						public void run() {
							Utils.simpleNotification(context,
									finalIsError == true ? R.string.failed_save : R.string.saved_to_gallery);
						}
					};
				}
			};
		}
		else {

			try {
				File galleryFile = Config.getPhotoGalleryPath();
				boolean fileCopySuccess;
				// Text or a template other than the first needs the filtered render with text;
				// otherwise the plain JPEG of mBitmap is copied.
				if (mSuperTextView.getEditText().getText().toString().length() > 0
						|| mCurrentTemplate.getIndex() > 0) {
					fileCopySuccess = FileUtils.copy(getFullImage(new File(getPingFile()), true), galleryFile);
				}
				else {
					fileCopySuccess = FileUtils.copy(getDoodleFile(new File(getPingFile()), false, false), galleryFile);
				}

				if (!fileCopySuccess) {
					Utils.simpleNotification(mContext, "Failed to save image");
				}
				else {

					// The saved flag is set only after a successful copy, so a failed save keeps
					// the menu entry available.
					setIsSaved();

					Utils.galleryAddFile(galleryFile.getAbsolutePath(), mActivity);
					Utils.simpleNotification(mContext, R.string.saved_to_gallery);
				}
			} catch (Exception e) {
				Log.e(TAG,"Exception copying file to gallery", e);
			}
		}
	}

	private String getPingFile() {
		return mPingFile;
	}

	private View.OnClickListener mSaveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveImageToGallery();
		}
	};

	/**
	 * Reuses the running pre-upload when the image is unchanged (no text, first template);
	 * otherwise uploads a rendered copy in mUploadPingToMemoriesTask. A listener message is
	 * appended to the chosen task, and through mMemoryListener it marks the image as a memory.
	 */
	private void addToMemories() {
		MainActivity activity = mActivity;
		if (activity != null) {
			if ((mPreUploadStatusTask != null || mPreUploadPingTask != null)
					&& isToSendOriginalMessage()
					&& mSuperTextView.getEditText().getText().toString().length() <= 0
					&& mCurrentTemplate.getIndex() <= 0) {
				// The existing preupload can be reused
			} else {
				if (mPreUploadPingTask != null || mPreUploadStatusTask != null) {
					// The pre-upload is cancelled so that startPreUpload(true) starts from
					// scratch; after this mPreUploadPingTask is null.
					cancelPreUpload();
				}
				startPreUpload(true);
			}

			ListeneableUploadableMessage memory = new ListeneableUploadableMessage();
			memory.setIsPing(true);
			// After a new upload the pre-upload field is null, so the memories task is chosen;
			// when the pre-upload was reused it is taken instead.
			UploadMessageDataTask task = mPreUploadPingTask != null ? mPreUploadPingTask : mUploadPingToMemoriesTask;
			task.setDisableCancel(true);

			List<UploadableMessage> msgs = task.getMessages();
			Cloud9Message message;
			// Index 0 is read while holding the list's monitor; the list always has at least one
			// message because startPreUpload creates each task with one.
			synchronized (msgs) {
				message = msgs.get(0);
			}

			memory.setUploadableMessageUploadStatusChangedListener(new MemoryUploadableMessageUploadStatusChangedListener(
					activity, message, getFullBitmap(true), mMemoryListener));
			task.addMessage(memory);
		}
	}

	private View.OnClickListener mAddToMemoriesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addToMemories();
		}
	};

	/**
	 * Only success is acted on; it sets the memory flag so the menu no longer offers adding to
	 * memories.
	 */
	private C9IMMemoryListener mMemoryListener = new C9IMMemoryListener() {
		@Override
		public void memoryFailed() {
		}

		@Override
		public void memoryAdded() {
			setIsMemory();
		}
	};

	public void startPreUpload() {
		startPreUpload(false);
	}

	private void startPreUpload(boolean isToAddMemories) {
		startPreUpload(isToAddMemories, false);
	}

	/**
	 * applyFilter renders filter without text; otherwise getDoodleFile is used with
	 * isToAddMemories as takeTemplateIntoAccount and text included.
	 */
	private void startPreUpload(boolean isToAddMemories, boolean applyFilter) {
		MainActivity activity = mActivity;
		if (activity != null) {
			File dest = new File(getPingFile());
			File f;
			if (applyFilter) {
				f = getFullImage(dest, false);
			} else {
				f = getDoodleFile(dest, isToAddMemories, true);
			}

			// Only one ping pre-upload may exist; a second call while one is set only logs.
			if (mPreUploadPingTask != null) {
				Log.e(TAG,"Task to preupload ping already exists!");
			} else {
				String thumbFileUri = Uri.fromFile(f).toString();

				// Thumbnail size fits the image inside 182 by 224; on failure 0x0 is stored so the
				// message can still be built.
				ImageSize thumbSize;
				try {
					thumbSize = ImageUtils.getAspectFitImageSize(Uri.fromFile(f),
							182, 224);
				} catch (Exception e) {
					Log.e(TAG,"Preupload ping error", e);
					thumbSize = new ImageSize(0, 0);
				}

				UploadableMessage message;
				// Camera messages unless the image came from the gallery or memories.
				if (!isGalleryMessage() && !isMemoriesMessage()) {
					message = new CameraMessage();
				} else {
					message = new GalleryMessage();
				}
				message.setMessageType(Cloud9Message.MessageType.IMAGE);
				message.setLocalMediaUri(thumbFileUri);
				message.setLocalThumbUri(thumbFileUri);
				message.setThumbSize(thumbSize);

				message.setIsPing(true);

				if (mSuperTextView.getEditText().getText().toString().length() > 0) {
					message.setBody(mSuperTextView.getEditText().getText()
							.toString());
				}

				// The pre-upload only uploads the file: processing is skipped and nothing is sent
				// over XMPP when it ends; sendMessageTask later adds the recipient messages.
				message.setSkipUploadProcessing(true);

				message.setSendThroughXMPPWhenUploadFinishes(false, null);

				// For memories the task goes into mUploadPingToMemoriesTask and mPreUploadPingTask
				// stays null.
				if (isToAddMemories) {
					mUploadPingToMemoriesTask = new UploadMessageDataTask(mContext,
							message, false);
					mUploadPingToMemoriesTask.start(new String[] { f
							.getAbsolutePath() });
				} else {
					mPreUploadPingTask = new UploadMessageDataTask(mContext,
							message, false);
					mPreUploadPingTask.start(new String[] { f.getAbsolutePath() });
				}
			}
		}
	}

	private void cancelPreUpload() {
		if (mPreUploadPingTask != null) {
			mPreUploadPingTask.cancelUpload(false);
			mPreUploadPingTask = null;
		}
		if (mPreUploadStatusTask != null) {
			mPreUploadStatusTask.cancelUpload(false);
			mPreUploadStatusTask = null;
		}
	}

	/**
	 * After the account changes from dummy to a real one, a failed pre-upload is restarted so a
	 * later send can reuse it; one that is running or done is kept.
	 */
	public void changedFromDummyToNewUser() {
		if (mPreUploadPingTask != null && !mPreUploadPingTask.isCancelled()) {
			UploadableMessage message = mPreUploadPingTask.getMessages().get(0);
			if (message.getUploadStatus() == UploadableMessage.UploadStatus.FAILED) {
				cancelPreUpload();
				this.startPreUpload();
			}
		}
	}

	/**
	 * Builds a status around either the picked web message or a new message pointing at the
	 * rendered image, copies text placement and template settings, then fills the status-specific
	 * values.
	 */
	private Status24 createStatusForPosting(Cloud9Message outsideMessage) {
		Status24 status = new Status24();
		status.setRandomStatusId();

		Cloud9Message message;
		if (outsideMessage == null) {
			if (isGalleryMessage() || isMemoriesMessageWithoutDoodle()) {
				message = new GalleryMessage();
			} else {
				message = new CameraMessage();
			}

			// Template applied but useText false, so the text travels as position, scale and
			// rotation properties instead of being drawn into the image.
			File f = getDoodleFile(new File(getPingFile()), true, false);
			String doodleFileUri = Uri.fromFile(f).toString();
			message.setLocalMediaUri(doodleFileUri);
		} else {
			message = mOutsideMessage;
		}

		message.setMessageType(Cloud9Message.MessageType.IMAGE);

		if (mSuperTextView.getEditText().getText() != null) {
			String preview = mSuperTextView.getEditText().getText().toString();

			Map<String, String> result = mSuperTextView.getPropertiesOfEditText();
			message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
			message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
			message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
			message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));

			message.setMessagePingPreviewTime(preview);
		}
		message.setMessagePingMediaFilter(mCurrentTemplate.getFilterName());
		message.setMessagePingMediaTextTemplate(mCurrentTemplate.getName());
		message.setMessagePingMediaTextDisableTextBox(mIsTextBoxDisable);
		message.setMessagePingMediaTextEnableBlackFont(mMediaTextBlackEnabled);

		message.setIsPing(true);
		message.setIsStatus(true);

		status.setMessage(message);
		setStatusVariableValues(status);

		return status;
	}

	/**
	 * TTL is the timeout truncated to int, e.g. 3.0 becomes 3. The body is replaced by the current
	 * text or emptied, and the packet id is set to the status id so both match.
	 */
	private void setStatusVariableValues(Status24 status) {
		Cloud9Message message = status.getMessage();

		int ttl = (int) imageTimeout;
		status.setTimeToLive(ttl);
		status.setStatusToFromValues(status);
		message.removeBody("");
		if (mSuperTextView.getEditText().getText().length() > 0) {
			message.setBody(getText());
			Map<String, String> result = mSuperTextView.getPropertiesOfEditText();
			message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
			message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
			message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
			message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
		} else {
			message.setBody("");
		}
		message.setMessagePingMediaTextTemplate(mCurrentTemplate.getName());
		message.setMessagePingMediaFilter(mCurrentTemplate.getFilterName());
		message.setMessagePingPreviewTime(String.valueOf(getTimeout()));
		message.setPacketID(String.valueOf(status.getStatusId()));
	}

	public void sendStatus24() {
		// Starts PingComposerVideo with request code 11 on the activity, so the result is
		// delivered to the activity.
		Intent intent = new Intent(getActivity(), PingComposerVideo.class);
		getActivity().startActivityForResult(intent, 11);
	}

	/**
	 * Uploads the status in one of three ways: a web image passes its remote URI, a memory passes
	 * its remote URL, any other image uploads the rendered file; the status is then prepared and
	 * saved locally.
	 */
	public void sendStatus24(boolean shareToFacebook, boolean shareToTwitter, boolean shareToStatus) {
		saveTemplatesPreferences();

		ContentResolver cr = mContext.getContentResolver();

		Status24 status;
		if (isBingMessageWithoutDoodle()) {
			status = createStatusForPosting(mOutsideMessage);
		} else {
			status = createStatusForPosting(null);
		}

		File f = getDoodleFile(new File(getPingFile()), false, false);

		if (shareToStatus) {
			if (isBingMessageWithoutDoodle() && shareToStatus) {
				new UploadStatus24DataTask(mContext, status,
						((BingMessage) mOutsideMessage).getRemoteMediaUri()).start(new String[] { f.getAbsolutePath() });
			} else if (isMemoriesMessageWithoutDoodle() && shareToStatus) {
				new UploadStatus24DataTask(mContext, status,
						((GalleryMessage) mOutsideMessage).getRemoteMediaURL()).start(new String[] { f.getAbsolutePath() });
			} else if (shareToStatus) {
				new UploadStatus24DataTask(mContext, status, false).start(
						new String[] { f.getAbsolutePath() });
			}

			// Prepared, moved and saved in this order, the same order sendMessageTask uses for
			// status recipients.
			status.prepareStatusToSave();
			status.moveMessage();
			status.save(cr);
		}

		if (shareToFacebook) {
			// Facebook gets the bitmap the preview currently renders with its filter applied.
			Bitmap bmp = mSnapContainer.getGPUImage().getBitmapWithFilterApplied();
			FacebookSharer.getInstance().publish(mContext, status.getMessage().getBody(), bmp, f.getAbsolutePath(), new SharerInterface.SharerInterfacePublishingListener() {
				@Override
				public void sharerPublishedSuccessfully(SharerInterface sharer) {
					Utils.simpleNotification(mActivity, R.string.share_facebook_success, Toast.LENGTH_LONG);
				}

				@Override
				public void sharerFailedToPublish(SharerInterface sharer, Exception error) {
					Utils.simpleNotification(mActivity, R.string.share_facebook_failed, Toast.LENGTH_LONG);
				}
			});
		}
	}

	/**
	 * Sends only to the current chat partner.
	 */
	public boolean sendMessage(boolean withAddressUpdate) {
		List<String> jids = new ArrayList<String>();
		jids.add(mTalkingWithJid);

		return sendMessage(withAddressUpdate, jids);
	}

	public boolean sendMessage(boolean withAddressUpdate, List<String> jids) {
		this.mJidsToSend = jids;

		saveTemplatesPreferences();

		List<User> temporaryUsers = new ArrayList<User>();
		List<String> socialJids = new ArrayList<String>();
		List<String> jidsWithoutTempUsers = new ArrayList<String>();

		boolean finish = true;

		String myJid = RegisterManager.getInstance().getAccount().getJid();
		if (jids != null) {
			for (String jid : jids) {
				if (jid != null && jid.contains("@sharing")) {
					socialJids.add(jid);
				} else {
					if (jid != null && jid.equalsIgnoreCase(myJid)) {
						SharedPreferences sp = getActivity().getSharedPreferences("sharedpreferences_main_activity", Activity.MODE_PRIVATE);
						sp.edit().putBoolean("sharedpreferences_sent_to_self", true).commit();
					}
					jidsWithoutTempUsers.add(jid);
				}
			}
		}
		jids = jidsWithoutTempUsers;

		if (socialJids.size() > 0) {
			ShareItem shItem = new ShareItem(getBitmapToExport(BitmapExportType.NORMAL), mSuperTextView.getEditText()
					.getText().toString(), "#teste");

			if (mITunesSongEntry != null && mITunesSongEntryPath != null) {
				finish = false;
				sharePhotoMusicAsync(socialJids, shItem);
			} else {
				((MainActivity) getActivity()).handleShare(socialJids, shItem, MuSharingFragmentActivity.SharingType.IMAGE);
			}
		}

		// Send path by image source: web images are re-sent as copies, memories by their remote
		// URL, and all others through the upload path.
		if (isBingMessageWithoutDoodle()) {
			// Preview time for web images is the counter text, e.g. "5"; "3" is used when the
			// counter has no text.
			String preview = "3";

			if (mPingText.getText() != null) {
				preview = mPingText.getText().toString();
			}

			sendBingMessageTask(withAddressUpdate, jids, preview);
		} else if (isMemoriesMessage()) {
			sendMemory(withAddressUpdate, jids);
		} else {
			boolean sendGalleryMessage = isGalleryMessage();

			sendMessageTask(withAddressUpdate, jids, sendGalleryMessage);
		}

		if (temporaryUsers.size() > 0) {
			handleTemporaryUsers(temporaryUsers);
		} else {
			finishSend();
		}

		return finish;
	}

	/**
	 * Creates a GalleryMessage per recipient that points at the memory's remote URL and thumbnail,
	 * saves it and sends it over XMPP in the background; no upload is needed. getParams()[0] is
	 * the fragment passed first to start, so the values begin at index 1.
	 */
	private void sendMemory(final boolean withAddressUpdate, final List<String> jids) {
		C9IMAsyncTask<Object, Void, Void> memoryTask = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				List<String> jids = (List<String>) getParams()[1];
				boolean withAddressUpdate = (Boolean) getParams()[2];
				String remoteUrl = (String) getParams()[3];
				String remoteThumb = (String) getParams()[4];
				ContentResolver cr = (ContentResolver) getParams()[5];

				String messageText = getMessageText();
				String pingPreviewTime = String.valueOf(getTimeout());

				List<Cloud9Message> messagesToSend = new ArrayList<Cloud9Message>();
				for (String jid : jids) {
					Cloud9Message message = new GalleryMessage();

					message.setTo(jid);

					if (message.getFrom() == null && jid.equalsIgnoreCase(RegisterManager.getInstance().getAccount().getJid())) {
						message.setFrom(jid);
					}

					message.setMessageType(Cloud9Message.MessageType.IMAGE);
					message.setRemoteMediaURL(remoteUrl);
					message.setRemoteThumbnailUri(remoteThumb);

					message.setIsPing(true);
					message.setBody(messageText);

					if (messageText.length() > 0) {
						Map<String, String> result = mSuperTextView.getPropertiesOfEditText();
						message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
						message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
						message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
						message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
					}

					message.setMessagePingPreviewTime(pingPreviewTime);
					message.setMessagePingMediaTextTemplate(mCurrentTemplate.getName());
					message.setMessagePingMediaFilter(mCurrentTemplate.getFilterName());
					message.setMessagePingMediaTextDisableTextBox(mIsTextBoxDisable);
					message.setMessagePingMediaTextEnableBlackFont(mMediaTextBlackEnabled);

					messagesToSend.add(message);

					// A save or send failure is logged for that recipient and does not stop the
					// remaining ones.
					try {
						message.save(cr);

						WidgetManager wm = WidgetManager.getInstance();
						wm.sendChatMessageTroughtXMPP(message);
					} catch (Exception e) {
						Log.e(TAG,"Error sending/saving ping: ", e);
					}
				}

				// messagesToSend has one entry per jid in the same order, so index i matches; each
				// chat row gets the message as its last one and is created when missing.
				if (withAddressUpdate) {
					int count = jids.size();
					for (int i = 0; i < count; i++) {
						String jid = jids.get(i);
						Cloud9Message message = messagesToSend.get(i);

						PingChat chat = PingMainComposerImageFragment.this.loadChatWithJid(jid);

						if (chat == null) {
							chat = new PingChat();
							chat.withJid = jid;
						}
						chat.lastMessage = message;
						chat.setLastMessageActivityDate(message.getDate());
						chat.setLastMessagePacketId(message.getPacketID());
						chat.save(cr);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
			}
		};
		memoryTask.setTaskName("SendPingMemoryTask");
		memoryTask.start(this, jids, withAddressUpdate, mOutsideMessage.getRemoteMediaURL(),
				mOutsideMessage.getRemoteThumbnailUri(), mActivity.getContentResolver());

		// Only the reference is cleared; no task is cancelled here.
		mPreUploadPingTask = null;

	}

	/**
	 * Values read on the UI thread travel as params, so the background work sees a snapshot taken
	 * at send time; the song and pre-upload fields are cleared right after start.
	 */
	private void sendMessageTask(final boolean withAddressUpdate, final List<String> jids, final boolean isGalleryMessage) {
		C9IMAsyncTask<Object, Void, Void> sendTask = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				List<String> jids = (List<String>) getParams()[1];
				boolean withAddressUpdate = (Boolean) getParams()[2];

				UploadMessageDataTask uploadTask = (UploadMessageDataTask) getParams()[3];

				boolean isGallery = (Boolean) getParams()[4];
				ITunesSongEntry songEntry = (ITunesSongEntry) getParams()[5];

				// Writes a fresh plain JPEG of mBitmap in the background; every recipient message
				// points at it as local media.
				File f = getDoodleFile(new File(getPingFile()), false, false);
				String thumbFileUri = Uri.fromFile(f).toString();

				String messageText = (String) getParams()[6];
				PingTemplate currentTemplate = (PingTemplate) getParams()[7];
				Map<String, String> stvProps = (Map<String, String>) getParams()[8];
				boolean isTextBoxDisable = (Boolean) getParams()[9];
				boolean mediaTextBlackEnabled = (Boolean) getParams()[10];

				String pingPreviewTime = String.valueOf(getTimeout());

				List<UploadableMessage> messagesToUpload = new ArrayList<UploadableMessage>();

				boolean sentToSelf = false;
				boolean accountIsDummy = RegisterManager.getInstance().getAccount().isDummy();
				// One message per recipient. A status id is addressed to oneself, marked as status
				// instead of ping, and saved as a Status24 whose id is also the packet id.
				for (String jid : jids) {
					boolean isStatusJid = UserManager.isStatusJid(jid);

					UploadableMessage message;
					if (isGallery) {
						message = new GalleryMessage();
					} else {
						message = new CameraMessage();
					}

					String myJid = RegisterManager.getInstance().getAccount().getJid();
					message.setTo(isStatusJid ? myJid : jid);

					if (message.getFrom() == null && (isStatusJid || (jid != null && jid.equalsIgnoreCase(myJid)))) {
						message.setFrom(myJid);
						sentToSelf = true;
					}

					if (isStatusJid) {
						message.setChatWithJid(myJid);
						message.setIsMyMessage(true);
					}

					// In case of dummy user, skip the upload processing
					message.setSkipUploadProcessing(accountIsDummy);

					message.setIsPing(!isStatusJid);
					message.setIsStatus(isStatusJid);

					message.setMessageType(Cloud9Message.MessageType.IMAGE);
					message.setLocalMediaUri(thumbFileUri);

					message.setBody(messageText);
					message.setMessagePingPreviewTime(pingPreviewTime);

					GeolocationManager.setWatermarksInMessage(message);

					if (messageText.length() > 0) {
						Map<String, String> result = stvProps;
						message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
						message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
						message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
						message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
					}

					message.setMessagePingMediaTextTemplate(currentTemplate.getName());
					message.setMessagePingMediaTextDisableTextBox(isTextBoxDisable);
					message.setMessagePingMediaTextEnableBlackFont(mediaTextBlackEnabled);

					if (songEntry != null)
						message.setSongEntry(songEntry);

					messagesToUpload.add(message);

					if (isStatusJid) {
						Status24 status = new Status24();
						status.setRandomStatusId();
						status.setMessage(message);
						message.tmpStatusRef = status;

						status.setStatusToFromValues(status);
						message.setPacketID(String.valueOf(status.getStatusId()));

						status.prepareStatusToSave();
						status.moveMessage();

						status.save(getActivity().getContentResolver());
					}

					// Dummy accounts do not send over XMPP when the upload finishes.
					message.setSendThroughXMPPWhenUploadFinishes(!accountIsDummy, getActivity().getContentResolver());
				}

				boolean sendOriginal = isToSendOriginalMessage();

				// With a pre-upload, a real account adds the recipient messages to it; without
				// one, the else branch creates a new upload task for them.
				if (uploadTask != null && sendOriginal) {
					// For a dummy account the recipient messages are not attached to the upload
					// task; when sending to oneself, the task's first message becomes a completed,
					// delivered local message and its file is copied under a name derived from its
					// remote URL.
					if (accountIsDummy) {
						if (sentToSelf) {

							UploadableMessage message = uploadTask.getMessages().get(0);
							// The gallery path becomes the remote URL first, so the file name
							// derived below comes from it.
							message.setRemoteMediaURL(Config.getPhotoGalleryPath()
									.getAbsolutePath());
						}


						if (sentToSelf) {
							UploadableMessage message = uploadTask.getMessages().get(0);
							String remoteMediaURL = message.getRemoteMediaURL();
							String name = EncryptUtils.getFileNameFromUri(remoteMediaURL);
							FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()),
									new File(Config.getFilePath(name)));

							message.setUploadStatus(UploadableMessage.UploadStatus.COMPLETED);
							message.setFrom(RegisterManager.getInstance().getAccount().getJid());
							message.setTo(RegisterManager.getInstance().getAccount().getJid());
							message.setMessageState(Cloud9Message.MessageState.DELIVERED_TO_USER, getActivity().getContentResolver());

							GeolocationManager.setWatermarksInMessage(message);

							if (songEntry != null) {
								message.setSongEntry(songEntry);
							}

							message.setIsPing(true);
							message.setBody(messageText);
							message.setMessagePingPreviewTime(pingPreviewTime);

							if (messageText.length() > 0) {
								Map<String, String> result = stvProps;
								message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
								message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
								message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
								message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
							}

							message.setMessagePingMediaTextTemplate(currentTemplate.getName());
							message.setMessagePingMediaTextDisableTextBox(isTextBoxDisable);
							message.setMessagePingMediaTextEnableBlackFont(mediaTextBlackEnabled);

							message.save(getActivity().getContentResolver());
							messagesToUpload.add(message);
						}

						// isGallery decides the delete-on-finish setting of the reused task; the
						// same choice is made in the real account branch.
						if (isGallery) {
							uploadTask.setDeleteUploadFileOnFinish(true);
						}
						else {
							uploadTask.setDeleteUploadFileOnFinish(false);
						}
					} else {
						uploadTask.addMessages(messagesToUpload);

						if (sentToSelf) {
							// A MessageToSelf built from the task's first message is added to the
							// same task.
							UploadableMessage original = uploadTask.getMessages().get(0);
							MessageToSelf messageToSelf = new MessageToSelf(original, true,
									getActivity().getContentResolver());
							GeolocationManager.setWatermarksInMessage(messageToSelf);
							uploadTask.addMessage(messageToSelf);
						}

						// Does a copy of uploaded media at same device
						if (sentToSelf) {
							UploadableMessage message = uploadTask.getMessages().get(0);
							String remoteMediaURL = message.getRemoteMediaURL();
							// When no remote URL is set yet, the gallery path is used instead to
							// derive the name of the local copy.
							if (remoteMediaURL == null) {
								Log.e(TAG,"Upload Failed. Trying backup option");
								remoteMediaURL = Config.getPhotoGalleryPath().getAbsolutePath();

								message.setRemoteMediaURL(remoteMediaURL);
							}

							String name = EncryptUtils.getFileNameFromUri(remoteMediaURL);
							FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()),
									new File(Config.getFilePath(name)));

						}
						if (isGallery) {
							uploadTask.setDeleteUploadFileOnFinish(true);
						}
						else {
							uploadTask.setDeleteUploadFileOnFinish(false);
						}
					}
				}
				else {
					// Without a pre-upload, a new task uploads the rendered file for all messages;
					// gallery and camera differ only in the third constructor argument.
					UploadMessageDataTask uploadTask2;
					if (isGallery) {
						uploadTask2 = new UploadMessageDataTask(mContext, messagesToUpload, false);
					}
					else {
						uploadTask2 = new UploadMessageDataTask(mContext, messagesToUpload, true);
					}

					if (sentToSelf && !RegisterManager.getInstance().getAccount().isDummy()) {
						UploadableMessage original = uploadTask2.getMessages().get(0);
						MessageToSelf messageToSelf = new MessageToSelf(original, true, getActivity().getContentResolver());
						GeolocationManager.setWatermarksInMessage(messageToSelf);
						uploadTask2.addMessage(messageToSelf);
					}

					// Does a copy of uploaded media at same device
					if (sentToSelf) {
						UploadableMessage message = uploadTask2.getMessages().get(0);
						String remoteMediaURL = message.getRemoteMediaURL();
						if (remoteMediaURL == null) {
							Log.e(TAG,"Upload Failed. Trying backup option");
							remoteMediaURL = Config.getPhotoGalleryPath().getAbsolutePath();

							message.setRemoteMediaURL(remoteMediaURL);
						}

						String name = EncryptUtils.getFileNameFromUri(remoteMediaURL);
						GeolocationManager.setWatermarksInMessage(message);
						FileUtils.copy(new File(Uri.parse(message.getLocalMediaUri()).getPath()),
								new File(Config.getFilePath(name)));

					}

					uploadTask2.start(new String[] { f.getAbsolutePath() });
				}

				// Status messages are skipped because they do not belong to a chat; index i still
				// matches jids because messagesToUpload gets one message per jid before anything
				// else is appended.
				if (withAddressUpdate) {
					int count = jids.size();
					ContentResolver cr = mActivity.getContentResolver();
					for (int i = 0; i < count; i++) {
						String jid = jids.get(i);
						UploadableMessage message = messagesToUpload.get(i);

						if (!message.isStatus()) {
							PingChat chat = PingMainComposerImageFragment.this.loadChatWithJid(jid);

							if (chat == null) {
								chat = new PingChat();
								chat.withJid = jid;
							}
							chat.lastMessage = message;
							chat.setLastMessageActivityDate(message.getDate());
							chat.setLastMessagePacketId(message.getPacketID());
							chat.save(cr);
						}
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
			}
		};

		// The text center is scaled from preview holder coordinates to whole view coordinates: cx
		// 300 in a 600 px wide holder inside a 1080 px wide view becomes 1080 × 300 / 600 = 540.
		Map<String, String> adjustedProperties = mSuperTextView.getPropertiesOfEditText();
		float cx = Float.valueOf(adjustedProperties.get("TEXT_CENTER_X"));
		float cy = Float.valueOf(adjustedProperties.get("TEXT_CENTER_Y"));

		View ph = getPreviewHolder();
		View v = getView();

		// Scale the text center from the preview holder to the whole view
		cx = v.getWidth() * cx / ph.getWidth();
		cy = v.getHeight() * cy / ph.getHeight();

		adjustedProperties.put("TEXT_CENTER_X", String.valueOf(cx));
		adjustedProperties.put("TEXT_CENTER_Y", String.valueOf(cy));

		// Locked together with the setImage threads, so no pending pre-upload can start between
		// reading mPreUploadPingTask and incrementing the generation.
		synchronized (this) {
			// A template with a filter needs the filter baked into the uploaded image, so the
			// plain pre-upload is replaced by one of the filtered render without text.
			if (!"none".equalsIgnoreCase(mCurrentTemplate.getFilterName())) {
				// Reprocess preupload with the selected filter applied.
				cancelPreUpload();
				startPreUpload(false, true);
			}

			sendTask.setTaskName("SendPingImageTask");
			sendTask.start(this, jids, withAddressUpdate, mPreUploadPingTask,
					isGalleryMessage, mITunesSongEntry, getMessageText(),
					mCurrentTemplate, adjustedProperties,
					mIsTextBoxDisable, mMediaTextBlackEnabled);

			// The pre-upload now belongs to the send task; incrementing the generation makes
			// pending setImage threads for this image skip their pre-upload.
			mPreUploadPingTask = null;
			mPreUploadGeneration++;
		}
		// The song is cleared and the preview filter set back to the first template, ready for the
		// next image.
		shutdownMediaPlayer();
		mITunesSongEntry = null;
		mITunesSongEntryPath = null;

		updatePickASongTipVisibility();

		// Clear everything to go back to the initial state
		mSnapContainer.setFilter(PingTemplate.getFilterByName(mActivity,
				Config.getPingTemplates().get(0).getFilterName()));
	}

	/**
	 * For web images nothing is uploaded: each recipient gets a copy of the picked message
	 * carrying the text properties, template, preview time and song, which is saved and sent over
	 * XMPP.
	 */
	private void sendBingMessageTask(final boolean withAddressUpdate, final List<String> jids, final String preview) {
		C9IMAsyncTask<Object, Void, Void> sendTask = new C9IMAsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				List<String> jids = (List<String>) getParams()[1];
				boolean withAddressUpdate = (Boolean) getParams()[2];
				String preview = (String) getParams()[3];

				ContentResolver contentResolver = (ContentResolver) getParams()[4];
				String body = (String) getParams()[5];
				ITunesSongEntry songEntry = (ITunesSongEntry) getParams()[6];

				List<Cloud9Message> messagesToUpload = new ArrayList<Cloud9Message>();
				for (String jid : jids) {
					// Each recipient gets its own copy of the picked image, with its own packet id.
					Parcel copy = Parcel.obtain();
					((BingMessage) mOutsideMessage).writeToParcel(copy, 0);
					copy.setDataPosition(0);
					Cloud9Message message = BingMessage.CREATOR.createFromParcel(copy);
					// The copy has been read, so the parcel is recycled right away.
					copy.recycle();

					message.setChatWithJid(jid);
					message.setTo(jid);
					message.setIsPing(true);

					message.setBody(body);

					if (body.length() > 0) {
						Map<String, String> result = mSuperTextView.getPropertiesOfEditText();
						message.setMessagePingMediaTextRelativePositionX(result.get("TEXT_CENTER_X"));
						message.setMessagePingMediaTextRelativePositionY(result.get("TEXT_CENTER_Y"));
						message.setMessagePingMediaTextScale(result.get("TEXT_SCALE"));
						message.setMessagePingMediaTextRotationDegrees(result.get("TEXT_ROTATION"));
					}

					message.setMessagePingMediaFilter(mCurrentTemplate.getFilterName());
					message.setMessagePingMediaTextTemplate(mCurrentTemplate.getName());
					message.setMessagePingMediaTextDisableTextBox(mIsTextBoxDisable);
					message.setMessagePingMediaTextEnableBlackFont(mMediaTextBlackEnabled);

					message.setMessagePingPreviewTime(preview);

					if (songEntry != null)
						message.setSongEntry(songEntry);

					message.save(contentResolver);

					// A send failure is only logged; the message is still counted for the chat
					// update below.
					try {
						WidgetManager wm = WidgetManager.getInstance();
						wm.sendChatMessageTroughtXMPP(message);
					} catch (Exception e) {
						Log.e(TAG,"error saving message picked from cloud images:" + e);
					}

					messagesToUpload.add(message);
				}

				if (withAddressUpdate) {
					int count = jids.size();
					ContentResolver cr = mActivity.getContentResolver();
					for (int i = 0; i < count; i++) {
						String jid = jids.get(i);
						Cloud9Message message = messagesToUpload.get(i);

						PingChat chat = PingMainComposerImageFragment.this.loadChatWithJid(jid);

						if (chat == null) {
							chat = new PingChat();
							chat.withJid = jid;
						}
						chat.lastMessage = message;
						chat.setLastMessageActivityDate(message.getDate());
						chat.setLastMessagePacketId(message.getPacketID());
						chat.save(cr);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Exception exception, Void result) {
				// intentionally empty
			}
		};

		sendTask.setTaskName("SendPingImageTask");
		sendTask.start(this, jids, withAddressUpdate, preview,
				mActivity.getContentResolver(), mSuperTextView.getEditText().getText().toString(), mITunesSongEntry);

		mPreUploadPingTask = null;
		shutdownMediaPlayer();
		mITunesSongEntry = null;
		mITunesSongEntryPath = null;

		updatePickASongTipVisibility();

		// Clear everything to go back to the initial state
		mSnapContainer.setFilter(PingTemplate.getFilterByName(mActivity,
				Config.getPingTemplates().get(0).getFilterName()));
	}


	/**
	 * Asks whether to invite; yes starts the invite flow with REQUEST_CODE_INVITE, whose result
	 * ends the send in onActivityResult, and no ends it at once. The host must be a PingComposer.
	 */
	private void handleTemporaryUsers(final List<User> users) {
		final PingComposer myActivity = (PingComposer) getActivity();
		final PingMainComposerImageFragment fragment = this;
		InviteAlertHelper.inviteAlertDialogForUsers(myActivity, users, new Utils.YesNoDialogListener() {
			@Override
			public void yesPressed(DialogInterface dialog) {
				InviteAlertHelper.showInviteToUsersForResult(myActivity, users, PingComposer.REQUEST_CODE_INVITE);
			}

			@Override
			public void noPressed(DialogInterface dialog) {
				fragment.finishSend();
			}
		});
	}

	private void finishSend() {
		// Clears the song stored in MainActivity once a send has been handed off.
		MainActivity.getInstance().setITunesSongEntry(null, null, false);
	}

	/**
	 * Returns the first chat row whose chat_with equals jid, or null when there is none; the
	 * cursor is closed before returning.
	 */
	private PingChat loadChatWithJid(String jid) {
		PingChat chat = null;

		ContentResolver resolver = mActivity.getContentResolver();
		Cursor cursor = resolver.query(PingChatContract.CONTENT_URI, null,
				"chat_with = ?", new String[] { jid }, null);

		if (cursor.moveToFirst()) {
			chat = PingChat.loadFromCursor(cursor, mContext);
		}

		cursor.close();
		return chat;
	}

	/**
	 * Brings the composer back to its initial state for a new image: clears flags, sets the
	 * timeout to 3, closes the selector, clears the text, selects the first template and filter,
	 * closes the popup, cancels the pre-upload and clears mType.
	 */
	public void reset() {

		System.gc();
		mCurrentIsSaved = false;
		mOriginalIsSaved = false;
		mCurrentIsMemory = false;
		mOriginalIsMemory = false;

		updateSaveButton();

		if(!isStatus())
		{
			mPingArea.setVisibility(View.GONE);
		}
		mSend.setVisibility(View.VISIBLE);
		setTimeout(3);
		updateCounterValue();

		if (mSelectorHidden == false) {
			hideOut();
		}

		dismissSuperTextView(true);

		mCurrentTemplate = Config.getPingTemplates().get(0);

		mIsTextBoxDisable = true;
		mMediaTextBlackEnabled = false;
		updateTextBoxVisibility();

		mSnapContainer.setFilter(
				PingTemplate.getFilterByName(
						mActivity,
						Config.getPingTemplates().get(0).getFilterName()));

		if (mTemplatesGalleryHidden == false) {
			toggleTemplatesKeyboard();
		}

		cancelPreUpload();

		mType = null;

		// Reset what was made with supertextview
		resetSuperTextView();
	}

	/**
	 * With takeTemplateIntoAccount and either text or a template other than the first, returns the
	 * full render; otherwise writes mBitmap as JPEG at quality 100 to a temp file.
	 */
	private File getDoodleFile(File dest, boolean takeTemplateIntoAccount, boolean useText) {
		File f;
		if (takeTemplateIntoAccount && (mSuperTextView.getEditText().length() > 0 || mCurrentTemplate.getIndex() > 0)) {
			f = getFullImage(dest, useText);
		} else {
			f = Config.getTempFile("doodle", ".jpg");

			try {
				FileOutputStream fos = new FileOutputStream(f);
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

				fos.flush();
				fos.close();
			} catch (Exception e) {
				// On a write error the temp file is still returned; the ping file is used only
				// when getTempFile gave null.
				Log.e(TAG,"Could not save doodle", e);
			}

			if (f == null) {
				f = new File(getPingFile());
			}
		}

		return f;
	}

	/**
	 * Filtered copy of mCurrentBitmapSetted; with useText and text present, the overlay's stored
	 * bitmap is drawn over it through the overlay's matrix. Unlike getBitmapWithFilter it neither
	 * reads nor deletes the cache file.
	 */
	private Bitmap getFullBitmap(boolean useText) {
		GPUImage gpi = new GPUImage(mContext);

		gpi.setImage(mCurrentBitmapSetted);
		gpi.setFilter(PingTemplate.getFilterByName(getActivity(), mCurrentTemplate.getFilterName()));

		Bitmap filtered = gpi.getBitmapWithFilterApplied();

		if (useText && mSuperTextView.getEditText().getText().length() > 0) {
			Bitmap text = mSuperTextView.mBitmap;
			if (text != null) {
				text.setHasAlpha(true);
				filtered = ImageUtils.overlaySpecial(filtered, text, mSuperTextView.mMatrix);
			}
		}

		return filtered;
	}

	/**
	 * Falls back to the cached fixed file when the in-memory bitmap is null, then deletes that
	 * file, so each cacheSettedBitmap call covers one fallback.
	 */
	private Bitmap getBitmapWithFilter(boolean useText) {
		GPUImage gpi = new GPUImage(mContext);

		Bitmap bmp = mCurrentBitmapSetted;
		if (bmp == null) {
			Log.e(TAG,"Error: Current bitmap setted is null!");
			bmp = loadCacheSettedBitmap();
			if (bmp == null) {
				Log.e(TAG,"Error: Cached bitmap is also null");
			}
		}

		gpi.setImage(bmp);
		gpi.setFilter(PingTemplate.getFilterByName(getActivity(), mCurrentTemplate.getFilterName()));
				
		Bitmap filtered = gpi.getBitmapWithFilterApplied();

		clearCacheSettedBitmap();
		
		// Text is drawn from getAsImage through the overlay's matrix, only when the editor holds
		// text.
		if (useText && mSuperTextView.getEditText().getText().length() > 0) {			
			Bitmap text = mSuperTextView.getAsImage();
			if (text != null) {
				text.setHasAlpha(true);
				filtered = ImageUtils.overlaySpecial(filtered, text, mSuperTextView.mMatrix);
			}
		}

		return filtered;
	}

	/**
	 * Writes getBitmapWithFilter as JPEG at quality 100 to a temp file; an error is logged and the
	 * temp file still returned.
	 */
	private File getFullImage(File dest, boolean useText) {
		File f = Config.getTempFile("fullimage", ".jpg");

		try {
			FileOutputStream fos = new FileOutputStream(f);

			Bitmap filtered = getBitmapWithFilter(useText);
			filtered.compress(Bitmap.CompressFormat.JPEG, 100, fos);

			fos.flush();
			fos.close();
		} catch (Exception e) {
			Log.e(TAG,"Could not save image", e);
		}

		if (f == null) {
			f = new File(getPingFile());
		}

		return f;
	}

	private boolean isMemory() {
		return mOriginalIsMemory;
	}

	private boolean isSaved() {
		return mOriginalIsSaved;
	}

	private void setIsMemory() {
		mOriginalIsMemory = true;
		updateSaveButton();
	}

	private void setIsSaved() {
		mOriginalIsSaved = true;
		updateSaveButton();
	}

	/**
	 * Gives close, save and send the same animation and visibility; the counter area is hidden in
	 * the non-status case.
	 */
	private void setViewAnimation(Animation growShare, int visibility) {
		mButtonX.setAnimation(growShare);
		isStatus();
		mSavePhoto.setAnimation(growShare);
		mSend.setAnimation(growShare);

		mButtonX.startAnimation(growShare);
		mButtonX.setVisibility(visibility);
		
		if(!isStatus())
		{
			mPingArea.setVisibility(View.GONE);
		}
		mSavePhoto.startAnimation(growShare);
		mSavePhoto.setVisibility(visibility);
		mSend.startAnimation(growShare);
		mSend.setVisibility(visibility);
	}

	/**
	 * Dispatches sub-activity results by request code only; each branch works with whatever data
	 * came back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PingComposer.REQUEST_CODE_INVITE: // invite friends
			finishSend();
			break;
		case PingComposer.REQUEST_CODE_WEB_IMAGES: // cloud images
			// A web pick marks the image as a memory, so the menu no longer offers adding to
			// memories.
			setIsMemory();

			if(data != null)
			{
				if(data.hasExtra("result_message"))
				{
					BingMessage m = (BingMessage) data.getExtras().get("result_message");
					setWebImage(m);
				}
			}

			break;
		case PingComposer.REQUEST_CODE_GALLERY: // gallery pick
			handleGalleryMessage(data);
			break;
		case PingComposer.REQUEST_CODE_MEMORIES: // memories
			mType = ComposerWidgetType.MEMORIES;

			// A null url leaves setOutsideImage with nothing to load.
			String url = data != null ? data.getStringExtra("result_url") : null;

			setMemoryImage(url);

			mOriginalIsMemory = true;
			break;
		default:
			break;
		}
	}

	public void openWebImages() {
		Intent intent = new Intent(getActivity(), CloudImagesActivity.class);
		getActivity().startActivityForResult(intent, PingComposer.REQUEST_CODE_WEB_IMAGES);
	}

	private void setMemoryImage(final String url)
	{
		mOutsideMessage = new GalleryMessage();
		mOutsideMessage.setRemoteMediaURL(url);
		setOutsideImage();
	}

	/**
	 * A web pick replaces the image and cancels the previous image's pre-upload; setOutsideImage
	 * then loads it without starting a new one.
	 */
	private void setWebImage(final BingMessage bingMessage) {
		mOutsideMessage = bingMessage;
		mType = ComposerWidgetType.BING;

		cancelPreUpload();

		setOutsideImage();
	}

	/**
	 * Both WithoutDoodle checks return the same as the plain type checks.
	 */
	private boolean isBingMessageWithoutDoodle() {
		return isBingMessage();
	}

	private boolean isMemoriesMessageWithoutDoodle() {
		return isMemoriesMessage();
	}

	private boolean isBingMessage()
	{
		return mType != null && mType == ComposerWidgetType.BING;
	}

	private boolean isGalleryMessage()
	{
		return mType != null && mType == ComposerWidgetType.GALLERY;
	}

	private boolean isMemoriesMessage()
	{
		return mType != null && mType == ComposerWidgetType.MEMORIES;
	}

	/**
	 * Clears the preview right away, then resolves and loads the pick through AutoRunnable.
	 */
	private void handleGalleryMessage(final Intent intent) {
		setupSnapContainer(null);

		new AutoRunnable() {
			@Override
			public void run() {
				handleGalleryMessageAux(intent);
			}
		};
	}

	private void handleGalleryMessageAux(final Intent intent) {
		mType = ComposerWidgetType.GALLERY;

		System.gc();

		String filePath = null;
		Uri uri = null;
		if (intent != null) {
			uri = intent.getData();
		}

		Cursor cursor = null;
		try {
			cursor = myInstance.getActivity().getContentResolver().query(uri,
					null, null, null, null);
		}
		catch (Exception e) {
			Log.e(TAG,"Could not get cursor", e);
		}
		// The cursor is null when the query threw or returned nothing, e.g. for a null URI.
		if (cursor != null && cursor.moveToFirst()) {
			try {
				filePath = cursor
						.getString(cursor.getColumnIndex("_data"));
			}
			catch (Exception e) {
				Log.e(TAG,"error getting filePath from cursor", e);
			}

			// Remote gallery entries are downloaded first
			if (filePath != null
					&& (filePath.startsWith("http://") || filePath
							.startsWith("https://"))) {
				// The cursor is closed before the task receives it, so the task's own close is
				// skipped because isClosed is true.
				cursor.close();
				new ExternalGalleryMediaDownload(myInstance.getActivity(), cursor, "",
						filePath).start();
				return; // task will take care of setting the image
			}

			cursor.close();
		} else if (cursor != null) {
			cursor.close();
		}

		File mLocalMediaFile = null;

		if (filePath == null) {
			// Without a file path, copy the content:// stream to a cache file
			if (uri != null && uri.toString().startsWith("content://")) {
				// Copies the stream into a pick_gallery temp file in the external cache; both
				// streams are closed in finally even when the copy fails.
				InputStream is = null;
				OutputStream fos = null;
				try {
					is = myInstance.getActivity()
							.getContentResolver().openInputStream(uri);

					mLocalMediaFile = File.createTempFile("pick_gallery", ".cache", myInstance
							.getActivity().getApplicationContext().getExternalCacheDir());

					fos = new FileOutputStream(
							mLocalMediaFile.getAbsolutePath());
					IoUtils.copyStream(is, fos, null);
				}
				catch (Exception e) {
					Log.d(TAG,"Error reading from content:// uri", e);
				}
				finally {
					IoUtils.closeSilently(fos);
					IoUtils.closeSilently(is);
				}
			}
		}
		else {
			mLocalMediaFile = new File(filePath);
		}

		if (mLocalMediaFile != null) {
			UploadableMessage message = new GalleryMessage();

			File thumbFile = mLocalMediaFile.getAbsoluteFile();
			setPingFile(mLocalMediaFile.getAbsolutePath());

			ImageSize thumbSize = null;
			if (mMediaType == MainActivity.MediaType.Image) {
				message.setMessageType(Cloud9Message.MessageType.IMAGE);
				thumbFile = mLocalMediaFile.getAbsoluteFile();

				try {
					thumbSize = ImageUtils.getAspectFitImageSize(
							Uri.fromFile(thumbFile), 182,
							224);
				} catch (Exception e) {
					Log.e(TAG,"error getting aspect fit for image: " + e);
					thumbSize = new ImageSize(0, 0);
				}
			}

			final String localUri = "file://" + mLocalMediaFile.getAbsolutePath();

			message.setLocalMediaUri(localUri);
			message.setLocalThumbUri("file://" + thumbFile.getAbsolutePath());
			message.setThumbSize(thumbSize);

			// Screen size is read here and captured for the aspect-fit size computed in the load
			// callback.
			final Point size = getScreenSize();
			final int width = size.x;
			final int height = size.y;

			final File mLocalFile = mLocalMediaFile;

			int imageNotFoundIcon = Utils.getResourceId(mActivity,
					R.attr.theme_DrawableNoPhotoPings);
			DisplayImageOptions displayOptions = ImageUtils
					.getBasicImageDisplayOptions(imageNotFoundIcon);
			ImageLoader imageLoader = ImageLoader.getInstance();

			imageLoader.loadImage(localUri, displayOptions,
                    new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							// The loaded image is decoded again with 40 dp bounds before being set
							// as the composer image.
							Bitmap bitmap = ImageUtils.decodeAspectFitBitmap(
									Uri.parse(imageUri), loadedImage,
									(int) Utils
											.convertDpToPixel(40,
													mActivity),
									(int) Utils
											.convertDpToPixel(40,
													mActivity));

							try {
								mGlobalSize = ImageUtils.getAspectFitImageSize(Uri.fromFile(mLocalFile),width,height);
							} catch (IOException e) {
								e.printStackTrace();
							}

							// true starts a pre-upload of the newly picked image.
							setImage(bitmap, true);

							C9IMAsyncTask<Bitmap, Void, Bitmap> blurImageLoader = new C9IMAsyncTask<Bitmap, Void, Bitmap>() {
								Bitmap original;
								@Override
								protected Bitmap doInBackground() throws Exception {
									return null;
								}

								@Override
								protected void onPostExecute(
										Exception exception, Bitmap bmpBlurred) {
									mSnapBlured.setImageBitmap(bmpBlurred);
									mSnapBlured.setVisibility(View.VISIBLE);
								}

			                };

							blurImageLoader.start(bitmap);

						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
                    });
		}
	}

	private boolean isStatus() {
		return false;
	}

	public void setMType(ComposerWidgetType type)
	{
		mType = type;
	}

	public boolean isToSendOriginalMessage() {
		return true;
	}

	/**
	 * Shows bmp in the preview (null clears it) and records it as the source for filtered exports
	 * and template thumbnails.
	 */
	public void setupSnapContainer(final Bitmap bmp) {
		mSnapContainer.setRatio(0);
		mSnapContainer.setImage(bmp);

		mCurrentBitmapSetted = bmp;
	}

	public void pinched() {
	}

	private RelativeLayout mMenuContainer = null;
	long now = 0;

	/**
	 * Overrides that fall back to the template's own values when null; clearCurrentTemplateValues
	 * nulls font and size and sets alignment back to c.
	 */
	private String mCurrentFontSize = DEFAULT_PING_FONT_SIZE;
	private String mCurrentFont = DEFAULT_PING_FONT;
	private String mCurrentFontAlignment = "c";

	/**
	 * The first tap builds the popup through loadPopUp; every tap then opens or closes it.
	 */
	private View.OnClickListener mTemplatesClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mInitial) {
				mInitial = false;
				loadPopUp();
			}
			toggleTemplatesKeyboard();
		}
	};

	/**
	 * True while the template popup is closed; toggleTemplatesKeyboard flips it and many methods
	 * close the popup through it.
	 */
	private boolean mTemplatesGalleryHidden = true;
	/**
	 * -1 until a template position has been applied; the fling end handler ignores changes until
	 * then.
	 */
	private int mLastTemplatePositionRendered = -1;
	private PingTemplate mCurrentTemplate = PingTemplate.getPingTemplateByName(DEFAULT_PING_TEMPLATE);

	private RelativeLayout templatePopUp;
	private RelativeLayout templatePopupLayout;
	Button insidePopupButton, popupButton;
	TextView popupText;
	PopupWindow popupMessage;
	private PopupWindow mTemplatePopupWindow;
	private boolean mInitial = true;

	/**
	 * Lazy lookup; the empty click listener makes the container clickable, so it consumes taps
	 * that would otherwise reach the views below.
	 */
	private RelativeLayout getMenuContainer() {
		if (mMenuContainer == null) {
			mMenuContainer = (RelativeLayout) main
					.findViewById(R.id.menu_container);
			mMenuContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}

		return mMenuContainer;
	}

	private ImageView getRemoveBoxImageView() {
		if (mRemoveBox == null) {
			mRemoveBox = (ImageView) main.findViewById(R.id.remove_box_image);
		}

		return mRemoveBox;
	}

	private ImageView getTemplatesImageView() {
		if (mTemplatesImage == null) {
			mTemplatesImage = (ImageView) main
					.findViewById(R.id.templates_image);
		}

		return mTemplatesImage;
	}

	private LinearLayout mTemplatesHolder = null;

	private LinearLayout getTemplatesHolder() {
		if (mTemplatesHolder == null) {
			mTemplatesHolder = (LinearLayout) main
					.findViewById(R.id.templates_holder);
		}

		return mTemplatesHolder;
	}

	/**
	 * Picks the bucket icon for the current style and shows it unless the text is empty and the
	 * keyboard closed.
	 */
	public void updateTextBoxVisibility() {
		int r;

		if (mIsTextBoxDisable == true) {
			if (mMediaTextBlackEnabled) {
				// Show black
				r = R.drawable.mus_bucket_black;
			} else {
				// Show white
				r = R.drawable.mus_bucket_white;
			}
		} else {
			// Show filled
			r = R.drawable.mus_bucket_fill;
		}

		ImageView imgView = getRemoveBoxImageView();
		imgView.setImageResource(r);
		mSuperTextView.customizeEditText();

		if (mSuperTextView.getEditText().getText().length() <= 0 && mIsKeyboardShowing == false) {
			imgView.setVisibility(View.INVISIBLE);
		} else {
			imgView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Cycles styles: box off with white text, then box off with black text, then filled box, then
	 * back to box off with white text.
	 */
	public void switchTextBoxVisibility() {
		if (mIsTextBoxDisable) {
			if (mMediaTextBlackEnabled) {
				mIsTextBoxDisable = false;
				mMediaTextBlackEnabled = false;
			} else {
				mIsTextBoxDisable = true;
				mMediaTextBlackEnabled = true;
			}
		} else {
			mIsTextBoxDisable = true;
			mMediaTextBlackEnabled = false;
		}

		updateTextBoxVisibility();
	}

	/**
	 * Builds the gallery on first use, inflating the popup if needed, with an adapter of filtered
	 * thumbnails. Templates are applied only while the popup is open; while it is closed the
	 * selection only follows mCurrentTemplate.
	 */
	private EcoGallery getTemplatesGallery() {
		if (mTemplatesGalleryHolder == null) {
			if (templatePopUp == null) {
				this.loadPopUp();
			}
			mTemplatesGalleryHolder = (EcoGallery) templatePopUp
					.findViewById(R.id.gallery);

			mTemplatesAdapter = new TemplatesGalleryAdapter(mActivity,
					mCurrentBitmapSetted);
			mTemplatesGalleryHolder.setAdapter(mTemplatesAdapter);
			if (mTemplatesGalleryHidden) {
				mTemplatesGalleryHolder.setSelection(mCurrentTemplate
						.getIndex());
			}

			mTemplatesGalleryHolder.setCallbackDuringFling(true);

			EndScrollInterface lastPositionListener = new EndScrollInterface() {
				@Override
				public void handleLastPositionScroll() {
					if (mTemplatesGalleryHolder != null) {
						int position = mTemplatesGalleryHolder
								.getSelectedItemPosition();

						// At the end of a fling the landing position is applied when it differs
						// from the last rendered one, which covers items passed during a fast
						// fling.
						if (mLastTemplatePositionRendered != -1
								&& mLastTemplatePositionRendered != position
								&& mTemplatesGalleryHidden == false) {
							mCurrentTemplate = Config.getPingTemplates().get(
									position);
							clearCurrentTemplateValues();
							customizeComposerForTemplates();
							mSnapContainer.setFilter(PingTemplate
									.getFilterByName(
											mActivity,
											mCurrentTemplate.getFilterName()));
						}
					}
				}
			};

			mTemplatesGalleryHolder
					.setLastPositionListener(lastPositionListener);

			mTemplatesGalleryHolder
					.setOnItemSelectedListener(new EcoGalleryAdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(
								EcoGalleryAdapterView<?> parent, View view,
								int position, long id) {
							// Only movement at velocity 3000 or below applies the selected
							// template here; faster flings are left to the fling end handler.
							if (mLastTemplatePositionRendered != position
									&& mTemplatesGalleryHolder
											.getCurrentVelocity() <= 3000) {

								mLastTemplatePositionRendered = position;
								if (mTemplatesGalleryHidden == false) {
									mCurrentTemplate = Config.getPingTemplates()
											.get(position);
									clearCurrentTemplateValues();
									customizeComposerForTemplates();
									mSnapContainer
											.setFilter(PingTemplate
													.getFilterByName(
															mActivity,
															mCurrentTemplate
																	.getFilterName()));
								}
							}
						}

						@Override
						public void onNothingSelected(
								EcoGalleryAdapterView<?> parent) {

						}
					});
		} else {
			if (mTemplatesGalleryHidden) {
				mTemplatesGalleryHolder.setSelection(mCurrentTemplate
						.getIndex());
			}
		}

		return mTemplatesGalleryHolder;
	}

	/**
	 * One cell per configured template, showing the image through that template's filter and the
	 * template name in its typeface.
	 */
	private class TemplatesGalleryAdapter extends BaseAdapter {
		private ArrayList<PingTemplate> mTemplates;
		private LayoutInflater mInflater;
		private Bitmap mOriginImage;
		/**
		 * Replaced as a whole by the background render and volatile, so getView sees either the
		 * old list or the complete new one.
		 */
		private volatile ArrayList<Bitmap> mBitmapsFiltered = new ArrayList<Bitmap>();
		private Bitmap mScaledOriginalImage;

		private Context context;
		private TextView mText;
		private RoundedImageView mBackground;

		TemplatesGalleryAdapter(Activity activity, Bitmap originalImage) {
			context = activity;
			mTemplates = Config.getPingTemplates();
			mInflater = LayoutInflater.from(context);
			mOriginImage = originalImage;
		}

		/**
		 * Scales the image to one cell, then renders every filtered thumbnail on a GCD runnable;
		 * setImage calls this from its own thread.
		 */
		public void setOriginalImage(Bitmap bitmap) {
			mOriginImage = bitmap;

			mScaledOriginalImage = ImageUtils.aspectFitBitmap(mOriginImage,
					(int) Utils.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP, context),
					(int) Utils.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP, context));

			if (mOriginImage != null) {
				final Context finalContext = context;
				// Pre-render one filtered thumbnail per template
				new GCD.GCDRunnable(GCD.GCDPriority.NORMAL) {
					@Override
					public void run() {
						// A new list is filled and then published whole, so that index i holds the
						// thumbnail for template i.
						ArrayList<Bitmap> filtered = new ArrayList<Bitmap>();
						// Each template gets its own GPUImage over the scaled image, so list index
						// i holds the thumbnail for template i.
						for (PingTemplate pt : mTemplates) {
							GPUImage gpi = new GPUImage(finalContext);
							gpi.setImage(mScaledOriginalImage);
							gpi.setFilter(PingTemplate.getFilterByName(
									getActivity(), pt.getFilterName()));

							filtered.add(gpi.getBitmapWithFilterApplied());
						}
						mBitmapsFiltered = filtered;
					}
				};
			}
		}

		@Override
		public int getCount() {
			return Config.getPingTemplates().size();
		}

		@Override
		public Object getItem(int position) {
			return mTemplates.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.templates_gallery_cell,
						parent, false);
			}

			mText = (TextView) convertView.findViewById(R.id.text);
			mBackground = (RoundedImageView) convertView
					.findViewById(R.id.background);
			mBackground.setCornerRadius(Utils.convertDpToPixel(10, context));
			mBackground.mutateBackground(true);
			mBackground.setImageDrawable(null);

			PingTemplate pt = mTemplates.get(position);

			// Until the background list is filled, get throws IndexOutOfBoundsException and the
			// cell is rendered directly from the full original.
			try {
				mBackground.setImageBitmap(mBitmapsFiltered.get(position));
			} catch (Exception e) {
				GPUImage gpi = new GPUImage(getActivity());
				if (mOriginImage != null) {
					gpi.setImage(mOriginImage);
					gpi.setFilter(PingTemplate.getFilterByName(getActivity(),
							pt.getFilterName()));

					mBackground.setImageBitmap(gpi.getBitmapWithFilterApplied());
				} else {
					Log.w(TAG,"GPUImage did not have mOriginImage on getview");
				}
			}

			mText.setText(pt.getName());
			mText.setTextColor(Color.WHITE);

			try {
				mText.setTypeface(pt.getTypeface());
			} catch (Exception e) {
				Log.e(TAG,"Error setting the font of action bar");
			}
			mText.setTextSize(pt.getFontSizeSize());

			return convertView;
		}
	}

	/**
	 * Applies the current template to the icons and the text editor after any template or style
	 * change.
	 */
	private void customizeComposerForTemplates() {
		boolean useDarkElements = mCurrentTemplate.isUseDarkText();

		prepareIconsForTemplates(useDarkElements);
		mSuperTextView.customizeEditText();
	}

	/**
	 * Sets the bucket icon for the text-box style, the templates or keyboard icon depending on
	 * whether the popup is open, and the song thumbnails and send colour depending on whether a
	 * song is attached.
	 */
	private void prepareIconsForTemplates(boolean darkTextNotLightText) {
		Drawable templatesDrawable = Utils.getDrawableFromTheme(mActivity,
				R.attr.theme_DrawablePingComposerTemplates);

		Drawable keyboardDrawable = Utils.getDrawableFromTheme(mActivity, R.attr.theme_DrawablePingComposerKeyboard);

		int r;
		if (mIsTextBoxDisable == true) {
			if (mMediaTextBlackEnabled == true) {
				// Show black
				r = R.drawable.mus_bucket_black;
			} else {
				// Show white
				r = R.drawable.mus_bucket_white;
			}

		} else {
			// Show filled
			r = R.drawable.mus_bucket_fill;
		}
		getRemoveBoxImageView().setImageResource(r);

		if (mTemplatesGalleryHidden == false) {
			getTemplatesImageView().setImageDrawable(keyboardDrawable);
		} else {
			getTemplatesImageView().setImageDrawable(templatesDrawable);
		}

		ImageLoader imageLoader = ImageLoader.getInstance();

		if (mITunesSongEntry == null) {
			RoundedImageView imgView = getMusicVideoImageInBottomHolder();

			imageLoader.cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.mus_pick_song_preview);
			imgView.setBorderColor(0);

			imgView = getMusicVideoImage();
			imageLoader.cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.mus_pick_song_preview);
			imgView.setBorderColor(0);

			mSend.setBackgroundColor(0);
		} else {
			RoundedImageView imgView = getMusicVideoImageInBottomHolder();
			imageLoader.displayImage(mITunesSongEntry.thumbLink, imgView);
			imgView.setBorderColor(Color.parseColor("#212121"));

			imgView = getMusicVideoImage();
			imageLoader.displayImage(mITunesSongEntry.thumbLink, imgView);
			imgView.setBorderColor(Color.parseColor("#212121"));

			mSend.setBackgroundColor(Color.parseColor("#009cff"));
		}
	}

	/**
	 * Opens the popup at the bottom sized to the current keyboard height, or dismisses it;
	 * mTemplatePopupWindow must already exist, which loadPopUp ensures on the first templates tap.
	 */
	private void toggleTemplatesKeyboard() {
		if (mTemplatesGalleryHidden == true) {

			// mKeyboardHeight is dynamic, so the popup window may need resizing
			if (mTemplatePopupWindow != null && mTemplatePopupWindow.getHeight() != mKeyboardHeight) {
				mTemplatePopupWindow.setHeight(mKeyboardHeight);
			}

			mTemplatePopupWindow.showAtLocation(main, Gravity.BOTTOM, 0, 0);

			mTemplatesGalleryHidden = false;
		} else {

			mTemplatePopupWindow.dismiss();

			mTemplatesGalleryHidden = true;
		}
		customizeComposerForTemplates();
	}

	/**
	 * Reapplies template icons and moves the template gallery to the current template.
	 */
	private void prepareTemplateLayoutFromPreferences() {
		loadColorPingsPreferences();

		customizeComposerForTemplates();

		placeScrollerAccordingToTemplate();
	}

	/**
	 * Finds the index of mCurrentTemplate by equals (the last match wins) and selects it;
	 * getTemplatesGallery builds the gallery and popup view when they are not there yet.
	 */
	private void placeScrollerAccordingToTemplate() {
		int size = Config.getPingTemplates().size();
		int currentPosition = -1;
		for (int i = 0; i < size; i++) {
			if (Config.getPingTemplates().get(i).equals(mCurrentTemplate)) {
				currentPosition = i;
			}
		}

		if (currentPosition != -1) {
			getTemplatesGallery().setSelection(currentPosition);
			mLastTemplatePositionRendered = currentPosition;

		}

	}

	private void saveTemplatesPreferences() {
	}

	private void loadColorPingsPreferences() {
	}

	private String getCurrentFont() {
		return mCurrentFont != null ? mCurrentFont : mCurrentTemplate
				.getFontName();
	}

	/**
	 * Box off gives black or white text by flag; a filled box uses the template's colour.
	 */
	private int getCurrentFontColor() {
		if (mIsTextBoxDisable) {
			if (mMediaTextBlackEnabled) {
				return Color.BLACK;
			} else {
				return Color.WHITE;
			}
		} else {
			return mCurrentTemplate.getFontColorColor();
		}
	}


	private String getCurrentFontAlignment() {
		return mCurrentFontAlignment != null ? mCurrentFontAlignment
				: mCurrentTemplate.getAlign();
	}

	private String getCurrentFontSize() {
		return mCurrentFontSize != null ? mCurrentFontSize : mCurrentTemplate.getFontSize();
	}

	@Override
	public PingTemplate getCurrentTemplate() {
		return mCurrentTemplate;
	}

	@Override
	public boolean getTextBoxBackgroundActive() {
		return !mIsTextBoxDisable;
	}

	@Override
	public boolean getTextBoxFontColorIsBlack() {
		return mMediaTextBlackEnabled;
	}

	private void clearCurrentTemplateValues() {
		mCurrentFont = null;
		mCurrentFontAlignment = "c";
		mCurrentFontSize = null;
	}

	public void downMovement() {
	}

	/*
	 * Moves the SuperTextView vertically by yDiff.
	 */
	@Override
	public void moveSuperTextY(int yDiff) {
		float yPos = mSuperTextView.getY();
		yPos += yDiff;
		mSuperTextView.setY(yPos);
	}

	/**
	 * While the menu shows, the selector closes and send fades out over 100 ms; when it hides,
	 * send fades in over 200 ms and the counter area is hidden.
	 */
	public void displayIconsAccordingToMenu(boolean isShowingMenu) {
		if (isShowingMenu)
		{
			if (mSelectorHidden == false)
				slideOut();

			ObjectAnimator.ofFloat(mSend, "alpha", 1f, 0f).setDuration(100).start();
		} else {
			ObjectAnimator.ofFloat(mSend, "alpha", 0f, 1f).setDuration(200).start();

			mPingArea.setVisibility(View.GONE);
		}
	}

	@Override
	public void hideSoftKeyboard(View view) {
		// Repeated calls do nothing; the flag is cleared before the keyboard is hidden, so the
		// layout listener sees the new state.
		if (mIsKeyboardShowing) {
			mIsKeyboardShowing = false;

			if (mActivity != null) {
				mActivity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

			}
			KeyboardUtils.hideSoftKeyboard(view);
			showMenuContainer(false);
		}
	}

	@Override
	public void showSoftKeyboard(View view) {
		// Repeated calls do nothing; the flag is set first so showMenuContainer positions the menu
		// for a visible keyboard.
		if (mIsKeyboardShowing == false) {
			mIsKeyboardShowing = true;

			if (mActivity != null) {
				mActivity.getWindow()
						.setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			KeyboardUtils.showSoftKeyboard(view);
			showMenuContainer(mIsKeyboardShowing);
		}
	}

	/**
	 * A left swipe selects the next template and its filter. The gallery flings one cell width to
	 * the left, but when the result is index 0 the selection is set directly instead.
	 */
	@Override
	public void leftMovement() {
		PingTemplate pt = mCurrentTemplate.getNextTemplate();
		mCurrentTemplate = pt;
		clearCurrentTemplateValues();
		customizeComposerForTemplates();
		mSnapContainer.setFilter(PingTemplate.getFilterByName(mActivity, mCurrentTemplate.getFilterName()));

		if (mCurrentTemplate.getIndex() == 0) {
			getTemplatesGallery().setSelection(mCurrentTemplate.getIndex(),
					true);
		} else {
			getTemplatesGallery()
					.getFlingRunnable()
					.startUsingDistance(
							-(int) Utils
									.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP,
											mActivity));
		}
	}

	/**
	 * A right swipe selects the previous template; when the result is the last index the selection
	 * is set directly, otherwise the gallery flings one cell width to the right.
	 */
	@Override
	public void rightMovement() {
		PingTemplate pt = mCurrentTemplate.getPreviousTemplate();
		mCurrentTemplate = pt;
		clearCurrentTemplateValues();
		customizeComposerForTemplates();
		mSnapContainer.setFilter(PingTemplate.getFilterByName(mActivity, mCurrentTemplate.getFilterName()));

		if (mCurrentTemplate.getIndex() == Config.getPingTemplates().size() - 1) {
			getTemplatesGallery().setSelection(mCurrentTemplate.getIndex(),
					true);
		} else {
			getTemplatesGallery()
					.getFlingRunnable()
					.startUsingDistance(
							(int) Utils
									.convertDpToPixel(PingComposer.GALLERY_CELL_WIDTH_DP,
											mActivity));
		}
	}

	/**
	 * Inflates the templates layout once, builds the gallery, then creates the popup window with
	 * the current keyboard height.
	 */
	public void loadPopUp() {
		int templatePopupId = R.layout.templates_gallery;

		if (templatePopUp == null) {
			templatePopUp = (RelativeLayout) mActivity.getLayoutInflater()
					.inflate(templatePopupId, null);
		}

		getTemplatesGallery();
		init(mKeyboardHeight);
	}

	public void init(int keyboardHeight) {
		// A height of 0 or less falls back to 300 dp, used when no keyboard height is known.
		if (keyboardHeight <= 0) {
			keyboardHeight = (int) Utils.convertDpToPixel(300,
					getActivity());
		}
		mKeyboardHeight = keyboardHeight;
		popupText = new TextView(mActivity);
		insidePopupButton = new Button(mActivity);
		templatePopupLayout = new RelativeLayout(mActivity);

		insidePopupButton.setText("OK");
		popupText.setText("This is Popup Window.press OK to dismiss it.");

		popupText.setBackgroundColor(Color.RED);
		popupText.setHeight(keyboardHeight);

		popupText.setPadding(0, 0, 0, 20);

		this.templatesPopUpInit(keyboardHeight);

		// The templates view is removed from any earlier parent before it is added, since a view
		// can have only one parent.
		templatePopupLayout.removeView(templatePopUp);
		ViewGroup parent = (ViewGroup) templatePopUp
				.getParent();
		if (parent != null) {

			parent.removeView(templatePopUp);
		}
		templatePopupLayout.addView(templatePopUp);

	}

	/**
	 * Dismisses a showing popup and creates a new one with MATCH_PARENT width; the false argument
	 * makes it not focusable.
	 */
	private void templatesPopUpInit(int keyboardHeight) {

		if (mTemplatePopupWindow != null && mTemplatePopupWindow.isShowing()) {
			mTemplatePopupWindow.dismiss();
		}
		int popupHeight = keyboardHeight > 0 ? keyboardHeight
				: (int) Utils.convertDpToPixel(300, getActivity());

		mTemplatePopupWindow = new PopupWindow(templatePopupLayout,
				ViewGroup.LayoutParams.MATCH_PARENT, popupHeight, false);
		mTemplatePopupWindow.setContentView(templatePopupLayout);

		showMenuContainer(mIsKeyboardShowing);

	}

	/**
	 * Nulls every lazily found view that belongs to the inflated layout, so the getters look them
	 * up again.
	 */
	private void clearLayoutInstances() {
		mMenuContainer = null;
		mTemplatesHolder = null;
		mTemplatesImage = null;
		mRemoveBox = null;
		mTemplatesGalleryHolder = null;
		mMusicVideoImageInBottomHolderHolder = null;
		mMusicVideoImageInBottomHolder = null;
		mMusicVideoImage = null;
		mMusicVideoImageHolder = null;
	}

	@Override
	public void sendComposing() {
	}

	/**
	 * Loads the outside message's image (web URI or remote URL) through a hidden helper ImageView.
	 * On success it becomes the preview, web and memory images skip the pre-upload, thumbnails are
	 * refreshed, and the image is written to a temp file that becomes the ping file; without a URI
	 * nothing happens.
	 */
	private void setOutsideImage() {
		DisplayImageOptions imageDisplayOptions = ImageUtils.getBasicImageDisplayOptions(R.drawable.cloud_images_download_failed_icon);

		String uri = mOutsideMessage instanceof BingMessage ? ((BingMessage) mOutsideMessage).getRemoteMediaUri()
				: mOutsideMessage != null ? mOutsideMessage.getRemoteMediaURL() : null;

		if (uri != null) {
			final ImageLoader imageLoader = ImageLoader.getInstance();
			ImageView imgView = (ImageView) mView.findViewById(R.id.just_to_load_image_to_blur);
			imageLoader.displayImage(uri, imgView, imageDisplayOptions, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
					setupSnapContainer(loadedImage);

					if (isBingMessageWithoutDoodle() || isMemoriesMessageWithoutDoodle()) {
						C9IMAsyncTask<Bitmap, Void, Bitmap> blurImageLoader = new C9IMAsyncTask<Bitmap, Void, Bitmap>() {
							Bitmap original;
							@Override
							protected Bitmap doInBackground() throws Exception {
								return null;
							}

							@Override
							protected void onPostExecute(
									Exception exception, Bitmap bmpBlurred) {
								mSnapBlured.setImageBitmap(bmpBlurred);
								mSnapBlured.setVisibility(View.VISIBLE);
							}


						};

						blurImageLoader.start(loadedImage);
					}

					if (isBingMessageWithoutDoodle() || isMemoriesMessageWithoutDoodle()) {
						setImage(loadedImage, false);
					} else {
						setImage(loadedImage, true);
					}

					// Update filtered images for memory load
					if (mTemplatesAdapter != null) {
						// Thumbnails are rebuilt from the preview's render with its current filter
						// applied.
						mTemplatesAdapter.setOriginalImage(mSnapContainer.getGPUImage().getBitmapWithFilterApplied());
					}

					try {
						File f = Config.getTempFile("memory", ".png");
						OutputStream os = new FileOutputStream(f);
						loadedImage.compress(Bitmap.CompressFormat.JPEG, 95, os);
						os.flush();
						os.close();

						setPingFile(f.getAbsolutePath());
					} catch (Exception e) {
						Log.e(TAG,"Error saving file", e);
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}

			});
		}
	}

	/**
	 * Shows a blocking progress dialog and copies the song fields on the UI thread, builds the
	 * video and merges the song in the background, then shares a video on success or the plain
	 * image otherwise and deactivates the composer pager.
	 */
	class sharePhotoMusicAsyncTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		File finalResult = null;
		ITunesSongEntry pItunesSongEntry = null;
		String pItunesSongEntryPath = null;
		
		@Override
		protected void onPreExecute() {
		    progress = new ProgressDialog(getActivity());
		    progress.setMessage("Processing your awesome tape");
		    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    progress.setIndeterminate(true);
		    progress.setCancelable(false);
		    progress.show();
		    pItunesSongEntry = mITunesSongEntry;
		    pItunesSongEntryPath = mITunesSongEntryPath;
		    
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The video is built from the normal export, i.e. filtered, with text and watermark.
			String outFile = VideoUtils.createVideoFromImage(getBitmapToExport(BitmapExportType.NORMAL), 15.0f);
			Boolean b;
			
			if (outFile != null) {
				
				if (pItunesSongEntryPath != null) {
					VideoUtils.MergeVideoWithSoundResult res =
							VideoUtils.mergeVideoWithSound(getActivity(), outFile, pItunesSongEntryPath);
					finalResult = new File(res.filename);
					b = true;
				}
				else {
					b = false;
				}
			}
			else {
				b = false;
			}
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result) {
				ShareItem shareItem = new ShareItem(finalResult, auxShareItem.getMessage(),
						auxShareItem.getUnparsedHashtags(), pItunesSongEntry);
				((MainActivity) getActivity()).handleShare(auxSocialJids, shareItem, MuSharingFragmentActivity.SharingType.VIDEO);
			}
			else {
				((MainActivity) getActivity()).handleShare(auxSocialJids, auxShareItem, MuSharingFragmentActivity.SharingType.IMAGE);
			}
			
			auxShareItem = null;
			auxSocialJids = null;
			((MainActivity) getActivity()).deactivateComposerPager();
		}
	}

	/**
	 * Sets the image for both the doodle and the preview; thumbnails are rendered on a new thread.
	 */
	public void setImage(final Bitmap bitmap, final boolean startPreUpload) {
		mBitmap = bitmap;

		setupSnapContainer(bitmap);

		if (mTemplatesAdapter != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					mTemplatesAdapter.setOriginalImage(bitmap);
				}
			}).start();
		}

		if (startPreUpload) {
			// The generation is captured now and checked under the fragment lock, so if a send
			// increments it in between, this pre-upload for the sent image is skipped.
			final int generation = mPreUploadGeneration;
			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (PingMainComposerImageFragment.this) {
						if (generation == mPreUploadGeneration) {
							startPreUpload(false);
						}
					}
				}
			}).start();
		}
	}

	private void setDoodleSize(Bitmap bitmap) {
		Point screenSize = getScreenSize();

		new RelativeLayout.LayoutParams(screenSize.x, screenSize.y);
	}

	/**
	 * Uses Display.getSize on API 13 and later and the older width and height getters before; goes
	 * through myInstance, so a registered, attached instance is required.
	 */
	@SuppressLint("NewApi")
	private Point getScreenSize() {
		Display display = myInstance.getActivity().getWindowManager()
				.getDefaultDisplay();
		Point size = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(size);
		} else {
			size.x = display.getWidth();
			size.y = display.getHeight();
		}
		return size;
	}

	/**
	 * Source of the composer image; CAMERA is not assigned in the shown code paths, where null
	 * stands for a camera capture.
	 */
	enum ComposerWidgetType {
		BING, MEMORIES, GALLERY, CAMERA
	}

	/**
	 * Export shapes for getBitmapToExport: full image, centered square, or portrait images cropped
	 * to the screen ratio.
	 */
	private enum BitmapExportType {
		NORMAL, SQUARED, CLIP_TO_SCREEN_RATIO_IF_PORTRAIT
	}

	public float getTimeout() {
		return imageTimeout;
	}

	private void setTimeout(float newTimeout) {
		this.imageTimeout = newTimeout;
	}

	/**
	 * The label text must parse as a float, e.g. "7" gives 7.0; the selector then closes.
	 */
	View.OnClickListener pingTimeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TextView textView = (TextView) view;
			CharSequence t = textView.getText();
			setTimeout(Float.parseFloat(t.toString()));
			updateCounterValue();
			slideOut();
		}
	};

	public String getText() {
		return mSuperTextView.getEditText().getText().toString();
	}

	private String getMessageText() {
		return getText().length() > 0 ? getText() : "";
	}

	/**
	 * For each corner key present in wmInfo (bl_url and so on) the image is loaded; when only one
	 * side of a row is present, the row's weight sum becomes 1 and the absent side gets weight 0.
	 * Absent corners are cleared, and null info does nothing.
	 */
	public void showWatermarks(JSONObject wmInfo) throws JSONException {
		if (wmInfo == null) {
			return;
		}

		boolean hasBL = wmInfo.has("bl_url");
		boolean hasBR = wmInfo.has("br_url");

		boolean hasTL = wmInfo.has("tl_url");
		boolean hasTR = wmInfo.has("tr_url");

		if(hasBL)
		{
			if(!hasBR)
			{
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomRightWatermark(), 0);
			}

			loadImageViewFittingWidth("bl", getBottomLeftWatermark(), wmInfo);
		}
		else {
			getBottomLeftWatermark().setImageBitmap(null);
		}

		if(hasBR)
		{
			if(!hasBL)
			{
				getBottomWatermarks().setWeightSum(1);
				changeWeight(getBottomLeftWatermark(), 0);
			}

			loadImageViewFittingWidth("br", getBottomRightWatermark(), wmInfo);
		}
		else {
			getBottomRightWatermark().setImageBitmap(null);
		}

		if(hasTL)
		{
			if(!hasTR)
			{
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopRightWatermark(), 0);
			}

			loadImageViewFittingWidth("tl", getTopLeftWatermark(), wmInfo);
		}
		else {
			getTopLeftWatermark().setImageBitmap(null);
		}

		if(hasTR)
		{
			if(!hasTL)
			{
				getTopWatermarks().setWeightSum(1);
				changeWeight(getTopLeftWatermark(), 0);
			}

			loadImageViewFittingWidth("tr", getTopRightWatermark(), wmInfo);
		}
		else {
			getTopRightWatermark().setImageBitmap(null);
		}
	}

	/**
	 * Loads the corner image at screen size and scales it to the screen width.
	 */
	private void loadImageViewFittingWidth(final String prefix, final ImageView imageView, final JSONObject wmInfo)
	{
		try {
			ImageLoader.getInstance().displayImage(wmInfo.getString(prefix + "_url"),
					new NonViewAware(new ImageSize(Utils.getScreenSize().x, Utils.getScreenSize().y), ViewScaleType.CROP),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							try {

								mw = wmInfo.getInt(prefix + "_madeForWidth");
								w = wmInfo.getInt(prefix + "_watermarkWidthMadeForWidth");

								// The width ratio is the smaller design width over the larger
								// times the screen width. Example: _madeForWidth 1080, watermark
								// width 270, screen 720 gives 270 / 1080 × 720 = 180 px wide; a
								// 400 × 100 bitmap then becomes 45 px high.
								float newWidth = (w > mw ? mw / w : w / mw) * Utils.getScreenSize().x;
								float newHeight = (float) loadedImage.getHeight() / loadedImage.getWidth() * newWidth;

								// The last corner loaded overwrites the image and widths that
								// exports use.
								watermarkGeoImage = loadedImage;
								imageView.setImageBitmap(ImageUtils.aspectFitBitmap(loadedImage, (int) newWidth, (int) newHeight));
							} catch (Exception e) {
								Log.e(TAG,"Error loading (imageloader) fitting" + e.getMessage());
							}
						}
					});
		} catch (JSONException e) {
			Log.e(TAG,"Error loading fitting" + e.getMessage());
		}
	}

	/**
	 * Width 0, MATCH_PARENT height and the given weight, so the view's share of the row comes from
	 * its weight alone.
	 */
	private void changeWeight(View view, int weight) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		view.setLayoutParams(lp);
	}

	/**
	 * The watermark getters look views up through getView, so they only work while the fragment's
	 * view exists.
	 */
	private LinearLayout getBottomWatermarks() {
		if (mBottomWatermarks == null) {
			mBottomWatermarks = (LinearLayout) getView().findViewById(R.id.bottom_watermarks);
		}
		return mBottomWatermarks;
	}

	private ImageView getBottomLeftWatermark() {
		if (mBottomLeftWatermark == null) {
			mBottomLeftWatermark = (ImageView) getView().findViewById(R.id.bottom_watermarks_left);
		}
		return mBottomLeftWatermark;
	}

	private ImageView getBottomRightWatermark() {
		if (mBottomRightWatermark == null) {
			mBottomRightWatermark = (ImageView) getView().findViewById(R.id.bottom_watermarks_right);
		}
		return mBottomRightWatermark;
	}

	private LinearLayout getTopWatermarks() {
		if (mTopWatermarks == null) {
			mTopWatermarks = (LinearLayout) getView().findViewById(R.id.top_watermarks);
		}
		return mTopWatermarks;
	}

	private ImageView getTopLeftWatermark() {
		if (mTopLeftWatermark == null) {
			mTopLeftWatermark = (ImageView) getView().findViewById(R.id.top_watermarks_left);
		}
		return mTopLeftWatermark;
	}

	private ImageView getTopRightWatermark() {
		if (mTopRightWatermark == null) {
			mTopRightWatermark = (ImageView) getView().findViewById(R.id.top_watermarks_right);
		}
		return mTopRightWatermark;
	}

	public interface C9IMDoodleListener {
		public void onBeginDoodling();

		public void onRejectedTouch();

		public void onStopDoodling();
	}

	public interface C9IMMemoryListener {
		public void memoryAdded();

		public void memoryFailed();
	}

	/**
	 * Music stops when the page is hidden and restarts when it is shown, if a song is set and no
	 * player exists.
	 */
	public void setMenuVisibility(boolean menuVisible) {
		mIsMenuVisible = menuVisible;
		if (menuVisible == false) {
			shutdownMediaPlayer();
		} else {
			if (mediaPlayer == null && mITunesSongEntry != null && mITunesSongEntryPath != null) {
				playMusic(mITunesSongEntryPath);
			}
		}
		super.setMenuVisibility(menuVisible);
	}

	/**
	 * The parameter shadows the field of the same name; only the argument decides what is shown.
	 */
	@Override
	public void showMenuContainer(boolean mIsKeyboardShowing) {
		boolean auxIsKeyboardShowing = mIsKeyboardShowing;
		showMenuContainerAux(auxIsKeyboardShowing);
	}

	/**
	 * With the keyboard, the menu goes to screen height minus keyboard and tab bar: 1920 − (800 +
	 * 180) = 940 at density 3. It shows at once if a keyboard height is stored, otherwise after
	 * one second unless a hide comes first. Without the keyboard it is hidden.
	 */
	private void showMenuContainerAux(boolean mIsKeyboardShowing) {

		if(getMenuContainer() != null)
		{
			if (mIsKeyboardShowing) {

				DisplayMetrics displaymetrics = new DisplayMetrics();
				mActivity.
						getWindowManager().getDefaultDisplay()
						.getMetrics(displaymetrics);
				int height = displaymetrics.heightPixels;

				int keyboardSize = Utils.getKeyboardSize(mActivity);
				if (!mIsKeyboardShowing) {
					keyboardSize = 0;
				}
				int distanceFromTopToTab = keyboardSize + (int) Utils.convertDpToPixel(TAB_BAR_HEIGHT, mContext);

				float currentY = getMenuContainer().getY();
				float newPositionY = height - distanceFromTopToTab;

				if (currentY != newPositionY)
				{
					getMenuContainer().setY(height - distanceFromTopToTab);
				}

				if(Utils.hasKeyboardHeightStored(mActivity))
				{
					mWaitingToShowMenuContainer = false;
					getMenuContainer().setVisibility(View.VISIBLE);
				}
				else
				{
					// The flag lets a later hide cancel the delayed show, because the hide branch
					// clears it before the runnable checks it.
					mWaitingToShowMenuContainer = true;
					new AutoRunnable(1000) {
						@Override
						public void run() {
							// If still hasn't called setVisibility
							if(mWaitingToShowMenuContainer)
							{
								mWaitingToShowMenuContainer = false;
								getMenuContainer().setVisibility(View.VISIBLE);
							}
						}
					};
				}
			} else {
				mWaitingToShowMenuContainer = false;
				getMenuContainer().setVisibility(View.INVISIBLE);
			}

			displayIconsAccordingToMenu(mIsKeyboardShowing);
			updateTextBoxVisibility();
		}
	}

	private boolean mWaitingToShowMenuContainer = false;

	/**
	 * Height comes before width in the parameters. Each axis is scaled on its own, so the aspect
	 * can change: 200 × 100 to width 100 and height 100 scales x by 0.5 and y by 1.0.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
		return resizedBitmap;
	}

	/**
	 * This method is only responsible for restarting preferences on super text view.
	 */
	public void resetSuperTextView() {
		// Besides the editor style, resets the template and preview filter to the first template
		// and closes the popup.
		mIsTextBoxDisable = true;
		mMediaTextBlackEnabled = false;
		updateTextBoxVisibility();

		mSuperTextView.clean();

		mCurrentTemplate = Config.getPingTemplates().get(0);
		mSnapContainer.setFilter(PingTemplate.getFilterByName(mActivity, mCurrentTemplate.getFilterName()));

		if (!mTemplatesGalleryHidden) {
			toggleTemplatesKeyboard();
		}
	}

	/**
	 * Closes the template popup before the text edit is dismissed; clean decides whether the text
	 * is cleared.
	 */
	private void dismissSuperTextView(boolean clean) {
		if (!mTemplatesGalleryHidden) {
			toggleTemplatesKeyboard();
		}

		mSuperTextView.dismissSuperTextView(clean);
	}

	public void setITunesSongEntry(ITunesSongEntry entry, String localPath) {
		setITunesSongEntry(entry, localPath, true);
	}

	/**
	 * Stops any playing song and stores the new one; a null entry restores the placeholder
	 * thumbnails and clears the send colour. The file plays only when activate is true, and the
	 * tip is updated.
	 */
	public void setITunesSongEntry(ITunesSongEntry entry, String localPath, boolean activate) {
		shutdownMediaPlayer();

		mITunesSongEntry = entry;
		mITunesSongEntryPath = localPath;

		RoundedImageView imgView = getMusicVideoImageInBottomHolder();
		RoundedImageView imgView2 = getMusicVideoImage();

		if (entry == null) {
			ImageLoader.getInstance().cancelDisplayTask(imgView);
			imgView.setImageResource(R.drawable.mus_pick_song_preview);
			imgView.setBorderColor(0);

			ImageLoader.getInstance().cancelDisplayTask(imgView2);
			imgView2.setImageResource(R.drawable.mus_pick_song_preview);
			imgView2.setBorderColor(0);

			mSend.setBackgroundColor(0);
		} else {
			ImageLoader.getInstance().displayImage(entry.thumbLink, imgView);
			imgView.setBorderColor(Color.parseColor("#212121"));

			ImageLoader.getInstance().displayImage(entry.thumbLink, imgView2);
			imgView2.setBorderColor(Color.parseColor("#212121"));

			mSend.setBackgroundColor(Color.parseColor("#009cff"));
		}

		if (activate) {
			playMusic(localPath);
		}

		updateSaveButton();
		updatePickASongTipVisibility();
	}

	private ViewGroup getMusicVideoImageInBottomHolderHolder() {
		if (mMusicVideoImageInBottomHolderHolder == null) {
			mMusicVideoImageInBottomHolderHolder = (ViewGroup) mView.findViewById(R.id.music_video_image_in_bottom_holder_holder);
		}
		return mMusicVideoImageInBottomHolderHolder;
	}

	private RoundedImageView getMusicVideoImageInBottomHolder() {
		if (mMusicVideoImageInBottomHolder == null) {
			mMusicVideoImageInBottomHolder = (RoundedImageView) mView.findViewById(R.id.music_video_image_in_bottom_holder);
		}
		return mMusicVideoImageInBottomHolder;
	}

	private RoundedImageView getMusicVideoImage() {
		if (mMusicVideoImage == null) {
			mMusicVideoImage = (RoundedImageView) mView.findViewById(R.id.music_video_image);
		}
		return mMusicVideoImage;
	}

	private ViewGroup getMusicVideoImageHolder() {
		if (mMusicVideoImageHolder == null) {
			mMusicVideoImageHolder = (ViewGroup) mView.findViewById(R.id.music_video_image_holder);
		}
		return mMusicVideoImageHolder;
	}

	/**
	 * Any earlier player is released first, so only one plays; the new player loops and errors are
	 * logged.
	 */
	public void playMusic(String path) {
		try {
			shutdownMediaPlayer();

			mediaPlayer = new C9IMMusicMediaPlayer();
			mediaPlayer.setLooping(true);
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Only play while this composer page is the current one
					if (MainActivity.getInstance().mComposerViewPager.getCurrentItem() == 2) {
						mediaPlayer.start();
					}
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "error playing music", e);
		}
	}

	/**
	 * Stops only when playing, then resets and releases the player and clears the field, so it is
	 * never reused after release.
	 */
	public void shutdownMediaPlayer() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	@Override
	public void textChanged(String text) {
	}

	/**
	 * Stores the targets and share item for sharePhotoMusicAsyncTask, which reads them in
	 * onPostExecute.
	 */
	private void sharePhotoMusicAsync(List<String> socialJids, ShareItem item) {
		auxSocialJids = socialJids;
		auxShareItem = item;
		new sharePhotoMusicAsyncTask().execute();
	}

	/**
	 * Every mode renders filter and text, optionally crops, then watermarks with the loaded geo
	 * watermark, or the built-in white one when none was loaded; an unknown type logs and returns
	 * null.
	 */
	private Bitmap getBitmapToExport(BitmapExportType exportType) {
		Bitmap bitmap;
		if (exportType == BitmapExportType.NORMAL) {
			Bitmap bmp = getBitmapWithFilter(true);
			bitmap = watermarkGeoImage != null ? ImageUtils.watermarkImage(bmp, watermarkGeoImage, (int) mw, (int) w)
					: ImageUtils.watermarkImage(bmp, R.drawable.mu_watermark_white);
		} else if (exportType == BitmapExportType.CLIP_TO_SCREEN_RATIO_IF_PORTRAIT) {
			Bitmap bmp = getBitmapWithFilter(true);
			int imgW = bmp.getWidth();
			int imgH = bmp.getHeight();

			// Portrait images are cropped to the screen aspect ratio
			if (imgW < imgH) {
				// Crops portrait images to the screen ratio. Example: image 1000 × 2000 and screen
				// 1080 × 1920: the image ratio is lower, so newH = 1000 × 1920 / 1080 = 1777 and
				// the crop starts at y = (2000 − 1777) / 2 = 111.
				Point screenSize = Utils.getScreenSize();
				int sw = screenSize.x;
				int sh = screenSize.y;
				float sRatio = (float) sw / sh;
				float iRatio = (float) imgW / imgH;
				if (sRatio != iRatio) {
					if (iRatio > sRatio) {
						int newW = imgH * sw / sh;
						bmp = Bitmap.createBitmap(bmp, (imgW - newW) / 2, 0, newW, imgH);
					} else {
						int newH = imgW * sh / sw;
						bmp = Bitmap.createBitmap(bmp, 0, (imgH - newH) / 2, imgW, newH);
					}
				}
			}
			bitmap = watermarkGeoImage != null ? ImageUtils.watermarkImage(bmp, watermarkGeoImage, (int) mw, (int) w)
					: ImageUtils.watermarkImage(bmp, R.drawable.mu_watermark_white);
		} else if (exportType == BitmapExportType.SQUARED) {
			Bitmap bmp = getBitmapWithFilter(true);
			int imgW = bmp.getWidth();
			int imgH = bmp.getHeight();
			// Takes a square of the shorter side, centered horizontally and one third down the
			// spare height: 1200 × 1800 gives size 1200, x 0 and y 600 / 3 = 200.
			if (imgW != imgH) {
				int desiredSize = Math.min(imgW, imgH);
				int x = (int) ((imgW - desiredSize) / 2.0);
				int y = (int) ((imgH - desiredSize) * (1.0 / 3.0));
				bmp = Bitmap.createBitmap(bmp, x, y, desiredSize, desiredSize);
			}
			bitmap = watermarkGeoImage != null ? ImageUtils.watermarkImage(bmp, watermarkGeoImage, (int) mw, (int) w)
					: ImageUtils.watermarkImage(bmp, R.drawable.mu_watermark_white);
		} else {
			Log.e(TAG, "Unknown bitmap export type " + exportType);
			bitmap = null;
		}
		return bitmap;
	}

	private View getPreviewHolder() {
		if (mPreviewHolder == null) {
			mPreviewHolder = mView.findViewById(R.id.previewHolder);
		}
		return mPreviewHolder;
	}

	/**
	 * Centers the text view's current size on point and accepts the move only when that rectangle
	 * lies fully inside the allowed frame; the rectangle is kept in mStvRect.
	 */
	@Override
	public boolean superTextViewCanMoveToPoint(SuperTextView superTextView, PointF point) {
		if (mPreviewHolderRect == null) {
			View ph = getPreviewHolder();
			mPreviewHolderRect = new Rect(ph.getLeft(), ph.getTop(), ph.getRight(), ph.getBottom());
		}

		Rect stvRect = superTextView.getSuperTextViewBounds();
		int w = stvRect.width();
		int h = stvRect.height();
		stvRect.left = (int) (point.x - w / 2.0f);
		stvRect.top = (int) (point.y - h / 2.0f);
		stvRect.right = stvRect.left + w;
		stvRect.bottom = stvRect.top + h;
		mStvRect = stvRect;

		// The allowed frame is a centered square, a little taller when there is room
		if (mAllowedFrame == null) {
			Rect phrec = mPreviewHolderRect;
			int phw = phrec.width();
			int phh = phrec.height();
			int s = Math.min(phw, phh);
			int sw = s;
			float extraHeight = 70.0f;
			float zoom = 1.0f + extraHeight / phh;
			// Frame height is the smaller of half the spare height plus s and s × (1 + 70 / holder
			// height). Example: holder 1080 × 1600 gives s 1080, min(260 + 1080, 1127) = 1127 px
			// high, centered in the holder.
			int sh = Math.min((phh - s) / 2 + s, (int) (s * zoom));
			float cx = phrec.exactCenterX();
			float cy = phrec.exactCenterY();
			float hsw = sw / 2.0f;
			float hsh = sh / 2.0f;
			mAllowedFrame = new Rect((int) (cx - hsw), (int) (cy - hsh), (int) (cx + hsw), (int) (cy + hsh));
		}

		return mAllowedFrame.contains(stvRect);
	}

	/**
	 * Shifts the rectangle into the frame keeping its size, checking left, top, right and bottom
	 * in that order; returns whether anything moved. Example: frame 0..100 and a 120 wide rect at
	 * −10 ends at −20..100, so a second call still moves it.
	 */
	private static boolean tryFixRect(Rect rectInside, Rect allowedFrame) {
		int rectW = rectInside.width();
		int rectH = rectInside.height();
		boolean changed = false;
		if (rectInside.left < allowedFrame.left) {
			rectInside.left = allowedFrame.left;
			rectInside.right = rectInside.left + rectW;
			changed = true;
		}
		if (rectInside.top < allowedFrame.top) {
			rectInside.top = allowedFrame.top;
			rectInside.bottom = rectInside.top + rectH;
			changed = true;
		}
		if (rectInside.right > allowedFrame.right) {
			rectInside.right = allowedFrame.right;
			rectInside.left = rectInside.right - rectW;
			changed = true;
		}
		if (rectInside.bottom > allowedFrame.bottom) {
			rectInside.bottom = allowedFrame.bottom;
			rectInside.top = rectInside.bottom - rectH;
			changed = true;
		}
		return changed;
	}

	@Override
	public PointF superTextViewFallbackMoveForPoint(SuperTextView superTextView, PointF point) {
		// Works on mStvRect from the last superTextViewCanMoveToPoint call, so that call must come
		// first; if tryFixRect still changes the rectangle on its second pass, the rectangle is
		// larger than the frame.
		Rect phb = mAllowedFrame;
		Rect stvRect = mStvRect;
		boolean changed = tryFixRect(stvRect, phb);
		// Still out of bounds after a second pass: snap to the allowed frame
		if (changed && tryFixRect(stvRect, phb)) {
			stvRect.set(phb);
		}
		return new PointF(stvRect.exactCenterX(), stvRect.exactCenterY());
	}

	/**
	 * Opens the timeout selector: hides send and save, scrolls the row back to its start, slides
	 * the panel in and fades the items in after 150 ms.
	 */
	public void slideIn() {
		if(!isStatus())
		{
			mSelectorHidden = false;
			mSend.setVisibility(View.GONE);
			mSavePhoto.setVisibility(View.GONE);

			if (arrow)
				mScrollArrow.setVisibility(View.VISIBLE);

			Animation animation = AnimationUtils.loadAnimation(
					mContext, R.anim.animation_enter_from_left_quick);
			Animation animationFade = AnimationUtils.loadAnimation(
					mContext, R.anim.fade_in_slow);

			animationFade.setStartOffset(150);

			mPingSelector.setAnimation(animation);
			mPing1.setAnimation(animationFade);
			mPing2.setAnimation(animationFade);
			mPing3.setAnimation(animationFade);
			mPing5.setAnimation(animationFade);
			mPing7.setAnimation(animationFade);
			mPing9.setAnimation(animationFade);
			mPingSeconds.setAnimation(animationFade);
			mPingSeparator1.setAnimation(animationFade);
			mPingSeparator2.setAnimation(animationFade);
			mPingSeparator3.setAnimation(animationFade);
			mPingSeparator4.setAnimation(animationFade);
			mPingSeparator5.setAnimation(animationFade);

			mScrollSelector.scrollBy(-1000, 0);

			mPingSelector.startAnimation(animation);

			mPingSelector.setVisibility(View.VISIBLE);
			mPing1.startAnimation(animationFade);
			mPing1.setVisibility(View.VISIBLE);
			mPing2.startAnimation(animationFade);
			mPing2.setVisibility(View.VISIBLE);
			mPing3.startAnimation(animationFade);
			mPing3.setVisibility(View.VISIBLE);
			mPing5.startAnimation(animationFade);
			mPing5.setVisibility(View.VISIBLE);
			mPing7.startAnimation(animationFade);
			mPing7.setVisibility(View.VISIBLE);
			mPing9.startAnimation(animationFade);
			mPing9.setVisibility(View.VISIBLE);
			mPingSeconds.startAnimation(animationFade);
			mPingSeconds.setVisibility(View.VISIBLE);
			mPingSeparator1.startAnimation(animationFade);
			mPingSeparator1.setVisibility(View.VISIBLE);
			mPingSeparator2.startAnimation(animationFade);
			mPingSeparator2.setVisibility(View.VISIBLE);
			mPingSeparator3.startAnimation(animationFade);
			mPingSeparator3.setVisibility(View.VISIBLE);
			mPingSeparator4.startAnimation(animationFade);
			mPingSeparator4.setVisibility(View.VISIBLE);
			mPingSeparator5.startAnimation(animationFade);
			mPingSeparator5.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Closes the selector at once, without animation, and shows send and save again.
	 */
	public void hideOut() {
		mSelectorHidden = true;
		mPingSelector.setVisibility(View.GONE);
		mSend.setVisibility(View.VISIBLE);
		mSavePhoto.setVisibility(View.VISIBLE);
	}

	/**
	 * Fades the items out, slides the panel away after 150 ms and fades send and save back in
	 * after 300 ms.
	 */
	public void slideOut() {
		if(!isStatus())
		{
			mSelectorHidden = true;

			Animation animationSlide = AnimationUtils.loadAnimation(
					mContext, R.anim.animation_leave_to_left_quick);
			animationSlide.setStartOffset(150);

			Animation animationFadeOut = AnimationUtils.loadAnimation(
					mContext, R.anim.fade_out_slow);

			Animation animFadeIn = AnimationUtils.loadAnimation(mContext,
					R.anim.fade_in_quicker);
			animFadeIn.setStartOffset(300);

			mPingSelector.setAnimation(animationSlide);
			mPing1.setAnimation(animationFadeOut);
			mPing2.setAnimation(animationFadeOut);
			mPing3.setAnimation(animationFadeOut);
			mPing5.setAnimation(animationFadeOut);
			mPing7.setAnimation(animationFadeOut);
			mPing9.setAnimation(animationFadeOut);
			mPingSeconds.setAnimation(animationFadeOut);
			mPingSeparator1.setAnimation(animationFadeOut);
			mPingSeparator2.setAnimation(animationFadeOut);
			mPingSeparator3.setAnimation(animationFadeOut);
			mPingSeparator4.setAnimation(animationFadeOut);
			mPingSeparator5.setAnimation(animationFadeOut);

			mPing1.startAnimation(animationFadeOut);
			mPing1.setVisibility(View.GONE);
			mPing2.startAnimation(animationFadeOut);
			mPing2.setVisibility(View.GONE);
			mPing3.startAnimation(animationFadeOut);
			mPing3.setVisibility(View.GONE);
			mPing5.startAnimation(animationFadeOut);
			mPing5.setVisibility(View.GONE);
			mPing7.startAnimation(animationFadeOut);
			mPing7.setVisibility(View.GONE);
			mPing9.startAnimation(animationFadeOut);
			mPing9.setVisibility(View.GONE);
			mPingSeconds.startAnimation(animationFadeOut);
			mPingSeconds.setVisibility(View.GONE);
			mPingSeparator1.startAnimation(animationFadeOut);
			mPingSeparator1.setVisibility(View.GONE);
			mPingSeparator2.startAnimation(animationFadeOut);
			mPingSeparator2.setVisibility(View.GONE);
			mPingSeparator3.startAnimation(animationFadeOut);
			mPingSeparator3.setVisibility(View.GONE);
			mPingSeparator4.startAnimation(animationFadeOut);
			mPingSeparator4.setVisibility(View.GONE);
			mPingSeparator5.startAnimation(animationFadeOut);
			mPingSeparator5.setVisibility(View.GONE);

			mPingSelector.startAnimation(animationSlide);
			mPingSelector.setVisibility(View.GONE);
			mSend.startAnimation(animFadeIn);
			mSend.setVisibility(View.VISIBLE);
			mSavePhoto.startAnimation(animFadeIn);
			mSavePhoto.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Places the top bar one height above and the bottom bar one height below their laid out
	 * spots, then animates both back after 300 ms over 200 ms; needs laid out views so heights are
	 * not zero.
	 */
	public void animateIn() {
		long delay = 300;
		long duration = 200;

		final View topBtns = getView().findViewById(R.id.top_buttons_holder);
		float y = topBtns.getY();
		int h = topBtns.getHeight();

		topBtns.setY(y - h);
		ObjectAnimator a = ObjectAnimator.ofFloat(topBtns, "y", y - h, y);
		a.setStartDelay(delay);
		a.setDuration(200);
		a.setInterpolator(new DecelerateInterpolator());
		a.start();

		final View bottomBtns = getView().findViewById(R.id.bottom_buttons_holder);
		y = bottomBtns.getY();
		h = bottomBtns.getHeight();

		bottomBtns.setY(h + y);
		a = ObjectAnimator.ofFloat(bottomBtns, "y", h + y, y);
		a.setStartDelay(delay);
		a.setDuration(200);
		a.setInterpolator(new DecelerateInterpolator());
		a.start();

		if (mPickASongTipHolder.getVisibility() == View.VISIBLE) {
			mPickASongTipHolder.setAlpha(0);
			a = ObjectAnimator.ofFloat(mPickASongTipHolder, "alpha", 0, 1);
			a.setStartDelay(delay);
			a.setDuration(duration);
			a.setInterpolator(new LinearInterpolator());
			a.start();
		}
	}

	/**
	 * Slides the bars off screen and restores their positions when the animation ends or is
	 * cancelled, so the next showing starts from the laid out spot; goBack runs once delay plus
	 * duration (200 ms) has passed.
	 */
	public void animateOut() {
		long delay = 0;
		long duration = 200;

		{
			final View topBtns = getView().findViewById(R.id.top_buttons_holder);
			float y = topBtns.getY();
			int h = topBtns.getHeight();

			final float topY = y;
			ObjectAnimator a = ObjectAnimator.ofFloat(topBtns, "y", y, y - h);
			a.setStartDelay(delay);
			a.setDuration(200);
			a.setInterpolator(new DecelerateInterpolator());
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					topBtns.setY(topY);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					topBtns.setY(topY);
				}
			});
			a.start();
		}

		{
			final View bottomBtns = getView().findViewById(R.id.bottom_buttons_holder);
			float y = bottomBtns.getY();
			int h = bottomBtns.getHeight();

			final float bottomY = y;

			ObjectAnimator a = ObjectAnimator.ofFloat(bottomBtns, "y", y, h + y);
			a.setStartDelay(delay);
			a.setDuration(200);
			a.setInterpolator(new DecelerateInterpolator());
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					bottomBtns.setY(bottomY);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					bottomBtns.setY(bottomY);
				}
			});
			a.start();
		}

		if (mPickASongTipHolder.getVisibility() == View.VISIBLE) {
			ObjectAnimator a = ObjectAnimator.ofFloat(mPickASongTipHolder, "alpha", 1, 0);
			a.setStartDelay(delay);
			a.setDuration(duration);
			a.setInterpolator(new LinearInterpolator());
			a.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					mPickASongTipHolder.setAlpha(1);
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					mPickASongTipHolder.setAlpha(1);
				}
			});
			a.start();
		}

		new AutoRunnable(delay + duration) {
			@Override
			public void run() {
				goBack();
			}
		};
	}

	@Override
	public void notifyOfUpperFragmentDeactivation(Fragment target, ViewPager viewPage) {
	}

	/**
	 * Web images reopen the web image picker with the preview hidden; other images go back to the
	 * camera tab and reset the camera preview when the camera fragment has a current preview.
	 */
	private void goBack() {
		reset();

		if(isBingMessage())
		{
			mActivity.mMediaUri = null;

			mSnapBlured.setVisibility(View.GONE);
			mSnapContainer.setVisibility(View.GONE);

			openWebImages();
		}
		else
		{
			if(mActivity.mMediaUri != null)
			{
				mActivity.mMediaUri = null;
				mActivity.mComposerViewPager.setCurrentItem(MainActivity.CAMERA_TAB, false);

				if (isStatus()) {
					getResources().getString(R.string.Status24);
				}
			}
			else
			{
				mActivity.mComposerViewPager.setCurrentItem(MainActivity.CAMERA_TAB, false);
			}

			PingMainComposerCameraFragment fragment = PingMainComposerCameraFragment.getInstance();
			if (fragment != null && fragment.current != null)
			{
				fragment.current.forceResetPreview();
			}
		}
	}

	public int getTabBarHeightInPixels() {
		return (int) Utils.convertDpToPixel(TAB_BAR_HEIGHT, mActivity);
	}

	/**
	 * Downloads a remote gallery entry to external storage and then loads it like a local pick; a
	 * file already at the output path is reused without a download.
	 */
	private class ExternalGalleryMediaDownload extends C9IMAsyncTask<Void, Void, String> {
		private Context mContext = null;
		private String mWithJid = null;
		private String mFilePath = null;
		private String mOutputPath = null;
		private Cursor mCursor = null;
		private boolean mExists = false;

		public ExternalGalleryMediaDownload(Context context, Cursor cursor, String withJid, String filePath) {
			mContext = context;
			mWithJid = withJid;
			mCursor = cursor;
			mFilePath = filePath;
			mOutputPath = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// A path ending in /b.jpg gives gallery_<hashCode>_b.jpg; the hash of the whole path
			// keeps equal names from different paths apart.
			String fileName = mFilePath.substring(mFilePath.lastIndexOf('/') + 1);
			mOutputPath = Environment.getExternalStorageDirectory() + File.separator + "gallery_"
					+ mFilePath.hashCode() + "_" + fileName;

			File file = new File(mOutputPath);
			mExists = file.exists();
			if (!mExists) {
				Toast.makeText(mContext, R.string.chatting_pick_gallery_url_start, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground() {
			String s = null;
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				if (!mExists) {
					URL url = new URL(mFilePath);
					URLConnection ucon = url.openConnection();
					is = ucon.getInputStream();
					bis = new BufferedInputStream(is);
					ByteArrayBuffer baf = new ByteArrayBuffer(5120);
					// Reads byte by byte into a buffer that starts at 5120 bytes and grows, and
					// writes the whole file once the stream ends.
					while (true) {
						int current = bis.read();
						if (current == -1) {
							FileOutputStream fos = new FileOutputStream(new File(mOutputPath));
							fos.write(baf.toByteArray());
							fos.flush();
							fos.close();
							is.close();
							bis.close();
							return mOutputPath;
						}
						baf.append((byte) current);
					}
				}
				// The file already exists, so its path is returned as is.
				s = mOutputPath;
			} catch (Exception e) {
				Log.e(TAG, "Error downloading gallery media", e);
			} finally {
				IoUtils.closeSilently(bis);
				IoUtils.closeSilently(is);
			}
			return s;
		}

		@Override
		protected void onPostExecute(Exception exception, String filePath) {
			// A null path means the download failed; the toast wording depends on mMediaType.
			if (filePath == null) {
				Toast.makeText(mContext,
						mMediaType == MainActivity.MediaType.Image
								? R.string.chatting_pick_gallery_url_fail_image
								: R.string.chatting_pick_gallery_url_fail_video,
						Toast.LENGTH_LONG).show();
			} else {
				UploadableMessage message = new GalleryMessage();
				message.setTo(mWithJid);

				ImageSize thumbSize = null;
				File thumbFile = null;
				if (mMediaType == MainActivity.MediaType.Image) {
					thumbFile = new File(filePath);
					message.setMessageType(Cloud9Message.MessageType.IMAGE);
					try {
						thumbSize = ImageUtils.getAspectFitImageSize(Uri.fromFile(thumbFile), 182, 224);
					} catch (Exception e) {
						Log.e(TAG, "error getting aspect fit for image: " + e);
						thumbSize = new ImageSize(0, 0);
					}
				}

				message.setLocalThumbUri(Uri.fromFile(thumbFile).toString());
				message.setThumbSize(thumbSize);

				setPingFile(filePath);

				Point size = getScreenSize();
				int width = size.x;
				int height = size.y;

				try {
					// Decodes the file to fit the screen, stores its fitted size and sets it as
					// the image, which starts a pre-upload.
					Bitmap bitmap = ImageUtils.decodeAspectFitBitmap(Uri.fromFile(thumbFile), width, height);
					mGlobalSize = ImageUtils.getAspectFitImageSize(Uri.fromFile(thumbFile), width, height);

					ImageView imageView = new ImageView(myInstance.getActivity().getApplicationContext());
					imageView.setImageBitmap(bitmap);
					Bitmap bit = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

					setImage(bit, true);

					C9IMAsyncTask<Bitmap, Void, Bitmap> blurImageLoader = new C9IMAsyncTask<Bitmap, Void, Bitmap>() {
						Bitmap original;

						@Override
						protected Bitmap doInBackground() throws Exception {
							return null;
						}

						@Override
						protected void onPostExecute(Exception exception, Bitmap bmpBlurred) {
							mSnapBlured.setImageBitmap(bmpBlurred);
							mSnapBlured.setVisibility(View.VISIBLE);
						}
					};

					blurImageLoader.start(bit);
				} catch (IOException e) {
					Log.e(TAG, "Error dealing with gallery message downloaded, on composer!", e);
				}
			}

			// The cursor is closed here only if it is still open.
			if (mCursor != null && !mCursor.isClosed()) {
				mCursor.close();
			}
		}
	}
}
