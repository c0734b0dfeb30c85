/*
 * Runs one NanoHTTPD server on loopback, through which the WebView and the native player reach the
 * torrent engine and the live-TV relay. ensureStarted creates the single static instance, binding
 * either the preferred port or one the OS picks, and warms TorrentEngine on a worker thread. Every
 * request passes through serve. serve refuses any browser Origin other than webOrigin, hands
 * allowed requests to route, turns failures into JSON errors and adds CORS headers to every
 * answer. route checks its fixed paths in order, then the stream pattern, the HLS and fetch relays
 * and live-TV checks, and finally answers 404. stream serves byte ranges read through
 * engine.openRange.
 */
package com.fenrolio.app.stream;

import android.content.Context;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loopback HTTP surface the WebView talks to.
 *
 * <p>Bound to 127.0.0.1 only, so nothing off the device can reach it. The
 * origin is {@code http://127.0.0.1:<port>}.
 *
 * <p>Streams are served under /webtorrent/&lt;infoHash&gt;/&lt;fileIndex&gt;/...
 */
public final class BridgeServer extends NanoHTTPD {

    private static final String TAG = "SocoBridge";

    /** The port tried first before letting the OS pick one. */
    public static final int PREFERRED_PORT = 6882;

    /**
     * Captures a lowercase 40-hex info hash and a decimal file index, and ignores anything after
     * the index, such as the encoded name that streamPath appends. For example,
     * /webtorrent/<hash>/3/movie.mkv gives group 2 = "3".
     */
    private static final Pattern STREAM_PATH =
        Pattern.compile("^/webtorrent/([0-9a-f]{40})/(\\d+)(?:/.*)?$");
    /**
     * Used by the bare-hash shortcut in /open and by the /close check. Callers lowercase their
     * input first because the pattern accepts only lowercase.
     */
    private static final Pattern HEX40 = Pattern.compile("^[0-9a-f]{40}$");

    /**
     * Volatile so that baseUrlOrNull can read it without taking the class lock that ensureStarted
     * holds.
     */
    private static volatile BridgeServer instance;

    /** The web app's origin (Capacitor's local URL), set by SocoPlayer's load: the one origin
     *  whose pages may call this server from a browser and read its answers. */
    public static volatile String webOrigin;

    private final TorrentEngine engine;
    private final LiveRelay relay = new LiveRelay();

    private BridgeServer(Context context, int port) {
        super("127.0.0.1", port);
        this.engine = TorrentEngine.get(context);
    }

    /**
     * Boot the server. Idempotent — whichever caller runs first starts it; the
     * rest get the running server's URL.
     *
     * <p>Tries the preferred port first, then lets the OS pick. Returns null if
     * neither port could be bound.
     */
    public static synchronized String ensureStarted(Context context) {
        // A server that has stopped (isAlive false) is replaced by binding a new one, not reused.
        if (instance != null && instance.isAlive()) {
            return instance.baseUrl();
        }
        // Port 0 lets the OS pick any free port. The loop breaks at the first start that succeeds,
        // so the OS fallback is tried only when PREFERRED_PORT fails.
        for (int port : new int[]{PREFERRED_PORT, 0}) {
            BridgeServer candidate = new BridgeServer(context.getApplicationContext(), port);
            try {
                // A socket read timeout of 0 means no timeout, so slow range reads are not cut
                // off. The listener thread is not a daemon.
                candidate.start(0, /* daemon = */ false);
                instance = candidate;
                Log.i(TAG, "listening on " + candidate.baseUrl());
                break;
            } catch (IOException e) {
                Log.w(TAG, "port " + port + " unavailable: " + e.getMessage());
            }
        }

        // Bring libtorrent up now, on a worker, rather than making the first
        // stream wait for it.
        TorrentEngine engine = TorrentEngine.get(context);
        // The warm-up runs on every call that gets past the early return, even when neither bind
        // succeeded. Its failures are only logged and never reach the caller.
        new Thread(() -> {
            try {
                engine.manager();
            } catch (Throwable e) {
                Log.e(TAG, "libtorrent failed to start", e);
            }
        }, "soco-torrent-warmup").start();

        // Null here tells callers such as bridgeInfo that no port could be bound.
        return instance == null ? null : instance.baseUrl();
    }

    /**
     * Reads the instance without locking and never starts a server. It returns null before the
     * first start or after the server stops.
     */
    public static String baseUrlOrNull() {
        BridgeServer server = instance;
        return server != null && server.isAlive() ? server.baseUrl() : null;
    }

    public String baseUrl() {
        // getListeningPort reports the port actually bound, which is the only way to learn it
        // after port 0 let the OS choose.
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        // A browser names the calling page's origin; a page of any other origin than the web
        // app's is refused before it can act. The native player sends no Origin.
        String origin = session.getHeaders().get("origin");
        try {
            if (origin == null || origin.equals(webOrigin)) {
                response = route(session);
            } else {
                // Its body is left unread, so the connection is closed rather than reused.
                response = json(NanoHTTPD.Response.Status.FORBIDDEN, error("Origin not allowed"));
                // The 403 goes out with the connection marked closed.
                response.addHeader("Connection", "close");
                response.closeConnection(true);
            }
        } catch (LiveRelay.RelayException e) {
            // Relay failures carry their own HTTP status, mapped by LiveRelay.status, instead of
            // the generic 500.
            response = json(LiveRelay.status(e.status), error(e.getMessage()));
        } catch (Throwable t) {
            // Catch Throwable, not Exception: a native hiccup must cost one
            // request, never the server thread.
            Log.w(TAG, session.getUri() + ": " + t);
            response = json(NanoHTTPD.Response.Status.INTERNAL_ERROR, error(
                t.getMessage() == null ? t.toString() : t.getMessage()));
        }
        // CORS headers go on every response, including 403s and errors, so the web page can read
        // error bodies as well.
        cors(response);
        return response;
    }

    private Response route(IHTTPSession session) throws Exception {
        final String uri = session.getUri();
        final Method method = session.getMethod();

        // Preflight requests get an empty 204, and serve then adds the CORS headers that the
        // preflight is checking for.
        if (method == Method.OPTIONS) {
            return newFixedLengthResponse(NanoHTTPD.Response.Status.NO_CONTENT, "text/plain", "");
        }

        // Reports the feature list the web side checks for, plus a short summary of each torrent
        // the engine currently holds.
        if ("/health".equals(uri)) {
            JSONObject body = new JSONObject()
                .put("ok", true)
                .put("engine", "bridge")
                .put("native", true)
                .put("version", 2)
                .put("features", new JSONArray()
                    .put("torrent").put("hls-relay").put("livetv-check").put("fetch"));
            JSONArray torrents = new JSONArray();
            for (TorrentEngine.Stats s : engine.all()) {
                torrents.put(new JSONObject()
                    .put("infoHash", s.infoHash).put("name", s.name)
                    .put("progress", s.progress).put("numPeers", s.numPeers));
            }
            body.put("torrents", torrents);
            return json(NanoHTTPD.Response.Status.OK, body);
        }

        if ("/open".equals(uri) && method == Method.POST) {
            JSONObject input = body(session);
            String magnet = input.optString("magnet", "").trim();
            if (magnet.isEmpty()) {
                return json(NanoHTTPD.Response.Status.BAD_REQUEST, error("Missing \"magnet\""));
            }
            // Accept a bare info hash as well as a full magnet URI.
            if (HEX40.matcher(magnet.toLowerCase(Locale.US)).matches()) {
                magnet = "magnet:?xt=urn:btih:" + magnet;
            }
            // A missing fileIdx and a non-numeric one both become -1, which is passed to the
            // engine unchanged.
            int fileIdx = input.has("fileIdx") ? input.optInt("fileIdx", -1) : -1;
            TorrentEngine.Opened opened = engine.open(magnet, fileIdx, 45_000L);
            return json(NanoHTTPD.Response.Status.OK, describe(opened));
        }

        if (uri.startsWith("/stats/")) {
            // The rest of the path is passed to the engine as the hash without validation, and a
            // hash the engine does not know gets a 404.
            String hash = uri.substring("/stats/".length());
            TorrentEngine.Stats stats = engine.stats(hash);
            if (stats == null) {
                return json(NanoHTTPD.Response.Status.NOT_FOUND, error("No such torrent"));
            }
            // timeRemaining is always sent as JSON null, and error is null when the engine reports
            // none.
            return json(NanoHTTPD.Response.Status.OK, new JSONObject()
                .put("infoHash", stats.infoHash)
                .put("name", stats.name)
                .put("progress", stats.progress)
                .put("downloaded", stats.downloaded)
                .put("uploaded", stats.uploaded)
                .put("downloadSpeed", stats.downloadSpeed)
                .put("uploadSpeed", stats.uploadSpeed)
                .put("numPeers", stats.numPeers)
                .put("length", stats.length)
                .put("timeRemaining", JSONObject.NULL)
                .put("ready", stats.ready)
                .put("lowDisk", stats.lowDisk)
                .put("numSeeds", stats.numSeeds)
                .put("received", stats.received)
                .put("failed", stats.failed)
                .put("error", stats.error == null ? JSONObject.NULL : stats.error));
        }

        if (uri.startsWith("/debug/")) {
            String hash = uri.substring("/debug/".length());
            // Whatever JSON the engine builds for this hash is returned as is, with status 200.
            return json(NanoHTTPD.Response.Status.OK, engine.debug(hash));
        }

        if ("/close".equals(uri) && method == Method.POST) {
            JSONObject input = body(session);
            // Lowercasing before the check lets uppercase hashes through. The torrent is handed to
            // scheduleClose rather than closed within this request.
            String hash = input.optString("infoHash", "").toLowerCase(Locale.US);
            if (!HEX40.matcher(hash).matches()) {
                return json(NanoHTTPD.Response.Status.BAD_REQUEST, error("Invalid \"infoHash\""));
            }
            engine.scheduleClose(hash);
            return json(NanoHTTPD.Response.Status.OK, new JSONObject().put("ok", true));
        }

        Matcher stream = STREAM_PATH.matcher(uri);
        if (stream.matches()) {
            // Only reached after the fixed paths above. An index too large for an int makes
            // parseInt throw, which serve turns into a 500.
            return stream(session, stream.group(1), Integer.parseInt(stream.group(2)));
        }

        // Live-TV HLS relay: the web app hands over an upstream playlist URL,
        // with an optional User-Agent and Referer to send upstream.
        if ("/hls".equals(uri)) {
            // Only the first value of each query parameter is kept, so a missing url, ua or ref
            // reaches the relay as null. The client's Range header is passed along too.
            Map<String, String> query = params(session);
            return relay.hls(query.get("url"), query.get("ua"), query.get("ref"),
                session.getHeaders().get("range"));
        }

        // Generic same-origin fetch relay for the web app.
        if ("/fetch".equals(uri)) {
            Map<String, String> query = params(session);
            return relay.fetch(query.get("url"), query.get("ua"), query.get("ref"));
        }

        if ("/livetv/check".equals(uri) && method == Method.POST) {
            JSONArray items = body(session).optJSONArray("items");
            // A body with no items array is checked as an empty list instead of failing.
            JSONObject results = relay.checkMany(items == null ? new JSONArray() : items);
            return json(NanoHTTPD.Response.Status.OK, new JSONObject().put("results", results));
        }

        return json(NanoHTTPD.Response.Status.NOT_FOUND, error("Not found"));
    }

    /**
     * Serve one file's bytes, honouring byte-ranges so the player can seek
     * anywhere.
     */
    private Response stream(IHTTPSession session, String infoHash, int fileIndex) throws IOException {
        // An unknown hash and an unknown file index both get a JSON 404 before any range is
        // parsed.
        TorrentEngine.Session torrent = engine.session(infoHash);
        if (torrent == null) {
            return json(NanoHTTPD.Response.Status.NOT_FOUND, error("No such torrent"));
        }
        TorrentEngine.FileEntry file = engine.file(torrent, fileIndex);
        if (file == null) {
            return json(NanoHTTPD.Response.Status.NOT_FOUND, error("No such file"));
        }

        final long total = file.length;
        long start = 0;
        // With no usable Range header the whole file is sent, from 0 to total-1, with status 200.
        long end = total - 1;
        boolean partial = false;

        String range = session.getHeaders().get("range");
        if (range != null && range.startsWith("bytes=")) {
            // Only the first range is honoured.
            String spec = range.substring(6).split(",")[0].trim();
            // Examples: bytes=100-199 gives start 100 and end 199, bytes=100- leaves end at
            // total-1, and an end past the file is capped at total-1.
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // "-500" = the last 500 bytes.
                    start = Math.max(0, total - Long.parseLong(spec.substring(1)));
                } else {
                    start = Long.parseLong(spec.substring(0, dash));
                    String tail = spec.substring(dash + 1);
                    if (!tail.isEmpty()) end = Math.min(end, Long.parseLong(tail));
                }
                partial = true;
            } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
                // Malformed → answer without a Content-Range.
            }
        }

        if (start >= total || start > end) {
            Response unsat = newFixedLengthResponse(
                NanoHTTPD.Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
            unsat.addHeader("Content-Range", "bytes */" + total);
            return unsat;
        }

        String mime = mime(file.name);
        // The range is inclusive, so bytes=0-99 is 100 bytes.
        long length = end - start + 1;

        // Every range the media element asks for is logged, so a stall can be
        // told apart from a stream that never opened.
        Log.d(TAG, "stream " + infoHash.substring(0, 8) + "/" + fileIndex
            + " bytes " + start + "-" + end + " (" + (length / 1024) + " KB)"
            + (partial ? "" : " full"));

        NanoHTTPD.Response response;
        // HEAD gets the same status and range headers, with Content-Length set by hand, but no
        // engine stream is opened.
        if (session.getMethod() == Method.HEAD) {
            response = newFixedLengthResponse(
                partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                        : NanoHTTPD.Response.Status.OK, mime, "");
            response.addHeader("Content-Length", String.valueOf(length));
        } else {
            // NanoHTTPD sends this stream with a fixed Content-Length of length bytes, the size of
            // the inclusive range.
            InputStream body = engine.openRange(torrent, fileIndex, start, end);
            response = newFixedLengthResponse(
                partial ? NanoHTTPD.Response.Status.PARTIAL_CONTENT
                        : NanoHTTPD.Response.Status.OK, mime, body, length);
        }

        response.addHeader("Accept-Ranges", "bytes");
        // Content-Range is only added when a Range header was parsed, which keeps 200 and 206
        // answers consistent.
        if (partial) response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + total);
        // Loopback and per-session: nothing here is worth caching.
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    // ---------------------------------------------------------------- helpers

    /** The URL path under which this server streams a file. */
    public static String streamPath(String infoHash, TorrentEngine.FileEntry file) {
        // If encoding throws, the name falls back to "video". Routing ignores the name segment, so
        // the URL still resolves.
        String safeName = "video";
        try {
            // URLEncoder turns spaces into +, which in a path is a literal plus, so they are
            // rewritten as %20. For example, "My Film.mkv" becomes My%20Film.mkv.
            safeName = URLEncoder.encode(file.name, "UTF-8").replace("+", "%20");
        } catch (Exception ignored) {
        }
        return "/webtorrent/" + infoHash + "/" + file.index + "/" + safeName;
    }

    private static JSONObject describeFile(String infoHash, TorrentEngine.FileEntry file) throws Exception {
        return new JSONObject()
            .put("name", file.name)
            .put("path", file.path)
            .put("length", file.length)
            .put("streamUrl", streamPath(infoHash, file))
            .put("playable", file.video)
            .put("index", file.index);
    }

    /**
     * Builds the /open answer: every file and subtitle gets its streamUrl, and primary is JSON
     * null when the engine picked no file.
     */
    static JSONObject describe(TorrentEngine.Opened opened) throws Exception {
        JSONArray files = new JSONArray();
        for (TorrentEngine.FileEntry f : opened.files) files.put(describeFile(opened.infoHash, f));
        JSONArray subs = new JSONArray();
        for (TorrentEngine.FileEntry f : opened.subtitles) subs.put(describeFile(opened.infoHash, f));
        return new JSONObject()
            .put("infoHash", opened.infoHash)
            .put("name", opened.name)
            .put("files", files)
            .put("primary", opened.primary == null
                ? JSONObject.NULL : describeFile(opened.infoHash, opened.primary))
            .put("subtitles", subs);
    }

    /**
     * Picks the Content-Type from the file extension, ignoring case. Any other extension falls
     * back to application/octet-stream.
     */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
        if (n.endsWith(".mkv")) return "video/x-matroska";
        if (n.endsWith(".webm")) return "video/webm";
        if (n.endsWith(".avi") || n.endsWith(".divx")) return "video/x-msvideo";
        if (n.endsWith(".mov")) return "video/quicktime";
        if (n.endsWith(".ts") || n.endsWith(".m2ts")) return "video/mp2t";
        if (n.endsWith(".srt")) return "application/x-subrip";
        if (n.endsWith(".vtt")) return "text/vtt";
        if (n.endsWith(".ass") || n.endsWith(".ssa")) return "text/x-ssa";
        return "application/octet-stream";
    }

    private static JSONObject body(IHTTPSession session) throws Exception {
        Map<String, String> files = new HashMap<>();
        // NanoHTTPD puts a POST body that is not form data under the postData key. An empty or
        // missing body gives an empty object, so the opt* defaults apply.
        session.parseBody(files);
        String post = files.get("postData");
        return (post == null || post.isEmpty()) ? new JSONObject() : new JSONObject(post);
    }

    private static Map<String, String> params(IHTTPSession session) {
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : session.getParameters().entrySet()) {
            List<String> values = entry.getValue();
            // Parameters with no values are left out, so callers see them as null.
            if (!values.isEmpty()) out.put(entry.getKey(), values.get(0));
        }
        return out;
    }

    private static JSONObject error(String message) {
        try {
            // A null message becomes "error", so the JSON always has an error field.
            return new JSONObject().put("error", message == null ? "error" : message);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Response json(NanoHTTPD.Response.IStatus status, JSONObject body) {
        // Every JSON answer is sent as UTF-8 and marked no-store.
        NanoHTTPD.Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    private static void cors(Response response) {
        // Let the WebView's origin read these loopback responses cross-origin.
        response.addHeader("Access-Control-Allow-Origin", webOrigin);
        response.addHeader("Access-Control-Allow-Methods", "GET, HEAD, POST, OPTIONS");
        response.addHeader("Access-Control-Allow-Headers", "Content-Type, Range");
        response.addHeader("Access-Control-Expose-Headers", "Content-Length, Content-Range, Accept-Ranges, X-Final-Url");
        // Lets a page ask for a private-network preflight to this loopback address and get an
        // answer.
        response.addHeader("Access-Control-Allow-Private-Network", "true");
    }
}
