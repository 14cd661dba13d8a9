/*
 * Reads typed values from a JSONObject without throwing: a missing key, a value of the wrong type
 * or a null object falls back to a default.
 */
package app.util;

import android.util.Log;

import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "p";

    /**
     * Only this method logs through Logger; the other two log at info level under the tag p.
     */
    public static double optDouble(JSONObject obj, String key, double defVal) {
        double value = 0;
        try {
            value = obj.getDouble(key);
        } catch (Exception e) {
            Logger.logError("JsonUtils", e.toString());
            return defVal;
        }
        return value;

    }

    public static int optInt(JSONObject obj, String key, int defVal) {
        int value = 0;
        try {
            value = obj.getInt(key);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            return defVal;
        }
        return value;

    }

    /**
     * Falls back to an empty string, with no caller-supplied default.
     */
    public static String optString(JSONObject obj, String key) {
        String value = "";
        try {
            value = obj.getString(key);
        } catch (Exception e) {
            Log.i(TAG, e.toString());
            return "";
        }
        return value;

    }
}
