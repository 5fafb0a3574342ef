/*
 * Sends named analytics events to one replaceable Tracker held by a lazily created singleton.
 * Until setTracker is called, events go to the no-op NullTracker and are dropped without error.
 * Each helper builds a Bundle and calls track with either the caller's tag or a fixed tag such as
 * "error" or "player".
 */
package ru.bellevio.android.iptv.common.analytics;

import android.os.Bundle;

public class EventTracker {

    private static EventTracker instance = null;

    /**
     * Default receiver, so track calls made before setTracker do nothing instead of failing.
     */
    private Tracker tracker = NullTracker.instance;

    public static EventTracker getInstance() {
        if(instance == null)
        {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Affects every later call through the shared instance, because callers reach this object
     * through getInstance.
     */
    public void setTracker(final Tracker tracker) {
        this.tracker = tracker;
    }

    public void trackEvent(final String clickEvent) {
        final Bundle bundle = new Bundle();
        this.tracker.track(clickEvent, bundle);
    }

    public void trackEventWithData(final String event, final Bundle data) {
        this.tracker.track(event, data);
    }

    /** An error, as an event named "error" with its message. */
    public void trackError(final Throwable error) {
        trackError(null, error);
    }

    public void trackError(final String message, final Throwable error) {
        final Bundle bundle = new Bundle();
        // With message "load" and an IOException, this gives "load: java.io.IOException"; with a
        // null message it is just String.valueOf(error), and "null" if error is null as well.
        bundle.putString("message", message != null ? message + ": " + error : String.valueOf(error));
        this.tracker.track("error", bundle);
    }

    /** The player in use, by its name. */
    public void trackPlayer(final String player) {
        final Bundle bundle = new Bundle();
        bundle.putString("player", player);
        this.tracker.track("player", bundle);
    }
}
