/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. A seek request (ms).
 */
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private long position;

    public long getPosition() {
        return position;
    }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long ms) {
            options.position = ms;
            return this;
        }

        public MediaSeekOptions build() {
            return options;
        }
    }
}
