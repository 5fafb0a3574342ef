package ru.bellevio.android.iptv.common.player;

import androidx.arch.core.util.Function;

public final class WrappedNextFunction implements Function {

    public static final WrappedNextFunction INSTANCE = new WrappedNextFunction();

    private WrappedNextFunction() {
        super();
    }

    @Override
    public final Object apply(final Object o) {
        BasePlayer.ChannelList list = (BasePlayer.ChannelList) o;
        // Same rule as NextIndexFunction: -1 counts as 0, then +1 modulo size. With 3 items, index
        // 2 gives 0.
        // No selection counts as the first item; wraps around at the end
        int index = list.selectedIndex == -1 ? 0 : list.selectedIndex;
        return new BasePlayer.ChannelRef(list, (index + 1) % list.items.size());
    }

}
