/*
 * Turns a raw push message into stored chat data for the signed-in user. The literal "Conflict"
 * flags an account conflict, stops the receive service and broadcasts an event. Any other text is
 * parsed as JSON into a MessageItem and matched to a Session keyed by user, session id and tType.
 * Both are saved to their databases and a broadcast is sent. Any exception is printed and
 * swallowed, so a malformed message is dropped without further effect.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.service.Controller;
import com.garrivik.thread.MessageReceivedThread;
import com.garrivik.yantuyun.R;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatUtils {
	private static long msgId = 0;
	private static Random randGen = new Random();
	private static char[] numbersAndLetters = ("0123456789abcdefghijklmnopqrstuvwxyz" + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ").toCharArray();

	/**
	 * Chosen once per class load and put in front of every generated id.
	 */
	private static String prefix = StringUtils.randomString(5) + "-";

	public static String randomString(int length) {
		if (length < 1) {
			return null;
		}

		char[] randBuffer = new char[length];

		for (int i = 0; i < randBuffer.length; i++) {
			randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
		}

		return new String(randBuffer);
	}

	public static String getMessageId() {
		// Produces prefix + "0", then prefix + "1", and so on; the counter restarts at zero on
		// each load.
		return prefix + Long.toString(msgId++);
	}

	public static void processMessage(Context context, String message) {
		try {
			// With no stored user id, nothing is processed, including a "Conflict" message.
			String uid = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
			// 当前用户uid是否为""
			if (TextUtils.isEmpty(uid)) {
				return;
			}
			if("Conflict".equals(message)){
				BaiduAccount.setConflict(context, true);
				// 停止推送服务
				Controller.getController(context).stopReceiveService();
				// 广播冲突事件
				Intent it = new Intent();
				it.setAction("com.garrivik.yantuyun.action.event");
				it.putExtra("type", 1);
				context.sendBroadcast(it);
			}else{
				JSONObject jo = new JSONObject(message);

				String mid = JsonUtils.getJSONString(jo, "id");
				// mid为""，生成mid
				if (TextUtils.isEmpty(mid)) {
					mid = getMessageId();
				}
				// Started before the duplicate check, so it runs even for messages that are
				// already stored.
				new MessageReceivedThread(context, uid, mid).start();
				
				MessageDB messageDB = new MessageDB(context);
				// mid存在，不解析message
				if (messageDB.isExist(uid, mid)) {
					return;
				}

				// getInt and getString throw when these keys are missing, which abandons the whole
				// message through the outer catch. The optional keys below fall back through
				// JsonUtils instead.
				int tType = jo.getInt("tType");
				int type = jo.getInt("type");

				String msg = jo.getString("content");
				String time = jo.getString("ttime");

				String from_id = jo.getString("from_id");
				String from_name = jo.getString("from_name");
				String from_img = jo.getString("from_img");

				String to_id = jo.getString("to_id");
				String to_name = jo.getString("to_name");
				String to_img = jo.getString("to_img");

				String extra = JsonUtils.getJSONString(jo, "extra");
				String extra2 = JsonUtils.getJSONString(jo, "extra2");
				int state = JsonUtils.getJSONInt(jo, "from_type", 0);
				JSONArray appendixs = JsonUtils.getJsonArray(jo, "appendixs");

				MessageItem item = new MessageItem();
				item.setUid(uid);
				item.setTime(TimeUtils.toMilliseconds(time));
				item.setIncome(true);
				item.setMid(mid);
					item.setState(4);
					item.setSender(from_id);
					item.setName(from_name);
					item.setImg(from_img);
					item.setType(type);
					item.setMsg(msg);
					item.setExtra(extra);
					// Only the first attachment is recorded; any others are ignored.
					if(appendixs != null && appendixs.length()>0){
						JSONObject appendix = appendixs.getJSONObject(0);
						item.setFileUrl(appendix.getString("url"));
						item.setFileName(appendix.getString("file_name"));
						item.setFileSize(appendix.getLong("file_size"));
					}

				// For tType 0, the session is the other party. With uid "7", from "7" and to "9",
				// sid becomes "9" and the item is marked outgoing.
				if (tType == 0) {
					// sid为from_id
					item.setSid(from_id);
					// 消息是自己发送出去的，消息设置为非接收状态
					if (uid.equals(from_id)) {
						item.setSid(to_id);
						item.setIncome(false);
					}
				} else if (tType == 1) {
					// 消息是自己发送出去的，不再解析message
					if (uid.equals(from_id)) {
						return;
					}
					item.setSid(to_id);
				} else if (tType == 2) {
					item.setSid(from_id);
				} else {
					item.setSid(from_id);
				}

				SessionDB sessionDB = new SessionDB(context);
				// A new session starts with unread 0, so the increment below makes it 1.
				Session session = sessionDB.get(item.getUid(), item.getSid(), tType);
				if (session == null) {
					session = new Session();
					session.setUid(uid);
					session.setUnread(0);
					session.setSid(item.getSid());
				}
				session.setType(tType);
				session.setMsg(item.getMsg());
				if (tType == 0) {
					session.setName(from_name);
					session.setImg(from_img);
					session.setType(tType);
					if (uid.equals(from_id)) {
						session.setName(to_name);
						session.setImg(to_img);
					}
				} else if (tType == 1) {
					session.setName(to_name);
					session.setImg(to_img);
					session.setType(tType);
				} else if (tType == 2) {
					// Session id "0" is shown under the localized system name instead of the
					// sender's.
					if(session.getSid().equals("0")){
						session.setName(context.getString(R.string.system_msg));
					}else{
						session.setName(from_name);
					}
					session.setType(tType);
				} else {
					session.setName(from_name);
					session.setImg(from_img);
					session.setType(tType);
				}

				session.setTime(System.currentTimeMillis());
				// Incremented for every stored message, including the user's own tType 0 messages.
				session.setUnread(session.getUnread() + 1);
				sessionDB.save(session);

				// 数据插入数据
				messageDB.insert(item);

				if (item.getType() == 12) {
						// For type 12, the tType 1 session whose id equals the item's extra is
						// removed.
						sessionDB.delete(uid, item.getExtra(), 1);
				}

				// 广播更新界面
				Intent it = new Intent();
				it.setAction("com.garrivik.yantuyun.chat.newmessage");
				it.putExtra("sid", session.getSid());
				it.putExtra("name", session.getName());
				it.putExtra("msg", session.getMsg());
				it.putExtra("type", session.getType());
				context.sendBroadcast(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
}
