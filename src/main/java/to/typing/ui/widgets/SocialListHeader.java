/*
 * Header row for social lists that inflates its layout into itself in every constructor; the title
 * constructor also fills in the title text view.
 */
package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import to.typing.R;

public class SocialListHeader extends RelativeLayout {
	
	private TextView mTitle;	
	
	public SocialListHeader(Context context) {
		super(context);
		init(context);
	}
	
	public SocialListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public SocialListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public SocialListHeader(Context context, String title) {
		super(context);
		init(context);
		
		setHeaderTitle(title);
	}
	
	private void init(Context context) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		
		// Attaching to root makes the inflated views children of this layout, which is what lets
		// findViewById locate header_title.
		inflater.inflate(R.layout.social_list_header, this, true);
	}
	
	private void setHeaderTitle(String title) {
		getHeaderTitle().setText(title);
	}
	
	/**
	 * Looks the title view up once and caches it; if the layout has no header_title, it returns
	 * null and the next call looks again.
	 */
	private TextView getHeaderTitle() {
		if (mTitle == null) {
			mTitle = (TextView) findViewById(R.id.header_title);
		}
		
		return mTitle;
	}
}
