/*
 * A Button whose typeface can be set from a layout attribute or from an asset font. The attribute
 * constructors read an int font id from the C9IMTextView styleable and pass it to FontUtils; the
 * context-only constructor leaves the default typeface. Both paths skip font loading in the layout
 * editor.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import to.typing.Log;
import to.typing.R;
import to.typing.util.FontUtils;

public class C9IMButton extends Button {

	private final static String TAG = C9IMButton.class.getName();

	public C9IMButton(Context context) {
		super(context);

	}

	public C9IMButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.C9IMTextView, 0, 0);
		customizeView(attributes);
		attributes.recycle();
	}
	
	public C9IMButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.C9IMTextView, defStyle, 0);
		customizeView(attributes);
		attributes.recycle();
	}
	
	public void customizeView(TypedArray attributes)
	{
		if (!isInEditMode())
		{
			// We start by getting the custom font id defined in the xml file
			int fontId = attributes.getInt(0, -1);
			if(fontId != -1)
				setTypeface(FontUtils.getTypeface(getContext(), fontId));
		}
	}

	public boolean setCustomFont(Context ctx, String asset)
	{
		Typeface tf = null;
		if (!isInEditMode())
		{
			try
			{
				// If loading fails, tf stays null and setTypeface(null) is applied. The method
				// returns true whether or not the font loaded.
				tf = Typeface.createFromAsset(ctx.getAssets(), asset);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Could not get typeface: " + e.getMessage() + "font:" + asset);
			}
			setTypeface(tf);
		}
		return true;
	}
}
