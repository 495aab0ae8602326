/*
 * Drives C9IMMusicMediaPlayer on Robolectric's ShadowMediaPlayer, with a 30-second clip registered
 * for SONG. The shadow is set to fail the test on any call the MediaPlayer state machine forbids.
 * One test prepares, plays and shuts down in the order the app's screens use. The other sends
 * stop, pause and start before preparing and after release, and expects no failure and no
 * playback.
 */
package to.typing.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

	private static final String SONG = "/songs/preview.m4a";

	private C9IMMusicMediaPlayer player;

	@Before
	public void setUp() {
		// MediaInfo gives a 30000 ms duration and a preparation delay of 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(30000, 0));
		player = new C9IMMusicMediaPlayer();
		// A call the MediaPlayer state does not allow fails the test.
		ShadowMediaPlayer shadow = Shadow.extract(player);
		shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
	}

	/** The composers' and viewers' shutdownMediaPlayer. */
	private void shutdown() {
		if (player.isPlaying())
			player.stop();
		player.reset();
		player.release();
	}

	@Test
	public void playsWhatTheCallersPrepareAndShutsDown() throws Exception {
		final boolean[] prepared = { false };
		player.setLooping(true);
		player.setDataSource(SONG);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared[0] = true;
				mp.start();
			}
		});
		// The start below runs only if the prepared listener has not already started playback, so
		// start is never called twice.
		player.prepare();
		if (!prepared[0])
			player.start();
		assertTrue(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());

		shutdown();
		assertFalse(player.isPlaying());
		assertEquals(0, player.getCurrentPosition());
	}

	@Test
	public void dropsCallsItsStateDoesNotAllow() throws Exception {
		// The camera composer stops a player that never finished preparing.
		player.setDataSource(SONG);
		// These come before prepare, so with ASSERT set the test passes only if the player keeps
		// them from reaching the MediaPlayer state machine.
		player.stop();
		player.pause();
		player.start();
		assertFalse(player.isPlaying());
		shutdown();
		// After release, which comes last in shutdown().
		player.stop();
		player.release();
		assertFalse(player.isPlaying());
	}
}
