/*
 * Starts MainActivity under Robolectric and talks to its Capacitor plugins the way the page does.
 * Each call is a JSON message posted to the androidBridge handler with a fresh callbackId, and
 * each answer or event comes back as a window.Capacitor.fromNative script that RecordingWebView
 * records. call posts a message and polls those scripts until the first answer arrives; listen
 * registers an event and returns the id its events carry. For SocoPlayer.play it also builds the
 * PlayerActivity the app started for a result and, once that activity finishes, hands its result
 * back to MainActivity.
 */
package com.fenrolio.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fenrolio.app.MainActivity;
import com.fenrolio.app.player.PlayerActivity;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as its web layer sees it: MainActivity started by the host, plugins called through
 * Capacitor's "androidBridge" message handler as capacitor.js calls them, answers and events read
 * from the scripts the bridge evaluates.
 */
public final class WebLayer {
    public final MainActivity activity;
    private final MessageHandler handler;
    private int nextId = 1;

    private WebLayer() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        // Gives the WebView shadow a current WebView package for the bridge to read.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Cleared before the activity is built: callbackIds start at 1 again for every WebLayer,
        // so scripts left from an earlier one would match the new ids, while the scripts of this
        // startup are kept.
        HostShadows.RecordingWebView.scripts.clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The interface capacitor.js posts its messages to; post calls it directly.
        handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
    }

    public static WebLayer start() {
        return new WebLayer();
    }

    /** Calls plugin.method and waits for its answer: {success, data | error}. */
    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        String id = post(plugin, method, options);
        // Waits up to 60 seconds, idling 20 ms between looks; the first message for the id is the
        // answer.
        long until = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < until) {
            List<JSONObject> answers = answers(id);
            if (!answers.isEmpty()) return answers.get(0);
            idle(20);
        }
        throw new AssertionError(plugin + "." + method + " did not answer");
    }

    public JSONObject call(String plugin, String method) throws Exception {
        return call(plugin, method, new JSONObject());
    }

    /** Adds a listener as capacitor.js does; its events are read with answers(id). */
    public String listen(String plugin, String event) throws Exception {
        return post(plugin, "addListener", new JSONObject().put("eventName", event));
    }

    /** Posts a call without waiting; returns its callbackId. */
    public String post(String plugin, String method, JSONObject options) throws Exception {
        // Ids are per instance: 1, 2, 3 and so on.
        String id = String.valueOf(nextId++);
        handler.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                .put("pluginId", plugin).put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Every answer or event sent so far to that callbackId, oldest first. */
    public List<JSONObject> answers(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        for (String script : HostShadows.RecordingWebView.scripts) {
            if (!script.startsWith(prefix)) continue;
            // The JSON is the text between the prefix and the script's last character, the closing
            // parenthesis.
            JSONObject message = new JSONObject(script.substring(prefix.length(), script.length() - 1));
            if (callbackId.equals(message.optString("callbackId"))) out.add(message);
        }
        return out;
    }

    /** The window events of that name sent so far, as their scripts. */
    public List<String> windowEvents(String name) {
        List<String> out = new ArrayList<>();
        for (String script : HostShadows.RecordingWebView.scripts) {
            // The quote after the name makes the match exact, so one name is not matched as the
            // prefix of a longer one.
            if (script.startsWith("window.Capacitor.triggerEvent(\"" + name + "\"")) out.add(script);
        }
        return out;
    }

    /** The player that SocoPlayer.play started for its result, created by the host. */
    public ActivityController<PlayerActivity> startedPlayer() {
        Intent intent = null;
        // Polls up to 500 times, idling 10 ms each, for an activity started for a result.
        // Robolectric records the intent but does not create the activity, so it is built here
        // from that intent.
        for (int i = 0; i < 500 && intent == null; i++) {
            idle(10);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) intent = started.intent;
        }
        if (intent == null) throw new AssertionError("no player was started");
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    }

    /** Waits until the player finishes, then hands its result back to MainActivity. */
    public void closed(ActivityController<PlayerActivity> player) {
        until(() -> player.get().isFinishing(), 30_000);
        ShadowActivity shadow = shadowOf(player.get());
        // Delivers the player's result code and data to MainActivity under the player's intent,
        // then runs the player through pause, stop and destroy.
        shadowOf(activity).receiveResult(player.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        player.pause().stop().destroy();
    }

    /** Idles the main looper until the condition holds. */
    public static void until(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the first idle, so one that already holds returns at
        // once.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle(20);
        }
    }

    /** Runs the main looper for about that long, letting worker threads post to it. */
    public static void idle(long ms) {
        long until = System.currentTimeMillis() + ms;
        // Always idles at least once, and the sleeps give other threads time to post. The last
        // idle after the deadline runs whatever they posted during the final sleep.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < until);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
