/*
 * Runnable that shows the fragment's progress view if AppHelper.shouldShowProgress allows it for
 * the context, then updates the fragment's selection either way.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.view.View;

import ru.bellevio.android.iptv.common.util.AppHelper;

public final class ShowProgressRunnable implements Runnable {

    public final MediaControllerChannelsFragment.PlaybackStateListener owner;
    public final Context context;

    public ShowProgressRunnable(MediaControllerChannelsFragment.PlaybackStateListener owner, Context context) {
        this.owner = owner;
        this.context = context;
    }

    @Override
    public final void run() {
        // When the check fails, the progress view is left as it is; it is never hidden here.
        if (AppHelper.shouldShowProgress(context)) {
            owner.fragment.progressView.setVisibility(View.VISIBLE);
        }
        owner.fragment.updateSelection();
    }

}
