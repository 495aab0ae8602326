/*
 * A ScrollView that, while locked to the bottom, replaces every scroll request with a jump toward
 * the end and re-enables touch ignoring. Touches are ignored from the start, so callers must call
 * setToIgnoreTouch(false) before the user can drag.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class BottomLockScrollView extends ScrollView { 
	private boolean mLockedToBottom=false;
	/**
	 * Starts true, so onTouchEvent swallows touches until this is cleared.
	 */
	private boolean isToIgnoreTouch=true;

	public BottomLockScrollView(Context context) {
		super(context);
	}

	public BottomLockScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BottomLockScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	public boolean isToIgnoreTouch() {
		return isToIgnoreTouch;
	}

	public void setToIgnoreTouch(boolean isToIgnoreTouch) {
		this.isToIgnoreTouch = isToIgnoreTouch;
	}

	public void setLockedToBottom(boolean isLocked) {
		this.mLockedToBottom=isLocked;
	}
	
	public boolean isLockedToBottom(){
		return mLockedToBottom;
	}
	

	@Override
	public void scrollBy (int x, int y)
	{
		if (mLockedToBottom)
		{
			// The requested offset is discarded; ScrollView clamps the fixed downward offset to
			// the scrollable range.
			super.scrollBy (0, 20000);
			setToIgnoreTouch(true);
		}
		else
		{
			super.scrollBy (x, y);
		}
	}

	@Override
	public void scrollTo (int x, int y) 
	{
		
		if (mLockedToBottom)
		{
			super.scrollTo (0, 20000);
			setToIgnoreTouch(true);
		}
		else
		{
			super.scrollTo (x, y);
		}
	}

	@Override
	protected void onScrollChanged (int l, int t, int oldl, int oldt)
	{
		if (mLockedToBottom)
		{
			// Any scroll change while locked snaps back to the bottom through fullScroll.
			fullScroll(View.FOCUS_DOWN);
			setToIgnoreTouch(true);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so ScrollView never starts a drag.
		if(isToIgnoreTouch)
			return true;
		return super.onTouchEvent(ev);
	}
}
