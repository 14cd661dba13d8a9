// Stand-in for the app's backend server (which can't be had): PositionService (pile positions, control stations, check records).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Table pile: projectId, no, x, y, z, type, status (0 not driven, 1 paused, 2 done, 3 undetermined,
 * 4 re-drive, -1 deleted: kept so that the incremental sync reports it), startTime, endTime, len,
 * deviation, description, pileDriverId, nx..nz, sx..sz, updateTime (ms, bumped on every change).
 * Tables station (projectId, no, x, y, z), check (userId = applicant, projectId, srcProjectId,
 * status 0 waiting / 1 rejected / 2 accepted / 3 finished, checkUserId, createTime), tempPos
 * (checkRecordId, no, x, y, z, type) and export (the "sent" construction and deviation tables).
 */
public class Positions extends Service {
	static final String[] ROW = { "id", "no", "status", "startTime", "endTime", "len", "deviation", "description", "pileDriverId",
			"x", "y", "z", "nx", "ny", "nz", "sx", "sy", "sz", "type" };

	Positions(Store db) {
		super(db, "PositionService");
	}

	/** The pile no of the project, made (not driven) when new or deleted; its updateTime is bumped. */
	static JSONObject pile(Store db, String projectId, String no) {
		JSONObject p = db.one("pile", "projectId", projectId, "no", no);
		if (p == null || p.optInt("status") == -1) {
			if (p == null) p = db.insert("pile", obj("projectId", projectId, "no", no));
			for (String k : new String[] { "startTime", "endTime", "description", "pileDriverId" }) put(p, k, "");
			for (String k : new String[] { "len", "deviation", "nx", "ny", "nz", "sx", "sy", "sz" }) put(p, k, 0);
			put(p, "status", 0);
		}
		put(p, "updateTime", System.currentTimeMillis());
		return p;
	}

	static List<JSONObject> sorted(List<JSONObject> rows) {
		Collections.sort(rows, (a, b) -> {
			String x = a.optString("no"), y = b.optString("no");
			if (x.matches("\\d+") && y.matches("\\d+") && x.length() != y.length()) return x.length() - y.length();
			return x.compareTo(y);
		});
		return rows;
	}

