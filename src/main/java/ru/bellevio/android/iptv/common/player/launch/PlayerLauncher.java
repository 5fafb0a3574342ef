package ru.bellevio.android.iptv.common.player.launch;

import android.app.Activity;
import android.content.Intent;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

/**
 * Opens the player screen on a request; the request travels in the intent as PlaybackRequest
 * writes and reads it.
 */
public class PlayerLauncher {
    /**
     * A shared launcher for callers that need no other behaviour.
     */
    public static final PlayerLauncher DEFAULT = new PlayerLauncher();

    public void start(Activity activity, PlaybackRequest request) {
        // The activity class comes from the application rather than being named here.
        Intent intent = new Intent(activity, IptvApplication.get(activity).getVideoActivityClass());
        intent.setAction(Intent.ACTION_VIEW);
        request.fillIntent(intent);
        // Marks the intent as coming from inside the app, next to the request's own extras.
        intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);
        activity.startActivity(intent);
    }

    /**
     * Shortcut for the shared launcher.
     */
    public static void open(Activity activity, PlaybackRequest request) {
        DEFAULT.start(activity, request);
    }
}
