/*
 * Asks for storage write permission when a channel icon points to a local file outside the app's
 * channel icon directory, using a five-second Snackbar over the content view. Once permission is
 * held, it runs the icon migration task if settings ask for it. The callback passed in runs on
 * each grant, before the migration check.
 */
package ru.bellevio.android.iptv.common.icons;

import android.app.Activity;
import android.webkit.URLUtil;

import com.google.android.material.snackbar.Snackbar;

import free.load.dimon.tv.R;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.bellevio.android.iptv.common.RequestSource;
import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.util.IconMigrationTask;
import ru.bellevio.android.iptv.common.util.WriteStoragePermission;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;

public class IconStoragePermissionBar extends WriteStoragePermission implements ChannelCursorAdapter.NameListener {

    private final Runnable onGranted;
    /**
     * Process-wide flag: compareAndSet lets the migration check pass at most once, and the flag is
     * set even when settings say no migration is needed, so that is never re-checked in the same
     * process.
     */
    private static final AtomicBoolean requested = new AtomicBoolean();

    public IconStoragePermissionBar(Activity activity, Runnable onGranted) {
        super(activity, RequestSource.Icons);
        this.onGranted = onGranted;
    }

    private void maybeStartCacheTask() {
        if (isGranted() &&
                requested.compareAndSet(false, true)) {
            Activity activity = getActivity();

            if (AppSettings.get(activity).shouldMigrateIcons()) {
                new IconMigrationTask().execute(activity);
            }
        }
    }

    @Override
    protected void onGranted() {
        super.onGranted();

        onGranted.run();
        maybeStartCacheTask();
    }

    @Override
    protected Snackbar createSnackbar() {
        return Snackbar.make(getActivity().getWindow().getDecorView().findViewById(android.R.id.content),
                        R.string.storage_permission_required_to_load_icons,
                        5000);
    }

    @Override
    public void onLocalFileUrl(String iconUrl) {
        if (iconUrl != null && !AppHelper.isInChannelIconsDir(getActivity(), iconUrl) && URLUtil.isFileUrl(iconUrl)) {
            requestPermission();
            maybeStartCacheTask();
        }
    }
}
