/*
 * Makes one blocking HTTP request with HttpURLConnection and keeps its status and full body, plus
 * the connection so that headers can be read afterwards. get and post are shortcuts for send.
 */
package com.fenrolio.app.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One HTTP exchange, as the web layer or the media element makes it. */
public final class Http {
    public final int status;
    public final byte[] body;
    private final HttpURLConnection conn;

    private Http(HttpURLConnection conn, int status, byte[] body) {
        this.conn = conn;
        this.status = status;
        this.body = body;
    }

    /** method url [body] [header value]... */
    public static Http send(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so a 3xx status and its Location header reach the caller.
        conn.setInstanceFollowRedirects(false);
        conn.setReadTimeout(60_000);
        // Headers come as name, value pairs; an odd last name has no value and is ignored.
        for (int i = 0; i + 1 < headers.length; i += 2) conn.setRequestProperty(headers[i], headers[i + 1]);
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = conn.getResponseCode();
        // From 400 up the body comes from the error stream, which can be null; then the body is
        // empty rather than an exception being thrown.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
        return new Http(conn, status, bytes);
    }

    public static Http get(String url, String... headers) throws IOException {
        return send("GET", url, null, headers);
    }

    public static Http post(String url, String body) throws IOException {
        return send("POST", url, body);
    }

    public String header(String name) {
        return conn.getHeaderField(name);
    }

    public String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public JSONObject json() throws Exception {
        return new JSONObject(text());
    }
}
