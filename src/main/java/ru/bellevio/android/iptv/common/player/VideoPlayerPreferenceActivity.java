package ru.bellevio.android.iptv.common.player;

import android.os.Bundle;

import free.load.dimon.tv.R;
import ru.bellevio.android.iptv.common.AppCompatPreferenceActivity;

/**
 * The player's settings: decoder, aspect ratio, network caching, user agent, gestures and
 * reconnection.
 */
public class VideoPlayerPreferenceActivity extends AppCompatPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.video_player_settings_title);
        // The whole screen comes from the video_player_settings resource; no preference is added
        // in code.
        addPreferencesFromResource(R.xml.video_player_settings);
    }
}
