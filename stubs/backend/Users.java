// Stand-in for the app's backend server (which can't be had): accounts (/ytyserver/login ...) and UserService.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/** The /ytyserver/&lt;path&gt; account calls ("path") and UserService's user, contact and help methods. */
public class Users extends Service {
	private final Random random = new Random();

	Users(Store db) {
		super(db, "path", "UserService");
	}

	// ---- /ytyserver/<path>

	public Object login(Req q) {
		JSONObject u = db.one("user", "username", q.p("username"));
		if (u == null) u = db.one("user", "mobile", q.p("username"));
		if (u == null || q.p("username").length() == 0) return obj("logincode", 3);
		if (u.optString("pwd").length() == 0 || !u.optString("pwd").equalsIgnoreCase(q.p("psw"))) return obj("logincode", 2);
		return loggedIn(u);
	}

	public Object login_qq(Req q) {
		return loginOpen("qq", q);
	}

	public Object login_wb(Req q) {
		return loginOpen("wb", q);
	}

	private Object loginOpen(String kind, Req q) {
		if (q.p("openid").length() == 0) throw fail("openid为空");
		JSONObject u = db.one("user", kind, q.p("openid"));
		if (u == null) u = db.insert("user", obj(kind, q.p("openid"), "username", kind + "_" + q.p("openid"), "name", q.p("name"), "pwd", ""));
		return loggedIn(u);
	}

	private Object loggedIn(JSONObject u) {
		put(u, "session", md5(u.optString("id") + System.nanoTime() + random.nextLong()));
		JSONObject r = pick(u, "id", "username", "name", "imgurl", "mobile");
		return obj("logincode", 1, "session", u.optString("session"), "result", put(r, "poleHight", u.optDouble("poleHight", 0)));
	}

	public Object sendVerifyCode(Req q) {
		String mobile = q.p("mobile");
		if (!mobile.matches("1\\d{10}")) throw fail("手机号码格式不正确");
		String code = String.format("%06d", random.nextInt(1000000));
		db.remove("verifyCode", "mobile", mobile);
		db.insert("verifyCode", obj("mobile", mobile, "code", code, "expires", System.currentTimeMillis() + 10 * 60 * 1000L));
		System.out.println("verify code for " + mobile + ": " + code);
		return md5(code);
	}

	/** 0 = right (and used up), 2 = empty, 4 = wrong, 5 = expired. */
	private int checkCode(String mobile, String code) {
		if (code.length() == 0) return 2;
		JSONObject c = db.one("verifyCode", "mobile", mobile);
		if (c == null || !c.optString("code").equals(code)) return 4;
		if (c.optLong("expires") < System.currentTimeMillis()) return 5;
		db.remove("verifyCode", "mobile", mobile);
		return 0;
	}

	public Object findpsw(Req q) {
		String mobile = q.p("mobile");
		if (!mobile.matches("1\\d{10}")) return 3;
		if (q.p("code").length() == 0) return 2;
		JSONObject u = db.one("user", "mobile", mobile);
		if (u == null) return 0;
		int c = checkCode(mobile, q.p("code"));
		if (c != 0) return c;
		put(u, "pwd", md5(q.p("repsw")));
		return 1;
	}

	/** psw may come plain or as its md5 hex; a code, when sent, must be the one sent to the mobile (= username). */
	public Object register(Req q) {
		String name = q.p("username");
		if (name.length() == 0 || q.p("psw").length() == 0) throw fail("账号或密码为空");
		if (db.one("user", "username", name) != null || db.one("user", "mobile", name) != null) throw fail("该账号已注册");
		if (q.p.containsKey("code")) {
			int c = checkCode(name, q.p("code"));
			if (c == 4 || c == 2) throw fail("验证码错误");
			if (c == 5) throw fail("验证码已过期");
		}
		String psw = q.p("psw").matches("[0-9a-fA-F]{32}") ? q.p("psw").toLowerCase() : md5(q.p("psw"));
		db.insert("user", obj("username", name, "pwd", psw, "name", q.p("name").length() > 0 ? q.p("name") : name,
				"mobile", name.matches("1\\d{10}") ? name : "", "imgurl", ""));
		return obj("register", "1");
	}

	// ---- UserService

	private JSONObject me(Req q) {
		JSONObject u = user(q.user());
		if (u == null) throw fail("用户不存在");
		return u;
	}

	public Object exitLogin(Req q) {
		put(me(q), "session", "");
		return obj("exitLogin", 1);
	}

	public Object bindBaiduAccount(Req q) {
		put(me(q), "baidu", obj("userId", q.s("userId"), "channelId", q.s("channelId"), "apikey", q.s("apikey")));
		return obj("bindBaiduAccount", 1);
	}

