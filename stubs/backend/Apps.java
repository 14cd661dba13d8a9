// Stand-in for the app's backend server (which can't be had): AppService, the apps of the desktop.
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** The apps a desktop can hold (table app), in sortKey order. */
class Apps extends Service {
	static final String[] KEYS = { "id", "name", "enName", "packageName", "appUrl", "iconUrl", "versionCode",
			"versionName", "size", "forceUpdate", "appType", "projectType", "subType", "preInstalled", "appDesc",
			"updateNote", "updateTime", "extras", "para", "sortKey" };

	Apps(Store db) {
		super(db, "AppService");
	}

	public Object getAppList(Req q) {
		if (user(q.user()) == null) throw fail("用户不存在");
		List<JSONObject> rows = new ArrayList<JSONObject>(db.t("app"));
		Collections.sort(rows, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return a.optString("sortKey").compareTo(b.optString("sortKey"));
			}
		});
		return paged(rows, q, "totalCount", "list", KEYS);
	}
}
