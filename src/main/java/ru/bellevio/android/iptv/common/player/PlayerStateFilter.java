/*
 * Predicate that accepts a PlaybackRequest when the service has no current channel or its current
 * channel is equivalent to it, so only requests matching the current channel pass.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

public final class PlayerStateFilter implements com.google.android.gms.common.util.Predicate {

    public final PlaybackService.CastMediaCallback owner;

    public PlayerStateFilter(PlaybackService.CastMediaCallback owner) {
        this.owner = owner;
    }

    @Override
    public final boolean apply(Object obj) {
        PlaybackRequest request = (PlaybackRequest) obj;
        PlaybackRequest current = owner.service.getCurrentChannel();
        return current == null || current.equivalentTo(request);
    }
}