	static List<JSONObject> live(Store db, String projectId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : db.all("pile", "projectId", projectId)) if (p.optInt("status") != -1) rows.add(p);
		return sorted(rows);
	}

	public Object saveAll(Req q) {
		project(q.s("projectId"));
		List<JSONObject> rows = list(q.j.optJSONArray("positions"));
		for (JSONObject r : rows) {
			JSONObject p = pile(db, q.s("projectId"), r.optString("no"));
			for (String k : new String[] { "x", "y", "z", "type" }) put(p, k, r.opt(k) == null ? "" : r.opt(k));
		}
		return "成功保存" + rows.size() + "个桩位";
	}

	/** Rows changed at or after updatetime (ms, or yyyy-MM-dd HH:mm:ss; empty = all), deletions included. */
	public Object listByUpdateTime(Req q) {
		String t = q.s("updatetime");
		long since = t.matches("\\d+") ? Long.parseLong(t) : millis(t);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : db.all("pile", "projectId", q.s("projectId")))
			if (p.optLong("updateTime") >= since) rows.add(pick(p, ROW));
		if (!q.s("isAsc").equals("false")) sorted(rows);
		else Collections.reverse(sorted(rows));
		return obj("list", arr(rows));
	}

	public Object list(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : live(db, q.s("projectId"))) rows.add(pick(p, "no", "x", "y", "z", "len"));
		return arr(rows);
	}

	public Object batchDelete(Req q) {
		int n = 0;
		for (JSONObject r : list(q.j.optJSONArray("list"))) {
			JSONObject p = db.one("pile", "projectId", q.s("projectId"), "no", r.optString("no"));
			if (p == null || p.optInt("status") == -1) continue;
			put(p, "status", -1);
			put(p, "updateTime", System.currentTimeMillis());
			n++;
		}
		return "成功删除" + n + "个桩位";
	}

	public Object Updatedescription(Req q) {
		JSONObject p = db.one("pile", "projectId", q.s("projectId"), "no", q.s("no"));
		if (p == null || p.optInt("status") == -1) throw fail("桩位不存在");
		put(p, "description", q.s("description"));
		put(p, "updateTime", System.currentTimeMillis());
		return "备注已保存";
	}

	public Object addStation(Req q) {
		List<JSONObject> rows = list(q.j.optJSONArray("station"));
		for (JSONObject r : rows) {
			JSONObject s = db.one("station", "projectId", q.s("projectId"), "no", r.optString("no"));
			if (s == null) s = db.insert("station", obj("projectId", q.s("projectId"), "no", r.optString("no")));
			for (String k : new String[] { "x", "y", "z" }) put(s, k, r.optString(k));
		}
		return "成功保存" + rows.size() + "个测站";
	}

	public Object deleteStation(Req q) {
		if (db.remove("station", "projectId", q.s("projectId"), "no", q.s("no")) == 0) throw fail("测站不存在");
		return "删除成功";
	}

	public Object listStation(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject s : sorted(db.all("station", "projectId", q.s("projectId")))) rows.add(pick(s, "no", "x", "y", "z"));
		return obj("list", arr(rows));
	}

	/** Keeps the table as text (table export) and says how many rows it holds. */
	private String export(Req q, String kind, String head, String... keys) {
		StringBuilder sb = new StringBuilder(head + "\n");
		int n = 0;
		for (JSONObject p : live(db, q.s("projectId")))
			if (p.optInt("status") != 0 && (q.s("pileDriverId").equals("-1") || p.optString("pileDriverId").equals(q.s("pileDriverId")))) {
				for (String k : keys) sb.append(p.optString(k)).append(k.equals(keys[keys.length - 1]) ? "\n" : ",");
				n++;
			}
		db.insert("export", obj("userId", q.user(), "projectId", q.s("projectId"), "pileDriverId", q.s("pileDriverId"), "kind", kind,
				"time", now(), "text", sb.toString()));
		JSONObject u = user(q.user());
		return kind + "已发送（" + n + "条）" + (u == null || u.optString("email").length() == 0 ? "" : "至 " + u.optString("email"));
	}

	public Object sendConstructionRecords2(Req q) {
		project(q.s("projectId"));
		return export(q, "施工记录", "no,startTime,endTime,len,deviation,status,description", "no", "startTime", "endTime", "len",
				"deviation", "status", "description");
	}

	public Object sendPositionDeviation2(Req q) {
		project(q.s("projectId"));
		return export(q, "桩位偏差", "no,x,y,z,sx,sy,sz,deviation", "no", "x", "y", "z", "sx", "sy", "sz", "deviation");
	}

	/** A waiting check record holding the positions. */
	static JSONObject check(Store db, String userId, String projectId, String srcProjectId, List<JSONObject> positions) {
		JSONObject c = db.insert("check", obj("userId", userId, "projectId", projectId, "srcProjectId", srcProjectId, "status", 0,
				"checkUserId", "", "createTime", now()));
		for (JSONObject r : positions) {
			JSONObject t = pick(r, "no", "x", "y", "z", "type");
			db.insert("tempPos", put(t, "checkRecordId", c.optString("id")));
		}
		return c;
	}

	public Object leadTemporaryPosition(Req q) {
		project(q.s("projectId"));
		return obj("checkRecordId", check(db, q.user(), q.s("projectId"), "", list(q.j.optJSONArray("positions"))).optString("id"));
	}

	public Object copyshenhe(Req q) {
		project(q.s("srcProjectId"));
		project(q.s("targetProjectId"));
		return check(db, q.user(), q.s("targetProjectId"), q.s("srcProjectId"), live(db, q.s("srcProjectId"))).optString("id");
	}

	private JSONObject record(String id) {
		JSONObject c = db.one("check", "id", id);
		if (c == null) throw fail("审核记录不存在");
		return c;
	}

	public Object getCheckRecord(Req q) {
		JSONObject c = record(q.s("id"));
		JSONObject p = db.one("project", "id", c.optString("projectId"));
		return obj("userId", c.optString("userId"), "userName", userName(c.optString("userId")), "projectId", c.optString("projectId"),
				"projectName", p == null ? "" : p.optString("name"), "status", c.optInt("status"));
	}

	/** 1 reject / 2 accept a waiting record (not by the applicant); 3 the applicant finishes an accepted one, merging its positions. */
	public Object changeCheckStatus(Req q) {
		JSONObject c = record(q.s("checkRecordId"));
		int to = q.i("status", -1), from = c.optInt("status");
		boolean applicant = c.optString("userId").equals(q.s("checkUserId"));
		if ((to == 1 || to == 2) && from == 0 && !applicant) {
			put(c, "checkUserId", q.s("checkUserId"));
		} else if (to == 3 && from == 2 && applicant) {
			for (JSONObject t : db.all("tempPos", "checkRecordId", c.optString("id"))) {
				JSONObject p = pile(db, c.optString("projectId"), t.optString("no"));
				for (String k : new String[] { "x", "y", "z", "type" }) put(p, k, t.opt(k));
			}
		} else {
			throw fail("无法修改审核状态");
		}
		put(c, "status", to);
		return "修改成功";
	}

	public Object getTemporaryPosition(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : sorted(db.all("tempPos", "checkRecordId", record(q.s("checkRecordId")).optString("id"))))
			rows.add(pick(t, "no", "x", "y", "z", "type"));
		return arr(rows);
	}

	/** The records the user applied for or can check (the project's owner and members). */
	public Object getcheckRecordlist(Req q) {
		String me = q.s("userId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : db.t("check")) {
			JSONObject p = db.one("project", "id", c.optString("projectId"));
			if (p == null || !c.optString("userId").equals(me) && !p.optString("userId").equals(me)
					&& db.one("member", "projectId", p.optString("id"), "targetId", me) == null) continue;
			rows.add(obj("check_id", c.optString("id"), "checkUser_id", c.optString("checkUserId"), "date", c.optString("createTime"),
					"project_id", p.optString("id"), "project_name", p.optString("name"), "status", c.optInt("status"), "user_id", c.optString("userId")));
		}
		if (!q.s("isAsc").equals("true")) Collections.reverse(rows);
		return paged(rows, q, "totalCount", "list");
	}
}
