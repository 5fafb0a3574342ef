/*
 * Runnable that detaches the stored fragment from the playback controller's service connector when
 * it runs, so the detach can be posted for later.
 */
package ru.bellevio.android.iptv.common.player;

import ru.bellevio.android.iptv.common.PlaybackController;

public final class MediaControllerDetachTask implements Runnable {
    public final MediaControllerFragment fragment;

    public MediaControllerDetachTask(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        PlaybackController.getInstance().getServiceConnector().detach(fragment);
    }

}
