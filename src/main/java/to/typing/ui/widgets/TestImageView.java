package to.typing.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen background image that covers the view anchored at its top, scaled for the tallest
 * size the view has had. When the keyboard shrinks the view from below, the picture stays put
 * instead of being rescaled.
 */
public class TestImageView extends ImageView {

	private int mMaxHeight = 0;

	public TestImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public TestImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public TestImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		boolean changed = super.setFrame(l, t, r, b);
		updateMatrix();
		return changed;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		updateMatrix();
	}

	private void updateMatrix() {
		Drawable d = getDrawable();
		int width = getWidth();
		mMaxHeight = Math.max(mMaxHeight, getHeight());
		if (d == null || width == 0 || mMaxHeight == 0 || d.getIntrinsicWidth() <= 0
				|| d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		float scale = Math.max(width / dw, mMaxHeight / dh);
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - dw * scale) / 2f, 0);
		setImageMatrix(matrix);
	}
}
