/*
 * Tests the launcher and the login screen under Robolectric. StartActivity must send the user to
 * LoginActivity or MainActivity depending on whether a login is stored. LoginActivity must mark
 * empty fields, report a wrong password or an unknown account by toast, and on success store the
 * user id, token and recent account before opening the main screen. Results are read from the next
 * started activity, from Config and from the "config" SharedPreferences.
 */
package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.bean.Config;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 1 and 2: the launcher's choice of screen, and LoginActivity's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class MainStartLoginTest {

	/**
	 * Application context for resource strings, Config and SharedPreferences.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Returns and removes the next activity Robolectric recorded as started, or null when none was
	 * started, which the null assertions below rely on.
	 */
	private Intent startedBy(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launcherLeadsToLoginThenToMainWhenLoggedIn() throws Exception {
		// Runs before any login in this test, so the launcher must go to the login screen and
		// finish itself.
		Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), startedBy(start).getComponent().getClassName());
		assertTrue(start.isFinishing());

		TestSupport.backend();
		TestSupport.login("13755500001", "secret1");
		start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), startedBy(start).getComponent().getClassName());
	}

	@Test
	public void emptyFieldsAreMarkedAndNothingIsSent() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText account = (EditText) login.findViewById(R.id.login_account);
		EditText password = (EditText) login.findViewById(R.id.login_password);
		// With both fields empty only the account error is checked, so the account is validated
		// first.
		login.findViewById(R.id.login_loginBtn).performClick();
		assertEquals(app.getString(R.string.account_null), String.valueOf(account.getError()));

		account.setText("13755500002");
		login.findViewById(R.id.login_loginBtn).performClick();
		// With the account filled the password error follows, and no screen has been started and
		// no login stored.
		assertEquals(app.getString(R.string.pwd_null), String.valueOf(password.getError()));
		assertNull(startedBy(login));
		assertFalse(Config.isLogined(app));
	}

	/**
	 * Sets both fields before clicking, so each call overwrites the previous attempt on the same
	 * screen.
	 */
	private void loginWith(final Activity login, String account, String password) throws Exception {
		((EditText) login.findViewById(R.id.login_account)).setText(account);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_loginBtn).performClick();
	}

	@Test
	public void wrongPasswordAndUnknownAccountAreToldAndNotLoggedIn() throws Exception {
		TestSupport.user("13755500003", "secret3");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The same screen takes both attempts: first a wrong password for an existing user, then
		// an account that was never created.
		loginWith(login, "13755500003", "wrong");
		TestSupport.waitFor(() -> app.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
		loginWith(login, "13755500099", "secret3");
		TestSupport.waitFor(() -> app.getString(R.string.account_not_exist).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Config.isLogined(app));
		assertNull(startedBy(login));
	}

	@Test
	public void successWritesTheSessionAndOpensTheMainScreen() throws Exception {
		TestSupport.user("13755500004", "secret4");
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		loginWith(login, "13755500004", "secret4");
		// peek leaves the intent in place, so startedBy below still finds it.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), startedBy(login).getComponent().getClassName());
		SharedPreferences config = app.getSharedPreferences("config", Context.MODE_PRIVATE);
		// The id and session in the backend's user record must match what Config now holds.
		assertEquals(TestSupport.user("13755500004", "secret4").getString("id"), Config.getUserId(app));
		assertEquals(TestSupport.user("13755500004", "secret4").getString("session"), Config.getToken(app));
		assertEquals("13755500004", config.getString("recent_account", ""));
		assertTrue(login.isFinishing());
	}
}
