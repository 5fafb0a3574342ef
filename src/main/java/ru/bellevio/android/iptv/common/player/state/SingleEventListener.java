/*
 * Base for one-shot reactions: the constructor registers the instance, and the first watched event
 * calls onTriggered and then unregisters it. Stopped or Error also unregister it, but call
 * onTriggered only if they are among the watched events. The registry is held weakly, so
 * unregistering is skipped once it has been collected.
 */
package ru.bellevio.android.iptv.common.player.state;

import java.lang.ref.WeakReference;
import java.util.EnumSet;
import java.util.Set;

/**
 * Listener is triggered (and is unregistered) once specified {@link PlayerEvent} is received
 * or {@link PlayerEvent#Stopped} or {@link PlayerEvent#Error} is received.
 */
public abstract class SingleEventListener implements PlayerListener {

    private final WeakReference<ListenerRegistry> listenerRef;
    private final Set<PlayerEvent> events;

    protected SingleEventListener(ListenerRegistry listenerRegistry, PlayerEvent event,
                                  PlayerEvent... events) {
        listenerRef = new WeakReference<>(listenerRegistry);
        // EnumSet.of needs a non-null first event; duplicates collapse.
        this.events = EnumSet.of(event, events);
        listenerRegistry.addListener(this);
    }

    protected abstract void onTriggered();

    @Override
    public final void onEvent(PlayerEvent playerEvent) {
        if (events.contains(playerEvent)) {
            onTriggered();
            final ListenerRegistry registry = listenerRef.get();
            if (registry != null)
                registry.removeListener(this);
        }

        if (playerEvent == PlayerEvent.Stopped || playerEvent == PlayerEvent.Error) {
            final ListenerRegistry registry = listenerRef.get();
            if (registry != null)
                registry.removeListener(this);
        }
    }
}
