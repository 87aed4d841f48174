/*
 * Keeps one SQLite table of device numbers and start times. A caller builds the adapter and calls
 * openDB, which creates a DatabaseHelper with the CREATE TABLE text and stores a writable handle.
 * insert, the delete methods and both select methods all use that stored handle, and closeDB
 * releases it. Calling a data method before openDB uses a null handle.
 */
package com.drarano.mydlinkbase.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drarano.mydlinkbase.util.Loger;

/*
 * DataBase 操作類
 */
public class MyDatabaseAdapter {

	private static final String COLUMN_ID = "_id";
	/*******************************************************************************************************
	 * 数据库 版本號 前缀常量
	 ******************************************************************************************************/

	static public final int DATABASE_VERSION = 1;

	private static final String START_TIME = "start_time";
	private static final String DEVICE_NUMBER = "device_number";

	private Context context = null;

	private SQLiteDatabase db = null;
	private DatabaseHelper dbHelper = null;
	

	private String databaseName = "";

	private static final String TABLE_NAME = "fw_uprade";

	/*******************************************************************************************************
	 * 创建表格使用的命令
	 ******************************************************************************************************/
	static public final String TABLE_CREATE = "CREATE TABLE "
			+ TABLE_NAME
			+ "("
			+ COLUMN_ID
			+ " INTEGER PRIMARY KEY, " + DEVICE_NUMBER
			+ " INTEGER NOT NULL, "
			+ START_TIME + " INTEGER NOT NULL)";

	public MyDatabaseAdapter(final Context context, String databaseName) {
		this.context = context;
		this.databaseName = databaseName;
	}

	/**
	 * 打开 SQLite 数据库，使用SQL前，请记得先执行openDB()。
	 * 
	 * @param databaseName 资料库名称
	 * @return 可写的 SQLiteDatabase
	 */
	public SQLiteDatabase openDB(String databaseName) {

		// The helper gets the create statement, table name and DATABASE_VERSION. openDB uses its
		// own argument for the file name, not the name given to the constructor.
		dbHelper = new DatabaseHelper(this.context, // 当前的Context
				databaseName, // 资料库名称
				null, // Cursor
				DATABASE_VERSION, // 版本
						TABLE_CREATE, // table create
						TABLE_NAME);

		db = dbHelper.getWritableDatabase(); // 建立db

		return db;
	}

	/**
	 * 关闭 SQLite 数据库及 DatabaseHelper。
	 */
	public void closeDB() {

		// The handle is closed before the helper. Both are set only by openDB, so calling this
		// first throws NullPointerException.
		db.close(); // 关闭连接

		dbHelper.close();
	}

	// 插入数据
	public void insert(int number, int time) {
		ContentValues cv;
		// Errors are printed and swallowed, so the caller gets no signal. SQLiteDatabase.insert
		// also reports some failures by returning -1 rather than throwing, and that value is
		// dropped here.
		try {
			cv = new ContentValues();
			cv.put(DEVICE_NUMBER, number);
			cv.put(START_TIME, time);

			db.insert(TABLE_NAME, null, cv);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	

	// 删除数据
	public void deleteAll() {
		
		// Removes every row but keeps the table.
		db.execSQL("DELETE  FROM " + TABLE_NAME);

	}

	/**
	 * 删除
	 * 
	 * @param deviceNumber
	 */
	public void deleteByNumber(int deviceNumber) {
		// deviceNumber is an int, so joining it into the SQL always gives a plain numeric literal.
		db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + DEVICE_NUMBER + "="
				+ deviceNumber);

	}

	/**
	 * 查询
	 * @param deviceNum
	 * @return
	 */
	public Cursor select(int deviceNum) {
		
		Cursor cursor = null;

		try {

			String selectSql = "SELECT * FROM " + TABLE_NAME + " WHERE "
					+ DEVICE_NUMBER + "=" + deviceNum;
			// The caller owns the returned cursor and must close it. If the query throws, null is
			// returned.
			cursor = db.rawQuery(selectSql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;

	}
	/**
	 * 查询
	 * @return
	 */
	public Cursor select() {

		Cursor cursor = null;
		
		try {

			String selectSql = "SELECT * FROM " + TABLE_NAME;
			Loger.d("sql:" + selectSql);
			// Returns every row. As above, the result is null if the query throws.
			cursor = db.rawQuery(selectSql, null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return cursor;

	}

}
