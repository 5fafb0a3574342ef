/*
 * Reports analytics events about loads of the program guide, with one tracker per URL created
 * lazily by getInstance and kept in a static map. onRequested records the active request id and
 * logs a "tvg_request" event only when no request was already active. It also arms a ten-minute
 * message on the main looper. If neither onSuccess nor onException removes that message first, the
 * handler logs a "tvg_failed" event with status not_started and the cause. onInterrupted reports
 * only when its id matches the active one, and clearing the active id lets the next onRequested
 * log again.
 */
package ru.bellevio.android.iptv.common.loader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.epg.cache2.CacheRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import ru.bellevio.android.iptv.common.analytics.EventTracker;

public class TvgLoadTracker {
    /**
     * Keyed by URL and reached only through the synchronized getInstance; the map is raw, so reads
     * are cast.
     */
    private static final Map trackers = new HashMap<>();

    enum TvgLoadCause {
        app_initialized_hack,
        update_playlist_success,
        updated_playlist_restore,
        manual, tvg_changed
    }

    enum TvgLoadStatus {
        requested, not_started, interrupted, exception, success
    }

    private final EventTracker analytics;

    /**
     * Id of the request in flight, or null when there is none; onRequested overwrites it, so only
     * the newest request's interruption gets reported.
     */
    private UUID activeRequestId;
    final Handler handler;

    TvgLoadTracker(EventTracker analytics) {
        this.analytics = analytics;
        // Bound to the main looper, so the timeout callback runs on the main thread whichever
        // thread called onRequested.
        this.handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 1 is the not-started timeout posted by onRequested, carrying the
                    // cause as its obj.
                    case 1:
                        reportNotStarted((TvgLoadCause) msg.obj);
                        break;

                }
                return true;
            }
        });
    }

    private void reportNotStarted(TvgLoadCause cause) {
        Bundle bundle = new Bundle();
        bundle.putString("status", TvgLoadStatus.not_started.name());
        bundle.putString("cause", cause.name());

        analytics.trackEventWithData("tvg_failed", bundle);
    }

    public static synchronized TvgLoadTracker getInstance(String url) {
        TvgLoadTracker tracker = (TvgLoadTracker) trackers.get(url);
        if (tracker == null) {
            tracker = new TvgLoadTracker(EventTracker.getInstance());
            trackers.put(url, tracker);
        }
        return tracker;
    }

    private void reportFailure(CacheRecord cacheRecord, TvgLoadStatus status, long now) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status.name());
        if (cacheRecord != null) {
            // Age of the cached data at failure time; for example, now 1,000,000 with last
            // modified 400,000 gives 600,000 ms.
            bundle.putLong("fromLastUpdateMs", now - cacheRecord.getLastModified());
        }

        analytics.trackEventWithData("tvg_failed", bundle);
    }

    /**
     * Reports whatever the active id is, then clears it.
     */
    public void onException(@NonNull CacheRecord cacheRecord, Exception e, long now) {
        reportFailure(cacheRecord, TvgLoadStatus.exception, now);

        activeRequestId = null;
        // The load did start, so its not-started timeout is dropped.
        handler.removeMessages(1);
    }

    public void onInterrupted(UUID uuid, @Nullable CacheRecord cacheRecord, long now) {
        // equals is called on uuid, so a null uuid throws, while a null activeRequestId simply
        // fails the match and nothing is reported.
        if (uuid.equals(activeRequestId)) {
            reportFailure(cacheRecord, TvgLoadStatus.interrupted, now);
            activeRequestId = null;
        }
    }

    public void onRequested(UUID uuid, TvgLoadCause cause) {
        // Logs only the first of back-to-back requests; a repeat while one is active just replaces
        // the id and restarts the timer.
        if (activeRequestId == null) {
            Bundle bundle = new Bundle();
            bundle.putString("status", TvgLoadStatus.requested.name());
            bundle.putString("cause", cause.name());

            analytics.trackEventWithData("tvg_request", bundle);
        }

        activeRequestId = uuid;
        // Drops any earlier timeout so only one is pending; 600000 ms is ten minutes.
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1, cause), 600000L);
    }

    public void onSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("status", TvgLoadStatus.success.name());

        analytics.trackEventWithData("tvg_success", bundle);
        activeRequestId = null;
        handler.removeMessages(1);
    }

    /**
     * Clears the id without logging and without cancelling a pending timeout.
     */
    public void clearRequest() {
        activeRequestId = null;
    }
}
