/*
 * Plays titles through SocoPlayer.play end to end: the call is posted, WebLayer builds the
 * PlayerActivity it starts, an optional step drives the player's views, and once the player closes
 * the call's answer is read. The sources are local: FileServer serves zero bytes over HTTP, Seeder
 * seeds a torrent on loopback, and one test opens a socket that sends headers and nothing more.
 * The answer's action, started flag, duration and position are checked, along with the error and
 * loading screens, buttons, toasts, casting to a renderer and picture-in-picture.
 */
package com.fenrolio.app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.fenrolio.app.R;
import com.fenrolio.app.host.FileServer;
import com.fenrolio.app.host.Seeder;
import com.fenrolio.app.host.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.RendererDiscoverer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Jobs 6-14: SocoPlayer.play through the real PlayerActivity, playing on the libVLC stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Port 1 on loopback, where the tests expect nothing to listen, so every attempt on it fails.
     */
    private static final String DEAD = "http://127.0.0.1:1/dead.mp4";
    private final List<FileServer> servers = new ArrayList<>();

    @After
    public void stop() {
        // Closing the app's torrents keeps a torrent left open by one test from holding back the
        // next test's, as Seeder.closeAll explains.
        for (FileServer s : servers) s.stop();
        Seeder.closeAll();
    }

    /**
     * Serves that many zero bytes. The tests expect 1000 bytes to make one second, so 1500 bytes
     * report a duration of 1.5 and 60 000 bytes show 1:00.
     */
    private String file(int bytes) throws Exception {
        FileServer server = new FileServer(new byte[bytes]);
        servers.add(server);
        return server.url;
    }

    @Test
    public void bridgeInfoGivesTheRunningBridge() throws Exception {
        WebLayer web = WebLayer.start();
        String url = web.call("SocoPlayer", "bridgeInfo").getJSONObject("data").getString("url");
        assertEquals(com.fenrolio.app.stream.BridgeServer.baseUrlOrNull(), url);
    }

    @Test
    public void directLinkPlaysToTheEndAndReportsProgress() throws Exception {
        WebLayer web = WebLayer.start();
        String progress = web.listen("SocoPlayer", "progress");
        // progressKey must come back both in the result and in the progress events.
        JSONObject request = new JSONObject().put("url", file(1500)).put("title", "Short").put("progressKey", "m1").put("startAt", 0);
        JSONObject ended = play(web, request, null);
        assertEquals("ended", ended.getString("action"));
        assertTrue(ended.getBoolean("started"));
        assertEquals(1.5, ended.getDouble("duration"), 0.0);
        // Played to the end, the position equals the duration.
        assertEquals(ended.getDouble("duration"), ended.getDouble("position"), 0.0);
        assertEquals("m1", ended.getString("progressKey"));
        assertFalse(web.answers(progress).isEmpty());
        assertEquals("m1", web.answers(progress).get(0).getJSONObject("data").getString("progressKey"));

        // put changes request in place, so hasNext also stays true for the back press below. With
        // hasNext an ending becomes next, a request with neither url nor candidates fails, and
        // back still wins over hasNext.
        assertEquals("next", play(web, request.put("hasNext", true), null).getString("action"));
        assertEquals("failed", play(web, new JSONObject().put("title", "Nothing"), null).getString("action"));
        JSONObject back = play(web, request, p -> p.get().getOnBackPressedDispatcher().onBackPressed());
        assertEquals("back", back.getString("action"));
    }

    @Test
    public void torrentCandidateStreamsThroughTheBridgeWithItsSubtitles() throws Exception {
        Seeder seed = Seeder.seed("Movie", 2 * 1024 * 1024);
        WebLayer web = WebLayer.start();
        // One candidate, the seeder's magnet, and no url: the player must stream the torrent
        // through the bridge.
        JSONObject request = new JSONObject().put("title", "Movie")
                .put("candidates", new JSONArray().put(new JSONObject().put("magnet", seed.magnet)));
        JSONObject result = play(web, request, player -> {
            // Waits up to 30 seconds for the torrent to buffer and the loading view to go.
            WebLayer.until(() -> view(player, R.id.player_loading).getVisibility() == View.GONE, 30_000);
            view(player, R.id.player_subs).performClick();
            // The torrent's subtitle file shows as English before a track is chosen, and by its
            // file name after item 1 is chosen.
            assertEquals(List.of("Off", "English"), items());
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            view(player, R.id.player_subs).performClick();
            assertEquals(List.of("Off", "Movie.eng.srt"), items());
            player.get().getOnBackPressedDispatcher().onBackPressed();
        });
        // started is true once playback had begun, even though back closed the player.
        assertTrue(result.getBoolean("started"));
    }

    @Test
    public void aDeadSourceGivesWayToTheNextAndNoneLeftShowsTheError() throws Exception {
        WebLayer web = WebLayer.start();
        // The dead URL comes first; the player must move on to the 300-byte file and play it to
        // the end.
        JSONObject fallback = new JSONObject().put("candidates", new JSONArray()
                .put(new JSONObject().put("url", DEAD)).put(new JSONObject().put("url", file(300))));
        assertEquals("ended", play(web, fallback, null).getString("action"));

        // Every source is dead, so the error screen must appear. Retry goes back to loading and
        // fails again, and the error's back button closes the player, whose answer must still be a
        // success.
        JSONObject dead = new JSONObject().put("url", DEAD).put("candidates", new JSONArray().put(new JSONObject().put("url", DEAD)));
        play(web, dead, player -> {
            WebLayer.until(() -> view(player, R.id.player_error).getVisibility() == View.VISIBLE, 10_000);
            assertEquals("This title isn't available right now", text(player, R.id.player_error_title));
            view(player, R.id.player_error_retry).performClick();
            assertEquals(View.VISIBLE, view(player, R.id.player_loading).getVisibility());
            assertEquals("Getting your movie ready…", text(player, R.id.player_loading_title));
            WebLayer.until(() -> view(player, R.id.player_error).getVisibility() == View.VISIBLE, 10_000);
            view(player, R.id.player_error_back).performClick();
        });
    }

    /** Back while the source has answered its headers and sends nothing: the player closes at once. */
    @Test
    public void backLeavesASourceThatSendsNothingAtOnce() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread host = new Thread(() -> {
                try (Socket client = silent.accept()) {
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                    // Blocks on a second accept, so the first client stays open with its headers
                    // sent and no body, until closing the ServerSocket makes accept throw.
                    silent.accept(); // the headers only, until the test ends
                } catch (IOException closed) {
                    // The test ended.
                }
            });
            // Daemon, so this thread never keeps the JVM alive.
            host.setDaemon(true);
            host.start();
            WebLayer web = WebLayer.start();
            JSONObject request = new JSONObject().put("url", "http://127.0.0.1:" + silent.getLocalPort() + "/movie.mp4");
            long[] pressed = new long[1];
            JSONObject back = play(web, request, player -> {
                // Gives the player a second to connect and wait on the body.
                WebLayer.idle(1_000);
                pressed[0] = System.currentTimeMillis();
                player.get().getOnBackPressedDispatcher().onBackPressed();
            });
            // Closing and answering must both finish within 3 seconds of the press, and started
            // stays false because no media played.
            assertTrue(System.currentTimeMillis() - pressed[0] < 3_000);
            assertEquals("back", back.getString("action"));
            assertFalse(back.getBoolean("started"));
        }
    }

    @Test
    public void controlsTracksCastingAndPictureInPicture() throws Exception {
        WebLayer web = WebLayer.start();
        JSONObject request = new JSONObject().put("url", file(60_000)).put("title", "Long");
        play(web, request, player -> {
            WebLayer.until(() -> view(player, R.id.player_loading).getVisibility() == View.GONE, 10_000);
            ImageButton play = (ImageButton) view(player, R.id.player_play);
            // The first click pauses and the second resumes, as read from the icon; stopping the
            // activity pauses too, and starting it again resumes.
            play.performClick();
            WebLayer.until(() -> icon(play) == R.drawable.ic_player_play, 5_000);
            play.performClick();
            WebLayer.until(() -> icon(play) == R.drawable.ic_player_pause, 5_000);
            player.pause().stop();
            WebLayer.until(() -> icon(play) == R.drawable.ic_player_play, 5_000);
            player.start().resume();
            WebLayer.until(() -> icon(play) == R.drawable.ic_player_pause, 5_000);

            // Rewind must bring the time back to 0:00.
            view(player, R.id.player_rewind).performClick();
            WebLayer.until(() -> text(player, R.id.player_time).startsWith("0:00 /"), 5_000);
            // Each aspect click toggles the mode and names it in a toast; a zero-filled file has
            // one audio track and no subtitles, and each of those buttons says so in a toast.
            view(player, R.id.player_aspect).performClick();
            assertEquals("Fill screen", ShadowToast.getTextOfLatestToast());
            view(player, R.id.player_aspect).performClick();
            assertEquals("Fit to screen", ShadowToast.getTextOfLatestToast());
            view(player, R.id.player_audio).performClick();
            assertEquals("Only one audio track", ShadowToast.getTextOfLatestToast());
            view(player, R.id.player_subs).performClick();
            assertEquals("No subtitles for this title", ShadowToast.getTextOfLatestToast());

            // A renderer named Kitchen TV appears, which makes the cast button visible. Choosing
            // it shows the casting banner, and the last item of the reopened list, Stop casting,
            // hides it.
            RendererDiscoverer.joinNetwork("Kitchen TV");
            WebLayer.until(() -> view(player, R.id.player_cast).getVisibility() == View.VISIBLE, 5_000);
            view(player, R.id.player_cast).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            assertEquals("Playing on Kitchen TV", text(player, R.id.player_casting_text));
            view(player, R.id.player_cast).performClick();
            assertEquals("Stop casting", items().get(items().size() - 1));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().size() - 1);
            assertEquals(View.GONE, view(player, R.id.player_casting).getVisibility());

            // With picture-in-picture now available and playback running, leaving the activity
            // must enter picture-in-picture.
            shadowOf(player.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
            WebLayer.until(() -> icon(play) == R.drawable.ic_player_pause, 5_000);
            player.userLeaving();
            assertTrue(player.get().isInPictureInPictureMode());

            // Seven forward jumps are expected to leave the time at 0:59 of 1:00, not end the
            // title.
            for (int i = 0; i < 7; i++) view(player, R.id.player_forward).performClick();
            WebLayer.until(() -> text(player, R.id.player_time).startsWith("0:59 / 1:00"), 5_000);
        });
    }

    /**
     * Lets the step throw checked exceptions.
     */
    private interface WhilePlaying { void run(ActivityController<PlayerActivity> player) throws Exception; }

    /** SocoPlayer.play(request); while the player runs, then (if any) to close it; its answer. */
    private static JSONObject play(WebLayer web, JSONObject request, WhilePlaying whilePlaying) throws Exception {
        // Posted without waiting, because play answers only after the player closes.
        String call = web.post("SocoPlayer", "play", request);
        ActivityController<PlayerActivity> player = web.startedPlayer();
        if (whilePlaying != null) whilePlaying.run(player);
        web.closed(player);
        WebLayer.until(() -> answered(web, call), 10_000);
        JSONObject answer = web.answers(call).get(0);
        // A success is required even for failed or back; the answer text is the assertion message.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Wraps the checked exception so this can serve as until's condition.
     */
    private static boolean answered(WebLayer web, String call) {
        try {
            return !web.answers(call).isEmpty();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static View view(ActivityController<PlayerActivity> player, int id) {
        return player.get().findViewById(id);
    }

    private static String text(ActivityController<PlayerActivity> player, int id) {
        return ((TextView) view(player, id)).getText().toString();
    }

    /**
     * The drawable resource the button's icon was created from, as Robolectric records it.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** The entries of the dialog on screen. */
    private static List<String> items() {
        // Reads the latest dialog's list, so it must be called while that dialog is the newest.
        ListAdapter adapter = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) out.add(String.valueOf(adapter.getItem(i)));
        return out;
    }
}
