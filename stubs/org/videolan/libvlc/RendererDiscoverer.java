/*
 * Stand-in for libVLC's RendererDiscoverer. The network's renderers are the ones announced through
 * joinNetwork, the host-side call that stands for a TV joining the network (tests, checks and the
 * start alone make it); started discoverers report each one as ItemAdded on the main thread.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RendererDiscoverer {
    private static final List<RendererItem> network = new CopyOnWriteArrayList<>();
    private static final List<RendererDiscoverer> started = new CopyOnWriteArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile EventListener listener;

    public static class Description {
        public final String name;

        Description(String name) {
            this.name = name;
        }
    }

    public static class Event {
        public static final int ItemAdded = 1;
        public static final int ItemDeleted = 2;

        public final int type;
        private final RendererItem item;

        Event(int type, RendererItem item) {
            this.type = type;
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /**
     * Always one fixed entry, whereas libVLC asks its native library which discoverers it has.
     */
    public static Description[] list(LibVLC libVLC) {
        return new Description[] {new Description("local-network")};
    }

    /**
     * Both arguments are ignored; libVLC's constructor creates a native discoverer by this name.
     */
    public RendererDiscoverer(LibVLC libVLC, String name) {}

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Always returns true, where libVLC reports whether the native start succeeded.
     */
    public boolean start() {
        started.add(this);
        for (RendererItem item : network) report(item);
        return true;
    }

    public void stop() {
        started.remove(this);
    }

    public void release() {
        stop();
        listener = null;
    }

    /** Host side only: a renderer with this name joins the network. */
    public static RendererItem joinNetwork(String displayName) {
        RendererItem item = new RendererItem(displayName);
        network.add(item);
        for (RendererDiscoverer discoverer : started) discoverer.report(item);
        return item;
    }

    private void report(RendererItem item) {
        main.post(() -> {
            EventListener l = listener;
            if (l != null && started.contains(this)) l.onEvent(new Event(Event.ItemAdded, item));
        });
    }
}
