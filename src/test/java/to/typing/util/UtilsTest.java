/*
 * Exercises static helpers in Utils: theme attribute lookups after the app theme is applied to an
 * activity, a stored keyboard height with its default, country codes taken from locale strings,
 * and convertUrl on plain URLs, paths and null. The locale test changes the JVM default locale and
 * restores it in a finally block, so later tests see the original one.
 */
package to.typing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;

import to.typing.R;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void themeLookupsResolveThroughTheAppThemeAndFallBackToPlainIds() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The theme is applied before any lookup, since these attributes resolve through the
        // activity's theme.
        Utils.getThemeClass().onActivityCreateSetTheme(activity);

        assertEquals(Utils.getThemeClass().getContactsNoPhotoIcon(),
                Utils.getResourceId(activity, R.attr.theme_DrawableContactsNoPhoto));
        // An attribute id resolves to the drawable the theme assigns to it.
        assertEquals(R.drawable.theme_export_tab_icon, Utils.getResourceId(activity, R.attr.theme_ExportTabIcon));
        // MemoriesAdapter passes a drawable id, not an attribute.
        assertEquals(R.drawable.c9im_contacts_no_photo, Utils.getResourceId(activity, R.drawable.c9im_contacts_no_photo));
        // Colours resolve the same way: the theme's primary colour attribute yields
        // R.color.theme_color_primary.
        assertEquals(activity.getResources().getColor(R.color.theme_color_primary),
                Utils.getColorFromTheme(activity, R.attr.theme_ColorPrimary));
    }

    @Test
    public void keyboardHeightIsADefaultUntilOneIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Utils.hasKeyboardHeightStored(context));
        // With nothing stored, getKeyboardSize still returns a positive default. Once 731 is
        // stored, exactly 731 comes back.
        assertTrue(Utils.getKeyboardSize(context) > 0);

        Utils.setKeyboardHeigth(context, 731);
        assertTrue(Utils.hasKeyboardHeightStored(context));
        assertEquals(731, Utils.getKeyboardSize(context));
    }

    @Test
    public void countriesComeFromTheLocaleName() {
        Locale saved = Locale.getDefault();
        // es_MX differs from the explicit pt_PT case, so a fallback to the default locale is
        // visible in the results.
        Locale.setDefault(new Locale("es", "MX"));
        try {
            // A string with a country part gives that part. Without one ("es"), or with null, the
            // default locale's country MX is used, and getCountryLowercase gives it in lower case.
            assertEquals("PT", Utils.getCountryFromLocaleFormat("pt_PT"));
            assertEquals("MX", Utils.getCountryFromLocaleFormat("es"));
            assertEquals("MX", Utils.getCountryFromLocaleFormat(null));
            assertEquals("mx", Utils.getCountryLowercase());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void convertUrlLeavesUrlsAndPathsAloneWithoutTheProxy() {
        String s3 = "https://s3.amazonaws.com/bucket/p/k/1_a.jpg";
        assertEquals(s3, Utils.convertUrl(s3));
        // Dummy accounts store a gallery path and open it as a File.
        assertEquals("/sdcard/Pictures/Typing/IMG_1.jpg", Utils.convertUrl("/sdcard/Pictures/Typing/IMG_1.jpg"));
        // null gives null rather than an exception.
        assertNull(Utils.convertUrl(null));
    }
}
