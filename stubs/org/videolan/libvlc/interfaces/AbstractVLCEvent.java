/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: an event with its type code. */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    protected AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
