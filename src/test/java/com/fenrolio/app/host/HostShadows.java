/*
 * Robolectric shadows for WebView, ServiceWorkerController and Activity, so that Capacitor's
 * bridge can run in tests. WebLayer reads plugin answers and events from the scripts
 * RecordingWebView keeps, and ShellTest reads the parameters PipActivity keeps. Both are static,
 * so they hold across activities until cleared or replaced.
 */
package com.fenrolio.app.host;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's part for Capacitor: what Robolectric's WebView lacks. */
public final class HostShadows {
    private HostShadows() {}

    /** Keeps every script the bridge evaluates (ShadowWebView keeps only the last). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Copy-on-write, so WebLayer can walk the list while more scripts are being added;
         * WebLayer.start clears it.
         */
        public static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /** Robolectric has no WebView provider: a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a new, empty controller on each call, whose setter does nothing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps the parameters of the last picture-in-picture request. */
    @Implements(Activity.class)
    public static class PipActivity extends ShadowActivity {
        /**
         * Static and volatile: one value for the whole JVM, written by the activity's shadow and
         * read by the test; it keeps the last request, even one from an earlier activity.
         */
        public static volatile PictureInPictureParams lastPip;

        @Override
        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            lastPip = params;
            return super.enterPictureInPictureMode(params);
        }
    }
}
