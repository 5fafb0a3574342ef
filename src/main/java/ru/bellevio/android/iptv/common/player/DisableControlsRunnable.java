/*
 * Runnable that disables the controls view of the controller reached through the given callback;
 * EnableControlsRunnable does the opposite.
 */
package ru.bellevio.android.iptv.common.player;

public final class DisableControlsRunnable implements Runnable {

    public final MediaControllerView.ControlsCallback owner;

    public DisableControlsRunnable(MediaControllerView.ControlsCallback owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.controller.controls.setEnabled(false);
    }
}
