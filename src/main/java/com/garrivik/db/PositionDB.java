/*
 * Keeps pile positions of projects in a SQLite table, one logical record per pair of project id
 * and pile number, converting PilePosition objects through toContentValues and toData. Every
 * public method opens the database, does its work and closes it. save and saveAll look the pair up
 * first and then update the matching row or insert a new one, while insert and update skip that
 * lookup. Nearly every column is TEXT, so coordinates, lengths and times come back as strings, and
 * only type is read as an integer.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.CachePosition;
import com.garrivik.bean.PilePosition;

import java.util.ArrayList;
import java.util.List;

public class PositionDB {

	/**
	 * Kept only so that the helper's onUpgrade can pass it to CachePosition.clear.
	 */
	private Context context;
	private DBHelper helper;

	private static final String TABLE_NAME = "tb_position";

	private static final String _ID = "_id";

	private static final String ITEM_ID = "id";
	private static final String ITEM_PROJECT_ID = "project_id";
	private static final String ITEM_MACHINE_ID = "machine_id";
	private static final String ITEM_NO = "no";
	private static final String ITEM_STATUS = "status";
	private static final String ITEM_START_TIME = "start_time";
	private static final String ITEM_END_TIME = "end_time";
	private static final String ITEM_DEVIATION = "deviation";
	private static final String ITEM_LEN = "len";
	private static final String ITEM_DESCRIPTION = "description";
	private static final String ITEM_X = "x";
	private static final String ITEM_Y = "y";
	private static final String ITEM_Z = "z";
	private static final String ITEM_NX = "nx";
	private static final String ITEM_NY = "ny";
	private static final String ITEM_NZ = "nz";
	private static final String ITEM_SX = "sx";
	private static final String ITEM_SY = "sy";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_SZ = "sz";

	public PositionDB(Context context) {
		this.context = context;
		helper = new DBHelper(context);
	}

	/**
	 * No lookup is made, so a pile already stored for the project gains a second row.
	 */
	public void insert(PilePosition data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	public void delete(String projectId, String no) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Removes only the one pile whose project id and number both match the stored text.
		db.delete(TABLE_NAME, ITEM_PROJECT_ID + " = ? AND " + ITEM_NO + " = ?",
				new String[] { projectId, no });
		db.close();
	}

	/**
	 * Removes every pile of the project.
	 */
	public void delete(String projectId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, ITEM_PROJECT_ID + " = ?",
				new String[] { projectId });
		db.close();
	}

	public void update(PilePosition data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// The project id is turned into a string with String.valueOf to bind against the TEXT
		// column. If no row matches, nothing is written, unlike save.
		db.update(TABLE_NAME, toContentValues(data), ITEM_PROJECT_ID
				+ " = ? AND " + ITEM_NO + " = ?",
				new String[] { String.valueOf(data.getProjectId()),
						data.getPile_no() });
		db.close();
	}

	public void save(PilePosition data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_PROJECT_ID
				+ " = ? AND " + ITEM_NO + " = ?",
				new String[] { String.valueOf(data.getProjectId()),
						data.getPile_no() }, null, null, null);
		// Updates when the pair exists and inserts otherwise, so repeated saves keep one row per
		// pile.
		if (cursor.moveToFirst()) {
			db.update(TABLE_NAME, toContentValues(data), ITEM_PROJECT_ID
					+ " = ? AND " + ITEM_NO + " = ?",
					new String[] { String.valueOf(data.getProjectId()),
							data.getPile_no() });
		} else {
			db.insert(TABLE_NAME, null, toContentValues(data));
		}
		cursor.close();
		db.close();
	}

	public void saveAll(List<PilePosition> list) {
		// One database handle serves the whole list, and each item gets its own lookup cursor,
		// closed before the next item. An empty list only opens and closes the database. A later
		// item with the same project and pile number updates the row an earlier item inserted.
		SQLiteDatabase db = helper.getWritableDatabase();
		for (PilePosition data : list) {
			Cursor cursor = db.query(TABLE_NAME, null, ITEM_PROJECT_ID
					+ " = ? AND " + ITEM_NO + " = ?",
					new String[] { String.valueOf(data.getProjectId()),
							data.getPile_no() }, null, null, null);
			if (cursor.moveToFirst()) {
				db.update(TABLE_NAME, toContentValues(data), ITEM_PROJECT_ID
						+ " = ? AND " + ITEM_NO + " = ?",
						new String[] { String.valueOf(data.getProjectId()),
								data.getPile_no() });
			} else {
				db.insert(TABLE_NAME, null, toContentValues(data));
			}
			cursor.close();
		}
		db.close();
	}

	public PilePosition get(String projectId, String no) {
		PilePosition item = null;
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_PROJECT_ID
				+ " = ? AND " + ITEM_NO + " = ?", new String[] { projectId, no },
				null, null, null);
		// Returns null when no row matches.
		if (cursor.moveToFirst()) {
			item = toData(cursor);
		}
		cursor.close();
		db.close();
		return item;
	}

	public List<PilePosition> getAll(String projectId) {
		List<PilePosition> items = new ArrayList<PilePosition>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_PROJECT_ID + " = ?",
				new String[] { projectId }, null, null,
				ITEM_NO + " ASC");
		if (cursor.moveToFirst()) {
			do {
				items.add(toData(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return items;
	}

	/**
	 * Every field is written on each save or update, so a null getter result clears that column.
	 */
	private ContentValues toContentValues(PilePosition data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_ID, data.getId());
		cv.put(ITEM_PROJECT_ID, data.getProjectId());
		cv.put(ITEM_MACHINE_ID, data.getMachineId());
		cv.put(ITEM_NO, data.getPile_no());
		cv.put(ITEM_STATUS, data.getStatus());
		cv.put(ITEM_START_TIME, data.getStartTime());
		cv.put(ITEM_END_TIME, data.getEndTime());
		cv.put(ITEM_DEVIATION, data.getDeviation());
		cv.put(ITEM_LEN, data.getLen());
		cv.put(ITEM_DESCRIPTION, data.getDescription());
		cv.put(ITEM_X, data.getX());
		cv.put(ITEM_Y, data.getY());
		cv.put(ITEM_Z, data.getZ());
		cv.put(ITEM_NX, data.getNx());
		cv.put(ITEM_NY, data.getNy());
		cv.put(ITEM_NZ, data.getNz());
		cv.put(ITEM_SX, data.getSx());
		cv.put(ITEM_SY, data.getSy());
		cv.put(ITEM_SZ, data.getSz());
		cv.put(ITEM_TYPE, data.getType());
		return cv;
	}

	private PilePosition toData(Cursor cursor) {
		PilePosition data = new PilePosition();
		// id is read with getInt although its column is TEXT; SQLite converts the stored text, and
		// text that is not numeric reads as 0.
		data.setId(cursor.getInt(cursor.getColumnIndex(ITEM_ID)));
		data.setProjectId(cursor.getString(cursor
				.getColumnIndex(ITEM_PROJECT_ID)));
		data.setMachineId(cursor.getString(cursor.getColumnIndex(ITEM_MACHINE_ID)));
		data.setPile_no(cursor.getString(cursor.getColumnIndex(ITEM_NO)));
		data.setStatus(cursor.getString(cursor.getColumnIndex(ITEM_STATUS)));
		data.setStartTime(cursor.getString(cursor.getColumnIndex(ITEM_START_TIME)));
		data.setEndTime(cursor.getString(cursor.getColumnIndex(ITEM_END_TIME)));
		data.setDeviation(cursor.getString(cursor.getColumnIndex(ITEM_DEVIATION)));
		data.setLen(cursor.getString(cursor.getColumnIndex(ITEM_LEN)));
		data.setDescription(cursor.getString(cursor
				.getColumnIndex(ITEM_DESCRIPTION)));
		data.setX(cursor.getString(cursor.getColumnIndex(ITEM_X)));
		data.setY(cursor.getString(cursor.getColumnIndex(ITEM_Y)));
		data.setZ(cursor.getString(cursor.getColumnIndex(ITEM_Z)));
		data.setNx(cursor.getString(cursor.getColumnIndex(ITEM_NX)));
		data.setNy(cursor.getString(cursor.getColumnIndex(ITEM_NY)));
		data.setNz(cursor.getString(cursor.getColumnIndex(ITEM_NZ)));
		data.setSx(cursor.getString(cursor.getColumnIndex(ITEM_SX)));
		data.setSy(cursor.getString(cursor.getColumnIndex(ITEM_SY)));
		data.setSz(cursor.getString(cursor.getColumnIndex(ITEM_SZ)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		return data;
	}

	private class DBHelper extends SQLiteOpenHelper {

		private static final String NAME = "position.db";

		/**
		 * Raising the version runs onUpgrade, which drops all stored positions.
		 */
		private static final int VERSION = 6;

		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
				+ " (_id integer primary key autoincrement, "
				+ ITEM_ID + " TEXT " + ", " + ITEM_PROJECT_ID + " TEXT " + ", "
				+ ITEM_MACHINE_ID + " TEXT " + ", " + ITEM_NO + " TEXT " + ", "
				+ ITEM_STATUS + " TEXT " + ", " + ITEM_START_TIME + " TEXT " + ", " + ITEM_END_TIME + " TEXT " + ", "
				+ ITEM_DEVIATION + " TEXT " + ", " + ITEM_LEN + " TEXT " + ", " + ITEM_DESCRIPTION + " TEXT " + ", "
				+ ITEM_X + " TEXT " + ", " + ITEM_Y + " TEXT " + ", " + ITEM_Z + " TEXT " + ", " + ITEM_NX + " TEXT " + ", "
				+ ITEM_NY + " TEXT " + ", " + ITEM_NZ + " TEXT " + ", " + ITEM_SX + " TEXT " + ", " + ITEM_SY + " TEXT " + ", "
				+ ITEM_TYPE + " integer " + ", " + ITEM_SZ + " TEXT " + ") ";

		public DBHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			// Calls CachePosition.clear with the saved context between dropping and recreating the
			// table.
			CachePosition.clear(context);
			onCreate(db);
		}
	}
}
