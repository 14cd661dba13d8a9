// Stand-in for the app's backend server (which can't be had): ReferenceService (reference stations, project points, device status).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Tables refStation (name, b, l, h, declination, machineId, userId; one per device), projectRef
 * (projectId, referenceId: the project's reference station) and point (the project's known points
 * 1..6: projectId, point, name, x, y, z, b, l, h). Device status comes from the telemetry rows
 * (see {@link Machines}); commands to a device (orderReference, fuwei, sleep) are kept in table command.
 */
public class References extends Service {
	References(Store db) {
		super(db, "ReferenceService");
	}

	static List<JSONObject> points(Store db, String projectId) {
		List<JSONObject> rows = db.all("point", "projectId", projectId);
		Collections.sort(rows, (a, b) -> a.optInt("point") - b.optInt("point"));
		return rows;
	}

	/** The project's reference station, or an empty object. */
	static JSONObject projectReference(Store db, String projectId) {
		JSONObject r = db.one("projectRef", "projectId", projectId);
		r = r == null ? null : db.one("refStation", "id", r.optString("referenceId"));
		return r == null ? new JSONObject() : r;
	}

	private JSONObject device(Req q) {
		JSONObject m = machine(q.s("machineId"));
		if (m == null) throw fail("设备不存在");
		return m;
	}

