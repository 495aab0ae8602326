/*
 * A SurfaceView that, when its flag is set, replaces the normal draw with a cleared circle. draw
 * then skips super.draw and paints a circle in CLEAR mode, centered on the canvas, with a radius
 * of half the canvas width. setUseCircularShape requests a redraw so the change shows.
 */
package to.typing.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.SurfaceView;

import to.typing.Log;

public class EnhancedSurfaceView extends SurfaceView {

	private final static String TAG = "EnhancedSurfaceView";
	
	private boolean useCircularShape = false;
	
	public EnhancedSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public EnhancedSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedSurfaceView(Context context) {
		super(context);
	}

	public boolean isUseCircularShape() {
		return useCircularShape;
	}

	public void setUseCircularShape(boolean useCircularShape) {
		this.useCircularShape = useCircularShape;
		// postInvalidate may be called from any thread, unlike invalidate.
		postInvalidate();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (useCircularShape) {
			Log.d(TAG, "Using Circular Shape");
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			Path circ = new Path();
			Log.d(TAG, "[Canvas] W:" + canvas.getWidth() + " H:" + canvas.getHeight());
			// With a radius of half the width, a 400x600 canvas gets a circle centered at
			// (200,300) spanning x 0 to 400, which leaves 100-pixel bands above and below
			// untouched; integer division rounds odd sizes down.
			circ.addCircle(canvas.getWidth()/2, canvas.getHeight()/2, canvas.getWidth()/2, Path.Direction.CW);
			canvas.drawPath(circ, paint);
		} else {
			super.draw(canvas);
		}
	}
}
