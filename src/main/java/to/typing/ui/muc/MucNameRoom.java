/*
 * Lets the user name a new group chat for a set of members passed in the launch intent, then
 * creates it through a bound service. The typing users among those members are shown in a list
 * that a cursor loader fills, and their jids become the room's members. The Add menu item is
 * enabled only while the name field has text. It hands the members and the name to a background
 * task, which needs the service bound in onResume and an authenticated connection. On success the
 * activity finishes, either with its result set or, when messages to forward were passed in, after
 * starting MainActivity with the new room jid.
 */
package to.typing.ui.muc;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.chat.Chat;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.core.widgets.Cloud9Message;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.ImageUtils;
import to.typing.util.KeyboardUtils;
import to.typing.util.Utils;

public class MucNameRoom extends C9IMFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private static final String TAG = MucNameRoom.class.getSimpleName();
	private EditText mRoomName;
	private AddPeopleAdapter mListAdapter;
	private MucNameRoom myInstance;
	/**
	 * Jids of typing users only; they filter the list query and become the room's members.
	 */
	private ArrayList<String> mJidsToInvite;
	/**
	 * Filled in onCreate and replaced by an empty list in onResume whenever it holds anything.
	 */
	private ArrayList<User> mUsersToInvite;
	private ListView mList;
	private MenuItem mAddButton;
	/**
	 * When this is null, onCreate reads the multiple-message extra into mMessageArrayToSend
	 * instead.
	 */
	private Cloud9Message mMessageToSend;
	/**
	 * These keys name extras in the launch intent, the result intent and the intent sent to
	 * MainActivity alike.
	 */
	public final static String EXTRA_MESSAGE_TO_SEND = "message_to_send";
	public static final String EXTRA_MEMBERS_JID = "members_jid";
	public static final String EXTRA_ROOM_NAME = "room_name";
	public static final String EXTRA_ROOM_JID = "room_jid";
	public static final String EXTRA_TO_SEND_MULTIPLE_MESSAGE = "multiple_message_to_send";
	private ArrayList<Parcelable> mMessageArrayToSend;
	/**
	 * Set from bindService's return value and by the connection callbacks; onPause reads it to
	 * decide whether to unbind.
	 */
	protected boolean mBinded;
	/**
	 * Null until onServiceConnected runs, so CreateMucTask fails if Add is pressed before the bind
	 * completes.
	 */
	protected TypingService mService;

	public MucNameRoom() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myInstance = this;
		setContentView(R.layout.activity_muc_add_room_name);
		getWindow().setBackgroundDrawableResource(R.color.white_filler);
		getWindow().setBackgroundDrawableResource(R.color.white_filler);

		Bundle bundle = getIntent().getExtras();

		mJidsToInvite = new ArrayList<String>();
		mUsersToInvite = new ArrayList<User>();
		ArrayList<String> inputJids = new ArrayList<String>();
		// get all users whose jid's we want to paste in to this activity
		if (bundle != null) {
			// Stays null when the extra is absent, which sends onAddPressed to the plain result
			// path.
			mMessageToSend = (Cloud9Message) bundle.get(EXTRA_MESSAGE_TO_SEND);
			if (mMessageToSend == null) {
				mMessageArrayToSend = bundle.getParcelableArrayList(EXTRA_TO_SEND_MULTIPLE_MESSAGE);
			}
			if (bundle.containsKey(EXTRA_MEMBERS_JID)) {
				inputJids = bundle.getStringArrayList(EXTRA_MEMBERS_JID);
			}
		}

		// Typing users become invitees and appear in the list; all other users go to
		// mUsersToInvite. Without the members extra this loop runs over an empty list. A jid with
		// no user, as the picker's status row ("story@local"), is no member.
		for (User user : User.findAllByJid(inputJids)) {
			if (user.isTypingUser()) {
				mJidsToInvite.add(user.getJid());
			} else {
				mUsersToInvite.add(user);
			}
		}

		mListAdapter = new AddPeopleAdapter(this, null, true);
		mList = (ListView) findViewById(R.id.muc_add_list_view);
		mList.setAdapter(mListAdapter);

		mRoomName = (EditText) findViewById(R.id.display_name_edit_text);
		mRoomName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The size follows the current text length: 15 while text remains, 14 when empty.
				if (s.length() > 0)
					mRoomName.setTextSize(15);
				else
					mRoomName.setTextSize(14);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The menu may not exist yet when text changes, so the enable state is applied
				// later in onCreateOptionsMenu.
				if (mAddButton == null)
					return;
				if (s.length() > 0)
					mAddButton.setEnabled(true);
				else
					mAddButton.setEnabled(false);
			}
		});

		// prepare the loader either to re-connect with an existing one,
		// or start a new one.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent intent = new Intent(this, TypingService.class);
		mBinded = bindService(intent, mServiceConn, C9IMFragmentActivity.BIND_AUTO_CREATE);

		if (mUsersToInvite.size() > 0) {
			mUsersToInvite = new ArrayList<User>();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The service is unbound only when the bind in onResume succeeded, as recorded in
		// mBinded.
		if (mBinded)
			unbindService(mServiceConn);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		// Reading the current length keeps the item's state right even if text was entered before
		// the menu was built.
		mAddButton = menu.add(R.string.muc_add_people_add).setEnabled(mRoomName.length() > 0);
		mAddButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == mAddButton) {
			onAddPressed();
		}
		// Returns true for the Add item so the press counts as handled; other items go to the
		// superclass.
		return item == mAddButton || super.onOptionsItemSelected(item);
	}

	private void onAddPressed() {
		KeyboardUtils.hideSoftKeyboard(mRoomName);
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		returnIntent.putStringArrayListExtra(EXTRA_MEMBERS_JID, mJidsToInvite);
		returnIntent.putExtra(EXTRA_ROOM_NAME, mRoomName.getText().toString());
		// The room is created in the background; with a message to forward, MainActivity gets its
		// own intent.
		if ((mMessageToSend != null && mMessageToSend instanceof Parcelable) || (mMessageArrayToSend != null && !mMessageArrayToSend.isEmpty())) {
			Intent parentActivityIntent = new Intent(this, MainActivity.class);
			parentActivityIntent.putStringArrayListExtra(EXTRA_MEMBERS_JID, mJidsToInvite);
			parentActivityIntent.putExtra(EXTRA_ROOM_NAME, mRoomName.getText().toString());
			parentActivityIntent.putExtra(EXTRA_MESSAGE_TO_SEND, (Parcelable) mMessageToSend);
			parentActivityIntent.putParcelableArrayListExtra(EXTRA_TO_SEND_MULTIPLE_MESSAGE, mMessageArrayToSend);
			// This intent names a component, which is how onPostExecute tells it apart from the
			// result intent.
			new CreateMucTask().start(parentActivityIntent);
		} else {
			new CreateMucTask().start(returnIntent);
		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Cancelling returns no members or name to the caller.
		setResult(RESULT_CANCELED, returnIntent);
		finish();
		Utils.setLeaveAnimation(this);
	}

	// CURSORS
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		ArrayList<String> selection = new ArrayList<String>();
		ArrayList<String> selectionArgs = new ArrayList<String>();

		// Only typing users are listed, and only those among the invited jids when any exist.
		selection.add("is_typing_user=?");
		selectionArgs.add("1");
		if (mJidsToInvite != null && mJidsToInvite.size() > 0) {
			// bind each jid as an argument instead of quoting it into the query
			ArrayList<String> placeholders = new ArrayList<String>();
			for (String jid : mJidsToInvite) {
				placeholders.add("?");
				selectionArgs.add(jid);
			}
			// With jids a and b the selection reads "is_typing_user=? AND jid IN (?, ?) " and the
			// args are ["1", "a", "b"]; with no jids every typing user is listed.
			selection.add("jid IN (" + TextUtils.join(", ", placeholders) + ") ");
		}

		String[] finalArgs = new String[selectionArgs.size()];
		selectionArgs.toArray(finalArgs);

		CursorLoader loader = new CursorLoader(this, UserContract.CONTENT_URI, null, TextUtils.join(" AND ", selection), finalArgs, null);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter's swapCursor does not close the old cursor; the loader manages its cursors.
		mListAdapter.swapCursor(data);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mListAdapter.swapCursor(null);
	}

	// CONTACTS ADAPTER
	private class AddPeopleAdapter extends CursorAdapter {
		/**
		 * Built in the constructor and reused for every row, together with the placeholder
		 * drawable and the options.
		 */
		private ImageLoader mImageLoader = null;
		private DisplayImageOptions mDisplayImageOptions = null;
		private Drawable drawableNoPhoto;
		private UserManager userManager;

		public AddPeopleAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			mImageLoader = ImageLoader.getInstance();
			drawableNoPhoto = Utils.getDrawableFromTheme(context, R.attr.theme_DrawableContactsNoPhoto);
			mDisplayImageOptions = ImageUtils.getMinimalImageDisplayOptions();
			userManager = UserManager.getInstance();

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Each row is rebuilt as a User, so blocking and the photo are looked up by that
			// user's jid.
			User user = User.loadFromCursor(cursor);
			ViewHolder holder = (ViewHolder) view.getTag();
			if (userManager.isUserWithJidBlocked(user.getJid())) {
				holder.userBlockedImageView.setVisibility(View.VISIBLE);
			} else {
				holder.userBlockedImageView.setVisibility(View.INVISIBLE);
			}
			String name = user.getName();
			holder.usernameTextView.setText(name);

			String url = user.getPhotoURL();
			// Cancelling first stops a pending load for a recycled row from landing on a view that
			// now shows another user.
			mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
			if (url != null && url.length() > 0) {
				if (url.startsWith("content://")) {
					// Content URIs are decoded here, synchronously and on the calling thread; a
					// null result falls back to the placeholder.
					Bitmap thumb = ExtraContactsLoader.getContactBitmapFromURI(mContext, Uri.parse(url));
					if (thumb != null) {
						holder.userPhotoImageView.setImageBitmap(thumb);
					} else {
						holder.userPhotoImageView.setImageDrawable(drawableNoPhoto);
					}
				} else {
					// Any other non-empty URL is handed to the image loader, which fills the view
					// asynchronously.
					mImageLoader.displayImage(url, holder.userPhotoImageView, mDisplayImageOptions, ImageUtils.getBasicImageLoadingListener(TAG));
				}
			} else {
				holder.userPhotoImageView.setImageDrawable(drawableNoPhoto);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {

			// Each row's child views are found once and kept in the view's tag, and bindView reads
			// them from there.
			View view = LayoutInflater.from(context).inflate(R.layout.muc_name_people_row, parent, false);

			ViewHolder holder = new ViewHolder();

			holder.usernameTextView = (TextView) view.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) view.findViewById(R.id.muc_user_photo);
			holder.userBlockedImageView = (ImageView) view.findViewById(R.id.user_photo_block);

			view.setTag(holder);

			return view;
		}
	}

	private class ViewHolder {
		public TextView usernameTextView;
		public ImageView userBlockedImageView;
		public ImageView userPhotoImageView;
	}

	// ASYNCTASK
	public class CreateMucTask extends C9IMAsyncTask<Intent, Void, String> {

		private ProgressDialog mDialog;
		private Intent mIntentData = null;

		public CreateMucTask() {

			setTaskName("CreateMucTask");
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			mDialog = new ProgressDialog(MucNameRoom.this);
			// Style 0 gives a spinning indicator, not a progress bar.
			mDialog.setProgressStyle(0);
			String message = getResources().getString(R.string.creating);
			mDialog.setMessage(message);
			// The dialog cannot be dismissed by the user; only onPostExecute closes it.
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected String doInBackground() {
			String createdRoom = null;
			// The task's single parameter carries the members and the name, read as extras.
			mIntentData = getParams()[0];
			ArrayList<String> jidsToAdd = mIntentData.getStringArrayListExtra(EXTRA_MEMBERS_JID);
			String subject = mIntentData.getStringExtra(EXTRA_ROOM_NAME);
			// Each failure case only logs and leaves createdRoom null, which onPostExecute treats
			// as an error.
			if (mService == null) {
				Log.w(TAG, "failed to create muc, not binded to service yet");
			} else if (mService.getConnection() == null) {
				Log.w(TAG, "failed to create muc connection not connected to server");
			} else if (!mService.getConnection().isAuthenticated()) {
				Log.w(TAG, "failed to create muc connection not authenticated in server");
			} else {
				// The room name is passed as the subject, and the resulting room jid is returned.
				createdRoom = Chat.createMuc(MucNameRoom.this, mService.getConnection(), jidsToAdd, subject);
			}
			return createdRoom;
		}

		@Override
		protected void onPostExecute(Exception exception, String mucRoom) {
			// On failure the dialog closes but the activity stays open, so Add can be pressed
			// again.
			mDialog.dismiss();
			if (mucRoom != null) {
				// the messages to forward go on to MainActivity (below this screen), which sends them to the room
				if (mIntentData.getComponent() != null)
					startActivity(mIntentData.putExtra(EXTRA_ROOM_JID, mucRoom).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				Utils.setLeaveAnimation(MucNameRoom.this);
			} else {
				Log.e(TAG, "error creating muc");
			}
		}
	}
	private ServiceConnection mServiceConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, onPause skips unbindService.
			mBinded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBinded = true;
			// Casting the binder assumes the local binder that TypingService returns from its
			// bind.
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled; for every other key this returns false without calling the
		// superclass.
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// This matches onBackPressed, but it runs on key down, and the true return marks
				// the key as consumed.
				setResult(RESULT_CANCELED, new Intent());
				finish();
				Utils.setLeaveAnimation(this);
				ret = true;
				break;

			default:
				break;
		}
		return ret;
	}
}
