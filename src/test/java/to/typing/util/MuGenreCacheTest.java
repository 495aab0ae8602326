/*
 * Starts a WebStandIn on a port of its own before each test and points StandInSettings at that
 * port. It then checks that MuGenreCache, after doGenreCache, hands back the fetched charts
 * grouped by genre id. tearDown stops the server so the next test can start a new one.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import to.typing.core.musicvideo.MusicVideo;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/** The genre charts the song picker lists, cached from the stand-in's iTunes feed. */
@RunWith(RobolectricTestRunner.class)
public class MuGenreCacheTest {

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
    public void chartsAreCachedPerGenre() {
        MuGenreCache cache = new MuGenreCache();
        cache.doGenreCache();

        List<MusicVideo> rock = cache.getCurrentCachedGenre(21).musicVideos;
        assertEquals(2, rock.size());
        // Index 1 is the second entry of genre 21, so this also checks that chart order is kept.
        MusicVideo song = rock.get(1);
        assertEquals("Handshake", song.getSongName());
        assertEquals("Dead Sockets", song.getArtistName());
        assertEquals("900004", song.getId());
        assertEquals("800003", song.getArtistId());
        assertTrue(song.getUrlMusic().endsWith("/static/preview/900004.m4a"));
        assertTrue(song.getITunesUrl().endsWith("/album/id900004"));
        // The top list holds more than the two entries of genre 21. An unknown id such as -1 gives
        // null, not an empty chart.
        assertTrue(cache.getCurrentCachedTops().size() > rock.size());
        assertNull(cache.getCurrentCachedGenre(-1));
    }
}
