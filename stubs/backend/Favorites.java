// Stand-in for the app's backend server (which can't be had): CollectionService (favourites).
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** Table collection: userId, data_type, project_id, data_title, data_extra, data_date. */
public class Favorites extends Service {
	Favorites(Store db) {
		super(db, "CollectionService");
	}

	/** status "0" adds (or replaces) the favourite, "1" removes it. */
	public Object addOrDellete(Req q) {
		Object[] key = { "userId", q.s("userId"), "data_type", q.s("data_type"), "project_id", q.s("project_id") };
		if (q.s("status").equals("1")) {
			if (db.remove("collection", key) == 0) throw fail("未收藏");
			return "已取消收藏";
		}
		db.remove("collection", key);
		db.insert("collection", obj(key[0], key[1], key[2], key[3], key[4], key[5], "data_title", q.s("data_title"),
				"data_extra", q.s("data_extra"), "data_date", now()));
		return "收藏成功";
	}

	/** Code 2 = collected, code 4 = not. */
	public Object getState(Req q) {
		if (db.one("collection", "userId", q.s("userId"), "data_type", q.s("data_type"), "project_id", q.s("project_id")) == null)
			throw fail("未收藏");
		return "已收藏";
	}

	public Object listData(Req q) {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : db.all("collection", "userId", q.s("userId"))) {
			JSONObject r = pick(c, "data_title", "data_date", "project_id", "data_type");
			Object extra = c.optString("data_extra");
			try {
				extra = new JSONObject(c.optString("data_extra"));
			} catch (Exception notAnObject) {
			}
			rows.add(put(r, "data_extra", extra));
		}
		Collections.reverse(rows);
		return paged(rows, q, "totalCount", "list");
	}
}
