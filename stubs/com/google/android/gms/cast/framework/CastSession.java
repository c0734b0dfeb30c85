/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. A session with one device: its volume, mute and receiver.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

public class CastSession {
    private final CastDevice device;
    private final RemoteMediaClient client = new RemoteMediaClient();
    private double volume = 1.0;
    private boolean mute;

    CastSession(CastDevice device) {
        this.device = device;
    }

    public CastDevice getCastDevice() {
        return device;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return client;
    }

    public double getVolume() {
        return volume;
    }

    /**
     * Stores any value unchecked; the SDK's setVolume sends it to the receiver and may throw
     * IOException.
     */
    public void setVolume(double volume) {
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }
}
