/*
 * Caches AppInfo records in a local SQLite database with two tables of identical columns:
 * tb_desktop for desktop items and tb_app_cache for the app cache list. toContentValues and
 * toAppInfo map an AppInfo to a row and back. Every public method gets its own database handle
 * from DbHelper and closes it before returning, so calls share no open connection. Saves are
 * upserts keyed on the id column: a row is looked up by id, updated if found and otherwise
 * inserted, so these methods never add a second row for an id.
 */
package app.desktop.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AppInfoStore {

    /**
     * Created once per store. The schema is built on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private DbHelper dbHelper;

    public AppInfoStore(Context c) {
        dbHelper = new DbHelper(c);
    }

    private class DbHelper extends SQLiteOpenHelper {

        public DbHelper(Context c) {
            // Version 4. Raising this number runs onUpgrade, which discards all cached rows.
            super(c, "desktop.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            // _id is only the SQLite row key. Lookups use the separate id text column, which has
            // no unique constraint.
            String sql = "CREATE TABLE tb_desktop (_id integer primary key autoincrement, id TEXT , appType INTEGER , subType INTEGER , projectType INTEGER , size LONG , name TEXT ,"
                    + " appUrl TEXT , iconUrl TEXT , packageName TEXT , para TEXT , versionName TEXT ,"
                    + " versionCode INTEGER , updateTime TEXT , updateNote TEXT , sortKey TEXT , extras TEXT ,"
                    + " appDesc TEXT , preInstalled INTEGER , forceUpdate INTEGER) ";
            db.execSQL(sql);

            sql = "CREATE TABLE tb_app_cache (_id integer primary key autoincrement, id TEXT , appType INTEGER , subType INTEGER , projectType INTEGER , size LONG , name TEXT ,"
                    + " appUrl TEXT , iconUrl TEXT , packageName TEXT , para TEXT , versionName TEXT ,"
                    + " versionCode INTEGER , updateTime TEXT , updateNote TEXT , sortKey TEXT , extras TEXT ,"
                    + " appDesc TEXT , preInstalled INTEGER , forceUpdate INTEGER) ";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrades do not migrate data: both tables are dropped and then recreated empty.
            db.execSQL("DROP TABLE IF EXISTS tb_desktop");
            db.execSQL("DROP TABLE IF EXISTS tb_app_cache");
            onCreate(db);
        }

    }

    /**
     * Reads the cursor's current row by column name, so the names must match those in onCreate
     * exactly. priority is not a column and stays 0 on the result.
     */
    private AppInfo toAppInfo(Cursor c) {
        AppInfo app = new AppInfo();
        app.setId(c.getString(c.getColumnIndex("id")));
        app.setAppType(c.getInt(c.getColumnIndex("appType")));
        app.setSubType(c.getInt(c.getColumnIndex("subType")));
        app.setProjectType(c.getInt(c.getColumnIndex("projectType")));
        app.setSize(c.getLong(c.getColumnIndex("size")));
        app.setName(c.getString(c.getColumnIndex("name")));
        app.setAppUrl(c.getString(c.getColumnIndex("appUrl")));
        app.setIconUrl(c.getString(c.getColumnIndex("iconUrl")));
        app.setPackageName(c.getString(c.getColumnIndex("packageName")));
        app.setPara(c.getString(c.getColumnIndex("para")));
        app.setVersionName(c.getString(c.getColumnIndex("versionName")));
        app.setVersionCode(c.getInt(c.getColumnIndex("versionCode")));
        app.setUpdateTime(c.getString(c.getColumnIndex("updateTime")));
        app.setUpdateNote(c.getString(c.getColumnIndex("updateNote")));
        app.setSortKey(c.getString(c.getColumnIndex("sortKey")));
        app.setExtras(c.getString(c.getColumnIndex("extras")));
        app.setForceUpdate(c.getInt(c.getColumnIndex("forceUpdate")));
        app.setAppDesc(c.getString(c.getColumnIndex("appDesc")));
        app.setPreInstalled(c.getInt(c.getColumnIndex("preInstalled")));
        return app;
    }

    /**
     * Covers every column except _id, which SQLite assigns on insert. The same values serve both
     * insert and update.
     */
    private ContentValues toContentValues(AppInfo app) {
        ContentValues cv = new ContentValues();
        cv.put("id", app.getId());
        cv.put("appType", app.getAppType());
        cv.put("subType", app.getSubType());
        cv.put("projectType", app.getProjectType());
        cv.put("size", app.getSize());
        cv.put("name", app.getName());
        cv.put("iconUrl", app.getIconUrl());
        cv.put("appUrl", app.getAppUrl());
        cv.put("packageName", app.getPackageName());
        cv.put("para", app.getPara());
        cv.put("versionName", app.getVersionName());
        cv.put("versionCode", app.getVersionCode());
        cv.put("updateTime", app.getUpdateTime());
        cv.put("updateNote", app.getUpdateNote());
        cv.put("sortKey", app.getSortKey());
        cv.put("extras", app.getExtras());
        cv.put("forceUpdate", app.getForceUpdate());
        cv.put("appDesc", app.getAppDesc());
        cv.put("preInstalled", app.getPreInstalled());
        return cv;
    }

    /**
     * Empties only tb_app_cache and leaves desktop items untouched.
     */
    public void clearAppCache() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "tb_app_cache";
        db.delete(table, null, null);
        db.close();
    }

    public void saveDesktopItem(AppInfo app) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "tb_desktop";
        // The lookup by id decides between update and insert. This single write runs without an
        // explicit transaction.
        Cursor c = db.query(table, null, "id = ?", new String[]{app.getId()}, null, null, null);
        if (c.moveToFirst()) {
            db.update(table, toContentValues(app), "id = ?", new String[]{app.getId()});
        } else {
            db.insert(table, null, toContentValues(app));
        }

        c.close();
        db.close();
    }

    public void removeDesktopItem(String appId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "tb_desktop";
        db.delete(table, "id = ?", new String[]{appId});
        db.close();
    }

    public void saveAppCacheList(List<AppInfo> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "tb_app_cache";
        // One transaction around the loop makes the whole list commit together. If any query or
        // write throws, endTransaction rolls back every row of the batch.
        db.beginTransaction();// 手动设置开始事务
        try {
            // 批量处理操作
            for (AppInfo app : list) {
                Cursor c = db.query(table, null, "id = ?", new String[]{app.getId()}, null, null, null);
                if (c.moveToFirst()) {
                    db.update(table, toContentValues(app), "id = ?", new String[]{app.getId()});
                } else {
                    db.insert(table, null, toContentValues(app));
                }

                c.close();
            }
            // 设置事务标志为成功，当结束事务时就会提交事务
            db.setTransactionSuccessful();
        } finally {
            // Runs even on failure, so the transaction always ends and the handle is always
            // closed.
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Returns null when no row has this id.
     */
    public AppInfo getDesktopItem(String appId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = "tb_desktop";
        Cursor c = db.query(table, null, "id = ?", new String[]{appId}, null, null, null);
        AppInfo app = null;
        if (c.moveToFirst()) {
            app = toAppInfo(c);
        }
        c.close();
        db.close();
        return app;
    }

    public List<AppInfo> getAppCacheList() {
        List<AppInfo> list = new ArrayList<AppInfo>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = "tb_app_cache";
        // sortKey is a TEXT column, so rows sort by string comparison; for example, "10" comes
        // before "9".
        String orderBy = "sortKey ASC";
        Cursor c = db.query(table, null, null, null,
                null, null, orderBy);
        // moveToFirst is false on an empty table, so the loop never runs and an empty list is
        // returned.
        if (c.moveToFirst()) {
            do {
                AppInfo app = toAppInfo(c);
                list.add(app);
            } while (c.moveToNext());

        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Does the same batched upsert as saveAppCacheList, but on tb_desktop. Rows whose ids are not
     * in the list are kept.
     */
    public void saveDesktopList(List<AppInfo> list) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String table = "tb_desktop";
        db.beginTransaction();// 手动设置开始事务
        try {
            // 批量处理操作
            for (AppInfo app : list) {
                Cursor c = db.query(table, null, "id = ?", new String[]{app.getId()}, null, null, null);
                if (c.moveToFirst()) {
                    db.update(table, toContentValues(app), "id = ?", new String[]{app.getId()});
                } else {
                    db.insert(table, null, toContentValues(app));
                }

                c.close();
            }
            // 设置事务标志为成功，当结束事务时就会提交事务
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }

    }

    /**
     * Does the same read as getAppCacheList, but on tb_desktop.
     */
    public List<AppInfo> getDesktopList() {
        List<AppInfo> list = new ArrayList<AppInfo>();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String table = "tb_desktop";
        String orderBy = "sortKey ASC";
        Cursor c = db.query(table, null, null, null,
                null, null, orderBy);
        if (c.moveToFirst()) {
            do {
                AppInfo app = toAppInfo(c);
                list.add(app);
            } while (c.moveToNext());

        }
        c.close();
        db.close();
        return list;
    }

}
