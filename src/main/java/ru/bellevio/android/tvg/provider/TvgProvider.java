/*
 * Serves the TVG database through a ContentProvider. attachInfo stores the authority statically
 * before the base class runs onCreate, and onCreate maps URI paths to numeric codes from that
 * authority. Each of query, insert, update, delete and bulkInsert accepts only its own subset of
 * codes and maps each code to a table. insert, update and delete notify observers of the URI, and
 * query cursors register for those notifications. The programs_group path returns one row per
 * channel, its earliest-starting program.
 */
package ru.bellevio.android.tvg.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import androidx.annotation.NonNull;

public class TvgProvider extends ContentProvider
{
	private TvgDatabaseHelper dbHelper;
	/**
	 * Static so TvgContract can build URIs without a provider instance; set in attachInfo.
	 */
	private static String authority;
	private UriMatcher uriMatcher;

	public static String getAuthority() {
		return authority;
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info)
	{
		// Must be set before super.attachInfo, because the base implementation calls onCreate,
		// which reads the authority to build the matcher.
		authority = info.authority;
        super.attachInfo(context, info);
	}
	
    @Override
	public String getType(@NonNull Uri uri) {

        // No MIME type is reported for any URI.
        return null;
	}
	
	@Override
	public int bulkInsert(Uri uri, @NonNull ContentValues[] bulkValues) {
		
		// Only channel_names (400) and programs (500) have a batched path; other URIs fall back to
		// the base implementation, which calls insert once per value.
		switch (uriMatcher.match(uri)) {
		case 400:// channel_names
			
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			SQLiteStatement stm = null;
			// All rows go in one transaction through one compiled statement reused for each row.
			// Any exception skips setTransactionSuccessful, so endTransaction rolls back every row
			// of the batch.
			db.beginTransaction();
			
			try {
				String cmd = 
		            	"INSERT INTO channel_names (name, channel_id)" +
		            	" VALUES (?, ?);";
		        stm = db.compileStatement(cmd);
				
				for (ContentValues val: bulkValues) {
					stm.bindString(1, val.getAsString("name"));
					// getAsLong returns null for a missing key, and unboxing that null throws,
					// which aborts the whole batch.
					stm.bindLong(2, val.getAsLong("channel_id"));				
					stm.executeInsert();
				}
				
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
				if (stm != null)
					stm.close();
			}

			// Returns the number of values passed in; a failure throws instead of returning a
			// partial count.
			return bulkValues.length;
		case 500://programs
			db = dbHelper.getWritableDatabase();
			stm = null;
			db.beginTransaction();
			
			try {
				String cmd = 
		            	"INSERT INTO programs (channel_id, start_time, end_time, title, subtitle, description, categories, icon)" +
		            	" VALUES (?, ?, ?, ?, ?, ?, ?, ?);";
		        stm = db.compileStatement(cmd);
		        
		        for (ContentValues val: bulkValues) {
					stm.bindLong(1, val.getAsLong("channel_id"));
					stm.bindLong(2, val.getAsLong("start_time"));
					stm.bindLong(3, val.getAsLong("end_time"));
					stm.bindString(4, val.getAsString("title"));
					// Optional text columns are bound as SQL NULL when absent. The title is bound
					// with bindString, which rejects null, so every row needs one.
					String subtitle = val.getAsString("subtitle");
					if (subtitle != null)
						stm.bindString(5, subtitle);
					else
						stm.bindNull(5);
					String description = val.getAsString("description");
					if (description != null)
						stm.bindString(6, description);
					else
						stm.bindNull(6);
					String categories = val.getAsString("categories");
					if (categories != null)
						stm.bindString(7, categories);
					else
						stm.bindNull(7);
					String icon = val.getAsString("icon");
					if (icon != null)
						stm.bindString(8, icon);
					else
						stm.bindNull(8);
					
					stm.executeInsert();
				}
				
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
				if (stm != null)
					stm.close();
			}
			
			return bulkValues.length;
			
		default:
			return super.bulkInsert(uri, bulkValues);
		}
		
	}

	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {

		// Only whole-table paths 100, 200, 400 and 500 can be deleted from, and the selection
		// passes through unchanged. Deleting sources rows cascades to their dependent tables.
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		String tableName;		
		switch (this.uriMatcher.match(uri)) {
		case 100: tableName = "sources"; break;
		case 200: tableName = "actual_sources"; break;
		case 400: tableName = "channel_names"; break;
		case 500: tableName = "programs"; break;
		default: throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		int affected = database.delete(tableName, selection, selectionArgs);
		// Observers of this URI are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}
	
	@NonNull
    @Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		
		String tableName;
		switch (this.uriMatcher.match(uri)) {
		case 100: tableName = "sources"; break;
		case 200: tableName = "actual_sources"; break;
		case 300: tableName = "channel_identifiers"; break;
		case 400: tableName = "channel_names"; break;
		default: throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		SQLiteDatabase database = dbHelper.getWritableDatabase();

		// Inserts are accepted for codes 100 to 400; programs are only written through bulkInsert.
		// insertOrThrow raises SQLException on a constraint failure, and the check below covers a
		// non-positive id.
		long id = database.insertOrThrow(tableName, null, values);
		if (id > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
			// The row id is appended to the request URI, so a sources insert with id 7 returns
			// .../sources/7.
			return ContentUris.withAppendedId(uri, id);
		} else
			throw new SQLException("Failed to insert row into " + uri);
	}

    @Override
	public boolean onCreate() {
		Context context = getContext();
		
		dbHelper = new TvgDatabaseHelper(context);
		// Reads the static authority that attachInfo set before this method ran.
		String authority = getAuthority();
		
		UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		// "#" matches one numeric segment. Codes 101 and 301 address a single row and are accepted
		// only by update; code 501 is accepted only by query.
		matcher.addURI(authority, "sources", 100);
		matcher.addURI(authority, "sources/#", 101);
		matcher.addURI(authority, "actual_sources", 200);
		matcher.addURI(authority, "channel_identifiers", 300);
		matcher.addURI(authority, "channel_identifiers/#", 301);
		matcher.addURI(authority, "channel_names", 400);
		matcher.addURI(authority, "programs", 500);
		matcher.addURI(authority, "programs_group", 501);
		this.uriMatcher = matcher;
		return true;
	}
	
	@NonNull
    @Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		int uriType = this.uriMatcher.match(uri);
		
		String tableName;
		switch (uriType) {
		case 100: tableName = "sources"; break;
		case 200: tableName = "actual_sources"; break;
		case 300: tableName = "channel_identifiers"; break;
		case 400: tableName = "channel_names"; break;
		case 500: tableName = "programs"; break;
		// programs_group reads the programs table grouped by channel_id with HAVING
		// start_time=MIN(start_time). Each channel therefore yields its earliest-starting row
		// among those that pass the selection: programs starting at 100 and 200 give the row at
		// 100.
		case 501: tableName = "programs"; break;
		default: throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		
		queryBuilder.setTables(tableName);

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		Cursor cursor = queryBuilder.query(database, projection, selection,
		        selectionArgs, (uriType == 501) ? "channel_id" : null,
				(uriType == 501) ? "start_time=MIN(start_time)" : null, sortOrder);
		
		// Ties the cursor to this URI, so a notifyChange on it reaches the cursor's observers.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		
		return cursor;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase database = dbHelper.getWritableDatabase();

		String where = null;
		String tableName;
		switch (this.uriMatcher.match(uri)) {
		case 100:
			tableName = "sources";
			break;
		case 101:
			tableName = "sources";
			where = "_id = " + uri.getPathSegments().get(1);
			break;
		case 300:
			tableName = "channel_identifiers";
			break;
		case 301:
			tableName = "channel_identifiers";
			where = "_id = " + uri.getPathSegments().get(1);
			break;
		default:
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}

		// The id condition is ANDed with any caller selection. For sources/5 with "url=?" the
		// clause becomes "_id = 5 AND url=?", and selectionArgs still bind only the caller's
		// placeholders.
		if (where != null) {
			if (selection != null) {
				selection = where + " AND " + selection;
			} else
				selection = where;
		}

		int affected = database.update(tableName, values, selection,
				selectionArgs);
		// Observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return affected;
	}
}
