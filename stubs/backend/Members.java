// Stand-in for the app's backend server (which can't be had): RoleService (project members).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Table member: projectId, targetId, role (1..7, 8 = pile-machine operator with extra = pileDriverId),
 * userId (the granter), extra. The project's owner is role 0. The owner and role-1 members grant any
 * role, other members only their own.
 */
public class Members extends Service {
	Members(Store db) {
		super(db, "RoleService");
	}

	/** The user's role in the project: 0 owner, the member role, or -1. */
	private int role(JSONObject p, String userId) {
		if (p.optString("userId").equals(userId)) return 0;
		JSONObject m = db.one("member", "projectId", p.optString("id"), "targetId", userId);
		return m == null ? -1 : m.optInt("role");
	}

	public Object getMenber(Req q) {
		JSONObject p = project(q.s("projectId"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		rows.add(obj("targetId", p.optString("userId"), "name", userName(p.optString("userId")), "userImg", userImg(p.optString("userId")),
				"role", 0, "userId", p.optString("userId"), "extra", ""));
		for (JSONObject m : db.all("member", "projectId", p.optString("id")))
			rows.add(obj("targetId", m.optString("targetId"), "name", userName(m.optString("targetId")), "userImg", userImg(m.optString("targetId")),
					"role", m.optInt("role"), "userId", m.optString("userId"), "extra", m.optString("extra")));
		return paged(rows, q, "count", "list");
	}

	public Object saveAll(Req q) {
		JSONObject p = project(q.s("projectId"));
		int role = q.i("role", -1), mine = role(p, q.s("userId"));
		if (role < 1 || role > 8 || mine < 0 || mine > 1 && mine != role) throw fail("没有权限授予该角色");
		int n = 0;
		for (JSONObject t : list(q.j.optJSONArray("targets"))) {
			String target = t.optString("targetId");
			if (user(target) == null || target.equals(p.optString("userId"))) continue;
			JSONObject m = db.one("member", "projectId", p.optString("id"), "targetId", target);
			if (m == null) m = db.insert("member", obj("projectId", p.optString("id"), "targetId", target));
			put(m, "role", role);
			put(m, "userId", q.s("userId"));
			put(m, "extra", q.s("extra"));
			n++;
		}
		return "成功添加" + n + "人";
	}

	/** Removes a member: the member leaving, the owner, a role-1 member or the granter. */
	public Object delete(Req q) {
		JSONObject p = project(q.s("projectId"));
		JSONObject m = db.one("member", "projectId", p.optString("id"), "targetId", q.s("targetId"));
		if (m == null) throw fail("该用户不是项目成员");
		String me = q.s("userId");
		int mine = role(p, me);
		if (!me.equals(q.s("targetId")) && (mine < 0 || mine > 1) && !me.equals(m.optString("userId"))) throw fail("没有权限");
		db.t("member").remove(m);
		return me.equals(q.s("targetId")) ? "已退出项目" : "删除成功";
	}

	public Object getRefrenceProject(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : db.all("member", "targetId", q.s("targetId"))) {
			JSONObject p = db.one("project", "id", m.optString("projectId"));
			if (p != null) rows.add(obj("projectId", p.optString("id"), "projectName", p.optString("name"), "typeId", p.optString("typeId"),
					"role", m.optInt("role"), "extra", m.optString("extra"), "precisionctl", p.opt("precisionctl"), "subType", p.optString("subType")));
		}
		return paged(rows, q, "count", "list");
	}
}
