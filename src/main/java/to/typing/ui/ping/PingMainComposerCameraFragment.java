/*
 * Drives the composer's camera screen: it hosts a rear or front DemoCameraFragment in
 * R.id.container and switches the bottom controls between a photo mode and a video mode. A photo
 * arrives through onPictureTaken and is mirrored, rotated and downscaled on a background task. It
 * is then shown in PingMainComposerImageFragment and written to a temp JPEG, which that fragment
 * pre-uploads. A video is recorded in parts: ending a part copies the camera's temp file to a part
 * file numbered by mVideoParts, and PrepareAndStartPlayTask later merges the parts (with the
 * chosen song when path is set) before startPlay opens PingComposerVideo. The startRecordingTask
 * loop drives the progress wheel and ends the recording itself once mProgress passes 360. The
 * fragment also keeps the gallery button's thumbnail matched to the newest MediaStore image,
 * manages a tip shown once, loads watermark images and hides the media switcher in contest modes 0
 * and 1.
 */
package to.typing.ui.ping;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.core.widgets.ITunesSongEntry;
import to.typing.ui.MainActivity;
import to.typing.ui.MainActivity.MediaType;
import to.typing.ui.cloud.videos.CloudVideosActivity;
import to.typing.ui.memories.MemoriesActivity;
import to.typing.ui.ping.musicVideo.MusicVideoFragment;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMMusicMediaPlayer;
import to.typing.ui.widgets.EFStrokeTextView;
import to.typing.ui.widgets.MuFragment;
import to.typing.ui.widgets.PingCameraScrollView;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.C9IMContestManager;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.GCD;
import to.typing.util.ImageUtils;
import to.typing.util.OnSwipeTouchListener;
import to.typing.util.SoundUtils;
import to.typing.util.Utils;
import to.typing.util.VideoUtils;

/**
 * Implements DemoCameraFragment.Contract for the hosted camera fragments, and
 * Camera.PictureCallback so that takePicture can hand the JPEG bytes back to onPictureTaken. The
 * static myInstance lets other screens reach the instance that is currently alive.
 */
@SuppressWarnings("deprecation")
public class PingMainComposerCameraFragment extends MuFragment implements DemoCameraFragment.Contract, Camera.PictureCallback {
    private static final String TAG = "CameraActivityFragment";
    private static final String STATE = "state";
    /**
     * Intent extra keys that startPlay puts into the PingComposerVideo intent. The stored strings
     * differ from the constant names, so any reader of the extras must use these constants rather
     * than literal guesses.
     */
    public static final String EXTRA_TALKING_WITH_JID = "jid";
    public static final String RESULT_JIDS = "jids_array";
    public static final String EXTRA_TALKING_WITH_NAME = "name_ping";
    public static final String EXTRA_KEYBOARD_SIZE = "keyboardsize";
    public static final String EXTRA_STATUSBAR_HEIGTH = "Keyboarminus";
    /**
     * startPlay uses REQUEST_CODE_PLAY_FROM_CHAT (200) when mFinishAtSend is set, and
     * REQUEST_CODE_JID_ELEMENTS (100) otherwise. The host activity receives the result under that
     * code.
     */
    public static final int REQUEST_CODE_PLAY_FROM_CHAT = 200;
    public static final int REQUEST_CODE_JID_ELEMENTS = 100;
    public static final int REQUEST_CODE_START_TALKING = 0;
    public static final int REQUEST_CODE_START_TALKING_VIDEO = 1;
    public static final int FLASH_OFF = 0;
    public static final int FLASH_ON = 1;
    public static final int IS_VIDEO = 0, IS_PHOTO = 0;
    private static final int MAX_SECONDS_FOR_VIDEO_RECORDING = 15;
    /**
     * Delay after which minimalTimeRunnable sets mCanStopRecord. A quick tap on record therefore
     * still records at least two seconds before the part can end.
     */
    private static final long MINIMAL_TIME_RECORDED_IN_MILIS = 2000;
    /**
     * Set in onCreate. onDestroy clears it only while it still points at the dying fragment, so a
     * newer instance that has already registered itself is not wiped.
     */
    private static PingMainComposerCameraFragment myInstance = null;
    EditText edit;
    LinearLayout layoutOfPopup;
    PopupWindow popupMessage;
    protected int mEditTextRowCount;
    private boolean flash;
    private RelativeLayout main;
    public boolean mIsPhoto;
    private View mView;
    /**
     * rearCamera and frontCamera are each created at most once and then kept. current points at
     * whichever one is in the container, so switching back reuses the earlier fragment.
     */
    private DemoCameraFragment rearCamera = null;
    private DemoCameraFragment frontCamera = null;
    public DemoCameraFragment current = null;
    /**
     * Evaluated once when the fragment object is constructed. It decides whether the switch-camera
     * button is wired and shown.
     */
    public boolean hasTwoCameras = Camera.getNumberOfCameras() > 1;

    private boolean singleShot = false;
    /**
     * Chooses the horizontal mirror in onPictureTaken, greys the flash button in updateFlashButton
     * and is passed to record. changeCamera and launchFrontCamera keep it in step with current.
     */
    private boolean frontCam = false;
    public String mTalkingWithJid = null;

    private ImageView mTakePhoto = null;
    private ImageView mSwitchCam = null;

    private ImageView mRecord = null;
    private ImageView mButtonCancel = null;
    private ImageView mButtonFlash = null;

