/*
 * Runnable that makes the channels fragment it holds refresh its channels when the runnable is
 * run.
 */
package ru.bellevio.android.iptv.common.player;

public final class ChannelsRefreshRunnable2 implements Runnable {
    public final MediaControllerChannelsFragment fragment;

    public ChannelsRefreshRunnable2(MediaControllerChannelsFragment ref) {
        fragment = ref;
    }

    @Override
    public final void run() {
        fragment.refreshChannels();
    }
}
