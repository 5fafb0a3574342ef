/*
 * Writes per-channel preferences (favorite flag, sort order, logo URI, parental lock), per-URL
 * video settings and category locks through the ContentResolver. Most writes run an update keyed
 * by channel name, URL or both, and insert a row with the same values only when the update matched
 * nothing. Each Async method posts its synchronous counterpart to one shared background
 * HandlerThread, so queued writes run one at a time in posting order. BatchBuilder collects
 * sort-order changes and hands them to applyBatch on that same thread.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.util.AppHelper;

public class ChannelStore {

    /**
     * Static and shared by every instance; its thread is started once when the class loads and is
     * never quit, so all posted writes run serially on it.
     */
    private final static Handler handler;
    static {
        HandlerThread thread = new HandlerThread("DbHelperThread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /**
     * Application context, so this object does not keep the caller's Activity alive.
     */
    private Context context;
    private final ContentResolver resolver;

    public ChannelStore(Context context) {
        this.context = context.getApplicationContext();
        this.resolver = context.getContentResolver();
    }

    /**
     * Sets favorite on the import/export preferences URI, keyed by channelName when it is non-null
     * and otherwise by channelUrl. The key column also goes into values so that an insert creates
     * the row with its key. A sortId of -1 leaves the stored order unchanged on update.
     */
    public static void upsertFavorite(Context context, String channelName, String channelUrl, int favorite, int sortId) {
        Uri uri = ProviderContract.getUris().getChannelPreferencesImportExportUri();
        ContentValues values = new ContentValues();

        String where = "";
        String[] args = new String[0];

        if (channelName != null) {
            values.put("channel_name", channelName);
            where = "channel_name" + "=?";
            args = new String[]{channelName};
        } else if (channelUrl != null) {
            values.put("channel_url", channelUrl);
            where = "channel_url" + "=?";
            args = new String[]{channelUrl};
        }

        values.put("favorite", favorite);

        if (sortId != -1) {
            values.put("sort_id", sortId);
        }

        ContentResolver resolver = context.getContentResolver();
        // update returns the matched row count; only 0 leads to an insert, so an existing matching
        // row is not duplicated.
        if (resolver.update(uri, values, where, args) == 0) {
            resolver.insert(uri, values);
        }
    }

    public void clearLogosAsync() {
        handler.post(this::clearLogos);
    }

    /**
     * Asks the provider for one past the current maximum sort_id, and COALESCE turns the NULL that
     * MAX gives on an empty table into 0. Example: stored sort_ids 0, 3 and 5 give 6. A null or
     * empty cursor also yields 0.
     */
    public int nextSortId() {
        Cursor cursor = resolver.query(ProviderContract.getUris().getChannelPreferencesUri(),
                new String[]{"COALESCE(MAX(" + "sort_id" + ")+1,0)"}, null, null, null);

        int result = 0;

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }

    /**
     * No selection is given, so logo_uri is nulled in every preferences row before AppHelper
     * clears the stored channel icons.
     */
    public void clearLogos() {
        ContentValues values = new ContentValues();
        values.put("logo_uri", (String)null);
        Uri uri = ProviderContract.getUris().getChannelPreferencesUri();
        resolver.update(uri, values, null, null);

        AppHelper.clearChannelIcons(context);
    }

    public void saveFavoriteAsync(String channelName, String channelUrl, boolean favorite) {
        handler.post(() -> saveFavorite(channelName, channelUrl, favorite));
    }

    /**
     * Matches on both name and URL, so the same name with a different URL gets its own row.
     * Marking a favorite appends it to the end of the order through nextSortId(); unmarking leaves
     * sort_id as stored.
     */
    public void saveFavorite(String channelName, String channelUrl, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("channel_name", channelName);
        values.put("channel_url", channelUrl);
        values.put("favorite", favorite);

        if (favorite) {
            values.put("sort_id", nextSortId());
        }

        Uri uri = ProviderContract.getUris().getChannelPreferencesUri();

        if (resolver.update(uri, values, "channel_name" + "=? and " +
                "channel_url" + "=?", new String[]{channelName, channelUrl}) == 0) {
            resolver.insert(uri, values);
        }
    }

    public void saveLogoAsync(String channelName, Uri uri) {
        handler.post(() -> saveLogo(uri, channelName));
    }

    /**
     * The update is keyed only by channel_name; channel_name is added to values after the update
     * fails, so the inserted row carries its key.
     */
    public void saveLogo(Uri uri, String channelName) {
        ContentValues values = new ContentValues();
        values.put("logo_uri", uri.toString());

        Uri dbUri = ProviderContract.getUris().getChannelPreferencesUri();
        if (resolver.update(dbUri, values, "channel_name" + "=?",
                new String[]{channelName}) == 0) {
            values.put("channel_name", channelName);
            resolver.insert(dbUri, values);
        }
    }

    public void saveParentalControlAsync(String channelName, boolean lock) {
        handler.post(() -> saveParentalControl(lock, channelName));
    }

    public void saveParentalControl(boolean lock, String channelName) {
        ContentValues values = new ContentValues();
        values.put("parental_control", lock);

        Uri dbUri = ProviderContract.getUris().getChannelPreferencesUri();
        if (resolver.update(dbUri, values, "channel_name" + "=?",
                new String[]{channelName}) == 0) {
            values.put("channel_name", channelName);
            resolver.insert(dbUri, values);
        }
    }

    /**
     * Inner class, so each builder is bound to the ChannelStore that created it and commits
     * through that store. add() only queues entries; nothing is written until commit().
     */
    public class BatchBuilder {
        private final List operations = new ArrayList();
        private Runnable callback;

        public void add(String channelName, String channelUrl, int sortId) {
            operations.add(new ChannelSortEntry(channelName, channelUrl, sortId));
        }

        /**
         * callback is read when commit() is called, so withCallback must come before it; the
         * callback then runs on the handler thread after the batch.
         */
        public void commit() {
            applyBatchAsync(ChannelStore.this, operations, callback);
        }

        public BatchBuilder withCallback(Runnable callback) {
            this.callback = callback;
            return this;
        }
    }

    static void applyBatchAsync(final ChannelStore channelStore, final List batch,
                                final Runnable callback) {
        handler.post(() -> channelStore.applyBatch(batch, callback));
    }

    @SuppressWarnings("unchecked")
    public void applyBatch(List operations, Runnable callback) {
        Uri uri = ProviderContract.getUris().getChannelPreferencesUri();
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (ChannelSortEntry entry : (List<ChannelSortEntry>) operations) {
            ops.add(ContentProviderOperation.newUpdate(uri)
                .withSelection("channel_name" +
                        "=? and " + "channel_url" + "=?",
                        new String[] {entry.channelName, entry.channelUrl})
                .withValue("sort_id", entry.sortId)
                .build());
        }

        try {
            resolver.applyBatch(IptvProvider.getAuthority(), ops);
        } catch (Exception e) {
            EventTracker.getInstance();
        }

        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Immutable value holding one queued sort change.
     */
    private static class ChannelSortEntry {
        final String channelName;
        final String channelUrl;
        final int sortId;

        ChannelSortEntry(String channelName, String channelUrl, int sortId) {
            this.channelName = channelName;
            this.channelUrl = channelUrl;
            this.sortId = sortId;
        }
    }

    /**
     * ContentValues are built on the caller's thread with the single column/value pair; the upsert
     * by url runs later on the handler thread.
     */
    public void saveIntColumnAsync(final String url, final String column,
                                       final int value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        handler.post(() -> updateByUrl(values, url));
    }

    /**
     * url is put into the passed values only before the insert, so the same ContentValues object
     * carries url afterwards.
     */
    public void updateByUrl(ContentValues values, String url) {
        Uri uri = ProviderContract.getUris().getVideoPreferencesUri();
        if (resolver.update(uri, values, "url" + "=?",
                new String[]{url}) == 0) {
            values.put("url", url);
            resolver.insert(uri, values);
        }
    }

    public void setCategoryLockAsync(final String category, final boolean locked) {
        handler.post(() -> setCategoryLock(locked, category));
    }

    /**
     * Update only: a title with no row in categories creates nothing.
     */
    public void setCategoryLock(boolean locked, String category) {
        ContentValues values = new ContentValues();
        values.put("parental_control", locked);

        resolver.update(ProviderContract.getUris().getCategoriesUri(), values, "title" + "=?",
                new String[]{category});
    }

    public void setCategoryLockByIdAsync(final long categoryId, final boolean locked) {
        handler.post(() -> setCategoryLockById(locked, categoryId));
    }

    /**
     * Same as setCategoryLock but matches the row by _id, converted to a string argument.
     */
    public void setCategoryLockById(boolean locked, long categoryId) {
        ContentValues values = new ContentValues();
        values.put("parental_control", locked);

        resolver.update(ProviderContract.getUris().getCategoriesUri(), values, "_id" + "=?",
                new String[]{String.valueOf(categoryId)});
    }
}
