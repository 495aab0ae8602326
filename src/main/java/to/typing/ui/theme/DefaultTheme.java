package to.typing.ui.theme;

import to.typing.R;
import to.typing.util.C9IMTheme;

/**
 * Theme number 0, the app's only theme: Theme.Typing for activities, Theme.Typing.Overlay for
 * see-through ones, and the default no-photo contact drawable.
 */
public class DefaultTheme extends C9IMTheme {

    public DefaultTheme() {
        mStyleTheme = R.style.Theme_Typing;
        mStyleThemeOverlay = R.style.Theme_Typing_Overlay;
        mThemeNumber = 0;
        mThemeClassNumber = 0;
    }
}
