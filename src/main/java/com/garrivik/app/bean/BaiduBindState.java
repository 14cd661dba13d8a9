/*
 * Answers binding questions from the private "baidu" SharedPreferences file through three
 * independent static checks, each reading its keys afresh on every call. A missing key reads as an
 * empty string or false, so a device where nothing has been stored counts as unbound.
 */
package com.garrivik.app.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class BaiduBindState {

    /**
     * Returns true only when appid, userId and channelId are all stored and non-empty; one missing
     * or empty value is enough for false.
     */
    public static boolean isBound(Context context) {
        SharedPreferences settings = context.getSharedPreferences("baidu",
                Context.MODE_PRIVATE);
        String appid = settings.getString("appid", "");
        String userId = settings.getString("userId", "");
        String channelId = settings.getString("channelId", "");
        if (TextUtils.isEmpty(appid) || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(channelId)) {
            return false;
        }
        return true;
    }

    /**
     * A null or empty userid always returns false, so an empty stored bind_userid can never match.
     */
    public static boolean isBoundUser(Context context, String userid) {
        SharedPreferences settings = context.getSharedPreferences("baidu",
                Context.MODE_PRIVATE);
        String uid = settings.getString("bind_userid", "");
        if (!TextUtils.isEmpty(userid) && userid.equals(uid)) {
            return true;
        }
        return false;
    }
    /**
     * Reports false when the flag was never stored.
     */
    public static boolean hasBindConflict(Context context){
        SharedPreferences settings = context.getSharedPreferences("baidu",
                Context.MODE_PRIVATE);
        return settings.getBoolean("bind_conflict",false);
    }
}
