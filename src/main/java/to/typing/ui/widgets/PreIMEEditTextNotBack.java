/*
 * EditText that hands its pre-IME key handling entirely to an optional listener. Unlike
 * PreIMEEditText, it never calls the default handling, so the listener's boolean alone decides
 * whether a key is consumed before the IME sees it.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class PreIMEEditTextNotBack extends EditText {


	public PreIMEEditTextNotBack(Context context) {
		super(context);
	}
	
    public PreIMEEditTextNotBack(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public PreIMEEditTextNotBack(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
    
    public interface OnPreImeListener {
        public boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    private OnPreImeListener mOnPreImeListener = null;
	
	public void setOnPreImeListener(OnPreImeListener l) {
		mOnPreImeListener = l;
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// With no listener the result stays false, so every key goes on to the IME.
		boolean result = false;
		if (mOnPreImeListener != null){
			result = mOnPreImeListener.onKeyPreIme(keyCode, event);
		}
		return result;
      
	}
}
