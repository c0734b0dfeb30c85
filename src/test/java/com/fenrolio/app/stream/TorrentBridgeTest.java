/*
 * Tests the loopback torrent bridge as the app starts it. Each test takes the bridge URL from the
 * SocoPlayer bridgeInfo call, seeds a torrent locally with Seeder, and calls the bridge's /open,
 * /webtorrent, /stats, /debug, /close and /health endpoints over HTTP. After each test
 * Seeder.closeAll() ends all torrents so the next test starts clean. The helper open() posts to
 * /open and fails with the response text unless the status is 200. The helper index() finds a
 * file's index by name in that answer.
 */
package com.fenrolio.app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrolio.app.host.Http;
import com.fenrolio.app.host.Seeder;
import com.fenrolio.app.host.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Jobs 15-19 and 23: the loopback bridge, started as the app starts it, serving a local seeder. */
@RunWith(RobolectricTestRunner.class)
public class TorrentBridgeTest {
    /**
     * 3 MiB, which is 3,145,728 bytes, so a 500-byte suffix range runs from 3,145,228 to
     * 3,145,727.
     */
    private static final int MOVIE = 3 * 1024 * 1024;
    private String base;

    @Before
    public void startApp() throws Exception {
        base = WebLayer.start().call("SocoPlayer", "bridgeInfo").getJSONObject("data").getString("url");
    }

    @After
    public void closeTorrents() {
        // Placed in @After, so torrents end even when a test fails.
        Seeder.closeAll();
    }

    @Test
    public void openDescribesTheTorrentAndHealthListsIt() throws Exception {
        Seeder seed = Seeder.seed("Movie", MOVIE);
        JSONObject opened = open(new JSONObject().put("magnet", seed.magnet));
        assertEquals(seed.infoHash, opened.getString("infoHash"));
        assertEquals("Movie", opened.getString("name"));
        // Three files; the Film test shows the set as <name>.2020.mkv, <name>.sample.mkv and
        // <name>.eng.srt.
        assertEquals(3, opened.getJSONArray("files").length());
        JSONObject primary = opened.getJSONObject("primary");
        assertEquals("Movie.2020.mkv", primary.getString("name"));
        assertEquals(MOVIE, primary.getLong("length"));
        assertTrue(primary.getBoolean("playable"));
        assertEquals("/webtorrent/" + seed.infoHash + "/" + primary.getInt("index") + "/Movie.2020.mkv",
                primary.getString("streamUrl"));
        JSONArray subtitles = opened.getJSONArray("subtitles");
        assertEquals(1, subtitles.length());
        assertEquals("Movie.eng.srt", subtitles.getJSONObject(0).getString("name"));

        // A bare info hash is accepted in place of a magnet link.
        assertEquals(seed.infoHash, open(new JSONObject().put("magnet", seed.infoHash)).getString("infoHash"));
        Http missing = Http.post(base + "/open", "{}");
        assertEquals(400, missing.status);
        assertEquals("Missing \"magnet\"", missing.json().getString("error"));

        JSONArray torrents = Http.get(base + "/health").json().getJSONArray("torrents");
        boolean listed = false;
        // Passes if any listed torrent carries the seed's hash.
        for (int i = 0; i < torrents.length(); i++) listed |= seed.infoHash.equals(torrents.getJSONObject(i).getString("infoHash"));
        assertTrue(torrents.toString(), listed);
    }

    @Test
    public void openHonoursARequestedVideoIndexButNotASubtitleIndex() throws Exception {
        Seeder seed = Seeder.seed("Film", 256 * 1024);
        JSONObject opened = open(new JSONObject().put("magnet", seed.magnet));
        int sample = index(opened, "Film.sample.mkv"), srt = index(opened, "Film.eng.srt");
        assertEquals("Film.2020.mkv", opened.getJSONObject("primary").getString("name"));
        // A fileIdx that points at the subtitle is ignored, and the main video stays primary.
        assertEquals("Film.2020.mkv", open(new JSONObject().put("magnet", seed.magnet).put("fileIdx", srt))
                .getJSONObject("primary").getString("name"));
        // A fileIdx that points at another video is honoured, even for the sample.
        assertEquals("Film.sample.mkv", open(new JSONObject().put("magnet", seed.magnet).put("fileIdx", sample))
                .getJSONObject("primary").getString("name"));
    }

