/*
 * The constructor builds all the content in code. A clickable back group holding an arrow image
 * and a label sits at the left, and a text showing the app name sits right of it; both are centred
 * vertically. Callers reach the back group to attach a click handler, swap the arrow drawable or
 * hide the name text.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import to.typing.R;

/**
 * Action bar drawn as a plain view for full-screen readers: a back button (arrow and word) on
 * the left, then the app's icon.
 */
public class FakeActionBar extends RelativeLayout {

	private final LinearLayout mBackButton;
	private final ImageView mBackArrow;
	private final TextView mIcon;

	public FakeActionBar(Context context) {
		this(context, null);
	}

	public FakeActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This is 8 dp converted to pixels for the current screen density; at density 2.0 it is 16
		// px, and the label gets half of it on its left.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
				getResources().getDisplayMetrics());

		mBackButton = new LinearLayout(context);
		// The back group needs an id because the name text's RIGHT_OF rule refers to it;
		// generateViewId gives one that does not clash with generated resource ids.
		mBackButton.setId(View.generateViewId());
		mBackButton.setOrientation(LinearLayout.HORIZONTAL);
		mBackButton.setGravity(Gravity.CENTER_VERTICAL);
		mBackButton.setClickable(true);
		mBackButton.setPadding(padding, padding, padding, padding);
		mBackArrow = new ImageView(context);
		mBackArrow.setImageResource(R.drawable.views_back_arrow);
		mBackButton.addView(mBackArrow);
		TextView backText = new TextView(context);
		backText.setText(R.string.views_back);
		backText.setTextColor(getResources().getColor(R.color.views_bar_text));
		backText.setPadding(padding / 2, 0, 0, 0);
		mBackButton.addView(backText);
		RelativeLayout.LayoutParams backLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backLp.addRule(ALIGN_PARENT_LEFT);
		backLp.addRule(CENTER_VERTICAL);
		addView(mBackButton, backLp);

		mIcon = new TextView(context);
		mIcon.setText(R.string.app_name);
		mIcon.setTextColor(getResources().getColor(R.color.views_bar_text));
		mIcon.setPadding(padding, padding, padding, padding);
		RelativeLayout.LayoutParams iconLp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		iconLp.addRule(RIGHT_OF, mBackButton.getId());
		iconLp.addRule(CENTER_VERTICAL);
		addView(mIcon, iconLp);

		// A background set from the XML attributes is kept; the bar colour is applied only when
		// there is none.
		if (getBackground() == null)
			setBackgroundResource(R.color.views_bar_background);
	}

	public View getBackButton() {
		return mBackButton;
	}

	public void setBackArrow(Drawable arrow) {
		mBackArrow.setImageDrawable(arrow);
	}

	public void hideIcon() {
		mIcon.setVisibility(View.GONE);
	}
}
