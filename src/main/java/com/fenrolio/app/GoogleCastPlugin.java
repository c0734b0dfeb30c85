/*
 * Bridges JavaScript calls to the Google Cast sender SDK and pushes the combined cast, session and
 * playback state back as `castStateChanged` events. Every plugin method and every callback that
 * touches the fields hops onto the main looper through `main`, so `castContext`, the listeners and
 * `watched` are read and written from that one thread. `ensureContext` creates the shared
 * CastContext lazily: at load and again from `isSupported`/`showPicker`, which lets a device whose
 * Play services became ready later still get Cast. Once the context exists, `attachListeners`
 * wires state, session and media callbacks that all funnel into `emitState`, which sends a fresh
 * `snapshot`.
 */
package com.fenrolio.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;
import androidx.mediarouter.media.MediaRouteSelector;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.TextTrackStyle;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GoogleCast — Capacitor-bridge wrapper around the Google Cast Sender SDK.
 *
 * Exposes showPicker, loadMedia, play, pause, stop, seek, setVolume, setMuted,
 * disconnect, getState and isSupported, and emits a `castStateChanged` event
 * whenever the cast state, session or media status changes.
 */
@CapacitorPlugin(name = "GoogleCast")
public class GoogleCastPlugin extends Plugin {

    /**
     * Main-looper handler; all plugin work is queued here so the Cast objects and the fields below
     * are only used on that thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Runs the Cast initialisation; one for the plugin's life, shut down at destroy.
    private final ExecutorService castInit = Executors.newSingleThreadExecutor();
    /**
     * Stays null until asynchronous initialisation succeeds; every method treats null as "Cast
     * unsupported or not ready yet".
     */
    private CastContext castContext;
    private CastStateListener castStateListener;
    private SessionManagerListener<CastSession> sessionListener;
    private RemoteMediaClient.Callback mediaCallback;
    // The RemoteMediaClient we've registered the progress callback on (so we can
    // move it when the session/client changes and unregister on teardown).
    private RemoteMediaClient watched;

    /**
     * Deferred with a post rather than run inline, so initialisation happens on the main thread
     * after the plugin has finished loading.
     */
    @Override
    public void load() {
        // Cast initialisation runs on the main thread.
        main.post(this::ensureContext);
    }

    /**
     * Idempotent: returns at once when a context exists or Play services are unusable, so callers
     * can invoke it before every operation.
     */
    private void ensureContext() {
        if (castContext != null) return;
        if (!playServicesReady()) return; // no Cast on this device
        try {
            // The SDK builds the context on `castInit` and returns a Task; the success result is
            // re-posted to `main` so field writes stay on the main thread.
            CastContext.getSharedInstance(getContext().getApplicationContext(), castInit)
            .addOnSuccessListener(ctx -> main.post(() -> {
                // A call made while an earlier initialisation was pending started another one;
                // only the first to get here attaches the listeners.
                if (castContext != null) return;
                // Listeners are attached and a first event is emitted only after the context is
                // stored, because both read `castContext`.
                castContext = ctx;
                attachListeners();
                emitState();
            }))
            .addOnFailureListener(e -> {
                // Initialisation failed — leave supported=false.
            });
        } catch (Throwable t) {
            // CastContext isn't available on this device. Leave supported=false.
        }
    }

    /**
     * Any failure, including a missing Play services library, is treated as "not ready" so Cast is
     * never initialised on such devices.
     */
    private boolean playServicesReady() {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext())
                    == ConnectionResult.SUCCESS;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Must run once per context; the null check guards a call before initialisation has finished.
     */
    private void attachListeners() {
        if (castContext == null) return;
        castStateListener = state -> emitState();
        castContext.addCastStateListener(castStateListener);

        // Only the started and resumed callbacks report connected=true, so any other session
        // transition detaches the media callback before the state is re-emitted.
        sessionListener = new SimpleSessionListener() {
            @Override void changed(CastSession session, boolean connected) {
                watchMedia(connected ? session : null);
                emitState();
            }
        };
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);

