/* Stand-in for Google's Cast SDK (not served by any registry here): the cast menu item connects to the receiver, or disconnects. */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        SessionManager manager = CastContext.getSharedInstance(context).getSessionManager();
        // The SDK shows a route chooser, while this stub connects directly.
        item.setOnMenuItemClickListener(clicked -> {
            if (manager.getCurrentCastSession() == null) manager.startSession();
            else manager.endCurrentSession(true);
            return true;
        });
        return item;
    }
}
