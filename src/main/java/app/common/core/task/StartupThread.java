/*
 * run() fetches the context's Controller and starts its receive service; call start(), not run(),
 * so this happens off the calling thread.
 */
package app.common.core.task;

import android.content.Context;

import com.garrivik.service.Controller;

/**
 * Work started once the main screen is up: the background receive service (server time and
 * offline messages).
 */
public class StartupThread extends Thread {

	private final Context context;

	public StartupThread(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		Controller.getController(context).startReceiveService();
	}
}
