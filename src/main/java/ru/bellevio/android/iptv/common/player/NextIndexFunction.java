/*
 * Maps a ChannelList to a ChannelRef for the item after the selected one, wrapping around at the
 * end.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

public final class NextIndexFunction implements Function {

    public static final NextIndexFunction INSTANCE = new NextIndexFunction();

    private NextIndexFunction() {
        super();
    }

    @Override
    public final Object apply(final Object o) {
        BasePlayer.ChannelList list = (BasePlayer.ChannelList) o;
        int index = list.selectedIndex;
        // No selection counts as the first item
        if (index == -1) {
            index = 0;
        }
        // With no selection the result is index 1; with three items and index 2 it is 3 % 3 = 0.
        // An empty list makes the modulo throw ArithmeticException.
        index++;
        int next = index % list.items.size();
        return new BasePlayer.ChannelRef(list, next);
    }

}
