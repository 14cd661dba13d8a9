/*
 * Helpers shared by the Robolectric tests. backend starts one BackendServer per JVM and routes
 * HTTP to it through the proxy system properties. waitFor polls a condition while running the main
 * looper. user creates an account row when it is missing, login goes through LoginActivity's
 * auto-login, and loaded holds back a list screen's later lifecycle steps until its rows arrive.
 * user and login call backend themselves, so a test may use them without calling it first.
 */
package com.garrivik.yantuyun;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.garrivik.bean.Config;
import com.garrivik.utils.MD5Utils;
import com.garrivik.yantuyun.activity.LoginActivity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

/**
 * What the tests share: the stand-in backend (the app's HTTP goes to it as its proxy), waiting on
 * the main looper, users on the stand-in and logging in through LoginActivity.
 */
public class TestSupport {

	/**
	 * Kept for the whole JVM and reached only through the synchronized backend method, so it is
	 * started once.
	 */
	private static BackendServer backend;

	/**
	 * The stand-in backend, started once; the app's HTTP requests go to it.
	 */
	public static synchronized BackendServer backend() throws Exception {
		if (backend == null) {
			// Port 0 lets the server take a free port, which port() reports afterwards.
			backend = BackendServer.start(0);
		}
		// The proxy properties are written on every call, not only the first, so a later call
		// points HTTP back at this server whatever they held before.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(backend.port()));
		return backend;
	}

	/**
	 * Runs the main looper until the condition holds; fails after about 20 s.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 20000 ms after the start. The looper is run before each check, so a
		// reply posted to the main thread is already handled when the condition is evaluated.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 20 s");
			}
			// The 20 ms pause gives worker threads time to finish before the next round.
			Thread.sleep(20);
		}
	}

	/**
	 * The user row on the stand-in, stored as its register stores it when missing. All tests of a
	 * run share one store, so each test uses accounts no other test uses.
	 */
	public static JSONObject user(String account, String password) throws Exception {
		BackendServer b = backend();
		// The store's lock serialises the read and the insert, so two callers cannot both find the
		// account missing and insert it twice.
		synchronized (b.store()) {
			JSONObject u = b.store().one("user", "username", account);
			if (u == null) {
				// The stored pwd is the MD5 of the password's UTF-8 bytes. mobile gets the account
				// only when it is 11 digits starting with 1, and "" otherwise.
				u = new JSONObject().put("username", account)
						.put("pwd", MD5Utils.getMD5Encoding(password.getBytes("UTF-8")))
						.put("name", account).put("mobile", account.matches("1\\d{10}") ? account : "")
						.put("imgurl", "");
				b.store().insert("user", u);
			}
			return u;
		}
	}

	/**
	 * Logs the user in by LoginActivity's own auto-login and returns the intent of the screen it
	 * opened.
	 */
	public static Intent login(String account, String password) throws Exception {
		user(account, password);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("auto", true).putExtra("account", account).putExtra("password", password);
		final Activity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		final Context context = RuntimeEnvironment.getApplication();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait needs both conditions: the login is recorded in Config, and the next
				// screen has been started.
				return Config.isLogined(context) && shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		// getNextStartedActivity takes the intent off the queue, unlike the peek used in the wait.
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Shows a list screen once its list counts rows: these screens fill their lists from a worker
	 * thread, and the list counts the rows only once the adapter has been told of them (on a device
	 * the first layout comes before the reply).
	 */
	public static <T extends Activity> T loaded(ActivityController<T> screen, int rows) throws Exception {
		// Only create runs at first, so the list exists but no start, resume or layout happens
		// before the rows are there.
		final ListView list = (ListView) screen.create().get().findViewById(R.id.listView);
		// Header and footer views are not counted, so with rows = 10 the wait ends at ten data
		// rows.
		waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() >= rows);
		return screen.start().postCreate(null).resume().visible().get();
	}
}
