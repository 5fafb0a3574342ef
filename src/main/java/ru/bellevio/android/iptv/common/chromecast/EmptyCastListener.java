package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * A listener that ignores every session event, for subclasses that need only a few of them.
 */
public class EmptyCastListener implements SessionManagerListener<Session> {
    @Override
    public void onSessionStarted(Session s, String i) {
    }

    @Override
    public void onSessionStartFailed(Session s, int i) {
    }

    @Override
    public void onSessionResuming(Session s, String str) {
    }

    @Override
    public void onSessionResumeFailed(Session s, int i) {
    }

    @Override
    public void onSessionEnded(Session s, int i) {
    }

    @Override
    public void onSessionResumed(Session s, boolean i) {
    }

    @Override
    public void onSessionSuspended(Session s, int i) {
    }

    @Override
    public void onSessionStarting(Session s) {
    }

    @Override
    public void onSessionEnding(Session s) {
    }
}
