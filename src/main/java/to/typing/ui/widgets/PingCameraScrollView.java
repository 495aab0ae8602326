/*
 * Horizontal scroller that holds a wide content group with a left panel and a right panel, and
 * snaps between showing one panel or the other. onLayout sizes the content to five thirds of the
 * view width and gives each panel one view width, with the right panel offset to the far end. When
 * scrolling is off, touches are ignored and each layout posts a re-snap to the side last chosen.
 * scrollToLeft and scrollToRight record that side in mInLeft, then either jump with fullScroll or
 * animate scrollX.
 */
package to.typing.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;

public class PingCameraScrollView extends HorizontalScrollView {

	public ViewGroup contentHolder = null;
	public ViewGroup leftHolder = null;
	public ViewGroup rightHolder = null;

	public boolean mScrollable = false;
	/**
	 * Remembers the side last scrolled to, so the posted runnable can restore it after a layout.
	 */
	private boolean mInLeft = true;

	/**
	 * Built once in commonInit, so every post() reuses the same instance.
	 */
	private Runnable mRunnableOnLayoutScrollSideFix = null;

	public PingCameraScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		commonInit();
	}

	public PingCameraScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		commonInit();
	}

	public PingCameraScrollView(Context context) {
		super(context);

		commonInit();
	}

	private void commonInit() {
		// With smooth scrolling off, fullScroll jumps straight to the edge instead of animating.
		setSmoothScrollingEnabled(false);

		mRunnableOnLayoutScrollSideFix = new Runnable() {

			@Override
			public void run() {
				if (mInLeft) {
					scrollToLeft(false);
				} else {
					scrollToRight(false);
				}
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean b;

		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false for ACTION_DOWN means the view does not take the gesture, so the
			// rest of that gesture is not delivered to it either.
			if (mScrollable) {
				b = super.onTouchEvent(ev);
				return b;
			} else {
				return false;

			}
		}

		b = super.onTouchEvent(ev);
		return b;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Never intercepting leaves every touch to the children while scrolling is off.
		if (!mScrollable)
			return false;

		return super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if (contentHolder != null && leftHolder != null && rightHolder != null) {
			int w = r - l;
			// Integer division comes first, so w = 300 gives 500 and w = 301 also gives 500.
			int fullW = w / 3 * 5;

			ViewGroup.LayoutParams lp = contentHolder.getLayoutParams();
			// setLayoutParams requests another layout, so resizing only when the width differs
			// stops the next pass from resizing again.
			if (lp.width != fullW) {
				lp.width = fullW;
				contentHolder.setLayoutParams(lp);

				lp = leftHolder.getLayoutParams();
				lp.width = w;
				leftHolder.setLayoutParams(lp);

				// The cast requires rightHolder to sit in a RelativeLayout.
				RelativeLayout.LayoutParams rh = (RelativeLayout.LayoutParams)rightHolder
						.getLayoutParams();
				// With w = 300 and fullW = 500, the right panel starts at 200 and spans 200 to
				// 500, overlapping the left panel by 100.
				rh.leftMargin = fullW - w;
				rh.width = w;
				rightHolder.setLayoutParams(rh);
				
			}

		}
		
		// Posting defers the re-snap until after this pass, when the new widths are in place.
		if (!mScrollable)
			post(mRunnableOnLayoutScrollSideFix);
	}

	public void scrollToLeft(boolean animated) {
		mInLeft = true;
		scrollToFocusSideWithAnimation(FOCUS_LEFT, animated);
	}

	public void scrollToRight(boolean animated) {
		mInLeft = false;
		scrollToFocusSideWithAnimation(FOCUS_RIGHT, animated);
	}

	private void scrollToFocusSideWithAnimation(int focus, boolean animated) {

		if (animated) {
			// The right target is content width minus view width, for example 500 - 300 = 200,
			// which matches the right panel's left margin.
			ObjectAnimator anim = ObjectAnimator
					.ofInt(
							this,
							"scrollX",
							focus == FOCUS_LEFT ? 0
									: (contentHolder.getWidth() - getWidth()));

			anim.setInterpolator(new DecelerateInterpolator());
			anim.setDuration(300);
			anim.start();
		} else {
			fullScroll(focus);
		}
	}

}
