package to.typing.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;
import android.widget.SearchView;

/**
 * SearchView that offers its suggestions from the first typed letter (SearchView's own text
 * box waits for two).
 */
public class C9IMSearchView extends SearchView {

	public C9IMSearchView(Context context) {
		super(context);
		showSuggestionsFromFirstLetter();
	}

	public C9IMSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		showSuggestionsFromFirstLetter();
	}

	private void showSuggestionsFromFirstLetter() {
		int id = getResources().getIdentifier("android:id/search_src_text", null, null);
		if (findViewById(id) instanceof AutoCompleteTextView)
			((AutoCompleteTextView) findViewById(id)).setThreshold(1);
	}
}
