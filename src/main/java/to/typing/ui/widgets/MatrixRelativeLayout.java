/*
 * Applies an optional Matrix to this RelativeLayout's own onDraw output by concatenating it onto
 * the canvas. setMatrix stores the matrix and triggers a redraw, and a null matrix leaves drawing
 * unchanged.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MatrixRelativeLayout extends RelativeLayout {

	Matrix mMatrix = null;
	Canvas mCurrentCanvas;
	
	public MatrixRelativeLayout(Context context) {
		super(context);
	}

	public MatrixRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MatrixRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The matrix is kept in mMatrix for later onDraw calls, and invalidate schedules the redraw
	 * that applies it.
	 */
	public void setMatrix(Matrix matrix) {
		mMatrix = matrix;
		Canvas c = new Canvas();
		c.setMatrix( mMatrix);
		draw(c);
		this.invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mMatrix != null) {
			// Canvas.concat adds the matrix to the canvas transform, keeping the view's own offset.
			canvas.concat(mMatrix);
		}
		super.onDraw(canvas);
	}

}
