/*
 * Runs phone-number sign-up as a view flipper whose child index matches mCurrentStep. The steps
 * are a cover with an optional intro video, number entry, SMS code entry, and then display name
 * and photo. Confirming step 1 asks RegisterManager for a federation, and its callbacks flip to
 * step 2 and start the resend countdown. A three-character code, typed or taken from SmsListener,
 * starts RegisterInXMPPTask, which creates or recovers the account over the bound TypingService
 * connection. Step 3 can upload a picture, then UpdateUsernameAndPhotoTask sends the profile and
 * opens MainActivity. Step and field values are saved to the bundle and to RegisterStateManager,
 * and onCreate replays them.
 */
package to.typing.ui.register;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Pattern;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.XMPPError;
import javax.net.ssl.SSLSocketFactory;

import to.typing.C9ImKeystore;
import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.SMSManager;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.ping.PingChat;
import to.typing.core.register.RegisterStateManager;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.iq.GetUsersProfileIQ;
import to.typing.iq.UpdateUserProfileIQ;
import to.typing.receiver.SmsListener;
import to.typing.ui.MainActivity;
import to.typing.ui.me.UpdateUserProfileTask;
import to.typing.ui.me.UploadUserImageTask;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.C9IMViewFlipper;
import to.typing.util.AutoRunnable;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.FontUtils;
import to.typing.util.GCD;
import to.typing.util.HTML5WebView;
import to.typing.util.ImageUtils;
import to.typing.util.KeyboardUtils;
import to.typing.util.PhoneUtils;
import to.typing.util.Utils;

/**
 * The activity is its own listener for YouTube player setup and fullscreen changes,
 * RegisterManager replies, editor actions on all three inputs, SMS bodies and the picture upload
 * result. All of these callbacks therefore read and write the same instance fields.
 */
