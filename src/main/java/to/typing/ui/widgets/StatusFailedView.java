package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import to.typing.R;

/**
 * Warning shown over a status that failed to post: the left button deletes it, the right one
 * retries.
 */
public class StatusFailedView extends PingFailedView {

	public StatusFailedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public StatusFailedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusFailedView(Context context) {
		super(context);
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		setWarningText(R.string.views_status_failed);
	}
}
