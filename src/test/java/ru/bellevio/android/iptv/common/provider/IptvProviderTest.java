/*
 * Checks the channel query of the content provider against rows written the way the app writes
 * them. The playlist row goes in through the resolver, while channels, a category and the links
 * between them go straight into the provider's SQLite database, reached through a local
 * ContentProviderClient. A favourite goes in through the channel preferences URI. The test then
 * reads back the joined channel rows, a selection that names the favourite column twice, and the
 * category's channel count.
 */
package ru.bellevio.android.iptv.common.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import free.load.dimon.tv.AppHost;

/**
 * The playlist database as the app writes and reads it: playlist rows through the resolver,
 * channels and categories through the provider's own database as the playlist writer does, and
 * the channel list joined with categories and favourites.
 */
@RunWith(RobolectricTestRunner.class)
public class IptvProviderTest {
    private final Context context = AppHost.start();
    private final ContentResolver resolver = context.getContentResolver();

    private long channel(SQLiteDatabase db, long playlistId, int number, String name, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("playlist_id", playlistId);
        values.put("url", "http://tv.example/" + number);
        values.put("number", number);
        values.put("name", name);
        values.put("tvg_shift", 0);
        long id = db.insertOrThrow("channels", null, values);
        values = new ContentValues();
        values.put("channel_id", id);
        values.put("category_id", categoryId);
        db.insertOrThrow("channel_categories", null, values);
        return id;
    }

    @Test
    public void channelsComeWithTheirCategoryAndFavourite() throws Exception {
        ContentValues playlist = new ContentValues();
        playlist.put("playlist_url", "http://tv.example/p.m3u");
        playlist.put("playlist_access_time", 1L);
        // parseId takes the new row's id from the last path segment of the URI the insert returns.
        long playlistId = ContentUris.parseId(resolver.insert(ProviderContract.getUris().getPlaylistsUri(), playlist));

        // Try-with-resources releases the client once the direct writes are done.
        try (ContentProviderClient client = resolver.acquireContentProviderClient(ProviderContract.getUris().getChannelsUri())) {
            SQLiteDatabase db = ((IptvProvider) client.getLocalContentProvider()).getWritableDatabase();
            ContentValues category = new ContentValues();
            category.put("title", "News");
            long news = db.insertOrThrow("categories", null, category);
            channel(db, playlistId, 1, "One", news);
            channel(db, playlistId, 2, "Two", news);
        }
        ContentValues favourite = new ContentValues();
        // The name is stored as "two" while the channel is "Two"; the expected rows below mark
        // Two, so the match is expected to ignore case.
        favourite.put("channel_name", "two");
        favourite.put("favorite", true);
        resolver.insert(ProviderContract.getUris().getChannelPreferencesUri(), favourite);

        List<String> rows = new ArrayList<>();
        try (Cursor c = resolver.query(ProviderContract.getUris().getChannelsUri(),
                new String[]{"number", "name", "category", "favorite"}, "playlist_id=?",
                new String[]{String.valueOf(playlistId)}, "number")) {
            while (c.moveToNext()) {
                rows.add(c.getInt(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
            }
        }
        // Each row reads as number, name, category and favourite, ordered by number; only Two
        // carries the favourite.
        assertEquals(List.of("1 One News 0", "2 Two News 1"), rows);

        // A column named twice in a selection is qualified in both places.
        try (Cursor c = resolver.query(ProviderContract.getUris().getChannelsUri(), new String[]{"name"},
                "playlist_id=? AND (favorite=1 OR favorite IS NULL)", new String[]{String.valueOf(playlistId)}, "number")) {
            // Both channels must come back: Two through favorite=1, and One through the other
            // branch of the OR.
            assertEquals(2, c.getCount());
        }

        try (Cursor c = resolver.query(ProviderContract.getUris().getCategoriesUri(),
                new String[]{"title", "channels_count"}, null, null, null)) {
            c.moveToFirst();
            // The single category must count both linked channels.
            assertEquals("News 2", c.getString(0) + " " + c.getInt(1));
        }
    }
}
