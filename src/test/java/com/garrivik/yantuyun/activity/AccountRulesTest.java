/*
 * Drives the account screens under Robolectric and checks two layers of refusal. Empty, short,
 * mismatched or malformed input must get a field error before any request is sent. Refusals from
 * the server (wrong code, expired code, wrong old password, mobile already in use) must appear as
 * toasts while the screen stays open and the stored rows stay unchanged. Opening screens, typing,
 * sending codes and reading rows all go through AccountJobsTest's static helpers, which use the
 * shared AccountJobsTest.backend field, so setUp must set that field before each test. Server
 * replies arrive after the click returns, so toast checks poll through waitToast.
 */
package com.garrivik.yantuyun.activity;

import static com.garrivik.yantuyun.activity.AccountJobsTest.open;
import static com.garrivik.yantuyun.activity.AccountJobsTest.row;
import static com.garrivik.yantuyun.activity.AccountJobsTest.sendCode;
import static com.garrivik.yantuyun.activity.AccountJobsTest.type;
import static com.garrivik.yantuyun.activity.AccountJobsTest.verify;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.garrivik.utils.MD5Utils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The checks the account screens make, on their side and on the server's. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Before
	public void setUp() throws Exception {
		// Assigns the field the imported helpers read, so open, sendCode and row all work against
		// the backend TestSupport supplies for this test.
		AccountJobsTest.backend = TestSupport.backend();
	}

	/**
	 * Returns the error text on the EditText with the given id, or null when it has none, so it
	 * can be compared directly with a string resource.
	 */
	static String error(Activity activity, int id) {
		CharSequence error = ((EditText) activity.findViewById(id)).getError();
		return error == null ? null : error.toString();
	}

	/**
	 * Polls until the latest toast equals text, because the server's answer lands after
	 * performClick returns and an immediate read would see an older toast or none.
	 */
	static void waitToast(final String text) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void verifyScreenRefusesEmptyAndWrongInput() throws Exception {
		MobileVerifyActivity verify = verify(MobileVerifyActivity.TYPE_REGISTER_ACCOUNT);
		// With the mobile field empty, send must set the empty-mobile error; the five-digit number
		// typed next must set the malformed-number error instead.
		verify.findViewById(R.id.send_button).performClick();
		assertEquals(verify.getString(R.string.mobile_null), error(verify, R.id.editText01));
		type(verify, R.id.editText01, "12345");
		verify.findViewById(R.id.send_button).performClick();
		assertEquals(verify.getString(R.string.mobile_error), error(verify, R.id.editText01));

		// sendCode returns the code the backend issued; a next click with the code field still
		// empty must flag that field.
		String code = sendCode(verify, "13800000011");
		verify.findViewById(R.id.next_button).performClick();
		assertEquals(verify.getString(R.string.verifycode_null), error(verify, R.id.editText02));
		// Types whichever of 111111 and 222222 differs from the issued code, so the entered code
		// is wrong whatever was issued.
		type(verify, R.id.editText02, code.equals("111111") ? "222222" : "111111");
		verify.findViewById(R.id.next_button).performClick();
		// A wrong code is reported as a toast rather than a field error, and no next screen may
		// have been started.
		assertEquals(verify.getString(R.string.verifycode_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(verify).getNextStartedActivity());
	}

	@Test
	public void registerChecksFieldsAndTheServerRefusesAWrongCode() throws Exception {
		// The code in the extras was never issued for this mobile, so once the local checks pass,
		// the request reaches the server, which must refuse it.
		RegisterActivity register = open(RegisterActivity.class, new Intent()
				.putExtra("mobile", "13800000012").putExtra("verifyCode", "000000"));
		type(register, R.id.editText03, "");
		register.findViewById(R.id.next_button).performClick();
		assertEquals(register.getString(R.string.pwd_null), error(register, R.id.editText03));
		// Five characters must trip the length error; the following pair, secret1 and secret2,
		// must trip the mismatch error on the confirm field.
		type(register, R.id.editText03, "12345");
		register.findViewById(R.id.next_button).performClick();
		assertEquals(register.getString(R.string.pwd_length_mid), error(register, R.id.editText03));
		type(register, R.id.editText03, "secret1");
		type(register, R.id.editText04, "secret2");
		register.findViewById(R.id.next_button).performClick();
		assertEquals(register.getString(R.string.pwd_not_match), error(register, R.id.editText04));

		// a code the stand-in never sent to this mobile
		type(register, R.id.editText04, "secret1");
		// Matching passwords pass every local check, so the only refusal left is the server's
		// wrong-code toast, and no user row may exist afterwards.
		register.findViewById(R.id.next_button).performClick();
		waitToast("验证码错误");
		assertNull(row("user", "username", "13800000012"));

		// opened from the login screen: no mobile, no code, the account is typed
		RegisterActivity plain = open(RegisterActivity.class, new Intent());
		// Opened without a mobile extra, the screen asks for an account, so an empty submit flags
		// the account field first.
		plain.findViewById(R.id.next_button).performClick();
		assertEquals(plain.getString(R.string.account_null), error(plain, R.id.editText01));
	}

	@Test
	public void findPasswordRefusesMismatchAndExpiredCode() throws Exception {
		// The final check compares the stored pwd with the MD5 of oldpass, proving that the
		// refused reset left the password alone.
		TestSupport.user("13800000013", "oldpass");
		MobileVerifyActivity verify = verify(MobileVerifyActivity.TYPE_FIND_PASSWORD);
		String code = sendCode(verify, "13800000013");
		FindPwdActivity find = open(FindPwdActivity.class, new Intent()
				.putExtra("mobile", "13800000013").putExtra("verifyCode", code));
		find.findViewById(R.id.next_button).performClick();
		assertEquals(find.getString(R.string.pwd_null), error(find, R.id.editText01));
		type(find, R.id.editText01, "newpass");
		type(find, R.id.editText02, "other");
		find.findViewById(R.id.next_button).performClick();
		assertEquals(find.getString(R.string.pwd_not_match), error(find, R.id.editText02));

		// Holds the store's monitor while editing the code row, the same lock waitStored takes
		// when reading; expires 0 makes the issued code count as timed out.
		synchronized (AccountJobsTest.backend.store()) {
			row("verifyCode", "mobile", "13800000013").put("expires", 0);
		}
		type(find, R.id.editText02, "newpass");
		find.findViewById(R.id.next_button).performClick();
		// The expired code must bring the timeout toast, the screen must stay open and the stored
		// hash must still be that of oldpass.
		waitToast(find.getString(R.string.verifycode_timout));
		assertFalse(find.isFinishing());
		assertEquals(MD5Utils.getMD5Encoding("oldpass".getBytes()), row("user", "username", "13800000013").optString("pwd"));
	}

	@Test
	public void modifyPasswordChecksFieldsAndTheOldPassword() throws Exception {
		TestSupport.login("13800000014", "oldpass");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, new Intent());
		modify.findViewById(R.id.next_button).performClick();
		assertEquals(modify.getString(R.string.pwd_null), error(modify, R.id.editText01));
		type(modify, R.id.editText01, "wrongpass");
		type(modify, R.id.editText02, "newpass");
		// newpas differs from newpass by one letter, so the mismatch error is set before the wrong
		// old password is ever sent.
		type(modify, R.id.editText03, "newpas");
		modify.findViewById(R.id.next_button).performClick();
		assertEquals(modify.getString(R.string.pwd_not_match), error(modify, R.id.editText03));

		type(modify, R.id.editText03, "newpass");
		// With the new passwords matching, only the server can refuse, and it does so because the
		// old password is wrong.
		modify.findViewById(R.id.next_button).performClick();
		waitToast("原密码错误");
		assertFalse(modify.isFinishing());
	}

	@Test
	public void changeMobileRefusesAMobileInUse() throws Exception {
		// 13800000015 already belongs to another user, so moving the logged-in user to it must be
		// refused even with a valid code.
		TestSupport.user("13800000015", "secret1");
		TestSupport.login("13800000016", "secret1");
		MobileVerifyActivity verify = verify(MobileVerifyActivity.TYPE_MODIFY_MOBILE);
		type(verify, R.id.editText02, sendCode(verify, "13800000015"));
		verify.findViewById(R.id.next_button).performClick();
		waitToast("该手机号已被使用");
		assertFalse(verify.isFinishing());
		// The logged-in user's row still holds its own mobile, so nothing was written.
		assertEquals("13800000016", row("user", "username", "13800000016").optString("mobile"));
	}
}
