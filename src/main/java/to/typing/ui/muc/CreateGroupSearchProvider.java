/*
 * Adapts a cursor of user rows into search-suggestion rows for picking people to add to a group
 * chat. newView inflates a row and caches its child views in a ViewHolder tag. bindView then loads
 * a User from the current cursor row and fills those cached views with the name, photo, blocked
 * marker and typing marker. Whether a row shows as picked is asked of the owning MucAddPeople on
 * every bind, so the row background and check button follow that screen's selection rather than
 * any state kept here.
 */
package to.typing.ui.muc;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.R;
import to.typing.core.user.User;
import to.typing.core.user.UserManager;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class CreateGroupSearchProvider extends CursorAdapter {

	/**
	 * Owner screen consulted for each row's checked state; the adapter keeps no selection of its
	 * own.
	 */
	private MucAddPeople mMucAddPeople;

	private LayoutInflater mInflater;

	private ImageLoader mImageLoader = null;
	private DisplayImageOptions mDisplayImageOptions = null;

	private int mSelectedRowColor;
	private int mNormalRowColor;

	private UserManager userManager;

	public CreateGroupSearchProvider(Context context, Cursor c, MucAddPeople mucAddPeople) {
		// The true argument is CursorAdapter's auto-requery flag, so the list refreshes when the
		// underlying data changes.
		super(context, c, true);

		mMucAddPeople = mucAddPeople;

		Resources res = context.getResources();
		// Both colors are resolved once here, so each bind only sets a stored int.
		mSelectedRowColor = res.getColor(R.color.list_view_color_pressed);
		mNormalRowColor = res.getColor(R.color.list_view_color_normal);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mImageLoader = ImageLoader.getInstance();
		int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
		mDisplayImageOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);

		userManager = UserManager.getInstance();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		User user = User.loadFromCursor(cursor);

		// The tag was set in newView, which CursorAdapter runs before the first bind of any row,
		// so this cast finds a ViewHolder.
		ViewHolder holder = (ViewHolder) view.getTag();

		// Is User Blocked?
		if (userManager.isUserWithJidBlocked(user.getJid())) {
			holder.userBlockedImageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the row layout the same size whether or not the
			// marker shows.
			holder.userBlockedImageView.setVisibility(View.INVISIBLE);
		}

		String username = user.getName();
		holder.usernameTextView.setText(username);

		mImageLoader.displayImage(user.getPhotoURL(), holder.userPhotoImageView,
				mDisplayImageOptions);

		holder.isTyping.setVisibility(user.isTypingUser() ? View.VISIBLE : View.INVISIBLE);

		// Both branches below set the check state and background, because a recycled row would
		// otherwise keep the previous user's look.
		boolean state = mMucAddPeople.isJidchecked(user.getJid());
		ImageView btn = (ImageView) view.findViewById(R.id.search_checkbutton);
		btn.setSelected(state);
		if (state) {
			view.setBackgroundColor(mSelectedRowColor);
		} else {
			view.setBackgroundColor(mNormalRowColor);
		}

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.muc_search_sugestion_row, null);

		ViewHolder holder = new ViewHolder();
		holder.usernameTextView = (TextView) view.findViewById(R.id.username);
		holder.userPhotoImageView = (ImageView) view.findViewById(R.id.user_photo);
		holder.userBlockedImageView = (ImageView) view.findViewById(R.id.user_photo_block);
		holder.isTyping = (ImageView) view.findViewById(R.id.is_typing_user);
		view.setTag(holder);

		return view;
	}

	/**
	 * Caches row child views so bindView avoids repeated lookups; the check button is not cached
	 * and is found on every bind.
	 */
	private class ViewHolder {
		TextView usernameTextView;
		ImageView userPhotoImageView;
		ImageView userBlockedImageView;
		ImageView isTyping;
	}

}
