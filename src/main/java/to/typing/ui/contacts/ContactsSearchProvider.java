/*
 * Cursor-backed adapter for contact search suggestions. Each row is a User built by
 * User.loadFromCursor and shows a name, a typing marker, a blocked marker and a photo. newView
 * inflates the suggestion row and stores a ViewHolder as its tag, which bindView casts back. The
 * blocked state comes from the shared UserManager at each bind, not from the cursor. Photos always
 * go through the shared ImageLoader, using options built with a theme placeholder.
 */
package to.typing.ui.contacts;

import android.content.Context;
import android.database.Cursor;
import android.widget.CursorAdapter;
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

public class ContactsSearchProvider extends CursorAdapter {

	private LayoutInflater		mInflater			= null;

	/** the image loader that loads the user photos */
	private ImageLoader			mImageLoader		= null;
	private DisplayImageOptions	mDisplayImageOptions= null;
	
	private UserManager userManager;

	public ContactsSearchProvider(Context context, Cursor c) {
		// Passing true asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, c, true);
		
		// The no-photo drawable is resolved from a theme attribute, so the placeholder follows the
		// current theme.
		int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
		// Fetches the system LayoutInflater service by its service name.
		mInflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
		mImageLoader = ImageLoader.getInstance();
		mDisplayImageOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);
		
		userManager = UserManager.getInstance();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		User user = User.loadFromCursor(cursor);
		ViewHolder holder = (ViewHolder) view.getTag();
		
		// Checked by JID on every bind. INVISIBLE rather than GONE keeps the marker's space, so
		// the row layout is the same either way.
		if(userManager.isUserWithJidBlocked(user.getJid())){
			//the user is blocked
			holder.userBlockedImageView.setVisibility(View.VISIBLE);
		}else{
			holder.userBlockedImageView.setVisibility(View.INVISIBLE);
		}
		String name = user.getName();
		holder.usernameTextView.setText(name);
		// The typing marker also uses INVISIBLE, so the row width does not change when the marker
		// appears.
		holder.isTyping.setVisibility(user.isTypingUser() ? View.VISIBLE : View.INVISIBLE);

		mImageLoader.displayImage(user.getPhotoURL(), holder.userPhotoImageView, mDisplayImageOptions);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so no parent applies the layout params of the row's root
		// element.
		View view = mInflater.inflate(R.layout.contacts_search_sugestion_row, null);

		// initialize the viewHolder object and save it to the view
		ViewHolder holder = new ViewHolder();
		holder.usernameTextView = (TextView) view.findViewById(R.id.username);
		holder.userPhotoImageView = (ImageView) view.findViewById(R.id.user_photo);
		holder.userBlockedImageView = (ImageView) view.findViewById(R.id.user_photo_block);
		holder.isTyping = (ImageView) view.findViewById(R.id.is_typing_user);
		view.setTag(holder);

		return view;
	}

	/**
	 * Holds the four child views that bindView updates, so they are looked up only once per
	 * inflated row.
	 */
	private class ViewHolder {

		ImageView	userBlockedImageView;
		TextView	usernameTextView;
		ImageView	userPhotoImageView;
		ImageView	isTyping;
	}

}
