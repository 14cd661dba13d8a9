// Stand-in for the app's backend server (which can't be had): the in-memory data store.
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tables of rows (JSON objects). Rows keep the values as the app sent them. A table's rows get an
 * int "id" on insert unless they bring one. Tables: user, friend, friendReq, feedback, help, project,
 * member, point, station, pointTest, geo, pile, check, tempPos, pileDriver, assign, machine,
 * projectWork, telemetry, refStation, projectRef, share, collection, legend, drawing, earth, dianwei,
 * group, groupMember, message, inbox, news, activity, report, file, version, pbim, pbimUser, order,
 * export.
 */
public class Store {
	private final Map<String, List<JSONObject>> tables = new HashMap<String, List<JSONObject>>();
	private final Map<String, Integer> ids = new HashMap<String, Integer>();

	/** The rows of a table (live list; hold the store's lock while using it). */
	public synchronized List<JSONObject> t(String table) {
		List<JSONObject> l = tables.get(table);
		if (l == null) tables.put(table, l = new ArrayList<JSONObject>());
		return l;
	}

	/** Adds a row, giving it the next id when it has none; returns the row. */
	public synchronized JSONObject insert(String table, JSONObject row) {
		int last = ids.containsKey(table) ? ids.get(table) : 0;
		if (!row.has("id")) Service.put(row, "id", ++last);
		else last = Math.max(last, row.optInt("id"));
		ids.put(table, last);
		t(table).add(row);
		return row;
	}

	/** Rows whose fields equal the given values (compared as text): all("pile", "projectId", 3). */
	public synchronized List<JSONObject> all(String table, Object... kv) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject r : t(table)) if (match(r, kv)) out.add(r);
		return out;
	}

	public synchronized JSONObject one(String table, Object... kv) {
		for (JSONObject r : t(table)) if (match(r, kv)) return r;
		return null;
	}

	public synchronized int remove(String table, Object... kv) {
		int n = 0;
		for (Iterator<JSONObject> it = t(table).iterator(); it.hasNext();)
			if (match(it.next(), kv)) {
				it.remove();
				n++;
			}
		return n;
	}

	static boolean match(JSONObject r, Object... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) {
			Object v = r.opt((String) kv[i]);
			if (v == null || !String.valueOf(v).equals(String.valueOf(kv[i + 1]))) return false;
		}
		return true;
	}

	/**
	 * Seeds rows: {"table": [rows] or row, ...} (other values, such as a comment string, are skipped).
	 * A row whose id exists already in the table is merged into it; the telemetry table merges by
	 * imei. Returns the rows stored.
	 */
	public synchronized JSONArray load(String json) throws Exception {
		JSONObject o = new JSONObject(json);
		JSONArray out = new JSONArray();
		for (Iterator<String> it = o.keys(); it.hasNext();) {
			String table = it.next();
			JSONArray rows = o.optJSONArray(table);
			if (rows == null && o.optJSONObject(table) == null) continue;
			if (rows == null) rows = new JSONArray().put(o.getJSONObject(table));
			for (int i = 0; i < rows.length(); i++) out.put(seed(table, rows.getJSONObject(i)));
		}
		return out;
	}

	/** Seeds one row (see {@link #load}). */
	public synchronized JSONObject seed(String table, JSONObject row) throws Exception {
		String key = table.equals("telemetry") ? "imei" : "id";
		JSONObject old = row.has(key) ? one(table, key, row.get(key)) : null;
		if (old == null) return insert(table, row);
		for (Iterator<String> k = row.keys(); k.hasNext();) {
			String name = k.next();
			old.put(name, row.get(name));
		}
		return old;
	}
}
