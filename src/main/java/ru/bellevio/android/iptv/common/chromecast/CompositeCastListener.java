/*
 * Fans every session callback out to a list of listeners, so one registration with the cast
 * framework can serve many. Each callback iterates a copy of the list. A listener can therefore
 * add or remove listeners, itself included, during dispatch without breaking the loop, and the
 * change takes effect from the next callback. It also sends onSessionEnding itself before
 * onSessionEnded while no ending has been seen, so listeners get the ending call first.
 */
package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.util.ArrayList;
import java.util.List;

public class CompositeCastListener implements SessionManagerListener<Session> {

    /**
     * Raw list holding SessionManagerListener<Session> entries, which the loops cast back to that
     * type. A listener added twice is called twice, and remove drops one occurrence.
     */
    private final List listeners = new ArrayList();
    /**
     * Set by the first onSessionEnding and never cleared, so the synthesized ending call in
     * onSessionEnded can happen only before any ending has been seen.
     */
    private boolean ended;

    private List snapshotListeners() {
        return new ArrayList(listeners);
    }

    public void addListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    @Override
    public void onSessionStarted(Session session, String sessionId) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionStarted(session, sessionId);
        }
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionStartFailed(session, error);
        }
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionResuming(session, sessionId);
        }
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionResumeFailed(session, error);
        }
    }

    @Override
    public void onSessionEnded(Session session, int error) {
        if (!ended) {
            // Goes through onSessionEnding itself, so ended becomes true and listeners get the
            // ending call before the ended call.
            onSessionEnding(session);
        }
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionEnded(session, error);
        }
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionResumed(session, wasSuspended);
        }
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionSuspended(session, reason);
        }
    }

    @Override
    public void onSessionStarting(Session session) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionStarting(session);
        }
    }

    @Override
    public void onSessionEnding(Session session) {
        for (SessionManagerListener<Session> listener: (ArrayList<SessionManagerListener<Session>>) snapshotListeners()) {
            listener.onSessionEnding(session);
        }
        ended = true;
    }
}
