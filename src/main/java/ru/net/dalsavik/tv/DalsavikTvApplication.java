/*
 * Application class that tells the shared IPTV framework which screens and settings resources this
 * app uses. Category, channels and video screens map to CategoryActivity, ChannelsActivity and the
 * library's VideoActivity, and proxy settings open SettingsActivity. The recent-playlist limit of
 * 1 is read by ChannelsActivity, which adds one before saving its built-in playlist.
 */
package ru.net.dalsavik.tv;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.player.VideoActivity;

public class DalsavikTvApplication extends IptvApplication {

    @Override
    public int getThemeResId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getCategoryActivityClass() {
        return CategoryActivity.class;
    }

    @Override
    public Class getChannelsActivityClass() {
        return ChannelsActivity.class;
    }

    @Override
    public Class getPlaylistActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Class getTvActivityClass() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getRecentPlaylistsLimit() {
        // ChannelsActivity passes this plus one, so 2, as the recent-playlist limit.
        return 1;
    }

    @Override
    public Class getVideoActivityClass() {
        // Playback uses the library's own video screen instead of a class from this app.
        return VideoActivity.class;
    }

    @Override
    public int getParentalControlSettingsRes() {
        return R.xml.parental_control_settings;
    }

    @Override
    public int getAccessControlPreferencesResource() {
        return R.xml.access_control_settings;
    }

    @Override
    public Class getProxySettingsActivityClass() {
        // Proxy settings share the general SettingsActivity screen.
        return SettingsActivity.class;
    }

}
