// Stand-in for the app's backend server (which can't be had): MessageService (legacy chat, groups) and the message calls of UserService.
package backend;

import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Messages are kept as the app sends them (table message: mid, ms = the send time, json) and
 * queued per recipient (table inbox) until backSendMessage.
 */
public class Messages extends Service {
	/** The chat account system notices come from. */
	static final String SYSTEM = "service_noti";

	Messages(Store db) {
		super(db, "MessageService", "UserService");
	}

	/** Stores a message and queues it for the recipients. */
	static JSONObject send(Store db, JSONObject m, List<String> to) {
		if (m.optString("id").length() == 0) put(m, "id", md5(m.toString() + System.nanoTime()));
		db.insert("message", obj("mid", m.optString("id"), "ms", System.currentTimeMillis(), "json", m));
		for (String u : to) db.insert("inbox", obj("userId", u, "mid", m.optString("id")));
		return m;
	}

	/**
	 * A system notice (tType 2, type 5) from a user to a user; the user also gets it on the chat
	 * server, from the system account service_noti.
	 */
	static void notice(Store db, String from, String to, String content, String extra) {
		JSONObject f = db.one("user", "id", from), t = db.one("user", "id", to);
		JSONObject m = send(db, obj("type", 5, "tType", 2, "ttime", now(), "from_id", from, "from_name", f == null ? "" : f.optString("name"),
				"from_img", f == null ? "" : f.optString("imgurl"), "to_id", to, "to_name", t == null ? "" : t.optString("name"),
				"to_img", t == null ? "" : t.optString("imgurl"), "content", content, "extra", extra), Collections.singletonList(to));
		EMMessage em = EMMessage.createSendMessage(EMMessage.Type.TXT);
		em.setMsgId(m.optString("id"));
		em.setFrom(SYSTEM);
		em.setReceipt(to);
		em.addBody(new TextMessageBody(content));
		em.setAttribute("type", "5");
		em.setAttribute("extra", extra);
		try {
			EMChatServer.getInstance().send(em);
		} catch (EaseMobException e) {
			throw fail(e.getMessage());
		}
	}

	private List<String> members(String groupId) {
		List<String> ids = new ArrayList<String>();
		for (JSONObject m : db.all("groupMember", "groupId", groupId)) ids.add(m.optString("userId"));
		return ids;
	}

	private JSONObject group(String id) {
		JSONObject g = db.one("group", "id", id);
		if (g == null) throw fail("群组不存在");
		return g;
	}

	public Object getNowTime(Req q) {
		return obj("time", now());
	}

	public Object sendMessage(Req q) {
		JSONObject m = q.j;
		List<String> to = new ArrayList<String>();
		if (m.optInt("tType") == 1) {
			to = members(m.optString("to_id"));
			to.remove(m.optString("from_id"));
		} else {
			to.add(m.optString("to_id"));
		}
		send(db, m, to);
		return obj("sendMessage", 1);
	}

	/** A text to the project's people (its owner and members), as from the acting user. */
	public Object sendGroupMessage(Req q) {
		JSONObject p = project(q.s("projectId"));
		List<String> to = new ArrayList<String>();
		to.add(p.optString("userId"));
		for (JSONObject m : db.all("member", "projectId", p.optString("id"))) to.add(m.optString("targetId"));
		to.remove(q.user());
		send(db, obj("type", 1, "tType", 2, "ttime", now(), "from_id", q.user(), "to_id", p.optString("id"), "content", q.s("content")), to);
		return "发送成功";
	}

	public Object backSendMessage(Req q) {
		db.remove("inbox", "userId", q.s("user_id"), "mid", q.s("MID"));
		return "";
	}

	public Object createGroup(Req q) {
		String owner = q.s("createId");
		JSONObject g = db.insert("group", obj("name", q.s("group_name"), "img", "", "ownerId", owner));
		db.insert("groupMember", obj("groupId", g.optString("id"), "userId", owner, "inviteId", owner, "isHarmast", 1));
		for (int i = 0; q.j.optJSONArray("inviteId") != null && i < q.j.optJSONArray("inviteId").length(); i++)
			addMember(g.optString("id"), q.j.optJSONArray("inviteId").optString(i), owner);
		List<String> invited = members(g.optString("id"));
		invited.remove(owner);
		EMChatServer.getInstance().createGroup(g.optString("id"), g.optString("name"), owner, invited);
		return obj("createGroup", 1, "groupId", g.optString("id"));
	}

	private void addMember(String groupId, String userId, String inviteId) {
		if (user(userId) != null && db.one("groupMember", "groupId", groupId, "userId", userId) == null)
			db.insert("groupMember", obj("groupId", groupId, "userId", userId, "inviteId", inviteId, "isHarmast", 0));
	}

	/** type "1" the user leaves, "2" the owner removes the user, "3" the owner dissolves the group. */
	public Object exitGroup(Req q) {
		JSONObject g = group(q.s("group_id"));
		String actor = q.p("userId"), type = q.s("type");
		if (!type.equals("1") && !g.optString("ownerId").equals(actor)) throw fail("只有群主可以操作");
		if (type.equals("3")) {
			List<String> to = members(g.optString("id"));
			to.remove(actor);
			send(db, obj("type", 12, "tType", 2, "ttime", now(), "from_id", "0", "from_name", "", "from_img", "",
					"to_id", g.optString("id"), "to_name", g.optString("name"), "to_img", g.optString("img"),
					"content", g.optString("name"), "extra", g.optString("id")), to);
			db.remove("groupMember", "groupId", g.optString("id"));
			db.remove("group", "id", g.optString("id"));
			EMChatServer.getInstance().destroyGroup(g.optString("id"));
		} else {
			if (db.remove("groupMember", "groupId", g.optString("id"), "userId", q.s("user_id")) == 0) throw fail("不是群成员");
			EMChatServer.getInstance().removeGroupMember(g.optString("id"), q.s("user_id"));
		}
		return obj("exitConsult", 1);
	}

