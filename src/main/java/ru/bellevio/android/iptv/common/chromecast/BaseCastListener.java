package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.g_2;
import com.google.android.gms.cast.framework.i;

/**
 * Maps the session callbacks onto two events: f and l count as connected; h, j, k and m count as
 * disconnected; i, n and o are ignored. The overrides are final so subclasses keep this mapping.
 */
public abstract class BaseCastListener implements i {
    protected abstract void onSessionConnected(g_2 session);
    protected abstract void onSessionDisconnected();

    @Override
    public final void f(g_2 session, String sessionId) {
        onSessionConnected(session);
    }

    @Override
    public final void h(g_2 session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void i(g_2 s, String s1) {
    }

    @Override
    public final void j(g_2 session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void k(g_2 session, int suspendReason) {
        onSessionDisconnected();
    }

    @Override
    public final void l(g_2 session, boolean wasSuspended) {
        onSessionConnected(session);
    }

    @Override
    public final void m(g_2 session, int error) {
        onSessionDisconnected();
    }

    @Override
    public final void n(g_2 s) {
    }

    @Override
    public final void o(g_2 s) {
    }

}
