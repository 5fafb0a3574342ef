/*
 * Click listener that moves the activity's playback service to the previous channel, whatever view
 * was clicked.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class PlayerControlClickListener implements View.OnClickListener {

    public final VideoActivity activity;

    public PlayerControlClickListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.playbackService.previousChannel();
    }

}
