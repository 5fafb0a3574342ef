/*
 * Single-pane screen that shows a channel's program schedule, started through launch with the tvg
 * id, playlist id and channel id packed as intent extras. The base class hosts the
 * ScheduleFragment from createFragment and applies the theme through applyTheme.
 */
package ru.net.dalsavik.tv;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;
import ru.bellevio.android.iptv.common.tvg.ScheduleFragment;
import ru.bellevio.android.iptv.common.util.Themes;

public class ScheduleActivity extends BaseSinglePaneActivity {

    /**
     * The channel id is stored under "_id".
     */
    public static void launch(Context context, String tvgId, long playlistId, long channelId) {
        Intent launcher = new Intent(context, ScheduleActivity.class);
        // The tvg id travels in the standard title extra, not under a key of its own.
        launcher.putExtra(Intent.EXTRA_TITLE, tvgId);
        launcher.putExtra("playlist_id", playlistId);
        launcher.putExtra("_id", channelId);
        context.startActivity(launcher);
    }

    @Override
    protected Fragment createFragment() {
        // A new fragment is made on each call; any arguments come from the activity's intent
        // extras set in launch.
        return new ScheduleFragment();
    }

    @Override
    public void applyTheme() {
        // Uses the shared theme helper, so this screen follows the app-wide theme setting.
        Themes.applyTheme(this);
    }

}
