// Stand-in for the app's backend server (which can't be had): NewsService and the news "activity" methods of UserService.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tables news (seeded: id, type, title, content, link, url, time, province, writer, ishot), activity and report. */
public class News extends Service {
	News(Store db) {
		super(db, "UserService", "NewsService");
	}

	public Object addActivity(Req q) {
		JSONObject a = copy(new JSONObject(), q, "title", "place", "content", "d_time", "end_time", "type", "files");
		put(a, "userId", q.s("user_id"));
		if (a.optString("d_time").length() == 0) put(a, "d_time", now());
		db.insert("activity", a);
		return obj("addActivity", 1);
	}

	public Object getActivityByType(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject a : q.s("type").length() > 0 ? db.all("activity", "type", q.s("type")) : db.all("activity")) {
			JSONObject u = user(a.optString("userId")), r = pick(a, "id", "title", "place", "content", "d_time", "type");
			String logo = "";
			for (JSONObject f : list(a.optJSONArray("files")))
				if (logo.length() == 0 && f.optString("type").equals("0")) logo = f.optString("url");
			put(r, "city", u == null ? "" : u.optString("city"));
			put(r, "province", u == null ? "" : u.optString("province"));
			put(r, "from_id", a.optString("userId"));
			put(r, "from_name", userName(a.optString("userId")));
			put(r, "from_imgurl", userImg(a.optString("userId")));
			put(r, "logo", logo);
			rows.add(r);
		}
		Collections.reverse(rows);
		return paged(rows, q, "totalCount", "list");
	}

	private JSONObject activity(String id) {
		JSONObject a = db.one("activity", "id", id);
		if (a == null) throw fail("活动不存在");
		return a;
	}

	/** A deleted or unknown activity answers getActivityById 0 (the screen then says it no longer exists). */
	public Object getActivityById(Req q) {
		JSONObject a = db.one("activity", "id", q.s("ac_id"));
		if (a == null) return obj("getActivityById", 0, "list", new JSONArray());
		JSONObject r = pick(a, "id", "title", "place", "content", "d_time", "end_time", "type");
		put(r, "from_id", a.optString("userId"));
		put(r, "from_name", userName(a.optString("userId")));
		put(r, "files", obj("files", a.optJSONArray("files") == null ? new JSONArray() : a.optJSONArray("files")));
		return obj("getActivityById", 1, "list", new JSONArray().put(r));
	}

	public Object delActivity(Req q) {
		JSONObject a = activity(q.s("ac_id"));
		if (!a.optString("userId").equals(q.s("user_id"))) throw fail("只能删除自己发布的活动");
		db.remove("activity", "id", a.optString("id"));
		db.remove("report", "activityId", a.optString("id"));
		return obj("delActivity", 1);
	}

	public Object addReport(Req q) {
		activity(q.s("activity_id"));
		JSONObject r = db.insert("report", obj("activityId", q.s("activity_id"), "writerId", q.s("writer_id"),
				"content", q.s("content"), "d_time", q.s("d_time").length() > 0 ? q.s("d_time") : now()));
		return obj("addReport", 1, "id", r.optString("id"));
	}

	public Object delReport(Req q) {
		if (db.remove("report", "id", q.s("id")) == 0) throw fail("评论不存在");
		return obj("delReport", 1);
	}

	public Object getAllReport(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject r : db.all("report", "activityId", q.s("activity_id")))
			rows.add(obj("id", r.optString("id"), "writer_id", r.optString("writerId"), "writer_name", userName(r.optString("writerId")),
					"writer_img", userImg(r.optString("writerId")), "d_time", r.optString("d_time"), "content", r.optString("content")));
		Collections.reverse(rows);
		return paged(rows, q, "total", "reportList");
	}

	// ---- NewsService

	private List<JSONObject> news(String type) {
		List<JSONObject> rows = type.length() > 0 ? db.all("news", "type", type) : db.all("news");
		Collections.sort(rows, (a, b) -> b.optString("time").compareTo(a.optString("time")));
		return rows;
	}

	public Object getNews(Req q) {
		return paged(news(q.s("type")), q, "totalCount", "data", "id", "title", "content", "link", "time", "url");
	}

	public Object getHotNews(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject n : news(q.s("type")))
			if (n.optBoolean("ishot")) rows.add(pick(n, "id", "title", "content", "url", "link", "province", "time", "writer"));
		return arr(rows);
	}
}
