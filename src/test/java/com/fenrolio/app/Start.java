/*
 * Launches the app as the host does, waits up to 30 seconds for the bridge to publish its URL and
 * answer GET /health, and prints both. Until the URL is set, or while connecting fails, it idles
 * the main looper for 100 ms and tries again; once the deadline passes it throws.
 */
package com.fenrolio.app;

import com.fenrolio.app.host.WebLayer;
import com.fenrolio.app.stream.BridgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start (README): the host (Robolectric) launches MainActivity, whose onCreate registers the
 * plugins; SocoPlayer's load starts the loopback bridge. Prints the bridge URL and GET /health,
 * then ends. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        WebLayer.start();
        long until = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < until) {
            String url = BridgeServer.baseUrlOrNull();
            if (url != null) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url + "/health").openConnection();
                    try (InputStream in = conn.getInputStream()) {
                        System.out.println("Bridge: " + url);
                        System.out.println("GET /health: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        return;
                    }
                } catch (java.io.IOException notYet) {
                    // The server thread is still coming up.
                }
            }
            // Runs the main looper between tries, so work the app posts to it keeps going while
            // this thread waits.
            WebLayer.idle(100);
        }
        throw new AssertionError("the bridge did not answer");
    }
}
