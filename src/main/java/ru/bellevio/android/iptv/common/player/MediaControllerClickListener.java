/*
 * Forwards a click first to the fragment's controller view and then to the fragment itself, so the
 * controller acts before the fragment reacts.
 */
package ru.bellevio.android.iptv.common.player;

import android.view.View;

public final class MediaControllerClickListener implements View.OnClickListener {

    public final MediaControllerFragment fragment;

    public MediaControllerClickListener(MediaControllerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getController().onButtonClick();
        fragment.onControllerClick();
    }

}
