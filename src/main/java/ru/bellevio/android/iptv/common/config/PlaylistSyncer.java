/*
 * Merges an imported IptvConfig into the app's content provider and preferences. syncPlaylist
 * inserts playlists whose URL isn't stored yet, with their access times shifted by the sync mode.
 * If no last playlist is set it picks one, and it then trims the recent list. Next it saves EPG
 * sources, writes category rows for markers, adds UDP proxies (possibly selecting one), enables
 * the proxy when asked, and upserts favourite flags offset past the current sort ids. It returns
 * true when any playlist, EPG source, marker, accepted proxy or preference entry was processed.
 */
package ru.bellevio.android.iptv.common.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.stream.type.StreamType;
import app.config.IptvConfig;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;
import ru.bellevio.android.iptv.common.util.AppSettings;

/**
 * Imports playlists, EPG sources, channel markers, UDP proxies and favorites from a config.
 */
public class PlaylistSyncer {

    private final Context context;
    /**
     * The recent playlist list is trimmed to this value plus one.
     */
    private final int recentPlaylistsLimit;

    public PlaylistSyncer(Context context, int recentPlaylistsLimit) {
        this.context = context;
        this.recentPlaylistsLimit = recentPlaylistsLimit;
    }

    /**
     * Returns -1 only when the provider gives no cursor.
     */
    private long queryMaxAccessTime() {
        Uri playlistsUri = ProviderContract.getUris().getPlaylistsUri();
        try (Cursor cursor = context.getContentResolver()
                .query(playlistsUri,
                        new String[]{"max(playlist_access_time) as max_access_time"},
                        null, null, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getLong(cursor.getColumnIndex("max_access_time"));
            }
        }
        return -1;
    }

    /**
     * Mode 1 shifts imported access times past all stored ones, mode 2 shifts them before all
     * stored ones, and any other value leaves them as they are.
     */
    public boolean syncPlaylist(IptvConfig config, int syncMode) {
        boolean changed = false;
        if (!config.getPlaylists().isEmpty()) {
            long timeShift = 0;
            switch (syncMode) {
                case 1:
                    long maxAccessTime = queryMaxAccessTime();
                    long minAccessTime = config.getMinAccessTime();
                    long timeDelta = maxAccessTime - minAccessTime;
                    // Example: stored max 500 and config min 200 give a delta of 300 and a shift
                    // of 301, so 200 becomes 501, one above the stored max. A negative delta
                    // already keeps the order, so no shift is applied.
                    timeShift = timeDelta >= 0 ? timeDelta + 1 : 0;
                    break;
                case 2:
                    maxAccessTime = config.getMaxAccessTime();
                    Uri playlistsUri = ProviderContract.getUris().getPlaylistsUri();
                    minAccessTime = -1;
                    try (Cursor cursor = context.getContentResolver()
                            .query(playlistsUri,
                                    new String[]{"min(playlist_access_time) as min_access_time"},
                                    null, null, null)) {
                        if (cursor != null) {
                            cursor.moveToFirst();
                            minAccessTime = cursor.getLong(cursor.getColumnIndex("min_access_time"));
                        }
                    }
                    timeDelta = maxAccessTime - minAccessTime;
                    // Example: config max 800 and stored min 300 give a delta of 500 and a shift
                    // of -501, so 800 becomes 299, one below the stored min.
                    timeShift = timeDelta >= 0 ? -(timeDelta + 1) : 0;
            }

            // A URL that already exists skips the entry, so importing the same config twice
            // doesn't duplicate playlists.
            for (IptvConfig.Playlist2 playlist : config.getPlaylists()) {
                try (Cursor sharedPlaylists = context.getContentResolver()
                    .query(ProviderContract.getUris().getPlaylistsUri(), new String[]{"_id"}, "playlist_url=?",
                            new String[]{playlist.getUrl()}, null)) {
                    if (sharedPlaylists != null && sharedPlaylists.getCount() > 0)
                        continue;
                }
                Uri uri = ProviderContract.getUris().getPlaylistsUri();
                ContentValues values = new ContentValues();
                values.put("name", playlist.getName());
                values.put("playlist_url", playlist.getUrl());
                values.put("playlist_access_time", playlist.getAccessTime() + timeShift);
                // -1 means unspecified and is taken as AUTODETECT. Catchup columns are written
                // only for a code above 0.
                int catchupType = playlist.getCatchupType();
                if (catchupType == -1)
                    catchupType = StreamType.AUTODETECT.getCode();

                if (catchupType > 0) {
                    values.put("catchup_type", catchupType);
                    values.put("catchup_template", playlist.getCatchupTemplate());
                    values.put("catchup_days", playlist.getCatchupDays());
                }

                context.getContentResolver().insert(uri, values);
                changed = true;
            }
            // If no last playlist is set, use the most recently accessed one.
            PlaylistRepository playlistRepository = PlaylistRepository.getInstance(context);
            if (playlistRepository.getLastPlaylistUrl() == null) {
                // The config times are shifted as they were stored before they are compared with
                // the stored maximum.
                long accessTime = queryMaxAccessTime();
                for (IptvConfig.Playlist2 playlist : config.getPlaylists()) {
                    // If the stored maximum belongs to a playlist that was already present, no
                    // config entry matches and the last playlist stays unset.
                    if (playlist.getAccessTime() + timeShift == accessTime) {
                        playlistRepository.setLastPlaylistUrl(playlist.getUrl());
                        break;
                    }
                }
            }
            // Keeps at most recentPlaylistsLimit + 1 entries in the recent playlist list.
            playlistRepository.trimRecentPlaylists(recentPlaylistsLimit + 1);
        }

        for (IptvConfig.EpgSource epgSource : config.getEpgSources()) {
            // PlaylistSource.of splits the URL into the stored form and the form shown to the
            // user.
            PlaylistSource source = PlaylistSource.of(epgSource.getUrl());
            TvgSourceDao.saveSource(context, source.url, source.displayUrl, epgSource.isActive());
            changed = true;
        }

        for (IptvConfig.Marker marker : config.getChannelList()) {
            ContentValues values = new ContentValues();
            values.put("title", (String) null);
            values.put("parental_control", Boolean.FALSE);
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver.update(ProviderContract.getUris().getCategoriesUri(), values, "title=?",
                    new String[]{null}) == 0) {
                contentResolver.insert(ProviderContract.getUris().getCategoriesUri(), values);
            }
            changed = true;
        }

