/*
 * Player event dispatcher that sends events through a chain of ConnectionRecovery stages before
 * they reach the service's own dispatcher. The outer stage uses CatchupErrorMessage. It wraps a
 * PlayerStateDispatcher, which wraps an inner stage that uses EndReachedMessage and feeds the
 * parent. A MediaChangeFilter registered on this dispatcher passes events into the outer stage.
 * queueItem, setVolumeLevel, flush and clear all act on the outer stage.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.state.PlayerEvent;
import ru.bellevio.android.iptv.common.player.state.PlayerStateDispatcher;
import ru.bellevio.android.iptv.common.player.state.feedback.CatchupErrorMessage;
import ru.bellevio.android.iptv.common.player.state.feedback.ConnectionRecovery;
import ru.bellevio.android.iptv.common.player.state.feedback.EndReachedMessage;
import ru.bellevio.android.iptv.common.player.state.feedback.MediaChangeFilter;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.HandlerFactory;

public class PlaybackDispatcher extends PlayerStateDispatcher {
    private final ConnectionRecovery dispatcher;
    /**
     * The service's dispatcher, which is the end of the chain; enqueue can also send events to it
     * directly.
     */
    private final PlayerStateDispatcher parent;

    PlaybackDispatcher(PlaybackService service) {
        parent = service.getEvents();
        dispatcher = new ConnectionRecovery(service,
                new PlayerStateDispatcher(new ConnectionRecovery(service, parent, 5,
                        AppSettings.getInstance(service), EventTracker.getInstance(),
                        HandlerFactory.DEFAULT, new EndReachedMessage(service))),
                2, AppSettings.getInstance(service), EventTracker.getInstance(),
                HandlerFactory.DEFAULT, new CatchupErrorMessage(service));


        addListener(new MediaChangeFilter(service, dispatcher));
    }

    public void flush() {
        dispatcher.reset();
    }

    /**
     * With now set, the event goes through this dispatcher's onEvent. Otherwise this dispatcher's
     * state is updated and the event goes straight to the parent, skipping the recovery stages.
     */
    public void enqueue(PlayerEvent ev, boolean now) {
        if (now) {
            onEvent(ev);
        } else {
            updateState(ev);
            parent.onEvent(ev);
        }
    }

    public void queueItem(PlaybackRequest media) {
        // BasePlayer.performSeek uses this to queue media with a start position when the player is
        // idle.
        dispatcher.restartPlayback(media);
    }

    public void setVolumeLevel(int level) {
        // The level is passed to the outer recovery stage's onBuffering.
        dispatcher.onBuffering(level);
    }

    @Deprecated
    public void clear() {
        dispatcher.startRestoring();
    }

}
