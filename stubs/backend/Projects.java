// Stand-in for the app's backend server (which can't be had): ProjectService.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Projects (owner = userId), their workstations (projectWork), geological data (geo), given-point
 * test rows (pointTest) and the summaries the piling screens read.
 */
public class Projects extends Service {
	Projects(Store db) {
		super(db, "ProjectService");
	}

	/** Creates (with the query userId) or, given an id, edits name and description. */
	public Object save(Req q) {
		if (q.s("id").length() > 0) {
			copy(project(q.s("id")), q, "name", "description");
			return "修改成功";
		}
		if (q.s("name").length() == 0) throw fail("项目名称不能为空");
		JSONObject p = copy(new JSONObject(), q, "name", "description", "typeId", "subType");
		put(p, "userId", q.user());
		put(p, "precisionctl", 0.05);
		put(p, "tiltSet", 0);
		put(p, "createTime", now());
		return db.insert("project", p).optString("id");
	}

	public Object list(Req q) {
		List<JSONObject> rows = db.all("project", "userId", q.user());
		Collections.reverse(rows);
		return paged(rows, q, "totalCount", "list", "id", "name", "description", "typeId", "precisionctl", "subType");
	}

	public Object get(Req q) {
		return pick(project(q.s("id")), "id", "name", "description", "typeId", "precisionctl", "subType");
	}

	public Object remove(Req q) {
		JSONObject p = project(q.s("id"));
		if (!p.optString("userId").equals(q.user())) throw fail("只有项目创建者可以删除项目");
		db.remove("project", "id", p.optString("id"));
		db.remove("member", "projectId", p.optString("id"));
		db.remove("projectWork", "projectId", p.optString("id"));
		db.remove("share", "projectId", p.optString("id"));
		return "删除成功";
	}

	private static boolean today(JSONObject pile) {
		return pile.optString("endTime").startsWith(now().substring(0, 10));
	}

	public Object getProjectInfomation2(Req q) {
		JSONObject p = project(q.s("projectId"));
		int total = 0, done = 0;
		double len = 0, lenToday = 0;
		List<JSONObject> piles = db.all("pile", "projectId", p.optString("id"));
		for (JSONObject pile : piles) {
			if (pile.optInt("status") == -1) continue;
			total++;
			if (pile.optInt("status") == 2) done++;
			if (pile.optInt("status") > 0) {
				len += num(pile.optString("len"));
				if (today(pile)) lenToday += num(pile.optString("len"));
			}
		}
		List<JSONObject> drivers = new ArrayList<JSONObject>();
		for (JSONObject d : db.all("pileDriver", "projectId", p.optString("id"))) {
			int n = 0, nToday = 0;
			double l = 0, lToday = 0;
			for (JSONObject pile : piles)
				if (pile.optInt("status") > 0 && pile.optString("pileDriverId").equals(d.optString("id"))) {
					if (pile.optInt("status") == 2) n++;
					if (pile.optInt("status") == 2 && today(pile)) nToday++;
					l += num(pile.optString("len"));
					if (today(pile)) lToday += num(pile.optString("len"));
				}
			drivers.add(obj("id", d.optString("id"), "name", d.optString("name"), "pileDoneCount", n, "todayPosition", nToday,
					"machinejinchi", l, "mjinchitoday", lToday));
		}
		return obj("projectName", p.optString("name"), "projectProfile", p.optString("description"), "ProjectPileTotalCount", total,
				"ProjectPileDoneCount", done, "jinchi", len, "Jinchitoday", lenToday, "pileDriver", arr(drivers));
	}

	/** What bean.PilingParameter.parseJSON reads (server-api.md §3.4). */
	public Object getKnownConditions2(Req q) {
		JSONObject p = project(q.s("projectId"));
		List<JSONObject> points = new ArrayList<JSONObject>();
		for (JSONObject k : References.points(db, p.optString("id"))) {
			JSONObject o = pick(k, "name", "x", "y", "z", "b", "l", "h");
			put(o, "id", k.opt("point"));
			points.add(o);
		}
		List<JSONObject> machines = new ArrayList<JSONObject>();
		for (JSONObject d : db.all("pileDriver", "projectId", p.optString("id"))) machines.add(pileDriver(d));
		List<JSONObject> stations = new ArrayList<JSONObject>();
		for (JSONObject w : db.all("projectWork", "projectId", p.optString("id"))) {
			JSONObject m = machine(w.optString("machineId"));
			stations.add(obj("id", w.optString("machineId"), "imei", m == null ? "" : m.optString("imei"),
					"name", m == null ? "" : m.optString("name"), "tiltSet", w.optInt("tiltSet")));
		}
		JSONObject ref = References.projectReference(db, p.optString("id"));
		return obj("points", arr(points), "machines", arr(machines), "workStations", arr(stations), "tiltSet", p.optInt("tiltSet"),
				"declination", ref.optString("declination", "0"), "offsetX0", p.optString("offsetX0", "0"),
				"offsetY0", p.optString("offsetY0", "0"), "offsetZ0", p.optString("offsetZ0", "0"),
				"refenceB", ref.optString("b"), "refenceL", ref.optString("l"), "refenceH", ref.optString("h"));
	}

