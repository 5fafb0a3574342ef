package ru.bellevio.android.iptv.common.chromecast;

import com.google.android.gms.cast.framework.g_2;
import com.google.android.gms.cast.framework.i;

/**
 * A listener that ignores every session event, for subclasses that need only a few of them.
 */
public class EmptyCastListener implements i {
    @Override
    public void f(g_2 s, String i) {
    }

    @Override
    public void h(g_2 s, int i) {
    }

    @Override
    public void i(g_2 s, String str) {
    }

    @Override
    public void j(g_2 s, int i) {
    }

    @Override
    public void k(g_2 s, int i) {
    }

    @Override
    public void l(g_2 s, boolean i) {
    }

    @Override
    public void m(g_2 s, int i) {
    }

    @Override
    public void n(g_2 s) {
    }

    @Override
    public void o(g_2 s) {
    }
}
