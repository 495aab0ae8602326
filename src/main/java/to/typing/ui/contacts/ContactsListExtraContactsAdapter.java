package to.typing.ui.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import to.typing.Log;
import to.typing.R;
import to.typing.core.user.User;
import to.typing.util.ExtraContactsLoader;
import to.typing.util.ExtraContactsLoaderAdapter;

public class ContactsListExtraContactsAdapter extends ExtraContactsLoaderAdapter {

	private static final String		TAG					= ContactsListExtraContactsAdapter.class.getSimpleName();

	private ImageLoader				mImageLoader		= null;
	private DisplayImageOptions		mDisplayOptions		= null;

	/**
	 * Stores the loader and options that bindView uses. Neither is checked for null there; any
	 * exception inside bindView is caught and only logged.
	 */
	public ContactsListExtraContactsAdapter(Context context, ImageLoader imageLoader, DisplayImageOptions displayOptions) {
		super(context);
		mImageLoader = imageLoader;
		mDisplayOptions = displayOptions;
	}

	@Override
	public View newView(Context context, ViewGroup parent) {
		// attachToRoot is false, so the parent only supplies layout params and the row is returned
		// unattached.
		View view = LayoutInflater.from(context)
			.inflate(R.layout.contacts_fragment_row, parent, false);

		ContactsListExtraContactsAdapterViewHolder holder = new ContactsListExtraContactsAdapterViewHolder();
		holder.listRow = view;
		holder.usernameTextView = (TextView) view.findViewById(R.id.username);
		holder.newTextView = (TextView) view.findViewById(R.id.new_contact);
		holder.userPhotoImageView = (ImageView) view.findViewById(R.id.user_photo);
		holder.imageViewBlock = view.findViewById(R.id.user_photo_block);
		// bindView casts this tag back, so any row passed to bindView must have been created by
		// this newView.
		view.setTag(holder);

		return view;
	}

	@Override
	public void bindView(View convertView, Context context, User user, int position) {
		try {
			ContactsListExtraContactsAdapterViewHolder holder = (ContactsListExtraContactsAdapterViewHolder) convertView.getTag();

			holder.usernameTextView.setText(user.getName());
			// The new-contact label and the row background are reset on every bind, so a recycled
			// row always starts in the same state.
			holder.newTextView.setVisibility(View.GONE);
			holder.listRow.setBackgroundResource(R.drawable.contact_list_row_selector);

			String thumbUri = user.getPhotoURL();
			if (thumbUri != null && thumbUri.startsWith("content://")) {
				// is contact
				mImageLoader.cancelDisplayTask(holder.userPhotoImageView);
				// Cancelling first stops a loader request still running for this recycled
				// ImageView from later replacing the bitmap set here. The bitmap is decoded
				// synchronously on the calling thread.
				holder.userPhotoImageView.setImageBitmap(ExtraContactsLoader.getContactBitmapFromURI(mContext, Uri.parse(thumbUri)));
			} else {
				// A null thumbUri also takes this branch, so the loader and its display options
				// decide what is shown for a missing URL.
				mImageLoader.displayImage(thumbUri, holder.userPhotoImageView, mDisplayOptions, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						// ignore
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// Only failures are logged; the other three callbacks do nothing.
						Log.e(TAG, "failed loading image for user:" + failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// ignore
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						// ignore
					}
				});
			}

			// The blocked overlay is always hidden for these rows, whatever the user is.
			holder.imageViewBlock.setVisibility(View.INVISIBLE);

		} catch (Exception e) {
			// Any failure while binding, such as a tag that is not this holder, is logged and the
			// row keeps what it showed before.
			Log.e(TAG, "exception caught: " + e.toString(), e);
		}
	}

	/**
	 * Caches the row's child views so that bindView does not repeat findViewById lookups on every
	 * bind.
	 */
	private class ContactsListExtraContactsAdapterViewHolder {

		public View			listRow;
		public TextView		usernameTextView;
		public TextView		newTextView;
		public ImageView	userPhotoImageView;
		public View			imageViewBlock;
	}
}
