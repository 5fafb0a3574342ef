/*
 * Consumer handed a PlaybackService that unregisters the stored fragment as an event listener of
 * that service, so the fragment no longer receives its playback events.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

public final class MediaControllerServiceConsumer implements Consumer<PlaybackService> {
    public final MediaControllerFragment fragment;

    public MediaControllerServiceConsumer(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void accept(@NonNull PlaybackService playerController) {
        playerController.removeEventListener(fragment);
    }
}
