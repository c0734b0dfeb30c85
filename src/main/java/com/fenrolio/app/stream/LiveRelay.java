/*
 * Proxies and probes public HLS streams, with open() as the one way to reach any upstream: it runs
 * the address guard, sends the header profile and follows redirects itself, and hands back a live
 * connection the caller must drain or disconnect. hls() uses it to serve playlists, rewritten so
 * every reference points back at the relay, or to stream media straight through. fetch() buffers
 * any other body whole. checkMany() fans checkOne() out over the shared pool, and checkOne() walks
 * playlist, variant and first segment through fetchText() and open().
 */
package com.fenrolio.app.stream;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// HLS relay. Opens a public stream with a browser header profile
// (UA / Referer / Origin and, when asked, a Range) and rewrites manifests so
// every reference goes back through the relay.
//
// SSRF guard: every target — and every redirect hop — resolves and must land
// on a public address; loopback, link-local, site-local and other reserved
// ranges are refused. Plain http connects to the address that was checked, so a
// name that resolves anew cannot move it; https is held to the name by TLS.
final class LiveRelay {
    static final String DEFAULT_UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/130.0.0.0 Mobile Safari/537.36";

    /**
     * Cap for playlist bodies (5,242,880 bytes), used by hls() and the checks; fetch() uses the
     * larger TEXT_LIMIT.
     */
    private static final int MANIFEST_LIMIT = 5 * 1024 * 1024;
    private static final int TEXT_LIMIT = 25 * 1024 * 1024;
    /**
     * Read timeout for each single request a check makes, so one item can spend about 6 s each on
     * playlist, variant and segment.
     */
    private static final int CHECK_STEP_TIMEOUT_MS = 6000;
    private static final int MAX_REDIRECTS = 5;
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    /**
     * Shared by every checkMany() call, so at most 24 checks run at once across all batches.
     */
    private final ExecutorService checkPool = Executors.newFixedThreadPool(24);

    /**
     * Carries the HTTP status to report along with the message: guard refusals use 400 or 403,
     * limits 502 or 508, and upstream errors pass their own status through.
     */
    static final class RelayException extends IOException {
        final int status;

        RelayException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * The connection is left open when returned; whoever receives it owns it and must drain or
     * disconnect it.
     */
    static final class Upstream {
        HttpURLConnection conn;
        URL finalUrl;
        int status;
    }

    private static boolean isPublic(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return false;
        }
        byte[] b = address.getAddress();
        if (address instanceof Inet4Address) {
            int a = b[0] & 0xff;
            int c = b[1] & 0xff;
            if (a == 0) return false;                       // 0.0.0.0/8
            if (a == 100 && c >= 64 && c <= 127) return false; // 100.64/10
            if (a == 192 && c == 0 && (b[2] & 0xff) == 0) return false; // 192.0.0/24
            if (a == 198 && (c == 18 || c == 19)) return false; // 198.18/15
            return a < 240;                                  // not 240/4 reserved
        }
        if (address instanceof Inet6Address) {
            int first = b[0] & 0xff;
            // Masking off the low bit makes both fc and fd first bytes match the unique-local
            // block.
            if ((first & 0xfe) == 0xfc) return false;        // fc00::/7
            return true;
        }
        // Any address that is neither IPv4 nor IPv6 counts as not public.
        return false;
    }

    /**
     * Name checks run before DNS, so localhost-style names are refused without a lookup.
     */
    private static InetAddress assertPublic(URL url) throws IOException {
        String p = url.getProtocol();
        if (!"http".equals(p) && !"https".equals(p)) {
            throw new RelayException(400, "Unsupported protocol");
        }
        String host = url.getHost();
        if (host == null || host.isEmpty()
                || host.equals("localhost") || host.endsWith(".localhost") || host.endsWith(".local")) {
            throw new RelayException(403, "Refusing a local address");
        }
        InetAddress[] addrs = InetAddress.getAllByName(host);
        if (addrs.length == 0) throw new RelayException(502, "Unresolvable host");
        // Every resolved address must pass, not just the first, so a host that lists one public
        // and one private address is refused.
        for (InetAddress a : addrs) {
            if (!isPublic(a)) throw new RelayException(403, "Refusing a private address");
        }
        // This first address is the one a plain-http connection is pinned to.
        return addrs[0];
    }

