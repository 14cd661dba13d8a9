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
 * (see {@link Machines}); commands to a device (orderReference, fuwei) are kept in table command.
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
			rows.add(o);
		}
		return arr(rows);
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
}
