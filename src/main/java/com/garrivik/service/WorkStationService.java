/*
 * Polls the server once a second on a worker thread for one workstation's latest data line. A line
 * is broadcast only when it differs from the previous one. Only one FeedThread runs at a time: a
 * new start or onDestroy clears the old thread's running flag, and the old thread checks that flag
 * before it broadcasts anything.
 */
package com.garrivik.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Live feed of one workstation (by imei) from the server. Each new data line of the device is
 * broadcast as "com.garrivik.yantuyun.WorkStationService.notify" with what 1003 and the line under
 * "data" (fields: head, imei, B, L, H, angle, location status, angle status, time, pitch, roll,
 * heading); a lost connection is broadcast once with what 1004 and ends the feed.
 */
public class WorkStationService extends Service {

	public static final String TAG = WorkStationService.class.getSimpleName();
	public static final String ACTION_NOTIFY = "com.garrivik.yantuyun.WorkStationService.notify";
	/**
	 * The imei goes after parmJson as URL-encoded JSON, for example {"imei":"123"}.
	 */
	private static final String URL = "http://server.example:8080/ytyserver/ytservice?serviceName=MachineService&method=getWorkStationData&parmJson=";
	/** Time between two reads of the feed, in ms. */
	private static final long PERIOD = 1000;

	private FeedThread thread;

	public static void startService(Context context, String imei) {
		Intent intent = new Intent(context, WorkStationService.class);
		intent.putExtra("imei", imei);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, WorkStationService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The old thread may still be inside a request; it notices running is false once the
		// request returns and stops without broadcasting.
		if (thread != null) {
			thread.running = false;
		}
		// A start without an imei only stops the current feed.
		if (intent != null && intent.getStringExtra("imei") != null) {
			thread = new FeedThread(intent.getStringExtra("imei"));
			thread.start();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (thread != null) {
			thread.running = false;
			thread = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void broadcast(int what, String data) {
		Intent intent = new Intent(ACTION_NOTIFY);
		intent.putExtra("what", what);
		intent.putExtra("data", data);
		sendBroadcast(intent);
	}

	private class FeedThread extends Thread {
		private final String imei;
		private volatile boolean running = true;

		FeedThread(String imei) {
			this.imei = imei;
		}

		@Override
		public void run() {
			String last = null;
			try {
				// The request URL is built once and reused for every poll.
				String url = URL + URLEncoder.encode(new JSONObject().put("imei", imei).toString(), "UTF-8");
				while (running) {
					String result = HttpUtils_2.getData(url, "UTF-8");
					// Checked after the blocking request so a feed that was stopped meanwhile
					// broadcasts nothing.
					if (!running) {
						break;
					}
					// A failed request, a timeout or a reply other than 200 gives null, which ends
					// the feed with one 1004.
					if (result == null) {
						broadcast(1004, null);
						break;
					}
					JSONObject obj = new JSONObject(result);
					// Only a reply whose code is 2 carries a line. Other codes are skipped and
					// polling goes on.
					if (obj.getInt("code") == 2) {
						String line = obj.getString("result");
						// Empty lines and repeats of the last line are not broadcast, so each
						// listener sees each new line once.
						if (line.length() > 0 && !line.equals(last)) {
							last = line;
							broadcast(1003, line);
						}
					}
					Thread.sleep(PERIOD);
				}
			} catch (Exception e) {
				Log.e(TAG, "feed " + imei + " " + e);
				// A feed that was stopped on purpose does not report a lost connection.
				if (running) {
					broadcast(1004, null);
				}
			}
		}
	}
}
