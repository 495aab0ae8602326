package to.typing.ui.contacts;

import android.content.Context;

/**
 * Sectioned adapter used by the contacts search list to display two sections -
 * app contacts and extra (phone) contacts.
 * 
 */
public class RegularAndExtraContactsSearchListSectionedAdapter extends RegularAndExtraContactsListSectionedAdapter {

	public RegularAndExtraContactsSearchListSectionedAdapter(Context context) {
		super(context);
	}

	/**
	 * Overridden explicitly so the search list has no headers, whatever the parent returns.
	 */
	@Override
	protected boolean sectionHasHeader(int section) {
		// no title for filtered list
		return false;
	}		

}
