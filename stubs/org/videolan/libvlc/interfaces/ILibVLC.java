/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: the library instance. */
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
    void release();
}
