/*
 * Click listener that ignores which view was clicked and hands every click to the stored
 * controller view's button handler.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class MediaControllerViewClickListener implements View.OnClickListener {

    public final MediaControllerView controllerView;

    public MediaControllerViewClickListener(MediaControllerView controllerView) {
        this.controllerView = controllerView;
    }

    @Override
    public void onClick(View v) {
        controllerView.onButtonClick();
    }

}