        // Only types 0 and 1 are stored. Any other type adds a warning to the config and is
        // skipped without counting as a change.
        for (IptvConfig.UdpProxy udpProxy : config.getUdpProxies()) {
            int proxyType = udpProxy.getType();
            if (proxyType != 1 && proxyType != 0) {
                config.addWarning("WARNING_NO_UNKNOWN_PROXY_TYPE");
                continue;
            }

            String name = udpProxy.getName();
            String ipAddress = udpProxy.getHost();
            int port = udpProxy.getPort();
            // The new row's id is taken from the URI returned by the insert.
            long lastId = ContentUris.parseId(
                    context.getContentResolver()
                            .insert(ProviderContract.getUris().getUdpProxiesUri(),
                                    createProxyContentValues(name, ipAddress, port, proxyType)));
            // The current selection is read before this proxy's preference changes are applied.
            long currentProxyId = CommonUtils.getProxyId(context);
            String currentProxy = AppSettings.get(context).getProxyAddress();
            int currentPort = AppSettings.get(context).getProxyPort();

            // Select the proxy if none is selected yet, or re-link the currently selected one
            if (currentProxyId == 0 && udpProxy.isActive())
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("proxy_id", lastId)
                        .putString("proxy_ip_address", udpProxy.getHost())
                        .putInt("proxy_port", udpProxy.getPort())
                        .putInt("proxy_type", udpProxy.getType())
                        .apply();
            else if (udpProxy.getHost().equals(currentProxy) && udpProxy.getPort() == currentPort)
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putLong("proxy_id", lastId)
                        .apply();
            changed = true;
        }

        // The proxy is only ever switched on here, never off.
        if (config.isProxyActive()) {
            AppSettings.get(context).setProxyEnabled(true);
        }

        // Imported sort ids are offset by ChannelStore's next sort id; for example, a next id of
        // 40 and a sortId of 2 give 42.
        int startSortId = new ChannelStore(context).nextSortId();
        for (IptvConfig.Preference2 preference : config.getPreferences()) {
            ChannelStore.upsertFavorite(
                context,
                preference.channelName,
                preference.channelUrl,
                preference.favorite,
                startSortId + preference.sortId
            );
            changed = true;
        }
        return changed;
    }

    private ContentValues createProxyContentValues(String name, String ipAddress, int port, int proxyType) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", ipAddress);
        values.put("port", port);
        values.put("type", proxyType);
        return values;
    }
}
