/*
 * Shows the members of a group or one-to-one chat as a photo grid and reports the outcome back to
 * the caller. onCreate reads the member JIDs and flags from the intent extras, builds an OR-joined
 * "jid=?" selection with one placeholder per JID, loads the matching User rows from the user
 * content provider, and hands them to ImageAdapter. When adding is allowed, the grid's first cell
 * opens MucAddPeople for a result, and onActivityResult passes an OK result from it straight back
 * to this activity's caller. Leaving a group returns RESULT_OK with EXTRA_LEAVE_GROUP_RESULT set,
 * while back returns RESULT_CANCELED.
 */
package to.typing.ui.muc;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import to.typing.Log;
import to.typing.R;
import to.typing.content_providers.contracts.UserContract;
import to.typing.core.user.User;
import to.typing.ui.MainActivity;
import to.typing.ui.contacts.ContactProfile;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class MucMembersActivity extends C9IMFragmentActivity {

	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_MUC_USERS = "muc_room_users";
	public static final String EXTRA_IN_MUC = "in_a_muc";
	public static final String EXTRA_IS_OWNER = "owner";
	public static final String EXTRA_IN_CHAT_WHIT = "in_chat_with";
	public static final String EXTRA_LEAVE_GROUP_RESULT = "leave_group";

	private static final String TAG = MucMembersActivity.class.getSimpleName();

	/**
	 * Request code that ties the add-people launch in getView to its handling in onActivityResult.
	 */
	private static final int INVITE_TO_MUC = 11;

	/**
	 * Cap used by isToPresentAddCell: the add cell appears only while fewer than MAX_USERS - 1
	 * members are listed.
	 */
	private static final int MAX_USERS = 15;

	private Activity mActivity = this;

	private GridView mMembersGrid;
	/**
	 * Stays null when the extras lack EXTRA_MUC_USERS, which is why getView checks it before
	 * forwarding it.
	 */
	private ArrayList<String> mMemberJids;
	/**
	 * Created empty before the extras are parsed, so the adapter always gets a list even when
	 * there are no extras.
	 */
	private ArrayList<User> mMemberUsers;
	private RelativeLayout mLeaveGroupHolder;
	private RelativeLayout mNotificationsHolder;

	private View mBottomView;

	// If is a group chat
	private boolean mIsMuc;

	// If is the owner of the group
	private boolean mIsOwner;

	// If is not a MUC we need to know who is the user in the 1v1.
	private String mInChatWith;

	/**
	 * Shared listener that only shows a coming-soon dialog; it is attached to the notifications
	 * button.
	 */
	private View.OnClickListener commingSoonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.addCommingSoonDialog(mActivity);
		}
	};

	/**
	 * Set when any member JID is temporary, and then hides the add cell for the whole screen.
	 */
	private boolean hasTemporaryUsers = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_muc_members);

		Bundle bundle = getIntent().getExtras();

		mBottomView = findViewById(R.id.bottomArea);
		mMemberUsers = new ArrayList<User>();
		if (bundle != null && bundle.containsKey(EXTRA_MUC_USERS)) {
			String title = bundle.getString(EXTRA_TITLE);
			if (title != null) {
				setTitle(title);
			}

			mMemberJids = bundle.getStringArrayList(EXTRA_MUC_USERS);

			if (bundle.containsKey(EXTRA_IN_MUC)) {
				mIsMuc = bundle.getBoolean(EXTRA_IN_MUC);
			} else {
				mIsMuc = false;
			}

			if (bundle.containsKey(EXTRA_IS_OWNER)) {
				mIsOwner = bundle.getBoolean(EXTRA_IS_OWNER);
			} else {
				// A missing owner extra defaults to true, so callers that omit it get the add
				// cell.
				mIsOwner = true;
			}

			if (mIsMuc) {
				mInChatWith = null;

				mBottomView.setVisibility(View.VISIBLE);

				// Leave Group
				View button = mBottomView.findViewById(R.id.leaveButton);

				mNotificationsHolder = (RelativeLayout) findViewById(R.id.notificationsButton);
				mNotificationsHolder.setOnClickListener(commingSoonClick);

				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flags the main activity, if one exists, before returning, so it can hide
						// its fragment for the group being left.
						MainActivity mAct = MainActivity.getInstance();
						if (mAct != null) {
							mAct.setShouldHideFragment(true);
						}

						Intent returnIntent = new Intent();
						returnIntent.putExtra(EXTRA_LEAVE_GROUP_RESULT, true);
						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});
			} else {
				mInChatWith = bundle.getString(EXTRA_IN_CHAT_WHIT);
			}

			ContentResolver cr = getContentResolver();

			// Example: three JIDs give "jid=? OR jid=? OR jid=?", which matches the three-element
			// args array so each JID binds to one placeholder.
			StringBuffer selectionString = new StringBuffer("jid=?");
			int len = mMemberJids.size();
			for (int iterator = 1; iterator < len; iterator++) {
				selectionString.append(" OR ");
				selectionString.append("jid=?");
			}

			String[] selectionArgs = new String[len];
			String[] selectionArgsArray = mMemberJids.toArray(selectionArgs);

			Cursor userCursor = cr.query(UserContract.CONTENT_URI, null,
					selectionString.toString(), selectionArgsArray, null);
			// Users come back in provider order, not necessarily the order of mMemberJids, and
			// JIDs with no stored row are simply absent from the grid.
			while (userCursor.moveToNext()) {
				mMemberUsers.add(User.loadFromCursor(userCursor));
			}
			userCursor.close();

			for (String jid : mMemberJids) {
				if (User.isTemporaryUserJid(jid)) {
					hasTemporaryUsers = true;
				}
			}
		}

		mMembersGrid = (GridView) findViewById(R.id.membersGrid);
		mMembersGrid.setAdapter(new ImageAdapter(this, mMemberUsers, mIsOwner));

	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
		super.onActivityResult(requestCode, resultCode, dataIntent);

		switch (requestCode) {
			case INVITE_TO_MUC:

				// Non-OK results from the add screen are ignored and this screen stays open.
				if (resultCode == RESULT_OK) {
					setResult(RESULT_OK, dataIntent);
					finish();
				}

				break;
		}
	}

	/**
	 * Grid adapter over the loaded users, with an optional add cell at position 0 that shifts
	 * every member one position to the right.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;

		private ArrayList<User> mThumbIds;

		private DisplayImageOptions mDisplayImageOptions;
		private ImageLoader mImageLoader;

		private boolean isOwner;

		public ImageAdapter(Context c, ArrayList<User> usersIds, boolean isOwn) {
			mThumbIds = usersIds;
			mContext = c;

			mImageLoader = ImageLoader.getInstance();

			isOwner = isOwn;

			int drawableNoPhoto = Utils.getResourceId(mContext,
					R.attr.theme_DrawableNoPhotoMucMembers);
			mDisplayImageOptions = ImageUtils.getImageDisplayOptions(drawableNoPhoto,
					drawableNoPhoto, drawableNoPhoto);

		}

		public ArrayList<User> getThumbIds() {
			return mThumbIds;
		}

		public void setThumbIds(ArrayList<User> thumbIds) {
			this.mThumbIds = thumbIds;
		}

		public int getCount() {
			// Example: an owner with 5 members and no temporary users gets 6 cells, the extra one
			// being the add cell at position 0.
			return isToPresentAddCell() ? mThumbIds.size() + 1 : mThumbIds.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Position mapping: with the add cell, a position p above 0 shows member p-1; without
			// it, position p shows member p.
			if (position == 0) {
				if (isToPresentAddCell()) {
					// The user can add more users to MUC
					view = LayoutInflater.from(mActivity).inflate(R.layout.add_more_to_muc, parent,
							false);
					ImageView button = (ImageView) view.findViewById(R.id.muc_add_people_selector);
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							Intent intent = new Intent(mActivity, MucAddPeople.class);
							// True for a one-to-one chat, so adding people there starts a new
							// group; the current member JIDs and chat partner go along when known.
							intent.putExtra("create_new_muc", !mIsMuc);
							if (mMemberJids != null) {
								intent.putExtra("members_jid", mMemberJids);
							}
							if (mInChatWith != null) {
								intent.putExtra(EXTRA_IN_CHAT_WHIT, mInChatWith);
							}
							intent.putExtra("only_typing_users", true);
							startActivityForResult(intent, INVITE_TO_MUC);
						}
					});

				} else {
					// Render a default user. No add button
					view = renderUserCell(position, parent);
				}

			} else {
				// User cell
				if (isToPresentAddCell()) {
					// User with the add button at 0
					view = renderUserCell(position - 1, parent);
				} else {
					// User without any button
					view = renderUserCell(position, parent);
				}
			}

			return view;
		}

		private View renderUserCell(int position, ViewGroup parent) {
			View view;
			// Default layout, kept for any density not matched by the switch below.
			view = LayoutInflater.from(mContext).inflate(R.layout.muc_members_grid_square, parent,
					false);

			// Pick the cell layout by screen density
			int dpiDensity = getResources().getDisplayMetrics().densityDpi;
			switch (dpiDensity) {

				case DisplayMetrics.DENSITY_LOW:
					Log.d(TAG, "Densidade Baixa");

					view = LayoutInflater.from(mContext).inflate(R.layout.muc_members_grid_square,
							parent, false);

				break;
				case DisplayMetrics.DENSITY_MEDIUM:
					Log.d(TAG, "Densidade M\ufffddia");

					view = LayoutInflater.from(mContext).inflate(R.layout.muc_members_grid_square,
							parent, false);

				break;
				case DisplayMetrics.DENSITY_HIGH:
					Log.d(TAG, "Densidade Alta");

					view = LayoutInflater.from(mContext).inflate(R.layout.muc_members_grid_square,
							parent, false);

				break;

				case DisplayMetrics.DENSITY_XHIGH:
					Log.d(TAG, "Densidade Extremamente Alta");

					view = LayoutInflater.from(mContext).inflate(
							R.layout.muc_members_grid_square_xhdpi, parent, false);

				break;
				case DisplayMetrics.DENSITY_XXHIGH:
					Log.d(TAG, "Densidade Extremamente Alta");

					view = LayoutInflater.from(mContext).inflate(
							R.layout.muc_members_grid_square_xhdpi, parent, false);

				break;
			}

			// convertView is not used, so every call inflates a fresh cell and attaches a new
			// holder.
			ViewHolder holder = new ViewHolder();
			holder.usernameTextView = (TextView) view.findViewById(R.id.muc_username);
			holder.userPhotoImageView = (ImageView) view.findViewById(R.id.muc_user_photo);
			view.setTag(holder);

			// The position here is already mapped by getView to a member index.
			final User user = mThumbIds.get(position);

			// Tapping a photo opens that member's profile, keyed by JID.
			holder.userPhotoImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, ContactProfile.class);
					intent.putExtra("extra_jid", user.getJid());
					startActivity(intent);
				}
			});

			holder.usernameTextView.setText(user.getName());
			mImageLoader.displayImage(user.getPhotoURL(), holder.userPhotoImageView,
					mDisplayImageOptions, ImageUtils.getBasicImageLoadingListener(TAG));
			return view;
		}

		public boolean isOwner() {
			return isOwner;
		}

		public void setOwner(boolean isOwner) {
			this.isOwner = isOwner;
		}

		private boolean isToPresentAddCell() {
			// Example: with MAX_USERS at 15, 13 members show the add cell for 14 cells and 14
			// members do not; a non-owner or any temporary member also hides it.
			return isOwner && mThumbIds.size() < MAX_USERS - 1 && !hasTemporaryUsers;
		}
	}

	/**
	 * Holder for grid cells, separate from the row holder in CreateGroupSearchProvider.
	 */
	private class ViewHolder {
		public ImageView userPhotoImageView;
		public TextView usernameTextView;
	}
}
