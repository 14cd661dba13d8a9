/*
 * On each start, runs the two background fetch threads side by side and returns at once. Every
 * start launches a new pair.
 */
package com.garrivik.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.garrivik.thread.GetOfflineMessageThread;
import com.garrivik.thread.ServerTimeThread;

/**
 * Receives in the background: on each start it takes the server's clock offset and fetches the
 * messages that came while the user was offline.
 */
public class ReceiveService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Both threads start in parallel with no ordering between them, and nothing here waits for
		// them or stops them.
		new ServerTimeThread(this).start();
		new GetOfflineMessageThread(this).start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
