/*
 * Builds a new database by running the subclass's upgrade steps from version 0 up to the current
 * version, then calling createTables, so upgrades always run before createTables.
 */
package ru.bellevio.android.iptv.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

abstract class BaseDatabaseHelper extends SQLiteOpenHelper {

    private int version;

    BaseDatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, databaseName, null, version);
        this.version = version;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        onUpgrade(database, 0, version);
        createTables(database);
    }

    protected abstract void createTables(SQLiteDatabase database);
}
