/*
 * Runs each account job from start to finish. A screen is built with open, its fields are filled
 * with type and its buttons clicked, and next or finished waits for the screen it starts or for it
 * to close. Results are checked in the backend's store through row, always under the store's lock,
 * and in the app's Config. setUp runs first so the static backend field is set before any helper
 * reads it. The jobs that need a verification code go through sendCode.
 */
package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.QRCaptureActivity;
import com.garrivik.bean.Config;
import com.garrivik.fragment.MyFragment;
import com.garrivik.service.Controller;
import com.garrivik.utils.MD5Utils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import backend.BackendServer;

/** One test per account job, through the screens the program opens and the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	/**
	 * Set in setUp before every test and read by row and sendCode.
	 */
	static BackendServer backend;

	@Before
	public void setUp() throws Exception {
		backend = TestSupport.backend();
	}

	/**
	 * Builds the activity and takes it through create, start, resume and visible before returning
	 * it.
	 */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Waits until the activity has started another screen, then takes that intent off the queue so
	 * the next call sees only newer ones.
	 */
	static Intent next(final Activity activity) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Waits, running the main looper, until the activity has called finish.
	 */
	static void finished(final Activity activity) throws Exception {
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/**
	 * Looks up the first row whose key equals value, or null. The lock is the same one
	 * TestSupport.user holds while inserting.
	 */
	static JSONObject row(String table, String key, String value) {
		synchronized (backend.store()) {
			return backend.store().one(table, key, value);
		}
	}

	/** Asks the stand-in for a code on the verify screen and returns the code it sent. */
	static String sendCode(MobileVerifyActivity verify, final String mobile) throws Exception {
		// Any earlier code for the number is removed first. Otherwise the wait could match a stale
		// code, and the return could give the wrong one.
		synchronized (backend.store()) {
			backend.store().remove("verifyCode", "mobile", mobile);
		}
		type(verify, R.id.editText01, mobile);
		verify.findViewById(R.id.send_button).performClick();
		// The wait ends only when the stored code's MD5 equals the MD5 the app keeps for the code
		// it received. This confirms that the app got the same code the backend stored.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JSONObject c = row("verifyCode", "mobile", mobile);
				return c != null && MD5Utils.getMD5Encoding(c.optString("code").getBytes()).equals(
						Controller.getController(RuntimeEnvironment.getApplication()).getClientContext()
								.getVerifyCodeMD5());
			}
		});
		return row("verifyCode", "mobile", mobile).optString("code");
	}

	static MobileVerifyActivity verify(int type) {
		return open(MobileVerifyActivity.class, new Intent().putExtra("type", type));
	}

	@Test
	public void registerWithCodeThenLogIn() throws Exception {
		MobileVerifyActivity verify = verify(MobileVerifyActivity.TYPE_REGISTER_ACCOUNT);
		// The code is typed into the second field after sendCode has put the number into the
		// first.
		type(verify, R.id.editText02, sendCode(verify, "13800000001"));
		verify.findViewById(R.id.next_button).performClick();
		RegisterActivity register = open(RegisterActivity.class, next(verify));
		// The register screen arrives with the verified number already in its first field.
		assertEquals("13800000001", ((EditText) register.findViewById(R.id.editText01)).getText().toString());
		type(register, R.id.editText02, "Tester");
		type(register, R.id.editText03, "secret1");
		type(register, R.id.editText04, "secret1");
		register.findViewById(R.id.next_button).performClick();
		Intent login = next(register);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("Tester", row("user", "username", "13800000001").optString("name"));

		// The test opens LoginActivity with the intent the register screen started, and waits
		// until it has moved on to another screen.
		final LoginActivity loginActivity = open(LoginActivity.class, login);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(loginActivity).peekNextStartedActivity() != null;
			}
		});
		// Config must now hold the new account's backend id, which shows that the login took the
		// fresh credentials.
		assertEquals(row("user", "username", "13800000001").optString("id"),
				Config.getUserId(RuntimeEnvironment.getApplication()));
	}

	// The user registers with '+' and '&' in the password: logging in with that password then succeeds
	@Test
	public void registerWithSymbolsInThePasswordThenLogIn() throws Exception {
		RegisterActivity register = open(RegisterActivity.class, new Intent());
		type(register, R.id.editText01, "13800000021");
		type(register, R.id.editText02, "Symbols");
		type(register, R.id.editText03, "a+b&c12");
		type(register, R.id.editText04, "a+b&c12");
		register.findViewById(R.id.next_button).performClick();
		final LoginActivity login = open(LoginActivity.class, next(register));
		// The wait also ends on the password_error toast. A failed login then fails at the
		// assertion below instead of running out the 20 s wait.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				|| login.getString(R.string.password_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(row("user", "username", "13800000021").optString("id"),
				Config.getUserId(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void findPasswordByCode() throws Exception {
		// The account exists with the old password, and there is no login session.
		TestSupport.user("13800000002", "oldpass");
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_findPwdBtn).performClick();
		MobileVerifyActivity verify = open(MobileVerifyActivity.class, next(login));
		type(verify, R.id.editText02, sendCode(verify, "13800000002"));
		verify.findViewById(R.id.next_button).performClick();
		FindPwdActivity find = open(FindPwdActivity.class, next(verify));
		type(find, R.id.editText01, "newpass");
		type(find, R.id.editText02, "newpass");
		find.findViewById(R.id.next_button).performClick();
		finished(find);
		assertEquals(find.getString(R.string.find_pwd_success), ShadowToast.getTextOfLatestToast());
		// getBytes uses the default charset here, which for an ASCII password gives the same bytes
		// as the UTF-8 that TestSupport.user uses.
		assertEquals(MD5Utils.getMD5Encoding("newpass".getBytes()), row("user", "username", "13800000002").optString("pwd"));
	}

	@Test
	public void changePassword() throws Exception {
		// Logs in first, because the change is made for the logged-in account.
		TestSupport.login("13800000003", "oldpass");
		ModifyPasswordActivity modify = open(ModifyPasswordActivity.class, new Intent());
		type(modify, R.id.editText01, "oldpass");
		type(modify, R.id.editText02, "newpass");
		type(modify, R.id.editText03, "newpass");
		modify.findViewById(R.id.next_button).performClick();
		finished(modify);
		assertEquals(MD5Utils.getMD5Encoding("newpass".getBytes()), row("user", "username", "13800000003").optString("pwd"));
	}

	@Test
	public void changeMobile() throws Exception {
		TestSupport.login("13800000004", "secret1");
		// The code is sent to the new number, 13800000008. The user row is found by its unchanged
		// username and must show the new mobile.
		MobileVerifyActivity verify = verify(MobileVerifyActivity.TYPE_MODIFY_MOBILE);
		type(verify, R.id.editText02, sendCode(verify, "13800000008"));
		verify.findViewById(R.id.next_button).performClick();
		finished(verify);
		// The verify screen ends with RESULT_OK for the screen that started it.
		assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
		assertEquals("13800000008", row("user", "username", "13800000004").optString("mobile"));
	}

	/** Edits one field through its dialog and waits for the stand-in to hold the value. */
	static void edit(UserInfoActivity info, int layout, String text, final String key, final String value)
			throws Exception {
		// A null text means the field's dialog is a list and the row at position 1 is picked.
		// Otherwise the text goes into the dialog's edit field and the positive button is clicked.
		// Each wait checks the editProfile account's row.
		info.findViewById(layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (text == null) {
			ListView list = (ListView) dialog.findViewById(R.id.listView);
			list.performItemClick(list, 1, 1);
		} else {
			((EditText) dialog.findViewById(R.id.content_editText)).setText(text);
			dialog.findViewById(R.id.positive_button).performClick();
		}
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return value.equals(row("user", "username", "13800000005").optString(key));
			}
		});
	}

	@Test
	public void editProfile() throws Exception {
		TestSupport.login("13800000005", "secret1");
		// A bare FragmentActivity hosts MyFragment. commitNow adds it at once, so layout01 exists
		// on the next line.
		ActivityController<FragmentActivity> hostScreen = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity host = hostScreen.get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
		host.findViewById(R.id.layout01).performClick();
		final UserInfoActivity info = open(UserInfoActivity.class, next(host));

		edit(info, R.id.layout02, "Zhang", "name", "Zhang");
		// Picking list row 1 in the sex dialog must store the female string.
		edit(info, R.id.layout03, null, "sex", info.getString(R.string.female));
		edit(info, R.id.layout04, "35", "age", "35");
		edit(info, R.id.layout05, "z@example.com", "email", "z@example.com");
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "z@example.com".equals(((TextView) info.findViewById(R.id.email)).getText().toString());
			}
		});
		// Config also keeps the new nickname.
		assertEquals("Zhang", Config.getNickname(info));
		// back on the "me" page, the new name shows
		hostScreen.pause().resume();
		assertEquals("Zhang", ((TextView) host.findViewById(R.id.name)).getText().toString());

		// area: province list, then the province's cities
		info.findViewById(R.id.layout06).performClick();
		Intent areaIntent = shadowOf(info).getNextStartedActivityForResult().intent;
		final SelectAreaActivity provinces = open(SelectAreaActivity.class, areaIntent);
		final ListView list = (ListView) provinces.findViewById(R.id.listView);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// More than 30 rows means the province list has loaded before a row is clicked.
				return list.getAdapter().getCount() > 30;
			}
		});
		list.performItemClick(list, 3, 3); // header row, 北京, 天津, 河北
		Intent cityIntent = next(provinces);
		final SelectAreaActivity cities = open(SelectAreaActivity.class, cityIntent);
		final ListView cityList = (ListView) cities.findViewById(R.id.listView);
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return cityList.getAdapter().getCount() > 2;
			}
		});
		cityList.performItemClick(cityList, 2, 2); // header row, 石家庄, 唐山
		// The city screen's result is first handed to the province screen. Its own result intent
		// then goes to the profile below.
		shadowOf(provinces).receiveResult(cityIntent, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		// both lists are the same screen, so the result is handed to the profile by its request code
		ReflectionHelpers.callInstanceMethod(info, "onActivityResult",
				ClassParameter.from(int.class, SelectAreaActivity.REQUEST_PROVINCE),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, shadowOf(provinces).getResultIntent()));
		// Province and city are saved to the backend together from the one result handed to the
		// profile.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				JSONObject u = row("user", "username", "13800000005");
				return "河北".equals(u.optString("province")) && "唐山".equals(u.optString("city"));
			}
		});

		// avatar: a picked image goes to the stand-in's upload
		File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png");
		// A small file under the cache directory, so that Uri.fromFile gives the upload a local
		// file to read.
		FileOutputStream out = new FileOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 });
		out.close();
		info.findViewById(R.id.layout01).performClick();
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The profile receives the image as an ACTION_PICK result whose data is the file's Uri.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// stored on the server, then kept as the user's own
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = row("user", "username", "13800000005").optString("imgurl");
				// The upload succeeded only if the stored imgurl starts with "upload/" and Config
				// holds the same path.
				return url.startsWith("upload/") && url.equals(Config.getHeadimg(info));
			}
		});
	}

	@Test
	public void qrCardEncodesTheUser() throws Exception {
		TestSupport.login("13800000006", "secret1");
		QRCodeCardActivity card = open(QRCodeCardActivity.class, new Intent());
		// The QR image is read back from the ImageView's bitmap. ZXing then decodes its pixels,
		// and the decoded text is parsed as JSON.
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
		// The card encodes the account's backend id under "user_id".
		assertEquals(row("user", "username", "13800000006").optString("id"), new JSONObject(text).getString("user_id"));
	}

	@Test
	public void scannerReturnsTheDecodedCode() throws Exception {
		TestSupport.login("13800000007", "secret1");
		AddEquipmentActivity add = open(AddEquipmentActivity.class, new Intent());
		add.findViewById(R.id.btn_barcode).performClick();
		Intent scan = shadowOf(add).getNextStartedActivityForResult().intent;
		QRCaptureActivity capture = open(QRCaptureActivity.class, scan);

		// The capture screen's private camera field is read by reflection so a frame can be fed to
		// its preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame has width × height bytes of brightness followed by half as many of
		// colour. Filling every byte with 255 gives a white frame.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// The code is drawn as black (0) brightness pixels into a square at the top-left of the
		// frame. Its side is the frame's shorter edge, so it always fits.
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode("SN-20240001", BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (code.get(x, y))
					frame[y * size.width + x] = 0;
		shadowOf(camera).invokePreviewCallback(frame);

		// One decoded frame is enough for the capture screen to finish at once, inside the
		// callback.
		assertTrue(capture.isFinishing());
		// The capture screen's result code and intent are handed to AddEquipmentActivity, which
		// must fill the barcode field with the decoded text.
		shadowOf(add).receiveResult(scan, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertEquals("SN-20240001", ((EditText) add.findViewById(R.id.barcode)).getText().toString());
	}

	// The user searches for someone and taps the list's loading footer before the reply: the screen stays open
	@Test
	public void tappingTheFooterOfARunningSearchOpensNothing() throws Exception {
		TestSupport.login("13800000022", "secret1");
		FindFriendsActivity find = open(FindFriendsActivity.class, new Intent());
		type(find, R.id.search_edit, "nobody-by-this-name");
		find.findViewById(R.id.search_ok_button).performClick();
		ListView list = (ListView) find.findViewById(R.id.listView);
		// Right after the click the list holds only its loading footer, at position 0, because the
		// search reply has not arrived yet.
		assertEquals(1, list.getCount()); // only the footer, its spinner showing
		list.performItemClick(null, 0, 0);
		// Clicking the footer must neither start a screen nor close the search.
		assertNull(shadowOf(find).getNextStartedActivity());
		assertFalse(find.isFinishing());
	}

	@Test
	public void qqAndWeiboLoginShowWhyTheyCannotSignIn() throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		login.findViewById(R.id.login_qqBtn).performClick();
		// Each toast is auth_error followed by the reason that platform's login failed, so both
		// the QQ and Weibo buttons report why they cannot sign in.
		assertEquals(login.getString(R.string.auth_error) + "QQ is not installed on this device",
				ShadowToast.getTextOfLatestToast());
		login.findViewById(R.id.login_wbBtn).performClick();
		assertEquals(login.getString(R.string.auth_error) + "Weibo is not installed on this device",
				ShadowToast.getTextOfLatestToast());
	}
}