    //VIDEO
    private ImageView mMediaSwitcher = null;
    private boolean hasFlash = false;
    private RelativeLayout mFocusView;
    private RelativeLayout mProgressContainer;
    protected boolean mFlag = true;
    protected boolean mIsRecording = false;
    /**
     * True once at least one part has been recorded in this session. While it is true,
     * showRecordVideoMenu shows OK and retake instead of the media switcher, gallery and music
     * buttons.
     */
    private boolean mDidRecord = false;
    private ImageView mOK = null;
    private ImageView mButtonRetake = null;
    private EFStrokeTextView mPressHold = null;
    private ProgressWheel pw = null;
    private ProgressWheel pwMinFeedBack = null;
    /**
     * Progress value of the recording wheel. It starts at 0 and the timer loop stops once it
     * exceeds 360. The stop tap is honoured only above 75, the same value at which pwMinFeedBack
     * is drawn as the minimum marker.
     */
    private int mProgress = 0;
    private FragmentActivity mActivity;
    /**
     * Non-null while a recording timer is running. pauseRecording and resetRecording cancel it and
     * set it back to null, and onBackPressed uses it to tell whether a recording is in progress.
     */
    C9IMAsyncTask<Void, Void, Void> startRecordingTask = null;
    /**
     * Number the next recorded part will get, starting at 1. After n finished parts it holds n +
     * 1, which is why callers pass mVideoParts - 1 as the part count.
     */
    private int mVideoParts = 1;
    private Context mContext;
    private String mTalkingWithJidFinal = null;
    private int mStatusBarHeigthFinal = 0;
    private int mKeyboardSizeFinal;
    private FrameLayout mContainer = null;
    /**
     * Written by either mergeVideos overload and read by startPlay as the file_path extra. It
     * stays null if the merge could not produce a file.
     */
    private String outputVideoPath = null;
    /**
     * Toggles the record button between its start tap and its stop tap, and picks which icon the
     * button shows.
     */
    private boolean mRecordPressed = false;
    /**
     * One-shot flag: the next visible setUserVisibleHint call skips going fullscreen and clears
     * it.
     */
    public boolean skipNextUserVisibleHintSetFullscreen = false;
    /**
     * Passed to every DemoCameraFragment this class creates, so a camera fragment can hide the
     * focus indicator when it is done.
     */
    private DemoCameraFragment.DismissFocusViewListener mFocusListener = new DemoCameraFragment.DismissFocusViewListener() {
        @Override
        public void dismissFocusView() {
            mFocusView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Returns null before any onCreate has run, and after the registered instance has been
     * destroyed.
     */
    public static PingMainComposerCameraFragment getInstance() {
        return myInstance;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = mActivity.getApplicationContext();
        myInstance = this;

        Log.d(TAG, "Created!");

        flash = false;
        frontCam = false;
        mIsPhoto = true;
        hasFlash = mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Queries the newest gallery image for the gallery button. It then registers
        // mGalleryObserver on that cursor, so later MediaStore changes refresh the thumbnail.
        new GCD.GCDRunnable() {
            @Override
            public void run() {
                getLastPictureFromGallery();
                mGalleryCursor.registerContentObserver(mGalleryObserver);
            }
        };
    }

    /**
     * These 2 methods are meant to be called when the camera needs to be launched
     **/
    public void launchCamera() {
        if (current == null) {
            Log.d(TAG, "launching camera");
            current = rearCamera = DemoCameraFragment.newInstance(false, mFocusListener);
            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
        }
    }

    /**
     * Besides installing the front fragment, sets frontCam and refreshes the flash button, which
     * is greyed out for the front camera.
     */
    public void launchFrontCamera() {
        if (current == null) {
            Log.d(TAG, "launching camera");
            current = frontCamera = DemoCameraFragment.newInstance(true, mFocusListener);
            frontCam = true;
            mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
            updateFlashButton();
        }
    }

    /**
     * Plays the selected song, read from path, while a music video is being recorded. It is paused
     * when a part ends and released by launchVideoPreview, resetRecording, shutdownMediaPlayer and
     * a hidden setUserVisibleHint.
     */
    private C9IMMusicMediaPlayer mediaPlayer;

    /**
     * Does nothing unless a song path is set. Any earlier player is released and isPrepared is
     * cleared before a new player is built. isPrepared becomes true only from the
     * OnPreparedListener callback, and the timer's doInBackground starts playback only when that
     * flag is set. Any exception during setup is logged and leaves the player unprepared.
     */
    public void prepareMusicPlayer() {
        if (isMusicVideo()) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                isPrepared = false;
            }
            mediaPlayer = new C9IMMusicMediaPlayer();
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        isPrepared = true;
                    }
                });
            } catch (Exception e) {
                Log.e("MediaPlayer", e.getClass().toString() + " Error");
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause closes mGalleryCursor but keeps the reference, so a closed cursor is the signal
        // that a fresh query is needed here.
        if (mGalleryCursor != null && mGalleryCursor.isClosed()) {
            // Nulling the field first makes getLastPictureFromGallery run a new query instead of
            // reading from the closed cursor.
            mGalleryCursor = null;
            new GCD.GCDRunnable() {
                @Override
                public void run() {
                    getLastPictureFromGallery();
                    mGalleryCursor.registerContentObserver(mGalleryObserver);
                }
            };
        }
        // Hides the spinner that showProgressView left up while a recording was being merged
        // before the video screen opened.
        mProgressContainer.setVisibility(View.GONE);

        if (!mIsPhoto) {
            showRecordVideoMenu();
        }
        if (isMusicVideo() && !isPrepared) {
            prepareMusicPlayer();
        }
        // Undoes the setClickable(false) calls made by the shutter and record handlers, so focus
        // taps and new photos work again.
        mContainer.setClickable(true);
        mTakePhoto.setClickable(true);
        // Each level of the camera chain can be missing, for example while a camera fragment is
        // still starting. Exceptions from the camera are printed and otherwise ignored.
        try {
            if (current != null && current.getCameraView() != null) {
                if (current.getCameraView().getCamera() != null) {
                    if (!current.getCameraView().isPreviewActive()) {
                        if (MainActivity.getInstance().shouldStartPreview()) {
                            current.startPreview();
                        }
                    }
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Shows a dialog when there is no camera fragment, no camera view or no Camera object. An
     * exception thrown during the check is handled the same way. In both cases the dialog's OK
     * button runs onBackPressed and leaves the camera.
     */
    public void checkIfCameraIsAvailable() {
        try {
            if (current == null || current.getCameraView() == null || current.getCameraView().getCamera() == null) {
                Utils.addSimpleDialogWithPositiveClick(getActivity(), R.string.Camera, R.string.camera_problems, R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
            }
        } catch (Exception e1) {
            Utils.addSimpleDialogWithPositiveClick(getActivity(), R.string.Camera, R.string.camera_problems, R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
        }
    }

    @Override
    public void onPause() {
        Log.d("CameraActivity", "onPause");

        if (mGalleryCursor != null) {
            Log.d("MAURO", "The unregister was called");
            mGalleryCursor.unregisterContentObserver(mGalleryObserver);
            mGalleryCursor.close();
        }
        if (current != null) {
            current.pausePreview();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (myInstance == this) {
            myInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Drops the lazily found gallery views. getGalleryPickerImageView and getGalleryPickerHolder
     * then look them up again in the newly inflated layout instead of holding views from a
     * destroyed one.
     */
    private void clearLayoutInstances() {
        mGalleryPickerImageView = null;
        mGalleryPickerHolder = null;
    }

    @Override
    public void onDestroyView() {
        clearLayoutInstances();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        clearLayoutInstances();
        mTalkingWithJid = MainActivity.getInstance().getTalkingJid();

        mView = inflater.inflate(R.layout.activity_camera_frag, container, false);
        mBottomButtonsScroll = (PingCameraScrollView) mView.findViewById(R.id.bottomButtonsScroll);
        mScrollContentHolder = (ViewGroup) mBottomButtonsScroll.findViewById(R.id.scrollContentHolder);
        mPhotoHolder = (ViewGroup) mScrollContentHolder.findViewById(R.id.photoHolder);
        mVideoHolder = (ViewGroup) mScrollContentHolder.findViewById(R.id.videoHolder);
        // The scroll view is given its content and both holders. showTakePhotoMenu scrolls left to
        // the photo holder and showRecordVideoMenu scrolls right to the video holder.
        mBottomButtonsScroll.contentHolder = mScrollContentHolder;
        mBottomButtonsScroll.leftHolder = mPhotoHolder;
        mBottomButtonsScroll.rightHolder = mVideoHolder;

        // ARGB colour with alpha 0x66, about 40 percent opaque black, used as the stroke around
        // the press-and-hold hint text.
        int color = Color.parseColor("#66000000");
        main = (RelativeLayout) mView.findViewById(R.id.main_container);

        mPressHold = ((EFStrokeTextView) mView.findViewById(R.id.textView_PressHold));
        mPressHold.setStrokeColor(color);
        mPressHold.setStrokeWidth(2);
        mProgressContainer = (RelativeLayout) mView.findViewById(R.id.progress_container);
        pw = ((ProgressWheel) mView.findViewById(R.id.pw_spinner));
        pwMinFeedBack = ((ProgressWheel) mView.findViewById(R.id.pw_spinner_min_feedback));
        // The minimum-length marker is drawn at 75, the same threshold the record button's stop
        // branch checks against mProgress.
        pwMinFeedBack.setProgress(75);
        pwMinFeedBack.setVisibility(View.GONE);

        mFocusView = (RelativeLayout) mView.findViewById(R.id.focusView);
        mContainer = (FrameLayout) mView.findViewById(R.id.container);
        // Swipes on the camera area switch between photo and video mode, and lifting a finger
        // focuses at that point. Swipes are ignored while recording or while the merge spinner is
        // up. Below API 11 the switch is replaced by an upgrade dialog.
        mContainer.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeTop() {
                // No Action
            }

            @Override
            public void onSwipeRight() {
                if (!mIsRecording && (mProgressContainer == null || mProgressContainer.getVisibility() != View.VISIBLE)) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        if (!mIsPhoto) {
                            showTakePhotoMenu();
                        }
                    } else {
                        Utils.addUpgradeAndroidVersion(mActivity);
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                if (!mIsRecording && (mProgressContainer == null || mProgressContainer.getVisibility() != View.VISIBLE)) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        if (mIsPhoto) {
                            showRecordVideoMenu();
                        }
                    } else {
                        Utils.addUpgradeAndroidVersion(mActivity);
                    }
                }
            }

            @Override
            public void onSwipeBottom() {
                // No Action
            }

            @SuppressLint("NewApi")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = super.onTouch(v, event);
                // Focus on a small area around the point where the touch ended
                if (event.getAction() == MotionEvent.ACTION_UP && mContainer.isClickable() && current != null) {
                    float x = event.getX();
                    float y = event.getY();
                    Rect touchRect = new Rect((int) (x - 10), (int) (y - 10), (int) (x + 10), (int) (y + 10));
                    current.submitFocusAreaRect(touchRect);
                    ret = true;
                }
                return ret;
            }
        });

        // Same swipe handling for the root layout, except that it does not check mIsRecording and
        // never sends a focus request.
        main.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeTop() {
                // No Action
            }

            @Override
            public void onSwipeRight() {
                if (mProgressContainer == null || mProgressContainer.getVisibility() != View.VISIBLE) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        if (!mIsPhoto) {
                            showTakePhotoMenu();
                        }
                    } else {
                        Utils.addUpgradeAndroidVersion(mActivity);
                    }
                }
            }

            @Override
            public void onSwipeLeft() {
                if (mProgressContainer == null || mProgressContainer.getVisibility() != View.VISIBLE) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        if (mIsPhoto) {
                            showRecordVideoMenu();
                        }
                    } else {
                        Utils.addUpgradeAndroidVersion(mActivity);
                    }
                }
            }

            @Override
            public void onSwipeBottom() {
                // No Action
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        });

        mMusicVideoPhotoImageView = (RoundedImageView) mView.findViewById(R.id.button_photo_musicVideo);
        mMusicVideoVideoImageView = (RoundedImageView) mView.findViewById(R.id.button_video_musicVideo);
        // Shared by both music-video buttons. Outside contest mode it pauses the preview and opens
        // the song picker tab. notifyOfUpperFragmentDeactivation restarts the preview when
        // MusicVideoFragment closes again.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!C9IMContestManager.getInstance().inContestMode) {
                    if (android.os.Build.VERSION.SDK_INT >= 11) {
                        if (current != null) {
                            current.pausePreview();
                        }
                        MainActivity.getInstance().reachAuxiliarViewPager(PingMainComposerCameraFragment.this, true, MainActivity.SONG_PICKER_TAB);
                    } else {
                        // If even the upgrade dialog fails, a long toast carries the same message.
                        try {
                            Utils.addUpgradeAndroidVersion(mActivity);
                        } catch (Exception e) {
                            Log.e(TAG, "Error show android upgrade dialog", e);
                            //fallback if dialog doesn't show
                            if (mActivity != null) {
                                Utils.simpleNotification(mActivity, R.string.upgrade_android, Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            }
        };
        mMusicVideoPhotoImageView.setOnClickListener(clickListener);
        mMusicVideoVideoImageView.setOnClickListener(clickListener);

        mButtonRetake = (ImageView) mView.findViewById(R.id.button_retake);
        // Retake discards every recorded part, the progress and the song player through
        // resetRecording.
        mButtonRetake.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetRecording();
            }
        });

        mMediaSwitcher = (ImageView) mView.findViewById(R.id.media_switcher);
        mMediaSwitcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    if (mIsPhoto) {
                        showRecordVideoMenu();
                    } else {
                        showTakePhotoMenu();
                    }
                } else {
                    Utils.addUpgradeAndroidVersion(mActivity);
                }
            }
        });

        mOK = (ImageView) mView.findViewById(R.id.button_ok);
        // OK merges the parts recorded so far and opens the video screen through
        // launchVideoPreview.
        mOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchVideoPreview();
            }
        });

        mButtonCancel = (ImageView) main.findViewById(R.id.button_cancel);
        // The song is stopped first so it does not keep playing after the camera closes.
        mButtonCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                shutdownMediaPlayer();
                exitCameraToMainActivity();
            }
        });

        mSwitchCam = (ImageView) main.findViewById(R.id.switch_camera);
        // With one camera the switch button gets no listener and is never made visible here.
        if (hasTwoCameras) {
            mSwitchCam.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeCamera();
                }
            });
            mSwitchCam.setVisibility(View.VISIBLE);
        }

        mButtonFlash = (ImageView) main.findViewById(R.id.button_flash);
        // Without flash hardware the button stays disabled, and updateFlashButton keeps it half
        // transparent.
        mButtonFlash.setEnabled(hasFlash);
        updateFlashButton();

        if (hasFlash) {
            // Toggles the flash field, which is later passed to takePicture and record. Above API
            // 19 the new mode is also written into the live camera parameters and the preview is
            // restarted to apply it. If reading the parameters fails, pictureParams stays null and
            // only the field and the icon change.
            mButtonFlash.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Camera.Parameters pictureParams = null;
                    try {
                        if (Build.VERSION.SDK_INT > 19) {
                            pictureParams = current.getCameraView().getCamera().getParameters();
                        }
                    } catch (Exception ex) {
                    }

                    if (!flash) {
                        flash = true;
                        if (pictureParams != null)
                            pictureParams.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                    } else {
                        flash = false;
                        if (pictureParams != null)
                            pictureParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    if (pictureParams != null) {
                        try {
                            current.getCameraView().getCamera().setParameters(pictureParams);
                            current.pausePreview();
                            current.startPreview();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    updateFlashButton();
                }
            });
        } else {
            mButtonFlash.setOnClickListener(null);
        }

        // Created on the thread running onCreateView, so minimalTimeRunnable runs on the UI
        // thread.
        final Handler handler = new Handler();
        // Runs two seconds after a part starts and allows stopping from then on. If the user has
        // already made the stop tap, mIsPressing is false and the part ends right here. For
        // example, tap start, then tap stop at 0.5 s: nothing happens at that moment, and the part
        // ends at 2 s.
        final Runnable minimalTimeRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d("PROFILE", "OnMinimalTimeEnd");
                mCanStopRecord = true;
                if (!mIsPressing) {
                    pauseRecording(false);
                    launchVideoPreview();
                }
            }
        };

        mRecord = (ImageView) mView.findViewById(R.id.record);
        // The first tap starts a part and switches to the stop icon. The next tap ends the part
        // only if mProgress is above 75. A tap at 75 or below does nothing, so the user has to tap
        // again later.
        mRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!mRecordPressed) {
                    mRecordPressed = true;
                    mRecord.setImageResource(R.drawable.typ_camara_video_stop_recording_button);
                    // isPaused stays set after pauseRecording until launchVideoPreview or
                    // resetRecording clears it. While it is set, this tap only flips the button
                    // state and icon, and no new part starts.
                    if (!isPaused) {
                        mIsPressing = true;
                        if (!mIsRecording) {
                            mContainer.setClickable(false);
                            mCanStopRecord = false;
                            // startRecording returns false when the camera fails to record. In
                            // that case the minimal-time stop is not scheduled and
                            // pauseRecording(true) has already put the menu back.
                            if (startRecording()) { //only schedule the minimal time stop if the recording actually started
                                Log.d(TAG, "OnMinimalTimeStart");
                                handler.postDelayed(minimalTimeRunnable, MINIMAL_TIME_RECORDED_IN_MILIS);
                            }
                        }
                    }
                } else if (mProgress > 75) {
                    mRecordPressed = false;
                    mRecord.setImageResource(R.drawable.typ_camara_video_start_record_button);
                    mIsPressing = false;
                    // mCanStopRecord is false during the first two seconds. mIsRecording is false
                    // once pauseRecording or resetRecording has run.
                    if (mIsRecording && mCanStopRecord) {
                        showProgressView();
                        pauseRecording(false);
                        launchVideoPreview();
                    }
                }

            }
        });

        mTakePhoto = (ImageView) main.findViewById(R.id.take_photo);
        // Kept for use inside the inner runnable, where this would refer to the runnable rather
        // than the fragment.
        final PingMainComposerCameraFragment fragment = this;
        mTakePhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks focus taps and double shots until the picture is handled. onPostExecute,
                // onResume, setUserVisibleHint and the error path below enable them again.
                mContainer.setClickable(false);
                mTakePhoto.setAlpha(0.7F);
                mTakePhoto.setClickable(false);
                new AutoRunnable() {
                    @Override
                    public void run() {
                        current.getCameraView().inPreview = true;
                        try {
                            current.takePicture(fragment, flash);
                            SoundUtils.playCameraClickSound(getActivity());
                        } catch (RuntimeException ex) {
                            Log.e(TAG, "Error taking picture right after coming from animation: " + ex.getMessage());
                            mContainer.setClickable(true);
                            mTakePhoto.setClickable(true);
                        }
                    }
                };
            }
        });

        //TIP STUFF
        mTipHolder = (ViewGroup) mView.findViewById(R.id.tip_holder);
        // A clickable tip holder takes taps itself, so they do not reach the camera controls
        // underneath.
        mTipHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //To avoid consuming touches beyond receiving them...
            }
        });
        // While the tip is up, only an upward swipe acts: it switches to video mode and hides the
        // tip. The other directions are swallowed.
        mTipHolder.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
            @Override
            public void onSwipeTop() {
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    if (mIsPhoto) {
                        showRecordVideoMenu();
                        hideTip();
                    }
                } else {
                    Utils.addUpgradeAndroidVersion(mActivity);
                }
            }

            @Override
            public void onSwipeRight() {
                //Blocking other swipes here
            }

            @Override
            public void onSwipeLeft() {
                //Blocking other swipes here
            }

            @Override
            public void onSwipeBottom() {
                //Blocking other swipes here
            }
        });
        mTipBG = (ImageView) mView.findViewById(R.id.tip_bg);
        mTipOK = (TextView) mView.findViewById(R.id.tip_ok);
        mTipOK.setTypeface(FontUtils.getTypefaceAvenirNextCondensedUltraLight());
        mTipOK.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTip();
            }
        });
        // The tip string marks its highlighted words with two '#' signs. "Swipe #up# now" splits
        // into "Swipe ", "up" and " now". The text becomes "Swipe up now" with characters 6 to 8
        // coloured #00ffff. Any other split count shows the text plain, and the '#' signs stay
        // visible.
        final String HASH_FOR_ALTERNATE_COLOR = "#";
        mTipText = (TextView) mView.findViewById(R.id.tip_text);
        mTipText.setTypeface(FontUtils.getTypefaceAvenirNextCondensedRegular());
        String text = getResources().getString(R.string.ping_camera_tip_text);
        String[] parts = text.split(HASH_FOR_ALTERNATE_COLOR);
        if (parts.length == 3) {
            text = text.replaceAll(HASH_FOR_ALTERNATE_COLOR, "");
            Spannable spannable = new SpannableString(text);
            int initIndex = parts[0].length();
            int endIndex = initIndex + parts[1].length();
            spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#00ffff")), initIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTipText.setText(spannable);
        } else {
            mTipText.setText(text);
        }

        // A song passed in by PingComposer locks the screen into video mode: the switcher is
        // hidden, and the finish-at-send and chat flags are set so that startPlay passes them on.
        Intent intent = mActivity.getIntent();
        if (mActivity instanceof PingComposer && intent != null && intent.hasExtra("music_path")) {
            path = intent.getStringExtra("music_path");
            prepareMusicPlayer();

            mArtistName = intent.getStringExtra("artist_name");
            mArtistId = intent.getStringExtra("artist_id");
            mTrackName = intent.getStringExtra("track_name");
            mThumbLink = intent.getStringExtra("thumb_link");
            mItunesLink = intent.getStringExtra("itunes_link");
            mItunesId = intent.getStringExtra("itunes_id");
            mMediaLink = intent.getStringExtra("media_link");
            mIsPhoto = false;
            showRecordVideoMenu();
            this.mFinishAtSend = true;
            mIsChat = true;
            mMediaSwitcher.setVisibility(View.INVISIBLE);
        } else {
            showTakePhotoMenu();
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        PingComposer pingComposer = PingComposer.getInstance();
        if (pingComposer != null) {
            ITunesSongEntry itunesSongEntry = pingComposer.getITunesSongEntry();
            if (itunesSongEntry != null) {
                String localPath = pingComposer.getITunesSongEntryPath();
                setITunesSongEntry(itunesSongEntry, localPath, false);
            }
        }
        super.onActivityCreated(savedInstanceState);
    }


    /**
     * When there is no flash, or the front camera is active, the button shows the off icon at half
     * alpha whatever the flash field holds. Otherwise the icon follows flash.
     */
    private void updateFlashButton() {
        if (!hasFlash || frontCam) {
            mButtonFlash.setAlpha(0.5F);
            mButtonFlash.setImageResource(R.drawable.mus_flash_off);
        } else {
            mButtonFlash.setAlpha(1F);
            if (flash) {
                mButtonFlash.setImageResource(R.drawable.mus_flash_on);
            } else {
                mButtonFlash.setImageResource(R.drawable.mus_flash_off);
            }
        }
    }

    /**
     * Starts the camera recording and the progress timer, then hides every control except the
     * record button and the wheels. On any exception, pauseRecording(true) restores the video menu
     * and false is returned. That call still copies the camera temp file into a part and advances
     * mVideoParts.
     */
    protected boolean startRecording() {
        boolean started = true;
        try {
            Log.d("PROFILE", "OnStartRecording");
            current.record(flash, frontCam);
            initTimer();

            mDidRecord = true;
            mIsRecording = true;
            mPressHold.setVisibility(View.INVISIBLE);
            mButtonCancel.setVisibility(View.INVISIBLE);
            mButtonFlash.setVisibility(View.INVISIBLE);
            mMediaSwitcher.setVisibility(View.INVISIBLE);
            mButtonRetake.setVisibility(View.INVISIBLE);
            getGalleryPickerHolder().setVisibility(View.INVISIBLE);
            mMusicVideoPhotoImageView.setVisibility(View.INVISIBLE);
            mMusicVideoVideoImageView.setVisibility(View.INVISIBLE);
            // Keeps the switch-camera button hidden for the rest of the session, even when
            // showRecordVideoMenu runs between parts. resetRecording and launchVideoPreview set it
            // back to true.
            mFFCSwitchEnabled = false;
            mSwitchCam.setVisibility(View.INVISIBLE);
            mOK.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
            pauseRecording(true); //user returns to menu.. can use the menus as normal and record content again
            started = false;
        }
        return started;
    }

    /**
     * isPaused is set by pauseRecording and cleared by launchVideoPreview and resetRecording.
     * isPrepared is true only after the current song player has reported it is prepared.
     */
    private boolean isPaused = false;
    private boolean isPrepared = false;

    /**
     * Ends the current part. It hides the wheels and the record button, optionally reposts the
     * video menu and pauses the song. It then cancels the timer task, waits for it to register as
     * cancelled and stops the camera if it is still recording. Finally it copies the camera temp
     * file to a part file. After the first part, the copy is suffixed _1 and mVideoParts becomes
     * 2.
     */
    protected void pauseRecording(final boolean showVideoMenu) {

        isPaused = true;

        pw.setVisibility(View.INVISIBLE);
        pwMinFeedBack.setVisibility(View.INVISIBLE);

        mRecord.setVisibility(View.INVISIBLE);

        pw.invalidate();
        mRecord.invalidate();

        if (showVideoMenu) {
            // The menu refresh is posted to the main looper, so it runs after the rest of this
            // method has finished.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showRecordVideoMenu();
                }
            });
        }
        if (isMusicVideo()) {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }
        }
        try {
            if (startRecordingTask != null) {
                // cancel(false) asks the task to stop without interrupting it. The loop polls
                // every 10 ms until isCancelled reports true, and only then is the camera
                // recording stopped.
                startRecordingTask.cancel(false);
                while (!startRecordingTask.isCancelled()) {
                    Log.d("PROFILE", "Wainting for cancel");
                    Thread.sleep(10);
                }
                if (current.isRecording()) {
                    current.stopRecording();
                }
                startRecordingTask = null;
            }
        } catch (Exception e) {
            // Errors here are only logged, so the part is still copied and the counter still
            // advances.
            Log.e(TAG, "Error stoping recording", e); //Don't do anything more here.. we want to remember other operations from the task
        }
        mIsRecording = false;
        boolean copied =
                FileUtils.copy(
                        Config.getPingVideoTempFile(),
                        Config.getTempFile(Config.getPingVideoTempFileName() + "_" + mVideoParts, ".mp4",
                                false).getAbsolutePath());
        if (!copied) {
            Log.e(TAG, "Error storing file part " + mVideoParts);
        }
        // Advances to the next part number even when the copy failed. The error log names the part
        // that was lost.
        mVideoParts += 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores whether photo mode was active under the STATE key.
        outState.putBoolean(STATE, this.mIsPhoto);
        super.onSaveInstanceState(outState);
    }

    /**
     * Toggles between the two camera fragments, creating each at most once, and installs the
     * chosen one in the container. It then refreshes the flash button, which depends on frontCam.
     */
    public void changeCamera() {
        if (frontCam) {
            if (rearCamera == null) {
                rearCamera = DemoCameraFragment.newInstance(false, mFocusListener);
            }
            current = rearCamera;
            frontCam = false;

        } else {
            if (frontCamera == null) {
                frontCamera = DemoCameraFragment.newInstance(true, mFocusListener);
            }
            current = frontCamera;
            frontCam = true;
        }
        mActivity.getSupportFragmentManager().beginTransaction().replace(R.id.container, current).commit();
        updateFlashButton();
    }

    /**
     * singleShot is only stored and returned through these two Contract methods.
     */
    @Override
    public boolean isSingleShotMode() {
        return singleShot;
    }

    @Override
    public void setSingleShotMode(boolean mode) {
        singleShot = mode;
    }

    /**
     * Builds "Photo_" plus the local time in yyyyMMdd_HHmmss with a US locale, plus ".jpg". Two
     * calls within the same second return the same name.
     */
    protected String getPhotoFilename() {
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return ("Photo_" + ts + ".jpg");
    }

    /**
     * In contest mode the switch is allowed only when contestModeValue is 2 or more.
     * setupUIForContestIfNeeded shows the switcher for those same values.
     */
    public void showTakePhotoMenu() {
        if (!C9IMContestManager.getInstance().inContestMode || C9IMContestManager.getInstance().contestModeValue >= 2) {
            showTakePhotoMenu(true);
        }
    }

    /**
     * Shows the photo controls and hides the recording ones. It also shuts down the song player,
     * so leaving video mode stops any music.
     */
    public void showTakePhotoMenu(boolean animated) {
        mBottomButtonsScroll.scrollToLeft(animated);
        mIsPhoto = true;
        mTakePhoto.setVisibility(View.VISIBLE);
        if (hasTwoCameras) {
            mSwitchCam.setVisibility(View.VISIBLE);
        }
        mButtonCancel.setVisibility(View.VISIBLE);
        mButtonFlash.setVisibility(View.VISIBLE);
        mRecord.setVisibility(View.INVISIBLE);
        mRecord.setImageResource(R.drawable.typ_camara_video_start_record_button);
        pw.setVisibility(View.INVISIBLE);
        pwMinFeedBack.setVisibility(View.INVISIBLE);
        mMediaSwitcher.setImageResource(R.drawable.mus_video_btn);
        mMediaSwitcher.setVisibility(View.VISIBLE);
        mOK.setVisibility(View.INVISIBLE);
        mButtonRetake.setVisibility(View.INVISIBLE);
        getGalleryPickerHolder().setVisibility(View.VISIBLE);
        mMusicVideoPhotoImageView.setVisibility(View.VISIBLE);
        mMusicVideoVideoImageView.setVisibility(View.VISIBLE);

        mPressHold.setVisibility(View.INVISIBLE);

        shutdownMediaPlayer();
    }

    /**
     * Same contest gate as showTakePhotoMenu().
     */
    public void showRecordVideoMenu() {
        if (!C9IMContestManager.getInstance().inContestMode || C9IMContestManager.getInstance().contestModeValue >= 2) {
            showRecordVideoMenu(true);
        }
    }

    /**
     * Shows the record controls. The switch-camera button appears only while mFFCSwitchEnabled is
     * true, so it stays hidden between the parts of a session. When a song path is set, a fresh
     * player is prepared.
     */
    public void showRecordVideoMenu(boolean animated) {
        mBottomButtonsScroll.scrollToRight(true);
        disableFurtherTips();
        mIsPhoto = false;
        mTakePhoto.setVisibility(View.INVISIBLE);
        if (mFFCSwitchEnabled && hasTwoCameras) {
            mSwitchCam.setVisibility(View.VISIBLE);
        }
        mButtonCancel.setVisibility(View.VISIBLE);
        mButtonFlash.setVisibility(View.VISIBLE);
        mRecord.setVisibility(View.VISIBLE);
        mRecord.setImageResource(R.drawable.typ_camara_video_start_record_button);
        pw.setVisibility(View.VISIBLE);
        pwMinFeedBack.setVisibility(View.VISIBLE);
        // Before the first part, the user can still switch modes, pick from the gallery or choose
        // a song. Once something is recorded, those are replaced by OK and retake.
        if (!mDidRecord) {
            mMediaSwitcher.setImageResource(R.drawable.mus_photo_btn);
            mMediaSwitcher.setVisibility(View.VISIBLE);
            mOK.setVisibility(View.INVISIBLE);
            mButtonRetake.setVisibility(View.INVISIBLE);
            getGalleryPickerHolder().setVisibility(View.VISIBLE);
            mMusicVideoPhotoImageView.setVisibility(View.VISIBLE);
            mMusicVideoVideoImageView.setVisibility(View.VISIBLE);
        } else {
            mMediaSwitcher.setVisibility(View.INVISIBLE);
            mOK.setVisibility(View.VISIBLE);
            mButtonRetake.setVisibility(View.VISIBLE);
            getGalleryPickerHolder().setVisibility(View.GONE);
            mMusicVideoPhotoImageView.setVisibility(View.GONE);
            mMusicVideoVideoImageView.setVisibility(View.GONE);
        }
        mPressHold.setVisibility(View.INVISIBLE);
        if (path != null) {
            prepareMusicPlayer();
        }
    }

    /**
     * Moves PingComposer's pager to its viewer tab without animation. This needs a live
     * PingComposer instance.
     */
    public void showSendPhotoMenu() {
        PingComposer.getInstance().mViewPager.setCurrentItem(PingComposer.VIEWER_TAB, false);
        mIsPhoto = true;
    }

    /**
     * Hides every control button and both wheels. The tip and the merge spinner are left as they
     * are.
     */
    public void hideAllMenus() {
        mTakePhoto.setVisibility(View.INVISIBLE);
        mSwitchCam.setVisibility(View.INVISIBLE);

        mButtonCancel.setVisibility(View.INVISIBLE);
        mButtonFlash.setVisibility(View.INVISIBLE);
        mRecord.setVisibility(View.INVISIBLE);
        pw.setVisibility(View.INVISIBLE);
        pwMinFeedBack.setVisibility(View.INVISIBLE);
        mMediaSwitcher.setVisibility(View.INVISIBLE);
        mOK.setVisibility(View.INVISIBLE);
        mButtonRetake.setVisibility(View.INVISIBLE);
        getGalleryPickerHolder().setVisibility(View.INVISIBLE);
        mMusicVideoPhotoImageView.setVisibility(View.INVISIBLE);
        mMusicVideoVideoImageView.setVisibility(View.INVISIBLE);
        mPressHold.setVisibility(View.INVISIBLE);

        mOK.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPictureTaken(final byte[] data, Camera camera) {
        C9IMAsyncTask<Void, Void, Bitmap> convertBmp = new C9IMAsyncTask<Void, Void, Bitmap>() {
            // Created in doInBackground and started in onPostExecute. It stays null if
            // doInBackground throws before creating it, which is why onPostExecute checks for
            // null.
            Thread savePhoto;

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Bitmap doInBackground() throws Exception {

                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapOptions.inSampleSize = 1;
                // Decoded at full resolution in ARGB_8888, 4 bytes per pixel. A 3264 x 2448 frame
                // takes 3264 * 2448 * 4 = 31,961,088 bytes, about 32 MB.
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, bitmapOptions);
                Matrix matrix = new Matrix();
                boolean hasChangedMatrix = false;
                if (frontCam) {
                    // Flips front-camera shots horizontally.
                    matrix.preScale(-1, 1);
                    hasChangedMatrix = true;
                }

                // A landscape frame is turned upright. For example, 1920 x 1080 becomes 1080 x
                // 1920 after the 90 degree rotation.
                if (bmp.getWidth() > 0 && bmp.getWidth() > bmp.getHeight()) {
                    matrix.postRotate(90);
                    hasChangedMatrix = true;
                }

                // A new bitmap is created only when the matrix changed, with filtering on.
                // Otherwise the decoded bitmap itself is used.
                final Bitmap tmp = hasChangedMatrix ? Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true) : bmp;
                final Bitmap imgToSaveToGallery = tmp;

                // The gallery copy is the full-size, transformed image, saved at minimum priority
                // and separately from the smaller upload copy.
                new GCD.GCDRunnable("SaveCamPicToGallery", GCD.GCDPriority.MIN) {
                    @Override
                    public void run() {
                        Utils.saveImageToGallery(imgToSaveToGallery);
                    }
                };

                final int bitmapMaxResX = 1280;
                final int bitmapMaxResY = 1280;

                Bitmap bmpToSave = tmp;
                /*** Normalize bitmap size ***/
                if (tmp.getWidth() > bitmapMaxResX || tmp.getHeight() > bitmapMaxResY) {
                    bmpToSave = ImageUtils.decodeAspectFitBitmap(tmp, bitmapMaxResX, bitmapMaxResY);
                }
                // A null result re-enables the shutter at this point. No file is written and no
                // pre-upload starts, because the save thread checks for null.
                if (bmpToSave == null) {
                    mTakePhoto.setClickable(true);
                }
                final Bitmap bitmap = bmpToSave;
                // Writing the JPEG at quality 100 happens on its own thread, started once the
                // preview's picture is set. The image fragment receives the file path and starts
                // its pre-upload only after the file is fully closed.
                savePhoto = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (bitmap != null) {
                                File tempPhotoFile = Config.getTempFile("tmp", ".jpg");
                                FileOutputStream out = new FileOutputStream(tempPhotoFile);
                                // Flush and close complete before setPingFile, so the image
                                // fragment receives the path of a finished file.
                                BufferedOutputStream bos = new BufferedOutputStream(out, 8192);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                                bos.flush();
                                bos.close();
                                out.close();
                                PingMainComposerImageFragment.getInstance().setPingFile(tempPhotoFile.getAbsolutePath());
                                PingMainComposerImageFragment.getInstance().startPreUpload();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error saving bitmap", e);
                        }
                    }
                });

                return bmpToSave;
            }

            @Override
            protected void onPostExecute(Exception exception, Bitmap result) {
                PingMainComposerImageFragment.getInstance().setImage(result, false);
                if (savePhoto != null)
                    savePhoto.start();
                PingMainComposerImageFragment.getInstance().setMType(PingMainComposerImageFragment.ComposerWidgetType.CAMERA);
                new AutoRunnable(200) {
                    @Override
                    public void run() {
                        MainActivity.getInstance().mComposerViewPager.setCurrentItem(MainActivity.IMAGE_COMPOSER_TAB, false);
                        PingMainComposerImageFragment.getInstance().animateIn();
                        mTakePhoto.setClickable(true);
                    }
                };
            }
        };
        convertBmp.setTaskPriority(10);
        convertBmp.start();
        Log.d("Performance", "onPictureTaken Finished");
    }

    /**
     * Creates the task that fills the progress wheel while a part records, and starts the song
     * when it is prepared. When the loop passes 360, onPostExecute shows the spinner, pauses the
     * song and stops the camera. It then copies the last part, resets the recording and starts
     * PrepareAndStartPlayTask.
     */
    public void initTimer() {
        startRecordingTask = new C9IMAsyncTask<Void, Void, Void>() {
            @Override
            protected void onPostExecute(Exception exception, Void result) {
                Log.d("ProfillingTask", "Came here from cancel!");
                try {
                    showProgressView();
                    if (isMusicVideo()) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                        }
                    }
                    current.stopRecording();

                    FileUtils.copy(
                            Config.getPingVideoTempFile(),
                            Config.getTempFile(Config.getPingVideoTempFileName() + "_" + mVideoParts, ".mp4",
                                    false).getAbsolutePath());
                    mRecord.setVisibility(View.GONE);
                    mRecord.setImageResource(R.drawable.typ_camara_video_start_record_button);
                    pw.setVisibility(View.GONE);
                    pwMinFeedBack.setVisibility(View.GONE);
                    resetRecording();
                    new PrepareAndStartPlayTask((mVideoParts), mCurrentDuration).start();
                } catch (Exception e) {
                    Log.e("StopRecording", "Exception Error", e);
                }
            }

            @Override
            protected Void doInBackground() throws Exception {
                if (isMusicVideo()) {
                    if (mediaPlayer == null) {
                        prepareMusicPlayer();
                    }

                    if (isPrepared) {
                        mediaPlayer.start();
                    }
                }
                // posintergrow is the step added to mProgress on each pass. At step 1 the sleep is
                // 1000 / 24 = 41 ms, about 24 per second, so mProgress reaches 361 after roughly
                // 15 seconds.
                int posintergrow = 1;
                long time = System.currentTimeMillis();
                int totalIncrementsPerSecond = 24;
                while (mProgress <= 360 && !this.isCancelled()) {
                    long newtime = System.currentTimeMillis();
                    // The step doubles only when a pass took more than twice its planned sleep,
                    // for example over 82 ms at step 1. Step 2 then sleeps 1000 / 12 = 83 ms,
                    // which keeps the same 24 per second. The cap of 24 means one step per second.
                    if (newtime - time > 1000 / (totalIncrementsPerSecond / posintergrow) * 2) {
                        posintergrow = Math.min(posintergrow * 2, totalIncrementsPerSecond); //Will never take more than 24 iterations around one second..
                    }
                    mProgress += posintergrow;
                    pw.setProgress(mProgress);

                    time = System.currentTimeMillis();
                    Thread.sleep(1000 / (totalIncrementsPerSecond / posintergrow));
                }
                return null;
            }
        };
        startRecordingTask.setTaskPriority(10);
        startRecordingTask.setTaskName("Record progress update");
        startRecordingTask.start();
    }

    /**
     * Opens PingComposerVideo for the merged file, with the jid, status bar and keyboard extras.
     * Song metadata and the chat flags are added only for a music video with an artist.
     * Utils.fromMusicVideo is set whatever the media type. The request code follows mFinishAtSend,
     * and the activity, not this fragment, receives the result.
     */
    public void startPlay(boolean isPhoto, int parts, Bitmap bitmap) {
        Intent intent = new Intent(this.mActivity, PingComposerVideo.class);
        intent.putExtra("file_path", outputVideoPath);
        intent.putExtra("is_photo", isPhoto);
        intent.putExtra(EXTRA_STATUSBAR_HEIGTH, mStatusBarHeigthFinal);
        intent.putExtra(EXTRA_TALKING_WITH_JID, mTalkingWithJid);
        intent.putExtra(EXTRA_KEYBOARD_SIZE, mKeyboardSizeFinal);
        intent.putExtra("came_composer", true);
        intent.putExtra("is_music_video", isMusicVideo());
        if (isMusicVideo() && mArtistName != null) {
            intent.putExtra("artist_name", mArtistName);
            intent.putExtra("artist_id", mArtistId);
            intent.putExtra("track_name", mTrackName);
            intent.putExtra("itunes_link", mItunesLink);
            intent.putExtra("thumb_link", mThumbLink);
            intent.putExtra("itunes_id", mItunesId);
            intent.putExtra("media_link", mMediaLink);
            intent.putExtra("from_chat", mIsChat);

            intent.putExtra("finish_at_send", true);
        }
        Utils.fromMusicVideo = true;

        if (bitmap != null) {
            intent.putExtra("bitmap", bitmap);
        }
        intent.putExtra("parts_video", parts);

        int requestCode = REQUEST_CODE_JID_ELEMENTS;
        if (this.mFinishAtSend) {
            requestCode = REQUEST_CODE_PLAY_FROM_CHAT;
        }
        this.mActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Used when there is no song. Each part is loaded with MovieCreator and its tracks are sorted
     * by handler type. Each type is then concatenated in part order through one AppendTrack and
     * written to the merged temp file. A part that failed to load is a null slot: touching it
     * throws inside the try, so it is logged and skipped.
     */
    public void mergeVideos(int parts) {
        Movie result = new Movie();
        List<Track> videoTracks = new LinkedList<>();
        List<Track> audioTracks = new LinkedList<>();
        Movie[] movies = loadVideoParts(parts);
        for (Movie m : movies) {
            try {
                for (Track t : m.getTracks()) {
                    // "soun" and "vide" are the MP4 handler types of audio and video tracks.
                    // Tracks of any other type are not carried into the result.
                    if (t.getHandler().equals("soun")) {
                        audioTracks.add(t);
                    }
                    if (t.getHandler().equals("vide")) {
                        videoTracks.add(t);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A missing kind is left out. If no part loaded at all, the movie has no tracks before it
        // is written.
        if (audioTracks.size() > 0) {
            try {
                result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
            } catch (Exception e) {
                Log.e("AudioTracks", "IOException Error");
                e.printStackTrace();
            }
        }
        if (videoTracks.size() > 0) {
            try {
                result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
            } catch (Exception e) {
                Log.e("VideoTracks", "IOException Error");
                e.printStackTrace();
            }
        }
        outputVideoPath = writeVideoToFile(result);
    }

    /**
     * Used when a song is set. It lists the part files 1 to parts, using the same name pattern as
     * pauseRecording, and lets VideoUtils merge them with the song at path. mCurrentDuration takes
     * the reported duration only when it is non-zero.
     */
    public void mergeVideos(int parts, double videoDuration) {
        String[] videoPaths = new String[parts];
        for (int i = 1; i <= parts; i++) {
            videoPaths[i - 1] =
                    Config.getTempFilePath(Config.getPingVideoTempFileName() + "_" + i,
                            ".mp4",
                            false);
        }

        VideoUtils.MergeVideoWithSoundResult res = VideoUtils.mergeVideosWithSound(this.mContext, videoPaths, path);
        outputVideoPath = res.filename;
        if (res.duration != 0.0) {
            mCurrentDuration = res.duration;
        }
    }

    /**
     * Slot i - 1 holds part i. A part that fails to load is logged and leaves its slot null.
     */
    private Movie[] loadVideoParts(int parts) {
        Movie[] movies = new Movie[parts];
        for (int i = 1; i <= parts; i++) {
            String fTemp =
                    Config.getTempFilePath(Config.getPingVideoTempFileName() + "_" + i,
                            ".mp4", false);
            try {
                movies[i - 1] = MovieCreator.build(fTemp);
            } catch (Exception e) {
                Log.e(TAG, "Error loading recorded part", e);
            }
        }
        return movies;
    }

    private String writeVideoToFile(Movie result) {
        File file = Config.getTempFile("tapeTestingMerged", ".mp4");
        return writeVideoToFile(result, file);
    }

    /**
     * Builds the MP4 container and writes it through a FileChannel, overwriting the file. The
     * result is null if building fails. Once the path has been assigned, a later write error still
     * returns that path.
     */
    private String writeVideoToFile(Movie result, File file) {
        Container out;
        String outfile = null;
        try {
            out = new DefaultMp4Builder().build(result);

            outfile = file.getAbsolutePath();
            FileOutputStream fos = new FileOutputStream(file, false);
            FileChannel fc = fos.getChannel();
            out.writeContainer(fc);

            fc.close();
            fos.flush();
            fos.close();
        } catch (Exception e) {
            Log.e(TAG, "Could not save file", e);
        }

        return outfile;
    }

    /**
     * Runs on PrepareAndStartPlayTask's background thread. It merges with or without the song,
     * then deletes the temp part files and the camera's working temp file.
     */
    public void prepare2StartPlay(int parts, double videoDuration) {
        if (isMusicVideo()) {
            mergeVideos(parts, videoDuration);
        } else {
            mergeVideos(parts);
        }
        deleteTempFiles(parts);

        File file2 = new File(Config.getPingVideoTempFile());
        if (file2.exists()) {
            file2.delete();
        }
    }

    /**
     * Loops over 1 to parts. Zero or a negative count deletes nothing.
     */
    public void deleteTempFiles(int parts) {
        for (int i = 1; i <= parts; i++) {
            File file = Config.getTempFile("testTesting_" + i, ".mp4", false);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Stores jid in both jid fields, together with the final status bar height and keyboard size
     * that startPlay puts into its intent.
     */
    public void setIntentValues(String jid, int coloredStatusBar, String jidFinal, int coloredStatusBarFinal, int keyboardSizeFinal) {
        this.mTalkingWithJid = jid;
        this.mTalkingWithJidFinal = jid;
        this.mStatusBarHeigthFinal = coloredStatusBarFinal;
        this.mKeyboardSizeFinal = keyboardSizeFinal;
    }

    public boolean mFFCSwitchEnabled = true;
    protected boolean mCanStopRecord = false; //If a user only clicks the button, he will still record for some time
    //If a user doesnt click it and keeps it pressed, we stop on the touch up
    protected boolean mIsPressing = false;
    /**
     * Set when a song comes in through the PingComposer intent. It makes startPlay use
     * REQUEST_CODE_PLAY_FROM_CHAT.
     */
    private boolean mFinishAtSend = false;
    private boolean mIsChat = false;
    private ViewGroup mGalleryPickerHolder = null;
    private PingCameraScrollView mBottomButtonsScroll = null;
    private ViewGroup mPhotoHolder = null;
    private ViewGroup mVideoHolder = null;
    private ViewGroup mScrollContentHolder = null;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // main is null until onCreateView runs, and the pager may call this before then.
        if (main != null) {
            if (isVisibleToUser) {
                if (skipNextUserVisibleHintSetFullscreen) {
                    skipNextUserVisibleHintSetFullscreen = false;
                } else {
                    Utils.setActivityInFullscreen(getActivity());
                }
                setupUIForContestIfNeeded(false);
                showTakePhotoMenu();
                if (current != null) {
                    try {
                        current.restartPreview();
                    } catch (Exception e) {
                        Log.d(TAG, "Got error, moving on.", e);
                    }
                }
                mContainer.setClickable(true);
                mTakePhoto.setAlpha(1);
                mTakePhoto.setClickable(true);
                if (path != null) {
                    prepareMusicPlayer();
                }
            } else {
                if (pw != null) {
                    pw.setProgress(mProgress = 0);
                    mMediaSwitcher.setVisibility(View.VISIBLE);
                    mOK.setVisibility(View.INVISIBLE);
                    mDidRecord = false;
                    mButtonRetake.setVisibility(View.INVISIBLE);
                    getGalleryPickerHolder().setVisibility(View.VISIBLE);
                    mMusicVideoPhotoImageView.setVisibility(View.VISIBLE);
                    mMusicVideoVideoImageView.setVisibility(View.VISIBLE);
                    // After three parts mVideoParts is 4, so parts 1 to 3 are deleted and
                    // numbering restarts at 1.
                    deleteTempFiles(mVideoParts - 1);
                    mVideoParts = 1;
                    mCurrentDuration = 0.0;
                    if (mediaPlayer != null) {
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                        isPrepared = false;
                    }
                }
            }
        }
    }

    /**
     * Walks every sample's duration to get the time at which each sync sample starts, then returns
     * the first sync time strictly after cutHere, or the last one if none is later. With timescale
     * 1000, 500 per sample and sync samples {1, 3}, the times are 0.0 and 1.0. A cut at 0.4
     * returns 1.0, and a cut at 1.5 also returns 1.0.
     */
    private static double correctTimeToNextSyncSample(Track track, double cutHere) {
        double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
        long currentSample = 0;
        double currentTime = 0;
        for (int i = 0; i < track.getSampleDurations().length; i++) {
            // Each duration is wrapped as an entry with count 1, so the inner loop runs once per
            // sample.
            TimeToSampleBox.Entry entry = new TimeToSampleBox.Entry(1, track.getSampleDurations()[i]);
            for (int j = 0; j < entry.getCount(); j++) {
                // Sync sample numbers start at 1 while currentSample starts at 0. binarySearch
                // needs the sync sample array in ascending order.
                if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
                    // samples always start with 1 but we start with zero therefore +1
                    timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
                }
                currentTime += (double) entry.getDelta() / (double) track.getTrackMetaData().getTimescale();
                currentSample++;
            }
        }
        for (double timeOfSyncSample : timeOfSyncSamples) {
            if (timeOfSyncSample > cutHere) {
                return timeOfSyncSample;
            }
        }
        return timeOfSyncSamples[timeOfSyncSamples.length - 1];
    }

    /**
     * Stops and releases the song player, then starts the merge and play task for the recorded
     * parts. The task captures mVideoParts - 1 and the duration in its constructor before the
     * state below is reset. After two parts, mVideoParts is 3 and the task gets 2.
     */
    private void launchVideoPreview() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPrepared = false;
        }

        new PrepareAndStartPlayTask(mVideoParts - 1, mCurrentDuration).start();

        mDidRecord = false;
        pw.setProgress(mProgress = 0);
        mVideoParts = 1;
        mFFCSwitchEnabled = true;
        isPaused = false;

    }

    /**
     * Merges the parts on a priority-10 background task, then opens the video screen from
     * onPostExecute as a video with no bitmap.
     */
    private class PrepareAndStartPlayTask extends C9IMAsyncTask<Void, Void, Void> {

        private int mParts;
        private double mTime;

        public PrepareAndStartPlayTask(int parts, double time) {
            this.mParts = parts;
            this.mTime = time;
            this.setTaskName("ProcessAndStartPlayTask");
            this.setTaskPriority(10);
        }

        @Override
        protected Void doInBackground() throws Exception {
            prepare2StartPlay(mParts, mTime);
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception, Void result) {
            startPlay(false, this.mParts, null);
        }

    }

    /**
     * Shows the spinner that covers the wait for merging. onResume hides it again.
     */
    public void showProgressView() {
        mProgressContainer.setVisibility(View.VISIBLE);
        pw.setVisibility(View.GONE);
        pwMinFeedBack.setVisibility(View.GONE);
        mRecord.setVisibility(View.GONE);
    }

    /**
     * If a part is being recorded, it is ended with the menu reposted, and then every part is
     * discarded. The shutter is enabled again before the camera is left.
     */
    public void onBackPressed() {
        if (startRecordingTask != null) {
            pauseRecording(true);
            resetRecording();
        }
        mTakePhoto.setClickable(true); //just in case it was "clicked" before

        exitCameraToMainActivity();
    }

    /**
     * This requires the host to be MainActivity.
     */
    public void exitCameraToMainActivity() {
        MainActivity main = (MainActivity) getActivity();
        main.deactivateComposerPager();
        if (current != null) {
            current.pausePreview();
        }
    }

    /**
     * Returns to a clean video session. It clears progress, flags and the part counter and deletes
     * the part files. It also releases the song player, shows the switch button when there are two
     * cameras and cancels any running timer task.
     */
    private void resetRecording() {
        pw.setProgress(mProgress = 0);
        mIsRecording = false;
        mMediaSwitcher.setVisibility(View.VISIBLE);
        mOK.setVisibility(View.INVISIBLE);
        mDidRecord = false;
        mButtonRetake.setVisibility(View.INVISIBLE);
        getGalleryPickerHolder().setVisibility(View.VISIBLE);
        mMusicVideoPhotoImageView.setVisibility(View.VISIBLE);
        mMusicVideoVideoImageView.setVisibility(View.VISIBLE);
        // Deletes the parts recorded so far, 1 to mVideoParts - 1, before the counter goes back to
        // 1.
        deleteTempFiles(mVideoParts - 1);
        mVideoParts = 1;
        mCurrentDuration = 0.0;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPrepared = false;
        }
        mFFCSwitchEnabled = true;
        if (hasTwoCameras) {
            mSwitchCam.setVisibility(View.VISIBLE);
        }
        mRecordPressed = false;
        isPaused = false;
        if (startRecordingTask != null) {
            startRecordingTask.cancel(true);
            startRecordingTask = null;
        }
    }

    /**
     * Offers Gallery, Memories and Cancel. Cancel has no listener, so the listener list matches
     * the first two items by index.
     */
    private void createGalleryMenu() {
        List<OnClickListener> listeners = new ArrayList<OnClickListener>();
        Resources res = mActivity.getResources();
        ArrayList<String> items = new ArrayList<String>();
        items.add(res.getString(R.string.Gallery));
        listeners.add(mGoGalleryClickListener);
        items.add(res.getString(R.string.memories_title));
        listeners.add(mGoMemoriesClickListener);

        items.add(res.getString(R.string.cancel));

        CharSequence[] itemsNames = items.toArray(new CharSequence[items.size()]);
        Utils.genericMenuCreation(mActivity, itemsNames, listeners);
    }

    /**
     * Opens the source chooser. Its casts need the host to be both a MainActivity and a
     * C9IMFragmentActivity.
     */
    private void onClickGalleryButton() {
        Context themedContext = new ContextThemeWrapper(this.mActivity,
                R.style.C9IMDialog);
        AlertDialog.Builder builder = new AlertDialog.Builder(themedContext);
        builder = new AlertDialog.Builder(themedContext);

        // The "Video" option is only offered when some app can pick videos. Index 0 is always
        // images; the last two, web images and YouTube, open the web images and videos pickers.
        final CharSequence[] options = !canHandlePickType("video/*") ? new CharSequence[]{"Image", "Web images", "YouTube"} : new CharSequence[]{"Image", "Video", "Web images", "YouTube"};
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == options.length - 1) { // the web videos picker; MainActivity hands the pick on
                    mActivity.startActivityForResult(new Intent(mActivity, CloudVideosActivity.class), MainActivity.REQUEST_CODE_WEB_VIDEOS);
                    return;
                } else if (which == options.length - 2) { // MainActivity hands the picked image to the image composer
                    PingMainComposerImageFragment.getInstance().openWebImages();
                    return;
                }
                // Only the local entries reach this point: index 0 picks images, and index 1 in
                // the four-entry list picks videos. MainActivity.mMediaType records which kind was
                // requested, and the pick goes out under REQUEST_CODE_GALLERY.
                Intent i = new Intent(Intent.ACTION_PICK);
                if (which == 0) {
                    i.setType("image/*");
                    ((MainActivity) mActivity)
                            .mMediaType = MediaType.Image;
                } else {
                    i.setType("video/*");
                    ((MainActivity) mActivity)
                            .mMediaType = MediaType.Video;
                }

                ((C9IMFragmentActivity) mActivity)
                        .startExternalActivityForResult(i, MainActivity.REQUEST_CODE_GALLERY);

            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private boolean canHandlePickType(String type) {
        boolean canRet = false;
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("video/*");
        if (Utils.checkIfActivityExistsThatHandlesIntent(getActivity(), i)) {
            canRet = true;
        }
        return canRet;
    }

    private OnClickListener mGoGalleryClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickGalleryButton();
        }
    };

    /**
     * Opens MemoriesActivity with get_result set. The choice comes back to the activity under
     * PingComposer.REQUEST_CODE_MEMORIES.
     */
    private OnClickListener mGoMemoriesClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(mActivity, MemoriesActivity.class);
            i.putExtra("get_result", true);
            mActivity.startActivityForResult(i, PingComposer.REQUEST_CODE_MEMORIES);
        }
    };

    /**
     * Long-lived query of the newest images that mGalleryObserver watches. onPause closes it, and
     * onResume replaces it once it is closed.
     */
    private Cursor mGalleryCursor;

    /**
     * Its Handler is created when the fragment object is constructed, so change callbacks arrive
     * on that thread's looper. Each change redraws from mGalleryCursor, then runs a fresh query,
     * draws from that and closes it.
     */
    ContentObserver mGalleryObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            Log.d("MAURO", "There was a change on the last picture");
            getLastPictureFromGallery();

            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE
            };
            Cursor galCursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            updatePicture(galCursor);
            galCursor.close();

            super.onChange(selfChange);
        }
    };

    /**
     * Queries only when no cursor is held. Sorting by DATE_TAKEN descending puts the newest image
     * in the first row.
     */
    private void getLastPictureFromGallery() {
        if (mGalleryCursor == null) {
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.MIME_TYPE
            };
            mGalleryCursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        }

        updatePicture(mGalleryCursor);
    }

    /**
     * Column 1 is DATA, the file path, following the projection order. Only an existing file is
     * loaded. ImageLoader starts on the UI thread, and the finished image is scaled to fit 25 dp
     * on each side before it is placed in the button.
     */
    private void updatePicture(Cursor cursor) {
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            String imageLocation = cursor.getString(1);

            final File imageFile = new File(imageLocation);
            if (imageFile.exists()) {
                final int drawableNoPhoto = R.drawable.mus_btn_gallery;

                final DisplayImageOptions displayOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);

                final ImageLoader imageLoader = ImageLoader.getInstance();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imageLoader.displayImage(Uri.fromFile(imageFile).toString(), getGalleryPickerImageView(), displayOptions, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }

                            @Override
                            public void onLoadingComplete(String imageUri,
                                                          View view, Bitmap loadedImage) {
                                Bitmap bitmap = ImageUtils.decodeAspectFitBitmap(Uri.parse(imageUri), loadedImage, (int) Utils.convertDpToPixel(25, mActivity), (int) Utils.convertDpToPixel(25, mActivity));
                                RoundedImageView imgView = getGalleryPickerImageView();
                                // getGalleryPickerImageView returns null when the fragment has no
                                // view, and the load can finish after that.
                                if (imgView != null) {
                                    imgView.setImageBitmap(bitmap);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                            }
                        });
                    }
                });
            }
        }
    }

    private RoundedImageView mGalleryPickerImageView = null;

    /**
     * Looked up lazily and wired to open the gallery menu. After clearLayoutInstances, the next
     * call finds the view in the current layout again.
     */
    private RoundedImageView getGalleryPickerImageView() {
        if (mView != null && mGalleryPickerImageView == null) {
            mGalleryPickerImageView = (RoundedImageView) mView.findViewById(R.id.button_gallery);
            mGalleryPickerImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGalleryMenu();
                }
            });
        }
        return mGalleryPickerImageView;
    }

    /**
     * Lazy lookup of the gallery button's holder, wired to the same menu.
     */
    private ViewGroup getGalleryPickerHolder() {
        if (mView != null && mGalleryPickerHolder == null) {
            mGalleryPickerHolder = (ViewGroup) mView.findViewById(R.id.button_gallery_holder);
            mGalleryPickerHolder.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    createGalleryMenu();
                }
            });
        }
        return mGalleryPickerHolder;
    }

    private RoundedImageView mMusicVideoPhotoImageView = null;
    private RoundedImageView mMusicVideoVideoImageView = null;
    /**
     * Song metadata filled from the intent or from setITunesSongEntry, and forwarded by startPlay
     * for music videos.
     */
    public String mArtistName = null;
    public String mTrackName = null;
    public String mItunesLink = null;
    public String mThumbLink = null;
    public String mItunesId = null;
    public String mMediaLink = null;
    public String mArtistId = null;
    /**
     * Local song file. A non-null value is what isMusicVideo checks, and it switches merging to
     * VideoUtils.
     */
    public String path;
    /**
     * Set from the music merge result when it is non-zero, and reset to 0.0 by resetRecording and
     * by a hidden setUserVisibleHint.
     */
    private double mCurrentDuration = 0.0;

    /**
     * Stops and releases the player and clears isPrepared. Calling it with no player does nothing.
     */
    private void shutdownMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            isPrepared = false;
        }
    }

    public void setITunesSongEntry(ITunesSongEntry entry, String localPath) {
        setITunesSongEntry(entry, localPath, true);
    }

    /**
     * path is assigned first, even when entry is null, so music-video mode follows localPath
     * rather than entry. A null entry clears the metadata, shuts down the player and puts the
     * themed placeholder back on both song buttons. A real entry fills the metadata and loads its
     * artwork into both buttons.
     */
    public void setITunesSongEntry(ITunesSongEntry entry,
                                   String localPath, boolean activate) {
        path = localPath;
        if (entry == null) {
            shutdownMediaPlayer();
            mArtistName = null;
            mTrackName = null;
            mThumbLink = null;
            mItunesLink = null;
            mItunesId = null;
            mMediaLink = null;
            mArtistId = null;
            ImageLoader.getInstance().cancelDisplayTask(mMusicVideoPhotoImageView);
            if (mMusicVideoPhotoImageView != null) {
                mMusicVideoPhotoImageView.setScaleType(ScaleType.CENTER_CROP);
                mMusicVideoPhotoImageView.setImageDrawable(Utils.getDrawableFromTheme(getActivity(), R.attr.theme_DrawablePingCameraMusicVideo));
                mMusicVideoPhotoImageView.setBorderColor(0);
            }
            if (mMusicVideoPhotoImageView != null) {
                ImageLoader.getInstance().cancelDisplayTask(mMusicVideoVideoImageView);
                mMusicVideoVideoImageView.setScaleType(ScaleType.CENTER_CROP);
                mMusicVideoVideoImageView.setImageDrawable(Utils.getDrawableFromTheme(getActivity(), R.attr.theme_DrawablePingCameraMusicVideo));
                mMusicVideoVideoImageView.setBorderColor(0);
            }
        } else {
            // activate false, as used by onActivityCreated, stores the song without preparing the
            // player yet.
            if (activate) {
                prepareMusicPlayer();
            }
            mArtistName = entry.artist;
            mTrackName = entry.trackName;
            mThumbLink = entry.thumbLink;
            mItunesLink = entry.iTunesLink;
            mItunesId = entry.ID;
            mMediaLink = entry.mediaLink;
            mArtistId = entry.artistID;
            // The artwork is shown inside the button with a dark #212121 border. The null branch
            // sets the border back to colour 0.
            mMusicVideoPhotoImageView.setScaleType(ScaleType.CENTER_INSIDE);
            ImageLoader.getInstance().displayImage(entry.thumbLink, mMusicVideoPhotoImageView);
            mMusicVideoPhotoImageView.setBorderColor(Color.parseColor("#212121"));
            mMusicVideoVideoImageView.setScaleType(ScaleType.CENTER_INSIDE);
            ImageLoader.getInstance().displayImage(entry.thumbLink, mMusicVideoVideoImageView);
            mMusicVideoVideoImageView.setBorderColor(Color.parseColor("#212121"));
        }
    }

    ///*** TIP STUFF ***///
    private ViewGroup mTipHolder = null;
    private TextView mTipOK = null;
    private TextView mTipText = null;
    private ImageView mTipBG = null;

    /**
     * The background image is set only while the tip is shown, and hideTip drops it again.
     */
    public void showTip() {
        mTipHolder.setVisibility(View.VISIBLE);
        mTipBG.setImageResource(R.drawable.typ_dark_tip_bg);
    }

    /**
     * Hiding the tip also records that no further tips are wanted.
     */
    public void hideTip() {
        disableFurtherTips();
        mTipHolder.setVisibility(View.GONE);
        mTipBG.setImageDrawable(null);
    }

    //Tip variables
    private static final String CAMERA_ACTIVITY_PREFERENCES = "camera_activity_prefs";
    private static final String CAMERA_ACTIVITY_USER_SWITCHED_TO_VIDEO = "camera_activity_user_switched_to_video";
    private static final String CAMERA_ACTIVITY_SHOW_TIP_ON_NEXT_PRESENTATION = "camera_activity_show_tip_on_next_presentation";

    /**
     * One-shot flag set by callers whose UI may show the tip, and consumed by the next visible
     * setMenuVisibility.
     */
    private boolean mFromUIThatMayShowTip;

    public void setFromUIThatMayShowTip() {
        this.mFromUIThatMayShowTip = true;
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // On the first qualifying visit by a user who has never switched to video, the tip is only
        // armed. On the next qualifying visit it is shown and disarmed. Switching to video or
        // hiding the tip first cancels it through disableFurtherTips.
        if (menuVisible && this.mFromUIThatMayShowTip) {
            this.mFromUIThatMayShowTip = false;
            SharedPreferences prefs = getActivity().getSharedPreferences(CAMERA_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs.getBoolean(CAMERA_ACTIVITY_SHOW_TIP_ON_NEXT_PRESENTATION, false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(CAMERA_ACTIVITY_SHOW_TIP_ON_NEXT_PRESENTATION, false);
                editor.commit();
                showTip();
            } else if (!prefs.getBoolean(CAMERA_ACTIVITY_USER_SWITCHED_TO_VIDEO, false)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(CAMERA_ACTIVITY_SHOW_TIP_ON_NEXT_PRESENTATION, true);
                editor.commit();
            }
        }

        // Each time the screen becomes visible with a song set but not yet prepared, the player is
        // prepared.
        if (menuVisible) {
            if (isMusicVideo() && !isPrepared) {
                prepareMusicPlayer();
            }
        }
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Writes only the first time. It marks the switch to video and disarms any pending tip.
     */
    private void disableFurtherTips() {
        SharedPreferences prefs = getActivity().getSharedPreferences(CAMERA_ACTIVITY_PREFERENCES, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(CAMERA_ACTIVITY_USER_SWITCHED_TO_VIDEO, false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(CAMERA_ACTIVITY_USER_SWITCHED_TO_VIDEO, true);
            editor.putBoolean(CAMERA_ACTIVITY_SHOW_TIP_ON_NEXT_PRESENTATION, false);
            editor.commit();
        }
    }

    private boolean isMusicVideo() {
        return path != null;
    }

    public void animateIn() {
        //Nothing to animate here
    }

    @Override
    public void notifyOfUpperFragmentDeactivation(Fragment target, ViewPager viewPage) {
        if (target.getClass().getSimpleName().equalsIgnoreCase(MusicVideoFragment.class.getSimpleName())) {
            if (current != null) {
                current.startPreview();
            }
        }
    }

    ///////////////////////////////////////////////////
    /////// FROM WATERMARK OBSERVER PART //////////////
    ///////////////////////////////////////////////////
    private LinearLayout mBottomWatermarks = null;
    private ImageView mBottomLeftWatermark = null;
    private ImageView mBottomRightWatermark = null;

    private LinearLayout mTopWatermarks = null;
    private ImageView mTopLeftWatermark = null;
    private ImageView mTopRightWatermark = null;

    /**
     * Handles four corners, each by its "<corner>_url" key. When a row has only one side, the
     * row's weightSum is set to 1 and the missing side gets weight 0. A missing side has its
     * bitmap cleared. A null wmInfo changes nothing.
     */
    public void showWatermarks(final JSONObject wmInfo) throws JSONException {
        if (wmInfo != null) {
            boolean hasBL = wmInfo.has("bl_url"), hasBR = wmInfo.has("br_url"), hasTL = wmInfo.has("tl_url"), hasTR = wmInfo.has("tr_url");
            if (hasBL) {
                if (!hasBR) {
                    getBottomWatermarks().setWeightSum(1);
                    changeWeight(getBottomRightWatermark(), 0);
                }

                loadImageViewFittingWidth("bl", getBottomLeftWatermark(), wmInfo);
            } else {
                getBottomLeftWatermark().setImageBitmap(null);
            }
            if (hasBR) {
                if (!hasBL) {
                    getBottomWatermarks().setWeightSum(1);
                    changeWeight(getBottomLeftWatermark(), 0);
                }

                loadImageViewFittingWidth("br", getBottomRightWatermark(), wmInfo);
            } else {
                getBottomRightWatermark().setImageBitmap(null);
            }

            if (hasTL) {
                if (!hasTR) {
                    getTopWatermarks().setWeightSum(1);
                    changeWeight(getTopRightWatermark(), 0);
                }

                loadImageViewFittingWidth("tl", getTopLeftWatermark(), wmInfo);
            } else {
                getTopLeftWatermark().setImageBitmap(null);
            }
            if (hasTR) {
                if (!hasTL) {
                    getTopWatermarks().setWeightSum(1);
                    changeWeight(getTopLeftWatermark(), 0);
                }

                loadImageViewFittingWidth("tr", getTopRightWatermark(), wmInfo);
            } else {
                getTopRightWatermark().setImageBitmap(null);
            }
        }
    }

    /**
     * Loads "<prefix>_url" at screen size, then sizes the view by the ratio of the two width keys,
     * always dividing the smaller by the larger. With 1080 and 270 the ratio is 0.25; on a 1440 px
     * wide screen that gives 360 px. A 200 x 100 image then becomes 360 x 180.
     */
    private void loadImageViewFittingWidth(final String prefix, final ImageView imageView, final JSONObject wmInfo) {
        try {
            ImageLoader.getInstance().displayImage(wmInfo.getString(prefix + "_url"),
                    new NonViewAware(new ImageSize(Utils.getScreenSize().x, Utils.getScreenSize().y), ViewScaleType.CROP),
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            try {
                                float madeForWidth = wmInfo.getInt(prefix + "_madeForWidth");
                                float watermarkWidth = wmInfo.getInt(prefix + "_watermarkWidthMadeForWidth");
                                float ratio = (watermarkWidth > madeForWidth) ? madeForWidth / watermarkWidth : watermarkWidth / madeForWidth;
                                float newWidth = ratio * Utils.getScreenSize().x;
                                float newHeight = ((float) loadedImage.getHeight() / (float) loadedImage.getWidth()) * newWidth;
                                imageView.setImageBitmap(ImageUtils.aspectFitBitmap(loadedImage, (int) newWidth, (int) newHeight));
                            } catch (Exception e) {
                                Log.e(TAG, "Error loading (imageloader) fitting" + e.getMessage());
                            }
                        }
                    });
        } catch (JSONException e) {
            Log.e(TAG, "Error loading fitting" + e.getMessage());
        }
    }

    /**
     * Replaces the view's layout params with width 0, full height and the given weight, so inside
     * a LinearLayout row only the weight sets the width.
     */
    private void changeWeight(View view, int weight) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
        view.setLayoutParams(layoutParams);
    }

    /**
     * These watermark getters use getView(), so they work only after onCreateView, and they cache
     * the first view they find.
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

    ///////////////////////////////////////////////////
    /////// END FROM WATERMARK OBSERVER PART //////////
    ///////////////////////////////////////////////////

    public void setupUIForContestIfNeeded(boolean force) {
        C9IMContestManager contestManager = C9IMContestManager.getInstance();
        if (contestManager.inContestMode || force) {
            int contestMode = contestManager.contestModeValue;
            switch (contestMode) {
                case 0: {
                    mMediaSwitcher.setVisibility(View.GONE);
                    break;
                }
                case 1: {
                    mMediaSwitcher.setVisibility(View.GONE);
                    break;
                }
                default: {
                    mMediaSwitcher.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mMediaSwitcher.setVisibility(View.VISIBLE);
        }
    }
}
