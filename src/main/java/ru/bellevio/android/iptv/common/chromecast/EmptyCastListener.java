/*
 * Implements every SessionManagerListener callback as a no-op, so a subclass can override only the
 * callbacks it needs.
 */
package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * Not abstract, so it can also be registered directly as a listener that ignores all session
 * events.
 */
public class EmptyCastListener implements SessionManagerListener<Session> {
    @Override
    public void onSessionStarted(Session session, String sessionId) {
    }

    @Override
    public void onSessionStartFailed(Session session, int error) {
    }

    @Override
    public void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(Session session, int error) {
    }

    @Override
    public void onSessionEnded(Session session, int error) {
    }

    @Override
    public void onSessionResumed(Session session, boolean wasSuspended) {
    }

    @Override
    public void onSessionSuspended(Session session, int reason) {
    }

    @Override
    public void onSessionStarting(Session session) {
    }

    @Override
    public void onSessionEnding(Session session) {
    }
}
