/*
 * Tabbed screen that hosts up to three fragment tabs: featured, search and favorites. Each tab is
 * added only when a subclass has set its fragment class, the layout id and the preference names
 * before onCreate runs. Tab icons and label colours come from theme attributes and change with the
 * selected state. The chosen tab is kept in two ways: in the saved-instance bundle when the
 * activity is recreated, and in shared preferences, written on back press and read on a fresh
 * start.
 */
package to.typing.ui.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;

import to.typing.Log;
import to.typing.R;
import to.typing.ui.widgets.C9IMFragmentActivity;
import to.typing.ui.widgets.C9IMTextView;
import to.typing.util.TabManager;
import to.typing.util.Utils;

public class CloudMediaActivity extends C9IMFragmentActivity {
   
   private TabHost mTabHost;
   private TabManager mTabManager;
   
   private static final String TAB_FEATURED_TAG = "featured";
   private static final String TAB_SEARCH_TAG = "search";
   private static final String TAB_FAVORITES_TAG = "favorites";
   
   /**
    * Preference file and key; they are non-final so subclasses can replace them before onCreate.
    */
   protected String TAB_PREFERENCES = "image_tab_prefs";
   protected String TAB_SELECTED = "tab_selected";
   
   /**
    * Must be set before onCreate, which passes it straight to setContentView.
    */
   protected int mLayoutId;
   
   /**
    * A null class means that tab is not created.
    */
   private Class mFeaturedFragment = null;
   private Class mSearchFragment = null;
   private Class mFavoritesFragment = null;
   
   protected String TAG = CloudMediaActivity.class.getName();
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(mLayoutId);
      
      // The layout must hold a TabHost with the platform tabhost id and a tabcontent container.
      mTabHost = (TabHost) findViewById(android.R.id.tabhost);
      // A TabHost found by id must be set up before any tab is added.
      mTabHost.setup();
      
      mTabManager = new TabManager(this, mTabHost, android.R.id.tabcontent);
      
      if (mFeaturedFragment != null) {
         addTab(TAB_FEATURED_TAG, R.string.tab_featured,
               stateListDrawable(R.attr.theme_DrawableFeaturedIconSelected, R.attr.theme_DrawableFeaturedIconNormal),
               mFeaturedFragment);
      }
      
      if (mSearchFragment != null) {
         addTab(TAB_SEARCH_TAG, R.string.tab_search,
               stateListDrawable(R.attr.theme_DrawableSearchIconSelected, R.attr.theme_DrawableSearchIconNormal),
               mSearchFragment);
      }
      
      if (mFavoritesFragment != null) {
         addTab(TAB_FAVORITES_TAG, R.string.tab_favorite,
               stateListDrawable(R.attr.theme_DrawableFavoritesIconSelected, R.attr.theme_DrawableFavoritesIconNormal),
               mFavoritesFragment);
      }
      
      // The index counts only the tabs actually added; the default 1 picks the second one, which
      // is search when all three exist.
      int selectedTab = 1;
      
      // Check preferences for the last selected tab.
      if (savedInstanceState == null) {
         // A fresh start reads the value stored by onBackPressed, while recreation uses the bundle
         // written by onSaveInstanceState.
         SharedPreferences prefs = getSharedPreferences(TAB_PREFERENCES, 0);
         selectedTab = prefs.getInt(TAB_SELECTED, 1);
      } else {
         selectedTab = savedInstanceState.getInt(TAB_SELECTED, 1);
      }
      mTabHost.setCurrentTab(selectedTab);
   }
   
   private StateListDrawable stateListDrawable(int stateSelected, int stateDefault) {
      // Add selected state.
      StateListDrawable sld = new StateListDrawable();
      // States are matched in order, so the selected state must come before the empty set, which
      // matches every state.
      sld.addState(new int[] { android.R.attr.state_selected }, Utils.getDrawableFromTheme(this, stateSelected));
      sld.addState(new int[] {}, Utils.getDrawableFromTheme(this, stateDefault));
      return sld;
   }
   
   /**
    * Stores the selected tab; it is read back from the bundle in onCreate.
    */
   @Override
   protected void onSaveInstanceState(Bundle bundle) {
      bundle.putInt(TAB_SELECTED, mTabHost.getCurrentTab());
      super.onSaveInstanceState(bundle);
   }
   
   @Override
   public void onBackPressed() {
      InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
      
      if (mTabHost != null) {
         // Hides the keyboard before the screen is left.
         imm.hideSoftInputFromWindow(mTabHost.getWindowToken(), 0);
         
         int currentTab = mTabHost.getCurrentTab();
         
         // Save tab selection.
         SharedPreferences prefs = getSharedPreferences(TAB_PREFERENCES, 0);
         SharedPreferences.Editor editor = prefs.edit();
         editor.putInt(TAB_SELECTED, mTabHost.getCurrentTab());
         // commit writes at once and returns false on failure; a failure is only logged and back
         // navigation still goes ahead.
         boolean success = editor.commit();
         if (!success) {
            Log.e(TAG, "Failed to save cloud images selected tab to preferences");
         }
      }
      super.onBackPressed();
   }
   
   /**
    * Adds a tab to the mTabHost.
    * 
    * @param tag
    *           Tag by which tab can be identified later on
    * @param labelId
    *           ID of string with text for tab label
    * @param icon
    *           Drawable for tab icon
    * @param cls
    *           Fragment to be loaded in tab content
    */
   private void addTab(String tag, int labelId, Drawable icon, Class<?> cls) {
      Intent intent = new Intent(this, cls);
      TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
      // Inflated against the tab widget for its layout params but not attached, because the
      // TabHost attaches the indicator itself.
      View indicator = LayoutInflater.from(this).inflate(R.layout.cloud_tab_indicator,
            (ViewGroup) findViewById(android.R.id.tabs), false);
      indicator.setBackgroundColor(Utils.getColorFromTheme(this, R.attr.theme_ColorCloudTab));
      
      C9IMTextView title = (C9IMTextView) indicator.findViewById(R.id.title);
      title.setText(labelId);
      // Same order rule as in stateListDrawable: the selected colour comes first and the catch-all
      // default last.
      int[][] states = new int[][] {
            new int[] { android.R.attr.state_selected }, // selected
            new int[] {} // default
            
      };
      int[] colors = new int[] {
            Utils.getColorFromTheme(this, R.attr.theme_ColorActive),
            Utils.getColorFromTheme(this, R.attr.theme_ColorInactive)
      };
      ColorStateList stateList = new ColorStateList(states, colors);
      title.setTextColor(stateList);
      ImageView iconView = (ImageView) indicator.findViewById(R.id.icon);
      iconView.setImageDrawable(icon);
      
      tabSpec.setIndicator(indicator);
      tabSpec.setContent(intent);
      // The fragment class is also passed to TabManager together with the spec.
      mTabManager.addTab(tabSpec, cls, null);
   }
   
   /**
    * These setters only take effect if called before onCreate builds the tabs.
    */
   public void setFeaturedFragment(Class frag) {
      mFeaturedFragment = frag;
   }
   
   public void setFavoritesFragment(Class frag) {
      mFavoritesFragment = frag;
   }
   
   public void setSearchFragment(Class frag) {
      mSearchFragment = frag;
   }
}
