/*
 * Folds the nine session callbacks of the cast framework into two hooks. onSessionConnected
 * handles a started or resumed session, and onSessionDisconnected handles a failed start, a failed
 * resume, an end or a suspension. The starting, resuming and ending callbacks do nothing, and
 * every override is final, so subclasses can react only through the two hooks.
 */
package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

public abstract class BaseCastListener implements SessionManagerListener<Session> {
    protected abstract void onSessionConnected(Session session);
    protected abstract void onSessionDisconnected();

    @Override
    public final void onSessionStarted(Session session, String sessionId) {
        onSessionConnected(session);
    }

    @Override
    public final void onSessionStartFailed(Session session, int error) {
        onSessionDisconnected();
    }

    /**
     * Only the outcome of a resume is reported, through onSessionResumed or onSessionResumeFailed.
     */
    @Override
    public final void onSessionResuming(Session session, String sessionId) {
    }

    @Override
    public final void onSessionResumeFailed(Session session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void onSessionEnded(Session session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void onSessionResumed(Session session, boolean wasSuspended) {
        onSessionConnected(session);
    }

    @Override
    public final void onSessionSuspended(Session session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void onSessionStarting(Session session) {
    }

    @Override
    public final void onSessionEnding(Session session) {
    }

}
