/*
 * Connects the web app to the native player and to the loopback stream server. load records the
 * web origin for that server, starts it on a background thread and installs a static progress
 * listener on PlayerActivity that forwards each update as a "progress" event. play sends the
 * call's whole payload to PlayerActivity as one JSON string and waits for it to close.
 * onPlayerClosed then turns the returned JSON extra into the call's resolution. bridgeInfo gives
 * the web side the server's URL and starts the server if load's thread has not done so yet.
 */
package com.fenrolio.app;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.fenrolio.app.player.PlayerActivity;
import com.fenrolio.app.stream.BridgeServer;

import org.json.JSONObject;

/**
 * The native full-screen player, as a Capacitor plugin.
 *
 * <p>The web app hands over its request, the plugin opens {@link PlayerActivity}
 * and resolves the call with the player's result once it closes.
 *
 * <p><b>Progress.</b> {@link #notifyListeners} streams playback position back to
 * the web side as "progress" events.
 */
@CapacitorPlugin(name = "SocoPlayer")
public class SocoPlayerPlugin extends Plugin {

    @Override
    public void load() {
        // Start the local peer-stream bridge at app launch, off the UI thread. It answers
        // browser calls from the web app's origin only.
        BridgeServer.webOrigin = getBridge().getLocalUrl();
        // ensureStarted is synchronized, so this start and a racing bridgeInfo call share one
        // server, and binding the port stays off the UI thread.
        new Thread(() -> BridgeServer.ensureStarted(getContext()), "soco-bridge-start").start();

        // Player position flows back over this plugin instance.
        PlayerActivity.progressListener = (progressKey, position, duration) -> {
            // The listener is a static field that this assignment overwrites, so the most recently
            // loaded plugin instance receives every update. The three values are forwarded
            // unchanged.
            JSObject update = new JSObject();
            update.put("progressKey", progressKey);
            update.put("position", position);
            update.put("duration", duration);
            notifyListeners("progress", update);
        };
    }

    /** Introduce the peer-stream bridge: its loopback URL (null if it failed to bind). */
    @PluginMethod
    public void bridgeInfo(PluginCall call) {
        // This returns the running server's URL or tries to bind one, so the call can block while
        // ports are tried. The url is null when no port could be bound.
        String url = BridgeServer.ensureStarted(getContext());
        JSObject result = new JSObject();
        result.put("url", url);
        call.resolve(result);
    }

    @PluginMethod
    public void play(PluginCall call) {
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_REQUEST, call.getData().toString());
        // The string names the callback method below, so renaming onPlayerClosed without changing
        // it here stops the result from being delivered.
        startActivityForResult(call, intent, "onPlayerClosed");
    }

    @ActivityCallback
    private void onPlayerClosed(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject out;
        // No result data, no extra or malformed JSON all collapse to an empty object, so the web
        // side always gets a resolution, never a rejection.
        try {
            String raw = result.getData() == null
                ? null
                : result.getData().getStringExtra(PlayerActivity.EXTRA_RESULT);
            out = raw == null ? new JSObject() : JSObject.fromJSONObject(new JSONObject(raw));
        } catch (Exception e) {
            out = new JSObject();
        }
        // A closed result always carries an `action`; "back" when the player set none.
        if (!out.has("action")) out.put("action", "back");
        call.resolve(out);
    }
}
