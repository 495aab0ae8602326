/*
 * Lists the user's contacts from the user content provider, sorted by name, below two header rows:
 * an invite row that opens an SMS composer, and a row for the signed-in user. A CursorLoader feeds
 * ContactsListAdapter. A separate cursor on the account's own user row, watched by mObserver,
 * rebuilds the self header whenever that row changes, and it moves to the real JID once a dummy
 * account is replaced. Tapping a contact or the self row opens a conversation through
 * MainActivity, and a search suggestion opens ContactProfile. Pausing, hiding or destroying the
 * fragment resets the new-contact flag on every user row.
 */
package to.typing.ui.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.Log;
import to.typing.R;
import to.typing.TypingService;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.federation.Account;
import to.typing.federation.RegisterManager;
import to.typing.ui.MainActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.ui.widgets.facebook.FacebookRegisterView;
import to.typing.util.ContactsFilterQueryProvider;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class ContactsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		SearchView.OnSuggestionListener, SearchView.OnQueryTextListener,
		MenuItemCompat.OnActionExpandListener {

	private static final String TAG = ContactsFragment.class.getName();
	/**
	 * Passed to the adapter as its CursorAdapter flags argument; the value 2 equals
	 * CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER.
	 */
	public static final int AMOUNT_TO_SHOW_HEADER = 2;

	private ListView mList;
	private ViewGroup mListHeader;
	private ViewGroup mSelfHeader;
	private ContactsListAdapter mContactsListListAdapter;

	private SearchView mSearchView;
	private static final int INVITE_TO_MUC = 1;
	private MenuItem mInviteButton;
	private static final int REQUEST_CODE_INVITE_ACTIVITY = 0;

	protected TypingService mService;

	/* Image Utils */
	private DisplayImageOptions mDisplayOptions;
	private ImageLoader mImageLoader;

	/**
	 * JID of the row that mUserCursor watches; it starts as the account JID in onCreate and is
	 * changed only by setupSelfUserView.
	 */
	private String mCursorJid = null;

	ServiceConnection mServConn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mService = ((TypingService.LocalBinder) service).getService();
		}
	};
	/**
	 * Held open so that mObserver hears about changes to the self user row; its data is never read
	 * here, and it is closed in onDestroy or when setupSelfUserView replaces it.
	 */
	private Cursor mUserCursor = null;

	/**
	 * Observe the user table for self user changes
	 */
	ContentObserver mObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			// Rebuilds the whole self header on each change. The Handler is created on the thread
			// that constructs the fragment, so the callback runs there.
			setupSelfUserView();
			super.onChange(selfChange);

		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mContactsListListAdapter = new ContactsListAdapter(getActivity(), null,
				AMOUNT_TO_SHOW_HEADER);

		// Loader id 0 with this fragment as callbacks; the finished cursor arrives in
		// onLoadFinished.
		getLoaderManager().initLoader(0, null, this);

		mImageLoader = ImageLoader.getInstance();
		mDisplayOptions = ImageUtils.getUserInitialsImageDisplayOptions();

		getActivity().bindService(
				new Intent(getActivity(), TypingService.class), mServConn,
				Context.BIND_AUTO_CREATE);
		mCursorJid = RegisterManager.getInstance().getAccount().getJid();

		// Watches only the row whose jid equals the account JID at creation time.
		mUserCursor = getActivity().getContentResolver().query(
				UserContract.CONTENT_URI, new String[] { "*" },
				"jid = ?", new String[] { mCursorJid }, null);
		mUserCursor.registerContentObserver(mObserver);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Obtain a header for the list view
		LayoutInflater inflater = getLayoutInflater(savedInstanceState);
		mListHeader = (ViewGroup) inflater.inflate(
				R.layout.invite_list_header, mList, false);
		mSelfHeader = (ViewGroup) inflater.inflate(
				R.layout.contacts_fragment_row, mList, false);

		mList = (ListView) getView().findViewById(R.id.contacts_fragment_list);

		// Apply custom fonts
		C9IMTextView startConversation = (C9IMTextView) mListHeader
				.findViewById(R.id.startTalkingcreateGroupText);
		startConversation.setTypeface(FontUtils.getTypefaceJochamRegular());

		// Add the header to the list view
		mList.addHeaderView(mListHeader, null, true);
		// Header order sets list positions: the invite row is position 0, which onItemClick relies
		// on, and the self row is position 1.
		mList.addHeaderView(mSelfHeader, null, true);

		// The self header is filled before the adapter is set, so the list shows it with its first
		// layout.
		setupSelfUserView();

		// Set the list adapter
		mList.setAdapter(mContactsListListAdapter);

		// Listen to any clicks of the list so we can open a conversation
		mList.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mContactsFragmentView = inflater.inflate(
				R.layout.contacts_fragment, container, false);

		FacebookRegisterView fbRegisterView = (FacebookRegisterView) mContactsFragmentView
				.findViewById(R.id.fb_connect);

		fbRegisterView.setActivity(getActivity());
		fbRegisterView.setUseSmallButton(true);

		// The Facebook connect view is shown only for a dummy account, and the listener hides it
		// once registration finishes.
		fbRegisterView
				.setVisibility(RegisterManager.getInstance().getAccount()
						.isDummy() ? View.VISIBLE : View.GONE);

		fbRegisterView
				.setListener(new FacebookRegisterView.FacebookRegisterViewListener() {

					@Override
					public void facebookRegisterViewFinishedRegister() {
						fbRegisterView.setVisibility(View.GONE);

					}
				});

		return mContactsFragmentView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clears the "new" badges each time the user leaves the list.
		cleanNewContacts();
	}

	@Override
	public void onDestroy() {
		// Unbinding and flag clearing come before the cursor is released, so no observer callback
		// rebuilds the header after the cursor is closed.
		getActivity().unbindService(mServConn);
		cleanNewContacts();
		if (mUserCursor != null) {
			mUserCursor.unregisterContentObserver(mObserver);
			mUserCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_INVITE_ACTIVITY:

				break;
			}
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.contacts_fragment, menu);
		MenuItem search = menu.findItem(R.id.action_search);
		MenuItemCompat.setOnActionExpandListener(search, this);
		mSearchView = (SearchView) MenuItemCompat.getActionView(search);
		ContactsSearchProvider suggestions = new ContactsSearchProvider(getActivity(), null);
		suggestions.setFilterQueryProvider(new ContactsFilterQueryProvider(getActivity(), true, null, null));
		mSearchView.setSuggestionsAdapter(suggestions);
		mSearchView.setOnSuggestionListener(this);
		mSearchView.setOnQueryTextListener(this);
	}

	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onQueryTextSubmit(String query) {

		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		Cursor c = mSearchView.getSuggestionsAdapter().getCursor();
		String jid = null;
		try {
			// A bad position or a missing "jid" column throws inside the try; the error is logged,
			// no screen opens, and the click is still reported as handled.
			c.moveToPosition(position);
			jid = c.getString(c.getColumnIndex("jid"));

			Intent intent = new Intent(getActivity(), ContactProfile.class);
			intent.putExtra(ContactProfile.EXTRA_JID, jid);
			getActivity().startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "onSugestionClick error:" + e);
		}
		// The suggestions cursor belongs to the suggestions adapter and stays open. Returning true
		// marks the click as handled.
		return true;
	}

	/**
	 * Cursor loader callback
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// Get the list of contacts
		CursorLoader loader = new CursorLoader(getActivity(),
				UserContract.CONTENT_URI, new String[] {
						"realname||username AS columnC", "*" }, "contact=?",
				new String[] { "1" }, "lower(columnC) ASC");
		// The loader above keeps only rows with contact=1 and sorts by realname and username
		// joined, in lower case. For example, "Ann" with "ann1" sorts as "annann1". In SQLite, ||
		// yields NULL when either part is NULL, and NULLs sort first in ascending order.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// swapCursor does not close the old cursor; the loader owns the cursors it delivers and
		// closes them.
		mContactsListListAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the adapter's reference so it never reads a cursor the loader is about to close.
		mContactsListListAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

		// List positions include the header views. Position 0 is the invite row; any other
		// position is read as the adapter row there, and the code relies on that row being a
		// CursorWrapper whose wrapped cursor User.loadFromCursor can read.
		int headers = mList.getHeaderViewsCount();
		if (position == 0 && headers > 0) {
			startInviteActivity();
		} else {
			User user = User.loadFromCursor(((CursorWrapper) adapter
					.getItemAtPosition(position)).getWrappedCursor());
			if (user != null) {
				MainActivity mActivity = ((MainActivity) getActivity());
				mActivity.activateComposerPagerWithJid(user.getJid());
			}
		}
	}

	/**
	 * Update all the contacts to not be new anymore
	 */
	public void cleanNewContacts() {
		Activity activity = this.getActivity();
		if (activity != null) {
			ContentValues values = new ContentValues();
			// A null selection updates every row in the user table. A failure is only logged,
			// because this runs from onPause and onDestroy while the screen is going away.
			values.put("new_contact", 0);
			try {
				activity.getContentResolver().update(UserContract.CONTENT_URI,
						values, null, null);
			} catch (Exception e) {
				Log.e(TAG, "Error setting is new contact to 0", e);
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Does the same reset as cleanNewContacts, but only when the fragment becomes hidden, and
		// without the try/catch.
		if (hidden) {
			Activity activity = this.getActivity();
			if (activity != null) {
				ContentValues values = new ContentValues();
				values.put("new_contact", 0);
				activity.getContentResolver().update(UserContract.CONTENT_URI,
						values, null, null);
			}
		}
	}

	public void startInviteActivity() {
		String sms = "";
		// Non-dummy accounts prefix the message with their own username and a space; for example,
		// "kim" yields "kim " followed by the invite text.
		if (!RegisterManager.getInstance().getAccount().isDummy()) {
			sms = User
					.findByJid(
							RegisterManager.getInstance().getAccount().getJid())
					.getUsername() + " ";
		}
		sms = (sms == null ? "" : sms);
		sms = sms.concat(getResources().getString(R.string.invite_message));

		Intent smsInt = new Intent(android.content.Intent.ACTION_VIEW);
		smsInt.setType("vnd.android-dir/mms-sms");
		// The join link goes on its own line after the invite message.
		smsInt.putExtra("sms_body", sms + "\n" + "www.chatapp.example/join");
		startActivity(smsInt);
	}

	// Fill the header row that shows the current user
	public void setupSelfUserView() {
		String dbAccountJid = RegisterManager.getInstance().getAccount()
				.getJid();
		// The watched cursor is replaced only when the dummy account has been swapped for a real
		// one, meaning the old JID was dummy and the current one isn't. Any other change of JID
		// keeps the old cursor.
		if (!dbAccountJid.equals(mCursorJid)
				&& Account.isDummy(mCursorJid)
				&& !Account.isDummy(dbAccountJid)) {
			if (mUserCursor != null) {
				mUserCursor.unregisterContentObserver(mObserver);
				mUserCursor.close();
			}

			mCursorJid = dbAccountJid;

			mUserCursor = getActivity().getContentResolver().query(
					UserContract.CONTENT_URI, new String[] { "*" },
					"jid = ?", new String[] { mCursorJid },
					null);
			mUserCursor.registerContentObserver(mObserver);
		}

		// If no user row exists yet, the header stays unfilled and gets no click listener; the
		// next change notification tries again.
		User user = User.findByJid(dbAccountJid);
		if (user == null) {
			return;
		}

		ContactViewHolder holder = new ContactViewHolder();
		RelativeLayout mainLayoutContacts = (RelativeLayout) mSelfHeader
				.findViewById(R.id.contact_list_row_mainlayout);
		// Fixes the header row height at 80dp, converted to pixels for this device.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, (int) (Utils.convertDpToPixel(80,
						getActivity())));
		mainLayoutContacts.setLayoutParams(params);
		holder.listRow = mSelfHeader.findViewById(R.id.contact_list_row_background);
		holder.usernameTextView = (TextView) mSelfHeader
				.findViewById(R.id.username);
		holder.userPhotoBackgroundImageView = ((RoundedImageView) mSelfHeader
				.findViewById(R.id.user_photo_background));
		holder.userPhotoBackgroundImageView.mutateBackground(true);
		holder.userPhotoBackgroundImageView
				.setCornerRadius(Utils.convertDpToPixel(98, getActivity()));
		holder.newTextView = (TextView) mSelfHeader
				.findViewById(R.id.new_contact);
		holder.userPhotoImageView = (ImageView) mSelfHeader
				.findViewById(R.id.user_photo);
		holder.imageViewBlock = mSelfHeader
				.findViewById(R.id.user_photo_block);
		holder.userInitialsView = (TextView) mSelfHeader
				.findViewById(R.id.user_initials);

		holder.userInitialsView
				.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
		holder.userPhotoImageView.setTag(holder.userInitialsView);

		// Set the user's name
		holder.usernameTextView.setText(user.getName());

		// Check the new contact indicator...
		// No longer a new contact? Set text view invisible
		if (user.isNewContact() == true) {
			holder.newTextView.setVisibility(View.VISIBLE);
		} else {
			holder.newTextView.setVisibility(View.INVISIBLE);
		}

		// The self row always uses this single color, while list rows alternate between two colors
		// by position.
		int color = Color.parseColor("#ff237e");

		holder.userPhotoBackgroundImageView.setBackgroundColor(color);
		holder.userInitialsView.setTextColor(color);
		holder.userInitialsView.setTag(user);

		String photoUrl = user.getPhotoURL();

		if (photoUrl != null && photoUrl.startsWith("content://")) {
			mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
			Bitmap bContact = ExtraContactsLoader.getContactBitmapFromURI(
					getActivity(), Uri.parse(photoUrl));

			if (bContact != null) {
				holder.userPhotoImageView.setImageBitmap(bContact);
				holder.userInitialsView.setText(null);
			} else {
				holder.userPhotoImageView
						.setImageResource(R.drawable.black_pixel);
				holder.userInitialsView.setText(user.getInitials());
			}
		} else {
			mImageLoader.displayImage(photoUrl, holder.userPhotoImageView,
					mDisplayOptions,
					ImageUtils.getUserInitialsImageLoadingListener());
		}

		// The self row never shows the blocked marker.
		holder.imageViewBlock.setVisibility(View.INVISIBLE);

		// Each rebuild sets a new listener, which replaces the previous one.
		mSelfHeader.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startChatWithSelf();
			}
		});

	}

	public void startChatWithSelf() {

		String dbAccountJid = RegisterManager.getInstance().getAccount()
				.getJid();
		// Reads the account JID at click time instead of using mCursorJid, so the tap follows the
		// current account.
		User user = User.findByJid(dbAccountJid);
		if (user != null) {
			// start conversation
			MainActivity mActivity = ((MainActivity) getActivity());
			mActivity.activateComposerPagerWithJid(user.getJid());
		}

	}

	private class ContactsListAdapter extends CursorAdapter {

		/**
		 * Captured once, when the adapter is created, and used by bindView for the blocked check.
		 */
		private UserManager userManager = UserManager.getInstance();

		public ContactsListAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public void bindView(View view, Context arg1, Cursor cursor) {

			try {

				// Any exception while binding is logged and swallowed, so the recycled row keeps
				// whatever it showed before.
				User user = User.loadFromCursor(cursor);
				ContactViewHolder holder = (ContactViewHolder) view.getTag();

				holder.userInitialsView.setTag(user);

				// Set the user's name
				holder.usernameTextView.setText(user.getName());

				// Check the new contact indicator...
				// No longer a new contact? Set text view invisible
				if (user.isNewContact() == true) {
					holder.newTextView.setVisibility(View.VISIBLE);
				} else {
					holder.newTextView.setVisibility(View.INVISIBLE);
				}
				// Set color depending on index

				int color;
				// The color alternates by cursor position: position 3 gives 3 % 2 == 1, so isRight
				// is set; positions 0, 2, 4 and so on get the other color.
				int position = cursor.getPosition();
				boolean isRight = position % 2 == 1;
				if (isRight) {
					color = Color.parseColor("#ff237e");
				} else {
					color = Color.parseColor("#00ffff");
				}

				holder.userPhotoBackgroundImageView.setBackgroundColor(color);

				holder.userInitialsView.setTextColor(color);

				String photoUrl = user.getPhotoURL();

				if (photoUrl != null && photoUrl.startsWith("content://")) {
					mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
					Bitmap bContact = ExtraContactsLoader
							.getContactBitmapFromURI(mContext,
									Uri.parse(photoUrl));

					if (bContact != null) {
						holder.userPhotoImageView.setImageBitmap(bContact);
						holder.userInitialsView.setText(null);
					} else {
						holder.userPhotoImageView
								.setImageResource(R.drawable.black_pixel);
						holder.userInitialsView.setText(user.getInitials());
					}
				} else {
					mImageLoader
							.displayImage(
									photoUrl,
									holder.userPhotoImageView,
									mDisplayOptions,
									ImageUtils
											.getUserInitialsImageLoadingListener());
				}

				// The blocked marker is set on every bind, because recycled rows may carry the
				// previous user's state.
				if (userManager.isUserWithJidBlocked(user.getJid())) {
					holder.imageViewBlock.setVisibility(View.VISIBLE);
				} else {
					holder.imageViewBlock.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				Log.e(TAG, "exception caught: " + e.toString(), e);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflate the view
			View view = LayoutInflater.from(context).inflate(
					R.layout.contacts_fragment_row, parent, false);

			// Create the view holder and store all child views
			ContactViewHolder holder = new ContactViewHolder();
			// Child views are looked up once per inflated row and kept in the row's tag, so
			// bindView does no findViewById on recycled rows.
			holder.listRow = view.findViewById(R.id.contact_list_row_background);
			holder.usernameTextView = (TextView) view
					.findViewById(R.id.username);
			holder.userPhotoBackgroundImageView = ((RoundedImageView) view
					.findViewById(R.id.user_photo_background));
			holder.userPhotoBackgroundImageView.mutateBackground(true);
			holder.userPhotoBackgroundImageView
					.setCornerRadius(Utils.convertDpToPixel(98, mContext));
			holder.newTextView = (TextView) view
					.findViewById(R.id.new_contact);
			holder.userPhotoImageView = (ImageView) view
					.findViewById(R.id.user_photo);
			holder.imageViewBlock = view
					.findViewById(R.id.user_photo_block);
			holder.userInitialsView = (TextView) view
					.findViewById(R.id.user_initials);

			holder.userInitialsView
					.setTypeface(FontUtils.getTypefaceRobotoCondensedLight());
			holder.usernameTextView
					.setTypeface(FontUtils.getTypefaceRobotoCondensedRegular());
			// Links the photo view to its initials view through the view tag, the same way
			// setupSelfUserView does for the self header.
			holder.userPhotoImageView.setTag(holder.userInitialsView);

			// Associate the holder with the view
			view.setTag(holder);
			return view;
		}
	}

	/**
	 * The view holder from the listview
	 * 
	 */
	public class ContactViewHolder {
		/**
		 * Row views filled by newView or setupSelfUserView; bindView only reads them.
		 */
		public View listRow;
		public TextView usernameTextView;
		public RoundedImageView userPhotoBackgroundImageView;
		public TextView newTextView;
		public ImageView userPhotoImageView;
		public View imageViewBlock;
		public TextView userInitialsView;
	}

}
