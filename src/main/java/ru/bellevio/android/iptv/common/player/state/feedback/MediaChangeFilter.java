/*
 * Wraps a listener and passes every event through except repeated MediaChanged events for the same
 * request, which it drops by remembering the last request's hashKey.
 */
package ru.bellevio.android.iptv.common.player.state.feedback;

import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerListener;

/**
 * Ignores duplicate MediaChanged events.
 */
public class MediaChangeFilter implements PlayerListener {

    private final PlaybackService service;
    private final PlayerListener delegate;
    private int lastVersion;

    public MediaChangeFilter(PlaybackService service, PlayerListener delegate) {
        this.service = service;
        this.delegate = delegate;
    }

    @Override
    public void onEvent(PlayerEvent playerEvent) {
        if (playerEvent == PlayerEvent.MediaChanged) {
            final PlaybackRequest currentChannel = service.getCurrentChannel();
            if (currentChannel == null) {
                // With no current channel the event is dropped and the remembered key is cleared.
                lastVersion = 0;
            } else {
                final int version = currentChannel.hashKey();
                // Example: two MediaChanged events while the channel's hashKey is 42 forward only
                // the first.
                if (lastVersion != version) {
                    lastVersion = version;
                    delegate.onEvent(playerEvent);
                }
            }
        } else {
            delegate.onEvent(playerEvent);
        }
    }
}
