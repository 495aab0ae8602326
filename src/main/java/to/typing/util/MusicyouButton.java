package to.typing.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * onTouchEvent only changes alpha and then passes the event to Button, so click handling stays in
 * the superclass.
 */
@SuppressLint ("ClickableViewAccessibility")
public class MusicyouButton extends Button {
	
	public MusicyouButton (Context context, AttributeSet attrs, int defStyle) {
		super (context, attrs, defStyle);
	}

	//constructor
	public MusicyouButton (Context context, AttributeSet set) {
		super (context, set);
	}

	public MusicyouButton (Context context) {
		super (context);
	}

	//this method is executed as the view is pushed or released
	public boolean onTouchEvent (MotionEvent motionEvent) {
		//check the type of action
		if (motionEvent.getAction () == MotionEvent.ACTION_DOWN) {
			//set transparency to 70%
			setAlpha (0.7f);
		}
		else if (motionEvent.getAction () == MotionEvent.ACTION_UP
				|| motionEvent.getAction () == MotionEvent.ACTION_CANCEL) {
			//return the opacity to normal
			setAlpha (1.0f);
		}
		// Every event, including down and up, still reaches Button, so clicks behave as normal.
		return super.onTouchEvent (motionEvent);
	} 
}
