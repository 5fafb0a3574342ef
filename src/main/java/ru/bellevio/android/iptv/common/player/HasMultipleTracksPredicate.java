/*
 * Stateless predicate that is true when a ChannelList holds at least two items; for example, one
 * item gives false and two give true.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Predicate;

public final class HasMultipleTracksPredicate implements Predicate {

    public static final HasMultipleTracksPredicate INSTANCE = new HasMultipleTracksPredicate();

    private HasMultipleTracksPredicate() {
        super();
    }

    @Override
    public final boolean test(final Object o) {
        BasePlayer.ChannelList list = (BasePlayer.ChannelList) o;
        return list.items.size() >= 2;
    }

}
