/*
 * Public entry for update checks. It starts UpdateService once the check interval has passed, and
 * it keeps a static registry of UpdateListener objects that are told when a package is ready.
 */
package ru.bellevio.android.iptv.common.updates;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public final class UpdateManager {

    private static final String LOG_TAG = UpdateManager.class.getSimpleName();

    public static final int DEFAULT_VERSION = 0;

    private static List listeners = new ArrayList();

    private UpdateManager() {
    }

    public static void checkForUpdates(Context context) {
        if (UpdateConfig.getInstance(context).isCheckDue()) {
            Intent intent = new Intent(context, UpdateService.class);

            try {
                context.startService(intent);
            } catch (IllegalStateException ex) {
                // Platforms that forbid starting services from the background throw here. The
                // check time is not stamped, so a later call tries again.
                Log.w(LOG_TAG, "Call from background process");
            }
        }
    }

    static synchronized void notifyListeners(File path) {
        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without disturbing the loop.
        Iterator iterator = new ArrayList(listeners).iterator();

        while(iterator.hasNext()) {
            UpdateListener listener = (UpdateListener)iterator.next();
            listener.onUpdateReady(path);
        }

    }

    public static synchronized void addListener(UpdateListener listener) {
        // Duplicates, judged by equals, are ignored, so each listener is told once per package.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

    }

    public static synchronized void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }
}
