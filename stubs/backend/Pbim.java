// Stand-in for the app's backend server (which can't be had): the P-BIM server (/pbim/...) and the ytyserver import call readaccess.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tables pbim (seeded: code, name, piles [{no, x, y, z, type}]) and pbimUser (seeded: account,
 * password, nickname). P-BIM replies are {"code":1000, "data":...} (1000 = success, else
 * {"code":1001, "msg":...}): POST /pbim/login (form account, password) gives data {userid, nickname,
 * token}; GET /pbim/listProject[?accessKey=] gives data [{name, code}].
 */
public class Pbim extends Service {
	Pbim(Store db) {
		super(db, "pbim");
	}

	public Object login(Req q) {
		JSONObject u = db.one("pbimUser", "account", q.p("account"));
		if (u == null || !u.optString("password").equals(q.p("password")))
			return new Raw(obj("code", 1001, "msg", "账号或密码错误"));
		put(u, "token", md5(u.optString("account") + System.nanoTime()));
		return new Raw(obj("code", 1000, "data", obj("userid", u.optString("id"), "nickname", u.optString("nickname"), "token", u.optString("token"))));
	}

	public Object listProject(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : db.t("pbim")) rows.add(pick(p, "name", "code"));
		return new Raw(obj("code", 1000, "data", arr(rows)));
	}

	/** /ytyserver/readaccess (routed here): copies the P-BIM project's design piles into a new check record of projectId; result = its id. */
	public Object readaccess(Req q) {
		JSONObject p = db.one("pbim", "code", q.p("proj_code"));
		if (p == null) throw fail("P-BIM项目不存在");
		project(q.p("projectId"));
		return Positions.check(db, q.p("userId"), q.p("projectId"), "", list(p.optJSONArray("piles"))).optString("id");
	}
}
