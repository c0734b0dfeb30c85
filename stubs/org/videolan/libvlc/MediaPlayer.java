/*
 * Stand-in for libVLC's MediaPlayer. Nothing is decoded: play() reads the media's URI (http, https
 * or file) on a worker thread at 1 byte a millisecond, so the length is the media's byte length in
 * ms and the position is the bytes consumed so far in ms; a stalled stream stalls the position.
 * HTTP reads, the wait for a response's headers included, time out after READ_TIMEOUT ms, as long
 * as connecting may take. Stopping never waits for the stream: a stopped playback's reader sees it
 * is done within that time and closes the stream itself.
 * Events reach the listener on the main thread, as libVLC's do.
 */
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    private static final int READ_TIMEOUT = 10_000;

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FILL }

    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Buffering = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;
        public static final int TimeChanged = 6;
        public static final int LengthChanged = 7;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }

        public float getBuffering() {
            return value;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<TrackDescription> slaves = new ArrayList<>();
    private volatile EventListener listener;
    private Media media;
    private Playback playback;
    private volatile long time, length = -1;
    private int spuTrack = -1, audioTrack = 1;
    private RendererItem renderer;

    public MediaPlayer(LibVLC libVLC) {}

    /**
     * Draws nothing, unlike libVLC, which renders video and subtitles into the layout.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {}

    public void detachViews() {}

    public void setVideoScale(ScaleType type) {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Stored only: playback stays local, whereas libVLC sends its output to the renderer.
     */
    public void setRenderer(RendererItem item) {
        renderer = item;
    }

    public synchronized void setMedia(Media next) {
        stop();
        media = next;
        time = 0;
        length = -1;
        slaves.clear();
        spuTrack = -1;
    }

    public synchronized boolean hasMedia() {
        return media != null;
    }

    public synchronized void play() {
        if (media == null) return;
        if (playback != null && !playback.done) {
            playback.resume();
        } else {
            start(media.startTimeMs(), false);
        }
    }

    public synchronized void pause() {
        if (playback != null && !playback.done && playback.pause()) post(playback, Event.Paused, 0);
    }

    public synchronized void stop() {
        if (playback != null) playback.cancel();
        playback = null;
    }

    public synchronized void release() {
        stop();
        listener = null;
        media = null;
    }

    public synchronized boolean isPlaying() {
        return playback != null && !playback.done && !playback.paused;
    }

    public long getTime() {
        return time;
    }

    /** Reopens the media at that position: a byte offset, so a Range request over HTTP. */
    public synchronized void setTime(long ms) {
        time = Math.max(0, ms);
        if (playback == null || playback.done) return;
        boolean paused = playback.paused;
        playback.cancel();
        start(time, paused);
    }

    /**
     * The type is ignored and the URI is neither read nor checked: the track is listed at once,
     * named by the URI's last path segment, and true comes back every time, while libVLC can
     * answer false.
     */
    public synchronized boolean addSlave(int type, Uri uri, boolean select) {
        TrackDescription track = new TrackDescription(slaves.size() + 1, uri.getLastPathSegment());
        slaves.add(track);
        if (select) spuTrack = track.id;
        return true;
    }

    public synchronized TrackDescription[] getSpuTracks() {
        if (slaves.isEmpty()) return null;
        List<TrackDescription> tracks = new ArrayList<>();
        tracks.add(new TrackDescription(-1, "Disable"));
        tracks.addAll(slaves);
        return tracks.toArray(new TrackDescription[0]);
    }

    public synchronized int getSpuTrack() {
        return spuTrack;
    }

    /**
     * Any id is accepted and true returned, with no subtitle drawn either way; libVLC answers
     * false for a track it cannot select.
     */
    public synchronized boolean setSpuTrack(int id) {
        spuTrack = id;
        return true;
    }

    /** The stand-in's media has one audio track. */
    public synchronized TrackDescription[] getAudioTracks() {
        if (media == null) return null;
        return new TrackDescription[] {new TrackDescription(-1, "Disable"), new TrackDescription(1, "Track 1")};
    }

    public synchronized int getAudioTrack() {
        return audioTrack;
    }

    /**
     * Only the stored id changes; libVLC switches the audio it plays.
     */
    public synchronized boolean setAudioTrack(int id) {
        audioTrack = id;
        return true;
    }

    private void start(long fromMs, boolean paused) {
        time = fromMs;
        playback = new Playback(media.uri, fromMs, paused);
        Thread worker = new Thread(playback, "vlc-stand-in");
        worker.setDaemon(true);
        worker.start();
    }

    private void post(Playback source, int type, long value) {
        main.post(() -> {
            EventListener l = listener;
            // Events of a playback that was stopped or replaced are dropped.
            if (l != null && source == playback) l.onEvent(new Event(type, value));
        });
    }

    /** One run of reading the media from a byte offset. */
    private final class Playback implements Runnable {
        private final Uri uri;
        private final long from;
        volatile boolean paused, done;
        private volatile InputStream in;

        Playback(Uri uri, long from, boolean paused) {
            this.uri = uri;
            this.from = from;
            this.paused = paused;
        }

        synchronized boolean pause() {
            boolean was = paused;
            paused = true;
            return !was;
        }

        synchronized void resume() {
            if (!paused) return;
            paused = false;
            notifyAll();
            post(this, Event.Playing, 0);
        }

        synchronized void cancel() {
            done = true;
            notifyAll();
        }

        @Override public void run() {
            long position = from;
            try {
                long total = open();
                if (done) return;
                length = total;
                if (total >= 0) post(this, Event.LengthChanged, total);
                if (!paused) post(this, Event.Playing, 0);
                byte[] buffer = new byte[256];
                long clockAt = System.currentTimeMillis(), clockPosition = position;
                while (!done) {
                    synchronized (this) {
                        if (paused) {
                            while (paused && !done) wait();
                            clockAt = System.currentTimeMillis();
                            clockPosition = position;
                            continue;
                        }
                    }
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (SocketTimeoutException nothingYet) {
                        continue;
                    }
                    if (n < 0) break;
                    position += n;
                    // 1 byte a millisecond: wait until the clock catches up with the bytes read.
                    long ahead = (position - clockPosition) - (System.currentTimeMillis() - clockAt);
                    if (ahead > 0) Thread.sleep(ahead);
                    if (done) return;
                    time = position;
                    post(this, Event.TimeChanged, position);
                }
                if (!done) {
                    done = true;
                    post(this, Event.EndReached, 0);
                }
            } catch (IOException | RuntimeException e) {
                if (!done) {
                    done = true;
                    post(this, Event.EncounteredError, 0);
                }
            } catch (InterruptedException e) {
                done = true;
            } finally {
                closeQuietly();
            }
        }

        /** Opens the URI at the start offset; answers the media's whole length in bytes, or -1. */
        private long open() throws IOException {
            String scheme = uri.getScheme();
            if ("file".equals(scheme)) {
                File file = new File(uri.getPath());
                FileInputStream stream = new FileInputStream(file);
                in = stream;
                if (stream.skip(from) < from) throw new IOException("past the end");
                return file.length();
            }
            if (!"http".equals(scheme) && !"https".equals(scheme)) throw new IOException("unsupported " + uri);
            HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(READ_TIMEOUT);
            if (from > 0) conn.setRequestProperty("Range", "bytes=" + from + "-");
            int status = conn.getResponseCode();
            if (status >= 400) throw new IOException("http " + status);
            in = conn.getInputStream();
            long length = conn.getContentLengthLong();
            String range = conn.getHeaderField("Content-Range");
            if (status == 206 && range != null && range.contains("/")) {
                return Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
            }
            if (from > 0 && in.skip(from) < from) throw new IOException("past the end");
            return length;
        }

        private void closeQuietly() {
            InputStream stream = in;
            if (stream == null) return;
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
