/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. The TV's receiver: what it plays, its state and its position, which moves with the clock while playing.
 */
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private MediaInfo info;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private long position, since;

    public abstract static class Callback {
        public void onStatusUpdated() {}

        public void onMetadataUpdated() {}
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Takes effect at once, with callbacks on the caller's thread; the SDK's load returns a
     * PendingResult answered when the receiver replies.
     */
    public void load(MediaLoadRequestData request) {
        info = request.getMediaInfo();
        for (Callback c : callbacks) c.onMetadataUpdated();
        moveTo(request.getCurrentTime(), request.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING
                : MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void play() {
        if (info != null) moveTo(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_PLAYING);
    }

    public void pause() {
        if (info != null) moveTo(getApproximateStreamPosition(), MediaStatus.PLAYER_STATE_PAUSED);
    }

    public void stop() {
        moveTo(0, MediaStatus.PLAYER_STATE_IDLE);
    }

    public void seek(MediaSeekOptions options) {
        moveTo(options.getPosition(), playerState);
    }

    public int getPlayerState() {
        return playerState;
    }

    /**
     * Grows with the wall clock while playing and never stops at the media's end; the SDK's
     * estimate follows the receiver's status.
     */
    public long getApproximateStreamPosition() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING
                ? position + System.currentTimeMillis() - since : position;
    }

    /** Unknown: the app sets none. */
    public long getStreamDuration() {
        return 0;
    }

    public boolean isLiveStream() {
        return info != null && info.getStreamType() == MediaInfo.STREAM_TYPE_LIVE;
    }

    public MediaInfo getMediaInfo() {
        return info;
    }

    private void moveTo(long positionMs, int state) {
        position = positionMs;
        since = System.currentTimeMillis();
        playerState = state;
        for (Callback c : callbacks) c.onStatusUpdated();
    }
}
