/*
 * RelativeLayout that lays every child out over one shared rectangle, scaled about the holder's
 * center so the height grows by 70 pixels and the width grows by the same ratio. Custom layout can
 * be switched off to fall back to plain RelativeLayout layout. By default, children are re-laid
 * out only when the bounds change. Both setters request a layout only when their flag actually
 * changes.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PingZoomedPreviewHolder extends RelativeLayout {

	public PingZoomedPreviewHolder(Context context) {
		super(context);
	}

	public PingZoomedPreviewHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PingZoomedPreviewHolder(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private boolean mSkipIfNotChanged = true;

	public void setSkipIfNotChanged(boolean b) {
		if (mSkipIfNotChanged == b)
			return;

		mSkipIfNotChanged = b;
		requestLayout();
	}

	private boolean disableCustomLayout = false;

	
	public void setDisableCustomLayout(boolean disable){
		if (disable == disableCustomLayout)
			return;
		
		this.disableCustomLayout = disable;
		
		requestLayout();
	}
	
	@Override
	protected void onLayout(boolean changed, int L, int T, int R, int B) {
		if (this.disableCustomLayout){
			super.onLayout(changed, L, T, R, B);
		}else if ((changed || !mSkipIfNotChanged) && getChildCount() > 0) {
			int l = L;
			int t = T;
			int r = R;
			int b = B;

			// Zoom so that the children grow by a fixed amount in height
			final float sizeGap = 70f;

			final int origHeight = b - t;

			// Example: a height of 140 gives a ratio of 1 + 70/140 = 1.5.
			final float ratio = 1f + sizeGap / origHeight;

			final float centerX = l + (r - l) / 2f;
			// Continuing the example, a width of 200 becomes 300, so l moves 50 to the left and r
			// moves 50 to the right of the old edges; t and b shift by 35 each.
			final float halfNewWidth = (r - l) * ratio / 2f;
			l = (int) (centerX - halfNewWidth);
			r = (int) (centerX + halfNewWidth);

			final float centerY = t + (b - t) / 2f;
			final float halfNewHeight = (b - t) * ratio / 2f;
			t = (int) (centerY - halfNewHeight);
			b = (int) (centerY + halfNewHeight);

			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).layout(l, t, r, b);
			}
		}
	}
}
