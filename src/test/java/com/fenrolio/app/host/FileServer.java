/*
 * Serves the given bytes at a /movie.mp4 URL on a free loopback port. Without a Range header it
 * answers 200 with the whole body; with one it answers 206 from the start offset, with a matching
 * Content-Range.
 */
package com.fenrolio.app.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/** Serves one file's bytes on 127.0.0.1, honouring "Range: bytes=N-", as a video host does. */
public final class FileServer {
    private final HttpServer server;
    public final String url;

    public FileServer(byte[] bytes) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> serve(ex, bytes));
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/movie.mp4";
    }

    private static void serve(HttpExchange ex, byte[] bytes) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        // All non-digits are removed, so "bytes=100-" gives 100; for 1500 bytes the answer is 206,
        // "bytes 100-1499/1500" and a 1400-byte body.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        ex.getResponseHeaders().set("Content-Type", "video/mp4");
        if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        ex.sendResponseHeaders(range == null ? 200 : 206, bytes.length - from);
        try {
            ex.getResponseBody().write(bytes, from, bytes.length - from);
        } catch (IOException closedByThePlayer) {
            // The player stopped reading.
        }
        ex.close();
    }

    public void stop() {
        server.stop(0);
    }
}
