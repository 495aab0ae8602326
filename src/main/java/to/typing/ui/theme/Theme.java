/*
 * Contract for applying a theme, or an overlay of it, to an activity at creation, and for
 * reporting the theme's int values.
 */
package to.typing.ui.theme;

import android.app.Activity;

public interface Theme {
	public void onActivityCreateSetTheme(Activity mActivity);
	public void onActivityCreateSetThemeOverlay(Activity mActivity);
	public int getTheme();
	public int getThemeClass();
	public int getContactsNoPhotoIcon();
}
