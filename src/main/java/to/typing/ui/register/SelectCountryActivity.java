/*
 * Shows the countries with their dialing codes in a list, marks the one the caller passed by
 * display name, and returns the name and code of the tapped country. onCreate installs an empty
 * CountryAdapter and starts PopulateListTask, which sorts the countries off the UI thread, adds
 * them on it, and then selects the row that matches the passed name. The checked row is tracked by
 * the adapter's checkedPosition, not by ListView choice mode. Its style is applied in getView and
 * also straight onto the visible rows. A tap puts the result on the launching intent and closes
 * with a slide-out animation.
 */
package to.typing.ui.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import to.typing.R;
import to.typing.ui.widgets.C9IMListActivity;
import to.typing.ui.widgets.CheckableRelativeLayout;
import to.typing.util.C9IMAsyncTask;
import to.typing.util.Country;
import to.typing.util.FontUtils;
import to.typing.util.PhoneUtils;
import to.typing.util.Utils;

public class SelectCountryActivity extends C9IMListActivity {
	public static final String EXTRA_COUNTRY_NAME = "country_name";
	public static final String EXTRA_COUNTRY_CODE = "country_prefix";
	public static final String EXTRA_SELECTED_COUNTRY_DISPLAY_NAME = "selected_country_display_name";
	
	@SuppressWarnings("unused")
	public static final String EXTRA_BACK_ENABLED = "back_enabled";

	CountryAdapter mListAdapter;

	/**
	 * Static, so every adapter and row shares them; the CountryAdapter constructor sets them and
	 * updateUIForCheckedInternal reads them, so they are null until an adapter exists.
	 */
	public static Typeface mTextFont, mTextFontSelected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setActivityInFullscreen(this);
		setContentView(R.layout.activity_select_country);