	public Object getAllLinkMan(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject f : db.all("friend", "userId", q.s("user_id"))) {
			JSONObject u = user(f.optString("contactId"));
			if (u != null) rows.add(obj("contact_id", u.optString("id"), "contact_name", u.optString("name"),
					"imgurl", u.optString("imgurl"), "mobile", u.optString("mobile")));
		}
		List<Object> companys = new ArrayList<Object>();
		for (JSONObject c : db.all("company", "userId", q.s("user_id")))
			companys.add(new org.json.JSONArray().put(c.optString("id")).put(c.optString("name")));
		return obj("total", rows.size(), "result", arr(rows), "companys", arr(companys));
	}

	public Object findLinkMan(Req q) {
		String str = q.s("str");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject u : db.t("user"))
			if (str.length() > 0 && !u.optString("id").equals(q.s("user_id"))
					&& (u.optString("id").equals(str) || u.optString("mobile").equals(str)
							|| u.optString("username").equals(str) || u.optString("name").contains(str)))
				rows.add(obj("user_id", u.optString("id"), "name", u.optString("name"), "imgurl", u.optString("imgurl")));
		return obj("list", arr(page(rows, q)));
	}

	public Object addLinkManAsk(Req q) {
		String from = q.s("user_id"), to = q.s("contact_id");
		if (user(to) == null) throw fail("用户不存在");
		db.remove("friendReq", "from", from, "to", to);
		db.insert("friendReq", obj("from", from, "to", to, "say", q.s("say"), "state", 0, "time", now()));
		Messages.notice(db, from, to, q.s("say"), "addLinkManAsk");
		return "";
	}

	public Object addLinkManReply(Req q) {
		String me = q.s("user_id"), from = q.s("contact_id");
		JSONObject r = db.one("friendReq", "from", from, "to", me);
		if (r == null) throw fail("没有该好友请求");
		boolean accept = q.s("reply").equals("1");
		put(r, "state", accept ? 1 : 2);
		if (accept) befriend(me, from);
		Messages.notice(db, me, from, q.s("repMessage"), accept ? "addLinkManAgree" : "addLinkManRefuse");
		return accept ? "" : obj("reply", 1);
	}

	private void befriend(String a, String b) {
		if (db.one("friend", "userId", a, "contactId", b) == null) db.insert("friend", obj("userId", a, "contactId", b));
		if (db.one("friend", "userId", b, "contactId", a) == null) db.insert("friend", obj("userId", b, "contactId", a));
	}

	public Object addLinkMan(Req q) {
		if (user(q.s("contact_id")) == null) throw fail("用户不存在");
		befriend(q.s("user_id"), q.s("contact_id"));
		return obj("addLinkMan", 1);
	}

	public Object delLinkMan(Req q) {
		db.remove("friend", "userId", q.s("user_id"), "contactId", q.s("contact_id"));
		db.remove("friend", "userId", q.s("contact_id"), "contactId", q.s("user_id"));
		return obj("delLinkMan", 1);
	}

	public Object userDetail(Req q) {
		JSONObject u = user(q.s("target_id"));
		if (u == null) throw fail("用户不存在");
		JSONObject r = pick(u, "id", "name", "sex", "imgurl", "mobile", "username", "information", "email", "province", "city", "birthday", "age");
		put(r, "isFriend", db.one("friend", "userId", q.s("user_id"), "contactId", q.s("target_id")) == null ? 0 : 1);
		return obj("result", r);
	}

	public Object changepsw(Req q) {
		JSONObject u = me(q);
		if (!u.optString("pwd").equals(md5(q.s("psw")))) throw fail("原密码错误");
		put(u, "pwd", md5(q.s("repsw")));
		return "密码修改成功";
	}

	public Object addFeedback(Req q) {
		db.insert("feedback", obj("userId", q.s("user_id"), "content", q.s("content"), "time", now()));
		return "感谢您的反馈";
	}

	public Object invite(Req q) {
		System.out.println("invitation sms for " + q.s("mobile") + " from user " + q.s("user_id"));
		return obj("invite", "1");
	}

	public Object invites(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : list(q.j.optJSONArray("list"))) {
			JSONObject u = db.one("user", "mobile", m.optString("mobile"));
			if (u != null) rows.add(obj("user_id", u.optString("id"), "mobile", u.optString("mobile")));
		}
		return obj("list", arr(rows));
	}

	public Object listHelp(Req q) {
		List<JSONObject> rows = q.s("category").length() > 0 ? db.all("help", "category", q.s("category")) : db.all("help");
		return paged(rows, q, "totalCount", "list", "id", "title", "link", "category");
	}

	public Object keywordHelp(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject h : db.t("help"))
			if (h.optString("title").contains(q.s("keyword"))) rows.add(pick(h, "id", "title", "link", "category"));
		return obj("list", arr(rows));
	}

	public Object savePoleHight(Req q) {
		put(me(q), "poleHight", q.d("poleHight"));
		return "保存成功";
	}

	private Object update(Req q, String method, String field, String key) {
		put(me(q), field, q.s(key));
		return obj(method, 1);
	}

	public Object updateImgurl(Req q) {
		return update(q, "updateImgurl", "imgurl", "imgurl");
	}

	public Object updateName(Req q) {
		return update(q, "updateName", "name", "newName");
	}

	public Object updateUserName(Req q) {
		if (db.one("user", "username", q.s("newUserName")) != null) throw fail("该账号已存在");
		return update(q, "updateUserName", "username", "newUserName");
	}

	public Object updateAge(Req q) {
		return update(q, "updateAge", "age", "newAge");
	}

	public Object updateSex(Req q) {
		return update(q, "updateSex", "sex", "newSex");
	}

	public Object updateBloodType(Req q) {
		return update(q, "updateBloodType", "bloodType", "newBType");
	}

	public Object updateEmail(Req q) {
		return update(q, "updateEmail", "email", "newEmail");
	}

	public Object updateInformation(Req q) {
		return update(q, "updateInformation", "information", "newInformation");
	}

	public Object updateProCity(Req q) {
		put(me(q), "province", q.s("province"));
		return update(q, "updateProCity", "city", "city");
	}

	/** The new mobile needs the code sent to it, in parmJson "code" (or the query). */
	public Object updateMobile(Req q) {
		String code = q.s("code").length() > 0 ? q.s("code") : q.p("code");
		int c = checkCode(q.s("newMobile"), code);
		if (c == 5) throw fail("验证码已过期");
		if (c != 0) throw fail("验证码错误");
		if (db.one("user", "mobile", q.s("newMobile")) != null) throw fail("该手机号已被使用");
		return update(q, "updateMobile", "mobile", "newMobile");
	}
}
