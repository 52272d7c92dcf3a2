/*
 * Keeps finished counts in table counts of fmcounter.db, with an AUTOINCREMENT _id and columns
 * start_time, finish_time and count. addCount inserts a CountRecord, query reads every row back in
 * _id order with count_id filled in, and delete removes one row by that id. Every method opens the
 * database through getWritableDatabase or getReadableDatabase, which SQLiteOpenHelper reuses until
 * close is called.
 */
package com.dordavia.fmcounter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The finished counts, one row a session, in the SQLite table counts.
 */
public class CountDBHelper extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "counts";

	public CountDBHelper(Context context) {
		// Version 1; onUpgrade is empty, so raising this number leaves the existing table as it
		// is.
		super(context, "fmcounter.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " start_time INTEGER, finish_time INTEGER, count INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addCount(CountRecord countRecord) {
		ContentValues values = new ContentValues();
		values.put("start_time", countRecord.startTime);
		values.put("finish_time", countRecord.finishTime);
		values.put("count", countRecord.count);
		// count_id is not written; SQLite assigns _id on insert.
		getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	/**
	 * All counts, oldest first.
	 */
	public List<CountRecord> query() {
		List<CountRecord> counts = new ArrayList<CountRecord>();
		Cursor cursor = getReadableDatabase().query(TABLE_NAME,
				new String[] { "_id", "start_time", "finish_time", "count" }, null, null, null, null, "_id");
		while (cursor.moveToNext()) {
			// Cursor indexes follow the projection above: 0 is _id, 1 start_time, 2 finish_time, 3
			// count.
			CountRecord countRecord = new CountRecord(cursor.getLong(1), cursor.getLong(2), cursor.getInt(3));
			countRecord.count_id = cursor.getInt(0);
			counts.add(countRecord);
		}
		cursor.close();
		return counts;
	}

	public void delete(int countId) {
		// Deleting an id that no row has changes nothing.
		getWritableDatabase().delete(TABLE_NAME, "_id=?", new String[] { String.valueOf(countId) });
	}
}
