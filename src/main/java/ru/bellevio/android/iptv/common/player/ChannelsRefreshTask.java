/*
 * Runnable that rebuilds the channel list of the observer's fragment, makes its view visible and,
 * except on wide screens, scrolls the list to the selected channel.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.view.View;

import ru.bellevio.android.iptv.common.util.AppHelper;

public final class ChannelsRefreshTask implements Runnable {
    public final MediaControllerChannelsFragment.ChannelsObserver fragment;
    public final Context context;

    public ChannelsRefreshTask(MediaControllerChannelsFragment.ChannelsObserver fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public final void run() {
        fragment.fragment.rebuildChannels();
        fragment.fragment.channelsView.setVisibility(View.VISIBLE);
        // The scroll to the selected channel is skipped when AppHelper reports a wide screen.
        if (!AppHelper.isWideScreen(context)) {
            fragment.fragment.channelsController.getSelection().scrollToSelected();
        }
    }
}
