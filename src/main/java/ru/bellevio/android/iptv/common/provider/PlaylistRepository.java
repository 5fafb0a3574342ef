/*
 * Keeps the playlists table and the last-used playlist URL preference in step. saveRecentPlaylist
 * and saveRecentPlaylistAsync write the URL to AppSettings on the calling thread, then upsert the
 * playlist row on a new thread. The async form also resolves the row id into the Playlist.Builder
 * and hands the built Playlist, or null, to a consumer. Each upsert ends by trimming the table
 * through trimRecentPlaylists, and one lazily created instance holds the application context and
 * resolver.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.MainThread;
import androidx.core.util.Consumer;

import app.selection.SelectionBuilder;
import app.stream.type.StreamUrl;
import app.util.StringUtils;

import java.util.List;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class PlaylistRepository {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static PlaylistRepository instance;

    private final String className = PlaylistRepository.class.getSimpleName();

    private final Uri playlistsUri;
    private final ContentResolver resolver;
    private Context context;

    private PlaylistRepository(Context context) {
        this.context = context;

        playlistsUri = ProviderContract.getUris().getPlaylistsUri();
        resolver = context.getContentResolver();
    }

    public static PlaylistRepository getInstance(Context context) {
        if (instance == null) {
            // Only the application context is stored, so the singleton does not hold the caller's
            // Activity.
            instance = new PlaylistRepository(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * @param recentPlaylistsCount removes all but recentPlaylistsCount records from playlists
     *                             table; recentPlaylistsCount == -1 means don't delete anything
     * @return ID of the added playlist, null if it wasn't added
     */
    private Long savePlaylist(final Playlist playlist, final int recentPlaylistsCount) {
        try {
            // The row key is playlist.getName(), stored as playlist_url; getEpgUrl() is stored as
            // name only when non-empty.
            String url = playlist.getName();

            String name = playlist.getEpgUrl();

            ContentValues values = new ContentValues();
            values.put("playlist_url", url);
            if (!StringUtils.isEmpty(name))
                values.put("name", name);

            StreamUrl epgSource = playlist.getEpgSource();
            Integer catchupDays = 0;

            // With an epg source, the catchup type code, template and days come from it. Without
            // one, type and template are written as NULL so values from an earlier save are
            // overwritten.
            if (epgSource != null) {
                values.put("catchup_type", epgSource.getType().getCode());
                values.put("catchup_template", epgSource.getUrl());

                // Catchup days come from the source and stay 0 when there is no source.
                catchupDays = epgSource.getDays();
            } else {
                values.put("catchup_type", (Integer) null);
                values.put("catchup_template", (String) null);
            }

            values.put("catchup_days", catchupDays);
            values.put("playlist_access_time", System.currentTimeMillis());

            // An id is returned only after an insert, parsed from the last path segment of the
            // returned URI. An update of an existing row, a null insert URI or an unparsable
            // segment all lead to null.
            if (resolver.update(playlistsUri, values, "playlist_url" + "=?",
                    new String[]{playlist.getName()}) == 0) {
                Uri insertUri = resolver.insert(playlistsUri, values);
                if (insertUri != null) {
                    List<String> segments = insertUri.getPathSegments();
                    String id = segments.get(segments.size() - 1);
                    try {
                        return Long.parseLong(id);
                    } catch (Exception e) {
                        // not parsed
                    }
                }
            }
        } catch (RuntimeException e) {
            EventTracker.getInstance().trackError(e);
        } finally {
            // Trimming runs in finally, so it happens after an insert, an update or a caught error
            // alike.
            trimRecentPlaylists(recentPlaylistsCount);
        }

        return null;
    }

    public String getLastPlaylistUrl() {
        return AppSettings.getInstance(context).getPlaylistUrl();
    }

    public void saveRecentPlaylist(final Playlist aPlaylist, final int recentPlaylistsCount) {
        if (aPlaylist != null && aPlaylist.getName() != null) {

            // Save URL in shared preferences
            setLastPlaylistUrl(aPlaylist.getName());

            new Thread("saveRecentPlaylist") {
                @Override
                public void run() {
                    savePlaylist(aPlaylist, recentPlaylistsCount);
                }
            }.start();
        } else {
            setLastPlaylistUrl(null);
        }
    }

    /**
     * When savePlaylist returns null, as it does after updating an existing row, the id is looked
     * up by playlist_url instead. If no row is found, the builder's id is left unchanged.
     */
    static void assignPlaylistId(PlaylistRepository repository, Playlist.Builder builder, int recentPlaylistsCount) {
        Long id = repository.savePlaylist(builder.build(), recentPlaylistsCount);

        if (id != null) {
            builder.setId(id);
        } else {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            selectionBuilder.whereEquals("playlist_url" + "=?", builder.getName());

            Cursor cursor = repository.resolver.query(repository.playlistsUri, new String[]{"_id"},
                    selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    builder.setId(cursor.getLong(0));
                }
                cursor.close();
            }
        }
    }

    /**
     * Only the preference write happens on the main thread; the database work and the consumer
     * call run on the new thread, so consumer is called off the main thread. A null name calls
     * consumer with null right away, on the caller's thread.
     */
    @MainThread
    public void saveRecentPlaylistAsync(Playlist.Builder builder, int recentPlaylistsCount, Consumer<Playlist> consumer) {
        String name = builder.getName();
        if (name != null) {
            // Save URL in shared preferences
            AppSettings.getInstance(context).setPlaylistUrl(name);

            new Thread("saveRecentPlaylist") {
                @Override
                public void run() {
                    try {
                        assignPlaylistId(PlaylistRepository.this, builder, recentPlaylistsCount);
                        consumer.accept(builder.build());
                    } catch (Exception e) {
                        EventTracker.getInstance().trackError(e);
                        consumer.accept(null);
                    }
                }
            }.start();
        } else {
            setLastPlaylistUrl(null);
            consumer.accept(null);
        }
    }

    public void setLastPlaylistUrl(String url) {
        AppSettings.getInstance(context).setPlaylistUrl(url);
    }

    /**
     * A count of -1 disables trimming. A positive count keeps that many rows with the newest
     * playlist_access_time and deletes the rest, since LIMIT -1 OFFSET n selects every row after
     * the first n; for example, a count of 5 with 8 playlists deletes the 3 oldest. Zero and other
     * negative counts take the null-selection branch.
     */
    public void trimRecentPlaylists(int recentPlaylistsCount) {
        if (recentPlaylistsCount == -1) return;

        try {
            String where;

            if (recentPlaylistsCount > 0) {
                where = "_id" + " IN " +
                        "(SELECT " + "_id" + " FROM playlists ORDER BY " +
                        "playlist_access_time" + " DESC LIMIT -1 OFFSET "
                        + String.valueOf(recentPlaylistsCount) + ")";
            } else {
                // no positive limit: all playlists are deleted
                where = null;
            }

            resolver.delete(playlistsUri, where, null);
        } catch (RuntimeException e) {
            EventTracker.getInstance();
        }

    }
}
