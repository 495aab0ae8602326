package to.typing.ui.cloud.images;

import android.os.Bundle;

import to.typing.R;
import to.typing.ui.cloud.CloudMediaActivity;

public class CloudImagesActivity extends CloudMediaActivity {
   
   static final String TAG = CloudImagesActivity.class.getSimpleName();
   
   final String IMAGE_TAB_PREFERENCES = "image_tab_prefs";
   final String IMAGE_TAB_SELECTED = "tab_selected";
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      
      // Everything CloudMediaActivity.onCreate reads must be set before super.onCreate. With the
      // featured (top rated) tab first, tab 1, the default, is search.
      super.TAG = CloudImagesActivity.class.getName();
      super.TAB_PREFERENCES = IMAGE_TAB_PREFERENCES;
      super.TAB_SELECTED = IMAGE_TAB_SELECTED;
      super.setFeaturedFragment(FeaturedFragment.class);
      super.setFavoritesFragment(FavoritesFragments.class);
      super.setSearchFragment(SearchFragment.class);
      super.mLayoutId = R.layout.activity_cloud_images;
      super.onCreate(savedInstanceState);
      
   }
}
