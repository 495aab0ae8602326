/*
 * Builds a TabHost by hand inside a support FragmentActivity, adds two fragment tabs through
 * TabManager and switches between them. The test checks that each fragment is created once and
 * afterwards only hidden and shown. Looking a tab's fragment up by tag returns the same object
 * after switching back, and PageA's onHiddenChanged counts exactly one reshow.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabManagerTest {

    public static class PageA extends Fragment {
        int shownAgain;

        @Override
        public void onHiddenChanged(boolean hidden) {
            // Counts only changes to visible. The first display is not reported through
            // onHiddenChanged, so one switch away and back gives a count of 1.
            if (!hidden) shownAgain++;
        }
    }

    public static class PageB extends Fragment {
    }

    /** The cloud tabs reload when shown again, so switching must hide/show the same fragments. */
    @Test
    public void switchingTabsHidesAndShowsTheSameFragments() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TabHost host = new TabHost(activity, null);
        // TabHost.setup looks up the widget and the content frame by these platform ids, so the
        // ids must be set before host.setup() runs.
        host.setId(android.R.id.tabhost);
        LinearLayout column = new LinearLayout(activity);
        TabWidget tabs = new TabWidget(activity);
        tabs.setId(android.R.id.tabs);
        FrameLayout content = new FrameLayout(activity);
        content.setId(android.R.id.tabcontent);
        column.addView(tabs);
        column.addView(content);
        host.addView(column);
        activity.setContentView(host);
        host.setup();

        TabManager manager = new TabManager(activity, host, android.R.id.tabcontent);
        manager.addTab(host.newTabSpec("a").setIndicator("A"), PageA.class, null);
        manager.addTab(host.newTabSpec("b").setIndicator("B"), PageB.class, null);
        host.setCurrentTab(0); // as CloudMediaActivity does after adding its tabs
        // The tag given to newTabSpec is the tag under which the tab's fragment is found in the
        // fragment manager.
        PageA a = (PageA) activity.getSupportFragmentManager().findFragmentByTag("a");

        host.setCurrentTab(1);
        Fragment b = activity.getSupportFragmentManager().findFragmentByTag("b");
        assertTrue(a.isHidden());
        assertFalse(b.isHidden());

        host.setCurrentTab(0);
        assertSame(a, activity.getSupportFragmentManager().findFragmentByTag("a"));
        assertFalse(a.isHidden());
        assertTrue(b.isHidden());
        assertEquals(1, a.shownAgain);
    }
}