		// We prepare the list adapter first since we'll need it when we set the data
		Bundle bundle = getIntent().getExtras();
		String currentCountryDisplayName = bundle.getString(EXTRA_SELECTED_COUNTRY_DISPLAY_NAME);
		mListAdapter = new CountryAdapter(getListView(), this, R.layout.row_select_country, new ArrayList<Country>());
		setListAdapter(mListAdapter);

		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				SelectCountryActivity.this.onBackPressed();
			}
		});
		
		// The display name goes in as the task parameter and comes back as its result, where
		// onPostExecute uses it to find the row to select.
		new PopulateListTask().start(new String[]{currentCountryDisplayName});   
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Styles the tapped row as checked before the activity closes.
		mListAdapter.setItemChecked(position);
		// We send the country name back to the register activity and close this one
		Country c = (Country) l.getItemAtPosition(position);
		// The intent that started this activity is sent back, so its existing extras return
		// together with the chosen name and code.
		Intent intent = getIntent();
		intent.putExtra(EXTRA_COUNTRY_NAME, c.displayName);
		intent.putExtra(EXTRA_COUNTRY_CODE, c.countryCode);
		setResult(RESULT_OK, intent);
		onBackPressed();
		Utils.setLeaveAnimation(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status = true;
		switch (item.getItemId()) {
		// The home/up button closes the screen the same way as back.
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			status = super.onOptionsItemSelected(item);
			break;
		}
		return status;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.animation_do_nothing,R.anim.animation_leave_to_right);
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		mListAdapter.setItemChecked(position);
	}

	private static class CountryAdapter extends ArrayAdapter<Country> {
		
		static class CountryHolder {
			ImageView checkmark;
			TextView countryName;
			TextView countryPrefix;
		}
		
		int layoutResourceId;
		Context context;
		private ListView mList;
		int mTextSelectedColor, mTextUnselectedColor;
		int mSelectedColor, mUnselectedColor;
		/**
		 * -1 means no row is checked.
		 */
		int checkedPosition = -1;
		
		/**
		 * Linear search, case-insensitive, returning the first match or -1 when no country has
		 * that display name.
		 */
		public int getPositionOfCountryByDisplayName(String displayName) {
			int position = -1;
			for (int i = 0; i < getCount(); i++) {
				Country c = CountryAdapter.this.getItem(i);
				if (c.displayName.equalsIgnoreCase(displayName)) {
					return i;
				}
			}
			return position;
		}

		public CountryAdapter(ListView list, Context context,
				int layoutResourceId, ArrayList<Country> data) {
			// The layout id is passed as the text view id too; getView is overridden, so
			// ArrayAdapter's own text binding is never used.
			super(context, layoutResourceId, layoutResourceId, data);
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			mList = list;
			list.setItemsCanFocus(false);
			
			// Checked and unchecked backgrounds are both black, so the checked state shows only
			// through text colour, typeface and the checkmark.
			mSelectedColor = Color.BLACK;
			mUnselectedColor = Color.BLACK;
			mTextSelectedColor = Color.parseColor("#00ffff");
			mTextUnselectedColor = Color.WHITE;
			mTextFont = FontUtils.getTypefaceRobotoLight();
			mTextFontSelected = FontUtils.getTypefaceRobotoBold(); 
			
			// Choice mode is off because the adapter keeps the checked position itself.
			list.setChoiceMode(ListView.CHOICE_MODE_NONE);
			list.setItemsCanFocus(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are cast directly, so the row layout's root must be a
			// CheckableRelativeLayout.
			CheckableRelativeLayout row = (CheckableRelativeLayout) convertView;
			CountryHolder holder = null;
			if (row == null) {
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = (CheckableRelativeLayout)inflater.inflate(layoutResourceId, parent, false);
				holder = new CountryHolder();
				holder.countryName = (TextView) row.findViewById(R.id.register_country_display_name);
				holder.countryPrefix	= (TextView) row.findViewById(R.id.register_country_code);
				holder.checkmark = (ImageView)row.findViewById(R.id.register_checkmark);
				holder.countryName.setTextSize(17);
				holder.countryPrefix.setTextSize(17);
				holder.countryName.setTypeface(FontUtils.getTypefaceHelveticaNeue());
				holder.countryPrefix.setTypeface(FontUtils.getTypefaceHelveticaNeue());
				row.setTag(holder);
			} else {
				holder = (CountryHolder) row.getTag();
			}
			Country country = getItem(position);
			holder.countryName.setText(country.displayName);
			holder.countryPrefix.setText("+" + country.countryCode);
			// The checked style is applied on every bind, because a recycled row may still carry
			// the style it had at another position.
			if (position == checkedPosition) {
				updateUIForCheckedInternal(row, true);
			} else {
				updateUIForCheckedInternal(row, false);
			}
			return (row);
		}

		/**
		 * Only rows on screen are restyled; off-screen positions give a null view, and getView
		 * styles them when they scroll into view. Passing the already checked position unstyles
		 * its row and leaves checkedPosition unchanged, so getView restyles it as checked when it
		 * is next bound.
		 */
		public void setItemChecked(int position) {
			// Remove the previous item
			View oldView = getViewAtPosition(checkedPosition);
			updateUIForCheckedInternal(oldView, false);
			// Update the new selected
			View newView = getViewAtPosition(position);
			if (position != checkedPosition) {
				updateUIForCheckedInternal(newView, true);
				checkedPosition = position;
			}
		}

		/**
		 * Returns the view shown for the given position in the list, or null if that position is not on screen.
		 * @param position
		 * @return
		 */
		public final View getViewAtPosition(int position) {
			View view = null;
			if (mList != null) {
				// Child indexes of the ListView include the header views
				int firstPosition = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
				int childIndex = position - firstPosition;
				if (childIndex >= 0 && childIndex < mList.getChildCount()) {
					view = mList.getChildAt(childIndex);
				}
			}
			return view;
		}

		protected void updateUIForCheckedInternal(View view, boolean checked) {
			// Null and non-Checkable views are skipped; any other view must carry a CountryHolder
			// tag set in getView.
			if (view != null) { 
				if (view instanceof Checkable){
					((Checkable)view).setChecked(checked);
					view.setBackgroundColor(checked ? mSelectedColor :mUnselectedColor);
					CountryHolder holder = (CountryHolder) view.getTag();
					holder.countryName.setTextColor(checked ? mTextSelectedColor : mTextUnselectedColor);
					holder.countryName.setTypeface(checked ? mTextFontSelected : mTextFont);
					holder.countryPrefix.setTypeface(checked ? mTextFontSelected : mTextFont);
					holder.countryPrefix.setTextColor(checked ? mTextSelectedColor : mTextUnselectedColor);
					// INVISIBLE keeps the checkmark's space, so the row layout does not shift when
					// the check moves.
					holder.checkmark.setVisibility( (checked ? View.VISIBLE : View.INVISIBLE));
				}
			}
		}
	}

	/**
	 * The parameter is the preselected display name, progress items are countries, and the result
	 * is that same name.
	 */
	private class PopulateListTask extends C9IMAsyncTask<String, Country, String> {

		public PopulateListTask() {
			super();
			setTaskPriority(10);
			setTaskName("PopulateListTask");
		}

		@Override
		protected void onPreExecute() {
			// Clearing first keeps countries from being added twice if the task runs again.
			mListAdapter.clear();            
		}

		@Override
		protected String doInBackground() {  
			ArrayList<Country> list = PhoneUtils.getAllCountries();
			// String.compareTo is case-sensitive and compares UTF-16 code units, so for example
			// "Zambia" sorts before a name that starts with "Å".
			Collections.sort(list, new Comparator<Country>() {
				@Override
				public int compare(Country c1, Country c2) {
					return c1.displayName.compareTo(c2.displayName);
				}
			});
			Country[] sorted = new Country[list.size()];
			list.toArray(sorted);
			// The whole sorted array is published at once, and onProgressUpdate adds each country
			// to the adapter on the UI thread.
			this.publishProgress(sorted);
			String[] params = getParams();
			return params[0];
		}

		@Override
		protected void onProgressUpdate(Country... countries) {
			for (int i = 0; i < countries.length; i++) {
				mListAdapter.add(countries[i]);                
			}
		}

		@Override
		protected void onPostExecute(Exception exception, String params) {
			// Gives -1 when no country has that name, and setSelection then leaves every row
			// unchecked.
			int index = mListAdapter.getPositionOfCountryByDisplayName(params);
			SelectCountryActivity.this.setSelection(index);
		}
	}
}
