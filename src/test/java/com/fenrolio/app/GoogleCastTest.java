/*
 * Drives the GoogleCast plugin the way the page does, through WebLayer calls and castStateChanged
 * listeners, and checks the state it reports as a device is picked, media is loaded and
 * controlled, and the session ends. The tests share Cast state inside one JVM, so they run in name
 * order. a_ relies on no device having been picked yet, and each test that connects ends by
 * calling disconnect so the next one starts without a session. State is read back through getState
 * after each step.
 */
package com.fenrolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.app.MediaRouteChooserDialogFragment;

import com.fenrolio.app.host.WebLayer;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Jobs 24-29: the GoogleCast plugin over the Cast stand-in, as the web layer calls it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GoogleCastTest {

    /** Runs first: before it no TV has been picked in this JVM. */
    @Test
    public void a_stateFollowsTheTvAndTheSession() throws Exception {
        WebLayer web = started();
        String events = web.listen("GoogleCast", "castStateChanged");
        // With no device picked yet, Cast is supported but nothing is available or connected; this
        // holds only because this test runs first.
        JSONObject before = state(web);
        assertTrue(before.getBoolean("supported"));
        assertFalse(before.getBoolean("available"));
        assertFalse(before.getBoolean("connected"));

        // After pickDevice the plugin must report the session and its device name, and the newest
        // castStateChanged event must already say connected.
        CastContext.pickDevice("Living Room TV");
        JSONObject after = state(web);
        assertTrue(after.getBoolean("connected"));
        assertEquals("Living Room TV", after.getString("deviceName"));
        List<JSONObject> sent = web.answers(events);
        assertTrue(sent.get(sent.size() - 1).getJSONObject("data").getBoolean("connected"));

        // Ending the session keeps the device available but drops deviceName; a second disconnect
        // with no session still answers success.
        assertTrue(web.call("GoogleCast", "disconnect").getBoolean("success"));
        JSONObject ended = state(web);
        assertFalse(ended.getBoolean("connected"));
        assertTrue(ended.getBoolean("available"));
        assertFalse(ended.has("deviceName"));
        assertTrue(web.call("GoogleCast", "disconnect").getBoolean("success"));
    }

    @Test
    public void b_pickerShowsTheChooserOrTheController() throws Exception {
        WebLayer web = started();
        assertTrue(web.call("GoogleCast", "showPicker").getBoolean("success"));
        // The dialog is shown through a fragment transaction, so the looper is idled before the
        // fragment is looked up by its tag.
        WebLayer.idle(50);
        MediaRouteChooserDialogFragment chooser = (MediaRouteChooserDialogFragment)
                web.activity.getSupportFragmentManager().findFragmentByTag("soco_cast_chooser");
        // With no session the chooser opens, filtered to devices that run the default media
        // receiver named in CastOptionsProvider, and the controller dialog must not be present.
        assertTrue(chooser.getRouteSelector().hasControlCategory(
                CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)));
        assertNull(web.activity.getSupportFragmentManager().findFragmentByTag("soco_cast_controller"));

        // Once connected, the same showPicker call opens the controller dialog instead.
        CastContext.pickDevice("Bedroom TV");
        assertTrue(web.call("GoogleCast", "showPicker").getBoolean("success"));
        WebLayer.idle(50);
        assertNotNull(web.activity.getSupportFragmentManager().findFragmentByTag("soco_cast_controller"));
        // Ends the session so that c_ starts disconnected.
        web.call("GoogleCast", "disconnect");
    }

    @Test
    public void c_mediaAndTransportReachTheReceiver() throws Exception {
        WebLayer web = started();
        // One subtitle entry has an empty url and one names a file; the load below must still
        // succeed with both.
        JSONObject media = new JSONObject().put("url", "https://cdn.example/show.m3u8?token=x")
                .put("title", "The Show").put("currentTime", 12.5)
                .put("subtitles", new JSONArray().put(new JSONObject().put("url", ""))
                        .put(new JSONObject().put("url", "a.vtt").put("label", "English")));
        // Before any session, a load and a transport command fail with the same message.
        assertEquals("Not connected to a cast device.", error(web.call("GoogleCast", "loadMedia", media)));
        assertEquals("Not connected to a cast device.", error(web.call("GoogleCast", "pause")));

        CastContext.pickDevice("Living Room TV");
        String events = web.listen("GoogleCast", "castStateChanged");
        // A load without url fails even while connected.
        assertEquals("url is required", error(web.call("GoogleCast", "loadMedia", new JSONObject().put("title", "x"))));
        assertTrue(web.call("GoogleCast", "loadMedia", media).getBoolean("success"));
        JSONObject playing = state(web);
        // The content ID is the url as given, query string included; currentTime is at least the
        // 12.5 asked for, and this stream reports isLive false.
        assertEquals("https://cdn.example/show.m3u8?token=x", playing.getString("contentId"));
        assertEquals("The Show", playing.getString("title"));
        assertEquals("playing", playing.getString("playerState"));
        assertTrue(playing.getDouble("currentTime") >= 12.5);
        assertFalse(playing.getBoolean("isLive"));
        // The newest castStateChanged event already carries the playing state.
        assertEquals("playing", web.answers(events).get(web.answers(events).size() - 1)
                .getJSONObject("data").getString("playerState"));

        web.call("GoogleCast", "pause");
        assertEquals("paused", state(web).getString("playerState"));
        web.call("GoogleCast", "play");
        assertEquals("playing", state(web).getString("playerState"));
        // Seeking to 30 moves currentTime to 30 or later; stop then returns the player to idle.
        web.call("GoogleCast", "seek", new JSONObject().put("position", 30));
        assertTrue(state(web).getDouble("currentTime") >= 30);
        web.call("GoogleCast", "stop");
        assertEquals("idle", state(web).getString("playerState"));

        // A level of 1.5 comes back as 1.0, so levels are held to at most 1.
        web.call("GoogleCast", "setVolume", new JSONObject().put("level", 1.5));
        web.call("GoogleCast", "setMuted", new JSONObject().put("muted", true));
        JSONObject sound = state(web);
        assertEquals(1.0, sound.getDouble("volume"), 0.0);
        assertTrue(sound.getBoolean("muted"));
        web.call("GoogleCast", "disconnect");
    }

    /** The app started, once the plugin's Cast context is up. */
    private static WebLayer started() throws Exception {
        WebLayer web = WebLayer.start();
        // Polls isSupported up to 50 times, idling at least 20 ms each, because the plugin's Cast
        // context comes up after the activity starts; if it never does, the test fails.
        for (int i = 0; i < 50; i++) {
            if (web.call("GoogleCast", "isSupported").getJSONObject("data").getBoolean("supported")) return web;
            WebLayer.idle(20);
        }
        throw new AssertionError("Cast never became supported");
    }

    private static JSONObject state(WebLayer web) throws Exception {
        return web.call("GoogleCast", "getState").getJSONObject("data");
    }

    /**
     * Asserts the call failed and returns its error message for comparison.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
