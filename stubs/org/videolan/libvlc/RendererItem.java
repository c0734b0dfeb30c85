/*
 * Stand-in for libVLC's RendererItem: a renderer (a TV) found on the network.
 */
package org.videolan.libvlc;

/**
 * Holds only a display name, unlike libVLC's item, which also has name, type and flags.
 */
public class RendererItem {
    public final String displayName;

    RendererItem(String displayName) {
        this.displayName = displayName;
    }
}
