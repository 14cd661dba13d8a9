/*
 * Stores string values under string keys in one SQLite table and stamps every write with the
 * current time in milliseconds. Each public method opens the database through the helper, does one
 * lookup or write and closes it again, so an instance holds no open connection between calls. save
 * updates the row when the key is found and inserts otherwise, which keeps one row per key as long
 * as all writes go through save.
 */
package com.garrivik.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CacheDB {

    private static final String TAG = CacheDB.class.getSimpleName();

    private DBHelper helper;

    private static final String TABLE_NAME = "tb_cache";

    private static final String _ID = "_id";

    private static final String ITEM_KEY = "keycode";

    private static final String ITEM_VALUE = "result";

    private static final String ITEM_TIME = "time";

    public CacheDB(Context context) {
        helper = new DBHelper(context);
    }

    /**
     * Deletes every row with this key; an unknown key changes nothing.
     */
    public void delete(String key) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.delete(TABLE_NAME , ITEM_KEY+" = ?" ,
                new String[] { key });
        db.close();
    }

    /**
     * Returns null when the key has no row; if there are several rows, only the first is read.
     */
    public String get(String key) {
        String data = null;
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME , null , ITEM_KEY+" = ?" ,
                new String[] { key }, null , null , null);
        if (cursor.moveToFirst()) {
            data = toData(cursor);
        }
        cursor.close();
        db.close();
        return data;
    }

    public void save(String key , String value) {
        SQLiteDatabase db = helper.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME , null ,  ITEM_KEY+" = ?" ,
                new String[] { key }, null , null , null);
        // The update covers every row with the key, so saving again overwrites the value and
        // refreshes the time instead of adding a row.
        if (cursor.moveToFirst()) {
            db.update(TABLE_NAME ,  toContentValues(key , value) ,  ITEM_KEY+" = ?",
                    new String[] { key });
        } else {
            db.insert(TABLE_NAME , null ,  toContentValues(key , value));
        }
        cursor.close();
        db.close();
    }

    private ContentValues toContentValues(String key , String value) {
        ContentValues cv = new ContentValues();
        cv.put(ITEM_KEY , key);
        cv.put(ITEM_VALUE , value);
        // Set on both insert and update, so time records the last write, not the first.
        cv.put(ITEM_TIME ,System.currentTimeMillis());
        return cv;
    }

    private String toData(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(ITEM_VALUE));
    }

    private class DBHelper extends SQLiteOpenHelper {

        private static final String NAME = "cache.db";

        private static final int VERSION = 8;

        private static final String CREATE_TABLE = "CREATE TABLE "
                + TABLE_NAME
                + " (_id integer primary key autoincrement, keycode TEXT "
                + ", result TEXT "
                + ", time long "
                + ") ";

        public DBHelper(Context context) {
            super(context , NAME , null , VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db , int oldVersion , int newVersion) {
            // Any version change drops the table, so raising VERSION discards every cached entry.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);

        }
    }
}
