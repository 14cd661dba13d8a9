/*
 * Builds GET URLs for the server's message service (sending messages, groups, history and
 * receipts) and returns the raw reply text. Each method puts its parameters into a JSONObject,
 * appends it URL-encoded as parmJson, and calls HttpUtils_2.getData on the calling thread.
 * sendMessage is the exception: it hands the finished URL to a SendMessageThread, and if building
 * the request fails it writes state 3 to MessageDB and broadcasts a send-failure intent. Both send
 * methods change the MessageItem passed in (its message id and state), so the caller sees those
 * changes.
 */
package com.garrivik.service.http;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.test.TestData;
import com.garrivik.thread.SendMessageThread;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpMessageService {
    private static final String TAG = HttpMessageService.class.getSimpleName();
    private static final String HTTP = "http://";
    public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=MessageService&method=";
    private static final String USER_ID = "&userId=";
    private static final String TOKEN = "&token=";
    private static final String PARM_JSON = "&parmJson=";

    /**
     * The only call here that sends neither userId nor token. The JSON is an empty object, so
     * parmJson carries the encoded form of {}.
     */
    public static String getNowTime() throws Exception {
        JSONObject jo = new JSONObject();

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getNowTime" + PARM_JSON
                + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Returns before any network traffic takes place. The request itself and its outcome are left
     * to SendMessageThread, which receives the session's uid and sid, the message id and the
     * finished URL.
     */
    public static void sendMessage(String userId, String token, final Context context, final Session session,
            MessageItem item) {
        try {
            JSONObject json = new JSONObject();
            // An id is generated only when the item has none, so an item that already has an id
            // keeps it, and the same id goes both into the JSON and to the thread.
            if (TextUtils.isEmpty(item.getMid())) {
                item.setMid(ChatUtils.getMessageId());
            }
            json.put("id", item.getMid()); // 消息id
            json.put("type", item.getType()); // 消息类型
            // The time comes from the device clock when the request is built, not when the thread
            // later sends it.
            json.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis())); // 发送消息的时间
            json.put("to_id", session.getSid()); // 接收消息的id
            json.put("to_img", StringUtils.notAllowNull(session.getImg())); // 接收者的头像
            json.put("to_name", session.getName()); // 接收消息的名称
            json.put("from_id", item.getUid()); // 发起消息的id
            json.put("from_img", StringUtils.notAllowNull(item.getImg())); // 发送人的头像
            json.put("from_name", item.getName()); // 发起消息的姓名
            json.put("tType", session.getType()); // 会话类型
            json.put("content", item.getMsg()); // 消息内容
            json.put("extra", item.getExtra());
            JSONArray appendixs = new JSONArray();
            // Types 2, 3 and 4 carry exactly one attachment entry built from the item's file
            // fields. All other types still send appendixs, as an empty array.
            if (item.getType() == 3 || item.getType() == 2 || item.getType() == 4) {
                JSONObject file = new JSONObject();
                file.put("url", item.getFileUrl()); // 附件的路径
                file.put("file_name", item.getFileName()); // 附件名称
                file.put("file_size", item.getFileSize()); // 附件的大小
                appendixs.put(file);
            }
            json.put("appendixs", appendixs);

            String url = HTTP + "server.example:8080" + SERVICE_METHOD + "sendMessage" + USER_ID + userId + TOKEN + token
                    + PARM_JSON + URLEncoder.encode(json.toString(), "UTF-8");

            // State 1 is set before the thread starts, so the item already holds state 1 whatever
            // the thread later does.
            item.setState(1);
            new SendMessageThread(context, session.getUid(), session.getSid(), item.getMid(), url).start();
        } catch (Exception e) {
            e.printStackTrace();

            // Reached only when building the JSON, encoding the URL or starting the thread throws.
            // An exception raised inside the running thread never comes back to this catch.
            item.setState(3);
            MessageDB messageDB = new MessageDB(context);
            // The stored message is addressed by session uid, session sid and message id, the same
            // three values given to SendMessageThread.
            messageDB.updateState(session.getUid(), session.getSid(), item.getMid(), 3);

            // 发送广播
            Intent it = new Intent();
            // The intent carries no extras, so a receiver learns only that a send failed, not
            // which message.
            it.setAction("com.garrivik.yantuyun.chat.sendfailure");
            context.sendBroadcast(it);
        }
    }

    /**
     * Synchronous version of sendMessage with the same payload: it blocks on getData and returns
     * the reply. Exceptions reach the caller, and no state 3, database update or broadcast
     * happens, so on error the item keeps state 1.
     */
    public static String sendMessageForResult(String userId, String token, final Context context, final Session session,
            MessageItem item) throws Exception {

        JSONObject json = new JSONObject();
        if (TextUtils.isEmpty(item.getMid())) {
            item.setMid(ChatUtils.getMessageId());
        }
        json.put("id", item.getMid()); // 消息id
        json.put("type", item.getType()); // 消息类型
        json.put("ttime", TimeUtils.fromMilliseconds(System.currentTimeMillis())); // 发送消息的时间
        json.put("to_id", session.getSid()); // 接收消息的id
        json.put("to_img", StringUtils.notAllowNull(session.getImg())); // 接收者的头像
        json.put("to_name", session.getName()); // 接收消息的名称
        json.put("from_id", item.getUid()); // 发起消息的id
        json.put("from_img", StringUtils.notAllowNull(item.getImg())); // 发送人的头像
        json.put("from_name", item.getName()); // 发起消息的姓名
        json.put("tType", session.getType()); // 会话类型
        json.put("content", item.getMsg()); // 消息内容
        json.put("extra", item.getExtra());
        JSONArray appendixs = new JSONArray();
        if (item.getType() == 3 || item.getType() == 2 || item.getType() == 4) {
            JSONObject file = new JSONObject();
            file.put("url", item.getFileUrl()); // 附件的路径
            file.put("file_name", item.getFileName()); // 附件名称
            file.put("file_size", item.getFileSize()); // 附件的大小
            appendixs.put(file);
        }
        json.put("appendixs", appendixs);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "sendMessage" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(json.toString(), "UTF-8");

        item.setState(1);
        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The caller becomes createId and each entry of ids is invited. An empty list sends an empty
     * inviteId array.
     */
    public static String createGroup(String userId, String token, ArrayList<String> ids, String name) throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("createId", userId);
        jo.put("group_name", name);
        JSONArray inviteId = new JSONArray();
        for (String id : ids) {
            inviteId.put(id);
        }
        jo.put("inviteId", inviteId);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "createGroup" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        // When TestData.TEST_DATA is set, a fixed reply is returned without any network call. The
        // URL is built first either way, so encoding errors still throw.
        if (TestData.TEST_DATA) {
            return "{\"code\":2,\"result\":{\"groupId\":\"16\"}}";
        } else {
            return HttpUtils_2.getData(url, "UTF-8");
        }
    }

    /**
     * type is sent as a string (1 becomes "1"), and user_id carries targetId rather than the
     * caller's id.
     */
    public static String exitGroup(String userId, String token, String groupId, String targetId, int type)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("type", String.valueOf(type));
        JSONArray userIds = new JSONArray();
        userIds.put(userId);
        jo.put("user_id", targetId);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "exitGroup" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The remote method is named groupAddToUser. invite_id is the caller, and user_id is the array
     * of ids, which is empty when ids is empty.
     */
    public static String addUserToGroup(String userId, String token, String groupId, ArrayList<String> ids)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("invite_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        for (String id : ids) {
            userIds.put(id);
        }
        jo.put("user_id", userIds);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "groupAddToUser" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String removeUserFromGroup(String userId, String token, String groupId, String targetId)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("group_id", groupId);
        JSONArray userIds = new JSONArray();
        userIds.put(targetId);
        // This put replaces the earlier user_id string, so the request carries user_id as a
        // one-element array holding targetId. The remote method is groupRemoveToUser.
        jo.put("user_id", userIds);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "groupRemoveToUser" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The remote method is named queryGroupUser; it sends the group id together with the caller's
     * id.
     */
    public static String getGroupUser(String userId, String token, String groupId) throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("user_id", userId);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "queryGroupUser" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * group_name and group_img are both sent on every call, so the caller supplies the values to
     * keep as well as the ones to change.
     */
    public static String updateGroupInfo(String userId, String token, String groupId, String groupName,
            String groupImg) throws Exception {

        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("group_id", groupId);
        jo.put("group_name", groupName);
        jo.put("group_img", groupImg);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "updateGroupInfo" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * time and size are passed through unchanged as strings; getGroupMessage and getChatMessage
     * send the same pair.
     */
    public static String getSystemMessage(String userId, String token, String time, String size) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("time", time);
        jo.put("size", size);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getSystemMessage" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    public static String getGroupMessage(String userId, String token, String groupId, String time, String size)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("group_id", groupId);
        jo.put("time", time);
        jo.put("size", size);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getGroupMessage" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Maps to the remote method getSingleMessage, with targetId sent as to_id next to the caller's
     * userId.
     */
    public static String getChatMessage(String userId, String token, String targetId, String time, String size)
            throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("userId", userId);
        jo.put("to_id", targetId);
        jo.put("time", time);
        jo.put("size", size);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getSingleMessage" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * Sends the caller's id as user_id, the snake_case key used across the group calls, rather
     * than userId.
     */
    public static String getGroupList(String userId, String token) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getGroupList" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }

    /**
     * The remote method is backSendMessage. The message id goes under the upper-case key MID,
     * unlike the lower-case keys used elsewhere.
     */
    public static String noticeMsgReceived(String userId, String token, String msgId) throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("user_id", userId);
        jo.put("MID", msgId);

        String url = HTTP + "server.example:8080" + SERVICE_METHOD + "backSendMessage" + USER_ID + userId + TOKEN + token
                + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

        return HttpUtils_2.getData(url, "UTF-8");
    }
}
