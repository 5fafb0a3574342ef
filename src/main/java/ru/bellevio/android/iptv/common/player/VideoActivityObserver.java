/*
 * LiveData-style observer that ignores the new value and posts a VideoActivityRunnable to the
 * activity's UI thread on each change.
 */
package ru.bellevio.android.iptv.common.player;

import androidx.lifecycle.Observer;

public final class VideoActivityObserver implements Observer {
    public final VideoActivity activity;

    public VideoActivityObserver(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        activity.runOnUiThread(new VideoActivityRunnable(activity));
    }
}
