package to.typing.ui.widgets.smiley;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.App;
import to.typing.R;
import to.typing.core.widgets.PingPipelineTest;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class StickerKeyboardTest {

	@Test
	public void openingTheKeyboardFetchesThePacksAndShowsTheWorldCupTab() throws Exception {
		// Port 0 lets the system choose a free port. pointAt is given the port it actually got.
		WebStandIn web = new WebStandIn(0).start();
		StandInSettings.pointAt(web.getPort());
		try {
			// The keyboard lives in an activity's view, under the app's theme.
			Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Typing);
			new SmileyKeyboardPageAdapter(ctx);
			final File lion = new File(App.getAppDir(), "lion/lion_c9im_sticker_24.png");
			final File rage = new File(App.getAppDir(), "meme/emoticons_rage_37.png");
			final File cup = new File(App.getAppDir(), "world_cup_2014/world_cup_2014_download");
			// Polls until all three downloaded files exist. Only then is the tab count checked.
			PingPipelineTest.await(() -> lion.exists() && rage.exists() && cup.exists());
			// recents, smileys, lion, meme and now world_cup_2014
			assertEquals(5, new SmileyKeyboardTabAdapter(ctx).getCount());
		} finally {
			web.stop();
		}
	}
}
