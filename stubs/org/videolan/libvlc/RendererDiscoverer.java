/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native libraries are Android-only builds: renderer discovery. It lists one discovery service, the
 * local network's (mDNS), which finds the network's one receiver, the device the Cast stand-in
 * connects to, under the same name. */
package org.videolan.libvlc;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;

public class RendererDiscoverer {
    public static class Description {
        public final String name;

        public Description(String name) {
            this.name = name;
        }
    }

    public static class Event extends AbstractVLCEvent {
        public static final int ItemAdded = 0x502;
        public static final int ItemDeleted = 0x503;
        private final RendererItem item;

        public Event(int type, RendererItem item) {
            super(type);
            this.item = item;
        }

        public RendererItem getItem() {
            return item;
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static Description[] list(ILibVLC libVLC) {
        return new Description[]{new Description("microdns_renderer")};
    }

    private EventListener listener;

    public RendererDiscoverer(ILibVLC libVLC, String name) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * ItemAdded arrives at once on the calling thread; libVLC reports devices later, as found.
     */
    public boolean start() {
        if (listener != null) listener.onEvent(new Event(Event.ItemAdded, new RendererItem("Receiver", "Receiver")));
        return true;
    }

    public void stop() {
    }
}
