/*
 * An EditText that keeps the keyboard's Enter action for multiline input and forwards key-up
 * events seen before the IME to a registered Activity's onKeyDown.
 */
package to.typing.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class MultilineActionEditText extends EditText {
	
	/**
	 * Declared as Object but cast to Activity in onKeyPreIme; only setListener assigns it.
	 */
	Object mListener	= null;
	Bitmap mBitmap		= null;

	public MultilineActionEditText(Context context) {
		super(context);
	}
	
	public MultilineActionEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MultilineActionEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setListener(Activity activ) {
		mListener = activ;
	}
	
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
	    InputConnection conn = super.onCreateInputConnection(outAttrs);
	    // Multiline EditTexts set IME_FLAG_NO_ENTER_ACTION; clearing it lets the keyboard show the
	    // imeOptions action on its Enter key.
	    outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
	    
	    return conn;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean isConsumed = false;

	    // Only ACTION_UP events reach the activity, through onKeyDown. Its return value decides
	    // consumption, and false lets normal pre-IME handling continue.
	    if (event.getAction() == KeyEvent.ACTION_UP) {
	        if (mListener != null)
	            isConsumed = ((Activity)mListener).onKeyDown(keyCode, event);
	    }
	    
	    return isConsumed;
	}
	
	public Bitmap getBitmap() {		
		return mBitmap;
	}
}
