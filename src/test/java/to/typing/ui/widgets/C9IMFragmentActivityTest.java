/*
 * Robolectric tests that run a subclass of C9IMFragmentActivity through its lifecycle and check
 * App's foreground or background flag and its current context, plus the no-connection banner.
 * Screen lets a test switch shouldCountActivity on or off between lifecycle steps. App's state is
 * static and shared, and each test ends by pausing and stopping every activity it started.
 */
package to.typing.ui.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import to.typing.App;
import to.typing.R;

/** Runs with the manifest's Application, to.typing.App. */
@RunWith(RobolectricTestRunner.class)
public class C9IMFragmentActivityTest {

	/**
	 * Subclass whose only change is that shouldCountActivity returns the counts field, so a test
	 * can decide per lifecycle step whether the activity is counted.
	 */
	public static class Screen extends C9IMFragmentActivity {
		boolean counts = true;

		@Override
		protected boolean shouldCountActivity() {
			return counts;
		}
	}

	@Test
	public void startingAndStoppingMovesTheAppBetweenForegroundAndBackground() {
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		assertFalse(App.inBackground());
		assertSame(screen.get(), App.getInstance().getCurrentContext());

		screen.pause().stop();
		assertTrue(App.inBackground());
		assertNull(App.getInstance().getCurrentContext());
	}

	@Test
	public void onlyCountedStartsAreUncounted() {
		// Like MainActivity before the account exists: started uncounted, stopped counting.
		ActivityController<Screen> register = Robolectric.buildActivity(Screen.class).create();
		// Switched off after create but before start, so this start is the uncounted one.
		register.get().counts = false;
		register.start().resume();
		assertTrue(App.inBackground());
		// The later assertions pass only if this counted stop is not taken off the count, so
		// main's start and stop alone move the app to the foreground and back.
		register.get().counts = true;
		register.pause().stop();

		ActivityController<Screen> main = Robolectric.buildActivity(Screen.class).setup();
		assertFalse(App.inBackground());
		main.pause().stop();
		assertTrue(App.inBackground());
	}

	@Test
	public void theAppStaysInForegroundWhileAnOutsideActivityCoversIt() {
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		// Request code 8 is arbitrary. The stop that follows stands for the outside picker
		// covering the screen, and the app is expected to stay in the foreground.
		screen.get().startExternalActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 8);
		screen.pause().stop();
		assertFalse(App.inBackground());

		// Coming back from the outside activity ends that exemption, so the next stop sends the
		// app to the background.
		screen.restart().resume();
		screen.pause().stop();
		assertTrue(App.inBackground());
	}

	@Test
	public void noConnectionBannerFollowsTheConnectionUnlessTurnedOff() {
		ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
		Screen activity = screen.get();

		activity.showConnectingView(true);
		// Six seconds of looper time lets any delayed banner update run before the visibility
		// check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		View banner = activity.findViewById(R.id.no_internet_holder);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertTrue(banner.isShown());

		activity.showConnectingView(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(banner.isShown());

		// With the banner turned off, a later showConnectingView(true) is expected to leave it
		// hidden.
		activity.setIsToShowNoConnection(false);
		activity.showConnectingView(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(banner.isShown());
		screen.pause().stop();
	}
}
