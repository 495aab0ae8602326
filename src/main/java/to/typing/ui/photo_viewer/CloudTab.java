/*
 * Wraps the views of a cloud tab bar: a bookmark control made of an icon, a label and a container,
 * a share button with its separator, and a progress spinner. The constructor looks the views up
 * and starts with bookmarking and sharing disabled. Callers show progress with
 * setSettingFavorite(true) while a bookmark change runs, then call setFavAddEnabled, which turns
 * the spinner off through no path of its own but redraws both icons through setCloudTabAddImage
 * and brings the label back.
 */
package to.typing.ui.photo_viewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import to.typing.App;
import to.typing.R;
import to.typing.util.Utils;

public class CloudTab {
    private ImageView mFavAddImageView;
    private TextView mFavAddTextView;
    private View mFavAddContainer;
    private ImageButton mShareButton;
    private ImageView mSeparator;
    public ProgressBar mProgressBar;
    private Context mContext;

    public CloudTab (View cloudTab, Context context) {
        mFavAddImageView = (ImageView) cloudTab.findViewById(R.id.fav_add_img);
        mFavAddTextView = (TextView) cloudTab.findViewById(R.id.fav_add_text);
        mFavAddContainer = cloudTab.findViewById(R.id.fav_add);
        mShareButton = (ImageButton) cloudTab.findViewById(R.id.share_button);
        mProgressBar = (ProgressBar) cloudTab.findViewById(R.id.spinner);
        mSeparator = (ImageView) cloudTab.findViewById(R.id.separator2);

        mFavAddImageView.setEnabled(false);
        setShareEnabled(false);
        mFavAddContainer.setEnabled(false);
        // The context is stored last, since nothing earlier in the constructor reads it, but
        // setCloudTabAddImage does, so it must be set before any call to setFavAddEnabled.
        mContext = context;
    }

    /**
     * GONE rather than INVISIBLE, so a hidden share button and separator take no room in the
     * layout.
     */
    public void setShareEnabled(boolean enabled) {
        if (enabled) {
            mShareButton.setVisibility(View.VISIBLE);
            mSeparator.setVisibility(View.VISIBLE);
        }
        else {
            mShareButton.setVisibility(View.GONE);
            mSeparator.setVisibility(View.GONE);
        }
        mShareButton.setEnabled(enabled);
    }

    public void setFbShareEnabled(boolean enabled) {
    }

    /**
     * This re-shows the label that setSettingFavorite(true) hid. The size of 16 is in scaled
     * pixels, the unit TextView uses by default.
     */
    public void setFavAddEnabled(boolean enabled, boolean isFavorite) {
        mFavAddImageView.setEnabled(enabled);
        mFavAddContainer.setEnabled(enabled);
        mFavAddTextView.setEnabled(enabled);
        setCloudTabAddImage(mFavAddImageView, mShareButton, isFavorite);
        mFavAddTextView.setVisibility(View.VISIBLE);
        mFavAddTextView.setText(R.string.Bookmark);
        mFavAddTextView.setTextSize(16);
    }

    /**
     * A true isFavorite selects the theme's bookmark icon and false the remove-bookmark icon. The
     * share icon is mapped to the enabled state of a selector loaded from resources; a
     * StateListDrawable uses the first state that matches, so states already in the selector win
     * over this added one.
     */
    public void setCloudTabAddImage(ImageView view, ImageButton sendto, boolean isFavorite) {
        Drawable drawable = null;

        if (isFavorite) {
            drawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableCloudIconBookmark);
        }
        else {
            drawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableCloudIconRemoveBookmark);
        }
        view.setImageDrawable(drawable);

        drawable = Utils.getDrawableFromTheme(mContext, R.attr.theme_DrawableShareIcon);

        StateListDrawable selector = (StateListDrawable) App.getInstance().getResources().
                getDrawable(R.drawable.send_to_selector);
        selector.addState(new int[] {android.R.attr.state_enabled}, drawable);
        sendto.setImageDrawable(selector);
    }

    /**
     * True hides the icon with INVISIBLE so it keeps its space under the spinner. False brings
     * back only the spinner and icon, not the label.
     */
    public void setSettingFavorite(boolean isSetting) {
        if(isSetting) {
            mProgressBar.setVisibility(View.VISIBLE);
            mFavAddImageView.setVisibility(View.INVISIBLE);
            mFavAddTextView.setVisibility(View.GONE);
        }
        else {
            mProgressBar.setVisibility(View.GONE);
            mFavAddImageView.setVisibility(View.VISIBLE);
        }
    }
}
