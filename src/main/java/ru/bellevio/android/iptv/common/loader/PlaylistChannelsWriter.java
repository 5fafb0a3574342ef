/*
 * Writes a parsed playlist into the app's content provider as a ChannelBatcher listener. onStart
 * acquires the provider client, opens its writable database and gets an import playlist id from
 * resetImportPlaylist. Each onChannels batch then inserts channel rows under that id in one
 * transaction, together with their categories and channel-category links. onPlaylist swaps those
 * channels into the real playlist, syncs its TVG source urls and stamps update_time. release
 * deletes the import playlist row and frees the client. The channel count kept across batches
 * decides whether the result is empty.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import app.selection.SelectionBuilder;
import app.loader.ChannelBatcher;
import app.loader.ChannelItem;
import app.loader.Grouped;
import app.stream.type.StreamUrl;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.provider.IptvProvider;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.CollationUtils;

class PlaylistChannelsWriter implements ChannelBatcher.ResultListener {

    private final Context context;
    private final Playlist playlist;
    /**
     * The provider's writable database, set in onStart; onChannels and onPlaylist use it directly,
     * so onStart must run first.
     */
    private SQLiteDatabase database;
    private ContentProviderClient providerClient;
    private final Uri channelsUri = ProviderContract.getUris().getChannelsUri();
    /**
     * Running total of channels committed across all onChannels batches.
     */
    private int channelCount;
    /**
     * Id of the temporary import playlist from resetImportPlaylist. New channels are written under
     * it until deleteChannels reassigns them to the real playlist.
     */
    private long playlistId;

    public PlaylistChannelsWriter(final Context context, final Playlist playlist) {
        this.context = context;
        this.playlist = playlist;
    }

    /**
     * Reads the numbered fields "category0", "category1" and so on until the first missing index,
     * and removes each one so the rest of the values can be inserted as a channels row. Each name
     * is looked up by title and reused, or inserted with parental control off. Ids come back in
     * field order. For example, News and Sport with only News stored reuses News's id and inserts
     * Sport.
     */
    private List insertCategories(SQLiteDatabase db, ContentValues values) {
        final List groupIds = new ArrayList<>();

        for (int i = 0; ; ++i) {
            final String field = "category" + i;
            final String name = values.getAsString(field);
            if (name == null) break;

            values.remove(field);

            final Uri categoriesUri = ProviderContract.getUris().getCategoriesUri();
            Cursor categoryCursor = db.query(
                    "categories",
                    new String[]{BaseColumns._ID},
                    "title=?",
                    new String[]{name},
                    null, null, null);

            try {
                if (categoryCursor != null && categoryCursor.getCount() > 0) {
                    categoryCursor.moveToFirst();
                    groupIds.add(categoryCursor.getLong(categoryCursor.getColumnIndex(BaseColumns._ID)));
                } else {
                    final ContentValues categoryValues = new ContentValues();
                    categoryValues.put("title", name);
                    categoryValues.put("parental_control", 0);

                    final long id = db.insertOrThrow(
                            "categories",
                            null, categoryValues);
                    // insertOrThrow already throws on failure; this check also rejects a
                    // non-positive row id.
                    if (id <= 0) {
                        throw new SQLException("Failed to insert row into " + categoriesUri);
                    }
                    groupIds.add(id);
                }
            } finally {
                if (categoryCursor != null) categoryCursor.close();
            }
        }
        return groupIds;
    }

    /**
     * Adds one channel_categories row per category id; a failed insert throws, which rolls back
     * the caller's whole batch transaction.
     */
    private void insertChannelCategories(final SQLiteDatabase db,
                                         final List groupIds,
                                         final long channelId) {
        for (Object groupId : groupIds) {
            final ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("category_id", (Long) groupId);
            final long id = db.insertOrThrow(
                    "channel_categories",
                    null, values);
            if (id <= 0) {
                throw new SQLException("Failed to insert row into "
                        + "channel_categories" + " values: " + values);
            }
        }
    }

    /**
     * Makes the playlist's type-1 TVG source rows match a url list built here: the group urls from
     * the parsed playlist, followed by the playlist's own urls. Only when both are empty and the
     * playlist name is an M3U-plus url is get.php swapped for xmltv.php and used as the single
     * source.
     */
    private void syncUrls(Grouped grouped) {
        String[] serverUrls = playlist.getUrls();
        String[] groupUrls = grouped.getGroups();

        if (serverUrls == null) serverUrls = StringUtils.EMPTY_STRING_ARRAY;
        String[] urls = groupUrls;

        if (serverUrls.length != 0) {
            if (groupUrls.length == 0) {
                urls = serverUrls;
            } else {
                urls = new String[groupUrls.length + serverUrls.length];
                System.arraycopy(groupUrls, 0, urls, 0, groupUrls.length);
                System.arraycopy(serverUrls, 0, urls, groupUrls.length, serverUrls.length);
            }
        }

        if (urls.length == 0) {
            // try the xmltv.php url only if there are no other urls
            String playlistUrl = playlist.getName();

            if (CommonUtils.isM3uPlusUrl(playlistUrl))
            {
                String xmlUrl = playlistUrl.replace("get.php", "xmltv.php");
                Uri uri = Uri.parse(xmlUrl);
                if (uri.getPath() != null) urls = new String[] {xmlUrl};
            }
        }

        // This local shadows the field: it holds the real playlist's id, not the import one.
        long playlistId = playlist.getId();
        SelectionBuilder selection = new SelectionBuilder();
        selection.whereEquals("type=?",
                String.valueOf(1));
        selection.whereEquals("playlist_id=?",
                String.valueOf(playlistId));

        String[] tvgUrls;
        Cursor tvgCursor = null;

        try {
            tvgCursor = context.getContentResolver().query(
                    ProviderContract.getUris().getTvgSourcesUri(),
                    new String[] { "url" },
                    selection.getSelection(),
                    selection.getSelectionArgs(),
                    null);

            if (tvgCursor == null || tvgCursor.getCount() == 0) {
                tvgUrls = StringUtils.EMPTY_STRING_ARRAY;
            } else {
                ArrayList<String> dbTvgUrls = new ArrayList<>(tvgCursor.getCount());
                final int urlIdx = tvgCursor.getColumnIndex("url");
                while (tvgCursor.moveToNext())
                    dbTvgUrls.add(tvgCursor.getString(urlIdx));
                tvgUrls = dbTvgUrls.toArray(new String[dbTvgUrls.size()]);
            }
        } finally {
            if (tvgCursor != null) {
                tvgCursor.close();
            }
        }

        // Arrays.equals also compares order, so the same urls in another order still trigger a
        // rewrite. An equal list leaves the stored rows untouched.
        if (!Arrays.equals(tvgUrls, urls)) {
            final ContentResolver contentResolver = context.getContentResolver();

            SelectionBuilder cancelSelection = new SelectionBuilder();
            cancelSelection.appendClause("type=1");
            cancelSelection.whereEquals("playlist_id=?",
                    String.valueOf(playlistId));
            // Replaces rather than merges: every type-1 source of the playlist is deleted, then
            // the full new list is bulk-inserted.
            contentResolver.delete(
                    ProviderContract.getUris().getTvgSourcesUri(),
                    cancelSelection.getSelection(),
                    cancelSelection.getSelectionArgs());

            final ContentValues[] valuesArray = new ContentValues[urls.length];

            for (int i = 0; i < urls.length; ++i) {
                final ContentValues tvgValues = new ContentValues();
                tvgValues.put("url", urls[i]);
                tvgValues.put("type", 1);
                tvgValues.put("enabled", true);
                tvgValues.put("playlist_id", playlistId);
                valuesArray[i] = tvgValues;
            }

            contentResolver.bulkInsert(ProviderContract.getUris().getTvgSourcesUri(), valuesArray);
        }
    }

    /**
     * Swaps the imported channels into the real playlist. It deletes the channels already under
     * the playlist's id, then moves rows from the import id (the field) to that id, then deletes
     * the import playlist row. Deleting after the update would also remove the newly imported
     * channels.
     */
    private void deleteChannels() {
        final Uri channelsUri = ProviderContract.getUris().getChannelsUri();
        final ContentResolver contentResolver = context.getContentResolver();

        contentResolver.delete(
                channelsUri,
                "playlist_id=?",
                new String[]{String.valueOf(playlist.getId())});

        final ContentValues values = new ContentValues();
        values.put("playlist_id", playlist.getId());
        contentResolver.update(
                channelsUri,
                values,
                "playlist_id=?",
                new String[]{String.valueOf(playlistId)}
        );

        contentResolver.delete(ProviderContract.getUris().getPlaylistUri(playlistId), null, null);
    }

    @Override
    public void onPlaylist(Grouped grouped) {
        // The swap, the url sync and the update time run inside a transaction on the provider's
        // database, which is marked successful only if none of them throws.
        database.beginTransaction();
        try {
            deleteChannels();
            syncUrls(grouped);

            final long now = System.currentTimeMillis();
            final Uri playlistsUri = ProviderContract.getUris().getPlaylistUri(playlist.getId());
            final ContentValues values = new ContentValues();
            values.put("update_time", now);
            context.getContentResolver().update(playlistsUri, values, null, null);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        // Observers are notified only after the transaction has ended without an exception.
        final ContentResolver contentResolver = context.getContentResolver();
        contentResolver.notifyChange(ProviderContract.getUris().getCategoriesUri(), null);
        contentResolver.notifyChange(channelsUri, null);
    }

    @Override
    public void onStart() {
        // getLocalContentProvider returns the provider object only when it runs in this process,
        // and the cast relies on that.
        providerClient = context.getContentResolver()
                .acquireContentProviderClient(IptvProvider.getAuthority());

        IptvProvider provider = ((IptvProvider) providerClient.getLocalContentProvider());

        database = provider.getWritableDatabase();
        playlistId = provider.resetImportPlaylist();
    }

    @Override
    public void onChannels(List channels) {
        // All rows are built before the transaction starts; each channel's groups become numbered
        // category fields that insertCategories later strips out.
        final int count = channels.size();
        final ContentValues[] valuesArray = new ContentValues[count];

        for (int i = 0; i < count; ++i) {
            final ChannelItem channelItem = (ChannelItem) channels.get(i);
            final ContentValues values = new ContentValues();
            values.put("playlist_id", playlistId);
            values.put("url", channelItem.getUri());
            values.put("number", channelItem.getPosition());
            values.put("name", channelItem.getName());

            String[] groups = channelItem.getGroups();

            for (int j = 0; j < groups.length; ++j) {
                final String category = "category" + j;
                values.put(category, groups[j]);
            }

            values.put("logo", channelItem.getIcon());
            values.put("tvg_id", channelItem.getTvgId());
            values.put("tvg_name", channelItem.getTvgName());
            values.put("tvg_shift", channelItem.getTimeOffset());
            values.put("normalized_name", CollationUtils.toSortKey(channelItem.getName()));
            values.put("http_user_agent", channelItem.getTitle());

            final StreamUrl catchupSource = channelItem.getCatchup();
            // Catchup columns are set only when the channel has a catchup source; otherwise they
            // are left out of the row.
            if (catchupSource != null) {
                values.put("catchup_type",
                        catchupSource.getType().getCode());
                values.put("catchup_template",
                        catchupSource.getUrl());
                values.put("catchup_days",
                        catchupSource.getDays());
            }

            valuesArray[i] = values;
        }

        final int epgCount = channelCount;
        final SQLiteDatabase dB = database;

        // One transaction per batch: any failed insert throws before setTransactionSuccessful, so
        // the whole batch, including categories it created, is rolled back.
        dB.beginTransaction();
        try {
            for (int i = 0; i < count; ++i) {
                final ContentValues values = valuesArray[i];
                final List groupIds = insertCategories(dB, values);
                final long id = dB.insertOrThrow("channels",
                        null, values);
                if (id <= 0) {
                    throw new SQLException("Failed to insert row into " + channelsUri);
                }
                insertChannelCategories(dB, groupIds, id);
            }
            dB.setTransactionSuccessful();
        } finally {
            dB.endTransaction();
        }

        // Runs only after the batch commits, because an exception skips it. For example, a count
        // of 50 followed by a batch of 20 gives 70.
        channelCount = epgCount + count;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public PlaylistLoader.LoadResult getResult() {
        // The result is marked empty when no channel was committed; the third flag is always false
        // here.
        return new PlaylistLoader.LoadResult(playlist.getId(), channelCount == 0, false);
    }

    public void release() {
        // Does nothing if onStart never acquired a client; otherwise it deletes the import
        // playlist row, then releases the client.
        if (providerClient == null)
            return;

        context.getContentResolver().delete(
                ProviderContract.getUris().getPlaylistUri(playlistId), null, null);
        providerClient.release();
    }

    /**
     * Releases the client but leaves the import playlist row in place.
     */
    public void releaseProvider() {
        providerClient.release();
    }
}
