/*
 * Fragment that shows and edits the session user's profile (name, photo, birth date, gender) and
 * offers rate and feedback links. onCreate binds TypingService and opens a cursor on the user's
 * row in UserContract, matched by jid, with a ContentObserver; each change drops the cached User
 * and refreshes the views from a fresh lookup. Edits are saved locally with User.save for dummy
 * users, and otherwise sent through UpdateUserProfileTask or UploadUserImageTask, with the bound
 * service and this fragment as callback. View references come from lazy cached getters that
 * clearViewElements resets on each new inflation. mService stays null until binding completes, so
 * photo results that arrive earlier are handled once more after a delay.
 */
package to.typing.ui.me;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import to.typing.Config;
import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.FileUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.KeyboardUtils;

public class UserSettingsFragment extends Fragment implements UpdateUserProfileTask.UpdateUserProfileListenner {

	private static final String TAG = "UserSettings";
	/**
	 * Set to the newest instance in onCreate and returned by getInstance; getProgressDialog takes
	 * its activity from this field rather than from this.
	 */
	private static UserSettingsFragment myInstance = null;
	private static final int PICK_PHOTO_FROM_CAMERA = 2;
	/**
	 * Never sent to another activity: setUserImageToUpload passes this code straight into
	 * onActivityResult so an external file follows the camera upload path.
	 */
	private static final int SET_PHOTO_FROM_LOCALMEDIAFILE = 4;
	public static final int PICK_PHOTO_FROM_GALLERY = 1;
	/**
	 * Cleared by the layout listener when the keyboard appears and set by hideSoftKeyboard;
	 * changePictureDialog reads it to hide the keyboard before opening its dialog.
	 */
	private boolean mKeyboardHidden=true;
	/**
	 * Consulted and reset to false by the global layout listener in onActivityCreated.
	 */
	private boolean saved = false;
	private boolean canceled = false;
	private RelativeLayout mActivityRoot;
	private TextView mOrFacebookTextView;

	public static UserSettingsFragment getInstance(){
		return myInstance;
	}

	EditText mUsernameEditText;
	RoundedImageView mUsernamePhoto;
	RoundedImageView mUsernameBorder;

	String mNameAux;

	/**
	 * Date shown in the birth date field; seeded from the stored birth date, used as the date
	 * picker's first value and overwritten by dateSetListener.
	 */
	Calendar mCalendar = Calendar.getInstance();
	TextView mUserbirthdateTextView,mUserbirthdateTextViewLabel;
	TextView mUsergenderTextView,mUsergenderTextViewLabel;
	TextView mRateUsTextView;
	TextView mSuggestionsTextView;
	ImageView mRateUsButton;
	ImageView mSuggestionsButton;

	public void hideKeyboard(){
		KeyboardUtils.hideSoftKeyboard(getUsernameEditText());
	}

	/**
	 * Null until onServiceConnected runs; onActivityResult checks it to decide whether to handle a
	 * result now or after a delay.
	 */
	private TypingService mService;

	private String mJid;
	private Cursor mUserCursor;
	private User mUser;
	private DisplayImageOptions mUserDisplayOptions;
	private TextView mUserInitialsView = null;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		myInstance = this;

		// binding to service
		Intent intent = new Intent( getActivity().getApplicationContext() , TypingService.class);
		// Paired with unbindService in onDestroy; the connection only captures the service, so
		// nothing here waits for it.
		getActivity().bindService(intent, mServConn, Context.BIND_AUTO_CREATE);

