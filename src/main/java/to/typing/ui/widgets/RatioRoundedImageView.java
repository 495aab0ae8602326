/*
 * Rounded image view that, unless ratio mode is off, derives its height from its width. The width
 * comes from the measure spec, and the height is that width times the stored height ratio,
 * optionally capped. onMeasure calls measureWidth before measureHeight, which reads the width
 * cached in measuredWidth, so that order must be kept.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.makeramen.RoundedImageView;

public class RatioRoundedImageView extends RoundedImageView {

	private float mHeightRatio = 1f;
	private int mMaxHeightWhenUsingRatio = 0;
	private boolean mDontUseRatio = false;

	public RatioRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RatioRoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RatioRoundedImageView(Context context) {
		super(context);
	}
	
	public void setRatio(float ratio){
		// The inverse is stored: a ratio of 2 gives 0.5, so a width of 400 measures 200 high.
		mHeightRatio = 1f / ratio;
		
		if (!mDontUseRatio)
			requestLayout();
	}
	
	public void setDontUseRatio(boolean b){
		if (b == mDontUseRatio)
			return; // nothing changed
		
		mDontUseRatio = b;
		
		requestLayout();
	}
	
	public void setMaxHeightWhenUsingRatio(int max){
		if (mMaxHeightWhenUsingRatio == max)
			return; // nothing changed
		
		mMaxHeightWhenUsingRatio = max;
		
		if (!mDontUseRatio)
			requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDontUseRatio)
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		else
			setMeasuredDimension(measureWidth(widthMeasureSpec),
					measureHeight(heightMeasureSpec));
	}

	/**
	 * Written by measureWidth and read by measureHeight within the same measure pass.
	 */
	private int measuredWidth;

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Fall back to the current measured width
			result = getMeasuredWidth();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		
		measuredWidth = result;

		return result;
	}

	private int measureHeight(int measureSpec) {
		// The height spec is ignored, and the cast truncates the result.
		int res = (int) (measuredWidth * mHeightRatio);
		
		// The cap applies only when it is positive; for example, 200 capped at 150 gives 150.
		if (mMaxHeightWhenUsingRatio > 0) res = Math.min(res, mMaxHeightWhenUsingRatio);
		
		return res;
	}

}
