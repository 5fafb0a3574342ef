/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: a renderer device that a player can send to. */
package org.videolan.libvlc;

public class RendererItem {
    public final String name;
    public final String displayName;

    public RendererItem(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    public void release() {
    }
}
