/*
 * Checks Config's path helpers against each other: leading slashes on media names, temp files
 * looked up by name versus unique ones, the ring of ping templates with their fonts, and settings
 * overridden by system properties.
 */
package to.typing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.util.PingTemplate;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    @Test
    public void mediaNamesWithALeadingSlashStayInTheMediaDir() {
        File plain = new File(Config.getFilePath("a.mp4"));
        // A name with a leading slash, such as "/enca.mp4", must still land in the media directory
        // as "enca.mp4" instead of being taken as an absolute path.
        File enc = new File(Config.getFilePath("/enc" + "a.mp4"));
        assertEquals(new File(Config.getPath()), plain.getParentFile());
        assertEquals(new File(Config.getPath(), "enca.mp4"), enc);
        // getFile and getFilePath must agree: "/deca.mp4" resolves to the same file as "deca.mp4".
        assertEquals(Config.getFile("/dec" + "a.mp4").getAbsolutePath(), Config.getFilePath("deca.mp4"));
        assertTrue(new File(Config.getPath()).isDirectory());
    }

    @Test
    public void tempFilesAreFoundAgainByNameUnlessUnique() {
        // With the unique flag false the name is fixed. The ping video temp name plus "_1" gives
        // testTesting_1.mp4 in the temp dir, the same file on every call.
        File part = Config.getTempFile(Config.getPingVideoTempFileName() + "_" + 1, ".mp4", false);
        // PingMainComposerCameraFragment#deleteTempFiles looks the recorded parts up by this name.
        assertEquals(Config.getTempFile("testTesting_1", ".mp4", false), part);
        assertEquals(new File(Config.getTempDir(), "testTesting_1.mp4"), part);
        assertEquals(part.getAbsolutePath(), Config.getTempFilePath("testTesting_1", ".mp4", false));
        // The part file must not collide with the single ping video temp file.
        assertNotEquals(part.getAbsolutePath(), Config.getPingVideoTempFile());

        // The two-argument form makes a new name on each call but keeps the prefix and suffix.
        File a = Config.getTempFile("doodle", ".jpg");
        File b = Config.getTempFile("doodle", ".jpg");
        assertNotEquals(a, b);
        assertEquals(Config.getTempDir(), a.getParentFile());
        assertTrue(a.getName().startsWith("doodle") && a.getName().endsWith(".jpg"));
        // The gallery path is expected to differ per call, while the mail path stays the same.
        assertNotEquals(Config.getPhotoGalleryPath(), Config.getPhotoGalleryPath());
        assertEquals(Config.getPhotoMailPath(), Config.getPhotoMailPath());
    }

    @Test
    public void templateIndexIsItsPositionAndItsNameFindsIt() {
        ArrayList<PingTemplate> templates = Config.getPingTemplates();
        assertTrue(templates.size() > 1);
        for (int i = 0; i < templates.size(); i++) {
            PingTemplate t = templates.get(i);
            // Each template's index equals its list position, and its name looks it back up.
            assertEquals(i, t.getIndex());
            assertEquals(t, PingTemplate.getPingTemplateByName(t.getName()));
            assertTrue(Config.PING_FONTS.contains(t.getFontName()));
        }
        PingTemplate last = templates.get(templates.size() - 1);
        // Next and previous wrap around: the last template's next is the first, and the first's
        // previous is the last.
        assertEquals(templates.get(0), last.getNextTemplate());
        assertEquals(last, templates.get(0).getPreviousTemplate());
    }

    @Test
    public void everyPingFontIsAnAsset() throws Exception {
        for (String font : Config.PING_FONTS) {
            // open throws if the font is missing from assets/fonts, which fails the test. The
            // stream is closed right away.
            RuntimeEnvironment.getApplication().getAssets().open("fonts/" + font).close();
        }
    }

    @Test
    public void aSystemPropertyOverridesASetting() {
        assertNull(Config.setting("NoSuchSetting", null));
        // The property key is "to.typing." plus the setting name, and its value wins over the
        // default given.
        System.setProperty("to.typing.NoSuchSetting", "http://127.0.0.1:8080");
        try {
            assertEquals("http://127.0.0.1:8080", Config.setting("NoSuchSetting", "https://host.example"));
        } finally {
            // Cleared in finally so the property cannot leak into other tests in the same JVM.
            System.clearProperty("to.typing.NoSuchSetting");
        }
        assertEquals("https://host.example", Config.setting("NoSuchSetting", "https://host.example"));
    }
}
