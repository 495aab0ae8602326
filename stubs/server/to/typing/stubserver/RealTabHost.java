package to.typing.stubserver;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets Android's own TabHost run under Robolectric: the built-in ShadowTabHost keeps tabs in a
 * list and never adds their indicators to the TabWidget, where MainActivity hides them
 * (getTabWidget().getChildAt(i)). Hosts that show MainActivity use
 * @Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class}).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** Android's own TabSpec, whose indicator the real TabHost asks for. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
