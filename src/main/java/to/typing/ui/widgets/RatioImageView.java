package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view whose height follows its width by a ratio (setRatio, setDontUseRatio,
 * setMaxHeightWhenUsingRatio): RatioRoundedImageView with square corners.
 */
public class RatioImageView extends RatioRoundedImageView {

	public RatioImageView(Context context) {
		super(context);
	}

	public RatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
