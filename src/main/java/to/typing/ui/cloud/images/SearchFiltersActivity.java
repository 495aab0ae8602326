/*
 * Builds a settings screen of selectable image search filters, one boxed group per filter group
 * from SearchFilters except the first group. Each row's EntryHolder, kept both as the view's tag
 * and in mEntryMap, links the filter, its group and its views. Tapping an unselected row moves the
 * group's selection to it, saves at once and marks the screen changed; leaving through back
 * reports RESULT_OK only if something changed.
 */
package to.typing.ui.cloud.images;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

import to.typing.R;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.util.Utils;

public class SearchFiltersActivity extends C9IMFragmentActivity {
	private SearchFilters mSearchFilters = null;
	private boolean mChanged = false;
	/**
	 * Keyed by the filter objects themselves; SearchFilter defines no equals or hashCode, so
	 * lookups match by identity.
	 */
	private HashMap<SearchFilter, EntryHolder> mEntryMap = new HashMap<SearchFilter, EntryHolder>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_images_search_filters);
		boolean skipFirstFilter = false;
		
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup holder = (ViewGroup)findViewById(R.id.holderView);
		ViewGroup groupView = null;
		mSearchFilters = SearchFilters.getInstance(this);
		
		// Create the UI entries from our filters' information. 
		for (ArrayList<SearchFilter> filters : mSearchFilters.getFilters()){
			// Skips the first group, which holds the fixed "all" filter.
			if (!skipFirstFilter){
				skipFirstFilter = true;
				continue;
			}
			groupView = (ViewGroup)inflater.inflate(R.layout.cloud_images_search_filters_group, holder, false);
			int size = filters.size();
			for (int i = 0; i < size; i++){
				SearchFilter filter = filters.get(i);
				
				// Determine which UI entries the current filter point to.
				int entryId = 0;
				boolean separate = true;
				// Row layout depends on position: three filters give top, middle, bottom; two give
				// top and bottom; a lone filter gets the top layout since i == 0 is checked first.
				// Every row but the first gets a separator above it.
				if (i == 0){
					entryId = R.layout.cloud_images_search_filters_top_entry;
					separate = false;
				}
				else if (i+1 == size){
					entryId = R.layout.cloud_images_search_filters_bottom_entry;
				}
				else{
					entryId = R.layout.cloud_images_search_filters_middle_entry;
				}
				
				// If necessary, add a separator line.
				if (separate){
					ImageView ll = new ImageView(SearchFiltersActivity.this);
					ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					ll.setImageResource(R.drawable.chating_filters_box_separator);
					groupView.addView(ll);
				}

				// Create the UI entry.
				View entry = inflater.inflate(entryId, groupView, false);
				ImageView logo = (ImageView)entry.findViewById(R.id.filter_logo);
				ImageView checkMark = (ImageView)entry.findViewById(R.id.checkMark);
				EntryHolder holderItem = new EntryHolder(filter, filters, entry, logo, checkMark);
				entry.setTag(holderItem);
				
				// Add the entry to the translate table allowing retrieving it given a filter.
				mEntryMap.put(filter, holderItem);
				entry.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// If this got clicked and was not selected, de-select the previously selected filter
						// and select this one.
						EntryHolder holder = (EntryHolder)v.getTag();
						// Tapping an already selected row does nothing, so the screen never leaves
						// a group with no selection. Otherwise the first selected filter in the
						// group is cleared and its row refreshed through mEntryMap, then this one
						// is selected and saved.
						if (!holder.filter.selected){
							for (SearchFilter filterCurr : holder.filterGroup){
								if (filterCurr.selected){
									filterCurr.selected = false;
									EntryHolder eh = mEntryMap.get(filterCurr);
									eh.updateVisibility();
									break;
								}
							}
							holder.filter.selected = true;
							holder.updateVisibility();
							mSearchFilters.saveFilters();
							SearchFiltersActivity.this.mChanged = true;
						}
					}
				});
				groupView.addView(entry);
			}
			holder.addView(groupView);
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Reports whether any selection changed during this visit.
		setResult((mChanged)?RESULT_OK:RESULT_CANCELED, returnIntent);
		finish();
		Utils.setLeaveAnimation(this);
	}
	
	private class EntryHolder{
		public View entry = null;
		public ImageView logo = null;
		public ImageView checkmark = null;
		public SearchFilter filter = null;
		public ArrayList<SearchFilter> filterGroup =  null;
		
		public EntryHolder(SearchFilter filter, ArrayList<SearchFilter> group, View entry, ImageView logo, ImageView checkMark){
			this.entry = entry;
			this.logo = logo;
			this.checkmark = checkMark;
			this.filter = filter;
			this.filterGroup = group;
			logo.setImageResource(filter.image);
			updateVisibility();
		}
		
		public void updateVisibility(){
			// Shows the check mark only for a selected filter and mirrors the flag into the row's
			// selected state.
			checkmark.setVisibility((filter.selected)?View.VISIBLE:View.INVISIBLE);
			entry.setSelected(filter.selected);
		}
	}
}
