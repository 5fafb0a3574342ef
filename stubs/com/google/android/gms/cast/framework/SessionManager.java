/* Stand-in for Google's Cast SDK (not served by any registry here): starts and ends the session with the one receiver device and tells the listeners. */
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

import java.util.ArrayList;
import java.util.List;

public class SessionManager {
    private final List<SessionManagerListener> listeners = new ArrayList<>();
    private final CastDevice device = new CastDevice("Receiver");
    private CastSession session;
    private int count;

    /**
     * The type argument is ignored, so every listener hears every session, whereas the Cast SDK
     * tells a listener only of sessions of the class it gave.
     */
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.add(listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> type) {
        listeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return session;
    }

    /** Connects to the receiver (the cast menu item does this). */
    @SuppressWarnings("unchecked")
    public void startSession() {
        if (session != null) return;
        CastSession started = new CastSession("session-" + (++count), device);
        for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionStarting(started);
        started.connected = true;
        session = started;
        for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionStarted(started, started.getSessionId());
    }

    @SuppressWarnings("unchecked")
    public void endCurrentSession(boolean stopCasting) {
        CastSession ended = session;
        if (ended == null) return;
        for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionEnding(ended);
        if (stopCasting) ended.getRemoteMediaClient().stop();
        ended.connected = false;
        session = null;
        for (SessionManagerListener l : new ArrayList<>(listeners)) l.onSessionEnded(ended, 0);
    }
}
