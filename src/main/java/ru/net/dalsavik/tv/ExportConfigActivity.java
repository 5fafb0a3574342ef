package ru.net.dalsavik.tv;

import androidx.fragment.app.Fragment;

import ru.bellevio.android.iptv.common.BaseSinglePaneActivity;
import ru.bellevio.android.iptv.common.util.ActivityUtils;

/** The settings' export screen: the file chooser's export fragment. */
public class ExportConfigActivity extends BaseSinglePaneActivity {

    @Override
    protected Fragment createFragment() {
        // The single pane holds whatever fragment ActivityUtils.instance creates.
        return ActivityUtils.instance.createFragment();
    }
}
