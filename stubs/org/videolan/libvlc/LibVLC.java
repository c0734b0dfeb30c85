/*
 * Stand-in for libVLC (org.videolan.libvlc), whose real package is Android-native only and cannot
 * load on this host. Only the members the player calls; see MediaPlayer for what "playing" means.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    /**
     * Options are ignored here, unlike libVLC.
     */
    public LibVLC(Context context, List<String> options) {}

    public void release() {}
}
