/*
 * Fills the rows of a status's likes list from a cursor. newView inflates a row, caches its name,
 * date and photo views in a LikesViewHolder tag and sets their font. bindView reads the like from
 * the row, finds the liking user by jid for a photo and a name, and shows how long ago the like
 * was made. Photos load asynchronously through the shared ImageLoader, with a placeholder taken
 * from the theme.
 */
package to.typing.ui.status;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import to.typing.R;
import to.typing.core.status24.Status24Likes;
import to.typing.core.user.User;
import to.typing.util.DateUtils;
import to.typing.util.FontUtils;
import to.typing.util.ImageUtils;
import to.typing.util.Utils;

public class LikesAdapter extends CursorAdapter {

    private LayoutInflater mInflater = null;
    private DisplayImageOptions mUserPhotoDisplayOptions = null;
    private Context mContext;
    private ImageLoader mImageLoader;

    public LikesAdapter(Context context,
                        final Cursor cursor,
                        boolean requery) {
        super(context, cursor, requery);

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mImageLoader = ImageLoader.getInstance();
        // The placeholder drawable is resolved from a theme attribute and used by the display
        // options for every photo load.
        int defaultImageResId = Utils.getResourceId(context, R.attr.theme_DrawableContactsNoPhoto);
        mUserPhotoDisplayOptions = ImageUtils.getBasicImageDisplayOptions(defaultImageResId);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        LikesViewHolder holder = (LikesViewHolder) view.getTag();

        Status24Likes likes = Status24Likes.loadFromCursor(cursor);
        // A row that gives no like leaves the view showing its previous contents.
        if (likes != null) {
            User user = User.findByJid(likes.getLikeJid());
            // When no user matches the liker's jid, the photo and name are cleared.
            if (user != null) {
                mImageLoader.displayImage(user.getPhotoURL(),
                        holder.userPhoto,
                        mUserPhotoDisplayOptions,
                        null);
                holder.usernameTextView.setText(user.getName());
            } else {
                // With a null URI, the image loader cancels any pending load for this view and
                // shows the options' image for an empty URI, if one is set.
                mImageLoader.displayImage(null,
                        holder.userPhoto,
                        mUserPhotoDisplayOptions,
                        null);
                holder.usernameTextView.setText("");
            }

            // The like time is shown relative to now.
            holder.dateTextView.setText(DateUtils.howLongAgo(mContext, likes.getCreatedAt()));
        }
    }

    @Override
    public View newView(Context context, final Cursor cursor, final ViewGroup parent) {
        final View retval = mInflater.inflate(R.layout.likers_row, parent, false);

        final LikesViewHolder holder = new LikesViewHolder();

        holder.usernameTextView = (TextView) retval.findViewById(R.id.name);
        holder.dateTextView = (TextView) retval.findViewById(R.id.date);
        holder.userPhoto = (ImageView) retval.findViewById(R.id.user_photo);

        Typeface font = FontUtils.getTypefaceAvenirNextCondensedRegular();
        holder.usernameTextView.setTypeface(font);
        holder.dateTextView.setTypeface(font);

        retval.setTag(holder);

        return retval;
    }
}
