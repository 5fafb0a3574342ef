package ru.bellevio.android.iptv.common;

import android.os.Bundle;

import ru.bellevio.android.iptv.common.util.Themes;

/**
 * A settings screen in the app's theme; the subclass adds its preferences.
 */
public abstract class IptvPreferenceActivity extends AppCompatPreferenceActivity {

    protected abstract void onCreatePreferences(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Themes.applyTheme(this);
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState);
    }
}
