/*
 * Shared stateless predicate that is true when a channel list holds at least two items, that is,
 * when there is a real choice.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Predicate;

public final class MultipleTracksPredicate implements Predicate<BasePlayer.ChannelList> {

    public static final MultipleTracksPredicate INSTANCE = new MultipleTracksPredicate();

    private MultipleTracksPredicate() {
    }

    @Override
    public boolean test(@NonNull BasePlayer.ChannelList x) {
        return x.items.size() >= 2;
    }

}
