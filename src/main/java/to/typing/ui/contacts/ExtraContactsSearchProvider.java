package to.typing.ui.contacts;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.R;
import to.typing.core.user.User;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.ExtraContactsLoaderAdapter;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class ExtraContactsSearchProvider extends ExtraContactsLoaderAdapter {

	private LayoutInflater		mInflater			= null;

	/** the image loader that loads the user photos */
	private ImageLoader			mImageLoader		= null;
	private DisplayImageOptions	mDisplayImageOptions= null;

	public ExtraContactsSearchProvider(Context context) {
		super(context);
		
		int drawableNoPhoto = Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
		mInflater = ((LayoutInflater) context.getSystemService("layout_inflater"));
		mImageLoader = ImageLoader.getInstance();
		mDisplayImageOptions = ImageUtils.getBasicImageDisplayOptions(drawableNoPhoto);
	}

	@Override
	public View newView(Context context, ViewGroup parent) {
		// Only the name and photo views are looked up. The layout's blocked and typing views keep
		// whatever their layout defines.
		View view = mInflater.inflate(R.layout.contacts_search_sugestion_row, null);

		// initialize the viewHolder object and save it to the view
		ViewHolder holder = new ViewHolder();
		holder.usernameTextView = (TextView) view.findViewById(R.id.username);
		holder.userPhotoImageView = (ImageView) view.findViewById(R.id.user_photo);
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View convertView, Context context, User user, int position) {

		ViewHolder holder = (ViewHolder) convertView.getTag();
		// This row shows getUsername, whereas the contacts-list adapter shows getName.
		holder.usernameTextView.setText(user.getUsername());

		String thumbUri = user.getPhotoURL();
		if (thumbUri != null && thumbUri.startsWith("content://")) {
			// is contact
			mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
			// Cancelling before setting the bitmap stops a pending loader request for this
			// recycled row from replacing it afterwards.
			holder.userPhotoImageView.setImageBitmap(ExtraContactsLoader.getContactBitmapFromURI(mContext, Uri.parse(thumbUri)));
		} else {
			// The display options carry the theme's no-photo drawable for this loader request.
			mImageLoader.displayImage(user.getPhotoURL(), holder.userPhotoImageView, mDisplayImageOptions);
		}
	}

	private class ViewHolder {

		TextView	usernameTextView;
		ImageView	userPhotoImageView;
	}
}
