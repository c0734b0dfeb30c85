package com.fenrolio.app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrolio.app.host.Http;
import com.fenrolio.app.host.WebLayer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Jobs 20-22: the live TV relay, over the running bridge, against an upstream on 192.0.2.1 (an
 * address on lo in the tests' network namespace, public as far as the relay's guard is concerned).
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRelayTest {
    /**
     * Each byte holds (byte) of its own index, wrapping every 256, so any slice differs from a
     * slice at another offset and a wrong range fails assertArrayEquals.
     */
    private static final byte[] SEGMENT = new byte[1000];

    static {
        for (int i = 0; i < SEGMENT.length; i++) SEGMENT[i] = (byte) i;
    }

    /**
     * Maps an upstream path to "User-Agent|Referer|Origin" of its latest request, with an absent
     * header shown as "null". It is written on the server's dispatch thread and read on the test
     * thread, hence a concurrent map.
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    private HttpServer upstream;
    private String base, origin;

    @Before
    public void start() throws Exception {
        base = WebLayer.start().call("SocoPlayer", "bridgeInfo").getJSONObject("data").getString("url");
        // Port 0 lets the system pick a free port, which the next line reads back into origin.
        upstream = HttpServer.create(new InetSocketAddress("192.0.2.1", 0), 0);
        origin = "http://192.0.2.1:" + upstream.getAddress().getPort();
        // The "/" context matches every path, so all requests reach answer.
        upstream.createContext("/", this::answer);
        upstream.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        upstream.stop(0);
    }

    private void answer(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // Recorded before the switch, so redirects and 404s are logged too.
        seen.put(path, ex.getRequestHeaders().getFirst("User-Agent") + "|" + ex.getRequestHeaders().getFirst("Referer")
                + "|" + ex.getRequestHeaders().getFirst("Origin"));
        // Defaults to the HLS playlist type. A null text means no matched case, and the status is
        // then chosen from the path at the end.
        String type = "application/vnd.apple.mpegurl", text = null;
        switch (path) {
            case "/live/master.m3u8":
                text = "#EXTM3U\n#EXT-X-SESSION-KEY:METHOD=AES-128,URI=\"keys/k.bin\"\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow/index.m3u8\n"
                        + "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://key-1\"\n"
                        + "#EXT-X-MEDIA:TYPE=SUBTITLES,URI=\"data:text/plain,x\"\n\n"
                        + "#EXT-X-STREAM-INF:BANDWIDTH=2000000\n" + origin + "/hi/index.m3u8\n";
                break;
            case "/live/low/index.m3u8":
                text = "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\nseg0.ts\n";
                break;
            case "/empty.m3u8":
                // Tags only, no segment lines, so the live TV check reports "no segments".
                text = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n";
                break;
            case "/badmaster.m3u8":
                // Its only variant, /fail, answers 500, which the check reports as "variant http
                // 500".
                text = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n/fail\n";
                break;
            case "/text.txt":
                type = "text/plain";
                text = "hello";
                break;
            // A length of -1 sends the 302 with no body; the relative Location resolves to origin
            // + "/text.txt".
            case "/redirect":
                ex.getResponseHeaders().set("Location", "/text.txt");
                ex.sendResponseHeaders(302, -1);
                return;
            case "/evil":
                // Points the redirect at a loopback address, so a relay that follows it without
                // rechecking would fail the 403 expected by the fetch test.
                ex.getResponseHeaders().set("Location", "http://127.0.0.1:1/secret");
                ex.sendResponseHeaders(302, -1);
                return;
            case "/live/low/seg0.ts":
                ex.getResponseHeaders().set("Content-Type", "video/mp2t");
                String range = ex.getRequestHeaders().getFirst("Range");
                if (range == null) {
                    ex.sendResponseHeaders(200, SEGMENT.length);
                    ex.getResponseBody().write(SEGMENT);
                } else {
                    // substring(6) drops "bytes=". The tests send only closed ranges:
                    // "bytes=10-19" gives from 10 and to 19, 10 bytes, and "bytes 10-19/1000". An
                    // end beyond 999 is cut to 999.
                    String[] r = range.substring(6).split("-");
                    int from = Integer.parseInt(r[0]), to = Math.min(Integer.parseInt(r[1]), SEGMENT.length - 1);
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + SEGMENT.length);
                    ex.sendResponseHeaders(206, to - from + 1);
                    ex.getResponseBody().write(SEGMENT, from, to - from + 1);
                }
                // The segment branch ends the exchange itself and returns, skipping the shared
                // text reply below.
                ex.close();
                return;
            default:
                break;
        }
        // Matched paths give 200, /geo 403 and /fail 500. Any other path, such as /gone.m3u8,
        // gives 404 with the body "no".
        int status = text != null ? 200 : path.equals("/geo") ? 403 : path.equals("/fail") ? 500 : 404;
        byte[] body = (text != null ? text : "no").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private String relay(String path, String upstreamUrl) throws Exception {
        return base + path + "?url=" + URLEncoder.encode(upstreamUrl, "UTF-8");
    }

    @Test
    public void hlsRewritesPlaylistsAndPassesSegmentsThrough() throws Exception {
        // The relay passes ua and ref upstream as User-Agent and Referer. The check on seen shows
        // it also sends Origin, which is ref without its trailing slash.
        String ua = "&ua=TestAgent&ref=" + URLEncoder.encode("http://site.example/", "UTF-8");
        Http master = Http.get(relay("/hls", origin + "/live/master.m3u8") + ua);
        assertEquals(200, master.status);
        assertEquals("application/vnd.apple.mpegurl", master.header("Content-Type"));
        // Every rewritten URL must carry the same ua and ref parameters, so child requests send
        // the same headers.
        String suffix = "&ua=TestAgent&ref=http%3A%2F%2Fsite.example%2F";
        String text = master.text();
        // "low/index.m3u8" is resolved against the master's directory /live/. The output link is
        // relative, "hls?url=...", so the player resolves it against the bridge's /hls.
        assertTrue(text, text.contains("\nhls?url=" + URLEncoder.encode(origin + "/live/low/index.m3u8", "UTF-8") + suffix + "\n"));
        assertTrue(text, text.contains("\nhls?url=" + URLEncoder.encode(origin + "/hi/index.m3u8", "UTF-8") + suffix));
        assertTrue(text, text.contains("URI=\"hls?url=" + URLEncoder.encode(origin + "/live/keys/k.bin", "UTF-8") + suffix + "\""));
        assertTrue(text, text.contains("URI=\"skd://key-1\"") && text.contains("URI=\"data:text/plain,x\""));
        assertEquals("TestAgent|http://site.example/|http://site.example", seen.get("/live/master.m3u8"));

        Http segment = Http.get(relay("/hls", origin + "/live/low/seg0.ts"));
        assertEquals(200, segment.status);
        assertEquals("video/mp2t", segment.header("Content-Type"));
        assertArrayEquals(SEGMENT, segment.body);
        // The Range header is forwarded, and the upstream's 206 and Content-Range are relayed
        // unchanged.
        Http part = Http.get(relay("/hls", origin + "/live/low/seg0.ts"), "Range", "bytes=10-19");
        assertEquals(206, part.status);
        assertEquals("bytes 10-19/1000", part.header("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(SEGMENT, 10, 20), part.body);
    }

    @Test
    public void hlsRefusesBadTargets() throws Exception {
        Http missing = Http.get(relay("/hls", origin + "/gone.m3u8"));
        assertEquals(404, missing.status);
        assertEquals("Upstream returned 404", missing.json().getString("error"));
        Http noUrl = Http.get(base + "/hls");
        assertEquals(400, noUrl.status);
        assertEquals("Missing url", noUrl.json().getString("error"));
        // A hostname of localhost is refused with a different message than the numeric private
        // addresses below.
        assertEquals("Refusing a local address", Http.get(relay("/hls", "http://localhost/x.m3u8")).json().getString("error"));
        assertEquals(400, Http.get(relay("/hls", "ftp://192.0.2.1/x.m3u8")).status);
        // Covers loopback, the RFC 1918 ranges, link-local, 100.64/10, both ends of 198.18/15,
        // 192.0.0/24, 0/8, 240/4, fd00::/8 and ::1, each of which must give 403.
        for (String host : new String[] {"127.0.0.1", "10.1.2.3", "172.16.0.1", "192.168.1.1", "169.254.1.1",
                "100.64.0.1", "198.18.0.1", "198.19.255.1", "192.0.0.8", "0.1.2.3", "240.0.0.1", "[fd00::1]", "[::1]"}) {
            Http refused = Http.get(relay("/hls", "http://" + host + "/x.m3u8"));
            assertEquals(host, 403, refused.status);
            assertEquals(host, "Refusing a private address", refused.json().getString("error"));
        }
    }

    @Test
    public void fetchRelaysAndRechecksEachRedirect() throws Exception {
        Http plain = Http.get(relay("/fetch", origin + "/redirect"));
        assertEquals(200, plain.status);
        assertEquals("hello", plain.text());
        // startsWith allows a charset parameter after text/plain.
        assertTrue(plain.header("Content-Type").startsWith("text/plain"));
        assertEquals(origin + "/text.txt", plain.header("X-Final-Url"));
        Http evil = Http.get(relay("/fetch", origin + "/evil"));
        assertEquals(403, evil.status);
        assertFalse(seen.containsKey("/secret"));
    }

    @Test
    public void liveTvCheckGivesAReasonPerItem() throws Exception {
        JSONArray items = new JSONArray();
        String[][] cases = {{"good", "/live/master.m3u8"}, {"geo", "/geo"}, {"gone", "/gone.m3u8"}, {"text", "/text.txt"},
                {"empty", "/empty.m3u8"}, {"badvariant", "/badmaster.m3u8"}};
        // Six items have an id and a url. The next line adds one without an id and one without a
        // url, and neither gets a result, hence the count of 6.
        for (String[] c : cases) items.put(new JSONObject().put("id", c[0]).put("url", origin + c[1]));
        items.put(new JSONObject().put("url", origin + "/live/master.m3u8")).put(new JSONObject().put("id", "nourl"));
        JSONObject results = Http.post(base + "/livetv/check", new JSONObject().put("items", items).toString())
                .json().getJSONObject("results");
        assertEquals(6, results.length());
        assertTrue(results.getJSONObject("good").getBoolean("ok"));
        String[][] reasons = {{"geo", "geo"}, {"gone", "http 404"}, {"text", "not hls"}, {"empty", "no segments"},
                {"badvariant", "variant http 500"}};
        for (String[] r : reasons) {
            assertFalse(r[0], results.getJSONObject(r[0]).getBoolean("ok"));
            assertEquals(r[0], r[1], results.getJSONObject(r[0]).getString("reason"));
        }
    }

    @Test
    public void manifestRewriteRules() throws Exception {
        URL playlist = new URL("https://cdn.example/live/a/index.m3u8");
        String in = "#EXTM3U\r\n#EXT-X-KEY:METHOD=AES-128,URI=\"../k.bin\",IV=0x1\r\n\r\nseg 1.ts\r\n"
                + "/root.ts\r\nhttps://other.example/x.ts\r\n#EXT-X-MAP:URI=\"data:abc\"\r\n#EXT-X-KEY:URI=\"SKD://z\"";
        // The last two arguments are null and an empty string, and no ua or ref suffix appears in
        // the expected output. split with -1 keeps trailing empty strings, so 8 elements also
        // proves no newline is added after the last line.
        String[] out = LiveRelay.rewriteManifest(in, playlist, null, "").split("\n", -1);
        assertEquals("#EXTM3U", out[0]);
        // CRLF input comes out as LF lines, and "../k.bin" resolves from /live/a/ to /live/k.bin.
        assertEquals("#EXT-X-KEY:METHOD=AES-128,URI=\"hls?url=https%3A%2F%2Fcdn.example%2Flive%2Fk.bin\",IV=0x1", out[1]);
        assertEquals("", out[2]);
        // URLEncoder encodes the space in "seg 1.ts" as "+".
        assertEquals("hls?url=https%3A%2F%2Fcdn.example%2Flive%2Fa%2Fseg+1.ts", out[3]);
        assertEquals("hls?url=https%3A%2F%2Fcdn.example%2Froot.ts", out[4]);
        // A URL on another host is still routed through the relay, not kept direct.
        assertEquals("hls?url=https%3A%2F%2Fother.example%2Fx.ts", out[5]);
        assertEquals("#EXT-X-MAP:URI=\"data:abc\"", out[6]);
        assertEquals("#EXT-X-KEY:URI=\"SKD://z\"", out[7]);
        assertEquals(8, out.length);
    }
}