    // Connect to rawUrl carrying the relay's browser headers, following
    // redirects manually so every hop is re-validated against the SSRF guard.
    static Upstream open(String rawUrl, String ua, String ref, String range,
                         int readTimeout) throws IOException {
        URL url = new URL(rawUrl);
        // Hop 0 is the original request, so up to six requests are made and a sixth redirect ends
        // in 508.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            InetAddress address = assertPublic(url);
            boolean pinned = "http".equals(url.getProtocol());
            HttpURLConnection conn = (HttpURLConnection) (pinned ? new URL("http",
                    address.getHostAddress(), url.getPort(), url.getFile()) : url).openConnection();
            if (pinned) {
                // The Host header restores the name the IP connection dropped; an absent port is
                // -1, so only the bare host is sent.
                conn.setRequestProperty("Host", url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : ""));
            }
            conn.setInstanceFollowRedirects(false);
            // Connect time is capped at 10 s: a read timeout of 6000 gives a 6000 ms connect, and
            // 20000 gives 10000.
            conn.setConnectTimeout(Math.min(readTimeout, 10000));
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", (ua != null && !ua.isEmpty()) ? ua : DEFAULT_UA);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9");
            if (ref != null && !ref.isEmpty()) {
                conn.setRequestProperty("Referer", ref);
                try {
                    URL r = new URL(ref);
                    String origin = r.getProtocol() + "://" + r.getHost()
                            + (r.getPort() > 0 ? ":" + r.getPort() : "");
                    conn.setRequestProperty("Origin", origin);
                } catch (Exception ignore) {}
            }
            if (range != null && !range.isEmpty()) {
                conn.setRequestProperty("Range", range);
            }
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            // A 3xx without a Location is returned as the final response, not followed.
            if (status >= 300 && status < 400 && location != null) {
                drain(conn);
                // Location is resolved against the current hop, so relative redirects work, and
                // the new URL is checked again at the top of the loop.
                url = new URL(url, location);
                continue;
            }
            Upstream up = new Upstream();
            up.conn = conn;
            up.finalUrl = url;
            up.status = status;
            return up;
        }
        throw new RelayException(508, "Too many redirects");
    }

    /**
     * Closes whichever stream the response has and always disconnects, so skipped redirects and
     * error responses do not keep their connection open.
     */
    private static void drain(HttpURLConnection conn) {
        try {
            InputStream in = conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream();
            if (in != null) in.close();
        } catch (IOException ignore) {
        } finally {
            conn.disconnect();
        }
    }

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            // The size is checked after each 16 KiB write, so a body of exactly limit bytes passes
            // and a larger one is cut off within one buffer.
            if (out.size() > limit) throw new RelayException(502, "Response too large");
        }
        return out.toByteArray();
    }

    private static String relayUrl(String absolute, String ua, String ref) {
        // The result is a relative reference, which the player resolves against the relay URL it
        // loaded the playlist from; ua and ref ride along so each follow-up request reuses the
        // same header profile.
        StringBuilder q = new StringBuilder("hls?url=").append(enc(absolute));
        if (ua != null && !ua.isEmpty()) q.append("&ua=").append(enc(ua));
        if (ref != null && !ref.isEmpty()) q.append("&ref=").append(enc(ref));
        return q.toString();
    }

    // Rewrites one manifest reference so player traffic goes through the relay.
    // data:/skd: URIs are left untouched.
    private static String rewriteUri(String uri, URL base, String ua, String ref) {
        // Blank references, and references that fail to resolve against base, come back unchanged
        // as the original string.
        String u = uri.trim();
        if (u.isEmpty() || u.regionMatches(true, 0, "data:", 0, 5)
                || u.regionMatches(true, 0, "skd:", 0, 4)) {
            return uri;
        }
        try {
            return relayUrl(new URL(base, u).toString(), ua, ref);
        } catch (Exception e) {
            return uri;
        }
    }

    static String rewriteManifest(String text, URL base, String ua, String ref) {
        // The -1 limit keeps trailing empty strings, so "a\r\nb\n" splits to ["a","b",""] and
        // rejoins as "a\nb\n": the final newline survives and CRLF becomes LF.
        String[] lines = text.split("\r?\n", -1);
        StringBuilder out = new StringBuilder(text.length() + 256);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (!line.isEmpty()) {
                // On tag lines only the quoted URI attributes, such as the key in #EXT-X-KEY, are
                // rewritten; every other tag text stays as it was.
                if (line.startsWith("#")) {
                    Matcher m = URI_ATTR.matcher(line);
                    StringBuffer sb = new StringBuffer();
                    while (m.find()) {
                        // quoteReplacement is needed because an unchanged data: URI or raw
                        // reference may contain '$' or '\', which appendReplacement would treat as
                        // group syntax.
                        m.appendReplacement(sb, Matcher.quoteReplacement(
                                "URI=\"" + rewriteUri(m.group(1), base, ua, ref) + "\""));
                    }
                    m.appendTail(sb);
                    line = sb.toString();
                } else {
                    line = rewriteUri(line, base, ua, ref);
                }
            }
            out.append(line);
            if (i < lines.length - 1) out.append('\n');
        }
        return out.toString();
    }

    /**
     * A content type containing "mpegurl" covers both the Apple and x-mpegurl forms; otherwise the
     * path is tested, and since getPath excludes the query, "live.m3u8?token=1" still matches.
     */
    private static boolean looksLikeManifest(String contentType, URL url) {
        String ct = contentType == null ? "" : contentType.toLowerCase(Locale.US);
        if (ct.contains("mpegurl")) return true;
        String path = url.getPath() == null ? "" : url.getPath().toLowerCase(Locale.US);
        return path.endsWith(".m3u8") || path.endsWith(".m3u");
    }

    /**
     * Upstream statuses of 400 and above are passed on as RelayException with the same code, after
     * the connection is drained.
     */
    NanoHTTPD.Response hls(String target, String ua, String ref, String range) throws IOException {
        if (target == null || target.isEmpty()) throw new RelayException(400, "Missing url");
        Upstream up = open(target, ua, ref, range, 20000);
        if (up.status >= 400) {
            drain(up.conn);
            throw new RelayException(up.status, "Upstream returned " + up.status);
        }
        String contentType = up.conn.getContentType();
        if (looksLikeManifest(contentType, up.finalUrl)) {
            String text;
            try (InputStream in = up.conn.getInputStream()) {
                text = new String(readAll(in, MANIFEST_LIMIT), StandardCharsets.UTF_8);
            } finally {
                up.conn.disconnect();
            }
            // Only a body that really starts with #EXTM3U is rewritten; anything else that merely
            // looked like a manifest is returned as read, with the upstream status and type.
            if (text.trim().startsWith("#EXTM3U")) {
                String body = rewriteManifest(text, up.finalUrl, ua, ref);
                NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(
                        NanoHTTPD.Response.Status.OK, "application/vnd.apple.mpegurl", body);
                res.addHeader("Cache-Control", "no-store");
                return res;
            }
            return NanoHTTPD.newFixedLengthResponse(status(up.status),
                    (contentType == null ? "text/plain" : contentType), text);
        }
        // Media is not buffered; the open upstream stream is handed to the response, with a known
        // length sent as fixed-length and an unknown one chunked.
        InputStream in = up.conn.getInputStream();
        long length = up.conn.getContentLengthLong();
        NanoHTTPD.Response res;
        if (length >= 0) {
            res = NanoHTTPD.newFixedLengthResponse(status(up.status),
                    contentType != null ? contentType : "video/mp2t", in, length);
        } else {
            res = NanoHTTPD.newChunkedResponse(status(up.status),
                    contentType != null ? contentType : "video/mp2t", in);
        }
        // Content-Range and Accept-Ranges are copied so a ranged request keeps its 206 meaning and
        // the player can seek.
        String cr = up.conn.getHeaderField("Content-Range");
        if (cr != null) res.addHeader("Content-Range", cr);
        String ar = up.conn.getHeaderField("Accept-Ranges");
        if (ar != null) res.addHeader("Accept-Ranges", ar);
        res.addHeader("Cache-Control", "no-store");
        return res;
    }

    /**
     * Buffers the whole body up to TEXT_LIMIT and always answers 200, whatever the non-error
     * upstream status was; X-Final-Url reports the URL after redirects.
     */
    NanoHTTPD.Response fetch(String target, String ua, String ref) throws IOException {
        if (target == null || target.isEmpty()) throw new RelayException(400, "Missing url");
        Upstream up = open(target, ua, ref, null, 25000);
        if (up.status >= 400) {
            drain(up.conn);
            throw new RelayException(up.status, "Upstream returned " + up.status);
        }
        byte[] body;
        try (InputStream in = up.conn.getInputStream()) {
            body = readAll(in, TEXT_LIMIT);
        } finally {
            up.conn.disconnect();
        }
        String ct = up.conn.getContentType();
        NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                ct != null ? ct : "text/plain; charset=utf-8",
                new ByteArrayInputStream(body), body.length);
        res.addHeader("Cache-Control", "no-store");
        res.addHeader("X-Final-Url", up.finalUrl.toString());
        return res;
    }

    /**
     * Returns the first non-tag line resolved against base; if that line will not resolve, the
     * result is null and later lines are not tried.
     */
    private static String firstUri(String text, URL base) {
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            try {
                return new URL(base, line).toString();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns {text, status, finalUrl}: on a status of 400 or above the text and URL are null and
     * the status is the decimal code, otherwise the status is "200".
     */
    private static String[] fetchText(String url, String ua, String ref) throws IOException {
        Upstream up = open(url, ua, ref, null, CHECK_STEP_TIMEOUT_MS);
        if (up.status >= 400) {
            drain(up.conn);
            return new String[]{null, String.valueOf(up.status), null};
        }
        try (InputStream in = up.conn.getInputStream()) {
            String text = new String(readAll(in, MANIFEST_LIMIT), StandardCharsets.UTF_8);
            return new String[]{text, "200", up.finalUrl.toString()};
        } finally {
            up.conn.disconnect();
        }
    }

    // Playlist must be HLS (following one master level), then the first
    // segment must answer below 400 for a 2 KiB range read. We stop short of
    // downloading the whole stream.
    static JSONObject checkOne(String url, String ua, String ref) {
        JSONObject result = new JSONObject();
        try {
            String[] m = fetchText(url, ua, ref);
            // A 403 at any step is reported as "geo"; other error codes carry the step and number,
            // e.g. "variant http 404".
            if (m[0] == null) return fail(result, "403".equals(m[1]) ? "geo" : "http " + m[1]);
            if (!m[0].trim().startsWith("#EXTM3U")) return fail(result, "not hls");
            String playlist = m[2];
            String text = m[0];
            if (text.contains("#EXT-X-STREAM-INF")) {
                // Only the first variant listed in a master playlist is checked, resolved against
                // the URL the master was finally served from.
                String level = firstUri(text, new URL(playlist));
                if (level == null) return fail(result, "empty master");
                String[] v = fetchText(level, ua, ref);
                if (v[0] == null) return fail(result, "403".equals(v[1]) ? "geo" : "variant http " + v[1]);
                if (!v[0].trim().startsWith("#EXTM3U")) return fail(result, "variant not hls");
                playlist = v[2];
                text = v[0];
            }
            String segment = firstUri(text, new URL(playlist));
            if (segment == null) return fail(result, "no segments");
            // The segment body is never read; drain closes it right after the status comes back.
            Upstream up = open(segment, ua, ref, "bytes=0-2047", CHECK_STEP_TIMEOUT_MS);
            drain(up.conn);
            if (up.status >= 400) return fail(result, up.status == 403 ? "geo" : "segment http " + up.status);
            result.put("ok", true);
        } catch (SocketTimeoutException e) {
            return fail(result, "timeout");
        } catch (Exception e) {
            return fail(result, "unreachable");
        }
        return result;
    }

    /**
     * Writes are wrapped so fail itself never throws; it fills and returns the same object it was
     * given.
     */
    private static JSONObject fail(JSONObject result, String reason) {
        try {
            result.put("ok", false);
            result.put("reason", reason);
        } catch (Exception ignore) {}
        return result;
    }

    // checks [{id, url, ua, ref}] -> {id: {ok, reason}} fanned out over a
    // pool, at most 200 items per batch.
    JSONObject checkMany(JSONArray items) throws Exception {
        List<String> ids = new ArrayList<>();
        List<Future<JSONObject>> futures = new ArrayList<>();
        // Items past index 199 are ignored, as are entries that are not objects or lack an id or
        // url, so ids and futures stay index-aligned.
        int count = Math.min(items.length(), 200);
        for (int i = 0; i < count; i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id", "");
            String url = item.optString("url", "");
            if (id.isEmpty() || url.isEmpty()) continue;
            String ua = item.optString("ua", "");
            String ref = item.optString("ref", "");
            ids.add(id);
            futures.add(checkPool.submit(() -> checkOne(url, ua, ref)));
        }
        JSONObject results = new JSONObject();
        for (int i = 0; i < futures.size(); i++) {
            JSONObject r;
            try {
                // The waits run one after another, so each 24 s limit starts only when the
                // previous result is in, and checks that are already done return at once.
                r = futures.get(i).get(24, TimeUnit.SECONDS);
            } catch (Exception e) {
                // A check that timed out or failed is cancelled so it does not keep holding a pool
                // thread.
                futures.get(i).cancel(true);
                r = fail(new JSONObject(), "timeout");
            }
            // A repeated id overwrites the earlier result, so only the last check for that id is
            // kept.
            results.put(ids.get(i), r);
        }
        return results;
    }

    /**
     * Uses form encoding, so a space becomes '+' and '/' becomes %2F.
     */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /**
     * Returns NanoHTTPD's own enum entry when one matches, e.g. for 206; a code the enum lacks,
     * such as 451, gets an ad-hoc status described as "451 Status".
     */
    static NanoHTTPD.Response.IStatus status(int code) {
        for (NanoHTTPD.Response.Status s : NanoHTTPD.Response.Status.values()) {
            if (s.getRequestStatus() == code) return s;
        }
        return new NanoHTTPD.Response.IStatus() {
            public int getRequestStatus() { return code; }
            public String getDescription() { return code + " Status"; }
        };
    }
}
