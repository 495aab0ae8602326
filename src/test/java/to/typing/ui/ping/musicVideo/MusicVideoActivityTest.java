package to.typing.ui.ping.musicVideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import to.typing.R;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;
import to.typing.util.C9IMAudioDownloadManager;
import to.typing.util.GenreCachedData;
import to.typing.util.MuGenreCache;

/** A song is picked from a genre chart: the picker returns its preview file and its details. */
@RunWith(RobolectricTestRunner.class)
public class MusicVideoActivityTest {

    private WebStandIn web;

    @Before
    public void setUp() throws Exception {
        web = new WebStandIn(0).start();
        StandInSettings.pointAt(web.getPort());
        // A new temporary directory each run means no song file cached earlier can satisfy the
        // final length check.
        C9IMAudioDownloadManager.getInstance_2().init(new UnlimitedDiscCache(Files.createTempDirectory("songs").toFile()));
        MuGenreCache.getInstance().manualUpdateCache(new HashMap<Integer, GenreCachedData>()); // charts an earlier test cached point at its stand-in
        MuGenreCache.getInstance().doGenreCache();
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void songPickedFromGenreChartIsReturned() throws Exception {
        MusicVideoActivity activity = Robolectric.buildActivity(MusicVideoActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.music_video_genres)).getChildAt(1).performClick(); // Rock
        GridView grid = (GridView) activity.findViewById(R.id.music_video_grid);
        // Position 1 in the chart grid is the song whose details are asserted below.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.thumbImageView).performClick();
        // Runs at most 6000 rounds of 10 ms, about a minute, and idles the main looper each round
        // so that posted download and finish callbacks run.
        for (int i = 0; i < 6000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Handshake", result.getStringExtra("track_name"));
        assertEquals("Dead Sockets", result.getStringExtra("artist_name"));
        assertEquals("900004", result.getStringExtra("itunes_id"));
        assertEquals("800003", result.getStringExtra("artist_id"));
        // The media link ends in the track's itunes id with an .m4a suffix.
        assertTrue(result.getStringExtra("media_link").endsWith("/900004.m4a"));
        // music_path must name a non-empty file, which shows the preview was downloaded.
        assertTrue(new File(result.getStringExtra("music_path")).length() > 0);
        assertTrue(MusicVideoActivity.userHasChosenASong());
    }
}
