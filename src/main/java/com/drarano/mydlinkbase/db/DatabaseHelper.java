/*
 * SQLiteOpenHelper for a single table: onCreate runs the CREATE statement passed in. Any version
 * change drops that table by name and recreates it empty, so stored rows do not survive an
 * upgrade.
 */
package com.drarano.mydlinkbase.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Opens a database holding one table, made by the given CREATE statement. */
public class DatabaseHelper extends SQLiteOpenHelper {
	private final String tableCreate;
	private final String tableName;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			String tableCreate, String tableName) {
		super(context, name, factory, version);
		this.tableCreate = tableCreate;
		this.tableName = tableName;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(tableCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		onCreate(db);
	}
}
