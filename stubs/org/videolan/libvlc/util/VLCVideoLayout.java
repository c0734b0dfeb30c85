/*
 * Stand-in for libVLC's VLCVideoLayout: the frame the video is drawn into. Nothing is drawn here.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    /**
     * Adds no child views, unlike libVLC's layout, which inflates its video surfaces here.
     */
    public VLCVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
