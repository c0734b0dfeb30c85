/*
 * Starts MainActivity through WebLayer and checks that the three plugins answer and that the
 * loopback bridge serves /health. It also checks that SocoShell's calls change the activity's
 * window: the keep-screen-on flag, the requested system bars, and picture-in-picture with a
 * clamped aspect ratio. Picture-in-picture mode changes on the activity must reach the page as
 * socoPipChanged window events, in order.
 */
package com.fenrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Rational;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.fenrolio.app.host.HostShadows;
import com.fenrolio.app.host.Http;
import com.fenrolio.app.host.WebLayer;
import com.fenrolio.app.player.PlayerActivity;
import com.fenrolio.app.stream.BridgeServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1-5: the app starts with its plugins, and SocoShell drives the activity's window. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Test
    public void appStartLoadsThePluginsAndTheBridge() throws Exception {
        // Cleared first, so that the assertion below proves that starting the app set the
        // listener, not an earlier test in this JVM.
        PlayerActivity.progressListener = null;
        WebLayer web = WebLayer.start();
        assertNotNull(PlayerActivity.progressListener);
        // The bridge starts on another thread, so its URL is polled for up to 10 seconds.
        WebLayer.until(() -> BridgeServer.baseUrlOrNull() != null, 10_000);
        assertTrue(Http.get(BridgeServer.baseUrlOrNull() + "/health").json().getBoolean("ok"));
        assertTrue(web.call("SocoShell", "isPipSupported").getBoolean("success"));
        assertTrue(web.call("GoogleCast", "isSupported").getBoolean("success"));
        assertTrue(web.call("SocoPlayer", "bridgeInfo").getBoolean("success"));
    }

    @Test
    public void pictureInPictureChangesReachThePage() {
        WebLayer web = WebLayer.start();
        web.activity.onPictureInPictureModeChanged(true, new Configuration());
        web.activity.onPictureInPictureModeChanged(false, new Configuration());
        // Lets the posted event scripts run before they are counted.
        WebLayer.idle(50);
        // Both changes arrive in the order made, each with its inPip value.
        assertEquals(2, web.windowEvents("socoPipChanged").size());
        assertTrue(web.windowEvents("socoPipChanged").get(0).contains("{\"inPip\":true}"));
        assertTrue(web.windowEvents("socoPipChanged").get(1).contains("{\"inPip\":false}"));
    }

    @Test
    public void keepAwakeAndImmersiveChangeTheWindow() throws Exception {
        WebLayer web = WebLayer.start();
        web.call("SocoShell", "setKeepAwake", new JSONObject().put("keepAwake", true));
        assertTrue(keepsScreenOn(web));
        web.call("SocoShell", "setKeepAwake", new JSONObject().put("keepAwake", false));
        assertFalse(keepsScreenOn(web));

        web.call("SocoShell", "setImmersive", new JSONObject().put("immersive", true));
        // Masked with BARS, 0 means both status and navigation bars are hidden; BARS means both
        // are requested visible again.
        assertEquals(0, systemBarsRequested(web));
        web.call("SocoShell", "setImmersive", new JSONObject().put("immersive", false));
        assertEquals(BARS, systemBarsRequested(web));
    }

    @Test
    public void pipIsEnteredWithAClampedRatioOnlyWhereSupported() throws Exception {
        WebLayer web = WebLayer.start();
        // Robolectric reports no picture-in-picture feature by default, so the plugin refuses and
        // says why.
        assertFalse(web.call("SocoShell", "isPipSupported").getJSONObject("data").getBoolean("supported"));
        JSONObject refused = web.call("SocoShell", "enterPip", new JSONObject().put("aspectRatio", 1.5));
        assertFalse(refused.getBoolean("success"));
        assertEquals("Picture-in-picture is not available on this device.",
                refused.getJSONObject("error").getString("message"));

        shadowOf(web.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        assertTrue(web.call("SocoShell", "isPipSupported").getJSONObject("data").getBoolean("supported"));
        assertTrue(web.call("SocoShell", "enterPip", new JSONObject().put("aspectRatio", 3.0)).getBoolean("success"));
        // An aspect ratio of 3.0 is asked for and 2350/1000, that is 2.35, reaches
        // enterPictureInPictureMode, so wider ratios are held to 2.35.
        assertEquals(new Rational(2350, 1000), HostShadows.PipActivity.lastPip.getAspectRatio());
        assertTrue(web.activity.isInPictureInPictureMode());
    }

    private static boolean keepsScreenOn(WebLayer web) {
        return (web.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * The status and navigation bar types together, used as a mask on what the window requests.
     */
    private static final int BARS = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();

    private static int systemBarsRequested(WebLayer web) {
        return web.activity.getWindow().getInsetsController().getRequestedVisibleTypes() & BARS;
    }
}
