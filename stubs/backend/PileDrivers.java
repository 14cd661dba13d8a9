// Stand-in for the app's backend server (which can't be had): PileDriverService (pile drivers and construction rows).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Table pileDriver: projectId, name, desc, type, machineId (the bound workstation), height1,
 * height2, pitch, roll, heading, tiltSet, x1..z3, a1..a3. Table assign: projectId,
 * pileDriverId, no = the piles given to a pile driver (written by addPileDriverPosition; the pile's
 * pileDriverId follows it).
 */
public class PileDrivers extends Service {
	PileDrivers(Store db) {
		super(db, "PileDriverService");
	}

	private JSONObject driver(String id) {
		JSONObject d = db.one("pileDriver", "id", id);
		if (d == null) throw fail("桩机不存在");
		return d;
	}

	public Object addPileDriver(Req q) {
		project(q.s("projectId"));
		if (q.s("name").length() == 0) throw fail("桩机名称不能为空");
		JSONObject d = copy(new JSONObject(), q, "projectId", "name", "desc", "type");
		put(d, "machineId", "");
		for (String k : PILE_DRIVER_NUMS) put(d, k, 0);
		return db.insert("pileDriver", d).optString("id");
	}

	public Object listPileDrivers(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject d : db.all("pileDriver", "projectId", q.s("projectId"))) rows.add(pileDriver(d));
		return paged(rows, q, "totalCount", "list");
	}

	public Object getPileDriver(Req q) {
		return pileDriver(driver(q.s("pileDriverId")));
	}

	public Object updatePileDriver(Req q) {
		copy(driver(q.s("pileDriverId")), q, "name", "desc", "type", "height1", "height2", "pitch", "roll", "heading", "tiltSet");
		return "保存成功";
	}

	public Object updatePileDriverPoint(Req q) {
		copy(driver(q.s("pileDriverId")), q, "x1", "y1", "z1", "x2", "y2", "z2", "x3", "y3", "z3", "a1", "a2", "a3");
		return "保存成功";
	}

	public Object getPileDriverPoint(Req q) {
		JSONObject d = pileDriver(driver(q.s("pileDriverId")));
		return obj("point1", pick(d, "x1", "y1", "z1"), "point2", pick(d, "x2", "y2", "z2"), "point3", pick(d, "x3", "y3", "z3"),
				"a1", d.opt("a1"), "a2", d.opt("a2"), "a3", d.opt("a3"));
	}

	/** Binds the workstation to the pile driver (and to no other pile driver of the project). */
	public Object bindWorkStation(Req q) {
		JSONObject d = driver(q.s("pileDriverId"));
		if (machine(q.s("machineId")) == null) throw fail("设备不存在");
		for (JSONObject o : db.all("pileDriver", "projectId", d.optString("projectId"), "machineId", q.s("machineId"))) put(o, "machineId", "");
		put(d, "machineId", q.s("machineId"));
		return "绑定成功";
	}

	public Object unbindWorkStation(Req q) {
		JSONObject d = driver(q.s("pileDriverId"));
		if (!d.optString("machineId").equals(q.s("machineId"))) throw fail("该工作站未绑定此桩机");
		put(d, "machineId", "");
		return "解绑成功";
	}

	public Object deletePileDriver(Req q) {
		JSONObject d = driver(q.s("pileDriverId"));
		db.t("pileDriver").remove(d);
		db.remove("assign", "pileDriverId", d.optString("id"));
		return "删除成功";
	}

	/** Writes a construction record onto the project's pile no. */
	public Object addPositionRow(Req q) {
		JSONObject p = db.one("pile", "projectId", q.s("projectId"), "no", q.s("no"));
		if (p == null || p.optInt("status") == -1) throw fail("桩位不存在");
		copy(p, q, "startTime", "endTime", "deviation", "len", "nx", "ny", "nz", "description", "status", "sx", "sy", "sz");
		put(p, "pileDriverId", q.s("pileDriverId"));
		put(p, "updateTime", System.currentTimeMillis());
		return "保存成功";
	}

	/** The piles given to the pile driver: totalcount and the rows {id, no}. */
	public Object getPositionNo(Req q) {
		List<JSONObject> rows = db.all("assign", "projectId", q.s("projectId"), "pileDriverId", q.s("pileDriverId"));
		return paged(rows, q, "totalcount", "list", "id", "no");
	}

	/**
	 * Gives the pile driver the project's piles startNo..endNo: the piles whose number has the same
	 * prefix as startNo and a number part between the two (a pile belongs to one pile driver).
	 */
	public Object addPileDriverPosition(Req q) {
		driver(q.s("pileDriverId"));
		String from = q.s("startNo"), to = q.s("endNo");
		String prefix = from.replaceAll("\\d+$", "");
		if (!to.replaceAll("\\d+$", "").equals(prefix)) throw fail("起止桩号不一致");
		long a = suffix(from), b = suffix(to);
		int n = 0;
		for (JSONObject p : Positions.live(db, q.s("projectId"))) {
			String no = p.optString("no");
			boolean in = no.equals(from) || no.equals(to)
					|| a >= 0 && b >= 0 && no.startsWith(prefix) && suffix(no) >= Math.min(a, b) && suffix(no) <= Math.max(a, b)
					&& no.replaceAll("\\d+$", "").equals(prefix);
			if (!in) continue;
			db.remove("assign", "projectId", q.s("projectId"), "no", no);
			db.insert("assign", obj("projectId", q.s("projectId"), "pileDriverId", q.s("pileDriverId"), "no", no));
			put(p, "pileDriverId", q.s("pileDriverId"));
			put(p, "updateTime", System.currentTimeMillis());
			n++;
		}
		if (n == 0) throw fail("桩号不存在");
		return "保存成功";
	}

	private static long suffix(String no) {
		String d = no.replaceAll("^.*?(\\d+)$", "$1");
		return d.equals(no) && !no.matches("\\d+") ? -1 : Long.parseLong(d);
	}

	/** Takes a pile from the pile driver; a pile not driven yet is then free again. */
	public Object deletePositionNo(Req q) {
		JSONObject a = db.one("assign", "id", q.s("id"), "pileDriverId", q.s("pileDriverId"));
		if (a == null) throw fail("桩号不存在");
		db.t("assign").remove(a);
		JSONObject p = db.one("pile", "projectId", a.optString("projectId"), "no", a.optString("no"));
		if (p != null && p.optInt("status") == 0) {
			put(p, "pileDriverId", "");
			put(p, "updateTime", System.currentTimeMillis());
		}
		return "删除成功";
	}

	/** The piles with a record (status not 0), as construction rows, ordered by endTime. */
	private List<JSONObject> rows(Req q, String pileDriverId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		String keyword = q.s("keyword");
		for (JSONObject p : Positions.live(db, q.s("projectId"))) {
			if (p.optInt("status") == 0 || !pileDriverId.equals("-1") && !p.optString("pileDriverId").equals(pileDriverId)) continue;
			if (keyword.length() > 0 && !p.optString("no").contains(keyword) && !p.optString("description").contains(keyword)) continue;
			JSONObject d = db.one("pileDriver", "id", p.optString("pileDriverId"));
			JSONObject w = d == null ? null : db.one("projectWork", "projectId", q.s("projectId"), "machineId", d.optString("machineId"));
			JSONObject r = pick(p, "no", "startTime", "endTime", "len", "deviation", "description", "type", "pileDriverId");
			put(r, "status", p.optInt("status"));
			put(r, "pileDriverName", d == null ? "" : d.optString("name"));
			put(r, "aliasName", w == null ? "" : w.optString("aliasName"));
			rows.add(r);
		}
		Collections.sort(rows, (a, b) -> a.optString("endTime").compareTo(b.optString("endTime")));
		if (q.s("isAsc").equals("false")) Collections.reverse(rows);
		return rows;
	}

	public Object listProjectPositionRows(Req q) {
		return paged(rows(q, "-1"), q, "totalCount", "list");
	}

	public Object listPileDriverPositionRows(Req q) {
		return paged(rows(q, q.s("pileDriverId")), q, "totalCount", "list");
	}

	public Object searchPositionRows(Req q) {
		return obj("list", arr(rows(q, q.s("pileDriverId").length() > 0 ? q.s("pileDriverId") : "-1")));
	}
}
