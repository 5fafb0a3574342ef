/*
 * Runnable that enables the controls view of the controller reached through the given callback,
 * undoing DisableControlsRunnable.
 */
package ru.bellevio.android.iptv.common.player;

public final class EnableControlsRunnable implements Runnable {

    public final MediaControllerView.ControlsCallback owner;

    public EnableControlsRunnable(MediaControllerView.ControlsCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.controller.controls.setEnabled(true);
    }
}
