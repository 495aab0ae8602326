/*
 * Gives a filtering widget its cursors by sending the typed text and fixed filter options to
 * SearchQueryHelper.cursorForUserSearchQuery. A constructor sets the options once, and every query
 * reuses them.
 */
package to.typing.util;

import android.content.Context;
import android.database.Cursor;
import android.widget.FilterQueryProvider;

import java.util.List;

public class ContactsFilterQueryProvider implements FilterQueryProvider {

	private Context mContext = null;
	private boolean mOnlyContacts = false;
	private List<String> mOnlyFromThisJids = null;
	private List<String> mNotFromThisJids = null;
	private boolean mShowOnlyTypingUsers = false;
	
	/**
	 * This four-argument form leaves mShowOnlyTypingUsers at false.
	 */
	public ContactsFilterQueryProvider(Context context, boolean onlyContacts,
			List<String> onlyFromThisJids,
			List<String> notFromThisJids) {
		mContext = context;
		mOnlyContacts = onlyContacts;
		mOnlyFromThisJids = onlyFromThisJids;
		mNotFromThisJids = notFromThisJids;
	}
	
	public ContactsFilterQueryProvider(Context context, boolean onlyContacts,
			List<String> onlyFromThisJids,
			List<String> notFromThisJids, boolean onlyTypingUsers) {
		mContext = context;
		mOnlyContacts = onlyContacts;
		mOnlyFromThisJids = onlyFromThisJids;
		mNotFromThisJids = notFromThisJids;
		mShowOnlyTypingUsers = onlyTypingUsers;
	}
	
	@Override
	public Cursor runQuery(CharSequence constraint) {
		// A null constraint, as when the filter is cleared, becomes an empty string, so the search
		// helper never receives null.
		CharSequence target = constraint != null ? constraint : "";

		Cursor result = SearchQueryHelper.cursorForUserSearchQuery(mContext,
				target.toString(), mOnlyContacts, mOnlyFromThisJids,
				mNotFromThisJids, mShowOnlyTypingUsers);
		

		return result;
	}

}
