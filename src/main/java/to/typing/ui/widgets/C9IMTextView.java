package to.typing.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import to.typing.R;
import to.typing.util.FontUtils;

/**
 * TextView in the app's fonts. The font comes from the C9IMTextView styleable (the same one
 * C9IMButton reads): an enum 0 to 3 that FontUtils maps to an asset; without it the default
 * typeface stays.
 */
public class C9IMTextView extends TextView {

	public C9IMTextView(Context context) {
		super(context);
	}

	public C9IMTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public C9IMTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.C9IMTextView, defStyle, 0);
		int fontId = attributes.getInt(R.styleable.C9IMTextView_customFont, -1);
		attributes.recycle();
		if (fontId != -1 && !isInEditMode())
			setTypeface(FontUtils.getTypeface(context, fontId));
	}
}
