/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: the library instance, with the options it was made with. */
package org.videolan.libvlc;

import android.content.Context;

import org.videolan.libvlc.interfaces.ILibVLC;

import java.util.List;

public class LibVLC implements ILibVLC {
    final Context context;
    final List<String> options;
    String userAgent;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options;
    }

    /**
     * Drops name; libVLC sets both.
     */
    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    @Override
    public void release() {
    }
}
