/*
 * Persists chat messages in a SQLite table where a message is identified by the combination of
 * uid, sid and mid, mapping MessageItem objects to rows and back through toContentValues and
 * toData. Each public method opens the database, runs one query or write and closes it, so calls
 * stand alone and share no cursor or connection. Reads return a single message, an existence
 * check, a count, the oldest time, or the newest messages of one uid and sid returned oldest
 * first. Writes range from inserting one item to clearing the whole table, with narrower updates
 * for state and file path.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garrivik.bean.MessageItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MessageDB {

	private DBHelper helper;

	private static final String TABLE_NAME = "tb_message";

	private static final String _ID = "_id";

	private static final String ITEM_UID = "uid";

	private static final String ITEM_SID = "sid";

	private static final String ITEM_MID = "mid";

	private static final String ITEM_NAME = "name";

	private static final String ITEM_IMG = "img";

	private static final String ITEM_MSG = "msg";

	private static final String ITEM_TIME = "time";

	private static final String ITEM_STATE = "state";

	private static final String ITEM_SENDER = "sender";

	private static final String ITEM_INCOME = "income";

	private static final String ITEM_TYPE = "type";

	private static final String ITEM_EXTRA = "extra";

	private static final String ITEM_FILE_URL = "file_url";

	private static final String ITEM_FILE_NAME = "file_name";

	private static final String ITEM_FILE_PATH = "file_path";

	private static final String ITEM_FILE_SIZE = "file_size";

	public MessageDB(Context context) {
		helper = new DBHelper(context);
	}

	/**
	 * Plain insert with no existence check: inserting the same uid, sid and mid twice leaves two
	 * rows, and single-row reads then see only the first.
	 */
	public void insert(MessageItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(TABLE_NAME, null, toContentValues(data));
		db.close();
	}

	/**
	 * Deletion widens as keys are dropped. This overload removes one message, the next removes all
	 * messages of one uid and sid, deleteAll(uid) removes everything for a uid, and deleteAll()
	 * empties the table.
	 */
	public void delete(String uid, String sid, String mid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, ITEM_UID + " = ? AND " + ITEM_SID + " = ? AND "
				+ ITEM_MID + " = ?", new String[] { uid, sid, mid });
		db.close();
	}

	public void delete(String uid, String sid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, ITEM_UID + " = ? AND " + ITEM_SID + " = ?",
				new String[] { uid, sid });
		db.close();
	}

	public void deleteAll(String uid) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, ITEM_UID + " = ?", new String[] { uid });
		db.close();
	}

	public void deleteAll() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(TABLE_NAME, null, null);
		db.close();
	}

	public void update(MessageItem data) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Rows are matched by the item's own uid, sid and mid, so these three cannot be changed
		// through update. Every other column is overwritten, including with null values carried by
		// the item.
		db.update(TABLE_NAME, toContentValues(data), ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ? AND " + ITEM_MID + " = ?", new String[] {
				data.getUid(), data.getSid(), data.getMid() });
		db.close();
	}

	/**
	 * Without uid this matches rows of every uid that share the sid and mid, unlike the
	 * four-argument overload.
	 */
	public void updateState(String sid, String mid, int state) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STATE, state);
		db.update(TABLE_NAME, cv, ITEM_SID + " = ? AND " + ITEM_MID + " = ?",
				new String[] { sid, mid });
		db.close();
	}

	public void updateState(String uid, String sid, String mid, int state) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ITEM_STATE, state);
		db.update(TABLE_NAME, cv, ITEM_UID + " = ? AND " + ITEM_SID
				+ " = ? AND " + ITEM_MID + " = ?", new String[] { uid, sid,
				mid });
		db.close();
	}

	/**
	 * Like updateState(sid, mid, state), this sets the path on all rows with that sid and mid,
	 * whatever their uid.
	 */
	public void updateFilePath(String sid, String mid, String filePath) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(ITEM_FILE_PATH, filePath);
		db.update(TABLE_NAME, cv, ITEM_SID + " = ? AND " + ITEM_MID + " = ?",
				new String[] { sid, mid });
		db.close();
	}

	public MessageItem get(String uid, String sid, String mid) {
		MessageItem data = null;
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ? AND " + ITEM_MID + " = ?", new String[] {
				uid, sid, mid }, null, null, null);
		if (cursor.moveToFirst()) {
			data = toData(cursor);
		}
		cursor.close();
		db.close();
		return data;
	}

	/**
	 * sid plays no part here; any row with this uid and mid counts as existing.
	 */
	public boolean isExist(String uid, String mid) {
		boolean exist = false;
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_MID + " = ?", new String[] { uid, mid }, null, null,
				null);
		if (cursor.moveToFirst()) {
			exist = true;
		}
		cursor.close();
		db.close();
		return exist;
	}

	public int getTotal(String uid, String sid) {
		int total = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ?", new String[] { uid, sid }, null, null,
				null);
		// Counts matching rows by stepping the cursor; no rows gives 0.
		if (cursor.moveToFirst()) {
			do {
				total++;
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		return total;
	}

	public List<MessageItem> get(String uid, String sid, int pager, int size) {
		// The limit grows with the page number, so the result holds every page up to this one. For
		// example, pager 2 and size 20 fetch the 40 newest rows, while pager 0 gives a limit of 0
		// and an empty list.
		int num = size * pager;
		List<MessageItem> items = new ArrayList<MessageItem>();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ?", new String[] { uid, sid }, null, null,
				ITEM_TIME + " DESC", "" + num);
		if (cursor.moveToFirst()) {
			do {
				items.add(toData(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		db.close();
		// The query sorts newest first so that the limit keeps the latest rows. Reversing returns
		// the list in ascending time.
		Collections.reverse(items);
		return items;
	}

	public long getOldestMessageTime(String uid, String sid) {
		// Falls back to the current time when the conversation has no messages.
		long time = System.currentTimeMillis();
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, ITEM_UID + " = ? AND "
				+ ITEM_SID + " = ?", new String[] { uid, sid }, null, null,
				ITEM_TIME + " ASC", "0,1");
		if (cursor.moveToFirst()) {
			MessageItem item = toData(cursor);
			time = item.getTime();
		}
		cursor.close();
		db.close();
		return time;
	}

	private ContentValues toContentValues(MessageItem data) {
		ContentValues cv = new ContentValues();
		cv.put(ITEM_UID, data.getUid());
		cv.put(ITEM_SID, data.getSid());
		cv.put(ITEM_MID, data.getMid());
		cv.put(ITEM_TYPE, data.getType());
		cv.put(ITEM_NAME, data.getName());
		cv.put(ITEM_IMG, data.getImg());
		cv.put(ITEM_MSG, data.getMsg());
		cv.put(ITEM_TIME, data.getTime());
		cv.put(ITEM_STATE, data.getState());
		cv.put(ITEM_SENDER, data.getSender());
		// income is stored as 1 or 0, and toData treats only 1 as true.
		cv.put(ITEM_INCOME, data.isIncome() ? 1 : 0);
		cv.put(ITEM_EXTRA, data.getExtra());
		cv.put(ITEM_FILE_URL, data.getFileUrl());
		cv.put(ITEM_FILE_NAME, data.getFileName());
		cv.put(ITEM_FILE_PATH, data.getFilePath());
		cv.put(ITEM_FILE_SIZE, data.getFileSize());
		return cv;
	}

	private MessageItem toData(Cursor cursor) {
		MessageItem data = new MessageItem();
		data.setUid(cursor.getString(cursor.getColumnIndex(ITEM_UID)));
		data.setMid(cursor.getString(cursor.getColumnIndex(ITEM_MID)));
		data.setSid(cursor.getString(cursor.getColumnIndex(ITEM_SID)));
		data.setName(cursor.getString(cursor.getColumnIndex(ITEM_NAME)));
		data.setImg(cursor.getString(cursor.getColumnIndex(ITEM_IMG)));
		data.setMsg(cursor.getString(cursor.getColumnIndex(ITEM_MSG)));
		data.setTime(cursor.getLong(cursor.getColumnIndex(ITEM_TIME)));
		data.setState(cursor.getInt(cursor.getColumnIndex(ITEM_STATE)));
		data.setType(cursor.getInt(cursor.getColumnIndex(ITEM_TYPE)));
		data.setSender(cursor.getString(cursor.getColumnIndex(ITEM_SENDER)));
		data.setIncome(cursor.getInt(cursor.getColumnIndex(ITEM_INCOME)) == 1);
		data.setExtra(cursor.getString(cursor.getColumnIndex(ITEM_EXTRA)));
		data.setFileUrl(cursor.getString(cursor.getColumnIndex(ITEM_FILE_URL)));
		data.setFileName(cursor
				.getString(cursor.getColumnIndex(ITEM_FILE_NAME)));
		data.setFilePath(cursor
				.getString(cursor.getColumnIndex(ITEM_FILE_PATH)));
		data.setFileSize(cursor.getLong(cursor.getColumnIndex(ITEM_FILE_SIZE)));
		return data;
	}

	private class DBHelper extends SQLiteOpenHelper {

		private static final String NAME = "message.db";

		/**
		 * onUpgrade drops the table, so raising this number wipes all stored messages.
		 */
		private static final int VERSION = 2;

		/**
		 * time and file_size are declared "long", which SQLite maps to NUMERIC affinity, so the
		 * whole numbers written by toContentValues are kept as integers.
		 */
		private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
				+ " (_id integer primary key autoincrement, "
				+ ITEM_UID + " TEXT " + ", " + ITEM_SID + " TEXT " + ", "
				+ ITEM_MID + " TEXT " + ", " + ITEM_NAME + " TEXT " + ", "
				+ ITEM_IMG + " TEXT " + "," + ITEM_MSG + " TEXT " + ","
				+ ITEM_SENDER + " TEXT " + "," + ITEM_STATE + " integer " + ","
				+ ITEM_TYPE + " integer " + "," + ITEM_INCOME + " integer "
				+ "," + ITEM_EXTRA + " TEXT " + "," + ITEM_FILE_URL + " TEXT "
				+ "," + ITEM_FILE_NAME + " TEXT " + "," + ITEM_FILE_PATH
				+ " TEXT " + "," + ITEM_FILE_SIZE + " long " + "," + ITEM_TIME
				+ " long " + ") ";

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
			onCreate(db);
		}
	}
}
