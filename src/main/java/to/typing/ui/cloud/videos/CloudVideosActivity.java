/*
 * Configures the shared cloud media screen for videos. It sets its own tab preference keys, the
 * featured, favorites and search fragment classes and the layout. All of these are assigned before
 * super.onCreate, so the base onCreate runs with them in place.
 */
package to.typing.ui.cloud.videos;

import android.os.Bundle;

import to.typing.R;
import to.typing.ui.cloud.CloudMediaActivity;

public class CloudVideosActivity extends CloudMediaActivity
{	
	private static final String TAG = CloudVideosActivity.class.getSimpleName();
	private static final String VIDEO_TAB_PREFERENCES = "video_tab_prefs";
	private static final String VIDEO_TAB_SELECTED = "tab_selected";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.TAG = TAG;
		TAB_PREFERENCES = VIDEO_TAB_PREFERENCES;
		TAB_SELECTED = VIDEO_TAB_SELECTED;
		setFeaturedFragment(FeaturedFragment.class);
		setFavoritesFragment(FavoritesFragments.class);
		setSearchFragment(SearchFragment.class);
		mLayoutId = R.layout.activity_cloud_images;
		super.onCreate(savedInstanceState);
	}

}
