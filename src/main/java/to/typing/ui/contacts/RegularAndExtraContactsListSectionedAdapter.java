/*
 * Supplies the section ids and header views for a contacts list that splits app contacts and phone
 * contacts into two sections of one SectionedAdapter. getHeaderForSection inflates a header row
 * when none is recycled, keeps the title TextView as the view tag, and picks the title string from
 * the section id. sectionHasHeader returns false for every section.
 */
package to.typing.ui.contacts;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import to.typing.R;
import to.typing.util.SectionedAdapter;

/**
 * Sectioned adapter used by the contacts list to display two sections - app
 * contacts and extra (phone) contacts.
 * 
 */
public class RegularAndExtraContactsListSectionedAdapter extends SectionedAdapter {
		
	/**
	 * These section ids are compared in getHeaderForSection. Any other id leaves the recycled
	 * header's title text unchanged.
	 */
	public static final int SECTION_EXTRA_CONTACTS = 2;
	public static final int SECTION_APP_CONTACTS = 3;
	
	private Context mContext = null;

	public RegularAndExtraContactsListSectionedAdapter(Context context) {
		mContext = context;
	}
		
	@Override
	protected boolean sectionHasHeader(int section) {		
		return false;
	}

	@Override
	protected View getHeaderForSection(int section, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.basic_list_section_header, parent, false);
			// The tag holds the title TextView itself, so a recycled header skips the findViewById
			// lookup.
			convertView.setTag(convertView.findViewById(R.id.basic_section_header_title));
		}

		//set the header up
		TextView title = (TextView) convertView.getTag();
		Resources res = mContext.getResources();
		if (section == SECTION_APP_CONTACTS) {
			title.setText(res.getString(R.string.extra_contacts_app_name_contacts, "musicyou"));
		} else if (section == SECTION_EXTRA_CONTACTS) {
			title.setText(res.getString(R.string.extra_contacts_extra_contacts));
		}		

		return convertView;
	}
}
