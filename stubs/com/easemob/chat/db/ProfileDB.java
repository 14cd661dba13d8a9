// Stand-in for the chat SDK demo class com.easemob.chat.db.ProfileDB (can't be had).
package com.easemob.chat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.easemob.chat.bean.Profile;

/**
 * The SQLite table of profiles, one row per (id, type).
 */
public class ProfileDB extends SQLiteOpenHelper {

	public ProfileDB(Context context) {
		super(context, "em_profile.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE profile (id TEXT NOT NULL, type INTEGER NOT NULL, name TEXT, headimg TEXT, PRIMARY KEY (id, type))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void save(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("id", profile.getId());
		values.put("type", profile.getType());
		values.put("name", profile.getName());
		values.put("headimg", profile.getHeadimg());
		getWritableDatabase().insertWithOnConflict("profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The stored profile, or null.
	 */
	public Profile load(String id, int type) {
		Cursor cursor = getReadableDatabase().query("profile", new String[] { "name", "headimg" },
				"id = ? AND type = ?", new String[] { id, String.valueOf(type) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Profile profile = new Profile();
			profile.setId(id);
			profile.setType(type);
			profile.setName(cursor.getString(0));
			profile.setHeadimg(cursor.getString(1));
			return profile;
		} finally {
			cursor.close();
		}
	}
}