	public Object listProjectPoint(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject k : points(db, q.s("projectId"))) {
			JSONObject o = pick(k, "name", "projectId", "x", "y", "z", "b", "h", "l");
			put(o, "id", k.optInt("id"));
			put(o, "point", k.optInt("point"));
			rows.add(o);
		}
		return arr(page(rows, q));
	}

	public Object saveProjectPoint(Req q) {
		project(q.s("projectId"));
		int point = q.i("point", 0);
		if (point < 1 || point > 6) throw fail("点号应为1到6");
		JSONObject k = db.one("point", "projectId", q.s("projectId"), "point", point);
		if (k == null) k = db.insert("point", obj("projectId", q.s("projectId"), "point", point));
		copy(k, q, "name", "x", "y", "z", "b", "h", "l");
		return "保存成功";
	}

	public Object saveOrUpdate(Req q) {
		device(q);
		JSONObject r = db.one("refStation", "machineId", q.s("machineId"));
		if (r == null) r = db.insert("refStation", obj("machineId", q.s("machineId")));
		copy(r, q, "name", "b", "l", "h", "userId", "declination");
		return "保存成功";
	}

	public Object findBaseBLH(Req q) {
		JSONObject t = telemetry(device(q));
		if (t.optString("Time").length() == 0) throw fail("基站尚未上报坐标");
		return pick(t, "latitude", "longitude", "altitude", "course", "Time");
	}

	public Object orderReference(Req q) {
		db.insert("command", obj("machineId", device(q).optString("id"), "command", "orderReference", "time", now()));
		return "指令已发送，请等待基站重新测量";
	}

	/** Writes the given coordinates into the base station: its fix becomes B, L, H as of now. */
	public Object referenceMachineBLH(Req q) {
		JSONObject m = device(q), t = db.one("telemetry", "imei", m.optString("imei"));
		if (t == null) t = db.insert("telemetry", obj("imei", m.optString("imei")));
		put(t, "latitude", q.s("B"));
		put(t, "longitude", q.s("L"));
		put(t, "altitude", q.s("H"));
		put(t, "Time", now());
		return "坐标已写入基站";
	}

	public Object saveProjectReference(Req q) {
		project(q.s("projectId"));
		// No station id: the project has no reference station any more.
		if (q.s("referenceId").length() == 0) {
			db.remove("projectRef", "projectId", q.s("projectId"));
			return "已取消";
		}
		if (db.one("refStation", "id", q.s("referenceId")) == null) throw fail("基准站不存在");
		db.remove("projectRef", "projectId", q.s("projectId"));
		db.insert("projectRef", obj("projectId", q.s("projectId"), "referenceId", q.s("referenceId")));
		return "设置成功";
	}

	public Object findProjectReference(Req q) {
		JSONObject r = projectReference(db, q.s("projectId"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		if (r.length() > 0) {
			JSONObject m = machine(r.optString("machineId"));
			JSONObject o = pick(r, "b", "h", "l", "name", "userId", "machineId");
			put(o, "id", r.optInt("id"));
			put(o, "imei", m == null ? "" : m.optString("imei"));
			put(o, "machineName", m == null ? "" : m.optString("name"));
			rows.add(station(r, o));
		}
		return arr(rows);
	}

	/**
	 * A station row as the newer screens read it (server-api.md §4.4): referenceName and the device's
	 * owner, sharer, type and state besides the stored keys. type 1 = public, usePwd its use
	 * password.
	 */
	private JSONObject station(JSONObject r, JSONObject o) {
		JSONObject m = machine(r.optString("machineId"));
		for (String k : new String[] { "b", "h", "l", "userId", "machineId" }) put(o, k, r.optString(k));
		put(o, "id", r.optInt("id"));
		put(o, "referenceName", r.optString("name"));
		put(o, "machineName", m == null ? "" : m.optString("name"));
		put(o, "imei", m == null ? "" : m.optString("imei"));
		put(o, "type", r.optInt("type"));
		put(o, "usePwd", r.optString("usePwd"));
		put(o, "belongUserId", m == null ? "" : m.optString("belongId"));
		put(o, "shareUserId", m == null ? "" : m.optString("shareUserId"));
		put(o, "typeId", m == null ? 3 : m.optInt("typeId", 3));
		put(o, "validTime", r.optString("validTime"));
		put(o, "locationStatus", telemetry(m).optString("locationStatus", "0"));
		return o;
	}

	/** Great-circle distance in km. */
	static double km(double b1, double l1, double b2, double l2) {
		double p1 = Math.toRadians(b1), p2 = Math.toRadians(b2), dl = Math.toRadians(l2 - l1);
		double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
		return 6371.0 * Math.acos(Math.max(-1, Math.min(1, c)));
	}

	/** The stations within 100 km of (b, l), nearest first. */
	public Object listArroundReferencePaging(Req q) {
		final double b = q.d("b"), l = q.d("l");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : db.t("refStation"))
			if (km(b, l, num(r.optString("b")), num(r.optString("l"))) <= 100) rows.add(r);
		Collections.sort(rows, (x, y) -> Double.compare(km(b, l, num(x.optString("b")), num(x.optString("l"))),
				km(b, l, num(y.optString("b")), num(y.optString("l")))));
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : page(rows, q)) out.add(station(r, new JSONObject()));
		return arr(out);
	}

	/** Stations whose name or device IMEI holds the keyword. */
	public Object searchReference(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : db.t("refStation")) {
			JSONObject o = station(r, new JSONObject());
			if (o.optString("referenceName").contains(q.s("keyword")) || o.optString("imei").contains(q.s("keyword"))) rows.add(o);
		}
		return paged(rows, q, "totalCount", "list");
	}

	private JSONObject own(Req q) {
		JSONObject r = db.one("refStation", "id", q.s("id"));
		if (r == null) throw fail("基准站不存在");
		JSONObject m = machine(r.optString("machineId"));
		if (!r.optString("userId").equals(q.user()) && (m == null || !m.optString("belongId").equals(q.user())))
			throw fail("只有基准站所有者可以修改");
		return r;
	}

	public Object delete(Req q) {
		JSONObject r = own(q);
		db.remove("refStation", "id", r.optString("id"));
		db.remove("projectRef", "referenceId", r.optString("id"));
		return "删除成功";
	}

	/** The station runs on another of the owner's devices. */
	public Object changeDevice(Req q) {
		JSONObject r = own(q), m = device(q);
		if (!m.optString("belongId").equals(q.user())) throw fail("只能更换为自己的设备");
		put(r, "machineId", m.optString("id"));
		return "更换成功";
	}

	/** The station's use password. */
	public Object updateTitle(Req q) {
		put(own(q), "usePwd", q.s("title"));
		return "设置成功";
	}

	/** The user's projects with their workstations. */
	public Object getWorkstationList(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject p : db.t("project")) {
			if (!p.optString("userId").equals(q.s("userId")) && db.one("member", "projectId", p.optString("id"), "targetId", q.s("userId")) == null)
				continue;
			List<JSONObject> work = new ArrayList<JSONObject>();
			for (JSONObject w : db.all("projectWork", "projectId", p.optString("id"))) {
				JSONObject m = machine(w.optString("machineId"));
				if (m == null) continue;
				work.add(obj("locationStatus", telemetry(m).optString("locationStatus", "0"), "name", m.optString("name"),
						"imei", m.optString("imei"), "machineId", m.optString("id")));
			}
			rows.add(obj("projectName", p.optString("name"), "projectId", p.optString("id"), "work", arr(work)));
		}
		return obj("list", arr(rows));
	}

	/** The devices of the projects that use the station. */
	public Object listReferenceDevice(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject pr : db.all("projectRef", "referenceId", q.s("referenceId"))) {
			JSONObject p = db.one("project", "id", pr.optString("projectId"));
			for (JSONObject w : db.all("projectWork", "projectId", pr.optString("projectId"))) {
				JSONObject m = machine(w.optString("machineId"));
				if (m != null && p != null)
					rows.add(obj("name", m.optString("name"), "imei", m.optString("imei"), "projectName", p.optString("name")));
			}
		}
		return arr(rows);
	}

	/** A device reports where it is: the station on it and the device's fix move there. */
	public Object submitLocation(Req q) {
		JSONObject m = device(q);
		JSONObject t = db.one("telemetry", "imei", m.optString("imei"));
		if (t == null) t = db.insert("telemetry", obj("imei", m.optString("imei")));
		put(t, "latitude", q.s("b"));
		put(t, "longitude", q.s("l"));
		put(t, "altitude", q.s("h"));
		put(t, "Time", now());
		JSONObject r = db.one("refStation", "machineId", m.optString("id"));
		if (r != null) copy(r, q, "b", "l", "h");
		return "位置已上报";
	}

	public Object getReferenceInformation(Req q) {
		JSONObject t = telemetry(device(q));
		return obj("onlineStation", t.optString("onlineStation", "-2"), "Difference", t.optString("Difference"), "Battary", t.optString("Battary"));
	}

	public Object getworkInformation(Req q) {
		JSONObject t = telemetry(device(q));
		return obj("onlineStation", t.optString("onlineStation", "-2"), "Position_Status", t.optString("Position_Status"),
				"Course_Status", t.optString("Course_Status"), "Battary", t.optString("Battary"));
	}

	public Object getStarNumber(Req q) {
		JSONObject t = db.one("telemetry", "imei", q.s("imei"));
		if (t == null || t.optString("starNumber").length() == 0) throw fail("暂无卫星数据");
		return t.optString("starNumber");
	}

	public Object fuwei(Req q) {
		db.insert("command", obj("machineId", device(q).optString("id"), "command", "fuwei", "time", now()));
		return "复位指令已发送";
	}

	public Object sleep(Req q) {
		db.insert("command", obj("machineId", device(q).optString("id"), "command", "sleep", "time", now()));
		return "休眠指令已发送";
	}
}
