/*
 * EditText that reports each pre-IME key event to an optional listener and then still runs the
 * default handling. The listener can observe keys such as back before the IME gets them, but it
 * cannot consume them.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PreIMEEditText extends EditText {

	public PreIMEEditText(Context context) {
		super(context);
	}
	
    public PreIMEEditText(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public PreIMEEditText(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    public interface OnPreImeListener {
        public void onKeyPreIme(int keyCode, KeyEvent event);
    }
	
	private OnPreImeListener mOnPreImeListener = null;
	
	public void setOnPreImeListener(OnPreImeListener l) {
		// Only one listener is held, and passing null stops the notifications.
		mOnPreImeListener = l;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {

		if (mOnPreImeListener != null)
			mOnPreImeListener.onKeyPreIme(keyCode, event);
		
		// The listener returns nothing, so the superclass result alone decides whether the event
		// is consumed.
		return super.onKeyPreIme(keyCode, event);
	}
}
