/*
 * Video player settings screen that builds the library's preference screen and then takes out the
 * user-agent entry, so users of this app cannot change it.
 */
package ru.net.dalsavik.tv;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import free.load.dimon.tv.R;

import np.NPSecureUtils;

import ru.bellevio.android.iptv.common.player.VideoPlayerPreferenceActivity;

public class DalsavikVideoPlayerPreferenceActivity extends VideoPlayerPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		NPSecureUtils.s(this);
        super.onCreate(savedInstanceState);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // The entry is looked up by its key string resource, after super.onCreate has built the
        // screen.
        Preference userAgentPreference = preferenceScreen.findPreference(this.getString(R.string.key_user_agent));
        // The entry may not exist on this screen; without the check, removePreference would be
        // handed null.
        if (userAgentPreference != null) {
            preferenceScreen.removePreference(userAgentPreference);
        }
    }
}
