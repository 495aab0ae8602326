/*
 * Warning banner for screenshot notices. Through init it inflates the shared warning layout, sets
 * a theme-resolved icon and the screenshot string, and hides the button area.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import to.typing.R;
import to.typing.util.Utils;

public class ScreenshotView extends WarningView {

	public ScreenshotView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public ScreenshotView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public ScreenshotView(Context context) {
		super(context);

		init(context);
	}

	public void setUserName(final Context context, final String username) {
		// Replaces the text with the screenshot string formatted with the given username.
		setWarningText(context.getResources().getString(R.string.screen_shoot,
				username));
	}

	@Override
	protected void init(Context context) {
		// super.init must run first, because it inflates the layout and binds the views that the
		// following calls use.
		super.init(context);

		setWarningImageResource(Utils.getResourceId(getContext(),
				R.attr.theme_DrawableScreenShotIcon));
		getWarningTextView().setText(
				context.getResources().getString(R.string.screen_shoot));

		getWarningButtonArea().setVisibility(View.GONE);
	}
}
