// Stand-in for the GNSS receivers on the pile drivers and workstations (devices, not rebuilt): they send their data lines and answer commands.
package receiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A receiver's data are the lines of &lt;dir&gt;/&lt;imei&gt;.txt (dir: stubs/receiver, or -Dreceiver.data),
 * one data line each in the comma-separated form the app parses: time, imei, B, L, H, angle,
 * location status (4 = fixed), angle status (3/5 = valid), satellites, pitch, roll, heading. Lines
 * starting with # are comments.
 * <p>
 * Network path ({@link #start}): the app's live-feed socket connects, sends the IMEI as a line and
 * then gets that receiver's lines, one every interval ms, the file repeating while the app stays
 * connected. An IMEI without a file gets the connection closed (the receiver is not online). A
 * SOCKS5 greeting at the start is answered and its destination ignored, so the stand-in can also be
 * reached as the app's SOCKS proxy.
 * <p>
 * Bluetooth path: {@link #answer} gives the receiver's reply frame to a command frame, and
 * {@link #lines} the lines it sends once data are enabled.
 */
public class Receiver {
	private final File dir;
	private final long interval;
	private ServerSocket server;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public Receiver(File dir, long interval) {
		this.dir = dir;
		this.interval = interval;
	}

	/** Listens on the port (0 = a free one), sending a line every interval ms. */
	public static Receiver start(int port, long interval) throws IOException {
		final Receiver r = new Receiver(new File(System.getProperty("receiver.data", "stubs/receiver")), interval);
		r.server = new ServerSocket();
		r.server.bind(new InetSocketAddress(port));
		r.pool.execute(new Runnable() {
			public void run() {
				r.accept();
			}
		});
		return r;
	}

	public int port() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		Receiver r = start(args.length > 0 ? Integer.parseInt(args[0]) : 9090, 1000);
		System.out.println("receiver stand-in listening on port " + r.port());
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

	/**
	 * The reply to a command frame FA AF D1 imei(8) cmd len data.. sum 0D 0A: the same head, imei and
	 * cmd, length 1, result 0x30 (done), the byte sum of all before it, 0D 0A. Firmware upgrade
	 * frames get the answers of the upgrade's packet protocol instead.
	 */
	public static byte[] answer(byte[] command) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(command, 0, 12);
		byte cmd = command[11];
		if (cmd == '#' || cmd == '%') {
			// Firmware upgrade start and finish: 00, accepted.
			out.write(1);
			out.write(0);
		} else if (cmd == '$') {
			// A firmware packet (its index in two bytes, high first): the index as text, then '0'.
			byte[] index = String.valueOf((command[13] & 0xff) << 8 | (command[14] & 0xff)).getBytes();
			out.write(index.length + 1);
			out.write(index, 0, index.length);
			out.write(0x30);
		} else {
			out.write(1);
			out.write(0x30);
		}
		int sum = 0;
		for (byte b : out.toByteArray()) sum += b & 0xff;
		out.write(sum);
		out.write(0x0D);
		out.write(0x0A);
		return out.toByteArray();
	}

	private void accept() {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				pool.execute(new Runnable() {
					public void run() {
						serve(s);
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			StringBuilder imei = new StringBuilder();
			int c = in.read();
			if (c == 5) {
				socks(in, out);
				c = in.read();
			}
			while (c != -1 && c != '\n') {
				if (c != '\r') imei.append((char) c);
				c = in.read();
			}
			List<String> lines = lines(imei.toString());
			while (!lines.isEmpty()) {
				for (String line : lines) {
					out.write((line + "\r\n").getBytes("UTF-8"));
					out.flush();
					Thread.sleep(interval);
				}
			}
		} catch (Exception e) {
			// the app went away
		} finally {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}

	/** Answers a SOCKS5 greeting (no authentication) and CONNECT request, whatever the destination. */
	private static void socks(InputStream in, OutputStream out) throws IOException {
		skip(in, in.read());
		out.write(new byte[] { 5, 0 });
		out.flush();
		in.read();
		in.read();
		in.read();
		int type = in.read();
		skip(in, type == 1 ? 4 : type == 4 ? 16 : in.read());
		skip(in, 2);
		out.write(new byte[] { 5, 0, 0, 1, 0, 0, 0, 0, 0, 0 });
		out.flush();
	}

	private static void skip(InputStream in, int n) throws IOException {
		for (int i = 0; i < n; i++) in.read();
	}
}
