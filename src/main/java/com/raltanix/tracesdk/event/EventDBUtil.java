/*
 * Wraps a process-wide SQLite event database behind a lazily created singleton. getInstance builds
 * the helper from the first Context passed in and ignores every later one. Each method asks the
 * helper for the writable database: saveEvent inserts, getEvents reads pending rows, the
 * clearEvent overloads delete by rid and clearEventAll empties the table. DBHelper creates the
 * table the first time the file is opened.
 */
package com.raltanix.tracesdk.event;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class EventDBUtil {
	
	private static final String DB_NAME = "mt_trace.db";
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the next open.
	 */
	private static final int version = 1;
	private DBHelper helper;
	private static EventDBUtil instance = null;
	

	private EventDBUtil(Context context) {
		this.helper = new DBHelper(context);
	}
	
	/**
	 * Synchronized so that concurrent first calls, such as onEvent and the upload thread, create
	 * only one instance.
	 */
	public static synchronized EventDBUtil getInstance(Context context) {
		if (instance == null) {
			instance = new EventDBUtil(context);
		}
		return instance;
	}
	

	
	public boolean saveEvent(Event event) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long row_id = db.insert(Event.TABLE_NAME, null, event.toContentValues());
		// insert returns -1 on failure and the new row id otherwise.
		if (row_id != -1) {
			return true;
		}
		return false;
	}
	
	public boolean clearEvent(Event event) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// True only if a row with that rid was removed.
		int row = db.delete(Event.TABLE_NAME, Event._ID + "=?", new String[]{String.valueOf(event.getRid())});
		if (row > 0) {
			return true;
		}
		return false;
	}
	
	public void clearEvent(List<Event> events) {
		SQLiteDatabase db = helper.getWritableDatabase();
        // Each event is deleted on its own; if a delete throws, the row is marked -1 instead, so
        // getEvents skips it.
        for(Event event:events){
            try{
                db.delete(Event.TABLE_NAME, Event._ID + "=?", new String[]{String.valueOf(event.getRid())});
            }catch(Exception e){
                e.printStackTrace();
                event.setStatus(-1);
                db.update(Event.TABLE_NAME, event.toContentValues(), Event._ID + "=" + event.getRid(), null);
            }
			
		}
	}
	
	/**
	 * An already empty table returns false.
	 */
	public boolean clearEventAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		int row = db.delete(Event.TABLE_NAME, null, null);
		if (row > 0) {
			return true;
		}
		return false;
	}
	
	public List<Event> getEvents(int limit) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The status filter skips rows marked -1, and the limit becomes the LIMIT clause, such as
		// 300.
		Cursor cursor = db.query(Event.TABLE_NAME, Event.COLUMNS, 
				Event.COLUMN_STATUS + ">-1" , 
				null, null, null, null, String.valueOf(limit));
		List<Event> events = Event.parseCursor(cursor);
		// Closed only after parseCursor has read every row.
		cursor.close();
		return events;
	}
	
	
	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created.
			db.execSQL(Event.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

}
