/*
 * Abstract support Fragment whose subclasses must handle being told that another fragment was
 * deactivated, receiving that fragment and a ViewPager.
 */
package to.typing.ui.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

abstract public class MuFragment  extends Fragment {

	abstract public void notifyOfUpperFragmentDeactivation(Fragment deactivatedFragment, ViewPager mainPager);

}