		// Restores the temp photo path saved in onSaveInstanceState, so a result delivered after
		// the activity was recreated still finds the file the camera wrote.
		if (savedInstanceState != null) {
			String savedLocalMediaFile = savedInstanceState.getString("mLocalMediaFile");
			if (savedLocalMediaFile != null) {
				mLocalMediaFile = new File(savedLocalMediaFile);
			}
		}
		// observing the session user's row
		RegisterManager rm = RegisterManager.getInstance();
		if (rm != null) {
			Account acc = rm.getAccount();
			if (acc != null) {
				String jid = acc.getJid();
				// With no usable jid no cursor or observer is set up, and row changes go unnoticed
				// until getJid opens a cursor for a new jid.
				if (jid != null && jid.length() > 0) {
					mUserCursor = getActivity().getContentResolver().query(
							UserContract.CONTENT_URI,
							new String[]{"*"},
							"jid = ?",
							new String[]{jid},
							null);
					mUserCursor.registerContentObserver(mObserver);
				}
			}
		}

	}

	/**
	 * Called from onCreateView before inflating, so every lazy getter looks its view up again in
	 * the new hierarchy instead of keeping a view from an earlier one.
	 */
	private void clearViewElements() {
		mUsergenderTextView = null;
		mUsergenderTextViewLabel = null;
		mUserbirthdateTextView = null;
		mUserbirthdateTextViewLabel = null;
		mRateUsTextView = null;
		mSuggestionsTextView = null;
		mRateUsButton = null;
		mSuggestionsButton = null;
		mUsernameEditText = null;
		mUsernamePhoto = null;
		mUserInitialsView = null;
		mActivityRoot = null;
		mUsernameBorder = null;
		mOrFacebookTextView = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		clearViewElements();
		View view = inflater.inflate(R.layout.fragment_user_settings, container, false);
		return view;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final View facebookRegisterGroup = getView().findViewById(R.id.fb_group);
		final FacebookRegisterView fbRegisterView = (FacebookRegisterView) getView().findViewById(R.id.fb_connect);

		fbRegisterView.setActivity(getActivity());
		fbRegisterView.setUseSmallButton(true);

		// The Facebook connect group shows only for dummy users and hides itself once the view
		// reports a finished registration.
		facebookRegisterGroup.setVisibility(getUser().isDummy() ? View.VISIBLE : View.GONE);

		fbRegisterView.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {
			@Override
			public void facebookRegisterViewFinishedRegister() {
				facebookRegisterGroup.setVisibility(View.GONE);
			}
		});

		int year,month,day;

		Calendar calendar;

		if(getUser().getBirthDate()!=null){
			calendar = new GregorianCalendar();
			calendar.setTime(getUser().getBirthDate());

			day = calendar.get(Calendar.DAY_OF_MONTH);
			// Calendar.MONTH is zero based, so one is added for display: 5 March 1990 gives day 5,
			// month 2+1=3 and the text "5/3/1990".
			month = calendar.get(Calendar.MONTH )+ 1;
			year = calendar.get(Calendar.YEAR);

			mCalendar.setTime(getUser().getBirthDate());
			getUserbirthdateTextview().setText( day+"/"+month+"/"+year);

			// The label is highlighted when a value is present and greyed when the field is empty;
			// the gender block below follows the same rule.
			getUserbirthdateTextViewLabel().setTextColor(Color.parseColor("#00ffff"));
		}else{
			getUserbirthdateTextview().setText("" );
			getUserbirthdateTextViewLabel().setTextColor(Color.parseColor("#939393"));
		}

		String userGender = getUser().getGender();

		// Any non-null value other than "male" (ignoring case) shows the female label, an empty
		// string included; userHasBeenUpdated instead treats an empty string as unset.
		if(userGender!=null){
			if(userGender.equalsIgnoreCase("male")){
				userGender = getString(R.string.me_gender_male);
			}else{
				userGender =  getString(R.string.me_gender_female);
			}
			getUserGenderTextView().setText(userGender);
			getUserGenderTextViewLabel().setTextColor(Color.parseColor("#00ffff"));
		}else{
			getUserGenderTextView().setText("" );
			getUserGenderTextViewLabel().setTextColor(Color.parseColor("#939393"));
		}
		updateUserPhoto();

		getUsernamePhoto().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickUserPhoto(v);
			}
		});

		getUserbirthdateTextview().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDateDialog( v);
			}
		});
		getUserGenderTextView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openGenderDialog(v);
			}
		});

		getRateUsButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickRateUs(v);
			}
		});
		getSuggestionsButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickFeedback(v);
			}
		});

		// Only IME_ACTION_DONE is consumed. An empty name field gets its hint copied in as text
		// before updateUser sends the field's content; other actions return false so default
		// handling continues.
		TextView.OnEditorActionListener usernameDoneListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean boo = false;
				if(actionId==EditorInfo.IME_ACTION_DONE){
					hideSoftKeyboard();
					if(v.getId()==R.id.usersettings_username && v.getText().length()==0){
						v.setText(v.getHint());
					}
					updateUser(getUsernameEditText().getText().toString());
					boo= true;
				}
				return boo;
			}
		};

		getUsernameEditText().setOnEditorActionListener(usernameDoneListener);

		// Infers keyboard visibility from layout passes: the gap between the root view height and
		// the visible window frame. For example, root 1920 px and visible frame 1100 px give a gap
		// of 820, over 100, so the keyboard counts as shown unless a save or cancel flag is
		// pending.
		getActivityRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Rect r = new Rect();
				getActivityRoot().getWindowVisibleDisplayFrame(r);

				int heightDiff = getActivityRoot().getRootView().getHeight()-(r.bottom-r.top);
				if (heightDiff > 100&&!canceled&&!saved) {
					setKeyboardHidden(false);
				}
				else{
					// Each pass clears at most one pending flag. mNameAux is written back into the
					// name field only when neither flag was set.
					if(saved){
						saved = false;
					}else if(canceled){
						canceled = false;
					}
					else if((!saved && ! canceled) && mNameAux!=null&&mNameAux.length()>0){
						getUsernameEditText().setText(mNameAux);
					}
				}
			}
		});



		// set ui elements style
		updateUi();
	}

	/**
	 * Releases what onCreate acquired: the service binding, the observer and the cursor.
	 */
	@Override
	public void onDestroy() {
		getActivity().unbindService(mServConn);
		if (mUserCursor != null) {
			mUserCursor.unregisterContentObserver(mObserver);
			mUserCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * onServiceDisconnected leaves mService as it was; only onServiceConnected assigns it, from
	 * the service's LocalBinder.
	 */
	ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};

	private void onClickUserPhoto(View v) {
		changePictureDialog();
	}

	public void onClickRateUs(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(Config.APP_PLAY_STORE_URL));
		startActivity(intent);
	}

	/**
	 * Builds an ACTION_SEND text email to the feedback address, parsed through MailTo. The
	 * placeholder EXTRA_SUBJECT is replaced further down by a resource string formatted with the
	 * username, and the chooser lets the user pick the mail app.
	 */
	public void onClickFeedback(View v) {
		/*
		 * Create the Intent
		 */
     	final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND  , Uri.parse("mailto:"));

		/*
		 * Fill it with Data
		 */
		MailTo mt = MailTo.parse("mailto:" + Config.FEEDBACK_EMAIL_ADDRESS);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
		emailIntent.setType("text/plain");

		/*
		 * Send it
		 */
		String username = getUser().getUsername();
		Resources res = getResources();
		String sendEmail = res.getString(R.string.send_Email);
		String subject = res.getString(R.string.suggestions_subject,username
				,"musicyou");
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		startActivity(android.content.Intent.createChooser(emailIntent, sendEmail));
	}

	/**
	 * DatePicker months are zero based like Calendar.MONTH, so monthOfYear is stored as is before
	 * updateDate shows and saves the date.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDate();
		}
	};



	public void openDateDialog( View v){
		getDatePickerDialog().show();
	}

	/**
	 * Shows a male/female list when a session user exists. Items are matched by reference against
	 * the same String objects placed in the array, so the check depends on items holding exactly
	 * those instances.
	 */
	public void openGenderDialog( View v){
		String title = getString(R.string.me_gender_dialog);
		final String male = getString(R.string.me_gender_male);
		final String female = getString(R.string.me_gender_female);
		if(getUser() == null) {
			Log.e(TAG, "We still haven't session user with jid "+getJid());
			Toast.makeText(
					getActivity().getApplicationContext(),
					R.string.we_cannot_update_your_profile_right_now,
					Toast.LENGTH_SHORT).show();
		}
		else {
			final CharSequence[] items = {male, female};
			// The builder is cached and shared with the photo dialog. Title and items are set
			// again on every call, so the dialog shown never carries the other dialog's list.
			AlertDialog.Builder builder = getDialogBuilder();
			if (builder != null) {
				builder.setTitle(title);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (items[item] == male) {
							updateGender(male, GenderType.MALE);
							dialog.dismiss();
						} else if (items[item] == female) {
							updateGender(female, GenderType.FEMALE);
							dialog.dismiss();
						}
					}
				});
				builder.create();
				builder.show();
			}
		}
	}

	/**
	 * Shows the placeholder and hides the initials and border when the name is empty, or when a
	 * dummy user's name is "ME" ignoring case. Otherwise the initials view is tagged with the User
	 * and the URL goes to the image loader with the shared initials options and listener.
	 */
	private void loadUserImage(String photoURL,ImageView imageView){
		String name = getUser().getName() != null ? getUser().getName() : "";
		if((getUser().isDummy() && name.equalsIgnoreCase("ME"))
			|| (name.equalsIgnoreCase(""))){
			imageView.setImageResource(R.drawable.mus_user_profile_placeholder);
			getUserInitialsView().setVisibility(View.INVISIBLE);
			getUsernameBorder().setVisibility(View.INVISIBLE);
		}else{
			getUserInitialsView().setTag(getUser());
			ImageLoader.getInstance().displayImage(photoURL, imageView, getUserDisplayOptions(), ImageUtils.getUserInitialsImageLoadingListener());
			getUsernameBorder().setVisibility(View.VISIBLE);
		}
	}

	private DisplayImageOptions getUserDisplayOptions() {
		if(mUserDisplayOptions == null) {
			mUserDisplayOptions = ImageUtils.getUserInitialsImageDisplayOptions();
		}
		return mUserDisplayOptions;
	}

	/**
	 * The Handler is built on the thread that creates the fragment, so onChange runs there.
	 * Clearing mUser makes getUser look the row up again before the views are refreshed.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			mUser = null;
			userHasBeenUpdated();
	        super.onChange(selfChange);
        }
	};
	/**
	 * Cached until the observer or onSuccess clears it. openGenderDialog, changePictureDialog and
	 * updateUserPhoto check for null; other callers use the result directly.
	 */
	public User getUser(){
		if(mUser == null) {
			mUser = User.findByJid(getJid());
		}
		return mUser;
	}

	/**
	 * Once cached, a non-dummy jid is returned as is. A dummy jid is re-read from the account on
	 * each call, and when it turns into a real one the old cursor is closed and a new cursor and
	 * observer follow the new jid's row.
	 */
	private String getJid() {
		if(mJid == null) {
			mJid = RegisterManager.getInstance().getAccount().getJid();
		}
		else if(Account.isDummy(mJid)) {
			mJid = RegisterManager.getInstance().getAccount().getJid();
			if(!Account.isDummy(mJid)) {
				if (mUserCursor != null) {
					mUserCursor.unregisterContentObserver(mObserver);
					mUserCursor.close();
				}
				mUserCursor = getActivity().getContentResolver().query(
						UserContract.CONTENT_URI,
						new String[]{"*"},
						"jid = ?",
						new String[]{mJid},
						null);
				mUserCursor.registerContentObserver(mObserver);
			}
		}
		return mJid;
	}
	/**
	 * Created on first use with mCalendar's date at that moment and reused afterwards.
	 */
	DatePickerDialog dateDialog;

	@SuppressLint("InlinedApi")
	private DatePickerDialog getDatePickerDialog(){
		if(dateDialog == null){			
			// Holo dialog theme; the lint suppression covers the inlined API constant.
			int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
			dateDialog = new DatePickerDialog(getActivity(), theme,dateSetListener, mCalendar.get(Calendar.YEAR),
					mCalendar.get(Calendar.MONTH),
					mCalendar.get(Calendar.DAY_OF_MONTH) );
		}
		return dateDialog;
	}
	/**
	 * Each view getter finds its view once, caches it until clearViewElements, and needs getView()
	 * to be non-null, so it only works while the fragment's view exists.
	 */
	public TextView getUserGenderTextView(){
		if(mUsergenderTextView == null) {
			mUsergenderTextView = (TextView) getView().findViewById(R.id.usersettings_gender_value);
		}
		return mUsergenderTextView;
	}		
	public TextView getUserGenderTextViewLabel(){
		if(mUsergenderTextViewLabel == null) {
			mUsergenderTextViewLabel = (TextView) getView().findViewById(R.id.usersettings_gender_label);
		}
		return mUsergenderTextViewLabel;
	}
	public TextView getUserbirthdateTextViewLabel(){
		if(mUserbirthdateTextViewLabel == null) {
			mUserbirthdateTextViewLabel = (TextView) getView().findViewById(R.id.usersettings_birthdate_label);
		}
		return mUserbirthdateTextViewLabel;
	}
	public TextView getUserbirthdateTextview(){
		if(mUserbirthdateTextView == null) {
			mUserbirthdateTextView = (TextView) getView().findViewById(R.id.usersettings_birthdate_value);
		}
		return mUserbirthdateTextView;
	}	
	public TextView getRateUsTextView(){
		if(mRateUsTextView == null) {
			mRateUsTextView = (TextView) getView().findViewById(R.id.usersettings_rateus_label);
		}
		return mRateUsTextView;
	}	
	public TextView getSuggestionsTextView(){
		if(mSuggestionsTextView == null) {
			mSuggestionsTextView = (TextView) getView().findViewById(R.id.usersettings_suggestions_label);
		}
		return mSuggestionsTextView;
	}

	public ImageView getRateUsButton(){
		if(mRateUsButton == null) {
			mRateUsButton = (ImageView) getView().findViewById(R.id.usersettings_rateus_btn);
		}
		return mRateUsButton;
	}

	public ImageView getSuggestionsButton(){
		if(mSuggestionsButton == null) {
			mSuggestionsButton = (ImageView) getView().findViewById(R.id.usersettings_suggestions_btn);
		}
		return mSuggestionsButton;
	}

	public EditText getUsernameEditText(){
		if(mUsernameEditText == null) {
			mUsernameEditText = (EditText) getView().findViewById(R.id.usersettings_username);
		}
		return mUsernameEditText;
	}

	public RoundedImageView getUsernamePhoto(){
		if(mUsernamePhoto == null) {
			mUsernamePhoto = (RoundedImageView) getView().findViewById(R.id.usersettings_userphoto);
			// Tags the photo view with the initials view, which loadUserImage tags in turn with
			// the User, so both reach the image loading listener through the views.
			mUsernamePhoto.setTag(getUserInitialsView());
		}
		return mUsernamePhoto;
	}
	public RoundedImageView getUsernameBorder(){
		if(mUsernameBorder == null) {
			mUsernameBorder = (RoundedImageView) getView().findViewById(R.id.usersettings_userphoto_background);
		}
		return mUsernameBorder;
	}
	public TextView getUserInitialsView() {
		if(mUserInitialsView == null) {
			mUserInitialsView = (TextView) getView().findViewById(R.id.user_initials);
			// Typeface and text colour are applied only on first lookup; a freshly inflated view
			// gets them again because clearViewElements empties the cache.
			mUserInitialsView.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
			mUserInitialsView.setTextColor(Color.parseColor("#00ffff"));
		}
		return mUserInitialsView;
	}

	public TextView getOrFacebookTextView(){
		if(mOrFacebookTextView == null) {
			mOrFacebookTextView = (TextView) getView().findViewById(R.id.fb_or);
			mOrFacebookTextView.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		}
		return mOrFacebookTextView;
	}
	
	AlertDialog.Builder mBuilder;
	/**OPENS a DIALOG to change the user PHOTO */
	public void changePictureDialog(){
		Log.e(TAG,"changePictureDialog");
		getUsernameEditText().clearFocus();
		String title = getString(R.string.me_settings_dialog);
		final String camera = getString(R.string.me_take_picture);
		final String gallery = getString(R.string.me_get_gallery);
		final String remove = getString(R.string.me_remove_photo);

		User u = getUser();
		if(u == null) {
			Log.e(TAG, "We still haven't session user with jid "+getJid());
			Toast.makeText(
					getActivity().getApplicationContext(),
					R.string.we_cannot_update_your_profile_right_now,
					Toast.LENGTH_SHORT).show();
		}
		else {
			if (!getKeyboardHidden()) {
				hideSoftKeyboard();
			}
			final CharSequence[] camGal = {camera, gallery};
			final CharSequence[] removeCamGal = {remove, camera, gallery};


			final CharSequence[] items = u.hasPhoto()?removeCamGal:camGal;
			AlertDialog.Builder builder = getDialogBuilder();
			if (builder != null) {
				builder.setTitle(title);
				final UserSettingsFragment fragment = this;
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {

						if (items[item] == camera) {

							try {
								Intent takePicture = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE);

								// The photo is written into a temp file in the external cache
								// directory through the "output" extra. mLocalMediaFile remembers
								// that file for handleActivityResult; if the file cannot be
								// created nothing is launched and the dialog is dismissed.
								takePicture.putExtra("outputX", 480);
								takePicture.putExtra("outputY", 640);
								takePicture.putExtra("scale", true);
								takePicture.putExtra("scaleUpIfNeeded", true);

								mLocalMediaFile = File
										.createTempFile(
												"camera_",
												".jpg",
												getActivity().getApplicationContext()
														.getExternalCacheDir());
								takePicture.putExtra("output",
										Uri.fromFile(mLocalMediaFile));
								startActivityForResult(takePicture,
										PICK_PHOTO_FROM_CAMERA);

							} catch (IOException e) {
								Log.e(TAG, "error creating temporary file:",
										e);
							}
							dialog.dismiss();
						} else if (items[item] == gallery) {
							// starting gallery
							try {
								// The target file is created before the picker starts.
								// "return-data" asks for a bitmap in the result extras, which
								// handleActivityResult prefers over the returned content URI. The
								// dialog is dismissed here only when startup succeeds.
								mLocalMediaFile = File
										.createTempFile(
												"camera_",
												".jpg",
												getActivity().getApplicationContext()
														.getExternalCacheDir());
								Intent pickPhoto = new Intent(
										Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
										.setType("image/*");
								pickPhoto.putExtra("outputX", 240);
								pickPhoto.putExtra("outputY", 320);
								pickPhoto.putExtra("scale", true);
								pickPhoto.putExtra("scaleUpIfNeeded", true);
								pickPhoto.putExtra("setWallpaper", false);
								pickPhoto.putExtra("return-data", true);
								// set the required file URI to write to
								pickPhoto.putExtra("output", Uri.fromFile(mLocalMediaFile));
								pickPhoto.putExtra("outputFormat",
										Bitmap.CompressFormat.JPEG.toString());

								startActivityForResult(pickPhoto, PICK_PHOTO_FROM_GALLERY);
								dialog.dismiss();
							} catch (IOException e) {
								Log.e(TAG, "error creating temporary file:",
										e);
							}
						}else if(items[item]==remove){
							// removing the photo: update the profile with an empty photo
							UpdateUserProfileTask task = new UpdateUserProfileTask( getActivity().getApplicationContext(), mService,fragment );
							task.setPhoto("");
							task.start();
						}
					}
				});
				builder.create();
				builder.show();
			}
		}
	}

	/**
	 * updateUserPhoto runs right away in both branches, before any upload, so it shows the photo
	 * currently stored for the user.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);
		// checking if the service has not null after coming back with activity result
		if(mService==null){
			delayActivityResultHandle(requestCode, resultCode, dataIntent);
		}else{
			handleActivityResult(requestCode, resultCode, dataIntent);
		}
		updateUserPhoto();
	}

	private File mLocalMediaFile;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stores the temp photo path, or null, under the key onCreate reads back.
		outState.putString("mLocalMediaFile", mLocalMediaFile == null ? null : mLocalMediaFile.getAbsolutePath());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Lets other code upload a file it already has. The empty Intent with RESULT_OK passes the
	 * dataIntent and result checks in handleActivityResult.
	 */
	public void setUserImageToUpload(File file) {
		mLocalMediaFile = file;
		onActivityResult(SET_PHOTO_FROM_LOCALMEDIAFILE, Activity.RESULT_OK, new Intent());
	}

	// handles the result later, while the service is not bound yet
	private void delayActivityResultHandle(final int requestCode,final int resultCode,final Intent dataIntent){

		final int reqCode = requestCode ;
		final int resCode = resultCode;
		final Intent rData = dataIntent;
		new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity()!=null && getActivity().getApplication()!=null){
					handleActivityResult( reqCode, resCode, rData);
				}
			}
		}, 500);
	}

	/**
	 * emptyCamera is true only for a camera result that has no OK data and no non-empty temp file.
	 * Camera RESULT_OK with a null intent and a 200 KB file gives false && ... → emptyCamera
	 * false, and the request-code clause lets the upload go on. Gallery and local-file results
	 * need a non-null intent with RESULT_OK.
	 */
	private void handleActivityResult(int requestCode, int resultCode, Intent dataIntent){
		boolean emptyCamera = false;
		if(requestCode == PICK_PHOTO_FROM_CAMERA){
			emptyCamera = dataIntent == null || resultCode != Activity.RESULT_OK;
			emptyCamera &= mLocalMediaFile == null || mLocalMediaFile.length() <= 0;
		}
		if(!emptyCamera && (dataIntent != null && resultCode == Activity.RESULT_OK || requestCode == PICK_PHOTO_FROM_CAMERA)) {
			Bundle extras = dataIntent != null ? dataIntent
					.getExtras() : null;
			switch (requestCode) {
				case PICK_PHOTO_FROM_GALLERY:

					try {
						Bitmap bmp = null;

						if (extras != null && extras.getParcelable("data") != null) {
							bmp = (Bitmap) extras.getParcelable("data");
						} else if (dataIntent.getData() != null) {
							String uri = dataIntent.getDataString();

							if (uri.startsWith("content://") || uri.startsWith("media://")) {
								bmp = ImageUtils.decodeBitmapFromContentResolver(getActivity(), dataIntent.getData());
							}
						}

						if (bmp != null) {
							if (mLocalMediaFile == null) {
								mLocalMediaFile = File.createTempFile("camera_", ".jpg", getActivity().getApplicationContext().getExternalCacheDir());
							}
							// The bitmap is compressed as JPEG at quality 100 into the temp file,
							// and finally closes the stream even if compress throws.
							FileOutputStream fos = new FileOutputStream(mLocalMediaFile.getAbsolutePath());
							try {
								bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
							} finally {
								fos.close();
							}
						}
						// Runs whether or not a bitmap was obtained, with whatever mLocalMediaFile
						// holds. Any exception in this case is logged and skips the upload.
						uploadUserImage(mLocalMediaFile);

					} catch (Exception e) {
						Log.e(TAG, "Error picking from gallery", e);
					}
					break;
				case PICK_PHOTO_FROM_CAMERA:
				case SET_PHOTO_FROM_LOCALMEDIAFILE:
					uploadUserImage(mLocalMediaFile);
					break;
			}
		}
	}

	private void uploadUserImage(File file) {

		/*
		 * dummy users keep the photo locally, others upload it
		 * to the server with an async task
		 */
		if(getUser().isDummy()) {
			File finalFile = Config.getPhotoGalleryPath();
			FileUtils.copy(file, finalFile);
			getUser().setPhoto("file://" + finalFile.getAbsolutePath());
			getUser().save(true);
			updateUserPhoto();
		} else {
			new UploadUserImageTask(getActivity().getApplicationContext(), mService, getProgressDialog(), this).start(file);
		}
	}

	/**
	 * Created once from myInstance's activity. updateUser shows it, UploadUserImageTask receives
	 * it, and onSuccess and onFailure dismiss it.
	 */
	public ProgressDialog getProgressDialog(){
		if(mProgressDialog==null){
			mProgressDialog = new ProgressDialog(myInstance.getActivity());
			mProgressDialog.setMessage(getResources().getString(R.string.updating_profile));
		}
		return mProgressDialog;
	}
	
	 /**
	  * Sets the flag before hiding so the layout listener state matches, then moves focus to the
	  * root layout so the name field is no longer focused.
	  */
	 private void hideSoftKeyboard(){
		 setKeyboardHidden(true);
		 KeyboardUtils.hideSoftKeyboard(getUsernameEditText());
		 getActivityRoot().requestFocus();
	 }
	 
	 private void setKeyboardHidden(boolean value){
		 mKeyboardHidden = value;
	 }
	 private boolean getKeyboardHidden(){
		 return mKeyboardHidden;
	 }
	 private RelativeLayout getActivityRoot(){
		 if(mActivityRoot == null) {
			 mActivityRoot = (RelativeLayout) getView().findViewById(R.id.usersettings_layout);
		 }
		 return mActivityRoot;
	 }
	
	/**
	 * Returns null only when no builder is cached yet and the fragment has no activity; callers
	 * then skip showing the dialog.
	 */
	private AlertDialog.Builder getDialogBuilder() {
		if(mBuilder == null) {
			Context context = getActivity();
			if (context == null) {
				return null;
			}
			ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.C9IMDialog);
			mBuilder = new AlertDialog.Builder(ctw);
		}
		return mBuilder;
	}
	/**
	 * The label updates at once, before any save. Only "male" or "female" is stored, which the
	 * display code maps back to labels, and no progress dialog is shown for this change.
	 */
	private void updateGender(String genderToShow, GenderType genderType) {
			getUserGenderTextView().setText(genderToShow);
			String userGender = (genderType == GenderType.MALE) ? "male" : "female";
			getUser().setGender(userGender);
			if(getUser().isDummy()){
				getUser().save(true);				
			} else {
				UpdateUserProfileTask task = new UpdateUserProfileTask(getActivity().getApplicationContext(), mService, this);
				task.setGender(userGender);
				task.start();
			}
	}

	/**
	 * Example: mCalendar on 14 February 1990 shows "14/2/1990". The stored Date keeps whatever
	 * time of day mCalendar already held.
	 */
	private void updateDate() {
		mUserbirthdateTextView.setText(mCalendar.get(Calendar.DAY_OF_MONTH) + "/" + (mCalendar.get(Calendar.MONTH) + 1) + "/"
				+ mCalendar.get(Calendar.YEAR));
		java.util.Date birth = new Date(mCalendar.getTimeInMillis());
		getUser().setBirthDate(birth);
		if(getUser().isDummy()) {
			getUser().save(true);
		}
		else {
			UpdateUserProfileTask task = new UpdateUserProfileTask(getActivity().getApplicationContext(), mService, this);
			task.setBirthdate(birth);
			task.start();
		}
	}
	
	
	/**
	 * The field is first reset to the stored name, left empty for a dummy user named "ME". The new
	 * name goes to setUsername and is saved locally, or sent with the progress dialog shown for
	 * non-dummy users.
	 */
	private void updateUser(String name) {
		String name1 = getUser().getName() != null ? getUser().getName() : "";
		getUsernameEditText().setText((name1.equalsIgnoreCase("ME") && getUser().isDummy())?"":name1);
		getUsernameEditText().setTypeface(FontUtils.getTypefaceJochamRegular());
		getUser().setUsername(name);
		if(getUser().isDummy()){
			getUser().save(true);			
		} else {
			getProgressDialog().show();
			UpdateUserProfileTask task = new UpdateUserProfileTask(getActivity().getApplicationContext(), mService, this);
			task.setUsername(name);
			task.start();
		}
	}

	/**
	 * Skipped while the fragment is not added. Otherwise it refreshes the name, birth date, gender
	 * and photo from the re-read User, with the same formatting as onActivityCreated.
	 */
	private void userHasBeenUpdated() {
		if(isAdded()) {
			final User user = getUser();
			String name1 = user.getName() != null ? getUser()
					.getName() : "";
			getUsernameEditText().setText((name1.equalsIgnoreCase("ME") && getUser().isDummy())?"":name1);
			getUsernameEditText().setTypeface(FontUtils.getTypefaceJochamRegular());
			if (user.getBirthDate() != null) {
				Calendar calendar = new GregorianCalendar();
				calendar.setTime(getUser().getBirthDate());

				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int month = calendar.get(Calendar.MONTH) + 1;
				int year = calendar.get(Calendar.YEAR);

				mCalendar.setTime(getUser().getBirthDate());
				getUserbirthdateTextview().setText(day + "/" + month + "/" + year);
				getUserbirthdateTextViewLabel().setTextColor(Color.parseColor("#00ffff"));
			} else {
				getUserbirthdateTextview().setText("");
				getUserbirthdateTextViewLabel().setTextColor(Color.parseColor("#939393"));

			}

			String userGender = user.getGender();

			if (userGender != null && !userGender.equalsIgnoreCase("")) {
				if (userGender.equalsIgnoreCase("male")) {
					userGender = getString(R.string.me_gender_male);
				} else {
					userGender = getString(R.string.me_gender_female);
				}
				getUserGenderTextView().setText(userGender);
				getUserGenderTextViewLabel().setTextColor(Color.parseColor("#00ffff"));
			} else {
				getUserGenderTextView().setText("");
				getUserGenderTextViewLabel().setTextColor(Color.parseColor("#939393"));
			}

			updateUserPhoto();
		}
	}

	/**
	 * Clears the cached User so updateUserPhoto reads the updated row instead of the stale object.
	 */
	@Override
	public void onSuccess() {
		getProgressDialog().dismiss();
		mUser = null;
		updateUserPhoto();
	}
	
	@Override
	public void onFailure() {
		getProgressDialog().dismiss();
		Toast.makeText(
				getActivity().getApplicationContext(),
				R.string.we_cannot_update_your_profile_right_now,
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * A missing user is only logged; the photo view keeps its current image.
	 */
	private void updateUserPhoto() {
		if(getUser() == null) {
			Log.e(TAG, "We still haven't session user with jid "+getJid());
		}
		else {
			loadUserImage(getUser().getPhotoURL(), getUsernamePhoto());
		}
	}

	/**
	 * Sets the name field with the same "ME" dummy rule used elsewhere and applies the typefaces
	 * of the text fields and labels.
	 */
	protected void updateUi() {
		String name1 = getUser().getName() != null ? getUser().getName() :"";
		getUsernameEditText().setText((name1.equalsIgnoreCase("ME") && getUser().isDummy())?"":name1);
		getUsernameEditText().setTypeface(FontUtils.getTypefaceJochamRegular());

		getUserbirthdateTextview().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		getUserbirthdateTextViewLabel().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		getUserGenderTextView().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		getUserGenderTextViewLabel().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		getRateUsTextView().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
		getSuggestionsTextView().setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
	}

	/**
	 * updateGender turns MALE into "male" and any other value into "female".
	 */
	private enum GenderType {
		NONE,
		MALE,
		FEMALE
	}

	
	
}
