/*
 * Keeps a process-wide list of update listeners. All access is synchronized on the class, and
 * callbacks run on the notifying thread while that lock is held.
 */
package app.epg.cache;

import java.util.ArrayList;

public class UpdateNotifier {
    final static private ArrayList<UpdateListener> listeners = new ArrayList<>();

    public interface UpdateListener {
        void onUpdate();
    }

    static synchronized void notifyListeners() {
        for (UpdateListener listener : listeners)
            listener.onUpdate();
    }

    static public synchronized void addListener(UpdateListener listener) {
        // A listener already present is not added twice.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    static public synchronized void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

}
