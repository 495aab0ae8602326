/*
 * Keeps one shared set of image search filters in groups and persists the user's choices in
 * private SharedPreferences. The first getInstance call builds the default groups, then overrides
 * each filter's selected flag from a saved comma-separated list of names. Callers change selected
 * flags on the list from getFilters and then call saveFilters; a separate preference key holds the
 * name of the current filter.
 */
package to.typing.ui.cloud.images;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import to.typing.R;
import to.typing.util.Utils;

public class SearchFilters {
	private static final String IMAGE_SEARCH_FILTER_PREFERENCES = "image_search_filter_prefs";
	private static final String IMAGE_SEARCH_FILTER_SELECTED_FILTERS = "selected_filters";
	private static final String IMAGE_SEARCH_FILTER_CURRENT_FILTER = "current_filter";
	
	/**
	 * Static because getDefaultFilters reads it to resolve a theme attribute, so it must be set
	 * before that call.
	 */
	private static Context mContext = null;
	private static SearchFilters mInstance = null;
	private SharedPreferences mPrefs = null;
	private ArrayList<ArrayList<SearchFilter>> mAvailableFilters = null;
	
	private SearchFilters(){}

	public static synchronized SearchFilters getInstance(Context context){
		// Only the first call builds the instance; the context passed to later calls is ignored.
		if (mInstance == null){
			mInstance = new SearchFilters();
			mContext = context;
			SharedPreferences prefs = context.getSharedPreferences(IMAGE_SEARCH_FILTER_PREFERENCES, Context.MODE_PRIVATE);
			mInstance.mPrefs = prefs;
			mInstance.mAvailableFilters = getDefaultFilters();
			String filterStr = prefs.getString(IMAGE_SEARCH_FILTER_SELECTED_FILTERS, null); 
			if (filterStr != null){
				// Each filter ends up selected only if its name is in the saved list, so defaults
				// are overwritten, e.g. a saved "all,canihas,tumblr,lolcat" deselects 9gag and
				// selects canihas.
				HashSet<String> selectedFilters = new HashSet<String>(Arrays.asList(filterStr.split(",")));
				for (ArrayList<SearchFilter> filters : mInstance.mAvailableFilters){
					for (SearchFilter filter : filters){
						filter.selected = selectedFilters.contains(filter.name);
					}
				}
			}
		}
		return mInstance;
	}

	private static ArrayList<ArrayList<SearchFilter>> getDefaultFilters() {
		// Group 0 holds only the fixed "all" filter; each other group starts with its first filter
		// selected, and ids run from 0 to 8 across the groups.
		ArrayList<ArrayList<SearchFilter>> allFilters = new ArrayList<ArrayList<SearchFilter>>();
		ArrayList<SearchFilter> all = new ArrayList<SearchFilter>();
		all.add(new SearchFilter("all", true, "", 0,
						R.drawable.filters_all_disable,
						R.drawable.filters_all_enable,
						Utils.getResourceId(mContext,
								R.attr.theme_DrawableWidgetFilterAll), 
								true, 0));
		allFilters.add(all);
		ArrayList<SearchFilter> memes = new ArrayList<SearchFilter>();
		memes.add(new SearchFilter("9gag", true, "site:9gag.com", R.drawable.chating_filters_settings_9gag,
				R.drawable.filters_9gag_disable,
				R.drawable.filters_9gag_enable,
				R.drawable.gag9_bg,
				false, 1));
		memes.add(new SearchFilter("canihas", false, "site:cheezburger.com", R.drawable.chating_filters_settings_cheezburger,
				R.drawable.filters_cheezburger_disable,
				R.drawable.filters_cheezburger_enable,
				R.drawable.cheez_burger_bg,
				false, 2));
		memes.add(new SearchFilter("meme", false, "meme", R.drawable.chating_filters_settings_meme,
				R.drawable.filters_meme_disable,
				R.drawable.filters_meme_enable,
				R.drawable.meme_bg, false, 3));
		allFilters.add(memes);
		ArrayList<SearchFilter> snapshots = new ArrayList<SearchFilter>();
		snapshots.add(new SearchFilter("tumblr", true, "site:tumblr.com", R.drawable.chating_filters_settings_tumblr,
				R.drawable.filters_tumblr_disable,
				R.drawable.filters_tumblr_enable,
				R.drawable.tumblr_bg,
				false, 4));
		snapshots.add(new SearchFilter("weheartit", false, "site:weheartit.com", R.drawable.chating_filters_settings_weheartit,
				R.drawable.filters_weheartit_disable,
				R.drawable.filters_weheartit_enable,
				R.drawable.weheartit_bg,
				false, 5));
		snapshots.add(new SearchFilter("pinterest", false, "site:pinterest.com", R.drawable.chating_filters_settings_pinterest,
				R.drawable.filters_pinterest_disable,
				R.drawable.filters_pinterest_enable,
				R.drawable.weheartit_bg,
				false, 6));
		allFilters.add(snapshots);
		ArrayList<SearchFilter> animals = new ArrayList<SearchFilter>();
		animals.add(new SearchFilter("lolcat", true, "lolcat", R.drawable.chating_filters_settings_lolcat,
				R.drawable.filters_lolcat_disable,
				R.drawable.filters_lolcat_enable,
				R.drawable.c9im_chating_widget_images_filters_lolcat,
				false, 7));
		animals.add(new SearchFilter("loldog", false, "dog", R.drawable.chating_filters_settings_loldog,
				R.drawable.filters_loldog_disable,
				R.drawable.filters_loldog_enable,
				R.drawable.c9im_chating_widget_images_filters_lodog,
				false, 8));
		allFilters.add(animals);
		return allFilters;
	}
	
