/*
 * Gives the web app window-level controls over its hosting Activity: the keep-screen-on flag,
 * hiding or showing the system bars, and picture-in-picture. When no Activity is attached, each
 * method resolves at once. Otherwise it does its window work inside runOnUiThread and resolves
 * from there, so the promise settles only after the change is applied. enterPip first checks
 * pipSupported and rejects if it fails. It then clamps the requested aspect ratio into a fixed
 * range, turns it into a Rational and reports whether the system accepted the request.
 */
package com.fenrolio.app;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Small native shell controls: screen wake, system-bar visibility and
 * picture-in-picture for the hosting Activity.
 */
@CapacitorPlugin(name = "SocoShell")
public class SocoShellPlugin extends Plugin {

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        // Boolean.TRUE.equals turns a missing or null value into false, so calling without
        // keepAwake clears the flag.
        final boolean keepAwake = Boolean.TRUE.equals(call.getBoolean("keepAwake", false));
        final Activity activity = getActivity();
        // Without an Activity there is no window to change, but the call still resolves so the web
        // side is not left waiting.
        if (activity == null) {
            call.resolve();
            return;
        }
        activity.runOnUiThread(() -> {
            if (keepAwake) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            call.resolve();
        });
    }

    @PluginMethod
    public void setImmersive(PluginCall call) {
        final boolean immersive = Boolean.TRUE.equals(call.getBoolean("immersive", false));
        final Activity activity = getActivity();
        if (activity == null) {
            call.resolve();
            return;
        }
        // Window and insets changes are made on the UI thread, and the call resolves only once
        // they are done.
        activity.runOnUiThread(() -> {
            View decor = activity.getWindow().getDecorView();
            WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(activity.getWindow(), decor);
            if (immersive) {
                // While the bars are hidden, a swipe from the edge shows them for a moment instead
                // of leaving immersive mode.
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsetsCompat.Type.systemBars());
            } else {
                controller.show(WindowInsetsCompat.Type.systemBars());
            }
            call.resolve();
        });
    }

    @PluginMethod
    public void isPipSupported(PluginCall call) {
        JSObject out = new JSObject();
        out.put("supported", pipSupported());
        call.resolve(out);
    }

    /**
     * Picture-in-picture needs API 26 (O) or later plus the device feature flag. Both checks are
     * made only when an Activity is present.
     */
    private boolean pipSupported() {
        Activity activity = getActivity();
        return activity != null
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    @PluginMethod
    public void enterPip(PluginCall call) {
        if (!pipSupported()) {
            call.reject("Picture-in-picture is not available on this device.");
            return;
        }
        // The ratio defaults to 16:9 when the web side sends none.
        final double requestedRatio = call.getDouble("aspectRatio", 16d / 9d);
        final Activity activity = getActivity();
        activity.runOnUiThread(() -> {
            try {
                // Android accepts a narrow aspect-ratio range. Keep the requested
                // video shape, but stay inside the platform's allowed bounds.
                double ratio = Math.max(0.45, Math.min(2.35, requestedRatio));
                // Rational takes integers, so the ratio is scaled to thousandths. For example,
                // 16/9 ≈ 1.7778 becomes 1778/1000, and a request of 3.0 is first clamped to 2.35,
                // which gives 2350/1000.
                Rational aspect = new Rational((int) Math.round(ratio * 1000), 1000);
                PictureInPictureParams params = new PictureInPictureParams.Builder()
                    .setAspectRatio(aspect)
                    .build();
                // A false return means the system declined, and that rejects the call rather than
                // resolving it.
                boolean entered = activity.enterPictureInPictureMode(params);
                if (entered) call.resolve();
                else call.reject("The system refused picture-in-picture.");
            } catch (Throwable t) {
                // Any throwable from building the params or entering the mode becomes a rejection
                // rather than escaping the UI-thread runnable.
                call.reject("Picture-in-picture failed: " + t.getMessage());
            }
        });
    }
}
