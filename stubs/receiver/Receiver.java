// Stand-in for the GNSS receivers on the pile drivers and workstations (devices, not rebuilt): they report their data lines and answer commands.
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A receiver's data are the lines of &lt;dir&gt;/&lt;imei&gt;.txt (dir: stubs/receiver, or -Dreceiver.data),
 * one data line each in the comma-separated form the app parses: time, imei, B, L, H, angle,
 * location status (4 = fixed), angle status (3/5 = valid), satellites, pitch, roll, heading. Lines
 * starting with # are comments.
 * <p>
 * Network path ({@link #report}): the receiver reports its lines to the server, one every interval
 * ms, the file repeating until {@link #stop}: each line becomes the device's latest telemetry on the
 * backend stand-in (POST /test/telemetry), which the app's live feed and status calls read.
 * <p>
 * Bluetooth path: {@link #answer} gives the receiver's reply frame to a command frame and
 * {@link #data} the frame carrying one of its lines once data are enabled.
 */
public class Receiver {
	private final File dir;
	private volatile boolean running = true;

	public Receiver(File dir) {
		this.dir = dir;
	}

	public Receiver() {
		this(new File(System.getProperty("receiver.data", "stubs/receiver")));
	}

	/** Starts reporting the receiver's lines to the server at backend (host:port). */
	public static Receiver report(final String backend, final String imei, final long interval) throws IOException {
		final Receiver r = new Receiver();
		final List<String> lines = r.lines(imei);
		Thread t = new Thread() {
			public void run() {
				try {
					while (r.running && !lines.isEmpty()) {
						for (String line : lines) {
							if (!r.running) return;
							post(backend, telemetry(line));
							Thread.sleep(interval);
						}
					}
				} catch (Exception e) {
					// the server went away
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return r;
	}

	public void stop() {
		running = false;
	}

	/** usage: Receiver host:port imei [interval ms] */
	public static void main(String[] args) throws Exception {
		report(args[0], args[1], args.length > 2 ? Long.parseLong(args[2]) : 1000);
		System.out.println("receiver " + args[1] + " reporting to " + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}

	/** The data lines of the receiver, empty when it has no file. */
	public List<String> lines(String imei) throws IOException {
		List<String> out = new ArrayList<String>();
		File f = new File(dir, imei.trim() + ".txt");
		if (!f.isFile()) return out;
		for (String line : Files.readAllLines(f.toPath())) {
			line = line.trim();
			if (line.length() > 0 && !line.startsWith("#")) out.add(line);
		}
		return out;
	}

	/** The telemetry row a data line reports: its fields under the server's names, stamped now. */
	public static JSONObject telemetry(String line) throws Exception {
		String[] f = line.split(",");
		JSONObject o = new JSONObject();
		o.put("imei", f[1]).put("b", f[2]).put("l", f[3]).put("h", f[4]).put("angle", f[5]);
		o.put("locationStatus", f[6]).put("Position_Status", f[6]).put("Course_Status", f[7]).put("starNumber", f[8]);
		o.put("pitch", f[9]).put("roll", f[10]).put("heading", f[11]).put("onlineStation", "1");
		o.put("updateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		return o;
	}

	private static void post(String backend, JSONObject row) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + backend + "/test/telemetry").openConnection(Proxy.NO_PROXY);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(row.toString().getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		c.disconnect();
	}

	/**
	 * The reply to a command frame FA AF D1 imei(8) cmd len data.. sum 0D 0A: the same head, imei and
	 * cmd, length 1, result 0x30 (done), the byte sum of all before it, 0D 0A. Firmware upgrade
	 * frames get the answers of the upgrade's packet protocol instead.
	 */
	public static byte[] answer(byte[] command) {
		byte cmd = command[11];
		if (cmd == '#' || cmd == '%') {
			// Firmware upgrade start and finish: 00, accepted.
			return frame(command, cmd, new byte[] { 0 });
		}
		if (cmd == '$') {
			// A firmware packet (its index in two bytes, high first): the index as text, then '0'.
			String index = String.valueOf((command[13] & 0xff) << 8 | (command[14] & 0xff));
			return frame(command, cmd, (index + "0").getBytes());
		}
		return frame(command, cmd, new byte[] { 0x30 });
	}

	/** A data frame (cmd 03) of the receiver that got the command frame, carrying one of its lines. */
	public static byte[] data(byte[] command, String line) {
		return frame(command, 0x03, line.getBytes());
	}

	private static byte[] frame(byte[] command, int cmd, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(command, 0, 11);
		out.write(cmd);
		out.write(data.length);
		out.write(data, 0, data.length);
		int sum = 0;
		for (byte b : out.toByteArray()) sum += b & 0xff;
		out.write(sum);
		out.write(0x0D);
		out.write(0x0A);
		return out.toByteArray();
	}
}
