/*
 * Reads and writes EPG source rows through the content provider and pushes the enabled source URLs
 * to EpgCache. Queries return enabled rows of type 2, plus rows tied to the given playlist when
 * one is named. saveSource stores a type 2 row by URL, updating before it inserts, and refreshUrls
 * turns the query result into an ordered list without duplicates for the cache.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.epg.cache.EpgCache;
import app.selection.SelectionBuilder;
import ru.bellevio.android.iptv.common.provider.ProviderContract;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class TvgSourceDao {

    public static Cursor queryTvgSources(Context context, long playlistId, String[] projection) {
        SelectionBuilder selection = new SelectionBuilder();
        selection.appendClause("enabled=1");

        // -1 means no playlist, so only type 2 rows match; results are ordered by type, then _id.
        if (playlistId != -1) {
            selection.whereIn("(type=? OR playlist_id=?)",
                    new String[]{String.valueOf(2),
                    String.valueOf(playlistId)});
        } else {
            selection.whereIn("type=?", new String[]{String.valueOf(2)});
        }

        return context.getContentResolver().query(ProviderContract.getUris().getTvgSourcesUri(), projection, selection.getSelection(), selection.getSelectionArgs(), "type, _id");
    }

    public static void saveSource(Context context, @NonNull String url, @Nullable String name, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("source", name);
        values.put("type", 2);
        values.put("enabled", enabled);
        // playlist_id is cleared, so the saved row is found by its type rather than through a
        // playlist.
        values.put("playlist_id", (Long) null);
        ContentResolver contentResolver = context.getContentResolver();

        // Updates every row with this URL; only when none matched is a new row inserted.
        if (contentResolver.update(ProviderContract.getUris().getTvgSourcesUri(), values,
                "url=?",
                new String[]{url}) == 0) {
            contentResolver.insert(ProviderContract.getUris().getTvgSourcesUri(), values);
        }
    }

    public static void refreshUrls(Context context, long playlistId) {
        // Stays empty when the query returns null or no rows, so the cache then receives an empty
        // list.
        var urls = new String[0];

        var epgCache = EpgCache.getInstance(context);
        Cursor cursor = queryTvgSources(context, playlistId, new String[] {"url"});

        try {
            if (cursor != null && cursor.getCount() != 0) {
                urls = new String[cursor.getCount()];

                int urlIndex = cursor.getColumnIndex("url");

                for (int i = 0; i < urls.length; ++i) {
                    // The loop is bounded by the row count; a row that cannot be reached leaves a
                    // null entry.
                    if (cursor.moveToNext()) {
                        urls[i] = cursor.getString(urlIndex);
                    }
                }

                // LinkedHashSet keeps the first occurrence in query order: [a, b, a] becomes [a,
                // b].
                var uniqueUrls = new LinkedHashSet<String>(Arrays.asList(urls));
                urls = uniqueUrls.toArray(new String[uniqueUrls.size()]);
            }
        } finally {
            // The cursor is closed even when reading throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        // Called in all cases, so the cache's URLs are replaced even by an empty list.
        epgCache.setSourceUrls(urls);
    }
}
