/*
 * Click handler for the play/pause control: toggles the controller's player, then calls
 * updateControls.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class ControllerClickListener implements View.OnClickListener {
    public final MediaControllerFragment controller;

    public ControllerClickListener(final MediaControllerFragment controller) {
        super();

        this.controller = controller;
    }

    @Override
    public final void onClick(final View view) {
        controller.getPlayer().togglePause();
        // Refreshing after the toggle lets the controls show the new playing state.
        controller.updateControls();
    }
}
