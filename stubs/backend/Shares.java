// Stand-in for the app's backend server (which can't be had): ShareProjectService.
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Table share (seeded; the app never creates one): fromId, targetId, projectId, machineId ("" = the
 * whole project, else the id of the part, a pile driver).
 */
public class Shares extends Service {
	Shares(Store db) {
		super(db, "ShareProjectService");
	}

	private List<JSONObject> rows(List<JSONObject> shares) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : shares) {
			JSONObject p = db.one("project", "id", s.optString("projectId"));
			JSONObject d = db.one("pileDriver", "id", s.optString("machineId"));
			if (p == null) continue;
			rows.add(obj("typeId", p.optString("typeId"), "projectName", p.optString("name"), "projectId", p.optString("id"),
					"machineName", d == null ? "" : d.optString("name"), "machineId", s.optString("machineId"),
					"fromId", s.optString("fromId"), "userId", s.optString("fromId")));
		}
		return rows;
	}

	public Object lookPut(Req q) {
		List<JSONObject> shares = new ArrayList<JSONObject>();
		for (JSONObject s : db.all("share", "fromId", q.s("fromId"))) {
			boolean seen = false;
			for (JSONObject o : shares)
				seen |= o.optString("projectId").equals(s.optString("projectId")) && o.optString("machineId").equals(s.optString("machineId"));
			if (!seen) shares.add(s);
		}
		return paged(rows(shares), q, "totalCount", "list");
	}

	public Object lookGet(Req q) {
		return paged(rows(db.all("share", "targetId", q.s("targetId"))), q, "totalCount", "list");
	}

	public Object lookFriendShare(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : db.all("share", "projectId", q.s("projectId"), "machineId", q.s("machineId")))
			rows.add(obj("id", s.optString("targetId"), "name", userName(s.optString("targetId")), "imgurl", userImg(s.optString("targetId"))));
		return paged(rows, q, "totalCount", "list");
	}

	/** Matches on the keys present (ReceivedProjectShareFragment sends no fromId). */
	public Object delete(Req q) {
		List<Object> kv = new ArrayList<Object>();
		for (String k : new String[] { "fromId", "targetId", "projectId", "machineId" })
			if (q.j.has(k)) {
				kv.add(k);
				kv.add(q.s(k));
			}
		if (kv.size() < 4 || db.remove("share", kv.toArray()) == 0) throw fail("分享不存在");
		return obj("message", "已取消分享", "success", 1);
	}
}
