/*
 * Represents one recorded event and maps it to and from a row of the mt_trace table. The public
 * constructor stamps the current time and the default time zone, and starts with empty params. The
 * private constructor is used by parseCursor, which fills the fields from a cursor row, including
 * the database id. The column name constants are shared by CREATE_TABLE, toContentValues and
 * parseCursor, so the schema and the row mapping use the same names.
 */
package com.raltanix.tracesdk.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Event implements BaseColumns{

	/**
	 * Database _ID of the row; it stays zero for a new event and is set only when the event is
	 * read back, and deletes go by it.
	 */
	private long rid;
	private String eventId;
	private String label = "";
	/**
	 * Milliseconds since the epoch, taken when the event is constructed.
	 */
	private long occurtime;
	private String timeZone;
	/**
	 * Extra key-value data; it is stored in the database as its JSON text.
	 */
	private JSONObject params;
	/**
	 * Zero for new events; it is set to -1 when a delete fails, which hides the row from
	 * getEvents.
	 */
	private int status;

	private Event() {

	}

	public Event(String event_id, String lb) {
		eventId = event_id;
		label = lb;
		occurtime = System.currentTimeMillis();
		timeZone = Calendar.getInstance().getTimeZone().getID();
		params = new JSONObject();
	}

	public long getRid() {
		return rid;
	}

	public void setRid(long rid) {
		this.rid = rid;
	}

	public String getEventId() {
		return eventId;
	}

	public String getLabel() {
		return label;
	}

	public JSONObject getParams() {
		return params;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public long getOccurtime() {
		return occurtime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * A failed put is printed and ignored, leaving params without that key.
	 */
	public void addParam(String key, String val) {
		try {
			params.put(key, val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static final String TABLE_NAME = "mt_trace";
	public static String COLUMN_EVENT_ID = "event_id";
	public static String COLUMN_LABEL = "label";
	public static String COLUMN_PARAMS = "param_map";
	public static String COLUMN_OCCURTIME = "occurtime";
	public static String COLUMN_TIME_ZONE = "time_zone";
	public static String COLUMN_STATUS = "status";

	/**
	 * Projection used by getEvents; parseCursor looks columns up by name, so their order here does
	 * not matter.
	 */
	public static final String[] COLUMNS = { _ID, COLUMN_EVENT_ID, COLUMN_LABEL,
			COLUMN_OCCURTIME, COLUMN_PARAMS, COLUMN_TIME_ZONE, COLUMN_STATUS };
	/**
	 * AUTOINCREMENT makes SQLite hand out ids that are not reused after rows are deleted.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" + _ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_EVENT_ID + " TEXT," + COLUMN_LABEL
			+ " TEXT," + COLUMN_OCCURTIME + " INTEGER," + COLUMN_TIME_ZONE + " TEXT,"
			+ COLUMN_PARAMS + " TEXT," + COLUMN_STATUS + " INTEGER" + ");";

	/**
	 * _ID is left out, so an insert lets SQLite assign it, while the update in clearEvent rewrites
	 * every other column.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_EVENT_ID, eventId);
		values.put(COLUMN_LABEL, label);
		values.put(COLUMN_OCCURTIME, occurtime);
		values.put(COLUMN_STATUS, status);
		values.put(COLUMN_TIME_ZONE, timeZone);
		values.put(COLUMN_PARAMS, params.toString());
		return values;
	}
	
	
	/**
	 * A null cursor returns null and a cursor with no rows returns an empty list; moveToNext walks
	 * every row from the cursor's current position.
	 */
	public static List<Event> parseCursor(Cursor cursor) {
		if(cursor == null)
			return null;
		List<Event> ret = new ArrayList<Event>();
		while(cursor.moveToNext()) {
			Event item = new Event();
			item.rid = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
			item.eventId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_EVENT_ID));
			item.label = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LABEL));
			item.occurtime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_OCCURTIME));
			item.timeZone = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TIME_ZONE));
			item.status = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_STATUS));
			String param_str = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PARAMS));
			try {
				// If the stored text is not valid JSON, params stays null for this item.
				item.params = new JSONObject(param_str);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ret.add(item);
		}
		return ret;
	}
	
}