        // Playback and metadata changes on the receiver also re-emit, so JavaScript sees position,
        // player state and title updates, not just connection changes.
        mediaCallback = new RemoteMediaClient.Callback() {
            @Override public void onStatusUpdated() { emitState(); }
            @Override public void onMetadataUpdated() { emitState(); }
        };
        // Covers a session that was already running (for example resumed) before the listener
        // existed, which would otherwise never trigger `changed`.
        watchMedia(castContext.getSessionManager().getCurrentCastSession());
    }

    /**
     * Moves the single `mediaCallback` to the current session's client; passing null just
     * unregisters it.
     */
    private void watchMedia(CastSession session) {
        RemoteMediaClient next = session == null ? null : session.getRemoteMediaClient();
        // Same client (or both null) means nothing to do; this stops a repeated event from
        // registering the callback twice.
        if (next == watched) return;
        if (watched != null) watched.unregisterCallback(mediaCallback);
        watched = next;
        if (watched != null) watched.registerCallback(mediaCallback);
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown is posted so it runs on the main thread after any already-queued initialisation
        // or callbacks that may still set the fields.
        main.post(() -> {
            if (castContext != null) {
                if (castStateListener != null) castContext.removeCastStateListener(castStateListener);
                if (sessionListener != null) {
                    castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
                }
            }
            watchMedia(null);
        });
        // Stops the executor from taking new work; tasks already submitted still run, and their
        // results land on `main`.
        castInit.shutdown();
        super.handleOnDestroy();
    }

    // ----- Availability / state -------------------------------------------------

    @PluginMethod
    public void isSupported(PluginCall call) {
        // On the main thread, `ensureContext` may only start an asynchronous initialisation, so
        // `supported` reflects a context that already exists; a newly started one is announced
        // later through `castStateChanged`.
        main.post(() -> {
            ensureContext();
            JSObject res = new JSObject();
            res.put("supported", castContext != null);
            call.resolve(res);
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        // Built on the main thread so the snapshot matches what event listeners would see.
        main.post(() -> call.resolve(snapshot()));
    }

    /** The current cast state as a JS object. */
    private JSObject snapshot() {
        // Keys are added only when known: `connecting`, device, volume and media fields appear
        // only with a context, session or client, and JavaScript must treat them as optional.
        JSObject s = new JSObject();
        if (castContext == null) {
            s.put("supported", false);
            s.put("available", false);
            s.put("connected", false);
            return s;
        }
        // `available` is true for every state except no devices, so connecting and connected also
        // count as available.
        int state = castContext.getCastState();
        s.put("supported", true);
        s.put("available", state != CastState.NO_DEVICES_AVAILABLE);
        s.put("connected", state == CastState.CONNECTED);
        s.put("connecting", state == CastState.CONNECTING);

        CastSession session = castContext.getSessionManager().getCurrentCastSession();
        if (session != null) {
            CastDevice device = session.getCastDevice();
            if (device != null) s.put("deviceName", device.getFriendlyName());
            // Volume reads are wrapped so a failure drops just these two keys instead of failing
            // the whole snapshot.
            try {
                s.put("volume", session.getVolume());
                s.put("muted", session.isMute());
            } catch (Throwable ignored) {}

            RemoteMediaClient rmc = session.getRemoteMediaClient();
            if (rmc != null) {
                s.put("playerState", playerState(rmc));
                // The SDK reports milliseconds; dividing by 1000.0 gives seconds with fractions,
                // e.g. 90500 ms becomes 90.5.
                s.put("currentTime", rmc.getApproximateStreamPosition() / 1000.0);
                s.put("duration", rmc.getStreamDuration() / 1000.0);
                s.put("isLive", rmc.isLiveStream());
                MediaInfo info = rmc.getMediaInfo();
                if (info != null) {
                    s.put("contentId", info.getContentId());
                    MediaMetadata md = info.getMetadata();
                    if (md != null) s.put("title", md.getString(MediaMetadata.KEY_TITLE));
                }
            }
        }
        return s;
    }

    /**
     * Idle, unknown and any other state all map to "idle", so JavaScript only handles five
     * strings.
     */
    private static String playerState(RemoteMediaClient rmc) {
        switch (rmc.getPlayerState()) {
            case MediaStatus.PLAYER_STATE_PLAYING: return "playing";
            case MediaStatus.PLAYER_STATE_PAUSED: return "paused";
            case MediaStatus.PLAYER_STATE_BUFFERING: return "buffering";
            case MediaStatus.PLAYER_STATE_LOADING: return "loading";
            default: return "idle";
        }
    }

    /**
     * Called from several callbacks; each call sends a complete snapshot rather than a diff.
     */
    private void emitState() {
        notifyListeners("castStateChanged", snapshot());
    }

    // ----- Picker ---------------------------------------------------------------

    @PluginMethod
    public void showPicker(PluginCall call) {
        // Chooses the dialog from the live cast state: a controller dialog when connected,
        // otherwise a chooser.
        main.post(() -> {
            ensureContext();
            if (castContext == null) {
                call.reject("Google Cast is not available on this device.");
                return;
            }
            FragmentActivity activity = getActivity();
            // A finishing activity cannot host a new dialog fragment, so the call is rejected
            // instead.
            if (activity == null || activity.isFinishing()) {
                call.reject("No activity to present the picker from.");
                return;
            }
            try {
                MediaRouteDialogFactory factory = MediaRouteDialogFactory.getDefault();
                boolean connected = castContext.getCastState() == CastState.CONNECTED;
                if (connected) {
                    MediaRouteControllerDialogFragment f = factory.onCreateControllerDialogFragment();
                    f.show(activity.getSupportFragmentManager(), "soco_cast_controller");
                } else {
                    // The merged selector limits the chooser to routes the Cast framework can use;
                    // without it the fragment keeps its default selector.
                    MediaRouteSelector selector = castContext.getMergedSelector();
                    MediaRouteChooserDialogFragment f = factory.onCreateChooserDialogFragment();
                    if (selector != null) f.setRouteSelector(selector);
                    f.show(activity.getSupportFragmentManager(), "soco_cast_chooser");
                }
                // Resolves once the dialog is shown, not when a device is picked; the outcome
                // arrives as `castStateChanged` events.
                call.resolve();
            } catch (Throwable t) {
                call.reject("Could not open the cast picker: " + t.getMessage());
            }
        });
    }

    // ----- Loading --------------------------------------------------------------

    @PluginMethod
    public void loadMedia(PluginCall call) {
        // Arguments are read on the calling thread before posting, so the lambda captures only
        // plain values.
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("url is required"); return; }
        final String title = call.getString("title", "");
        final String subtitle = call.getString("subtitle");
        final String poster = call.getString("poster");
        final String mimeType = call.getString("mimeType");
        // `getBoolean` returns a boxed value; comparing with TRUE makes a null count as false.
        final boolean isLive = Boolean.TRUE.equals(call.getBoolean("isLive", false));
        final double startAt = call.getDouble("currentTime", 0.0);
        final JSArray subtitles = call.getArray("subtitles", new JSArray());

        main.post(() -> {
            // The client is looked up when the post runs, so a session that ended in between leads
            // to a rejection.
            RemoteMediaClient rmc = client();
            if (rmc == null) { call.reject("Not connected to a cast device."); return; }
            try {
                // Always a movie-type metadata object; title defaults to "" and subtitle and
                // poster are added only when non-empty.
                MediaMetadata md = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
                md.putString(MediaMetadata.KEY_TITLE, title);
                if (subtitle != null && !subtitle.isEmpty()) md.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
                if (poster != null && !poster.isEmpty()) md.addImage(new WebImage(Uri.parse(poster)));

                // An explicit non-empty `mimeType` wins over the extension-based guess.
                MediaInfo.Builder info = new MediaInfo.Builder(url)
                        .setStreamType(isLive ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                        .setContentType(mimeType != null && !mimeType.isEmpty() ? mimeType : guessMime(url))
                        .setMetadata(md);

                List<MediaTrack> tracks = buildTracks(subtitles);
                // A text style is set only when at least one subtitle track was built.
                if (!tracks.isEmpty()) {
                    info.setMediaTracks(tracks);
                    TextTrackStyle style = new TextTrackStyle();
                    style.setFontScale(1.1f);
                    info.setTextTrackStyle(style);
                }

                MediaLoadRequestData.Builder req = new MediaLoadRequestData.Builder()
                        .setMediaInfo(info.build())
                        .setAutoplay(true);
                // The start offset is skipped for live streams and for 0 or below; 12.5 s becomes
                // 12500 ms, with any sub-millisecond part truncated.
                if (!isLive && startAt > 0) req.setCurrentTime((long) (startAt * 1000)); // seconds → ms
                rmc.load(req.build());
                call.resolve();
            } catch (Throwable t) {
                call.reject("Could not start the cast: " + t.getMessage());
            }
        });
    }

    /**
     * Never returns null: no array or any parse failure yields an empty list or the tracks built
     * before the failure.
     */
    private static List<MediaTrack> buildTracks(JSArray subtitles) {
        List<MediaTrack> tracks = new ArrayList<>();
        if (subtitles == null) return tracks;
        try {
            // Re-parses the bridge array as plain JSON so entries can be read with optional,
            // defaulting getters.
            JSONArray raw = new JSONArray(subtitles.toString());
            for (int i = 0; i < raw.length(); i++) {
                JSONObject t = raw.optJSONObject(i);
                if (t == null) continue;
                String src = t.optString("url", "");
                if (src.isEmpty()) continue;
                // Track ids come from the array position plus one, so skipped entries leave gaps:
                // entries [ok, no url, ok] get ids 1 and 3.
                tracks.add(new MediaTrack.Builder(i + 1L, MediaTrack.TYPE_TEXT)
                        .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                        .setContentId(src)
                        .setContentType("text/vtt")
                        .setName(t.optString("label", "Subtitles"))
                        .setLanguage(t.optString("language", "en"))
                        .build());
            }
        } catch (Throwable ignored) {}
        return tracks;
    }

    /** Map a stream URL/extension to a MIME type the receiver understands. */
    private static String guessMime(String url) {
        String path = url.toLowerCase(Locale.US);
        int q = path.indexOf('?');
        if (q > -1) path = path.substring(0, q);
        if (path.endsWith(".m3u8")) return "application/x-mpegURL";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".webm")) return "video/webm";
        if (path.endsWith(".mkv")) return "video/x-matroska";
        if (path.endsWith(".ts")) return "video/mp2t";
        // Any unrecognised extension falls back to MP4.
        return "video/mp4";
    }

    // ----- Transport ------------------------------------------------------------

    @PluginMethod
    public void play(PluginCall call) { transport(call, RemoteMediaClient::play); }

    /**
     * Play, pause and stop share `transport`, which handles the thread hop, the missing-session
     * rejection and error reporting.
     */
    @PluginMethod
    public void pause(PluginCall call) { transport(call, RemoteMediaClient::pause); }

    @PluginMethod
    public void stop(PluginCall call) { transport(call, RemoteMediaClient::stop); }

    @PluginMethod
    public void seek(PluginCall call) {
        // `position` is in seconds and defaults to 0, i.e. the start of the stream.
        double position = call.getDouble("position", 0.0);
        transport(call, rmc -> rmc.seek(new MediaSeekOptions.Builder()
                .setPosition((long) (position * 1000)) // seconds → ms
                .build()));
    }

    @PluginMethod
    public void setVolume(PluginCall call) {
        // Defaults to full volume when `level` is absent.
        double level = call.getDouble("level", 1.0);
        main.post(() -> {
            CastSession session = session();
            if (session == null) { call.reject("Not connected to a cast device."); return; }
            try {
                // Clamped to the 0–1 range the session expects: 1.7 becomes 1.0 and -0.2 becomes
                // 0.0.
                session.setVolume(Math.max(0.0, Math.min(1.0, level)));
                call.resolve();
            } catch (Throwable t) { call.reject(t.getMessage()); }
        });
    }

    @PluginMethod
    public void setMuted(PluginCall call) {
        // A missing or null `muted` is treated as false, so the call unmutes.
        boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        main.post(() -> {
            CastSession session = session();
            if (session == null) { call.reject("Not connected to a cast device."); return; }
            try { session.setMute(muted); call.resolve(); }
            catch (Throwable t) { call.reject(t.getMessage()); }
        });
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        main.post(() -> {
            // Resolves even without a context, so JavaScript can call this unconditionally.
            if (castContext == null) { call.resolve(); return; }
            // Passing true ends the session and also stops casting on the receiver; errors are
            // swallowed and the call still resolves.
            try { castContext.getSessionManager().endCurrentSession(true); } catch (Throwable ignored) {}
            call.resolve();
        });
    }

    // ----- Helpers --------------------------------------------------------------

    private interface MediaAction { void run(RemoteMediaClient client); }

    /**
     * Runs the action on the main thread against the current client and resolves only when it does
     * not throw.
     */
    private void transport(PluginCall call, MediaAction action) {
        main.post(() -> {
            RemoteMediaClient rmc = client();
            if (rmc == null) { call.reject("Not connected to a cast device."); return; }
            try { action.run(rmc); call.resolve(); }
            catch (Throwable t) { call.reject(t.getMessage()); }
        });
    }

    /**
     * Null both when Cast never initialised and when no session is active; callers reject in
     * either case.
     */
    private CastSession session() {
        if (castContext == null) return null;
        return castContext.getSessionManager().getCurrentCastSession();
    }

    /**
     * Resolves the client fresh on each use rather than relying on `watched`.
     */
    private RemoteMediaClient client() {
        CastSession s = session();
        return s == null ? null : s.getRemoteMediaClient();
    }

    /**
     * Collapses the SDK's separate session callbacks into one `changed(session, connected)` hook.
     */
    private abstract static class SimpleSessionListener implements SessionManagerListener<CastSession> {
        /**
         * Starting and resuming count as not connected yet; only the matching started/resumed
         * callbacks report true.
         */
        @Override public void onSessionStarting(CastSession s) { changed(s, false); }
        @Override public void onSessionStarted(CastSession s, String id) { changed(s, true); }
        @Override public void onSessionStartFailed(CastSession s, int error) { changed(s, false); }
        @Override public void onSessionEnding(CastSession s) { changed(s, false); }
        @Override public void onSessionEnded(CastSession s, int error) { changed(s, false); }
        @Override public void onSessionResuming(CastSession s, String id) { changed(s, false); }
        @Override public void onSessionResumed(CastSession s, boolean wasSuspended) { changed(s, true); }
        @Override public void onSessionResumeFailed(CastSession s, int error) { changed(s, false); }
        @Override public void onSessionSuspended(CastSession s, int reason) { changed(s, false); }
        abstract void changed(CastSession s, boolean connected);
    }
}
