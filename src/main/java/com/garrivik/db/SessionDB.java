/*
 * Stores chat session rows in one local SQLite table, with the triple uid, sid and type serving as
 * the lookup key. Conversion between Session objects and rows goes through toContentValues and
 * toData. Each public method opens a database handle from the helper, runs its query or write, and
 * closes the handle before returning, so no connection is held between calls. save is the
 * insert-or-update path, while insert adds a row unconditionally; lists come back newest first by
 * the time column.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.Session;

import java.util.ArrayList;
import java.util.List;

public class SessionDB {

	/**
	 * These column names are shared by the schema, the ContentValues builder and the cursor
	 * reader, so renaming one here changes all three together.
	 */
	private static final String TABLE_NAME = "tb_session";
	private DBHelper helper;

	private static final String _ID = "_id";
	private static final String ITEM_UID = "uid";
	private static final String ITEM_SID = "sid";
	private static final String ITEM_NAME = "name";
	private static final String ITEM_IMG = "img";
	private static final String ITEM_MSG = "msg";
	private static final String ITEM_TIME = "time";
	private static final String ITEM_UNREAD = "unread";
	private static final String ITEM_TYPE = "type";
	private static final String ITEM_TOP = "top";
	private static final String ITEM_SHOW = "show";
	private static final String ITEM_TIP = "tip";

	public SessionDB(Context context) {

		helper = new DBHelper(context);
	}

	/**
	 * Adds a row without checking for an existing uid/sid/type match, so calling it twice for the
	 * same session leaves two rows; use save when the session may already exist.
	 */
	public void insert(Session data) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.insert(TABLE_NAME, null, toContentValues(data));

		db.close();
	}

	public void delete(String uid, String sid, int type) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.delete(TABLE_NAME, ITEM_UID + " = ? AND " + ITEM_SID + " = ? AND "
				+ ITEM_TYPE + " = ?",
				new String[] { uid, sid, String.valueOf(type) });

		db.close();
	}

	/**
	 * Removes every session that belongs to the user, whatever its sid or type.
	 */
	public void delete(String uid) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.delete(TABLE_NAME, ITEM_UID + " = ?", new String[] { uid });

		db.close();
	}

	/**
	 * Overwrites all columns of the rows matching the session's own uid, sid and type; if none
	 * match, nothing is written and no row is created.
	 */
	public void update(Session data) {

		SQLiteDatabase db = helper.getWritableDatabase();

		db.update(TABLE_NAME, toContentValues(data), ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ? AND " + ITEM_TYPE + " = ?",
				new String[] { String.valueOf(data.getUid()), data.getSid(),
						String.valueOf(data.getType()) });

		db.close();
	}

	/**
	 * Returns null when no row matches; if duplicate rows exist, only the first one the cursor
	 * yields is converted.
	 */
	public Session get(String uid, String sid, int type) {

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ? AND " + ITEM_TYPE + " = ?", new String[] {
				uid, sid, String.valueOf(type) }, null, null, null);

		Session data = null;

		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}

		cursor.close();
		db.close();

		return data;
	}
	
	/**
	 * Looks the triple up first and then updates the match or inserts a new row. The lookup and
	 * the write share this one writable handle, which is closed only after the cursor.
	 */
	public void save(Session data) {

		SQLiteDatabase db = helper.getWritableDatabase();
		
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ? AND " + ITEM_TYPE + " = ?", new String[] {
						data.getUid(), data.getSid(), String.valueOf(data.getType()) }, null, null, null);
		
		if (cursor.moveToFirst()) {
			db.update(TABLE_NAME, toContentValues(data), ITEM_UID + " = ? AND "
					+ ITEM_SID + " = ? AND " + ITEM_TYPE + " = ?",
					new String[] { String.valueOf(data.getUid()), data.getSid(),
							String.valueOf(data.getType()) });
		}
		else {
			db.insert(TABLE_NAME, null, toContentValues(data));
		}

		cursor.close();
		db.close();
	}
	
	public List<Session> getAll(String uid) {

		List<Session> items = new ArrayList<Session>();

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ?",
				new String[] { uid }, null, null, ITEM_TIME + " DESC");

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
	 * Sums the unread column over all of the user's sessions, e.g. rows holding 3, 0 and 2 give 5;
	 * a user with no rows gives 0. The time ordering has no effect on the sum.
	 */
	public int getAllUnreadCount(String uid) {

		int cnt = 0;

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ?",
				new String[] { uid }, null, null, ITEM_TIME + " DESC");

		if (cursor.moveToFirst()) {

			do {

				Session session = toData(cursor);
				cnt += session.getUnread();

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return cnt;
	}
	
	public List<Session> getAll(String uid, int type) {

		List<Session> items = new ArrayList<Session>();

		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_TYPE + " = ?",
				new String[] { uid, String.valueOf(type) }, null, null,
				ITEM_TIME + " DESC");

		if (cursor.moveToFirst()) {

			do {

				items.add(toData(cursor));

			} while (cursor.moveToNext());
		}

		cursor.close();
		db.close();

		return items;
	}

	private class DBHelper extends SQLiteOpenHelper {

		private static final String NAME = "session.db";
		private static final int VERSION = 8;

		/**
		 * No unique constraint covers uid, sid and type, so keeping one row per triple depends on
		 * callers using save. The time column is declared with the type name long, which SQLite
		 * gives integer affinity.
		 */
		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
				+ " (" + _ID + " integer primary key autoincrement, " + ITEM_UID
				+ " TEXT , " + ITEM_SID + " TEXT , " + ITEM_NAME + " TEXT , "
				+ ITEM_IMG + " TEXT ," + ITEM_MSG + " TEXT ," + ITEM_UNREAD
				+ " integer ," + ITEM_TYPE + " integer ," + ITEM_TOP
				+ " integer ," + ITEM_SHOW + " integer ," + ITEM_TIP
				+ " integer ," + ITEM_TIME + " long ) ";

		public DBHelper(Context context) {
			super(context, NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards every stored session rather than migrating it, so raising VERSION
			// empties the table on existing installs.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

	private ContentValues toContentValues(Session data) {

		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_UNREAD, data.getUnread());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_TOP, data.getTop());
		cv.put(ITEM_SHOW, data.getShow());
		cv.put(ITEM_TIP, data.getTip());
		return cv;
	}

	/**
	 * Columns are found by name, so this works for any query that selects all columns, as every
	 * query here does by passing null for the column list.
	 */
	private Session toData(Cursor cursor) {

		Session data = new Session();
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setSid(cursor.getString(cursor.getColumnIndex(ITEM_SID)));
		data.setName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
		data.setImg(cursor.getString(cursor.getColumnIndex(ITEM_IMG)));
		data.setMsg(cursor.getString(cursor.getColumnIndex(ITEM_MSG)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setUnread(cursor.getInt(cursor.getColumnIndex(ITEM_UNREAD)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setTop(cursor.getInt(cursor.getColumnIndex(ITEM_TOP)));
		data.setShow(cursor.getInt(cursor.getColumnIndex(ITEM_SHOW)));
		data.setTip(cursor.getInt(cursor.getColumnIndex(ITEM_TIP)));
		return data;
	}

}
