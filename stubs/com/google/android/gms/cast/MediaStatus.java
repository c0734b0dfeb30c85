/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. The receiver's player states.
 */
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;
}
