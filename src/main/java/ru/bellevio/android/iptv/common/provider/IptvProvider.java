/*
 * A ContentProvider over the IPTV SQLite database. A UriMatcher turns each content URI into an
 * integer code, and query, insert, update and delete each switch on that code to pick a table, a
 * join, a raw query or an in-memory cursor. attachInfo stores the authority in a static field and
 * builds ProviderContract's URIs before onCreate registers URI patterns with that authority.
 * Channel queries join channels with favorites, categories, per-name preferences and video
 * preferences, and rewrite bare column names in caller clauses through resolveColumnAliases.
 * Writes notify the changed URI, and preference writes also notify the channels URI so joined
 * channel lists reload.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.CommonUtils;

public class IptvProvider extends ContentProvider {

    /**
     * These are the characters allowed just before and just after a column name for
     * resolveColumnAliases to treat it as a whole name. For example, "favorite=1" matches because
     * of '=', but "is_favorite" and "channels.favorite" do not, because '_' and '.' are not prefix
     * delimiters.
     */
    private static final Set<Character> prefixDelimiters = new HashSet<>(Arrays.asList(' ', '('));
    private static final Set<Character> suffixDelimiters = new HashSet<>(Arrays.asList(' ', ')', '=', ','));
    /**
     * Maps public channel column names to qualified expressions over the channel join in query.
     * LinkedHashMap keeps insertion order, which SQLiteQueryBuilder follows when the caller passes
     * a null projection and it selects every mapped expression.
     */
    private static final Map channelProjectionMap;

    static {
        Map projectionMap = new LinkedHashMap();
        projectionMap.put("_id", "channels._id");
        projectionMap.put("playlist_id", "channels.playlist_id");
        projectionMap.put("url", "channels.url");
        projectionMap.put("number", "channels.number");
        projectionMap.put("name", "channels.name");
        // A logo_uri stored in the per-name channel preferences overrides the playlist logo, and
        // channels.logo is used when that is NULL.
        projectionMap.put("logo", "IFNULL (channel_preferences_other.logo_uri,channels.logo) AS logo");
        projectionMap.put("tvg_id", "channels.tvg_id");
        projectionMap.put("tvg_name", "channels.tvg_name");
        projectionMap.put("tvg_shift", "channels.tvg_shift");
        projectionMap.put("http_user_agent", "channels.http_user_agent");
        projectionMap.put("favorite", "channel_preferences_favorites.favorite");
        projectionMap.put("parental_control", "channel_preferences_other.parental_control");
        projectionMap.put("sort_id", "channel_preferences_favorites.sort_id");
        projectionMap.put("codec", "video_preferences.codec");
        projectionMap.put("chromecast_codec", "video_preferences.chromecast_codec");
        projectionMap.put("aspect_ratio", "video_preferences.aspect_ratio");
        projectionMap.put("scale", "video_preferences.scale");
        projectionMap.put("audio_track", "video_preferences.audio_track");
        projectionMap.put("subtitles_track", "video_preferences.subtitles_track");
        projectionMap.put("catchup_type", "channels.catchup_type");
        projectionMap.put("catchup_template", "channels.catchup_template");
        projectionMap.put("catchup_days", "channels.catchup_days");
        // The alias keeps the category flag apart from the per-channel parental_control column of
        // channel_preferences_other.
        projectionMap.put("category_parental_control", "categories.parental_control AS " + "category_parental_control");
        projectionMap.put("category", "categories.title AS category");
        channelProjectionMap = projectionMap;
    }

    /**
     * Projection for category listings. channels_count relies on the GROUP BY categories._id set
     * in query, so it counts the channels joined to each category.
     */
    private static final Map categoryProjectionMap;

    static {
        Map projectionMap = new LinkedHashMap();
        projectionMap.put("_id", "categories._id");
        projectionMap.put("title", "categories.title");
        projectionMap.put("parental_control", "categories.parental_control");
        projectionMap.put("channels_count", "COUNT(channels._id) AS channels_count");
        categoryProjectionMap = projectionMap;
    }

    /**
     * This stays null until attachInfo runs. onCreate and getAuthority both read it.
     */
    private static String authority = null;
    /**
     * This is created in onCreate and is the source of every database handle the provider uses.
     */
    private IptvDatabaseHelper databaseHelper;
    private UriMatcher uriMatcher;

    /**
     * Takes the second path segment as the row id and ANDs it in front of any caller selection.
     * For example, playlists/7 with "name=?" becomes "_id = 7 AND name=?". Callers use it only for
     * codes whose patterns end in "#", so the segment exists and is numeric.
     */
    private static String buildIdSelection(String selection, Uri uri) {
        String idSelection = "_id = " + uri.getPathSegments().get(1);
        if (selection != null) {
            idSelection = idSelection + " AND " + selection;
        }
        return idSelection;
    }

    // Replaces bare column names with their qualified expressions from the channel projection map.
    static String resolveColumnAliases(String s) {
        // A null clause stays null, so query can pass a missing selection or sort order straight
        // through.
        if (s == null) return null;
        String val = s;

        // Names whose owning table is ambiguous or aliased in the channel join. Each place where
        // one stands as a whole name is rewritten.
        String[] columns = new String[]{"favorite", "sort_id", "parental_control", "category",
                "category_parental_control"};
        for (String column : columns) {
            // The column loop runs in array order. "category" inside "category_parental_control"
            // is skipped because '_' is not a suffix delimiter, and that longer name is rewritten
            // in its own later pass.
            String projection = (String) channelProjectionMap.get(column);
            if (projection != null) {
                // The " AS alias" part is cut off because a WHERE or ORDER BY clause needs the
                // bare expression. For example, "categories.title AS category" becomes
                // "categories.title".
                int index = projection.indexOf(" AS ");
                if (index == -1) index = projection.indexOf(" as ");
                if (index != -1) projection = projection.substring(0, index);
                int indexOf = val.indexOf(column);
                while (indexOf != -1) {
                    int len = column.length();
                    int endIndex = indexOf + len;
                    // Worked example: "favorite=1 AND category=?" becomes
                    // "channel_preferences_favorites.favorite=1 AND categories.title=?".
                    if ((indexOf == 0 || prefixDelimiters.contains(val.charAt(indexOf - 1)))
                            && (endIndex == val.length() || suffixDelimiters.contains(val.charAt(endIndex)))) {
                        val = val.substring(0, indexOf) + projection + val.substring(endIndex);
                        // Moving endIndex past the inserted text stops the next search from
                        // matching the copy of the name inside the replacement, such as the
                        // trailing "favorite" in "channel_preferences_favorites.favorite".
                        endIndex = indexOf + projection.length();
                    }
                    indexOf = val.indexOf(column, endIndex);
                }
            }
        }
        return val;
    }

    /**
     * Returns null until attachInfo has run.
     */
    public static String getAuthority() {
        return authority;
    }

    /**
     * Always notifies the given URI. Codes 500, 501 and 600 also notify the channels URI, because
     * channel queries join the preference and video_preferences tables. Code 1001, a single TVG
     * source, also notifies the tvg_sources collection URI.
     */
    private void notifyChanges(Uri uri, int code) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (code == 500 || code == 501 || code == 600) {
            getContext()
                    .getContentResolver()
                    .notifyChange(ProviderContract.getUris().getChannelsUri(), null);
        }
        if (code == 1001) {
            getContext()
                    .getContentResolver()
                    .notifyChange(ProviderContract.getUris().getTvgSourcesUri(), null);
        }
    }

    /**
     * Updates the row keyed by channelKeyName with the favorite flag. When favorite is true and no
     * row matched, it inserts a new row instead. sort_id goes into the update only when
     * sortIdIsNameKey is true, but it goes into any insert. The method returns the rows touched,
     * counting an insert as 1. isFavorite is unboxed, so callers must pass a non-null value.
     */
    private int upsertPreference(
            SQLiteDatabase database,
            Uri uri,
            String tableName,
            String channelKeyName,
            ContentValues contentValues,
            Boolean isFavorite,
            boolean sortIdIsNameKey
    ) {
        String channelKeyValue = contentValues.getAsString(channelKeyName);

        ContentValues values = new ContentValues();
        values.put(channelKeyName, channelKeyValue);

        values.put("favorite", isFavorite);
        if (sortIdIsNameKey) {
            Integer sortId = contentValues.getAsInteger("sort_id");
            if (sortId != null) {
                values.put("sort_id", sortId);
            }
        }
        int updateRowCount = database.update(tableName, values, channelKeyName + "=?", new String[]{channelKeyValue});
        // When favorite is false and no row exists, nothing is inserted and 0 is returned.
        if (isFavorite && updateRowCount == 0) {
            if (!sortIdIsNameKey) {
                Integer sortId = contentValues.getAsInteger("sort_id");
                if (sortId != null) {
                    values.put("sort_id", sortId);
                }
            }
            // insertOrThrow throws SQLException on failure, and a row id of 0 or less is also
            // treated as a failure.
            long insertResult = database.insertOrThrow(tableName, null, values);
            if (insertResult > 0L) {
                updateRowCount = 1;
            } else {
                throw new SQLException("Failed to insert row into " + uri);
            }
        }
        return updateRowCount;
    }

    /**
     * The authority and ProviderContract.uris must be set before super.attachInfo, because the
     * framework calls onCreate from inside attachInfo and onCreate's matcher reads the authority.
     */
    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        authority = info.authority;
        ProviderContract.uris = new ProviderContract.ProviderUris(authority);
        super.attachInfo(context, info);
    }

    /**
     * The base implementation calls insert once per row, so each row is inserted and notified
     * separately.
     */
    @Override
    public int bulkInsert(
            @NonNull Uri uri,
            @NonNull ContentValues[] values
    ) {
        return super.bulkInsert(uri, values);
    }

    public long resetImportPlaylist() {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        database.delete("playlists", "playlist_url=?", new String[]{"@import@"});
        ContentValues importPlaylist = new ContentValues();
        importPlaylist.put("playlist_url", "@import@");
        importPlaylist.put("playlist_access_time", 0L);
        importPlaylist.put("catchup_type", (Integer) null);
        importPlaylist.put("catchup_template", (String) null);
        importPlaylist.put("catchup_days", 0);
        return database.insert("playlists", null, importPlaylist);
    }

    /**
     * Inserts the row, notifies the collection URI and, if asked, the channels URI. It returns the
     * collection URI with the new row id appended.
     */
    public Uri insertRow(
            SQLiteDatabase db,
            String tableName,
            Uri uri,
            ContentValues values,
            boolean notifyChannels
    ) {
        long rowId = db.insertOrThrow(tableName, null, values);
        Uri itemUri;
        if (rowId > 0L) {
            itemUri = ContentUris.withAppendedId(uri, rowId);
            ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.notifyChange(uri, null);
            if (notifyChannels) {
                contentResolver.notifyChange(ProviderContract.getUris().getChannelsUri(), null);
            }
            return itemUri;
        } else throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * The table defaults to playlists. Item codes add their id to the selection, and codes not
     * listed, such as 301, 400 and 500, throw.
     */
    @Override
    public int delete(
            @NonNull Uri uri,
            String selection,
            String[] selectionArgs
    ) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        String tableName = "playlists";
        switch (uriType) {
            case 100:
                break;
            case 101:
                selection = buildIdSelection(selection, uri);
                break;
            case 300:
                tableName = "channels";
                break;
            case 600:
                tableName = "video_preferences";
                break;
            case 1100:
                tableName = "udp_proxies";
                break;
            case 1101:
                tableName = "udp_proxies";
                selection = buildIdSelection(selection, uri);
                break;
            case 1001:
                tableName = "tvg_sources";
                selection = buildIdSelection(selection, uri);
                break;
            case 1000:
                tableName = "tvg_sources";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        int result = db.delete(tableName, selection, selectionArgs);
        // The URI is notified even when no row was deleted. Channels are notified only when video
        // preferences were actually removed.
        getContext().getContentResolver().notifyChange(uri, null);
        if (uriType == 600 && result > 0) {
            getContext()
                    .getContentResolver()
                    .notifyChange(ProviderContract.getUris().getChannelsUri(), null);
        }
        return result;
    }

    /**
     * Gives callers outside the provider direct access to the same writable database the provider
     * uses.
     */
    public SQLiteDatabase getWritableDatabase() {
        return databaseHelper.getWritableDatabase();
    }

    /**
     * Only the listed codes have a MIME type. Any other code, including registered ones such as
     * 500, 600 and 1000, throws instead of returning null.
     */
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 100:
                return "vnd.android.cursor.dir/vnd.iptv.playlist";
            case 101:
                return "vnd.android.cursor.item/vnd.iptv.playlist";
            case 200:
                return "vnd.android.cursor.dir/vnd.iptv.tvg_url";
            case 300:
                return "vnd.android.cursor.dir/vnd.iptv.channel";
            case 301:
                return "vnd.android.cursor.item/vnd.iptv.channel";
            case 400:
                return "vnd.android.cursor.dir/vnd.iptv.category";
            case 1200:
                return "vnd.android.cursor.dir/vnd.iptv.preferences";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    public Uri insert(
            @NonNull Uri uri,
            ContentValues values
    ) {
        String table;
        boolean notifyChannels;
        Uri result = null;
        int match = uriMatcher.match(uri);
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        switch (match) {
            case 100:
                table = "playlists";
                break;
            case 200:
                table = "tvg_urls";
                break;
            case 600:
                table = "video_preferences";
                break;
            case 1100:
                table = "udp_proxies";
                break;
            case 1000:
                table = "tvg_sources";
                break;
            case 500:
                // A preference may carry a channel name, a URL, or both. Each key present gets its
                // own row in the table keyed by that key, with the other key removed from the
                // copy.
                boolean insertedByName = values.get("channel_name") != null;
                boolean insertedByUrl = values.get("channel_url") != null;
                if (insertedByUrl) {
                    ContentValues urlValues = new ContentValues(values);
                    urlValues.remove("channel_name");
                    // When both keys are present, this insert skips the channels notification
                    // because the name insert below sends it, and the returned URI is the one from
                    // the name insert.
                    result = insertRow(database, "channel_preferences_by_url", uri, urlValues, !insertedByName);
                }
                if (insertedByName) {
                    ContentValues nameValues = new ContentValues(values);
                    nameValues.remove("channel_url");
                    result = insertRow(database, "channel_preferences", uri, nameValues, true);
                }
                // If neither key is present, nothing is inserted and null is returned.
                return result;
            case 501:
                // Import rows go to the URL table when they carry channel_url, and otherwise to
                // the name table.
                table = values.get("channel_url") != null ? "channel_preferences_by_url" : "channel_preferences";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Only 501 and 600 affect the channel join, so only they also notify channels.
        notifyChannels = match == 501 || match == 600;
        return insertRow(database, table, uri, values, notifyChannels);
    }

    /**
     * Builds the database helper and the URI matcher. -1 is the code returned for URIs that match
     * nothing. The initializer block of the anonymous subclass registers every pattern, where "#"
     * matches a numeric segment. Registration uses the static authority, so attachInfo must have
     * set it first.
     */
    public boolean onCreate() {
        Context context = getContext();
        this.databaseHelper = new IptvDatabaseHelper(context);
        UriMatcher matcher = new UriMatcher(-1) {
            {
                this.addURI(IptvProvider.authority, "playlists", 100);
                this.addURI(IptvProvider.authority, "playlists/#", 101);
                this.addURI(IptvProvider.authority, "tvg_urls", 200);
                this.addURI(IptvProvider.authority, "channels", 300);
                this.addURI(IptvProvider.authority, "channels/#", 301);
                this.addURI(IptvProvider.authority, "categories", 400);
                this.addURI(IptvProvider.authority, "channel_preferences", 500);
                this.addURI(IptvProvider.authority, "channel_preferences_import_export", 501);
                this.addURI(IptvProvider.authority, "video_preferences", 600);
                this.addURI(IptvProvider.authority, "tvg_sources", 1000);
                this.addURI(IptvProvider.authority, "tvg_sources/#", 1001);
                this.addURI(IptvProvider.authority, "udp_proxies", 1100);
                this.addURI(IptvProvider.authority, "udp_proxies/#", 1101);
                this.addURI(IptvProvider.authority, "preferences", 1200);
            }
        };
        this.uriMatcher = matcher;
        return true;
    }

    public Cursor query(
            @NonNull Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        Context context = getContext();
        String groupBy = null;
        String table;
        switch (uriMatcher.match(uri)) {
            case 100:
                queryBuilder.setTables("playlists");
                // Hides the "@import@" marker playlist created by resetImportPlaylist.
                queryBuilder.appendWhere("playlist_url!=\"@import@\"");
                break;
            case 101:
                queryBuilder.setTables("playlists");
                queryBuilder.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 200:
                table = "tvg_urls";
                queryBuilder.setTables(table);
                break;
            case 301:
                // A single channel adds its id filter and then falls through to build the same
                // join as the channel list.
                queryBuilder.appendWhere("channels._id=" + uri.getPathSegments().get(1));
                // fall through
            case 300:
                // One channel can join several categories or preference rows. Grouping by channel
                // id returns one row per channel.
                groupBy = "channels._id";
                // Favorites and sort order are matched by channel name or by URL, depending on the
                // setting, case-insensitively. channel_preferences_other is always matched by name
                // and supplies the logo override and parental control.
                String from =
                        "channels"
                                + (AppSettings.get(context).isMapChannelByName()
                                ? " LEFT OUTER JOIN channel_preferences AS channel_preferences_favorites ON (channels.name=channel_preferences_favorites.channel_name COLLATE NOCASE)"
                                : " LEFT OUTER JOIN channel_preferences_by_url AS channel_preferences_favorites ON (channels.url=channel_preferences_favorites.channel_url COLLATE NOCASE)")
                                + " LEFT OUTER JOIN channel_categories ON (channels._id=channel_categories.channel_id) LEFT OUTER JOIN categories ON (categories._id=channel_categories.category_id) LEFT OUTER JOIN channel_preferences AS channel_preferences_other ON (channels.name=channel_preferences_other.channel_name COLLATE NOCASE) LEFT OUTER JOIN video_preferences ON (channels.url=video_preferences.url COLLATE NOCASE)";
                queryBuilder.setTables(from);
                queryBuilder.setProjectionMap(channelProjectionMap);
                // Callers can filter and sort on the short names in channelProjectionMap, and
                // these are rewritten to the expressions in the join.
                selection = resolveColumnAliases(selection);
                sortOrder = resolveColumnAliases(sortOrder);
                break;
            case 400:
                // Inner joins leave out categories with no channels. The caller's sort order is
                // replaced by channel_categories.channel_id.
                queryBuilder.setTables(
                        "channels JOIN channel_categories ON (channels._id=channel_categories.channel_id) JOIN categories ON (categories._id=channel_categories.category_id)"
                );
                queryBuilder.setProjectionMap(categoryProjectionMap);
                groupBy = "categories._id";
                sortOrder = "channel_categories.channel_id";
                break;
            case 500:
                String tableName = "channel_preferences";
                // The table is chosen by whether the selection mentions channel_url. Any other
                // selection reads the name table.
                if (selection != null && selection.contains("channel_url")) {
                    tableName = "channel_preferences_by_url";
                }
                queryBuilder.setTables(tableName);
                break;
            case 501:
                // Combines name-keyed and URL-keyed preferences into one result for export, with
                // the missing key returned as NULL. The projection and sort order are ignored.
                String preferencesQuery = "SELECT channel_name, NULL AS channel_url,favorite,sort_id FROM channel_preferences"
                        + " UNION"
                        + " SELECT NULL AS channel_name,channel_url,favorite,sort_id FROM channel_preferences_by_url";
                // The selection is appended only when selectionArgs is non-empty, so a selection
                // without arguments is dropped.
                if (selectionArgs != null && selectionArgs.length > 0) {
                    preferencesQuery = preferencesQuery + " WHERE " + selection;
                }
                return database.rawQuery(preferencesQuery, selectionArgs);
            case 1000:
                // fall through
            case 1100:
                table = "tvg_sources";
                // Codes 1000 and 1100 share this branch, and the table is chosen by matching the
                // URI again.
                if (uriMatcher.match(uri) == 1100) table = "udp_proxies";
                queryBuilder.setTables(table);
                break;
            case 1200:
                // Answers from settings rather than the database: it returns two key/value rows
                // with their values turned into strings. No notification URI is set on this
                // cursor.
                MatrixCursor cursor = new MatrixCursor(ProviderContract.PreferenceColumns.PROJECTION);
                cursor.addRow(new Object[]{1, "proxy_use",
                        String.valueOf(AppSettings.get(context).isUseProxy())});
                cursor.addRow(new Object[]{2, "proxy_id",
                        String.valueOf(CommonUtils.getProxyId(context))});
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // Lets observers of this URI re-query when a write calls notifyChange on it.
        cursor.setNotificationUri(context.getContentResolver(), uri);

        return cursor;
    }

    public int update(
            @NonNull Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs
    ) {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        int uriType = uriMatcher.match(uri);
        String tableName = "playlists";
        switch (uriType) {
            case 100:
                break;
            case 101:
                selection = buildIdSelection(selection, uri);
                break;
            case 300:
                tableName = "channels";
                break;
            case 400:
                tableName = "categories";
                break;
            case 500:
                Context context = getContext();
                boolean mapChannelByName = AppSettings.get(context).isMapChannelByName();
                // A favorite change is written to both the name table and the URL table, so the
                // flag follows the channel in either mapping mode. sort_id is updated only in the
                // table of the active mode. The return value is the sum of both writes, so it can
                // be 2.
                Boolean isFavorite = values.getAsBoolean("favorite");
                int updateRowCount;
                if (isFavorite != null) {
                    updateRowCount = upsertPreference(
                            db, uri, "channel_preferences",
                            "channel_name", values, isFavorite, mapChannelByName);
                    updateRowCount += upsertPreference(
                            db, uri, "channel_preferences_by_url",
                            "channel_url", values, isFavorite, !mapChannelByName);
                    if (updateRowCount > 0) {
                        notifyChanges(uri, 500);
                    }
                    return updateRowCount;
                } else if (values.getAsInteger("sort_id") != null) {
                    tableName = mapChannelByName ? "channel_preferences" : "channel_preferences_by_url";
                    selection = (mapChannelByName ? "channel_name" : "channel_url") + "=?";
                    selectionArgs = new String[]{mapChannelByName ? selectionArgs[0] : selectionArgs[1]};
                } else {
                    // With neither favorite nor sort_id present, the caller's selection is applied
                    // to the name table.
                    tableName = "channel_preferences";
                }
                break;
            case 501:
                // Imported rows update the URL table when they carry channel_url, and otherwise
                // the name table.
                tableName = values.get("channel_url") != null ? "channel_preferences_by_url" : "channel_preferences";
                break;
            case 600:
                tableName = "video_preferences";
                break;
            case 1001:
                tableName = "tvg_sources";
                selection = buildIdSelection(selection, uri);
                break;
            case 1000:
                tableName = "tvg_sources";
                break;
            case 1100:
                // fall through
            case 1101:
                tableName = "udp_proxies";
                if (uriType == 1101) selection = buildIdSelection(selection, uri);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        // Notifications are sent only when at least one row changed.
        int updateRowCount = db.update(tableName, values, selection, selectionArgs);
        if (updateRowCount > 0) {
            notifyChanges(uri, uriType);
        }
        return updateRowCount;
    }
}