	public Object groupAddToUser(Req q) {
		JSONObject g = group(q.s("group_id"));
		JSONArray ids = q.j.optJSONArray("user_id");
		for (int i = 0; ids != null && i < ids.length(); i++) addMember(g.optString("id"), ids.optString(i), q.s("invite_id"));
		chatGroup(g);
		return obj("groupAddToUser", 1);
	}

	/** The group's members, as stored here, on the chat server (which delivers the group's messages). */
	private void chatGroup(JSONObject g) {
		List<String> ids = members(g.optString("id"));
		EMChatServer chat = EMChatServer.getInstance();
		if (chat.hasGroup(g.optString("id"))) {
			chat.addGroupMembers(g.optString("id"), ids);
		} else {
			ids.remove(g.optString("ownerId"));
			chat.createGroup(g.optString("id"), g.optString("name"), g.optString("ownerId"), ids);
		}
	}

	public Object queryGroupUser(Req q) {
		JSONObject g = group(q.s("group_id"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : db.all("groupMember", "groupId", g.optString("id")))
			rows.add(obj("ID", m.optString("userId"), "id", m.optString("userId"), "inviteId", m.optString("inviteId"),
					"name", userName(m.optString("userId")), "imgurl", userImg(m.optString("userId")), "isHarmast", m.optInt("isHarmast")));
		return obj("group_detail", new JSONArray().put(obj("group_id", g.optString("id"), "group_name", g.optString("name"),
				"img_url", g.optString("img"))), "data", arr(rows));
	}

	public Object updateGroupInfo(Req q) {
		JSONObject g = group(q.s("group_id"));
		if (db.one("groupMember", "groupId", g.optString("id"), "userId", q.s("user_id")) == null) throw fail("不是群成员");
		if (q.s("group_name").length() > 0) put(g, "name", q.s("group_name"));
		if (q.s("group_img").length() > 0) put(g, "img", q.s("group_img"));
		return obj("updateGroupInfo", 1);
	}

	public Object getGroupList(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : db.all("groupMember", "userId", q.s("user_id"))) {
			JSONObject g = db.one("group", "id", m.optString("groupId"));
			if (g != null) rows.add(obj("group_id", g.optString("id"), "group_name", g.optString("name"), "img_url", g.optString("img")));
		}
		return obj("groupList", arr(rows));
	}

	// ---- UserService

	public Object getOffLine(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject i : db.all("inbox", "userId", q.s("user_id"))) {
			JSONObject m = db.one("message", "mid", i.optString("mid"));
			if (m != null) rows.add(obj("json_data", m.optJSONObject("json").toString()));
		}
		return obj("json", arr(rows));
	}

	/**
	 * The messages between the user and targetId (type 0), of group targetId (type 1), or the
	 * user's system notices (targetId service_noti) sent before timestamp, newest first.
	 */
	public Object getMyChatMessage(Req q) {
		String me = q.s("user_id"), other = q.s("targetId");
		boolean group = q.s("type").equals("1"), system = other.equals(SYSTEM);
		long before = q.s("timestamp").length() > 0 ? (long) q.d("timestamp") : Long.MAX_VALUE;
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = db.t("message").size() - 1; i >= 0 && rows.size() < q.i("size", 20); i--) {
			JSONObject row = db.t("message").get(i), m = row.optJSONObject("json");
			String from = m.optString("from_id"), to = m.optString("to_id");
			boolean hit = system ? m.optInt("tType") == 2 && m.optInt("type") == 5 && to.equals(me)
					: group ? m.optInt("tType") == 1 && to.equals(other)
					: m.optInt("tType") != 1 && (from.equals(me) && to.equals(other) || from.equals(other) && to.equals(me));
			if (hit && row.optLong("ms") < before) rows.add(entity(m, row.optLong("ms"), group, system));
		}
		return obj("list", new JSONArray().put(obj("entities", arr(rows))));
	}

	private static JSONObject entity(JSONObject m, long ms, boolean group, boolean system) {
		int type = m.optInt("type");
		JSONObject a = m.optJSONArray("appendixs") != null && m.optJSONArray("appendixs").length() > 0
				? m.optJSONArray("appendixs").optJSONObject(0) : new JSONObject();
		JSONObject body = obj("type", type == 2 ? "audio" : type == 3 ? "img" : type == 4 ? "file" : "txt",
				"msg", m.optString("content"), "filename", a.optString("file_name"), "url", a.optString("url"), "secret", "",
				"thumb", a.optString("url"), "thumb_secret", "", "length", 0, "file_length", a.optLong("file_size"));
		return obj("chat_type", group ? "groupchat" : "chat", "timestamp", String.valueOf(ms),
				"from", system ? SYSTEM : m.optString("from_id"), "to", m.optString("to_id"), "msg_id", m.optString("id"),
				"payload", obj("bodies", new JSONArray().put(body), "ext", obj("type", String.valueOf(type), "extra", m.optString("extra"))));
	}
}
