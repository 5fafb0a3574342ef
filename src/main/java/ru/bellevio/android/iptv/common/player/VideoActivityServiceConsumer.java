/*
 * Given the playback service, it first removes the activity from the service's event listeners and
 * only then detaches the activity from the service.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

public final class VideoActivityServiceConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public VideoActivityServiceConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(@NonNull PlaybackService playbackService) {
        playbackService.removeEventListener(activity);
        playbackService.detachActivity(activity);
    }
}
