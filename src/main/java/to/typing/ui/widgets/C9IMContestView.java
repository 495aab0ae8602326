/*
 * A full-screen overlay built from the c9im_contest_view layout; it dims what lies beneath and
 * forwards its participate and cancel buttons to one listener. It starts GONE, and show and hide
 * switch its visibility with fade animations. isShowing reads that visibility, so a repeated show
 * or hide does nothing.
 */
package to.typing.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import to.typing.R;

/**
 * Overlay that presents the current contest over a dimmed screen, with a participate and a
 * cancel button. It starts hidden; show and hide fade it in and out.
 */
public class C9IMContestView extends RelativeLayout {

	public interface C9IMContestViewOnClickListener {
		void onClickParticipateListener();

		void onClickCancelListener();
	}

	/**
	 * Null until setListener is called; button clicks are ignored while it is null.
	 */
	private C9IMContestViewOnClickListener mListener = null;

	public C9IMContestView(Context context) {
		this(context, null);
	}

	public C9IMContestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.c9im_contest_view, this, true);
		setBackgroundResource(R.color.views_contest_dim);
		// Touches on the dimmed part stay in the overlay.
		setClickable(true);
		setVisibility(View.GONE);

		findViewById(R.id.contest_participate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onClickParticipateListener();
			}
		});
		findViewById(R.id.contest_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null)
					mListener.onClickCancelListener();
			}
		});
	}

	public void setListener(C9IMContestViewOnClickListener listener) {
		mListener = listener;
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	public void show(Activity activity) {
		if (isShowing())
			return;
		// Raises the overlay above its siblings so that it covers them.
		bringToFront();
		setVisibility(View.VISIBLE);
		startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
	}

	public void hide(Activity activity) {
		if (!isShowing())
			return;
		// Visibility changes before the animation starts, so isShowing turns false as soon as hide
		// is called.
		setVisibility(View.GONE);
		startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
	}
}
