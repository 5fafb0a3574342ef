package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.g_2;
import com.google.android.gms.cast.framework.i;

import java.util.ArrayList;
import java.util.List;

/**
 * Fans each session event out to every registered listener.
 */
public class CompositeCastListener implements i {

    private final List listeners = new ArrayList();
    private boolean ended;

    /**
     * Iterating over a copy lets a listener add or remove listeners during a callback without a
     * concurrent modification error.
     */
    private List snapshotListeners() {
        return new ArrayList(listeners);
    }

    public void addListener(i listener) {
        listeners.add(listener);
    }

    public void removeListener(i listener) {
        listeners.remove(listener);
    }

    @Override
    public void f(g_2 session, String s) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.f(session, s);
        }
    }

    @Override
    public void h(g_2 session, int i) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.h(session, i);
        }
    }

    @Override
    public void i(g_2 session, String s) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.i(session, s);
        }
    }

    @Override
    public void j(g_2 session, int i) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.j(session, i);
        }
    }

    @Override
    public void k(g_2 session, int i) {
        // Ensures listeners see o before k when o has not yet been delivered.
        if (!ended) {
            o(session);
        }
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.k(session, i);
        }
    }

    @Override
    public void l(g_2 session, boolean b) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.l(session, b);
        }
    }

    @Override
    public void m(g_2 session, int i) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.m(session, i);
        }
    }

    @Override
    public void n(g_2 session) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.n(session);
        }
    }

    @Override
    public void o(g_2 session) {
        for (i listener: (ArrayList<i>) snapshotListeners()) {
            listener.o(session);
        }
        // Once set it is never cleared, so the synthetic o call in k happens only once for this
        // instance.
        ended = true;
    }
}