    @Test
    public void streamsTheFileWithByteRanges() throws Exception {
        Seeder seed = Seeder.seed("Show", MOVIE);
        JSONObject opened = open(new JSONObject().put("magnet", seed.magnet));
        String url = base + opened.getJSONObject("primary").getString("streamUrl");

        Http whole = Http.get(url);
        assertEquals(200, whole.status);
        assertEquals("bytes", whole.header("Accept-Ranges"));
        assertEquals("video/x-matroska", whole.header("Content-Type"));
        // A request with no Range gets 200 and the whole file, and no Content-Range.
        assertNull(whole.header("Content-Range"));
        assertArrayEquals(seed.movie, whole.body);

        // Range ends are inclusive: 100-199 returns 100 bytes.
        Http middle = Http.get(url, "Range", "bytes=100-199");
        assertEquals(206, middle.status);
        assertEquals("bytes 100-199/" + MOVIE, middle.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(seed.movie, 100, 200), middle.body);
        // The suffix form "-500" selects the last 500 bytes.
        Http suffix = Http.get(url, "Range", "bytes=-500");
        assertEquals("bytes " + (MOVIE - 500) + "-" + (MOVIE - 1) + "/" + MOVIE, suffix.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(seed.movie, MOVIE - 500, MOVIE), suffix.body);
        Http openEnd = Http.get(url, "Range", "bytes=" + (MOVIE - 10) + "-");
        assertArrayEquals(Arrays.copyOfRange(seed.movie, MOVIE - 10, MOVIE), openEnd.body);
        // An end past the file is cut to MOVIE - 1 rather than refused.
        Http clamped = Http.get(url, "Range", "bytes=" + (MOVIE - 10) + "-999999999");
        assertEquals("bytes " + (MOVIE - 10) + "-" + (MOVIE - 1) + "/" + MOVIE, clamped.header("Content-Range"));
        // An unparsable range, like the dashless one below, is ignored and the whole file is
        // served with 200.
        Http malformed = Http.get(url, "Range", "bytes=abc-");
        assertEquals(200, malformed.status);
        assertNull(malformed.header("Content-Range"));
        assertEquals(MOVIE, malformed.body.length);
        Http noDash = Http.get(url, "Range", "bytes=500");
        assertEquals(200, noDash.status);
        assertNull(noDash.header("Content-Range"));
        assertArrayEquals(seed.movie, noDash.body);
        Http unsatisfiable = Http.get(url, "Range", "bytes=" + MOVIE + "-");
        assertEquals(416, unsatisfiable.status);
        assertEquals("bytes */" + MOVIE, unsatisfiable.header("Content-Range"));

        // HEAD reports the full length but sends no body.
        Http head = Http.send("HEAD", url, null);
        assertEquals(200, head.status);
        assertEquals(String.valueOf(MOVIE), head.header("Content-Length"));
        assertEquals(0, head.body.length);

        JSONObject srt = opened.getJSONArray("subtitles").getJSONObject(0);
        Http subtitles = Http.get(base + srt.getString("streamUrl"));
        assertEquals("application/x-subrip", subtitles.header("Content-Type"));
        assertArrayEquals(seed.subtitles, subtitles.body);

        // Both an unknown hash and a file index past the torrent's files give 404.
        assertEquals(404, Http.get(base + "/webtorrent/" + "0".repeat(40) + "/0/x.mkv").status);
        assertEquals(404, Http.get(base + "/webtorrent/" + seed.infoHash + "/99/x.mkv").status);
    }

    @Test
    public void statsDebugAndClose() throws Exception {
        Seeder seed = Seeder.seed("Clip", MOVIE);
        JSONObject opened = open(new JSONObject().put("magnet", seed.magnet));
        // Streaming the whole file first is what lets received reach MOVIE in the stats below.
        Http.get(base + opened.getJSONObject("primary").getString("streamUrl"));

        Thread.sleep(600); // libtorrent4j serves a torrent's status from a 500 ms cache
        JSONObject stats = Http.get(base + "/stats/" + seed.infoHash).json();
        assertTrue(stats.getBoolean("ready"));
        assertEquals("Clip", stats.getString("name"));
        // length and received are checked with >= because the torrent holds the subtitle and
        // sample besides the movie.
        assertTrue(stats.getLong("length") >= MOVIE);
        assertTrue(stats.getInt("numPeers") >= 1);
        assertTrue(stats.getLong("received") >= MOVIE);
        JSONObject debug = Http.get(base + "/debug/" + seed.infoHash).json();
        // /debug reports the index of the file that was opened and streamed.
        assertEquals(opened.getJSONObject("primary").getInt("index"), debug.getInt("fileIndex"));

        String unknown = "f".repeat(40);
        assertEquals(404, Http.get(base + "/stats/" + unknown).status);
        assertEquals("no such torrent", Http.get(base + "/debug/" + unknown).json().getString("error"));

        Http closed = Http.post(base + "/close", new JSONObject().put("infoHash", seed.infoHash).toString());
        assertEquals(200, closed.status);
        assertTrue(closed.json().getBoolean("ok"));
        // An infoHash that is not hex is rejected with 400.
        assertEquals(400, Http.post(base + "/close", "{\"infoHash\":\"nothex\"}").status);
    }

    @Test
    public void answersCorsPreflightAndUnknownPaths() throws Exception {
        String app = "https://localhost"; // the WebView's origin: Capacitor's local URL
        // A preflight gets 204, echoes the app's origin, and allows Range so the player's range
        // requests can pass.
        Http preflight = Http.send("OPTIONS", base + "/open", null, "Origin", app);
        assertEquals(204, preflight.status);
        assertEquals(app, preflight.header("Access-Control-Allow-Origin"));
        assertTrue(preflight.header("Access-Control-Allow-Headers").contains("Range"));
        Http unknown = Http.get(base + "/nowhere", "Origin", app);
        assertEquals(404, unknown.status);
        // CORS headers are sent on errors too, so the page can read the 404 JSON.
        assertEquals(app, unknown.header("Access-Control-Allow-Origin"));
        assertEquals("Not found", unknown.json().getString("error"));
        Http otherPage = Http.send("POST", base + "/open", "{}", "Origin", "https://other.example");
        assertEquals(403, otherPage.status);
        // A request from another origin is refused with 403, and Allow-Origin still names the
        // app's origin, not the caller's.
        assertEquals(app, otherPage.header("Access-Control-Allow-Origin"));
    }

    private JSONObject open(JSONObject request) throws Exception {
        Http answer = Http.post(base + "/open", request.toString());
        assertEquals(answer.text(), 200, answer.status);
        return answer.json();
    }

    private static int index(JSONObject opened, String name) throws Exception {
        JSONArray files = opened.getJSONArray("files");
        for (int i = 0; i < files.length(); i++) {
            if (files.getJSONObject(i).getString("name").equals(name)) return files.getJSONObject(i).getInt("index");
        }
        // The missing name is the error message, so a failed lookup names the file it wanted.
        throw new AssertionError(name);
    }
}
