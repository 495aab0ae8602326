package to.typing.ui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView drawn with an outline: the text is first stroked in the stroke colour, then filled in
 * its own colour on top.
 */
public class EFStrokeTextView extends TextView {

	private int mStrokeColor = 0;
	private float mStrokeWidth = 0;
	/** Set while the stroke pass swaps the text colour, so that swap does not redraw. */
	private boolean mDrawingStroke = false;

	public EFStrokeTextView(Context context) {
		super(context);
	}

	public EFStrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EFStrokeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color;
		invalidate();
	}

	/**
	 * Outline width in pixels; 0 draws no outline.
	 */
	public void setStrokeWidth(float width) {
		mStrokeWidth = width;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStrokeWidth > 0) {
			ColorStateList textColors = getTextColors();
			TextPaint paint = getPaint();
			mDrawingStroke = true;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(mStrokeWidth);
			setTextColor(mStrokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(textColors);
			mDrawingStroke = false;
		}
		super.onDraw(canvas);
	}

	@Override
	public void invalidate() {
		if (!mDrawingStroke)
			super.invalidate();
	}
}