	public Object changePrecision(Req q) {
		put(project(q.s("id")), "precisionctl", q.d("precisionctl"));
		return "修改成功";
	}

	public Object updateTiltSet(Req q) {
		put(project(q.s("projectId")), "tiltSet", q.i("tiltSet", 0));
		return "修改成功";
	}

	public Object updateWorkstationTiltSet(Req q) {
		put(work(q), "tiltSet", q.i("tiltSet", 0));
		return "修改成功";
	}

	private JSONObject work(Req q) {
		JSONObject w = db.one("projectWork", "projectId", q.s("projectId"), "machineId", q.s("machineId"));
		if (w == null) throw fail("该工作站不在项目中");
		return w;
	}

	public Object getProjectWorkList(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject w : db.all("projectWork", "projectId", q.s("projectId"))) {
			JSONObject m = machine(w.optString("machineId"));
			JSONObject d = db.one("pileDriver", "projectId", q.s("projectId"), "machineId", w.optString("machineId"));
			rows.add(obj("machineId", w.optString("machineId"), "name", m == null ? "" : m.optString("name"),
					"imei", m == null ? "" : m.optString("imei"), "locationStatus", telemetry(m).optString("locationStatus"),
					"projectId", w.optString("projectId"), "tiltSet", w.optInt("tiltSet"), "aliasName", w.optString("aliasName"),
					"pileDriverId", d == null ? "0" : d.optString("id"), "pileDriverName", d == null ? "" : d.optString("name")));
		}
		return paged(rows, q, "totalCount", "list");
	}

	public Object addToProjectWorkList2(Req q) {
		project(q.s("projectId"));
		if (machine(q.s("machineId")) == null) throw fail("设备不存在");
		if (db.one("projectWork", "projectId", q.s("projectId"), "machineId", q.s("machineId")) != null) throw fail("该工作站已在项目中");
		db.insert("projectWork", obj("projectId", q.s("projectId"), "machineId", q.s("machineId"), "aliasName", "", "tiltSet", 0));
		return "添加成功";
	}

	public Object deleteFromProjectWorkList2(Req q) {
		db.t("projectWork").remove(work(q));
		return "删除成功";
	}

	private static final String[] GEO = { "name", "x", "y", "z", "firstName", "firstHigh", "secondName", "secondHigh", "thirdName", "thirdHigh" };

	public Object getGeoloicalData(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject g : db.all("geo", "projectId", q.s("projectId"))) {
			JSONObject o = pick(g, GEO);
			put(o, "id", g.optInt("id"));
			rows.add(o);
		}
		return paged(rows, q, "totalCount", "list");
	}

	public Object saveGeoloicalData(Req q) {
		if (q.s("id").length() > 0) {
			JSONObject g = db.one("geo", "id", q.s("id"));
			if (g == null) throw fail("数据不存在");
			copy(g, q, GEO);
			return "修改成功";
		}
		project(q.s("projectId"));
		db.insert("geo", put(copy(new JSONObject(), q, GEO), "projectId", q.s("projectId")));
		return "添加成功";
	}

	public Object batchAddGeoloicalData(Req q) {
		project(q.s("projectId"));
		List<JSONObject> rows = list(q.j.optJSONArray("geoloicalDatas"));
		for (JSONObject r : rows) {
			JSONObject g = pick(r, GEO);
			db.insert("geo", put(g, "projectId", q.s("projectId")));
		}
		return "成功导入" + rows.size() + "条";
	}

	public Object deleteGeoloicalData(Req q) {
		if (db.remove("geo", "id", q.s("id")) == 0) throw fail("数据不存在");
		return "删除成功";
	}

	public Object addKnowPointTest(Req q) {
		project(q.s("projectId"));
		JSONObject t = db.one("pointTest", "projectId", q.s("projectId"), "no", q.s("no"));
		if (t == null) t = db.insert("pointTest", obj("projectId", q.s("projectId"), "no", q.s("no")));
		copy(t, q, "x0", "y0", "z0");
		return "保存成功";
	}

	public Object listKnowPointTest(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : db.all("pointTest", "projectId", q.s("projectId"))) rows.add(pick(t, "id", "projectId", "no", "x0", "y0", "z0"));
		return arr(rows);
	}

	public Object updateCorrectPosition(Req q) {
		JSONObject p = project(q.s("projectId"));
		put(p, "offsetX0", q.s("x0"));
		put(p, "offsetY0", q.s("y0"));
		put(p, "offsetZ0", q.s("z0"));
		return "保存成功";
	}
}
