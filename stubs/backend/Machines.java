// Stand-in for the app's backend server (which can't be had): MachineService (devices).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Table machine: imei, name, description, typeId (1 workstation, 3 reference station), belongId
 * (the owner), shareUserId. Devices may be seeded unowned (from the factory, with their typeId);
 * add binds such a device, or makes a new one whose typeId is the one its telemetry row gives (else 1).
 * Table telemetry (seeded, one row per imei; devices report on their own): b, l, h, angle, pitch,
 * roll, heading, updateTime, locationStatus, onlineStation, Position_Status, Course_Status, Battary,
 * Difference, starNumber, latitude, longitude, altitude, course, Time (the base station's own fix).
 */
public class Machines extends Service {
	Machines(Store db) {
		super(db, "MachineService", "ShareMachineService");
	}

	private JSONObject get(String id) {
		JSONObject m = machine(id);
		if (m == null) throw fail("设备不存在");
		return m;
	}

	public Object list(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : db.t("machine")) {
			if (!m.optString("belongId").equals(q.s("userId")) && !m.optString("shareUserId").equals(q.s("userId"))) continue;
			JSONObject w = db.one("projectWork", "machineId", m.optString("id"));
			JSONObject p = w == null ? null : db.one("project", "id", w.optString("projectId"));
			rows.add(obj("id", m.optString("id"), "name", m.optString("name"), "projectId", p == null ? "" : p.optString("id"),
					"projectName", p == null ? "" : p.optString("name"), "imei", m.optString("imei"), "typeId", m.optString("typeId"),
					"locationStatus", telemetry(m).optString("locationStatus")));
		}
		return paged(rows, q, "totalCount", "list");
	}

	public Object add(Req q) {
		String imei = q.s("imei").trim();
		if (imei.length() == 0) throw fail("IMEI不能为空");
		JSONObject m = db.one("machine", "imei", imei);
		if (m != null && m.optString("belongId").length() > 0) throw fail("该设备已被绑定");
		if (m == null) {
			JSONObject t = db.one("telemetry", "imei", imei);
			m = db.insert("machine", obj("imei", imei, "typeId", t == null ? "1" : t.optString("typeId", "1"), "description", "", "shareUserId", ""));
		}
		put(m, "name", q.s("name"));
		put(m, "belongId", q.s("userId"));
		return "添加成功";
	}

	public Object get(Req q) {
		JSONObject m = get(q.s("id"));
		JSONObject r = pick(m, "typeId", "id", "name", "description", "imei", "belongId", "shareUserId");
		put(r, "belongUserName", userName(m.optString("belongId")));
		put(r, "belongUserImg", userImg(m.optString("belongId")));
		put(r, "shareUserName", userName(m.optString("shareUserId")));
		put(r, "shareUserImg", userImg(m.optString("shareUserId")));
		return r;
	}

	public Object update(Req q) {
		JSONObject m = get(q.s("id"));
		if (!m.optString("belongId").equals(q.s("userId"))) throw fail("只有设备所有者可以修改");
		copy(m, q, "name", "description");
		return "修改成功";
	}

	public Object share(Req q) {
		JSONObject m = get(q.s("machineId"));
		if (!m.optString("belongId").equals(q.s("userId"))) throw fail("只有设备所有者可以分享");
		if (user(q.s("shareUserId")) == null) throw fail("用户不存在");
		put(m, "shareUserId", q.s("shareUserId"));
		return "分享成功";
	}

	/**
	 * The device's latest data line, as it reports it (read by the app's WorkStationService):
	 * head, imei, B, L, H, angle, position status, course status, time, pitch, roll, heading; "" before any report.
	 */
	public Object getWorkStationData(Req q) {
		JSONObject t = db.one("telemetry", "imei", q.s("imei"));
		if (t == null) return "";
		StringBuilder line = new StringBuilder("$YTDATA,").append(q.s("imei"));
		for (String k : new String[] { "b", "l", "h", "angle" }) line.append(',').append(t.optString(k, "0"));
		line.append(',').append(t.optString("Position_Status", t.optString("locationStatus")));
		line.append(',').append(t.optString("Course_Status")).append(',').append(t.optString("updateTime"));
		for (String k : new String[] { "pitch", "roll", "heading" }) line.append(',').append(t.optString(k, "0"));
		return line.toString();
	}

	/** Only the owner deletes a device; it is unbound (it stays known, for a later add). */
	public Object delete(Req q) {
		JSONObject m = get(q.s("id"));
		if (!m.optString("belongId").equals(q.user())) throw fail("只有设备所有者可以删除");
		put(m, "belongId", "");
		put(m, "shareUserId", "");
		put(m, "name", "");
		return "删除成功";
	}

	/** Ends the share: asked by the owner (userId = belongId) or by the friend it is shared with. */
	public Object cancelShare(Req q) {
		JSONObject m = get(q.s("machineId"));
		String u = q.user();
		if (!m.optString("belongId").equals(u) && !m.optString("shareUserId").equals(u)) throw fail("无权取消该分享");
		if (m.optString("shareUserId").length() == 0) throw fail("设备未分享");
		put(m, "shareUserId", "");
		return "已取消分享";
	}

	/** ShareMachineService: the devices the user shared out (fromId) or was given (targetId). */
	private List<JSONObject> shared(String key, String userId) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject m : db.t("machine")) {
			if (m.optString("shareUserId").length() == 0) continue;
			boolean out = key.equals("fromId");
			if (!m.optString(out ? "belongId" : "shareUserId").equals(userId)) continue;
			String other = m.optString(out ? "shareUserId" : "belongId");
			rows.add(obj("id", m.optString("id"), "name", m.optString("name"), "imei", m.optString("imei"), "typeId", m.optString("typeId"),
					"userId", other, "userName", userName(other)));
		}
		return rows;
	}

	public Object lookPut(Req q) {
		return paged(shared("fromId", q.s("fromId")), q, "totalCount", "list");
	}

	public Object lookGet(Req q) {
		return paged(shared("targetId", q.s("targetId")), q, "totalCount", "list");
	}

	/** The firmware for the device's type (table firmware, seeded: typeId, version, url). */
	public Object getFirmware(Req q) {
		JSONObject m = db.one("machine", "imei", q.s("imei"));
		if (m == null) throw fail("设备不存在");
		JSONObject f = db.one("firmware", "typeId", m.optString("typeId"));
		if (f == null) throw fail("暂无可用固件");
		return pick(f, "version", "url");
	}

	/** A frame for the device, kept in table command until the device next reports. */
	public Object sendCommand(Req q) {
		JSONObject m = db.one("machine", "imei", q.s("imei"));
		if (m == null) throw fail("设备不存在");
		db.insert("command", obj("machineId", m.optString("id"), "command", q.s("data"), "time", now()));
		return "指令已发送";
	}

	/** The latest telemetry of the project's workstations; validLoacation/validAngle 1 keep only rows with a fix / a heading. */
	public Object getProjectWorkStationLatestBLH(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject w : db.all("projectWork", "projectId", q.s("projectId"))) {
			JSONObject m = machine(w.optString("machineId")), t = telemetry(m);
			if (m == null || t.length() == 0) continue;
			if (q.s("validLoacation").equals("1") && (t.optString("b").length() == 0 || t.optString("l").length() == 0
					|| t.optString("locationStatus", "0").equals("0"))) continue;
			if (q.s("validAngle").equals("1") && t.optString("heading").length() == 0 && t.optString("angle").length() == 0) continue;
			JSONObject r = pick(t, "updateTime");
			for (String k : new String[] { "b", "l", "h", "angle", "roll", "pitch", "heading" }) put(r, k, t.opt(k) == null ? 0 : t.opt(k));
			put(r, "machineId", m.optString("id"));
			put(r, "machineName", m.optString("name"));
			put(r, "imei", m.optString("imei"));
			rows.add(r);
		}
		return obj("list", arr(rows));
	}
}
