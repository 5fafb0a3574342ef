/*
 * Consumer that receives the bound PlaybackService as a plain Object and attaches the stored
 * VideoActivity to it.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.core.util.Consumer;

public final class ActivityAttachConsumer implements Consumer {
    public final VideoActivity activity;

    public ActivityAttachConsumer(final VideoActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void accept(final Object o) {
        // The cast throws ClassCastException for any argument that is not a PlaybackService.
        PlaybackService service = (PlaybackService) o;
        service.attachActivity(activity);
    }

}