	/**
	 * Returns the field itself, so flag changes made by callers are what saveFilters writes.
	 */
	public ArrayList<ArrayList<SearchFilter>> getFilters(){
		return mAvailableFilters;
	}
	
	public boolean saveFilters(){
		String selectedFiltersStr = null;
		boolean first = true;
		// Because of the break, only the first selected filter of each group is written; with the
		// defaults this gives "all,9gag,tumblr,lolcat".
		for (ArrayList<SearchFilter> filters : mInstance.mAvailableFilters){
			for (SearchFilter filter: filters){
				if (filter.selected){
					if (first){
						selectedFiltersStr = filter.name; 
						first = false;
					}
					else{
						selectedFiltersStr += ","+filter.name;
					}
					break;
				}
			}
		}
		
		// If nothing is selected the value stays null, which SharedPreferences treats as removing
		// the key, so the next fresh load keeps the defaults; commit writes synchronously and
		// reports success.
		SharedPreferences.Editor edit = mPrefs.edit();
		edit.putString(IMAGE_SEARCH_FILTER_SELECTED_FILTERS, selectedFiltersStr);
		return edit.commit();
	}
	
	public SearchFilter getCurrentFilter(){
		// Falls back to "all" when no current filter was stored; returns null if the stored name
		// matches no filter.
		String currentFilterName = mPrefs.getString(IMAGE_SEARCH_FILTER_CURRENT_FILTER, "all");
		for (ArrayList<SearchFilter> filters : mInstance.mAvailableFilters){
			for (SearchFilter filter : filters){
				if (filter.name.equals(currentFilterName)){
					return filter;
				}
			}
		}		
		return null;
	}
	
	/**
	 * Index of the group holding the current filter, e.g. "tumblr" gives 2, or 0 when the name is
	 * not found.
	 */
	public int getCurrentFilterScopeIndex(){
		String currentFilterName = mPrefs.getString(IMAGE_SEARCH_FILTER_CURRENT_FILTER, "all");
		for (int i = 0; i < mInstance.mAvailableFilters.size(); i++){
			ArrayList<SearchFilter> filters = mInstance.mAvailableFilters.get(i);
			for (SearchFilter filter : filters){
				if (filter.name.equals(currentFilterName)){
					return i;
				}
			}
		}		
		return 0;		
	}
	
	public boolean setCurrentFilter(SearchFilter filter){
		SharedPreferences.Editor edit = mPrefs.edit();
		// Only the name is stored; no selected flag is touched.
		edit.putString(IMAGE_SEARCH_FILTER_CURRENT_FILTER, filter.name);
		return edit.commit();
	}
}
