package to.typing.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Dims on press only while enabled. Release always restores full opacity.
 */
public class MusicyouRelativeLayout extends RelativeLayout {
	
	public MusicyouRelativeLayout (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	//constructor
	public MusicyouRelativeLayout (Context context, AttributeSet set) {
		super (context, set);
	}

	public MusicyouRelativeLayout (Context context) {
		super (context);
	}

	//this method is executed as the view is pushed or released
	public boolean onTouchEvent (MotionEvent motionEvent) {
		//check the type of action
		if (motionEvent.getAction () == MotionEvent.ACTION_DOWN && this.isEnabled ()) {
			//set transparency to 70%
			setAlpha (0.7f);
		}
		else if (motionEvent.getAction () == MotionEvent.ACTION_UP) {
			//return the opacity to normal
			setAlpha (1.0f);
		}
		// Every event is passed on, so the superclass click and touch handling still runs.
		return super.onTouchEvent (motionEvent);
	} 
}
