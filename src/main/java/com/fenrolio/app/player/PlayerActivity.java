/*
 * Plays a requested title full screen with libVLC, trying source candidates in turn until one
 * produces a first frame. onCreate parses the JSON request into candidates and an index queue,
 * then advance takes the queue head. A direct link goes straight to VLC. Torrent entries are
 * probed in groups on a worker thread, and pick posts the winner's local bridge URL back to the
 * main thread. A generation counter, bumped by each advance and by onDestroy, lets stale probe
 * loops and posted callbacks drop their work. Errors before the first frame, a silent or stalled
 * torrent, or a start timeout move to the next candidate, and the activity returns a JSON result
 * describing how playback ended.
 */
package com.fenrolio.app.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.fenrolio.app.R;
import com.fenrolio.app.stream.BridgeServer;
import com.fenrolio.app.stream.TorrentEngine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.RendererDiscoverer;
import org.videolan.libvlc.RendererItem;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Native player: full-screen VLC video with overlay controls. Torrent candidates are
 * probed in parallel and served to VLC through the local bridge; a source that fails
 * to start is replaced by the next one. Playback can also be moved to a VLC renderer.
 */
public class PlayerActivity extends AppCompatActivity {

    private static final String TAG = "SocoPlayer";
    /**
     * Intent extra keys: the request is read as a JSON string from EXTRA_REQUEST, and finishWith
     * puts a JSON string under EXTRA_RESULT.
     */
    public static final String EXTRA_REQUEST = "request";
    public static final String EXTRA_RESULT = "result";

    /** Give up on a candidate that has not started after this long. */
    private static final long START_TIMEOUT = 240_000L;
    /** How many candidates are probed at once. */
    private static final int PARALLEL_PROBES = 3;
    /** No data for this long means the torrent is dead, not slow. */
    private static final long NO_DATA_TIMEOUT = 45_000L;
    /** No new data for this long before the first frame means the source stalled. */
    private static final long STALL_TIMEOUT = 45_000L;
    /** How long a ready source waits for a higher-ranked one that is still pending. */
    private static final long RANK_GRACE_MS = 4000L;
    /**
     * Metadata waits passed to engine.probe, in milliseconds. The first probe while the probes map
     * is empty gets 40 s and each later one 25 s; retry clears the map, so the first probe after
     * it gets 40 s again.
     */
    private static final long FIRST_METADATA_TIMEOUT = 40_000L;
    private static final long METADATA_TIMEOUT = 25_000L;
    /**
     * Delay in milliseconds before scheduleHide fades the overlay controls.
     */
    private static final long CONTROLS_TIMEOUT = 3500L;

    /** Receives the playback position and duration, in seconds. */
    public interface ProgressListener { void onProgress(String key, double position, double duration); }
    /**
     * Shared by all instances; report copies it to a local before the null check, so the listener
     * is read once per report.
     */
    public static volatile ProgressListener progressListener;

    /**
     * Main-thread handler for UI work posted from pick, for the watchdog and for the control
     * auto-hide.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs probes, pick loops and session closes; shutdownNow in onDestroy interrupts them, which
     * ends pick's sleep.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Probe futures keyed by candidate index, so a candidate probed in one round is reused rather
     * than probed again in the next; only retry clears it.
     */
    private final Map<Integer, Future<TorrentEngine.Opened>> probes = new HashMap<>();
    /**
     * Renderers currently reported by discovery; chooseRenderer works on a snapshot of it.
     */
    private final List<RendererItem> renderers = new ArrayList<>();
    private final List<RendererDiscoverer> discoverers = new ArrayList<>();

    private LibVLC libVLC;
    private MediaPlayer player;
    private TorrentEngine engine;
    /**
     * Base URL of the local bridge; stream paths are appended to it to form the URL handed to VLC.
     */
    private String bridgeBase;
    /** Held so that multicast renderer discovery works on Wi-Fi. */
    private WifiManager.MulticastLock multicastLock;

    // --- request ---
    private static final class Candidate { String magnet; int fileIdx = -1; String url; }
    /**
     * Sources in request order; an index into this list identifies a candidate in queue, deferred,
     * probes and current.
     */
    private final List<Candidate> candidates = new ArrayList<>();
    /**
     * An empty progressKey turns progress reports off.
     */
    private String title = "", subtitle = "", progressKey = "";
    private boolean hasNext, isEpisode;
    /**
     * Resume position in milliseconds, converted from the request's seconds.
     */
    private long startAtMs;

    // --- movement ---
    private final ArrayDeque<Integer> queue = new ArrayDeque<>();
    /** Candidates whose file does not fit the engine's budget; retried with the limit
     *  off once the queue runs dry. */
    private final ArrayDeque<Integer> deferred = new ArrayDeque<>();
    /**
     * Set once only deferred candidates remain, so engine.fits is skipped for them; resetQueue
     * clears it.
     */
    private boolean allowOversize;
    /**
     * generation is a round token: each advance increments it, and a pick loop or posted callback
     * carrying an older value does nothing. attempts counts rounds that reached a candidate; only
     * the first shows the first-time loading text.
     */
    private int current = -1, generation, attempts;
    /**
     * currentHash is the info hash of the torrent being played, null for a direct link;
     * chosenSubtitleUrl is the external subtitle the user added, attached again whenever playFrom
     * builds new media.
     */
    private String currentHash, currentUrl, chosenSubtitleUrl;
    /**
     * External subtitle files of the current torrent, at most eight, offered by chooseSubtitles.
     */
    private List<SubtitleFile> currentSubtitles = new ArrayList<>();

