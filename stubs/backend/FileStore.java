// Stand-in for the app's backend server (which can't be had): uploaded files, file downloads and the update-check files.
package backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * POST /fileUpload/Upload keeps the first file part of a multipart body (or a raw body) and answers
 * {"url":"upload/&lt;n&gt;.&lt;ext&gt;"}; GET /upload/... serves it back (also as name_small.ext and
 * name_original.ext, and a Range: bytes=a-b part as 206). GET /beidouyun_version.json and
 * /app_new_version.json are made from the stored version rows (table "version", the row whose
 * "file" is the file name, else the first row) as [{appName, force_update, versionName,
 * versionCode, downloadServer, apkFile, versiondescribed}], in GBK.
 */
public class FileStore {
	private final Store db;
	private final Map<String, byte[]> data = new java.util.concurrent.ConcurrentHashMap<String, byte[]>();

	FileStore(Store db) {
		this.db = db;
	}

	String upload(Service.Req q) throws Exception {
		byte[] body = q.body;
		String name = "file";
		int b = q.contentType.indexOf("boundary=");
		if (q.contentType.startsWith("multipart/") && b > 0) {
			String boundary = "--" + q.contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
			String text = new String(body, "ISO-8859-1");
			int at = text.indexOf(boundary), pick = -1, end = -1;
			while (at >= 0) {
				int start = text.indexOf("\r\n\r\n", at);
				int next = start < 0 ? -1 : text.indexOf("\r\n" + boundary, start + 4);
				if (next < 0) break;
				String headers = text.substring(at, start);
				int f = headers.indexOf("filename=\"");
				if (pick < 0 || f >= 0) {
					pick = start + 4;
					end = next;
					if (f >= 0) {
						name = new String(headers.substring(f + 10, headers.indexOf('"', f + 10)).getBytes("ISO-8859-1"), "UTF-8");
						break;
					}
				}
				at = next + 2;
			}
			if (pick < 0) return Service.obj("url", "").toString();
			body = java.util.Arrays.copyOfRange(body, pick, end);
		}
		if (body.length == 0) return Service.obj("url", "").toString();
		String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
		JSONObject row = db.insert("file", Service.obj("name", name, "size", body.length));
		String path = "upload/" + row.getInt("id") + ext;
		Service.put(row, "url", path);
		data.put(path, body);
		return Service.obj("url", path).toString();
	}

	/** Answers a GET of a file path; returns the HTTP status. */
	int get(HttpExchange ex, String path) throws Exception {
		path = path.replaceAll("^/+", "");
		if (path.endsWith("_version.json")) {
			List<JSONObject> rows = db.all("version", "file", path);
			if (rows.isEmpty()) rows = db.all("version");
			if (rows.isEmpty()) return notFound(ex);
			JSONObject v = rows.get(0);
			JSONObject o = Service.pick(v, "appName", "versionName", "downloadServer", "apkFile", "versiondescribed");
			Service.put(o, "force_update", v.optBoolean("force_update"));
			Service.put(o, "versionCode", v.optString("versionCode"));
			BackendServer.send(ex, 200, "application/json;charset=GBK", new JSONArray().put(o).toString().getBytes("GBK"));
			return 200;
		}
		byte[] file = data.get(path);
		if (file == null) file = data.get(path.replaceFirst("_(small|original)(\\.[^./]*)?$", "$2"));
		if (file == null) return notFound(ex);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			long from = r[0].isEmpty() ? Math.max(0, file.length - Long.parseLong(r[1])) : Long.parseLong(r[0]);
			long to = r[0].isEmpty() || r[1].isEmpty() ? file.length - 1 : Math.min(file.length - 1, Long.parseLong(r[1]));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
				BackendServer.send(ex, 416, "text/plain", new byte[0]);
				return 416;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
			BackendServer.send(ex, 206, "application/octet-stream", java.util.Arrays.copyOfRange(file, (int) from, (int) to + 1));
			return 206;
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		BackendServer.send(ex, 200, "application/octet-stream", file);
		return 200;
	}

	private int notFound(HttpExchange ex) throws Exception {
		BackendServer.send(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
		return 404;
	}
}
