/*
 * Applies the theme held in protected fields: activities get mStyleTheme or the overlay style, and
 * the getters return the theme numbers and the no-photo contacts icon. The int fields stay 0 until
 * set, and the icon starts at a bundled drawable.
 */
package to.typing.util;

import android.app.Activity;

import to.typing.R;
import to.typing.ui.theme.Theme;

public class C9IMTheme implements Theme {

    // Theme typically used in activities.
    protected int mStyleTheme;
    // Overlay style theme applied to activities.
    protected int mStyleThemeOverlay;
    protected int mThemeNumber;
    protected int mThemeClassNumber;
    protected int mDrawableContactsNoPhoto = R.drawable.c9im_contacts_no_photo;

    @Override
    public void onActivityCreateSetTheme(Activity activity) {
        activity.setTheme(mStyleTheme);
    }

    @Override
    public void onActivityCreateSetThemeOverlay(Activity activity) {
        activity.setTheme(mStyleThemeOverlay);
    }

    @Override
    public int getTheme() {
        return mThemeNumber;
    }

    @Override
    public int getThemeClass() {
        return mThemeClassNumber;
    }

    @Override
    public int getContactsNoPhotoIcon() {
        return mDrawableContactsNoPhoto;
    }

}
