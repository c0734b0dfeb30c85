/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. How the receiver draws text tracks.
 */
package com.google.android.gms.cast;

public class TextTrackStyle {
    private float fontScale = 1f;

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }
}
