package to.typing.ui.cloud.images;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TabHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.typing.R;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/** An image search in the web-images picker lists the stand-in's Bing results. */
@RunWith(RobolectricTestRunner.class)
public class CloudImagesSearchTest {

    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        StandInSettings.pointAt(web.getPort());
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void imageSearchListsTheMatchingImages() throws Exception {
        CloudImagesActivity activity = Robolectric.buildActivity(CloudImagesActivity.class).setup().get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("search");
        shadowOf(Looper.getMainLooper()).idle();
        View search = activity.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText text = (EditText) search.findViewById(R.id.search);
        text.setText("pet"); // cat-window and dog-park in bing.tsv
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grid = (GridView) search.findViewById(R.id.gridview);
        for (int i = 0; i < 500 && grid.getAdapter().getCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, grid.getAdapter().getCount());
    }
}
