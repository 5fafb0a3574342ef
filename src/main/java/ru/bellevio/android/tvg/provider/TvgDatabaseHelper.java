/*
 * Creates and versions the SQLite database behind the TVG provider. It has five tables linked by
 * foreign keys, and deletes cascade from sources down to actual_sources and channel_identifiers,
 * and from identifiers to channel_names and programs. Opening a writable database turns
 * foreign-key enforcement on so those cascades run. Any version change drops every table, empties
 * the cache directory and rebuilds the schema with no data.
 */
package ru.bellevio.android.tvg.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Downloader;
import app.epg.cache2.CacheFiles;

public class TvgDatabaseHelper extends SQLiteOpenHelper {

	private final Context context;

	public TvgDatabaseHelper(Context context) {
		// Schema version 8; raising it runs onUpgrade, which discards all stored data.
		super(context, "tvg.db", null, 8);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,url TEXT NOT NULL,last_modified INTEGER NOT NULL,time_zone INTEGER NOT NULL DEFAULT 1,lang TEXT )");
		db.execSQL("CREATE TABLE actual_sources (_id INTEGER PRIMARY KEY AUTOINCREMENT,source_id INTEGER NOT NULL REFERENCES sources(_id) ON DELETE CASCADE)");
		db.execSQL("CREATE TABLE channel_identifiers (_id INTEGER PRIMARY KEY AUTOINCREMENT,string_id TEXT NOT NULL,source_id INTEGER NOT NULL REFERENCES sources(_id) ON DELETE CASCADE,last_modified INTEGER NOT NULL,time_zone INTEGER NOT NULL DEFAULT 1,lang TEXT )");
		db.execSQL("CREATE TABLE channel_names (_id INTEGER PRIMARY KEY AUTOINCREMENT,channel_id INTEGER NOT NULL REFERENCES channel_identifiers(_id) ON DELETE CASCADE,name TEXT NOT NULL COLLATE NOCASE)");
		db.execSQL("CREATE TABLE programs (_id INTEGER PRIMARY KEY AUTOINCREMENT,channel_id INTEGER NOT NULL REFERENCES channel_identifiers(_id) ON DELETE CASCADE,start_time INTEGER NOT NULL,end_time INTEGER NOT NULL,title TEXT NOT NULL,subtitle TEXT,description TEXT,categories TEXT,icon TEXT)");
			
		// Each foreign-key column is indexed, which serves lookups by parent row and the cascading
		// deletes.
		db.execSQL("CREATE INDEX actual_sources_index ON actual_sources(source_id)");
		db.execSQL("CREATE INDEX channel_identifiers_index ON channel_identifiers(source_id)");
		db.execSQL("CREATE INDEX channel_names_index ON channel_names(channel_id)");
		db.execSQL("CREATE INDEX programs_index ON programs(channel_id)");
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
		
		// No migration happens: every table is dropped whatever the old and new versions are.
		db.execSQL("DROP TABLE IF EXISTS sources");
		db.execSQL("DROP TABLE IF EXISTS actual_sources");
		db.execSQL("DROP TABLE IF EXISTS channel_identifiers");
		db.execSQL("DROP TABLE IF EXISTS channel_names");
		db.execSQL("DROP TABLE IF EXISTS programs");
		
		// The cache directory is emptied along with the tables, so files and rows start over
		// together.
		Downloader.deleteChildren(CacheFiles.createCacheDir(context));
		
		onCreate(db);
	}
}
