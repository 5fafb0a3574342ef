/*
 * Consumer that, given the playback service, tells it the stored video activity has stopped; the
 * activity is fixed at construction.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

public final class VideoActivityBindConsumer implements Consumer<PlaybackService> {
    public final VideoActivity activity;

    public VideoActivityBindConsumer(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(@NonNull PlaybackService playbackService) {
        playbackService.onActivityStop(activity);
    }
}
