package com.garrivik.app.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.garrivik.app.service.BluetoothConnection.ConnectionState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Wi-Fi link to a device, a TCP connection on {@link #PORT}. Mode 2: the phone has joined the
 * device's own network and connects to the device, its gateway. Mode 1: the phone is the hotspot
 * and waits for the device to connect. The link state and the received frames go through
 * {@link DeviceManager}.
 */
public class WifiService {
	private static final String TAG = "WifiService";
	public static final int PORT = 9000;

	private static Worker worker;
	/** Writes the frames one at a time, in the order written. */
	private static final ExecutorService writer = Executors.newSingleThreadExecutor();

	public static synchronized void start(Context context, String imei, int mode) {
		stop(context);
		worker = new Worker(context.getApplicationContext(), mode);
		worker.start();
	}

	public static synchronized void stop(Context context) {
		if (worker != null) {
			worker.close();
			worker = null;
		}
	}

	public static synchronized void write(Context context, byte[] data) {
		if (worker != null) {
			worker.send(data);
		}
	}

	private static class Worker extends Thread {
		final Context context;
		final int mode;
		final DeviceManager deviceManager;
		volatile boolean closed;
		volatile Socket socket;
		ServerSocket serverSocket;

		Worker(Context context, int mode) {
			this.context = context;
			this.mode = mode;
			deviceManager = DeviceManager.getInstance(context);
		}

		@Override
		public void run() {
			try {
				if (mode == 1) {
					serverSocket = new ServerSocket(PORT);
					socket = serverSocket.accept();
				} else {
					socket = new Socket();
					socket.connect(new InetSocketAddress(gateway(), PORT), 10000);
				}
				setState(ConnectionState.CONNECTED);
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				int n;
				while (!closed && (n = in.read(buffer)) > 0) {
					deviceManager.broadcastData(Arrays.copyOf(buffer, n));
				}
			} catch (IOException e) {
				Log.d(TAG, "link closed: " + e.getMessage());
			}
			// A link stopped by the screen is not reported; the screen sets the state itself.
			boolean stopped = closed;
			close();
			if (!stopped) {
				setState(ConnectionState.UNCONNECT);
			}
		}

		private InetAddress gateway() throws IOException {
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			int ip = dhcp == null ? 0 : dhcp.gateway;
			return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
		}

		private void setState(ConnectionState state) {
			deviceManager.getConnection().setState(state);
			deviceManager.broadcast(DeviceManager.ACTION_STATE);
		}

		void send(final byte[] data) {
			final Socket s = socket;
			if (s == null) {
				return;
			}
			writer.execute(new Runnable() {
				public void run() {
					try {
						OutputStream out = s.getOutputStream();
						out.write(data);
						out.flush();
					} catch (IOException e) {
						Log.d(TAG, "write failed: " + e.getMessage());
					}
				}
			});
		}

		void close() {
			closed = true;
			try {
				if (socket != null)
					socket.close();
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException e) {
				Log.d(TAG, "close: " + e.getMessage());
			}
		}
	}
}
