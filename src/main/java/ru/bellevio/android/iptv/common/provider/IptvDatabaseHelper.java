/*
 * Defines the iptv.db SQLite schema at version 29 and migrates older databases up to it. onUpgrade
 * switches on oldVersion with no breaks, so execution enters at the old version's case and falls
 * through every later step, case 0 holding the first CREATE TABLE statements. createTables seeds
 * the playlists table from a stored channels_url preference, and onOpen enables foreign key
 * enforcement, which the ON DELETE CASCADE references rely on. Some steps also read or rewrite
 * SharedPreferences and AppSettings, and one queries the TVG content provider.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import app.stream.type.StreamType;

import java.util.Collections;
import java.util.Set;

import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.tvg.provider.TvgContract;

public class IptvDatabaseHelper extends BaseDatabaseHelper {

    private final Context context;

    public IptvDatabaseHelper(final Context context) {
        // The last case in onUpgrade is 28, the step from 28 to 29; raising this number needs a
        // matching case added at the end of that switch.
        super(context, "iptv.db", null, 29);
        this.context = context;
    }

    @Override
    protected void createTables(final SQLiteDatabase db) {
        // Carries a saved channels_url preference into playlists as its first row, stamped with
        // the current time as access time; nothing is inserted when the preference is absent.
        String channelsUrl = PreferenceManager.getDefaultSharedPreferences(context).
                getString("channels_url", null);
        if (channelsUrl != null) {
            ContentValues values = new ContentValues();
            values.put("playlist_url", channelsUrl);
            values.put("playlist_access_time", System.currentTimeMillis());
            db.insert("playlists", null, values);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        if (!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Example: upgrading from 25 runs cases 25, 26, 27 and 28 in that order, and from 0 it
        // runs every step.
        switch (oldVersion) {
            case 0:
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "playlist_url TEXT NOT NULL,playlist_access_time INTEGER NOT NULL," +
                        "UNIQUE (playlist_url) ON CONFLICT REPLACE)");
                db.execSQL("CREATE TABLE tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL," +
                       "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                       "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)"
                );
            case 1:
                db.execSQL("CREATE TABLE tvg_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "tvg_url TEXT NOT NULL," +
                        "UNIQUE (tvg_url) ON CONFLICT REPLACE)");
            case 2:
                db.execSQL("CREATE TABLE custom_logos (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT NOT NULL," +
                        "uri TEXT NOT NULL," +
                        "UNIQUE (name) ON CONFLICT REPLACE)");
            // Versions 3 to 6 share one step in which channels is dropped and rebuilt empty, so
            // their channel rows are discarded. tvg_sources uses IF NOT EXISTS because case 0 may
            // already have created it.
            case 3:
            case 4:
            case 5:
            case 6:
                db.execSQL("DROP TABLE IF EXISTS channels");
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT NOT NULL,number INTEGER NOT NULL,name TEXT NOT NULL," +
                        "category TEXT,logo TEXT,tvg_id TEXT,tvg_name TEXT," +
                        "tvg_shift INTEGER NOT NULL,normalized_name TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL," +
                        "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                        "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)"
                );
            case 7:
                db.execSQL("ALTER TABLE playlists ADD COLUMN name TEXT");
            case 8:
                // channel_name uses NOCASE collation, so = comparisons on it ignore ASCII case.
                db.execSQL("CREATE TABLE channel_preferences" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",channel_name TEXT NOT NULL COLLATE NOCASE" +
                        ",logo_uri TEXT" +
                        ",favorite INTEGER)");

                // The copy and the drop share one transaction, so custom_logos is dropped only
                // when the copy into channel_preferences succeeds.
                db.beginTransaction();
                try {
                    db.execSQL("INSERT INTO channel_preferences (channel_name, logo_uri)" +
                            " SELECT name, uri FROM custom_logos");
                    db.execSQL("DROP TABLE custom_logos");
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            case 9:
                db.execSQL("ALTER TABLE channels ADD COLUMN playlist_id INTEGER" +
                        " REFERENCES playlists(_id) ON DELETE CASCADE");

                // Existing channels go to the most recently accessed playlist; with no playlists
                // the subquery yields NULL and the column stays NULL.
                db.execSQL("UPDATE channels" +
                        " SET playlist_id=(SELECT _id FROM playlists ORDER BY playlist_access_time DESC LIMIT 1)" +
                        " WHERE playlist_id IS NULL");

                db.beginTransaction();
                try {
                    // tvg_sources is rebuilt by rename, create, copy and drop inside one
                    // transaction. Only url, type and enabled are copied, so every migrated row
                    // has a NULL playlist_id.
                    db.execSQL(("ALTER TABLE tvg_sources RENAME TO tvg_sources_old"));
                    db.execSQL("CREATE TABLE tvg_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "url TEXT NOT NULL,type INTEGER NOT NULL,enabled INTEGER NOT NULL," +
                            "playlist_id INTEGER REFERENCES playlists(_id) ON DELETE CASCADE," +
                            "UNIQUE (url,type,playlist_id) ON CONFLICT REPLACE)"
                    );

                    db.execSQL("INSERT INTO tvg_sources(url,type,enabled) SELECT url,type,enabled FROM tvg_sources_old");
                    db.execSQL("DROP TABLE tvg_sources_old");

                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            case 10:
            case 11:
                db.execSQL("CREATE TABLE IF NOT EXISTS udp_proxies (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "name TEXT,host TEXT NOT NULL,port INTEGER NOT NULL,type INTEGER NOT NULL, UNIQUE (host,port) ON CONFLICT REPLACE)");

                AppSettings settings = AppSettings.getInstance(context);
                String udpProxyHost = settings.getUdpProxyHost();
                int udpProxyPort = settings.getUdpProxyPort();
                int udpProxyType = settings.getUdpProxyType();

                // The legacy UDP proxy from AppSettings is moved into udp_proxies only when its
                // host is non-empty and its port is not negative. The new row id is stored under
                // proxy_id; SQLiteDatabase.insert returns -1 on failure, and that value would be
                // stored as is.
                if (!TextUtils.isEmpty(udpProxyHost) && udpProxyPort >= 0) {
                    ContentValues values = new ContentValues();
                    values.put("host", udpProxyHost);
                    values.put("port", udpProxyPort);
                    values.put("type", udpProxyType);

                    long udpProxyId = db.insert("udp_proxies", null, values);

                    PreferenceManager.getDefaultSharedPreferences(context)
                            .edit()
                            .putLong("proxy_id", udpProxyId)
                            .apply();
                }

                db.execSQL("ALTER TABLE channels ADD COLUMN http_user_agent TEXT");
            case 12:
                {
                    // Sources with no playlist get playlist_id -1; case 21 and case 25 later
                    // rewrite these values.
                    ContentValues values = new ContentValues();
                    values.put("playlist_id", -1);
                    db.update("tvg_sources", values, "playlist_id is NULL", null);
                }
            case 13:
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN parental_control INTEGER");
            case 14:
                db.execSQL("CREATE TABLE video_preferences" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",url TEXT NOT NULL COLLATE NOCASE" +
                        ",codec INTEGER" +
                        ",aspect_ratio INTEGER" +
                        ",audio_track INTEGER" +
                        ",subtitles_track INTEGER)");
            case 15:
                db.execSQL("ALTER TABLE playlists ADD COLUMN update_time INTEGER NOT NULL DEFAULT 0");
            case 16:
                db.execSQL("CREATE TABLE channel_preferences_by_url" +
                        " (_id INTEGER PRIMARY KEY AUTOINCREMENT" +
                        ",channel_url TEXT" +
                        ",favorite INTEGER" +
                        ",sort_id INTEGER DEFAULT NULL" +
                        ",UNIQUE (channel_url) ON CONFLICT REPLACE)");
                db.execSQL("ALTER TABLE channel_preferences ADD COLUMN sort_id INTEGER DEFAULT NULL");
            case 17:
                // Codec value 2 becomes 3, and every audio_track value drops by one, so a stored 1
                // becomes 0; NULL audio_track stays NULL.
                db.execSQL("UPDATE video_preferences SET codec=3 WHERE codec=2");
                db.execSQL("UPDATE video_preferences SET audio_track=audio_track-1");
            case 18:
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN chromecast_codec INTEGER");
            case 19:
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE playlists ADD COLUMN catchup_days INTEGER DEFAULT 0");
                // Every existing playlist gets the AUTODETECT code as catchup_type, and case 20
                // does the same for channels.
                db.execSQL("UPDATE playlists SET catchup_type = " + StreamType.AUTODETECT.getCode());
            case 20:
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_type INTEGER DEFAULT NULL");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_template TEXT");
                db.execSQL("ALTER TABLE channels ADD COLUMN catchup_days INTEGER DEFAULT 0");
                db.execSQL("UPDATE channels SET catchup_type = " + StreamType.AUTODETECT.getCode());
            case 21:
                {
                    ContentValues values = new ContentValues();
                    values.put("playlist_id", (Long) null);
                    // Rows of type 2 with playlist_id -1 go back to NULL, while other types keep
                    // -1 from case 12.
                    db.update("tvg_sources", values, "type=? AND playlist_id=?",
                            new String[]{String.valueOf(2),
                                    String.valueOf(-1)});
                }

            case 22:
                // last_updated is seeded from last_modified values read through TvgContract's
                // sources URI and matched by url. Any failure of that query is swallowed so later
                // steps still run, and unmatched rows keep the default 0.
                db.execSQL("ALTER TABLE tvg_sources ADD COLUMN last_updated INTEGER NOT NULL DEFAULT 0");

                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(TvgContract.Uris.getSourcesUri(),
                            new String[]{"url", "last_modified"},
                            null, null, null);

                    if (cursor != null) {
                        int colUrl = cursor.getColumnIndexOrThrow("url");
                        int colLastModified = cursor.getColumnIndexOrThrow("last_modified");

                        while (cursor.moveToNext()) {
                            String url = cursor.getString(colUrl);
                            long lastModified = cursor.getLong(colLastModified);

                            ContentValues values = new ContentValues();
                            values.put("last_updated", lastModified);
                            db.update("tvg_sources", values, "url=?", new String[] {url});
                        }
                    }
                } catch (Throwable e) {
                    // errors are ignored and the upgrade goes on
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            case 23:
                db.execSQL("UPDATE channels SET tvg_name=name WHERE tvg_name IS NULL");
            case 24:
                db.execSQL("ALTER TABLE video_preferences ADD COLUMN scale INTEGER NOT NULL DEFAULT 100");
            case 25:
                // Rows with a NULL or -1 playlist_id are moved to playlist 1 before the deletes.
                // If playlists has no row with _id 1, the deletes that follow remove those moved
                // rows as well.
                db.execSQL("UPDATE channels SET playlist_id=1 WHERE playlist_id IS NULL OR playlist_id=-1");
                db.execSQL("UPDATE tvg_sources SET playlist_id=1 WHERE playlist_id IS NULL OR playlist_id=-1");

                // Remove rows whose playlist no longer exists
                db.execSQL("DELETE FROM channels WHERE playlist_id NOT IN (SELECT _id FROM playlists)");
                db.execSQL("DELETE FROM tvg_sources WHERE playlist_id IS NOT NULL AND playlist_id NOT IN (SELECT _id FROM playlists)");
            case 26:
                // Add indexes to tvg_sources and channels
                db.execSQL("CREATE INDEX tvg_sources_index ON tvg_sources(playlist_id)");
                db.execSQL("CREATE INDEX channels_index ON channels(playlist_id)");
            case 27:
                // Multiple categories support
                db.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "title TEXT NOT NULL,parental_control INTEGER,UNIQUE (title) ON CONFLICT REPLACE)");
                db.execSQL("CREATE TABLE channel_categories (channel_id INTEGER REFERENCES channels(_id) ON DELETE CASCADE" +
                        ",category_id INTEGER REFERENCES categories(_id)" +
                        ",UNIQUE (channel_id,category_id) ON CONFLICT REPLACE)");
                db.execSQL("CREATE INDEX categories_index ON categories(title)");
                db.execSQL("CREATE INDEX channel_categories_cahnnel_index ON channel_categories(channel_id)");
                db.execSQL("CREATE INDEX channel_categories_category_index ON channel_categories(category_id)");

                // Move categories to the new schema
                db.execSQL("INSERT INTO categories(title) SELECT DISTINCT(category) FROM channels WHERE category IS NOT NULL");

                // Migrate parental control lock settings
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Names already in categories get parental_control set by update. The rest are
                // joined into one multi-row VALUES list, each escaped with sqlEscapeString.
                // Example: the locked set {News, Kids} with only News present updates News and
                // inserts VALUES ('Kids',1).
                Set<String> lockedCategories = prefs.getStringSet("parental_control_locked_categories", Collections.emptySet());

                ContentValues locked = new ContentValues();
                locked.put("parental_control", true);

                StringBuilder newCategories = new StringBuilder();
                for (String category : lockedCategories) {
                    if (0 < db.update("categories", locked, "title=?", new String[]{category})) {
                        continue;
                    }

                    if (newCategories.length() > 0) {
                        newCategories.append(",");
                    }

                    newCategories.append("(");
                    newCategories.append(DatabaseUtils.sqlEscapeString(category));
                    newCategories.append(",1)");
                }

                if (newCategories.length() > 0) {
                    db.execSQL("INSERT INTO categories(title, parental_control) VALUES " + newCategories);
                    // The preference is removed only when at least one new category was inserted;
                    // if every locked name already had a row, the set stays in preferences.
                    prefs.edit().remove("parental_control_locked_categories").apply();
                }

                // Links each channel to the category whose title equals its old category text. The
                // text column is then cleared, so categories now live only in channel_categories.
                db.execSQL("INSERT INTO channel_categories" +
                        " SELECT channels._id, categories._id" +
                        " FROM channels" +
                        " JOIN categories" +
                        " ON channels.category=categories.title");
                db.execSQL("UPDATE channels SET category = null");
            case 28:
                db.execSQL("ALTER TABLE tvg_sources ADD COLUMN source TEXT");
        }
    }
}
