/*
 * Keeps one long version number per cache key in private shared preferences, so callers can tell
 * whether a cache matches the version the server reports.
 */
package app.desktop.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheVersionPrefs {
    private static final String PREF_NAME = "CacheVersion";

    public static boolean isVersionCurrent(Context c, String key, long versionFromServer) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An unsaved key reads as -1, so it matches only a server version of -1.
        long version = pref.getLong(key, -1);
        // 传入的version跟本地保存的不一致，说明缓存过期了
        if (versionFromServer != version) {
            return false;
        }
        return true;
    }

    public static void saveVersion(Context c, String key, long version) {
        SharedPreferences pref = c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, version);
        edit.commit();
    }
}
