/*
 * Starts a web server on a free port and points the app's settings at it. It then feeds a GPS fix
 * to Robolectric's LocationManager and asks GeofencingManager to refresh. The test waits until a
 * region with hashtags is found and checks its identifier and hashtags. Finally it checks that a
 * new CameraMessage gets that region's watermark URL and size ratio from GeolocationManager.
 */
package to.typing.core.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import to.typing.core.widgets.CameraMessage;
import to.typing.core.widgets.Cloud9Message;
import to.typing.stubserver.StandInSettings;
import to.typing.stubserver.WebStandIn;

/** Runs with the manifest's Application, to.typing.App, which creates the GeofencingManager. */
@RunWith(RobolectricTestRunner.class)
public class GeofencingTest {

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
    public void aFixInsideAStandInRegionPutsItsWatermarkOnANewPingAndGivesItsHashtags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and an enabled GPS provider are set first so the fix below can be read.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // About 25 m from the stadium's centre; its 80 m radius is raised to 100 m.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.1620);
        here.setLongitude(-8.5840);
        here.setTime(System.currentTimeMillis());
        // The fix is offered only as the provider's last known location; no location updates are
        // sent.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The region and its hashtags are not ready at once. The loop polls up to 6000 × 10 ms,
        // about 60 s, idling the main looper each round, and stops once a region has hashtags.
        GeofencingManager.getInstance().updateLocationAndGeofences();
        GeofencingObject region = null;
        for (int i = 0; i < 6000 && (region == null || region.getHashtags() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            region = GeofencingManager.getInstance().getFirstRegionInside();
        }
        assertNotNull(region);
        assertEquals("porto-stadium", region.getIdentifier());
        assertEquals(Arrays.asList("#matchday", "#porto"), region.getHashtags());

        // As PingMainComposerImageFragment builds a new image ping.
        Cloud9Message ping = new CameraMessage();
        GeolocationManager.setWatermarksInMessage(ping);
        // The overlay URL is built on the web server's port, so it changes from run to run.
        assertEquals("http://127.0.0.1:" + web.getPort() + "/static/geo/stadium-mark-120x60.png",
                ping.getPingMediaOverlayImageBottomRight());
        // The expected ratio is 120/640 = 0.1875, within 0.001.
        assertEquals(120f / 640f, ping.getPingMediaOverlayImagePercentageBottomRight(), 0.001f);
    }
}
