/*
 * Stand-in for libVLC's Media: the URI to play and its ":option" list.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    final Uri uri;
    private final List<String> options = new ArrayList<>();

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {}

    /**
     * Of all options only :start-time has an effect here; libVLC applies each.
     */
    public void addOption(String option) {
        options.add(option);
    }

    public void release() {}

    /** The ":start-time=" option (seconds) in ms, or 0. */
    long startTimeMs() {
        for (String option : options) {
            if (option.startsWith(":start-time=")) {
                return (long) (Double.parseDouble(option.substring(":start-time=".length())) * 1000);
            }
        }
        return 0;
    }
}
