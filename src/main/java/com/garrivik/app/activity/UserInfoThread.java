/*
 * Fetches a contact's profile on a background thread and copies the parsed fields into the
 * activity's shared contact. The result goes to userInfoHandler as 1003 on success, 1004 with the
 * server's desc or a default cannot-connect text, or 1002 carrying the exception. Nothing is sent
 * if requesting was cleared meanwhile.
 */
package com.garrivik.app.activity;

import app.util.JsonUtils;

import android.os.Message;
import android.util.Log;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ServiceApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

class UserInfoThread extends Thread {
    final UserDetailActivity activity;

    UserInfoThread(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        Message message = new Message();
        // These defaults cover a null reply, which is sent as 1004 with the cannot-connect text.
        message.what = 1004;
        message.obj = activity.getString(R.string.cannot_connection_server);
        try {
            // A 100 ms pause runs before the request.
            Thread.sleep(100);
            // Authenticates with the stored user id and token, and asks for the contact's id.
            String re = ServiceApi.getUserInfo(AppPreferences.getUserId(activity.context),
                    AppPreferences.getToken(activity.context),
                    activity.contact.getId());
            Log.e("user information result", re);
            if (re != null) {
                JSONObject json = new JSONObject(re);
                int code = json.getInt("code");
                // Only code 2 is parsed, and the user object sits nested as result.result. Any
                // other code sends 1004 with the server's desc string.
                if (code == 2) {
                    JSONObject jsonResult = json.getJSONObject("result");
                    JSONObject jsonuser = jsonResult.getJSONObject("result");                 
                    activity.contact.setId(JsonUtils.optString(jsonuser, "id"));
                    // name is read with getString, so a missing name throws and the whole reply
                    // becomes 1002. The id set just above has already been written by then.
                    activity.contact.setName(jsonuser.getString("name"));
                    activity.contact.setGender(JsonUtils.optString(jsonuser, "sex"));
                    activity.contact.setImg(JsonUtils.optString(jsonuser, "imgurl"));
                    activity.contact.setMobile(JsonUtils.optString(jsonuser, "mobile"));
                    activity.contact.setUsername(JsonUtils.optString(jsonuser, "username"));
                    activity.contact.setIntroduce(JsonUtils.optString(jsonuser, "information"));
                    activity.contact.setEmail(JsonUtils.optString(jsonuser, "email"));
                    String province = JsonUtils.optString(jsonuser, "province");
                    String city = JsonUtils.optString(jsonuser, "city");
                    // Province and city are joined with no separator; for example, province "A"
                    // and city "B" give "AB".
                    activity.contact.setAddress(province + city);
                    activity.contact.setAge(JsonUtils.optString(jsonuser, "birthday"));                    
                    // A missing isFriend defaults to 0, which bindData treats as not a friend.
                    activity.contact.setFriend(JsonUtils.optInt(jsonuser, "isFriend", 0));
                    message.what = 1003;
                } else {
                    String desc = json.getString("desc");
                    message.obj = desc;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            message.obj = e;
            message.what = 1002;
        }
        // The contact was changed on this thread before this check, so its fields stay changed
        // even when the message is dropped.
        if (activity.requesting)
            activity.userInfoHandler.sendMessage(message);
    }

}