    // --- playback ---
    private boolean started, finished, resumeOnStart, userSeeking;
    /**
     * Watchdog timestamps in wall-clock milliseconds plus the last byte count seen; lastReportAt
     * throttles report.
     */
    private long attemptStartedAt, lastProgressAt, lastReceived, lastReportAt;
    /**
     * Playback position and duration in milliseconds, taken from VLC events; the listener and the
     * result receive them in seconds.
     */
    private long time, length;
    /**
     * Active renderer, or null for local playback.
     */
    private RendererItem renderer;

    // --- views ---
    private View loading, error, controls, buffering, castingBadge;
    private TextView loadingTitle, loadingHint, errorTitle, errorBody, timeText, castingText;
    private SeekBar seek;
    private ImageButton playButton, castButton;
    /**
     * controlsVisible is the intended state, which can differ from the view during a fade; fill
     * selects fill rather than best-fit scaling.
     */
    private boolean controlsVisible = true, fill;

    // =============================================================================

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen stays on while this window is shown, so playback does not dim it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On Android P and later the video may draw into the short-edge display cutout; bindViews
        // pads the controls away from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        setContentView(R.layout.activity_player);
        immersive();

        // An unusable request ends the activity before any view is bound or the engine is touched;
        // finishWith works here because report sends nothing until playback has started.
        if (!readRequest()) { finishWith("failed"); return; }
        // Engine and bridge must exist before advance, which probes torrents and builds bridge
        // URLs.
        engine = TorrentEngine.get(this);
        bridgeBase = BridgeServer.ensureStarted(this);
        resetQueue();

