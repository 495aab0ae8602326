/*
 * Caches the views of one like row for LikesAdapter.
 */
package to.typing.ui.status;

import android.widget.ImageView;
import android.widget.TextView;

public class LikesViewHolder {
    public TextView usernameTextView = null;
    public TextView dateTextView = null;
    public ImageView userPhoto = null;
}
