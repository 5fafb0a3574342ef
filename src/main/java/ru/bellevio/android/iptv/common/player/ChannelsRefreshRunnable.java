/*
 * Runnable that calls refreshChannels on the held channels fragment each time it is run.
 */
package ru.bellevio.android.iptv.common.player;

public final class ChannelsRefreshRunnable implements Runnable {

    public final MediaControllerChannelsFragment fragment;

    public ChannelsRefreshRunnable(MediaControllerChannelsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.refreshChannels();
    }
}
