/*
 * Checking the row does three things: it stores the flag, passes it down to the nested Checkable
 * views (recursing through groups that are not Checkable), and refreshes the drawable state.
 * onCreateDrawableState then adds state_checked while the row is checked; toggle follows the same
 * path.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.RelativeLayout;

/**
 * List row that can be checked: its drawable state carries state_checked and the check reaches
 * the Checkable views inside it.
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private boolean mChecked = false;

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// A call with the current value returns early, so children and drawable state are touched
		// only on a real change.
		if (mChecked == checked)
			return;
		mChecked = checked;
		setCheckedChildren(this, checked);
		refreshDrawableState();
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}

	private static void setCheckedChildren(ViewGroup group, boolean checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The search does not go inside a Checkable child; its own views are left to it.
			if (child instanceof Checkable)
				((Checkable) child).setChecked(checked);
			else if (child instanceof ViewGroup)
				setCheckedChildren((ViewGroup) child, checked);
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so mergeDrawableStates has room for the single checked
		// attribute.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked)
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		return drawableState;
	}
}
