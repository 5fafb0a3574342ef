/*
 * Records whether playback started within five seconds of construction and reports the outcome as
 * an analytics event. The constructor arms a timeout that turns Waiting into Failed and sets the
 * stored playback-failed flag. markStarted moves to Started and clears that flag, even after a
 * timeout.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class PlaybackStatusTracker {

    private enum Status
    {
        Waiting, Started, Failed
    }
    private Status status = Status.Waiting;
    /**
     * Bound to the constructing thread's looper, so the tracker must be constructed on a looper
     * thread.
     */
    private final Handler handler = new Handler();
    private final Context context;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    public PlaybackStatusTracker(Context context) {
        this.context = context;
        handler.postDelayed(timeoutTask, 5000);
    }

    public void reportStatus() {
        // Because the timeout is cancelled first, a report sent before five seconds logs Waiting
        // and never records a failure.
        handler.removeCallbacks(timeoutTask);

        Bundle bundle = new Bundle();
        // The status is sent as the enum constant's name, for example "Started".
        bundle.putString("status", this.status.toString());
        EventTracker.getInstance().trackEventWithData("playback_status", bundle);
    }

    public void onTimeout() {
        if (status == Status.Waiting) {
            status = Status.Failed;
            AppSettings.getInstance(context).setPlaybackFailed(true);
        }
    }

    public void markStarted() {
        if (status != Status.Started) {
            status = Status.Started;
            AppSettings.getInstance(context).setPlaybackFailed(false);
        }
    }
}
