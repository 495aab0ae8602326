package to.typing.ui.cloud.videos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/**
 * A YouTube video is found: the search query pages through the stand-in's GData feed. The query's
 * address is read when the class loads, so only this test loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractYouTubeSearchQueryTest {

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

    /** As YouTubeSearchVideoQuery does, less the message fields: one video id an entry. */
    static class IdQuery extends AbstractYouTubeSearchQuery<String> {
        @Override
        public String getQueryPath() {
            return getPath();
        }

        @Override
        public String parseEntry(Node entry) {
            return ((Element) entry).getElementsByTagName("yt:videoid").item(0).getTextContent();
        }
    }

    private static List<String> ids(IdQuery query) {
        List<String> ids = new ArrayList<String>();
        for (String id : query.getQueryResult()) {
            ids.add(id);
        }
        return ids;
    }

    @Test
    public void searchFindsVideosPageByPage() {
        // As videos/SearchFragment sets it up, one result a page.
        IdQuery query = new IdQuery();
        query.setAppid(to.typing.Config.YOUTUBE_DEVELOPER_KEY);
        query.setQuery("dog cats");
        query.setPerPage(1);
        query.doQuery();
        assertEquals(List.of("a1catnap"), ids(query));
        assertEquals(2, (int) query.getTotalResults());
        assertTrue(query.hasNext());

        query.nextPage();
        query.doQuery();
        assertEquals(List.of("a2dogsurf"), ids(query));
        assertEquals(2, (int) query.getStartIndex());
        assertFalse(query.hasNext());
    }
}
