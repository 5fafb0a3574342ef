/*
 * Reads and writes rows of a sources table through Android's ContentResolver, keyed by url, and
 * turns them into CacheRecord objects, with cache file paths coming from CacheFiles. getOrCreate
 * looks a url up and inserts a row with last_modified 0 when absent; update writes a record back
 * only after touch has marked it changed.
 */
package app.epg.cache2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import ru.bellevio.android.tvg.provider.TvgContract;

public class CacheStore {

    private final CacheFiles cacheFiles;
    private final ContentResolver resolver;

    public CacheStore(Context context) {
        this.resolver = context.getContentResolver();
        this.cacheFiles = new CacheFiles(context);
    }

    public CacheRecord findByUrl(String source) {
        Cursor cursor = null;
        try {
            // String.valueOf turns a null url into the text "null" rather than a null argument.
            cursor = resolver.query(TvgContract.Uris.getSourcesUri(),
                    new String[]{"_id",
                            "last_modified",
                            "time_zone",
                            "lang"},
                    "url=?",
                    new String[]{String.valueOf(source)}, null);

            // Only the first matching row is used; with none, the method falls through to return
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                int idIdx = cursor.getColumnIndex("_id");
                int lastModifiedIdx = cursor.getColumnIndex("last_modified");
                int timeZoneIdx = cursor.getColumnIndex("time_zone");
                int languageIdx = cursor.getColumnIndex("lang");

                long id = cursor.getLong(idIdx);
                long lastModified = cursor.getLong(lastModifiedIdx);
                int timeZone = cursor.getInt(timeZoneIdx);
                String language = cursor.getString(languageIdx);

                return new CacheRecord(id, lastModified, timeZone, language);
            }
        } finally {
            // Closing in finally releases the cursor on both the return and exception paths.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public File fileFor(CacheRecord cr) {
        return cacheFiles.fileFor(cr);
    }

    public CacheRecord getOrCreate(String source) {
        CacheRecord cs = findByUrl(source);
        if (cs != null) return cs;

        ContentValues values = new ContentValues();
        values.put("url", source);
        values.put("last_modified", 0L);

        Uri inserted = resolver.insert(TvgContract.Uris.getSourcesUri(), values);
        // parseId reads the new row id from the last path segment of the returned uri.
        long recordId = ContentUris.parseId(inserted);

        // The new record takes the current zone offset and language, while the inserted row holds
        // only url and last_modified.
        return new CacheRecord(recordId, 0);
    }

    public void update(CacheRecord rs) {
        // An unchanged record costs no provider call.
        if (!rs.isChanged()) return;

        ContentValues values = new ContentValues();
        values.put("last_modified", rs.getLastModified());
        values.put("time_zone", rs.getTimeZoneOffset());
        values.put("lang", rs.getLanguage());
        Uri uri = ContentUris.withAppendedId(TvgContract.Uris.getSourcesUri(), rs.getRecordId());
        resolver.update(uri, values, null, null);
    }
}