        // Back finishes with the "back" action instead of the default handling, so the caller
        // always gets a result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finishWith("back"); }
        });

        // Order matters: initVlc needs the video layout, discovery needs libVLC and the cast
        // button, and advance needs both the loading views and the player.
        bindViews();
        initVlc();
        startRendererDiscovery();
        advance();
    }

    @Override protected void onStart() {
        super.onStart();
        // Resumes only a pause that onStop made, not one the user made.
        if (resumeOnStart && player != null) { resumeOnStart = false; player.play(); }
    }

    @Override protected void onStop() {
        super.onStop();
        boolean inPip = isInPictureInPictureMode();
        // In PiP the video keeps playing; otherwise pause for a local player — but not
        // while casting.
        if (!inPip && player != null && player.isPlaying() && renderer == null) {
            player.pause();
            resumeOnStart = true;
        }
        // Forced, so the latest position is reported even inside the five-second throttle window.
        report(true);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Invalidates any running pick loop and posted round callbacks before the player and
        // worker go away.
        generation++;
        // Drops the watchdog, the auto-hide and every callback still queued on the main handler.
        main.removeCallbacksAndMessages(null);
        for (RendererDiscoverer d : discoverers) {
            // Errors while releasing a discoverer are ignored so teardown continues.
            try { d.stop(); d.release(); } catch (Throwable ignored) {}
        }
        if (player != null) {
            // The listener is detached first so events caused by stop no longer reach
            // onPlayerEvent, which could call advance.
            player.setEventListener(null);
            player.stop();
            player.detachViews();
            player.release();
        }
        if (libVLC != null) libVLC.release();
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        // Sessions that are not being watched are closed now; the watched one is
        // scheduled for closing.
        if (engine != null) {
            // Probes still running give a null hash and are skipped.
            for (Map.Entry<Integer, Future<TorrentEngine.Opened>> e : probes.entrySet()) {
                String hash = hashOf(e.getValue());
                if (hash == null) continue;
                if (hash.equals(currentHash)) engine.scheduleClose(hash);
                else engine.closeNow(hash);
            }
        }
        // Interrupts pick loops sleeping between polls and probes still running.
        worker.shutdownNow();
    }

    @Override protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // PiP only for a started, playing, local video; while casting the renderer keeps playing
        // on its own.
        if (started && player != null && player.isPlaying()
                && renderer == null && pipSupported()) {
            enterPip();
        }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration config) {
        super.onPictureInPictureModeChanged(inPip, config);
        // Controls are hidden outright in PiP; showControls itself refuses while in PiP.
        if (inPip) controls.setVisibility(View.GONE);
        else showControls();
    }

    // =============================================================================
    // Request

    private boolean readRequest() {
        try {
            // Any exception while parsing, such as malformed JSON, is caught below and makes the
            // request unusable.
            JSONObject req = new JSONObject(getIntent().getStringExtra(EXTRA_REQUEST));
            title = req.optString("title", "");
            subtitle = req.optString("subtitle", "");
            progressKey = req.optString("progressKey", "");
            hasNext = req.optBoolean("hasNext", false);
            isEpisode = "tv".equals(req.optString("kind", "movie"));
            // startAt is in seconds: 90.5 becomes 90500 ms.
            startAtMs = (long) (req.optDouble("startAt", 0) * 1000);

            JSONArray list = req.optJSONArray("candidates");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject c = list.optJSONObject(i);
                    if (c == null) continue;
                    Candidate k = new Candidate();
                    k.magnet = c.optString("magnet", null);
                    // A missing or null fileIdx becomes -1, as does a value optInt cannot read.
                    k.fileIdx = c.has("fileIdx") && !c.isNull("fileIdx") ? c.optInt("fileIdx", -1) : -1;
                    k.url = c.optString("url", null);
                    // Entries with neither a magnet nor a url are dropped.
                    if ((k.magnet != null && !k.magnet.isEmpty())
                            || (k.url != null && !k.url.isEmpty())) candidates.add(k);
                }
            }
            // A top-level url becomes candidate 0, ahead of every listed candidate, so resetQueue
            // tries it first.
            String url = req.optString("url", "");
            if (!url.isEmpty()) {
                Candidate k = new Candidate();
                k.url = url;
                candidates.add(0, k);
            }
            // A request with no usable candidate fails.
            return !candidates.isEmpty();
        } catch (Exception e) {
            Log.e(TAG, "bad request", e);
            return false;
        }
    }

    // =============================================================================
    // Orchestration

    /** Starts probing a torrent candidate, once; returns null for a direct link. */
    private Future<TorrentEngine.Opened> probe(int i) {
        // Probes start once per candidate index; later rounds get the same future, finished or
        // not.
        Future<TorrentEngine.Opened> f = probes.get(i);
        if (f != null) return f;
        Candidate c = candidates.get(i);
        // Direct links have nothing to probe; advance leaves them out of a torrent group.
        if (c.magnet == null || c.magnet.isEmpty()) return null;
        // The first probe since the map was last empty waits longer for metadata.
        final long timeout = probes.isEmpty() ? FIRST_METADATA_TIMEOUT : METADATA_TIMEOUT;
        final String magnet = c.magnet;
        // Runs on the worker; the future holds the engine's Opened result or its exception.
        f = worker.submit(() -> engine.probe(magnet, timeout));
        probes.put(i, f);
        return f;
    }

    private void advance() {
        // Each call opens a new round; the value captured here is checked by pick and by every
        // callback it posts.
        final int gen = ++generation;
        stopPlayback();
        // A torrent that never produced a frame is closed right away; a started one is left open.
        if (currentHash != null && !started) engine.closeNow(currentHash);
        currentHash = null;
        started = false;

        if (queue.isEmpty() && !deferred.isEmpty()) {
            // Only oversized candidates remain: walk them once more with the limit off.
            allowOversize = true;
            queue.addAll(deferred);
            deferred.clear();
        }
        // With nothing queued or deferred, the error screen with its retry button is shown.
        if (queue.isEmpty()) { showFailure(); return; }
        // Post-increment: only the first round of a queue, with attempts at 0, gets the first-time
        // text.
        showLoading(attempts++ == 0);

        Integer head = queue.peek();
        Candidate first = candidates.get(head);
        // Only the head is checked for a direct link, so direct links play in their queue
        // position.
        if (first.url != null && !first.url.isEmpty()) {
            // Direct video link: VLC plays it as is.
            queue.poll();
            current = head;
            startPlayback(first.url, new ArrayList<>());
            return;
        }

        // Torrent: probe up to PARALLEL_PROBES candidates from the head of the queue.
        List<Integer> group = new ArrayList<>();
        List<Future<TorrentEngine.Opened>> futures = new ArrayList<>();
        // Walks the queue in order, so the group keeps queue rank and index 0 in pick is the
        // highest-ranked; the head is a torrent here, so the group is never empty.
        for (Integer i : queue) {
            if (group.size() >= PARALLEL_PROBES) break;
            Future<TorrentEngine.Opened> f = probe(i);
            if (f == null) continue;
            group.add(i);
            futures.add(f);
        }
        // pick polls off the main thread and posts its outcome back, tagged with this round's gen.
        worker.execute(() -> pick(group, futures, gen));
    }

    /** Watches the group's probes. The first usable source in queue order wins, after
     *  RANK_GRACE_MS of waiting for higher-ranked ones still pending. A winner with big
     *  pieces gives way to a ready source with small pieces. Dead sources leave the queue. */
    private void pick(List<Integer> group, List<Future<TorrentEngine.Opened>> futures, int gen) {
        // Zero until a ready source first finds a higher-ranked one pending; after that it stays
        // fixed for the rest of the loop.
        long graceUntil = 0L;
        // Exits when a newer round has started or the activity is finishing.
        while (gen == generation && !isFinishing()) {
            int best = -1;
            boolean betterPending = false, anyPending = false;
            // best is the first finished, usable future in rank order; betterPending is true when
            // a pending future ranks before it, or when none is usable yet.
            for (int k = 0; k < futures.size(); k++) {
                Future<TorrentEngine.Opened> f = futures.get(k);
                if (!f.isDone()) {
                    anyPending = true;
                    if (best == -1) betterPending = true;
                } else if (best == -1 && usable(f)) best = k;
            }
            // A higher-ranked source is still pending: wait for it until the grace expires.
            if (best != -1 && betterPending) {
                long nowMs = System.currentTimeMillis();
                // Example: group [2, 5, 7] with 5 ready and 2 pending at t = 0 waits until t = 4
                // s. If 2 turns usable at t = 1 s it wins instead; if it fails, 5 is taken on the
                // next poll.
                if (graceUntil == 0L) graceUntil = nowMs + RANK_GRACE_MS;
                if (nowMs < graceUntil) best = -1;
            }
            if (best != -1) {
                // Not null: best is only set for a finished, usable future.
                TorrentEngine.Opened probed = getQuietly(futures.get(best));
                int chosenAt = best;
                // Prefer a ready source with small pieces over one with big pieces.
                if (probed.pieceLength > BIG_PIECE) {
                    for (int k = 0; k < futures.size(); k++) {
                        if (k == best) continue;
                        TorrentEngine.Opened alt = getQuietly(futures.get(k));
                        if (alt != null && alt.primary != null && alt.pieceLength <= SMALL_PIECE) {
                            Log.i(TAG, "source " + group.get(k) + " has small pieces,"
                                    + " starting it first");
                            probed = alt;
                            chosenAt = k;
                            break;
                        }
                    }
                }
                // Finished probes without a primary file leave the queue together with this
                // round's outcome.
                final List<Integer> dead = new ArrayList<>();
                for (int k = 0; k < futures.size(); k++)
                    if (futures.get(k).isDone() && !usable(futures.get(k)))
                        dead.add(group.get(k));
                final int index = group.get(chosenAt);
                final Candidate c = candidates.get(index);
                try {
                    // peek resolves the file for the candidate's fileIdx, -1 when none was given,
                    // without choosing it, so the size check comes before choose.
                    TorrentEngine.Opened peek = engine.peek(probed.infoHash, c.fileIdx);
                    if (peek.primary == null) throw new IllegalStateException("no video");
                    // Skipped in the second pass, when allowOversize is set.
                    if (!allowOversize && !engine.fits(peek.primary.length)) {
                        // Too big for now: set it aside without counting an attempt.
                        main.post(() -> {
                            if (gen != generation || isFinishing()) return;
                            queue.removeAll(dead);
                            queue.remove(Integer.valueOf(index));
                            deferred.add(index);
                            // Cancels this round's count, so a first round that only deferred
                            // still leaves the next one showing the first-time text.
                            attempts--;
                            advance();
                        });
                        return;
                    }
                    final TorrentEngine.Opened chosen =
                            engine.choose(probed.infoHash, c.fileIdx);
                    if (chosen.primary == null) throw new IllegalStateException("no video");
                    // VLC reads the torrent file through the local bridge over HTTP.
                    String url = bridgeBase + BridgeServer.streamPath(chosen.infoHash, chosen.primary);
                    List<SubtitleFile> subs = new ArrayList<>();
                    for (TorrentEngine.FileEntry e : chosen.subtitles) {
                        // At most eight subtitle files; unlabelled ones are numbered by their
                        // position in this list.
                        if (subs.size() >= 8) break;
                        String label = subtitleLabel(e.name, subs.size());
                        String subUrl = bridgeBase + BridgeServer.streamPath(chosen.infoHash, e);
                        subs.add(new SubtitleFile(label, subUrl));
                    }
                    // Queue and playback state change only on the main thread.
                    main.post(() -> {
                        if (gen != generation || isFinishing()) return;
                        queue.removeAll(dead);
                        // The chosen index leaves the queue, so a later advance moves past it.
                        queue.remove(Integer.valueOf(index));
                        current = index;
                        currentHash = chosen.infoHash;
                        startPlayback(url, subs);
                    });
                } catch (Exception e) {
                    // Any failure in peek, fits, choose or path building drops this candidate and
                    // starts a new round.
                    Log.i(TAG, "source " + index + " unusable: " + e);
                    main.post(() -> {
                        if (gen != generation || isFinishing()) return;
                        queue.removeAll(dead);
                        queue.remove(Integer.valueOf(index));
                        advance();
                    });
                }
                return;
            } else if (!anyPending) {
                // Every source in the group finished without a usable stream.
                final List<Integer> failed = new ArrayList<>(group);
                main.post(() -> {
                    if (gen != generation || isFinishing()) return;
                    queue.removeAll(failed);
                    advance();
                });
                return;
            }
            // Polls every 150 ms; an interrupt from shutdownNow ends the loop.
            try { Thread.sleep(150); } catch (InterruptedException ie) { return; }
        }
    }

    /** A source is usable once its probe found a primary file. */
    private static boolean usable(Future<TorrentEngine.Opened> f) {
        // Pending, cancelled or failed probes count as unusable.
        TorrentEngine.Opened o = getQuietly(f);
        return o != null && o.primary != null;
    }

    private static TorrentEngine.Opened getQuietly(Future<TorrentEngine.Opened> f) {
        // isDone is checked first so get never blocks.
        if (f == null || !f.isDone() || f.isCancelled()) return null;
        try { return f.get(); } catch (Exception e) { return null; }
    }

    // =============================================================================
    // Playback

    private void initVlc() {
        // Global libVLC options; each flag that takes a value is followed by that value as a
        // separate entry.
        List<String> options = new ArrayList<>();
        options.add("--audio-time-stretch");
        // Decoder tuning.
        options.add("--avcodec-skiploopfilter");
        options.add("1");
        options.add("--avcodec-skip-frame");
        options.add("0");
        options.add("--avcodec-skip-idct");
        options.add("0");
        options.add("--audio-resampler");
        options.add("soxr");
        options.add("--stats");
        options.add("--http-reconnect");
        // The same 3000 ms network cache is also set on each media in playFrom.
        options.add("--network-caching=3000");
        // Subtitle rendering: relative size, white text with an outline and no background.
        options.add("--freetype-rel-fontsize=16");
        options.add("--freetype-color=16777215");
        options.add("--freetype-background-opacity=0");
        options.add("--freetype-outline-thickness=4");
        // Subtitle files are only added when the user picks one.
        options.add("--no-sub-autodetect-file");

        libVLC = new LibVLC(this, options);
        player = new MediaPlayer(libVLC);
        final VLCVideoLayout layout = findViewById(R.id.player_video);
        player.attachViews(layout, null, true, false);
        // Best fit is the starting scale; toggleFill switches to fill and back.
        player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        // Every player event goes through onPlayerEvent.
        player.setEventListener(this::onPlayerEvent);
    }

    private void startPlayback(String url, List<SubtitleFile> subtitles) {
        // Stored so retry and renderer switches can rebuild the media from the same URL.
        currentUrl = url;
        currentSubtitles = subtitles;
        // A new source starts without an external subtitle.
        chosenSubtitleUrl = null;
        started = false;
        attemptStartedAt = System.currentTimeMillis();
        // Progress time and byte count restart for the watchdog's stall and no-data checks.
        lastProgressAt = attemptStartedAt;
        lastReceived = 0;
        // Every new source starts at the requested resume position.
        playFrom(startAtMs);
        main.removeCallbacks(watchdog);
        // First watchdog check two seconds after the attempt starts; it reschedules itself every
        // two seconds until start.
        main.postDelayed(watchdog, 2000);
    }

    private void playFrom(long positionMs) {
        if (currentUrl == null) return;
        Media media = new Media(libVLC, Uri.parse(currentUrl));
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=3000");
        // Start from the requested position, if any.
        if (positionMs > 1000) media.addOption(":start-time=" + (positionMs / 1000.0));
        player.setMedia(media);
        // The player keeps its own reference to the media, so the local one is released.
        media.release();
        // New media carries no slave, so a subtitle the user added is attached again, for example
        // after retry or a renderer switch.
        if (chosenSubtitleUrl != null) player.addSlave(0, Uri.parse(chosenSubtitleUrl), true);
        if (renderer != null) player.setRenderer(renderer);
        player.play();
    }

    private void stopPlayback() {
        // Also stops the watchdog so it cannot call advance for an attempt being replaced.
        main.removeCallbacks(watchdog);
        if (player != null && player.hasMedia()) player.stop();
    }

    private void onPlayerEvent(MediaPlayer.Event e) {
        switch (e.type) {
            case MediaPlayer.Event.TimeChanged:
                time = e.getTimeChanged();
                // The first positive time marks the source as started; a time of zero does not.
                if (!started && time > 0) onStarted();
                // While the user drags the seek bar, the bar and time text are left to the drag.
                if (!userSeeking) updateProgress();
                // Throttled to one report per five seconds.
                report(false);
                break;
            case MediaPlayer.Event.LengthChanged:
                length = e.getLengthChanged();
                updateProgress();
                break;
            case MediaPlayer.Event.Playing:
                playButton.setImageResource(R.drawable.ic_player_pause);
                scheduleHide();
                break;
            case MediaPlayer.Event.Paused:
                playButton.setImageResource(R.drawable.ic_player_play);
                showControls();
                break;
            case MediaPlayer.Event.Buffering:
                // Before start the loading screen covers buffering; after it, the spinner shows
                // while buffering is below 100 percent.
                if (started) buffering.setVisibility(e.getBuffering() < 100f ? View.VISIBLE : View.GONE);
                break;
            case MediaPlayer.Event.EncounteredError:
                // Before the first frame an error means the source is unusable.
                Log.w(TAG, "playback error, started=" + started);
                // After start the error overlay offers retry instead of switching sources.
                if (!started) advance(); else showInterrupted();
                break;
            case MediaPlayer.Event.EndReached:
                onEnded();
                break;
            default:
                break;
        }
    }

    private void onStarted() {
        started = true;
        // No further source switching once a frame has played.
        main.removeCallbacks(watchdog);
        loading.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        showControls();
        // The other probed sessions are no longer needed; close them off the main thread.
        for (Map.Entry<Integer, Future<TorrentEngine.Opened>> e : probes.entrySet()) {
            // Probes still running return null here and are not closed.
            String hash = hashOf(e.getValue());
            if (hash == null || hash.equals(currentHash)) continue;
            worker.execute(() -> engine.closeNow(hash));
        }
    }

    private void onEnded() {
        // The reported position becomes the full duration, so the final report and result show
        // completion.
        time = length;
        report(true);
        // With hasNext the caller is asked for the next item.
        finishWith(hasNext ? "next" : "ended");
    }

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once started; stopPlayback and onDestroy also remove it.
            if (started || isFinishing()) return;
            long now = System.currentTimeMillis();
            long sinceStart = now - attemptStartedAt;
            // Only torrent attempts have byte stats; direct links fall through to the overall
            // timeout.
            if (currentHash != null) {
                TorrentEngine.Stats st = engine.stats(currentHash);
                if (st != null) {
                    // Any growth in received bytes resets the stall clock.
                    if (st.received > lastReceived) { lastReceived = st.received; lastProgressAt = now; }
                    // Example: nothing received by the first tick past 45 s, about 46 s, moves to
                    // the next source.
                    if (st.received == 0 && sinceStart > NO_DATA_TIMEOUT) {
                        Log.i(TAG, "no data, next source");
                        advance();
                        return;
                    }
                    // Data stopped arriving before the first frame.
                    if (now - lastProgressAt > STALL_TIMEOUT) {
                        // Example: 5 MB by 10 s and nothing after keeps lastProgressAt at 10 s, so
                        // this fires at the first tick past 55 s.
                        Log.i(TAG, "stalled, next source");
                        advance();
                        return;
                    }
                }
            }
            // Any attempt, torrent or direct, gets at most 240 s to produce a first frame.
            if (sinceStart > START_TIMEOUT) { advance(); return; }
            if (sinceStart > 15_000) loadingHint.setText("Almost there — thanks for your patience.");
            main.postDelayed(this, 2000);
        }
    };

    // =============================================================================
    // Controls

    private final Runnable hide = this::hideControls;

    private void bindViews() {
        loading = findViewById(R.id.player_loading);
        loadingTitle = findViewById(R.id.player_loading_title);
        loadingHint = findViewById(R.id.player_loading_hint);
        error = findViewById(R.id.player_error);
        errorTitle = findViewById(R.id.player_error_title);
        errorBody = findViewById(R.id.player_error_body);
        controls = findViewById(R.id.player_controls);
        buffering = findViewById(R.id.player_buffering);
        castingBadge = findViewById(R.id.player_casting);
        castingText = findViewById(R.id.player_casting_text);
        playButton = findViewById(R.id.player_play);
        castButton = findViewById(R.id.player_cast);
        seek = findViewById(R.id.player_seek);
        timeText = findViewById(R.id.player_time);

        ((TextView) findViewById(R.id.player_title)).setText(title);
        TextView sub = findViewById(R.id.player_subtitle);
        // An empty subtitle leaves the line at its layout visibility.
        if (!subtitle.isEmpty()) { sub.setText(subtitle); sub.setVisibility(View.VISIBLE); }
        findViewById(R.id.player_next).setVisibility(hasNext ? View.VISIBLE : View.GONE);

        findViewById(R.id.player_back).setOnClickListener(v -> finishWith("back"));
        findViewById(R.id.player_loading_back).setOnClickListener(v -> finishWith("back"));
        findViewById(R.id.player_error_back).setOnClickListener(v -> finishWith("back"));
        findViewById(R.id.player_error_retry).setOnClickListener(v -> retry());
        // Next reports the position first, then lets the caller load the next item.
        findViewById(R.id.player_next).setOnClickListener(v -> { report(true); finishWith("next"); });

        playButton.setOnClickListener(v -> {
            // Toggles play and pause, then restarts the auto-hide timer.
            if (player.isPlaying()) player.pause(); else player.play();
            touched();
        });
        findViewById(R.id.player_rewind).setOnClickListener(v -> skip(-10_000));
        findViewById(R.id.player_forward).setOnClickListener(v -> skip(10_000));
        findViewById(R.id.player_subs).setOnClickListener(v -> chooseSubtitles());
        findViewById(R.id.player_audio).setOnClickListener(v -> chooseAudio());
        findViewById(R.id.player_aspect).setOnClickListener(v -> toggleFill());
        castButton.setOnClickListener(v -> chooseRenderer());

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // Shows the target time while dragging: the bar is in thousandths of the length,
                // so progress 250 of a 2 h title shows 30:00.
                if (fromUser && length > 0) timeText.setText(format(length * p / 1000) + " / " + format(length));
            }
            // Auto-hide is suspended during a drag.
            @Override public void onStartTrackingTouch(SeekBar s) { userSeeking = true; main.removeCallbacks(hide); }
            @Override public void onStopTrackingTouch(SeekBar s) {
                userSeeking = false;
                // Seeks only when the length is known, using the same thousandths mapping as
                // updateProgress.
                if (length > 0) player.setTime(length * s.getProgress() / 1000);
                scheduleHide();
            }
        });

        final GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector receive the rest of the gesture, so
            // taps and double taps are recognised.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                if (controlsVisible) hideControls(); else showControls(); return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // Relative tap position across the touch area; the width is clamped to 1 so
                // nothing divides by zero before layout.
                float x = e.getX() / Math.max(1, findViewById(R.id.player_touch).getWidth());
                // Left 35 percent rewinds, right 35 percent forwards, the middle does nothing.
                if (x < 0.35f) skip(-10_000); else if (x > 0.65f) skip(10_000); return true;
            }
        });
        findViewById(R.id.player_touch).setOnTouchListener((v, e) -> gestures.onTouchEvent(e));
        // The controls layer shares the detector, so taps on its background also toggle it.
        controls.setOnTouchListener((v, e) -> gestures.onTouchEvent(e));

        // Keep the controls clear of the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(controls, (v, insets) -> {
            Insets cut = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            v.setPadding(cut.left, cut.top, cut.right, cut.bottom);
            return insets;
        });
    }

    /**
     * Restarts the auto-hide after a control is used.
     */
    private void touched() { showControls(); }

    private void skip(long deltaMs) {
        // Ignored before the first frame.
        if (!started || player == null) return;
        // Clamped to [0, length - 1000] when length is known: at 595 s of a 600 s title, +10 s
        // lands on 599 s; with unknown length only the lower bound applies.
        long next = Math.max(0, Math.min(length > 0 ? length - 1000 : Long.MAX_VALUE,
                player.getTime() + deltaMs));
        player.setTime(next);
        showControls();
    }

    private void showControls() {
        // No controls in PiP.
        if (isInPictureInPictureMode()) return;
        controlsVisible = true;
        controls.setVisibility(View.VISIBLE);
        controls.animate().alpha(1f).setDuration(150).start();
        scheduleHide();
    }

    private void hideControls() {
        if (player != null && !player.isPlaying()) return; // stay while paused
        controlsVisible = false;
        controls.animate().alpha(0f).setDuration(200).withEndAction(() -> {
            // Checked again at the end so a showControls during the fade keeps the view visible.
            if (!controlsVisible) controls.setVisibility(View.GONE);
        }).start();
        // Hides system bars again that a swipe may have revealed.
        immersive();
    }

    private void scheduleHide() {
        // Each call restarts the 3.5 s countdown.
        main.removeCallbacks(hide);
        main.postDelayed(hide, CONTROLS_TIMEOUT);
    }

    private void updateProgress() {
        if (length > 0) {
            // Example: time 1,800,000 ms of 7,200,000 gives progress 250.
            seek.setProgress((int) (time * 1000 / length));
            timeText.setText(format(time) + " / " + format(length));
        } else {
            // With unknown length only the position is shown.
            timeText.setText(format(time));
        }
    }

    private void toggleFill() {
        fill = !fill;
        player.setVideoScale(fill ? MediaPlayer.ScaleType.SURFACE_FILL : MediaPlayer.ScaleType.SURFACE_BEST_FIT);
        Toast.makeText(this, fill ? "Fill screen" : "Fit to screen", Toast.LENGTH_SHORT).show();
        showControls();
    }

    private void chooseSubtitles() {
        List<String> names = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // checked stays 0, the Off entry, unless the selected SPU id is found.
        int selected = player.getSpuTrack(), checked = 0;

        names.add("Off");
        // names and actions are parallel lists; the dialog index picks the action.
        actions.add(() -> player.setSpuTrack(-1));
        MediaPlayer.TrackDescription[] tracks = player.getSpuTracks();
        if (tracks != null) {
            for (MediaPlayer.TrackDescription t : tracks) {
                // Entries with id -1 are skipped since Off is already listed first.
                if (t.id == -1) continue;
                if (t.id == selected) checked = names.size();
                names.add(t.name);
                final int id = t.id;
                actions.add(() -> player.setSpuTrack(id));
            }
        }
        // External files are offered only until one is added; after that only the player's own
        // track list is offered.
        if (chosenSubtitleUrl == null) {
            for (SubtitleFile f : currentSubtitles) {
                names.add(f.label);
                actions.add(() -> {
                    chosenSubtitleUrl = f.url;
                    // Added and selected at once; playFrom attaches it again on any restart.
                    player.addSlave(0, Uri.parse(f.url), true);
                });
            }
        }
        // Only the Off entry means there is no subtitle at all.
        if (names.size() == 1) { Toast.makeText(this, "No subtitles for this title", Toast.LENGTH_SHORT).show(); return; }
        // Auto-hide waits while the dialog is open; choosing or cancelling re-arms it.
        main.removeCallbacks(hide);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Subtitles")
                .setSingleChoiceItems(names.toArray(new String[0]), checked, (d, which) -> {
                    actions.get(which).run();
                    d.dismiss();
                    scheduleHide();
                })
                .setOnCancelListener(d -> scheduleHide())
                .show();
    }

    /** Guesses a language label from a subtitle file name; otherwise "Subtitles N". */
    private static String subtitleLabel(String fileName, int n) {
        // Strips the last extension and lowercases: "Show.S01E01.eng.srt" becomes
        // "show.s01e01.eng".
        String base = fileName.replaceAll("\\.[^.]+$", "").toLowerCase(Locale.US);
        String[][] languages = {
                {"English", "english", "eng", "en"},
                {"French", "french", "francais", "fre", "fra", "fr", "vf", "vostfr"},
                {"Spanish", "spanish", "espanol", "spa", "es"},
                {"Portuguese", "portuguese", "por", "pt", "pob", "ptbr"},
                {"German", "german", "deutsch", "ger", "deu", "de"},
                {"Italian", "italian", "ita", "it"},
                {"Dutch", "dutch", "nld", "dut", "nl"},
                {"Arabic", "arabic", "ara", "ar"},
        };
        // Languages are tried in table order and a code must stand alone, bounded by a non-letter
        // or an end; "show.s01e01.eng" matches eng after the dot, giving English.
        for (String[] lang : languages)
            for (int i = 1; i < lang.length; i++)
                if (base.matches(".*(^|[^a-z])" + lang[i] + "([^a-z]|$).*")) return lang[0];
        // Fallback numbered from the list position: n 0 gives "Subtitles", n 2 gives "Subtitles
        // 3".
        return n == 0 ? "Subtitles" : "Subtitles " + (n + 1);
    }

    private void chooseAudio() {
        MediaPlayer.TrackDescription[] tracks = player.getAudioTracks();
        // Two or fewer descriptions are treated as a single track and no dialog is shown.
        if (tracks == null || tracks.length <= 2) {
            Toast.makeText(this, "Only one audio track", Toast.LENGTH_SHORT).show(); return;
        }
        pickTrack("Audio", tracks, player.getAudioTrack(), id -> player.setAudioTrack(id));
    }

    private void pickTrack(String heading, MediaPlayer.TrackDescription[] tracks, int selected, TrackSetter set) {
        String[] names = new String[tracks.length];
        int checked = 0;
        for (int i = 0; i < tracks.length; i++) {
            // A description with id -1 is shown as Off; checked stays 0 if the current id is not
            // listed.
            names[i] = tracks[i].id == -1 ? "Off" : tracks[i].name;
            if (tracks[i].id == selected) checked = i;
        }
        main.removeCallbacks(hide);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(heading)
                .setSingleChoiceItems(names, checked, (d, which) -> {
                    // The chosen description's id, not its list position, goes to the setter.
                    set.set(tracks[which].id);
                    d.dismiss();
                    scheduleHide();
                })
                .setOnCancelListener(d -> scheduleHide())
                .show();
    }

    /**
     * Applies a chosen track id to the player.
     */
    private interface TrackSetter { void set(int id); }

    /**
     * 4 << 20 is 4 MiB and 2 << 20 is 2 MiB; pick compares probed pieceLength against them.
     */
    private static final int BIG_PIECE = 4 << 20, SMALL_PIECE = 2 << 20;

    /**
     * External subtitle offered in the menu: display label and bridge URL.
     */
    private static final class SubtitleFile {
        final String label, url;
        SubtitleFile(String label, String url) { this.label = label; this.url = url; }
    }

    // =============================================================================
    // Casting via libvlc renderers.

    private void startRendererDiscovery() {
        // Renderer discovery relies on multicast, which Wi-Fi may drop without a lock.
        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wifi != null) {
                multicastLock = wifi.createMulticastLock("fenrolio-cast-discovery");
                // Not reference-counted, so the single release in onDestroy frees it.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Throwable e) {
            Log.w(TAG, "no multicast lock: " + e);
        }
        try {
            // One discoverer per service libVLC lists; all of them feed the shared renderers list.
            for (RendererDiscoverer.Description d : RendererDiscoverer.list(libVLC)) {
                RendererDiscoverer discoverer = new RendererDiscoverer(libVLC, d.name);
                discoverer.setEventListener(ev -> {
                    RendererItem item = ev.getItem();
                    if (ev.type == RendererDiscoverer.Event.ItemAdded) renderers.add(item);
                    else if (ev.type == RendererDiscoverer.Event.ItemDeleted) renderers.remove(item);
                    // The cast button shows while any renderer is known or one is in use.
                    castButton.setVisibility(renderers.isEmpty() && renderer == null ? View.GONE : View.VISIBLE);
                });
                // A discoverer that fails to start is released at once and is not kept for
                // onDestroy.
                if (discoverer.start()) discoverers.add(discoverer);
                else discoverer.release();
            }
        } catch (Throwable e) {
            // Failed discovery only leaves casting unavailable; playback goes on.
            Log.w(TAG, "renderer discovery unavailable: " + e);
        }
    }

    private void chooseRenderer() {
        List<String> names = new ArrayList<>();
        // The entries as shown: discovery may change the live list while the dialog is open.
        final List<RendererItem> shown = new ArrayList<>(renderers);
        for (RendererItem r : shown) names.add(r.displayName);
        // Appended after the renderers, so an index past the snapshot means stop casting.
        if (renderer != null) names.add("Stop casting");
        main.removeCallbacks(hide);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Cast to")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    setRenderer(which < shown.size() ? shown.get(which) : null);
                    scheduleHide();
                })
                .setOnCancelListener(d -> scheduleHide())
                .show();
    }

    private void setRenderer(RendererItem next) {
        // Captured before stop so the restart resumes at the same point.
        long position = player.getTime();
        renderer = next;
        player.stop();
        // Null returns output to the local view; playFrom only sets a non-null renderer.
        player.setRenderer(next);
        // Before the first frame the position is 0, so the requested start position is used.
        playFrom(position > 0 ? position : startAtMs);
        castingBadge.setVisibility(next == null ? View.GONE : View.VISIBLE);
        if (next != null) castingText.setText("Playing on " + next.displayName);
        castButton.setColorFilter(next == null ? Color.WHITE : 0xff8b5cf6);
    }

    // =============================================================================
    // States

    private void showLoading(boolean first) {
        error.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        // Wording depends on the request kind: "tv" gives episode, anything else movie.
        String what = isEpisode ? "episode" : "movie";
        loadingTitle.setText(first ? "Getting your " + what + " ready…" : "Still working on it…");
        loadingHint.setText(first ? "This usually takes a few seconds."
                : "Finding the best version for you.");
    }

    private void showFailure() {
        // Stops the player and the watchdog; the retry button on this screen calls retry.
        stopPlayback();
        loading.setVisibility(View.GONE);
        error.setVisibility(View.VISIBLE);
        errorTitle.setText("This title isn't available right now");
        errorBody.setText("We couldn't start it. Please try again in a little while.");
    }

    private void showInterrupted() {
        // Playback is left as it is; retry restarts the same source from the last time.
        error.setVisibility(View.VISIBLE);
        errorTitle.setText("Playback was interrupted");
        errorBody.setText("Check your connection, then try again.");
    }

    private void retry() {
        error.setVisibility(View.GONE);
        // After start, retry resumes the same source from the last time. Otherwise the sessions of
        // finished probes are closed, every probe is cancelled, the cache is cleared, and the
        // queue starts again from candidate 0.
        if (started && currentUrl != null) { playFrom(time); return; }
        // Cancelling interrupts probes still running; with the map cleared, the next probe gets
        // the longer first timeout.
        for (Future<TorrentEngine.Opened> f : probes.values()) {
            String hash = hashOf(f);
            if (hash != null) engine.closeNow(hash);
            f.cancel(true);
        }
        probes.clear();
        resetQueue();
        advance();
    }

    // =============================================================================

    private void report(boolean force) {
        long now = System.currentTimeMillis();
        // Unforced calls within 5 s of the last are dropped; onStop, next, end and finish force
        // one.
        if (!force && now - lastReportAt < 5000) return;
        lastReportAt = now;
        ProgressListener l = progressListener;
        // Sent only after start and with a progress key; milliseconds become seconds, so 95000 ms
        // is 95.0.
        if (l != null && started && !progressKey.isEmpty()) {
            l.onProgress(progressKey, time / 1000.0, length / 1000.0);
        }
    }

    private void finishWith(String action) {
        // Only the first call counts, so back, end and next cannot finish twice.
        if (finished) return;
        finished = true;
        report(true);
        try {
            JSONObject result = new JSONObject()
                    .put("action", action)
                    .put("position", time / 1000.0)
                    .put("duration", length / 1000.0)
                    .put("started", started)
                    .put("progressKey", progressKey);
            // Always RESULT_OK; the action field tells the caller how playback ended.
            setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, result.toString()));
        } catch (Exception e) {
            // If building the JSON fails, the result carries no extra.
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    private void resetQueue() {
        queue.clear();
        deferred.clear();
        allowOversize = false;
        attempts = 0;
        current = -1;
        // The queue holds every candidate index in request order.
        for (int i = 0; i < candidates.size(); i++) queue.add(i);
    }

    private static String hashOf(Future<TorrentEngine.Opened> f) {
        // Same rules as getQuietly: null for pending, cancelled or failed probes.
        if (f == null || !f.isDone() || f.isCancelled()) return null;
        try { return f.get().infoHash; } catch (Exception e) { return null; }
    }

    private void immersive() {
        // Draws edge to edge; hidden bars come back briefly on a swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        c.hide(WindowInsetsCompat.Type.systemBars());
    }

    private boolean pipSupported() {
        // PiP needs Android O and the device feature.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            // Fixed 16:9 window whatever the video shape; a refusal is logged and playback
            // continues.
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                    .setAspectRatio(new Rational(16, 9)).build());
        } catch (Throwable t) {
            Log.w(TAG, "pip refused: " + t);
        }
    }

    private static String format(long ms) {
        // Example: 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05; negative values show 0:00.
        long total = Math.max(0, ms / 1000);
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%d:%02d", m, s);
    }
}
