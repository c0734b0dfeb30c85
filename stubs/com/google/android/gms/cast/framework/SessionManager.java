/*
 * Stand-in for Google's Cast sender SDK with Play services, which cannot run on this host and needs
 * a TV on the network: only the members the app calls. Starts and ends the session with the device picked.
 */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final CastContext context;
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;
    private boolean connected;
    private int sessions;

    SessionManager(CastContext context) {
        this.context = context;
    }

    public void addSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        // The type is ignored: every listener hears of every session.
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<CastSession> listener, Class<CastSession> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return current;
    }

    boolean isConnecting() {
        return current != null && !connected;
    }

    boolean isConnected() {
        return current != null && connected;
    }

    void startSession(CastDevice device) {
        endCurrentSession(false);
        CastSession session = new CastSession(device);
        current = session;
        connected = false;
        context.updateState();
        // Connecting succeeds at once on the caller's thread, so onSessionStartFailed, resume and
        // suspend callbacks, which the SDK can send, never come.
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
        connected = true;
        context.updateState();
        String id = "session-" + (++sessions);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, id);
    }

    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        current = null;
        connected = false;
        context.updateState();
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
    }
}
