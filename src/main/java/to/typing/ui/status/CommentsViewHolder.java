/*
 * Caches the views of one comment row; CommentsAdapter fills it in newView and reads it in
 * bindView.
 */
package to.typing.ui.status;

import android.widget.ImageView;
import android.widget.TextView;

public class CommentsViewHolder {
    public TextView usernameTextView = null;
    public TextView commentTextView = null;
    public ImageView userPhoto = null;
    public TextView dateTextView = null;
}
