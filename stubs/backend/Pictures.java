// Stand-in for the app's backend server (which can't be had): PictureService (drawings, legends, cut-fill points, site points).
package backend;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tables drawing (projectId, name, imageUrl, type, createTime), legend (projectId, name, imageUrl,
 * scale, createTime), earth (projectId, no, note, type "0" top / "1" base, isEdge, x, y, z) and
 * dianwei (name, projectId, drawingId, machineId, legendId, px, py, pz, x, y, z). The add-or-delete
 * methods delete when the payload holds only the key fields.
 */
public class Pictures extends Service {
	Pictures(Store db) {
		super(db, "PictureService");
	}

	public Object addOrDelleteDrawing(Req q) {
		if (q.j.length() == 1 && q.j.has("id")) {
			if (db.remove("drawing", "id", q.s("id")) == 0) throw fail("图纸不存在");
			return "删除成功";
		}
		project(q.s("projectId"));
		db.insert("drawing", put(copy(new JSONObject(), q, "name", "imageUrl", "type", "projectId"), "createTime", now()));
		return "添加成功";
	}

	public Object updateDrawing(Req q) {
		JSONObject d = db.one("drawing", "id", q.s("id"));
		if (d == null) throw fail("图纸不存在");
		copy(d, q, "name", "imageUrl", "type", "projectId");
		return "修改成功";
	}

	public Object listDrawing(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject d : db.all("drawing", "projectId", q.s("projectId")))
			rows.add(pick(d, "id", "name", "imageUrl", "type", "projectId", "createTime"));
		return arr(rows);
	}

	public Object saveOrUpdateLegend(Req q) {
		if (q.s("id").length() > 0) {
			JSONObject l = db.one("legend", "id", q.s("id"));
			if (l == null) throw fail("图例不存在");
			copy(l, q, "projectId", "name", "imageUrl", "scale");
			return "修改成功";
		}
		project(q.s("projectId"));
		db.insert("legend", put(copy(new JSONObject(), q, "projectId", "name", "imageUrl", "scale"), "createTime", now()));
		return "添加成功";
	}

	public Object getLegend(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject l : db.all("legend", "projectId", q.s("projectId")))
			rows.add(pick(l, "id", "projectId", "name", "imageUrl", "scale", "createTime"));
		return arr(rows);
	}

	public Object deteleLegend(Req q) {
		if (db.remove("legend", "projectId", q.s("projectId"), "id", q.s("id")) == 0) throw fail("图例不存在");
		return "删除成功";
	}

	public Object addOrDelleteCutFillPoint(Req q) {
		Object[] key = { "projectId", q.s("projectId"), "no", q.s("no"), "type", q.s("type") };
		if (q.j.length() == 3) {
			if (db.remove("earth", key) == 0) throw fail("点不存在");
			return "删除成功";
		}
		project(q.s("projectId"));
		JSONObject e = db.one("earth", key);
		if (e == null) e = db.insert("earth", obj(key[0], key[1], key[2], key[3], key[4], key[5]));
		copy(e, q, "note", "isEdge", "x", "y", "z");
		return "保存成功";
	}

	public Object listCutFillPoint(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject e : q.j.has("type") ? db.all("earth", "projectId", q.s("projectId"), "type", q.s("type")) : db.all("earth", "projectId", q.s("projectId")))
			rows.add(pick(e, "id", "projectId", "no", "note", "type", "isEdge", "x", "y", "z"));
		return obj("list", arr(Positions.sorted(rows)));
	}

	public Object updateCutFillPointNote(Req q) {
		List<JSONObject> rows = db.all("earth", "projectId", q.s("projectId"), "no", q.s("no"));
		if (rows.isEmpty()) throw fail("点不存在");
		for (JSONObject e : rows) put(e, "note", q.s("note"));
		return "保存成功";
	}

	public Object addOrDelleteDianwei(Req q) {
		if (q.j.length() == 1 && q.j.has("id")) {
			if (db.remove("dianwei", "id", q.s("id")) == 0) throw fail("点位不存在");
			return "删除成功";
		}
		project(q.s("projectId"));
		db.insert("dianwei", copy(new JSONObject(), q, "name", "projectId", "drawingId", "machineId", "legendId", "px", "py", "pz", "x", "y", "z"));
		return "添加成功";
	}
}
