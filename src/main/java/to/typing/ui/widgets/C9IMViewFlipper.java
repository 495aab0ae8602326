/*
 * Every change of the shown child goes through the setDisplayedChild override, including showNext
 * and showPrevious. It compares the requested index with the current one, picks the slide
 * direction from that, and sets the animations before the flipper switches.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewFlipper;

/**
 * ViewFlipper for step-by-step screens: the next step slides in from the right, a previous one
 * from the left.
 */
public class C9IMViewFlipper extends ViewFlipper {

	private static final long STEP_DURATION = 300;

	public C9IMViewFlipper(Context context) {
		super(context);
	}

	public C9IMViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void showNext() {
		setDisplayedChild(getDisplayedChild() + 1);
	}

	@Override
	public void showPrevious() {
		setDisplayedChild(getDisplayedChild() - 1);
	}

	@Override
	public void setDisplayedChild(int whichChild) {
		int current = getDisplayedChild();
		if (whichChild != current) {
			boolean forward = whichChild > current;
			// Offsets are fractions of the parent width. Going from child 1 to 2, the new child
			// starts one width to the right (1f) and the old one leaves towards -1f; going back,
			// the signs swap. Past either end ViewAnimator wraps the index, so stepping on from
			// the last child shows the first one, still sliding in from the right.
			setInAnimation(slide(forward ? 1f : -1f, 0f));
			setOutAnimation(slide(0f, forward ? -1f : 1f));
		}
		super.setDisplayedChild(whichChild);
	}

	private static Animation slide(float fromX, float toX) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		animation.setDuration(STEP_DURATION);
		return animation;
	}
}
