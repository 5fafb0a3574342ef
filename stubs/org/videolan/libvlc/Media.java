/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: a media by its URI, with its options. */
package org.videolan.libvlc;

import android.net.Uri;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

import java.util.ArrayList;
import java.util.List;

public class Media implements IMedia {
    private final Uri uri;
    final List<String> options = new ArrayList<>();

    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /**
     * Ignored here; libVLC turns it into decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void release() {
    }

    @Override
    public void setEventListener(EventListener listener) {
    }

    /** The tracks that the renderer found: it decodes nothing, so there are none. */
    private IMedia.Track[] nativeGetTracks() {
        return new IMedia.Track[0];
    }
}
