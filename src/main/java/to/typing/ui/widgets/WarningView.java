/*
 * Base warning banner made of an icon, a text view and a button area with left and right buttons.
 * The constructors inflate nothing, so a subclass must call init before any setter or getter is
 * used; until then every view field is null.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import to.typing.R;

public class WarningView extends RelativeLayout {

	private ImageView mImage;
	private C9IMTextView mTextView;
	private C9IMTextView mRightButtonTextView, mLeftButtonTextView;
	private View mButtonHolder;

	public WarningView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WarningView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WarningView(Context context) {
		super(context);
	}

	/**
	 * Inflating with attachToRoot adds the views as children of this layout, and the views are
	 * then bound by id; the casts require warning_text, right_button and left_button to be
	 * C9IMTextView in the layout.
	 */
	protected void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.warning_notification_view, this, true);

		mImage = (ImageView) findViewById(R.id.warning_icon);
		mTextView = (C9IMTextView) findViewById(R.id.warning_text);
		mButtonHolder = findViewById(R.id.warning_buttons_area);

		mRightButtonTextView = (C9IMTextView) findViewById(R.id.right_button);
		mLeftButtonTextView = (C9IMTextView) findViewById(R.id.left_button);
	}

	protected View getWarningButtonArea() {
		return mButtonHolder;
	}

	public void setWarningImageResource(int resource) {
		// Loads the drawable from this view's resources, so the id must name a drawable.
		mImage.setImageDrawable(getResources().getDrawable(resource));
	}

	public void setWarningText(int resource) {
		// The int overload resolves a string resource id, while the CharSequence overload below
		// sets literal text.
		mTextView.setText(resource);
	}

	public void setWarningText(CharSequence text) {
		mTextView.setText(text);
	}

	protected C9IMTextView getWarningTextView() {
		return mTextView;
	}

	protected C9IMTextView getLeftButtonTextView() {
		return mLeftButtonTextView;
	}

	protected C9IMTextView getRightButtonTextView() {
		return mRightButtonTextView;
	}
}
