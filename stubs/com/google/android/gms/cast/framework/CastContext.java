/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. The shared context: devices present, cast state and the session manager. pickDevice is the host-side call that stands for the user picking a TV in the system dialog; only tests, checks and the start make it.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class CastContext {
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static CastContext shared;

    private final SessionManager sessionManager = new SessionManager(this);
    private final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private final List<CastDevice> devices = new ArrayList<>();
    private int state = CastState.NO_DEVICES_AVAILABLE;
    private CastOptions options;

    private CastContext() {}

    /** Built as the framework builds it: from the options provider that the app's manifest names. */
    public static synchronized Task<CastContext> getSharedInstance(Context context, Executor executor) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String provider = meta == null ? null : meta.getString(OPTIONS_PROVIDER);
            if (provider == null) throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER);
            // Each call creates the provider again and replaces the options; the SDK reads them
            // once, when it first builds the shared instance.
            shared().options = ((OptionsProvider) Class.forName(provider).getDeclaredConstructor().newInstance())
                    .getCastOptions(context);
            return new Task<>(shared(), executor);
        } catch (Exception e) {
            return Task.failed(e, executor);
        }
    }

    private static synchronized CastContext shared() {
        if (shared == null) shared = new CastContext();
        return shared;
    }

    /** Host side only: the user picks the TV with this name; a session starts on it. */
    public static void pickDevice(String friendlyName) {
        CastContext context = shared();
        CastDevice device = null;
        for (CastDevice d : context.devices) if (d.getFriendlyName().equals(friendlyName)) device = d;
        // A TV is known only once picked here, so the state leaves NO_DEVICES_AVAILABLE at the
        // first pick; the SDK finds TVs by discovery.
        if (device == null) {
            device = new CastDevice(friendlyName);
            context.devices.add(device);
            context.updateState();
        }
        context.sessionManager.startSession(device);
    }

    public void addCastStateListener(CastStateListener listener) {
        listeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public int getCastState() {
        return state;
    }

    public MediaRouteSelector getMergedSelector() {
        return new MediaRouteSelector.Builder().addControlCategory(
                CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId())).build();
    }

    void updateState() {
        int next = sessionManager.isConnected() ? CastState.CONNECTED
                : sessionManager.isConnecting() ? CastState.CONNECTING
                : devices.isEmpty() ? CastState.NO_DEVICES_AVAILABLE : CastState.NOT_CONNECTED;
        if (next == state) return;
        state = next;
        // Listeners run on the thread that changed the state; the SDK calls them on the main
        // thread.
        for (CastStateListener l : listeners) l.onCastStateChanged(next);
    }
}
