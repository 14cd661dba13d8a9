// Stand-in for the app's backend server (which can't be had): the HTTP layer, the routing and the entry points.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /ytyserver/ytservice (dispatch on serviceName and method), /ytyserver/&lt;path&gt;,
 * /fileUpload/Upload, the stored files and the version files, /pbim/&lt;method&gt; and the seeding calls
 * POST /test/seed ({"table":[rows]}) and POST /test/&lt;table&gt; (a row or an array of rows). The Host
 * is never looked at, so the app can reach it as its HTTP proxy (absolute-form requests) or directly.
 */
public class BackendServer implements HttpHandler {
	private final Store store = new Store();
	private final FileStore files = new FileStore(store);
	private final Map<String, Object[]> handlers = new HashMap<String, Object[]>();
	private HttpServer server;
	private ExecutorService pool;

	public BackendServer() {
		add(new Users(store), new Messages(store), new News(store), new Projects(store), new Members(store),
				new Shares(store), new Favorites(store), new Positions(store), new PileDrivers(store),
				new Machines(store), new References(store), new Pictures(store), new Sales(store), new Pbim(store),
				new Apps(store));
	}

	private void add(Service... list) {
		for (Service s : list)
			for (Method m : s.getClass().getDeclaredMethods())
				if (Modifier.isPublic(m.getModifiers()) && m.getParameterTypes().length == 1
						&& m.getParameterTypes()[0] == Service.Req.class)
					for (String name : s.names) handlers.put(name + "." + m.getName(), new Object[] { s, m });
	}

	/** Starts a server on the port (0 = a free one), seeded from stubs/backend/seed.json (or -Dbackend.seed) when found. */
	public static BackendServer start(int port) throws Exception {
		BackendServer b = new BackendServer();
		File seed = new File(System.getProperty("backend.seed", "stubs/backend/seed.json"));
		if (seed.isFile()) b.store.load(new String(Files.readAllBytes(seed.toPath()), "UTF-8"));
		b.server = HttpServer.create(new InetSocketAddress(port), 50);
		b.server.createContext("/", b);
		b.server.setExecutor(b.pool = Executors.newCachedThreadPool());
		b.server.start();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** The data, for tests that seed it directly (store().seed(table, row), store().load(json)). */
	public Store store() {
		return store;
	}

	public static void main(String[] args) throws Exception {
		BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("backend stand-in listening on port " + b.port() + " (use it as the HTTP proxy; Ctrl-C stops it)");
	}

	@Override
	public void handle(HttpExchange ex) {
		String line = ex.getRequestMethod() + " " + ex.getRequestURI();
		try {
			URI uri = ex.getRequestURI();
			String path = "/" + uri.getRawPath().replaceAll("^/+", "");
			Service.Req q = new Service.Req();
			parse(q, uri.getRawQuery());
			q.contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			q.body = read(ex.getRequestBody());
			if (q.contentType.startsWith("application/x-www-form-urlencoded")) parse(q, new String(q.body, "UTF-8"));
			if (q.p("parmJson").length() > 0) {
				try {
					q.j = new JSONObject(q.p("parmJson"));
				} catch (Exception e) {
					q.j = new JSONObject();
				}
			}
			Object reply;
			if (path.equals("/ytyserver/ytservice")) {
				line += " [" + q.p("serviceName") + "." + q.p("method") + "]";
				reply = call(q.p("serviceName"), q.p("method"), q);
			} else if (path.startsWith("/ytyserver/")) {
				reply = call(path.equals("/ytyserver/readaccess") ? "pbim" : "path", path.substring(11), q);
			} else if (path.startsWith("/pbim/")) {
				reply = call("pbim", path.substring(6), q);
			} else if (path.equals("/fileUpload/Upload")) {
				synchronized (store) {
					reply = new Service.Raw(files.upload(q));
				}
			} else if (path.startsWith("/test/") && ex.getRequestMethod().equals("POST")) {
				reply = seed(path.substring(6), new String(q.body, "UTF-8"));
			} else {
				int status = files.get(ex, URLDecoder.decode(path, "UTF-8"));
				System.out.println(Service.now() + " " + line + " -> " + status);
				return;
			}
			String body = reply instanceof Service.Raw ? String.valueOf(((Service.Raw) reply).body) : reply.toString();
			line += " -> " + (reply instanceof JSONObject ? ((JSONObject) reply).opt("code") : "raw");
			send(ex, 200, "application/json;charset=UTF-8", body.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			line += " -> error " + e;
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			} catch (Exception ignored) {
			}
		}
		System.out.println(Service.now() + " " + line);
	}

	/** Runs one handler under the store's lock and wraps its result in {code, desc, result}. */
	private Object call(String service, String method, Service.Req q) {
		Object[] h = handlers.get(service + "." + method);
		try {
			if (h == null) throw Service.fail("no such method: " + service + "." + method);
			Object r;
			synchronized (store) {
				try {
					r = ((Method) h[1]).invoke(h[0], q);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return r instanceof Service.Raw ? r : Service.obj("code", 2, "desc", Service.OK, "result", r);
		} catch (Service.Fail f) {
			return Service.obj("code", f.code, "desc", f.getMessage(), "result", f.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
			return Service.obj("code", 4, "desc", String.valueOf(t), "result", String.valueOf(t));
		}
	}

	private JSONObject seed(String table, String body) throws Exception {
		JSONArray rows;
		if (table.equals("seed")) {
			rows = store.load(body);
		} else {
			Object v = new org.json.JSONTokener(body).nextValue();
			JSONArray in = v instanceof JSONArray ? (JSONArray) v : new JSONArray().put(v);
			rows = new JSONArray();
			for (int i = 0; i < in.length(); i++) rows.put(store.seed(table, in.getJSONObject(i)));
		}
		return Service.obj("code", 2, "desc", Service.OK, "result", rows);
	}

	private static void parse(Service.Req q, String s) throws Exception {
		if (s == null) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (kv.length() == 0) continue;
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			q.p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