public class RegisterActivity extends C9IMFragmentActivity implements
        YouTubePlayer.OnInitializedListener, RegisterManager.RegisterHandler,
        TextView.OnEditorActionListener, SmsListener.SmsProcessor,
        YouTubePlayer.OnFullscreenListener, UpdateUserProfileTask.UpdateUserProfileListenner {
    private final static String TAG = RegisterActivity.class.getName();

    /**
     * Intent request codes.
     */
    private static final int PICK_COUNTRY = 1;
    /**
     * These request codes go to startActivityForResult and are switched on in onActivityResult.
     * RECOVERY_DIALOG_REQUEST shares that switch, so every value must stay distinct.
     */
    private static final int PICK_PHOTO_FROM_GALLERY = 2;
    private final static int PICK_PHOTO_FROM_CAMERA = 3;

    /**
     * Steps enum.
     */
    private static final int STEP_COVER = 0;
    /**
     * Each step value is also a child index of mFlipper. showNext and showPrevious move one child
     * while mCurrentStep moves by one, and restoring step 3 sets the displayed child to STEP3
     * directly, so the flipper's children must stay in this order.
     */
    private static final int STEP1 = 1;
    private static final int STEP2 = 2;
    private static final int STEP3 = 3;

    private C9IMViewFlipper mFlipper;

    private EditText mUsernameEditText;
    private ImageView mChoosePic;
    private EditText mPhoneNumberEditText;
    private C9IMTextView mCountryName, mCountryCode, mButtonNext, mButtonOk, mButtonOkName,
            mButtonCover, mStep2PhoneNumber;

    /**
     * Holds the dialing code joined to the typed digits when step 1 is confirmed; for example
     * "+34" and "612345678" give "+34612345678". Step 2 displays it and going back to step 1
     * validates it again. It stays null until step 1 is first confirmed.
     */
    private String mPhoneNumber;

    /**
     * One spinner is shared by every blocking request on this screen. Each caller sets the message
     * before showProgressDialog, and the background tasks clear it before hiding.
     */
    private ProgressDialog mDialog;
    private EditText mTokenEditText;

    private RegisterManager mRegisterManager;
    /**
     * Keeps the resend button disabled while it runs. It starts when step 2 opens and on each
     * resend, and it is cancelled on back and when a resend fails.
     */
    private CountDownTimer mTimer;

    private int mCurrentStep = STEP_COVER;
    private Button mResendButton;
    /**
     * Filled by askForFederation, or by calculatePhoneNumberProto after a restore. Its country
     * code and national number form the digits sent on resend and on account creation, so those
     * paths need it set first.
     */
    private Phonenumber.PhoneNumber mPhoneNumberProto;
    private PhoneNumberUtil mPhoneUtil;
    /**
     * Counts resend requests. It rises before each request and falls again in onFailedResendToken,
     * so only requests that did not fail count toward the limit in onClickResendToken.
     */
    private int mCurrentRetry = 0;
    /**
     * The federation name from step 1. RegisterInXMPPTask uses it as the XMPP service name, and it
     * is saved so a restored step 2 can replay the right callback.
     */
    private String mFederation;
    /**
     * Holds codes that arrive by SMS while the field is not taking one. After a failed check, the
     * most recently pushed code is popped and tried.
     */
    private Stack<String> mTokenStack = new Stack<String>();
    /**
     * The whole SMS body must be Config.REGISTER_CODE_STRING followed by exactly three digits. Any
     * other text around it makes processSms ignore the message.
     */
    private Pattern mSmsRegisterPattern = Pattern.compile(Config.REGISTER_CODE_STRING + "[0-9][0-9][0-9]");
    /**
     * Guards registerReceiver so the SMS receiver is added once, and lets onDestroy unregister it
     * only when it was added.
     */
    private boolean mHasRegisteredSMSReceiver = false;
    /**
     * Stays hidden until a video ID arrives; tapping it opens the web player frame.
     */
    private View mPlayVideoHolder = null;

    HTML5WebView mWebView;

    private YouTubePlayerSupportFragment mYouTubePlayerSupportFragment = null;
    private YouTubePlayer mYouTubePlayer = null;

    private static final int RECOVERY_DIALOG_REQUEST = 10;

    /**
     * Null until the video ID request succeeds. It also stays null when the response comes after
     * the cover has been left, because gotVideoWithID then ignores it.
     */
    private String mVideoID = null;

    /**
     * Set from the player's fullscreen callback. While true, back leaves fullscreen instead of
     * changing step, and configuration changes skip reapplying the activity's fullscreen mode.
     */
    private boolean inFullscreen = false;
    /**
     * Makes the show-hide-show sequence in showProgressDialog happen only on its first use on
     * newer SDKs.
     */
    private boolean mHasDisplayedProgressDialog = false;

    /**
     * True between onServiceConnected and onServiceDisconnected.
     */
    protected boolean mBinded;
    /**
     * Obtained from the local binder only after the bind started in onCreate completes. Both
     * background tasks and the image upload call it, so they rely on that bind having finished.
     */
    private TypingService mService;

    /**
     * Receives the result of the asynchronous bindService call made in onCreate and casts the
     * binder to TypingService.LocalBinder to reach the service.
     */
    ServiceConnection mServConn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mBinded = false;

        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinded = true;
            TypingService.LocalBinder binder = (TypingService.LocalBinder) service;
            mService = binder.getService();

        }
    };
    /**
     * When true, the next code given to setToken goes straight into the code field. It is cleared
     * after one use, so any later codes are pushed onto mTokenStack.
     */
    private boolean mGetToken = false;
    /**
     * SMS bodies are parsed only while this is true, which is from the time step 2 opens until the
     * UI for step 1 or step 3 is set.
     */
    private boolean mProcessSMS = false;
    /**
     * The video ID is appended to this base to form the page that the web player loads.
     */
    static String mVimeoURL = "https://player.vimeo.com/video/";

    private BroadcastReceiver mSmsListener;
    /**
     * Chooses between recovering an existing account and creating a new one when the code is
     * checked. It is passed to the task as the string "true" or "false" and saved across restarts.
     */
    private boolean mAlreadyRegistered;

    /**
     * The gap between the root view height and the visible frame when no keyboard is shown, such
     * as system bars. It is subtracted from later gaps to get the keyboard height alone.
     */
    protected int initialGap = 0;
    /**
     * Direction flag for the cover button colour cycle. 0 means the next run fades from cyan to
     * pink, and 1 means the reverse.
     */
    private int mButtonCoverStateColor = 0;
    /**
     * Once set, stops the cover button colour cycle at its next check. It is set when the cover is
     * left and in onDestroy.
     */
    private boolean mStopButtonCoverColorCycling = false;
    /**
     * Set when the cover is left or the activity is destroyed, so a video ID response that arrives
     * late no longer shows the play button.
     */
    private boolean mDiscardVideo = false;

    /**
     * Used for correctly positioning the element above the keyboard, when the keyboard is shown in
     * the input steps.
     */
    private View mVariablePositionHolder1 = null;
    private View mVariablePositionHolder2 = null;
    private View mVariablePositionHolder3 = null;
    /**
     * Created lazily on the first call to getDialogBuilder with the dialog theme, and reused for
     * every picture dialog after that.
     */
    private AlertDialog.Builder mBuilder = null;;
    /**
     * Progress dialog for the image upload, kept apart from mDialog; onSuccess and onFailure
     * dismiss it.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Points to local file in device file system with media selected from gallery or image taken
     * with camera.
     */
    private File mLocalMediaFile = null;
    /**
     * The upload in flight, if any. A new upload cancels it first, and the result callbacks read
     * its URL and file before clearing it.
     */
    private UploadUserImageTask mImageUploadTask = null;

    /**
     * Contains the url where the uploaded picture was stored.
     */
    private String mUploadedImageUrl = null;

    /**
     * Saves only once the country code has text. The same bundle is also copied into
     * RegisterStateManager, so onCreate can restore from it even when the system passes no bundle.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCountryCode == null || mCountryCode.getText().equals("")) {
            return;
        } else {
            // onCreate uses the saved step to decide which step handlers to replay; the other keys
            // refill the fields that those handlers read.
            outState.putInt("mCurrentStep", mCurrentStep);
            outState.putString("mCountryName", mCountryName.getText().toString());
            outState.putString("mCountryCode", mCountryCode.getText().toString());
            outState.putString("mPhoneNumberEditText", mPhoneNumberEditText.getText().toString());
            outState.putBoolean("mAlreadyRegistered", mAlreadyRegistered);
            outState.putString("mFederation", mFederation);
            outState.putString("mUsernameEditText", mUsernameEditText.getText().toString());
            super.onSaveInstanceState(outState);
            RegisterStateManager.getInstance().saveOrUpdate(outState);
        }

    }

    /**
     * Rebuilds mPhoneNumberProto from the visible fields when restoring step 2, so that resend and
     * code checking have it. An invalid number or a parse failure leaves the field unchanged.
     */
    private void calculatePhoneNumberProto() {
        String countryCode = mCountryCode.getText().toString();
        String phoneNumber = countryCode + mPhoneNumberEditText.getText().toString();

        if (isValidPhoneNumber(countryCode, phoneNumber)) {
            // The dialing code without its '+' maps to a region; for example "+34" becomes 34 and
            // then "ES".
            String countryISO3166 = mPhoneUtil.getRegionCodeForCountryCode(Integer
                    .parseInt(countryCode.replace("+", "")));
            try {
                mPhoneNumberProto = isValidNumberForRegion(phoneNumber, countryISO3166);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Holds the first instance created; later instances do not replace it while it is set.
     */
    public static RegisterActivity mInstance = null;

    public static RegisterActivity getInstance() {
        return mInstance;
    }

    /**
     * Every step's views and listeners are wired before the starting step is chosen, because the
     * restore path calls step handlers that use those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInstance == null)
            mInstance = this;

        // This receiver passes SMS bodies to processSms. It is registered only when step 2 opens.
        mSmsListener = SmsListener.getInstance(this);

        setContentView(R.layout.activity_register);

        Intent intent = new Intent(this, TypingService.class);
        // Binding is asynchronous, so mService stays null until onServiceConnected runs.
        bindService(intent, mServConn, Service.BIND_AUTO_CREATE);

        mPhoneUtil = PhoneNumberUtil.getInstance();

        final RelativeLayout activityRootView = (RelativeLayout) findViewById(R.id.step_1);
        final RegisterActivity activity = this;
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        // The gap is the root view height minus the visible frame height. With a
                        // root of 1920 px, a visible frame of 1200 px and an initialGap of 50, the
                        // gap is 720 and the stored keyboard height is 670.
                        final int heightDiff = activityRootView.getRootView().getHeight()
                                - (r.bottom - r.top);

                        // Gaps above 100 px count as a keyboard being shown. Smaller gaps are
                        // taken as the resting offset and recorded in initialGap.
                        if (heightDiff > 100) {
                            Utils.setKeyboardHeigth((Context) activity, heightDiff - initialGap);
                        } else {
                            initialGap = heightDiff;
                        }
                    }
                });

        // The back arrow uses the same path as the system back key, so it steps back through the
        // flipper or leaves video fullscreen.
        final View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        };

        TextView infoTextView = (TextView) findViewById(R.id.register_enter_phone_textview);
        infoTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());

        // Created before the video ID request starts, so gotVideoWithID can begin loading the page
        // into it as soon as an ID arrives.
        mWebView = new HTML5WebView(this);
        mPlayVideoHolder = findViewById(R.id.register_cover_play_video_holder);
        mPlayVideoHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoID == null) {
                    return;
                }
                // Skips loading when gotVideoWithID has already loaded the page into the web view.
                if (!mWebView.getHasLoadedUrlIntoWebView())
                    mWebView.loadUrl(mVimeoURL + mVideoID);

                // A blue strip 50 dp tall is added to the frame after the web view layout, so it
                // is drawn on top of the web view's top edge.
                ImageView iv = new ImageView(RegisterActivity.this);
                iv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        (int) Utils.convertDpToPixel(50, RegisterActivity.this)));
                iv.setBackgroundColor(Color.BLUE);

                FrameLayout rl = (FrameLayout) findViewById(R.id.register_webview);
                rl.addView(mWebView.getLayout());
                rl.addView(iv);
                rl.setVisibility(View.VISIBLE);
            }
        });

        // The YouTube player view starts invisible. Back handling hides it again after leaving
        // fullscreen.
        mYouTubePlayerSupportFragment = (YouTubePlayerSupportFragment) getSupportFragmentManager()
                .findFragmentById(R.id.youtube_fragment);
        mYouTubePlayerSupportFragment.getView().setVisibility(View.INVISIBLE);

        TextView playVideoText = (TextView) findViewById(R.id.register_cover_play_video_text);
        playVideoText.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());

        TextView phrase = (TextView) findViewById(R.id.register_cover_phrase);
        phrase.setTypeface(FontUtils.getTypefaceRobotoCondensedBoldItalic());
        String text = phrase.getText().toString();
        // Text between '#' marks is drawn in cyan. For example, "Say #hi# now" splits into "Say ",
        // "hi" and " now", and only "hi" is coloured. At least one '#' is needed, otherwise the
        // text is left as it is.
        String[] parts = text.split("#");
        // The parts alternate between plain and coloured, starting with plain. For example "#hi#"
        // splits into "" and "hi", so only "hi" is coloured.
        if (parts.length != 0 && parts.length >= 2) {
            boolean emphasize = false;
            int i = 0;

            SpannableStringBuilder sb = new SpannableStringBuilder();
            while (i < parts.length) {
                if (emphasize) {
                    int start = sb.length();
                    sb.append(parts[i]);
                    ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#00ffff"));
                    sb.setSpan(span, start, start + parts[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    sb.append(parts[i]);
                }
                i++;
                if (emphasize) {
                    emphasize = false;
                } else {
                    emphasize = true;
                }
            }
            phrase.setText(sb);
        }

        // The cover button leaves the cover, and its text colour cycles until then.
        mButtonCover = (C9IMTextView) findViewById(R.id.register_done_button_cover);
        mButtonCover.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mButtonCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDoneStepCover();
            }
        });

        // Starts the first fade from cyan to pink. Each run queues the next until
        // mStopButtonCoverColorCycling is set.
        cycleButtonCoverColor();

        mButtonNext = (C9IMTextView) findViewById(R.id.register_done_button_1);
        mButtonNext.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mButtonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedDoneStep1();
            }
        });

        mButtonOk = (C9IMTextView) findViewById(R.id.register_done_button);
        mButtonOk.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTokenValid())
                    onClickedDoneStep2();
            }
        });
        // The confirm button for the code starts disabled and is enabled by the code field's
        // watcher once three characters are present.
        mButtonOk.setClickable(false);

        mButtonOkName = (C9IMTextView) findViewById(R.id.register_done_button_2);
        mButtonOkName.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mButtonOkName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickedDoneStep3();
            }
        });

        // The dialog cannot be cancelled, so the user cannot dismiss it while a request it covers
        // is still running.
        mDialog = new ProgressDialog(this);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setCancelable(false);

        mFlipper = (C9IMViewFlipper) findViewById(R.id.register_view_flipper);

        // Sizes the top holder of each input step to the visible frame height, so the content
        // placed below a holder sits just above the keyboard.
        mFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mFlipper.getWindowVisibleDisplayFrame(r);

                int heightDiff = mFlipper.getRootView().getHeight() - (r.bottom - r.top);
                // With a 1920 px screen and a keyboard that leaves a frame from 50 to 1250,
                // newHeight is 1200 and each holder is set 1200 px tall.
                int newHeight = r.bottom - r.top;

                // Dynamically update the top half of the view to always
                // keep our view above the keyboard.
                View v = mVariablePositionHolder1;
                RelativeLayout.LayoutParams heightParams1 = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();
                // Each holder is changed only when its height differs, because requesting layout
                // inside a layout callback would otherwise trigger this listener again without
                // end.
                if (newHeight != heightParams1.height) {
                    heightParams1.height = newHeight;
                    v.setLayoutParams(heightParams1);
                    v.requestLayout();
                }

                v = mVariablePositionHolder2;
                RelativeLayout.LayoutParams heightParams2 = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();
                if (newHeight != heightParams2.height) {
                    heightParams2.height = newHeight;
                    v.setLayoutParams(heightParams2);
                    v.requestLayout();
                }

                v = mVariablePositionHolder3;
                RelativeLayout.LayoutParams heightParams3 = (RelativeLayout.LayoutParams) v
                        .getLayoutParams();
                if (newHeight != heightParams3.height) {
                    heightParams3.height = newHeight;
                    v.setLayoutParams(heightParams3);
                    v.requestLayout();
                }
            }
        });

        // The listener above dereferences these holders. They are assigned here, before any layout
        // pass can run it.
        mVariablePositionHolder1 = findViewById(R.id.step_1_variable_position_holder);
        mVariablePositionHolder2 = findViewById(R.id.step_2_variable_position_holder);
        mVariablePositionHolder3 = findViewById(R.id.step_3_variable_position_holder);

        mResendButton = (Button) findViewById(R.id.resend_token_button);
        // The resend button stays disabled until the countdown's onFinish enables it.
        mResendButton.setEnabled(false);
        mUsernameEditText = (EditText) findViewById(R.id.register_display_name_edit_text);
        mUsernameEditText.setOnEditorActionListener(this);
        mUsernameEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(mUsernameEditText);
            }
        });

        // The name confirm button is enabled only while the name field holds at least one
        // character.
        mUsernameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasText = mUsernameEditText.getText().length() > 0;
                setConfirmButtonLayout(mButtonOkName, hasText);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mChoosePic = (ImageView) findViewById(R.id.choose_pic);
        mChoosePic.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changePictureDialog();
            }
        });

        mPhoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        mPhoneNumberEditText.setOnEditorActionListener(this);
        mPhoneNumberEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSoftKeyboard(mPhoneNumberEditText);
            }
        });

        // Every edit checks the full number against the region of the current dialing code. For
        // example "+34" with "612345678" enables Next, while a single digit does not.
        mPhoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String countryCode = mCountryCode.getText().toString();
                String phoneNumber = countryCode + mPhoneNumberEditText.getText().toString();
                boolean selectable = isValidPhoneNumber(countryCode, phoneNumber);
                setConfirmButtonLayout(mButtonNext, selectable);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Counts down 20 seconds in 1-second ticks and writes the remaining time into the resend
        // button.
        mTimer = new CountDown(20000, 1000);

        mCountryCode = (C9IMTextView) findViewById(R.id.country_prefix_button);
        mCountryCode.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mCountryName = (C9IMTextView) findViewById(R.id.country_code_name_button);
        mCountryName.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        // Opens the country picker. Its result fills both country views and validates the number
        // again in onActivityResult.
        findViewById(R.id.country_name_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean backEnabled = true;
                selectCountry(backEnabled);
            }
        });

        mTokenEditText = (EditText) findViewById(R.id.token);
        mTokenEditText.setOnEditorActionListener(this);
        // Reaching exactly three characters submits the code without a button press. This also
        // happens when setToken writes a code taken from an SMS.
        mTokenEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mButtonOk != null) {
                    boolean isValid = s.toString().length() == 3 ? true : false;
                    setConfirmButtonLayout(mButtonOk, isValid);
                    if (isValid)
                        onClickedDoneStep2();

                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mRegisterManager = RegisterManager.getInstance();

        mPhoneNumberEditText.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mResendButton.setTypeface(FontUtils.getTypefaceHelveticaNeue());
        mTokenEditText.setTypeface(FontUtils.getTypefaceHelveticaNeue());
        ((TextView) findViewById(R.id.register_we_sent_you_token_view))
                .setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
        mUsernameEditText.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());

        mButtonBack = (ImageView) findViewById(R.id.back_button);
        mButtonBack.setOnClickListener(backClickListener);
        mStep2PhoneNumber = (C9IMTextView) findViewById(R.id.register_phone_number_step2);
        mStep2PhoneNumber.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());

        // Without a system bundle, falls back to the copy that onSaveInstanceState stored in
        // RegisterStateManager.
        if (savedInstanceState == null) {
            savedInstanceState = RegisterStateManager.getInstance().getState();
        }
        if (savedInstanceState != null && savedInstanceState.getString("mCountryCode") != null
                && !savedInstanceState.getString("mCountryCode").equals("")) {
            // We need to restore the state of the activity here.
            mCountryName.setText(savedInstanceState.getString("mCountryName"));
            mCountryCode.setText(savedInstanceState.getString("mCountryCode"));
            mPhoneNumberEditText.setText(savedInstanceState.getString("mPhoneNumberEditText"));
            mAlreadyRegistered = savedInstanceState.getBoolean("mAlreadyRegistered");
            mFederation = savedInstanceState.getString("mFederation");
            mUsernameEditText.setText(savedInstanceState.getString("mUsernameEditText"));
            int currentStep = savedInstanceState.getInt("mCurrentStep");
            // Replays the handlers that would have led to the saved step. Cover needs nothing, and
            // step 1 only leaves the cover.
            switch (currentStep) {
                case STEP_COVER:
                    // Do nothing, we are starting from the cover.
                    break;
                case STEP1:
                    // Move past the cover to step 1.
                    onClickDoneStepCover();
                    break;
                case STEP2:
                    // The number must be parsed before the federation callbacks run, because the
                    // step-2 actions of resending and checking the code read mPhoneNumberProto.
                    calculatePhoneNumberProto();
                    // The saved flag picks which callback to replay. That callback also sets
                    // mAlreadyRegistered again, which keeps recover or create the same as before.
                    if (mAlreadyRegistered) {
                        onAlreadyRegisteredAtFederation(mFederation);
                    } else {
                        onReceivedFederation(mFederation);
                    }
                    break;
                case STEP3:
                    // Prepare step 3 and move the flipper straight to it.
                    updateUIForStep3();
                    mFlipper.setDisplayedChild(STEP3);
                    delayedFocusStep3Input();
                    break;
            }
            // The handlers replayed above can change mCurrentStep on their own, so it is
            // overwritten with the saved step afterwards.
            mCurrentStep = currentStep;
        } else {
            String countryISO3166 = null;

            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                // The SIM reports its country in lower case, so "es" becomes "ES" to match the
                // region codes that the phone number library expects.
                String simCountryIso = manager.getSimCountryIso();
                if (simCountryIso != null && simCountryIso.length() > 0) {
                    countryISO3166 = simCountryIso.toUpperCase(Locale.US);
                }
            }

            // if no SIM country, get it from the default locale.
            if (countryISO3166 == null || countryISO3166.length() == 0)
                countryISO3166 = Locale.getDefault().getCountry();

            String countryName = PhoneUtils.getCountryDisplayNameFromCountryIso3166(countryISO3166);
            if (countryName == null || countryName.equals("")) {
                // Use the country ISO code.
                countryName = countryISO3166;
            }
            // Dialing code and country are filled only when a non-empty display name or ISO code
            // is found. Otherwise both views stay as the layout sets them.
            if (countryISO3166 != null && countryName != null && !countryName.equals("")) {
                // Region to dialing code; for example "ES" gives 34, and the view shows "+34".
                String sCountryCode = String.valueOf(mPhoneUtil
                        .getCountryCodeForRegion(countryISO3166));
                // Set the values found.
                mCountryCode.setText("+" + sCountryCode);
                mCountryName.setText(countryName);

                // If running on an actual device, set the user's phone number.
                String userPhoneNumber = manager.getLine1Number();
                if (userPhoneNumber != null) {
                    // The '+' and a leading country code are removed from the line number. For
                    // example, "+34612345678" with code "34" leaves "612345678".
                    String lineNumber = userPhoneNumber.replace("+", "");
                    // The prefix is removed only when the line number begins with the detected
                    // code. A number from another country keeps all its digits.
                    if (lineNumber.startsWith(sCountryCode)) {
                        lineNumber = lineNumber.substring(sCountryCode.length());
                    }
                    mPhoneNumberEditText.setText(lineNumber);
                }
            }
        }

        // The response body is expected to be comma-separated, and its third field is the video
        // ID.
        String url = String.format("%s/%s", Config.VIDEO_ID_MAPPER_URL, "video_id");
        AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setSSLSocketFactory(C9ImKeystore.createAdditionalCertsSSLSocketFactory(this));
        asyncHttpClient.get(this, url, null, null, new AsyncHttpResponseHandler() {
            /**
             * Called when request succeeds
             * 
             * @param statusCode the status code of the response
             * @param content the body of the HTTP response from the server
             */
            @Override
            public void onSuccess(int statusCode, String content) {
                if (statusCode == 200 && content != null && content.length() > 0) {
                    String[] parts = content.split(",");
                    // Only a response with exactly three fields and a non-empty third field is
                    // used; for example "a,b,xyz" yields "xyz". Anything else is logged and
                    // ignored.
                    if (parts.length == 3 && parts[2].length() > 0) {
                        gotVideoWithID(parts[2]);
                    } else {
                        Log.e(TAG, "Invalid video info: " + content);
                    }
                } else if (statusCode == 200) {
                    // no video information, do nothing
                    Log.v(TAG, "No video info");
                } else {
                    Log.e(TAG, "Failed to obtain video info: status " + statusCode);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                Log.e(TAG, "Failed to obtain video info", error);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Log.e(TAG, "Failed to obtain video info", error);
            }
        });

        Crashlytics.start(this);
    }

    /**
     * Fades the cover button text between cyan and pink over 2 seconds, flipping direction on each
     * run. When a fade ends, it queues the next run through AutoRunnable(1000).
     */
    private void cycleButtonCoverColor() {
        if (mStopButtonCoverColorCycling)
            return;
        int startColor = Color.parseColor("#00ffff");
        int endColor = Color.parseColor("#ff237e");

        Integer colorFrom;
        Integer colorTo;

        // The state flag is flipped here, so the next run starts from where this fade ends.
        if (mButtonCoverStateColor == 0) {
            colorFrom = Integer.valueOf(startColor);
            colorTo = Integer.valueOf(endColor);
            mButtonCoverStateColor = 1;
        } else {
            colorFrom = Integer.valueOf(endColor);
            colorTo = Integer.valueOf(startColor);
            mButtonCoverStateColor = 0;
        }
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom,
                colorTo);
        colorAnimation.setDuration(2000);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The cycle can be stopped partway through a fade; after that, updates stop
                // changing the text colour.
                if (mStopButtonCoverColorCycling == false) {
                    mButtonCover.setTextColor((Integer) animator.getAnimatedValue());
                }
            }
        });
        colorAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mStopButtonCoverColorCycling == false) {
                    new AutoRunnable(1000) {
                        @Override
                        public void run() {
                            // The flag is checked again when the queued run executes, because the
                            // cover may have been left after the run was queued.
                            if (mStopButtonCoverColorCycling == false)
                                cycleButtonCoverColor();
                        }
                    };
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
        colorAnimation.start();
    }

    /**
     * A code counts as ready only at exactly three characters, matching the three digits that the
     * SMS pattern accepts.
     */
    protected boolean isTokenValid() {
        if (mTokenEditText != null && mTokenEditText.getText() != null) {
            return mTokenEditText.getText().toString().length() == 3 ? true : false;
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Fullscreen mode is reapplied each time the activity comes back, since leaving it can
        // bring back the system bars.
        Utils.setActivityInFullscreen(this);
        setIsToShowNoConnection(false);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Paired with the bindService call in onCreate.
        unbindService(mServConn);

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so that case is logged and ignored.
        if (mHasRegisteredSMSReceiver == true) {
            mHasRegisteredSMSReceiver = false;
            try {
                unregisterReceiver(mSmsListener);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Activity must have been destroyed. Is this set by you?", e);
            }
        }
        // Stops the colour cycle and the video display from touching views after destroy.
        mStopButtonCoverColorCycling = true;
        mDiscardVideo = true;

        // The cursor opened for step 3 carries the content observer, so the observer is removed
        // before the cursor is closed.
        if (mUserCursor != null) {
            mUserCursor.unregisterContentObserver(mObserver);
            mUserCursor.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A camera result with no data or no OK result is still accepted when the temporary file
        // has bytes, because the camera writes into that file. The result counts as empty only
        // when the file is also missing or zero length.
        boolean emptyFromCamera = requestCode == PICK_PHOTO_FROM_CAMERA
                && (data == null || resultCode != RESULT_OK)
                && (mLocalMediaFile == null || mLocalMediaFile.length() <= 0L);

        // Camera results always enter this branch unless they are empty. Every other request needs
        // both OK and data.
        if (!emptyFromCamera
                && (data != null && resultCode == RESULT_OK || requestCode == PICK_PHOTO_FROM_CAMERA)) {
            Bundle extras = null;
            if (data != null) {
                extras = data.getExtras();
            }
            Bitmap photo;
            FileOutputStream out;
            switch (requestCode) {
                // The camera has already written the photo into mLocalMediaFile, so it is uploaded
                // as it is.
                case PICK_PHOTO_FROM_CAMERA:
                    uploadUserImage(mLocalMediaFile);
                    break;
                case PICK_PHOTO_FROM_GALLERY:
                    try {
                        photo = null;
                        if (extras != null && extras.getParcelable("data") != null) {
                            photo = (Bitmap) extras.getParcelable("data");
                        } else if (data.getData() != null) {
                            String dataString = data.getDataString();
                            if (dataString.startsWith("content://") || dataString.startsWith("media://")) {
                                photo = ImageUtils.decodeBitmapFromContentResolver(this,
                                        data.getData());
                            }
                        }

                        if (photo != null) {
                            // The gallery path normally creates the temporary file before
                            // launching the picker. One is created here only if it is missing.
                            if (mLocalMediaFile == null) {
                                mLocalMediaFile = File.createTempFile("camera_", ".jpg",
                                        getApplicationContext().getExternalCacheDir());
                            }
                            out = new FileOutputStream(mLocalMediaFile.getAbsolutePath());
                            // Re-encodes the chosen bitmap as JPEG at quality 100 into the
                            // temporary file, which is then uploaded.
                            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.close();
                        }
                        uploadUserImage(mLocalMediaFile);
                    } catch (Exception e) {
                        Log.e(TAG, "Error picking from gallery", e);
                    }
                    break;
                case PICK_COUNTRY:
                    // The picker returns the country display name and its prefix without a '+'.
                    // The prefix gets a '+' so it matches the format used everywhere else.
                    mCountryName.setText(extras.getString("country_name"));
                    mCountryCode.setText("+"
                            + extras.getString("country_prefix"));
                    String countryCode = mCountryCode.getText().toString();
                    String phoneNumber = countryCode + mPhoneNumberEditText.getText().toString();

                    boolean selectable = isValidPhoneNumber(countryCode, phoneNumber);
                    setConfirmButtonLayout(mButtonNext, selectable);

                    delayedFocusStep1Input();
                    break;
                case RECOVERY_DIALOG_REQUEST:
                    // Retry initialization if user performed a recovery action
                    mYouTubePlayerSupportFragment.initialize(Config.YOUTUBE_DEVELOPER_KEY, this);
                    break;
            }

        } else {
            // Cancelled or empty results return the keyboard to the step's input. For pictures,
            // the unused temporary file is deleted and forgotten so a later attempt starts fresh.
            switch (requestCode) {
                case PICK_COUNTRY:
                    delayedFocusStep1Input();
                    break;
                case PICK_PHOTO_FROM_CAMERA:
                case PICK_PHOTO_FROM_GALLERY:
                    if (mLocalMediaFile != null) {
                        mLocalMediaFile.delete();
                        mLocalMediaFile = null;
                    }
                    delayedFocusStep3Input();
                    break;
            }
        }
    }

    /**
     * Leaving the cover also ends the colour cycle and discards any video ID that arrives later.
     */
    private void onClickDoneStepCover() {
        mStopButtonCoverColorCycling = true;
        mDiscardVideo = true;
        mCurrentStep++;
        mFlipper.showNext();
        delayedFocusStep1Input();
    }

    /**
     * Shows the keyboard on the phone field through AutoRunnable(1000). It acts only if the user
     * is still on step 1 when it runs, so a step change in between skips it.
     */
    private void delayedFocusStep1Input() {
        new AutoRunnable(1000) {
            @Override
            public void run() {
                if (mCurrentStep == STEP1) {
                    showSoftKeyboard(mPhoneNumberEditText);
                }
            }
        };
    }

    /**
     * Same as the step-1 version, but for the name field and only while on step 3.
     */
    private void delayedFocusStep3Input() {
        new AutoRunnable(1000) {
            @Override
            public void run() {
                if (mCurrentStep == STEP3) {
                    showSoftKeyboard(mUsernameEditText);
                }
            }
        };
    }

    private void onClickedDoneStep1() {
        // The request starts before mPhoneNumber is set; the federation callbacks later show that
        // value on step 2.
        askForFederation();
        mPhoneNumber = mCountryCode.getText().toString() + mPhoneNumberEditText.getText().toString();
    }

    private void onClickedDoneStep2() {
        validateToken();
    }

    private void onClickedDoneStep3() {
        setDisplayNameAndPhoto();
    }

    /**
     * Sends to the confirm handler of the current step. The cover has no case here, so nothing
     * happens on it.
     */
    private void onClickedDone() {
        switch (mCurrentStep) {
            case STEP1:
                onClickedDoneStep1();
                break;
            case STEP2:
                onClickedDoneStep2();
                break;
            case STEP3:
                onClickedDoneStep3();
                break;
        }
    }

    /**
     * Back never leaves step 1 for the cover and never leaves step 3. Those cases only refresh
     * their own step, and only step 2 flips back.
     */
    private void showPreviousStep() {
        switch (mCurrentStep) {
            case STEP1:
                updateUIForStep1();
                break;
            case STEP2:
                // Back to step 1.
                updateUIForStep1();
            default:
                // On the cover the step is already 0, so nothing moves.
                if (mCurrentStep > STEP_COVER) {
                    mFlipper.showPrevious();
                    mCurrentStep--;
                }
                break;
            case STEP3:
                updateUIForStep3();
                break;
        }

    }

    /**
     * Leaving step 2 stops code intake: SMS parsing and direct code entry are switched off and the
     * countdown is cancelled.
     */
    private void updateUIForStep1() {
        mGetToken = false;
        mProcessSMS = false;
        mResendButton.setEnabled(false);
        mTimer.cancel();

        // mPhoneNumber already includes the dialing code. If it is null, the check fails and Next
        // stays disabled until an edit validates again.
        boolean selectable = isValidPhoneNumber(mCountryCode.getText().toString(), mPhoneNumber);
        setConfirmButtonLayout(mButtonNext, selectable);
    }

    private void updateUIForStep2() {
        // Both flags turn on, so an SMS code received from now on goes straight into the field and
        // is submitted by its watcher.
        mGetToken = true;
        mProcessSMS = true;
        mResendButton.setEnabled(false);

        boolean enabled = isTokenValid();

        setConfirmButtonLayout(mButtonOk, enabled);
        if (!mHasRegisteredSMSReceiver) {
            mHasRegisteredSMSReceiver = true;
            registerReceiver(mSmsListener, new IntentFilter(SmsListener.SMS_RECEIVED));
        }

        // Shows the number captured in step 1. If that is missing, the dialing code and digits are
        // joined with a space instead.
        if (mPhoneNumber != null) {
            mStep2PhoneNumber.setText(mPhoneNumber);
        } else {
            mStep2PhoneNumber.setText(mCountryCode.getText().toString() + " "
                    + mPhoneNumberEditText.getText().toString());
        }

        // Shows the keyboard on the code field once the flip has had 300 ms to start.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                showSoftKeyboard(mTokenEditText);
            }
        }, 300);
    }

    /**
     * Step 3 takes no codes. The name button follows the current text length.
     */
    private void updateUIForStep3() {
        mGetToken = false;
        mProcessSMS = false;
        boolean hasText = mUsernameEditText.getText().length() > 0;
        setConfirmButtonLayout(mButtonOkName, hasText);

        // Start listening to user table (to update user image while user uploads it).
        if (mUserCursor == null && RegisterManager.getInstance() != null
                && RegisterManager.getInstance().getAccount() != null) {
            // Opens a cursor on this account's row in the user table once, and only when an
            // account with a jid exists. Its observer updates the picture preview when that row
            // changes, and onDestroy closes it.
            mUserCursor = getContentResolver().query(UserContract.CONTENT_URI, new String[] {
                    "*"
            }, "jid = ?", new String[] {
                    RegisterManager.getInstance().getAccount().getJid()
            }, null);

            mUserCursor.registerContentObserver(mObserver);
        }
    }

    /**
     * Codes that arrive while the field is not taking one are pushed onto the stack. The retry
     * path in RegisterInXMPPTask pops the most recent one after a failed check.
     */
    public void setToken(String token) {
        if (mGetToken) {
            mTokenEditText.setText(token);
            mGetToken = false;
        } else {
            mTokenStack.add(token);
        }
    }

    /**
     * Validates the number for the region of its dialing code, then asks RegisterManager for the
     * federation. The reply comes back through onReceivedFederation,
     * onAlreadyRegisteredAtFederation or onFailedToGetFederation, and each of those hides the
     * dialog and enables Next again.
     */
    public void askForFederation() {
        String countryCode = mCountryCode.getText().toString();
        String phoneNumber = countryCode + mPhoneNumberEditText.getText().toString();

        if (isValidPhoneNumber(countryCode, phoneNumber)) {
            String message = getResources().getString(R.string.register_validating_phone_number);
            mDialog.setMessage(message);
            showProgressDialog();

            String countryISO3166 = mPhoneUtil.getRegionCodeForCountryCode(Integer
                    .parseInt(countryCode.replace("+", "")));
            try {
                // Cleared first, so a failed parse cannot leave an older number in use.
                mPhoneNumberProto = null;
                mPhoneNumberProto = isValidNumberForRegion(phoneNumber, countryISO3166);
                // Next is disabled while the request is in flight. onEditorAction checks this
                // clickable state, so Enter cannot send a second request.
                setConfirmButtonLayout(mButtonNext, false);

                // Sends the country code and national number without a '+'; for example 34 and
                // 612345678 give "34612345678".
                mRegisterManager.register(this, countryISO3166, mPhoneNumberProto.getCountryCode()
                        + String.valueOf(mPhoneNumberProto.getNationalNumber()), this);

            } catch (Exception e) {
                Log.d(TAG, "Invalid phone number:" + e);
                Toast.makeText(this, R.string.register_invalid_phone_number, Toast.LENGTH_LONG)
                        .show();

                // Reset the edit text.
                mPhoneNumberEditText.setText("");
                mPhoneNumberEditText.requestFocus();
                hideProgressDialog();
            }
        }
    }

    /**
     * After ten counted resends, the next press shows a dialog whose button closes the activity.
     * Otherwise the resend request goes out and the countdown starts again.
     */
    public void onClickResendToken(View v) {
        String message = getResources().getString(R.string.register_resending_token);
        mDialog.setMessage(message);
        showProgressDialog();

        if (mCurrentRetry > 10) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.C9IMDialog);
            AlertDialog warnUser = new AlertDialog.Builder(ctw)
                    .setTitle(R.string.register_max_attempts_reached_title)
                    .setMessage(R.string.register_max_attempts_reached_message).create();
            warnUser.setButton(DialogInterface.BUTTON_NEGATIVE, "Ok",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            warnUser.show();
        } else {
            // Counted before the request. onFailedResendToken subtracts it again, so only requests
            // that did not fail count toward the limit.
            mCurrentRetry++;
            String countryISO3166 = mPhoneUtil.getRegionCodeForCountryCode(mPhoneNumberProto
                    .getCountryCode());

            mRegisterManager.resendToken(this, countryISO3166, mPhoneNumberProto.getCountryCode()
                    + String.valueOf(mPhoneNumberProto.getNationalNumber()), this);
            mTimer.start();
        }
    }

    /**
     * Returns the parsed number when it is valid for the region. Otherwise it throws a plain
     * Exception that wraps any parse error, which lets callers either catch it or treat the lack
     * of a result as invalid.
     */
    public Phonenumber.PhoneNumber isValidNumberForRegion(String phoneNumber, String countryISO3166)
            throws Exception {
        try {
            Phonenumber.PhoneNumber numberProto = mPhoneUtil.parse(phoneNumber, countryISO3166);
            if (mPhoneUtil.isValidNumberForRegion(numberProto, countryISO3166)) {
                return numberProto;
            } else {
                throw new Exception("Invalid phonenumber: " + phoneNumber + " for region:"
                        + countryISO3166);
            }
        } catch (NumberParseException e) {
            throw new Exception("Invalid phonenumber: " + phoneNumber + " for region:"
                    + countryISO3166, e);
        }
    }

    public void validateToken() {
        // All task parameters are strings, so the recover flag travels as "true" or "false" and is
        // parsed back in the task.
        new RegisterInXMPPTask().start(mFederation, mTokenEditText.getText().toString(),
                String.valueOf(mAlreadyRegistered));
    }

    public void selectCountry(boolean backEnabled) {

        Intent intent = new Intent(this, SelectCountryActivity.class);
        intent.putExtra("selected_country_display_name", mCountryName.getText()
                .toString());
        // Tells the picker whether back may be used to leave it. Tapping the country here always
        // allows back.
        intent.putExtra("back_enabled", backEnabled);
        startActivityForResult(intent, PICK_COUNTRY);
        overridePendingTransition(R.anim.animation_enter_from_right, R.anim.animation_do_nothing);
    }

    /**
     * RegisterManager found no existing account. The flag is cleared so the code check creates a
     * new account, and the flipper moves to step 2 with the resend countdown running.
     */
    @Override
    public void onReceivedFederation(String federation) {
        setConfirmButtonLayout(mButtonNext, true);
        hideProgressDialog();
        mFederation = federation;

        Log.d(TAG, "Ok got federation:" + federation + " register in server now");
        mAlreadyRegistered = false;
        mFederation = federation;

        updateUIForStep2();

        mFlipper.showNext();
        mCurrentStep++;
        mTimer.start();
    }

    /**
     * An existing account was found, so the code check recovers it instead of creating one. The
     * flow to step 2 is otherwise the same.
     */
    @Override
    public void onAlreadyRegisteredAtFederation(String federation) {
        setConfirmButtonLayout(mButtonNext, true);
        hideProgressDialog();

        mAlreadyRegistered = true;
        Log.d(TAG, "Already registered in federation:" + federation);
        mFederation = federation;

        updateUIForStep2();

        mFlipper.showNext();
        mCurrentStep++;
        mTimer.start();
    }

    /**
     * Stays on step 1 with Next enabled again, so the user can retry.
     */
    @Override
    public void onFailedToGetFederation(String error) {
        setConfirmButtonLayout(mButtonNext, true);
        hideProgressDialog();
        Toast.makeText(this, R.string.register_failed_to_register, Toast.LENGTH_LONG).show();
        Log.d(TAG, "Failed registry:" + error);
    }

    /**
     * This never calls the superclass handler, so back never closes the activity. It first leaves
     * video fullscreen; otherwise it cancels the countdown and steps back.
     */
    @Override
    public void onBackPressed() {
        if (inFullscreen && mYouTubePlayer != null) {
            mYouTubePlayer.setFullscreen(false);
            mYouTubePlayer.pause();
            mYouTubePlayerSupportFragment.getView().setVisibility(View.INVISIBLE);
        } else {
            if (mTimer != null) {
                mTimer.cancel();
            }
            showPreviousStep();
        }
    }

    /**
     * The resend button shows the countdown while it runs and becomes enabled with the resend
     * label when it finishes. Both labels are read once, when the timer is built.
     */
    private class CountDown extends CountDownTimer {

        String disabledText = null;
        String enabledText = null;

        public CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            enabledText = getResources().getString(R.string.register_resend);
            disabledText = getResources().getString(
                    R.string.register_your_sms_should_arrive_in);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Whole seconds are padded to two digits; for example 7400 ms shows "0:07" after the
            // waiting text, and 15000 ms shows "0:15".
            long remaningSeconds = millisUntilFinished / 1000;
            mResendButton.setText(disabledText
                    + "0:"
                    + (remaningSeconds < 10 ? "0" + remaningSeconds : remaningSeconds));

        }

        @Override
        public void onFinish() {
            mResendButton.setText(enabledText);
            mResendButton.setEnabled(true);

        }
    }

    /**
     * The button stays disabled because onClickResendToken has already restarted the countdown,
     * whose finish enables it again.
     */
    @Override
    public void onTokenResent(String federation) {
        hideProgressDialog();
        mResendButton.setEnabled(false);
        Log.d(TAG, "activation code was sent");
    }

    /**
     * Undoes the retry count, stops the countdown and enables the button at once, so a failed
     * resend can be repeated without waiting.
     */
    @Override
    public void onFailedResendToken(String error) {
        mCurrentRetry--;
        mTimer.cancel();
        mResendButton.setEnabled(true);
        mResendButton.setText(getResources().getString(R.string.register_resend));
        hideProgressDialog();
        Log.w(TAG, "failed to resend activation code:" + error);
        Toast.makeText(this, R.string.register_failed_to_send_activation_code, Toast.LENGTH_LONG)
                .show();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter key-down or the IME Done action confirms the current step. Steps 1 and
        // 3 check their button's clickable state, which mirrors validity, and step 2 checks the
        // code length.
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                || (actionId == EditorInfo.IME_ACTION_DONE)) {
            if (mCurrentStep == STEP1) {
                if (mButtonNext.isClickable())
                    onClickedDoneStep1();
            } else if (mCurrentStep == STEP2) {
                if (isTokenValid()) {
                    onClickedDoneStep2();
                }else {

                    Toast toast = Toast.makeText(getApplicationContext(), R.string.sms_token_not_valid,
                                                 Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            } else if (mCurrentStep == STEP3) {
                if (mButtonOkName.isClickable())
                    onClickedDoneStep3();
            }
            // Returning true consumes the action even when the step was not valid, so the editor
            // does not handle it further.
            return true;
        }
        return false;
    }

    private void setDisplayNameAndPhoto() {
        // Makes sure the user cursor and observer exist before the profile update starts.
        updateUIForStep3();
        if (RegisterManager.getInstance() != null
                && RegisterManager.getInstance().getAccount() != null
                && RegisterManager.getInstance().getAccount().getJid() != null) {
            new UpdateUsernameAndPhotoTask(mUsernameEditText.getText().toString(),
                    mUploadedImageUrl)
                    .start(RegisterManager.getInstance().getAccount().getJid());

            // Registration is ended and the chats are inserted right after the task starts,
            // without waiting for its result.
            RegisterManager.getInstance().endRegistration();
            PingChat.insertPingChatOfSelfAndTeam(getContentResolver());

        }
    }

    /**
     * Sends the chosen name, plus the uploaded photo URL if there is one, for the given jid and
     * waits for the server's reply. It returns true, false or an exception, which onPostExecute
     * turns into opening MainActivity or showing a toast.
     */
    private class UpdateUsernameAndPhotoTask extends C9IMAsyncTask<String, Void, Object> {
        private final String TAG = UpdateUsernameAndPhotoTask.class.getName();

        private String mUsername = null;
        private String mPhotoUrl = null;

        public UpdateUsernameAndPhotoTask(String username, String photoUrl) {
            mUsername = username;
            mPhotoUrl = photoUrl;
            setTaskName("UpdateUsernameTask");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String m;
            // The message names the photo only when an upload succeeded before step 3 was
            // confirmed.
            if (mPhotoUrl == null) {
                m = getResources().getString(R.string.register_updating_display_name);
            } else {
                m = getResources().getString(R.string.register_updating_display_name_and_photo);
            }
            mDialog.setMessage(m);
            showProgressDialog();
        }

        @Override
        protected Object doInBackground() {
            ContentResolver resolver = getContentResolver();
            String jid = getParams()[0];
            Cursor c = resolver.query(UserContract.CONTENT_URI, null, "jid=?", new String[] {
                jid
            }, null);
            // With no local row for the jid, or a row that cannot be loaded, the task returns
            // false without sending anything.
            if (c.moveToFirst()) {
                User user = User.loadFromCursor(c);
                c.close();
                if (user == null) {
                    return false;
                }
                user.setUsername(mUsername);
                // Without an uploaded photo, the stored photo value is left as it is.
                if (mPhotoUrl != null) {
                    user.setPhoto(mPhotoUrl);
                }

                UpdateUserProfileIQ profile = new UpdateUserProfileIQ(user);
                XMPPConnection connection = mService.getConnection();
                PacketFilter responseFilter = new PacketIDFilter(profile.getPacketID());
                // The collector is created before sending and filters on this packet's ID, so the
                // reply cannot be missed or confused with other packets.
                PacketCollector response = connection.createPacketCollector(responseFilter);
                try {
                    connection.sendPacket(profile);
                } catch (Exception e) {
                    response.cancel();
                    return e;
                }
                // Waits up to Smack's reply timeout. The reply's profile version is stored with
                // the user before the user is saved locally.
                GetUsersProfileIQ responseIQ = (GetUsersProfileIQ) response.nextResult(SmackConfiguration
                        .getPacketReplyTimeout());
                if (responseIQ != null) {
                    user.setVersion(responseIQ.getProfileVersion());
                    response.cancel();
                    UserManager.getInstance().addOrUpdateUser(user);
                    return true;
                }
                // A timeout returns false, just like a missing row.
                response.cancel();
                Log.e(TAG, "response timeout updating user profile");
            } else {
                c.close();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Exception exception, Object result) {
            // Clears the shared message so the next user of mDialog starts blank.
            mDialog.setMessage("");
            hideProgressDialog();
            if (result instanceof Boolean) {
                // Success opens MainActivity with a flag that marks the arrival as coming from
                // registration, and closes this activity. False or an exception leaves the user on
                // step 3 with a toast.
                if ((Boolean) result) {
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    intent.putExtra("extra_from_register", true);
                    startActivity(intent);
                    RegisterActivity.this.finish();
                } else {
                    Toast.makeText(RegisterActivity.this, R.string.register_were_preparing_your_acount,
                            Toast.LENGTH_LONG).show();
                }
            } else if (result instanceof Exception) {
                Log.e(TAG, "error:", (Exception) result);
                Toast.makeText(RegisterActivity.this, R.string.register_were_preparing_your_acount,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Connects to the federation, creates or recovers the account with the SMS code, stores it,
     * then reconnects and logs in as that account. It returns the Account, an XMPPError or an
     * exception, and onPostExecute moves to step 3 or handles the retry.
     */
    private class RegisterInXMPPTask extends C9IMAsyncTask<String, Void, Object> {
        private final String TAG = RegisterInXMPPTask.class.getName();

        public RegisterInXMPPTask() {
            setTaskName("RegisterInXMPPTask");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String m = getResources().getString(R.string.register_validating_activation_code);
            mDialog.setMessage(m);
            showProgressDialog();
        }

        @Override
        protected Object doInBackground() {
            String federation = this.getParams()[0];
            String activationCode = this.getParams()[1];
            Boolean recover = Boolean.parseBoolean(this.getParams()[2]);

            // Connect to the server
            ConnectionConfiguration config = null;
            // Port 443 is used either way. With Config.XmppHost set, that host is dialled and the
            // federation serves as the service name; otherwise the federation is the host itself.
            if (Config.XmppHost != null)
                config = new ConnectionConfiguration(Config.XmppHost, 443,
                        federation);
            else
                config = new ConnectionConfiguration(federation, 443);

            config.setDebuggerEnabled(true);
            config.setSecurityMode(Config.ConfigMode);

            // A socket factory is supplied only when the configured security mode allows
            // encryption.
            if (Config.ConfigMode != ConnectionConfiguration.SecurityMode.disabled)
                config.setSocketFactory(SSLSocketFactory.getDefault());

            XMPPConnection connection = new XMPPConnection(config, RegisterActivity.this);

            try {
                // A live connection to another federation is swapped for the new one. A live
                // connection to the same federation is reused, and without a live connection any
                // existing connection object is kept and reconnected.
                if (TypingService.isConnected()) {
                    if ((mService.getConnection().getServiceName().equals(federation)) == false) {
                        // Connected but not in right federation. Disconnect and set new connection
                        // for new federation, then go again to connect.
                        mService.getConnection().disconnect();
                        mService.setConnection(connection);
                        mService.connect();
                    }
                } else {
                    if (mService.getConnection() == null) {
                        mService.setConnection(connection);
                    }
                    mService.connect();
                }
            } catch (XMPPException e) {
                return e;
            }

            Object result = null;
            AccountManager am;
            try {
                // Create account
                am = mService.getAccountManager();
                String countryISO3166 = mPhoneUtil.getRegionCodeForCountryCode(Integer
                        .valueOf(mCountryCode.getText().toString().replace("+", "")));
                Account account = null;
                // The same digit form as in askForFederation; for example 34 and 612345678 give
                // "34612345678".
                String number = mPhoneNumberProto.getCountryCode()
                        + String.valueOf(mPhoneNumberProto.getNationalNumber());
                // The recover flag comes from whether RegisterManager reported the number as
                // already registered.
                if (recover) {
                    account = am.recoverAccount(countryISO3166, number, activationCode);
                } else {
                    account = am.createAccount(countryISO3166, number, activationCode);
                }

                // Store settings
                mRegisterManager.setAccountInfo(account);

                // Reconnects with the account now attached to the connection, so the login happens
                // as the new account.
                mService.disconnect();
                mService.getConnection().setAccount(account);

                mService.connect();
                mService.login();

                result = account;
            } catch (XMPPException e) {
                // An XMPPError is returned when present, so onPostExecute can read its code;
                // otherwise the exception itself is returned.
                XMPPError error = e.getXMPPError();
                if (error != null) {
                    result = error;
                } else {
                    result = e;
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Exception exception, Object result) {
            mDialog.setMessage("");
            hideProgressDialog();
            if (result instanceof Account) {
                Log.d(TAG, "Successfully registered/recovered");

                // Obtaining SMSManager is handed to a GCD runnable rather than done inline before
                // the step changes.
                new GCD.GCDRunnable("loadSmsTask") {
                    @Override
                    public void run() {
                        SMSManager.getInstance();
                    }
                };
                updateUIForStep3();
                mFlipper.showNext();
                mCurrentStep++;

                delayedFocusStep3Input();
            } else {
                boolean retry = true;
                if (result instanceof XMPPError) {
                    Log.e(TAG, "failed to register in server:" + result);
                    XMPPError error = (XMPPError) result;
                    // Code 406 is treated as the limit of attempts: the field is cleared and no
                    // stacked code is tried. Any other XMPPError also clears the field but still
                    // retries.
                    if (error.getCode() == 406) {
                        Toast.makeText(
                                RegisterActivity.this,
                                R.string.register_max_activation_code_attemps_retry,
                                Toast.LENGTH_LONG).show();
                        mTokenEditText.setText("");
                        retry = false;
                    } else {
                        Toast.makeText(RegisterActivity.this,
                                R.string.register_failed_to_register_confirm_code,
                                Toast.LENGTH_LONG).show();
                        mTokenEditText.setText("");
                    }
                } else {
                    // A failure that is not an XMPPError keeps the typed code and still retries
                    // with a stacked one.
                    Log.e(TAG, "failed to register in server:" + result);
                    Toast.makeText(RegisterActivity.this, R.string.register_failed_to_register_confirm_code,
                            Toast.LENGTH_LONG).show();
                }
                if (retry && mTokenStack != null) {
                    // After 2.5 s, direct code entry is turned back on and the most recently
                    // stacked SMS code is tried. With none stacked, the next SMS code goes
                    // straight into the field.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mGetToken = true;
                            if (!mTokenStack.isEmpty()) {
                                setToken(mTokenStack.pop());
                            }
                        }
                    }, 2500);
                }
            }
        }
    }

    /**
     * Empty input is invalid. Otherwise the dialing code picks the region and the full number must
     * be valid there; for example "+34" with "+34612345678" is checked against "ES".
     */
    public boolean isValidPhoneNumber(String countryCode, String phoneNumber) {

        if (countryCode == null || phoneNumber == null || countryCode.length() == 0
                || phoneNumber.length() == 0) {
            return false;
        }
        boolean valid = false;
        String countryISO3166 = mPhoneUtil
                .getRegionCodeForCountryCode(Integer.parseInt(countryCode.replace("+", "")));
        try {
            valid = isValidNumberForRegion(phoneNumber, countryISO3166) != null;
        } catch (Exception e) {
            // No problem, just swallow the exception.
        }

        return valid;
    }

    @Override
    public void processSms(String msgFrom, String msgBody) {
        // Parses only during step 2, and only when the whole body matches the pattern.
        if (mProcessSMS && mSmsRegisterPattern.matcher(msgBody).matches()) {
            // Removing the prefix leaves the three digits.
            final String token = msgBody.replaceAll(Config.REGISTER_CODE_STRING, "");
            Log.d(this.getClass().toString(), "token received");
            // The receiver may call this off the main thread, so the code is passed to setToken on
            // the main looper, since it writes to a view.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    setToken(token);
                }
            });

        }
    }

    @Override
    public void dealWithException(Exception e) {
        Log.d(TAG, "Exception occured while receiving sms. Description:" + e);

    }

    @Override
    public boolean needMoreSMS() {
        return false;
    }

    /**
     * Focus is requested first so the keyboard attaches to this field.
     */
    public void showSoftKeyboard(EditText editText) {
        editText.requestFocus();

        KeyboardUtils.showSoftKeyboard(editText);
    }

    /**
     * The clickable state doubles as the validity flag that onEditorAction reads. White means
     * enabled and light grey means disabled.
     */
    public void setConfirmButtonLayout(C9IMTextView button, boolean selectable) {
        if (button != null) {
            if (selectable) {
                button.setTextColor(Color.parseColor("#FFFFFF"));
                button.setClickable(true);
            } else {
                button.setTextColor(Color.parseColor("#d3d3d3"));
                button.setClickable(false);
            }
        }
    }

    private ImageView mButtonBack;

    @Override
    protected boolean shouldCountActivity() {
        Log.d(TAG, "shouldCountActivity");
        return false;
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {

        // Recoverable errors show the player's own dialog, and its result comes back through
        // RECOVERY_DIALOG_REQUEST to try initialising again. Other errors only show a toast.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            String errorMessage = String.format(getString(R.string.cloud_videos_youtube_error_player),
                    errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player,
            boolean wasRestored) {
        mYouTubePlayer = player;
        // Control flag 8 is added and this activity listens for fullscreen changes. A new player
        // that already has an ID starts the video straight away in fullscreen.
        player.addFullscreenControlFlag(8);

        player.setOnFullscreenListener(this);

        if (!wasRestored && mVideoID != null) {
            player.setFullscreen(true);
            player.loadVideo(mVideoID);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // While the video is fullscreen, the player owns the screen mode, so the activity's
        // fullscreen mode is reapplied only outside it.
        if (!inFullscreen) {
            Utils.setActivityInFullscreen(this);
        }
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        // Records the state that onBackPressed and onConfigurationChanged read. Entering
        // fullscreen stretches the player view; leaving it keeps the current layout parameters.
        inFullscreen = fullscreen;
        View ytPlayerView = mYouTubePlayerSupportFragment.getView();
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ytPlayerView.getLayoutParams();
        if (fullscreen) {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.setMargins(0, 0, 0, 0);
        }
        ytPlayerView.setLayoutParams(lp);
    }

    /**
     * Ignored once the cover has been left. Otherwise it keeps the ID, starts loading the page
     * into the web view and fades the play button in over a second, keeping it visible afterwards.
     */
    private void gotVideoWithID(String videoId) {
        if (mDiscardVideo == false) {
            mVideoID = videoId;
            mPlayVideoHolder.setVisibility(View.VISIBLE);

            if (mWebView != null)
                mWebView.loadUrl(mVimeoURL + mVideoID);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1); // change from
                                                                      // alpha 0 to
                                                                      // alpha 1.
            alphaAnimation.setDuration(1000);
            alphaAnimation.setFillAfter(true);
            mPlayVideoHolder.startAnimation(alphaAnimation);
        }
    }

    /**
     * Returns a single themed builder reused by every picture dialog. Each call to
     * changePictureDialog replaces its title and items.
     */
    private AlertDialog.Builder getDialogBuilder() {
        if (mBuilder == null) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.C9IMDialog);
            mBuilder = new AlertDialog.Builder(ctw);
        }

        return mBuilder;
    }

    /**
     * Needs the account jid that exists after the code check. Without it, a toast is shown instead
     * of the camera or gallery choice.
     */
    public void changePictureDialog() {
        mUsernameEditText.clearFocus();

        final String title = getString(R.string.me_settings_dialog);
        final String camera = getString(R.string.me_take_picture);
        final String gallery = getString(R.string.me_get_gallery);

        String myJid = null;
        if (RegisterManager.getInstance() != null
                && RegisterManager.getInstance().getAccount() != null
                && RegisterManager.getInstance().getAccount().getJid() != null) {
            myJid = RegisterManager.getInstance().getAccount().getJid();
        }

        if (myJid == null) {
            Log.e(TAG, "Couldn't obtain session user jid");
            Toast.makeText(this, R.string.we_cannot_update_your_profile_right_now, Toast.LENGTH_SHORT).show();
        } else {
            // Camera or Gallery
            final CharSequence[] items = new CharSequence[2];
            items[0] = camera;
            items[1] = gallery;

            AlertDialog.Builder builder = getDialogBuilder();
            builder.setTitle(title);
            final RegisterActivity activity = this;
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen item is compared by reference to the same string objects placed
                    // in the array, which is why those strings are kept in final variables.
                    if (items[item] == camera) {
                        try {

                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                    .putExtra("outputX", 480).putExtra("outputY", 640)
                                    .putExtra("scale", true).putExtra("scaleUpIfNeeded", true);
                            // The camera writes into a fresh temporary file in the external cache,
                            // passed as EXTRA_OUTPUT, and onActivityResult uploads that file.
                            mLocalMediaFile = File.createTempFile("camera_", ".jpg", activity
                                    .getApplicationContext().getExternalCacheDir());
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mLocalMediaFile));
                            startActivityForResult(intent, PICK_PHOTO_FROM_CAMERA);
                        } catch (IOException e) {
                            Log.e(TAG, "error creating temporary file:", e);
                        }
                        dialog.dismiss();
                    } else if (items[item] == gallery) {
                        try {
                            // The gallery path creates its temporary file before launching the
                            // picker. onActivityResult writes the returned bitmap into it, or
                            // deletes it on cancel.
                            mLocalMediaFile = File.createTempFile("camera_", ".jpg", activity
                                    .getApplicationContext().getExternalCacheDir());

                            Intent intent = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                    .setType("image/*").putExtra("outputX", 240)
                                    .putExtra("outputY", 320).putExtra("scale", true)
                                    .putExtra("scaleUpIfNeeded", true)
                                    .putExtra("setWallpaper", false).putExtra("return-data", true)
                                    .putExtra("output", Uri.fromFile(mLocalMediaFile))
                                    .putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                            startActivityForResult(intent, PICK_PHOTO_FROM_GALLERY);
                            dialog.dismiss();
                        } catch (IOException e) {
                            Log.e(TAG, "error creating temporary file:", e);
                        }
                    }
                }
            });
            builder.create();
            builder.show();
        }
    }

    /**
     * Created on first use with the updating-profile message and reused for every upload.
     */
    public ProgressDialog getProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getResources().getString(R.string.updating_profile));
        }
        return mProgressDialog;
    }

    /**
     * Only one upload runs at a time; starting a new one cancels the previous task, and this
     * activity receives the result through onSuccess or onFailure.
     */
    private void uploadUserImage(File file) {
        // Cancel any pending task (there shouldn't be one...).
        if (mImageUploadTask != null) {
            mImageUploadTask.cancel(true);
        }
        mImageUploadTask = new UploadUserImageTask(getApplicationContext(), mService,
                getProgressDialog(), this, true);
        mImageUploadTask.start(file);
    }

    private ImageView mUserProfilePic = null;

    /**
     * The first access also shows the darkening overlay on the photo.
     */
    private ImageView getUserProfilePic() {
        if (mUserProfilePic == null) {
            mUserProfilePic = (ImageView) findViewById(R.id.userPic);
            findViewById(R.id.darken_photo).setVisibility(View.VISIBLE);
        }
        return mUserProfilePic;
    }

    /**
     * Executed if the upload to the server was successful.
     */
    @Override
    public void onSuccess() {
        getProgressDialog().dismiss();
        // Keeps the server URL for the step-3 profile update, and previews the local copy so no
        // download is needed.
        mUploadedImageUrl = mImageUploadTask.getUploadUrl();
        getUserProfilePic().setImageURI(Uri.fromFile(mImageUploadTask.getUploadedFile()));
        mImageUploadTask = null;
        delayedFocusStep3Input();
    }

    /**
     * Executed if the upload to the server failed.
     */
    @Override
    public void onFailure() {
        // A failed upload leaves mUploadedImageUrl as it was, so step 3 sends the name with any
        // URL from an earlier upload that succeeded.
        getProgressDialog().dismiss();
        Toast.makeText(getApplicationContext(), R.string.we_cannot_update_your_profile_right_now,
                Toast.LENGTH_SHORT).show();
        mImageUploadTask = null;
        delayedFocusStep3Input();
    }

    private Cursor mUserCursor = null;
    /**
     * The Handler is created while the activity is being constructed, so onChange runs on that
     * thread and can update the picture view.
     */
    ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            userHasBeenUpdated();
            super.onChange(selfChange);
        }
    };

    /**
     * Shows the photo already stored for this account, but only while the user has not uploaded
     * one in this session.
     */
    private void userHasBeenUpdated() {
        if (mUploadedImageUrl == null) {
            User user = User.findByJid(RegisterManager.getInstance().getAccount().getJid());
            if (user != null) {
                String url = user.getPhotoURL();
                if (url != null && url.length() > 0) {
                    ImageLoader.getInstance().loadImage(url, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view,
                                FailReason failReason) {
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                Bitmap loadedImage) {
                            // Checked again after loading, because an upload may have finished
                            // while the image was downloading.
                            if (mUploadedImageUrl == null) {
                                getUserProfilePic().setImageBitmap(loadedImage);
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
            }
        }
    }

    /**
     * On newer SDKs, the first call shows, hides and shows the dialog again through a nested call.
     * Window flag 8 is set while showing and cleared after, and the dialog copies the activity's
     * system UI visibility so its fullscreen state matches.
     */
    private void showProgressDialog() {
        if (Build.VERSION.SDK_INT >= 16) {
            if (!mHasDisplayedProgressDialog) {
                mHasDisplayedProgressDialog = true;
                showProgressDialog();
                hideProgressDialog();
            }
            mDialog.getWindow().setFlags(8, 8);
            mDialog.show();
            mDialog.getWindow().getDecorView()
                    .setSystemUiVisibility(this.getWindow().getDecorView().getSystemUiVisibility());
            mDialog.getWindow().clearFlags(8);
        } else {
            mDialog.show();
        }

    }

    /**
     * On newer SDKs, dismissing also reapplies Utils.setActivityInFullscreen, because a dialog can
     * bring back the system bars.
     */
    private void hideProgressDialog() {
        if (Build.VERSION.SDK_INT >= 16) {
            mDialog.dismiss();
            Utils.setActivityInFullscreen(this);
        } else {
            mDialog.dismiss();
        }
    }
}
