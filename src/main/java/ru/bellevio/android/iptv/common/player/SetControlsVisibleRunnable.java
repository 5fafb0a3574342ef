/*
 * Runnable that applies a visibility value, fixed at construction, to the media controller view
 * through setControlsVisible.
 */
package ru.bellevio.android.iptv.common.player;

public final class SetControlsVisibleRunnable implements Runnable {
    
    public final MediaControllerView view;
    public final boolean visible;

    public SetControlsVisibleRunnable(MediaControllerView view, boolean visible) {
        this.view = view;
        this.visible = visible;
    }

    @Override
    public final void run() {
        view.setControlsVisible(visible);
    }

}
