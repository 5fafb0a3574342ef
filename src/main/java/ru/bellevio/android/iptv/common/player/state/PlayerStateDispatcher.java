/*
 * Keeps the current PlayerState and fans each incoming PlayerEvent out to its registered
 * listeners. dispatch and updateCastState both end in onEvent, where the event's mapped state, if
 * any, replaces the stored one under the object lock before every listener is called. The state
 * starts as Idle and clearState forces it back to Idle without notification.
 */
package ru.bellevio.android.iptv.common.player.state;

import com.google.android.gms.cast.MediaStatus;

import java.util.concurrent.CopyOnWriteArrayList;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

/**
 * Implements {@link ListenerRegistry} and also propagates received {@link PlayerEvent}s
 * to its own listeners, triggering the state change and saving player state.
 */
public class PlayerStateDispatcher implements PlayerListener, ListenerRegistry {

    /**
     * Copy-on-write, so a listener may add or remove listeners, itself included, during delivery;
     * iteration uses the snapshot taken when it began.
     */
    private final CopyOnWriteArrayList<PlayerListener> listeners =
            new CopyOnWriteArrayList<>();

    private PlayerState state = PlayerState.Idle;

    public PlayerStateDispatcher() {
    }

    public PlayerStateDispatcher(PlayerListener... listeners) {
        for (PlayerListener listener : listeners) {
            addListener(listener);
        }
    }

    @Override
    public void addListener(PlayerListener listener) {
        // getClass throws NullPointerException for a null listener, so null never enters the list;
        // addIfAbsent drops duplicates.
        listener.getClass();
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    public boolean hasListener(PlayerListener listener) {
        return listeners.contains(listener);
    }

    public void dispatch(PlayerEvent playerEvent) {
        onEvent(playerEvent);
    }

    /** Back to Idle without telling the listeners. */
    public synchronized void clearState() {
        state = PlayerState.Idle;
    }

    /** The receiver's player state (a MediaStatus PLAYER_STATE_*) as the event it stands for. */
    public void updateCastState(int castState) {
        // Buffering and loading both become Buffering, so the state turns Loading; idle or any
        // unknown value becomes Stopped, meaning Idle.
        switch (castState) {
            case MediaStatus.PLAYER_STATE_PLAYING: dispatch(PlayerEvent.Playing); break;
            case MediaStatus.PLAYER_STATE_PAUSED: dispatch(PlayerEvent.Paused); break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
            case MediaStatus.PLAYER_STATE_LOADING: dispatch(PlayerEvent.Buffering); break;
            default: dispatch(PlayerEvent.Stopped);
        }
    }

    public final synchronized PlayerState getState() {
        return state;
    }

    protected synchronized void updateState(PlayerEvent playerEvent) {
        final PlayerState newState = playerEvent.getState();
        if (newState != null && newState != state) {
            state = newState;
            EventTracker.getInstance();
        }
    }

    @Override
    public void onEvent(PlayerEvent playerEvent) {
        // State changes before listeners run, so getState inside a listener already returns the
        // new value; listeners are called outside the lock.
        updateState(playerEvent);

        for (PlayerListener listener : listeners) {
            listener.onEvent(playerEvent);
        }
    }
}
