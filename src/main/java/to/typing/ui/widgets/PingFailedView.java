/*
 * Each constructor calls init after the WarningView constructor. init first runs WarningView's own
 * init, then sets the warning icon, the message, and the delete and retry labels on the two button
 * texts.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import to.typing.R;

/**
 * Warning shown over a ping that failed to send: the left button deletes it, the right one
 * retries.
 */
public class PingFailedView extends WarningView {

	public PingFailedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public PingFailedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PingFailedView(Context context) {
		super(context);
		init(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		setWarningImageResource(R.drawable.views_warning_icon);
		setWarningText(R.string.views_ping_failed);
		getLeftButtonTextView().setText(R.string.views_delete);
		getRightButtonTextView().setText(R.string.views_retry);
	}

	/**
	 * Each listener is set on the button's text view, and a later call replaces the earlier
	 * listener.
	 */
	public void onLeftButtonClick(View.OnClickListener listener) {
		getLeftButtonTextView().setOnClickListener(listener);
	}

	public void onRigthButtonClick(View.OnClickListener listener) {
		getRightButtonTextView().setOnClickListener(listener);
	}
}
