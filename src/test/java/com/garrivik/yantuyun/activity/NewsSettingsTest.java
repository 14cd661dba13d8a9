/*
 * Drives the help centre, the first-use overlay, the settings screens, feedback and the update
 * check under Robolectric, against the shared backend from TestSupport, whose store the tests seed
 * and read under its lock. Each screen is built from the intent the previous screen started,
 * fetched with getNextStartedActivity right after the click that queued it. Work done off the main
 * thread is awaited with TestSupport.waitFor on a visible result. The "version" row is shared
 * between tests, so job78 raises it to "2" and puts "1" back in a finally block, and the
 * same-version test sets "1" itself rather than relying on test order.
 */
package com.garrivik.yantuyun.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.AboutActivity;
import com.garrivik.app.activity.SettingReminderActivity;
import com.garrivik.bean.Help;
import com.garrivik.download.UpdateActivity;
import com.garrivik.fragment.HelpInstallationFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Jobs 75-78: the help centre, the first-use overlays, settings (reminders, feedback, about) and
 * the update check with its download; and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsSettingsTest {

	/**
	 * Checks that the intent NewsJobsTest.fromMyScreen yields for the layout05 entry targets
	 * SettingActivity, then builds it through setup() so its views exist before callers click
	 * them.
	 */
	private static SettingActivity settings(String account) throws Exception {
		Intent intent = NewsJobsTest.fromMyScreen(account, R.id.layout05);
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/**
	 * Rewrites the version row that FileStore turns into beidouyun_version.json. The lock is the
	 * store's own monitor, the one the server's handler threads take, so a concurrent request
	 * never sees a half-written row. For example, code "2" gives versionName "2.0". A null apkFile
	 * leaves the previous apkFile in place, so restoring with ("1", null) changes only the version
	 * fields.
	 */
	private static void versionCode(String code, String apkFile) throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			JSONObject v = b.store().one("version", "file", "beidouyun_version.json");
			v.put("versionCode", code).put("versionName", code + ".0").put("versiondescribed", "Faster maps");
			if (apkFile != null) v.put("apkFile", apkFile);
		}
	}

	/**
	 * Reads until read() reports no more bytes, then closes the stream. It is used both for the
	 * upload reply and for the downloaded file.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	/**
	 * The storage state and the StatFs figures are registered before build, so they are already in
	 * place when setup() runs UpdateActivity's start-up.
	 */
	private static UpdateActivity download(Intent intent) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
	}

	@Test
	public void job75_helpIsListedSearchedAndOpened() throws Exception {
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			// The link of this row is plain text, not a URL, so clicking it should open the text
			// page rather than the web view.
			b.store().seed("help", new JSONObject().put("id", 7501).put("category", "1").put("title", "Charging the receiver")
					.put("link", "Keep the receiver charged overnight."));
		}
		Intent intent = NewsJobsTest.fromMyScreen("13870000095", R.id.layout07);
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
		ListView list = (ListView) help.findViewById(R.id.listView);
		// Waits for the list to fill before scanning it, because the rows arrive asynchronously.
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 4);
		int text = -1, web = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Help && ((Help) row).getTitle().equals("Charging the receiver")) text = i;
			if (row instanceof Help && ((Help) row).getLink().startsWith("http://")) web = i;
		}
		// A web-link row starts WebviewActivity. The text row is clicked second, so its intent is
		// the next one fetched.
		list.performItemClick(null, web, 0);
		assertEquals(WebviewActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, text, 0);
		HelpTextActivity page = Robolectric.buildActivity(HelpTextActivity.class, shadowOf(help).getNextStartedActivity()).setup().get();
		// endsWith allows text shown ahead of the link body.
		assertTrue(((TextView) page.findViewById(R.id.hlep_text)).getText().toString().endsWith("Keep the receiver charged overnight."));

		((EditText) help.findViewById(R.id.search_edit)).setText("Charging");
		help.findViewById(R.id.search_ok_button).performClick();
		// The search is finished once the search button is visible again and the list holds
		// exactly 3 rows with a Help row at position 1. Only that row is then checked to be the
		// match.
		TestSupport.waitFor(() -> help.findViewById(R.id.search_ok_button).getVisibility() == View.VISIBLE
				&& list.getCount() == 3 && list.getItemAtPosition(1) instanceof Help);
		assertEquals("Charging the receiver", ((Help) list.getItemAtPosition(1)).getTitle());
	}

	@Test
	public void job76_theFirstUseOverlayLeadsThroughItsPictures() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		HelpInstallationFragment overlay = HelpInstallationFragment.newInstance();
		// commitNow attaches the fragment synchronously, so getView() below is not null.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, overlay).commitNow();
		FrameLayout frame = (FrameLayout) overlay.getView().findViewById(R.id.frame_layout);
		ImageView picture = (ImageView) overlay.getView().findViewById(R.id.iv_project);
		// Pre-draw listeners run only on this explicit dispatch. After it, the frame must hold two
		// children, with child 1 being the clickable layer over the picture.
		frame.getViewTreeObserver().dispatchOnPreDraw();
		assertEquals(2, frame.getChildCount());
		assertEquals(R.drawable.new_project01, shadowOf(picture.getDrawable()).getCreatedFromResId());
		// Clicking moves the picture from new_project01 to new_project02 while the child count
		// stays at 2.
		frame.getChildAt(1).performClick();
		assertEquals(R.drawable.new_project02, shadowOf(picture.getDrawable()).getCreatedFromResId());
		assertEquals(2, frame.getChildCount());
	}

	@Test
	public void job77_remindersFeedbackAndAboutAreReachedFromSettings() throws Exception {
		SettingActivity settings = settings("13870000097");
		settings.findViewById(R.id.layout01).performClick();
		SettingReminderActivity reminders = Robolectric.buildActivity(SettingReminderActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, reminders.findViewById(R.id.layout_start_time).getVisibility());
		// Switching switch03 on stores sleep_module=true in the "config" preferences and reveals
		// the start-time row, which starts out GONE.
		reminders.findViewById(R.id.switch03).performClick();
		assertTrue(reminders.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("sleep_module", false));
		assertEquals(View.VISIBLE, reminders.findViewById(R.id.layout_start_time).getVisibility());

		settings.findViewById(R.id.layout04).performClick();
		Intent about = shadowOf(settings).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("V1.0(350)", ((TextView) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
				.findViewById(R.id.textView01)).getText().toString());

		settings.findViewById(R.id.layout02).performClick();
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, shadowOf(settings).getNextStartedActivity())
				.setup().get();
		((EditText) feedback.findViewById(R.id.editText)).setText("Please add a dark map");
		feedback.findViewById(R.id.bottom_button).performClick();
		// Sending is asynchronous. The test waits for the activity to finish before reading the
		// toast and the stored row, whose userId must be this account's id.
		TestSupport.waitFor(() -> feedback.isFinishing());
		assertEquals(feedback.getString(R.string.thank_you_feedback), ShadowToast.getTextOfLatestToast());
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			assertEquals(TestSupport.user("13870000097", "pw1234").getString("id"),
					b.store().one("feedback", "content", "Please add a dark map").getString("userId"));
		}
	}

	@Test
	public void job78_aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		// i*31 truncated to a byte gives a varied pattern, e.g. i=9 gives 279, which becomes 23. A
		// shifted or truncated download therefore fails assertArrayEquals.
		byte[] apk = new byte[50000];
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31);
		// NO_PROXY sends the upload straight to the loopback backend. Because the body is not
		// multipart, FileStore keeps all 50000 bytes under the name "file". That name has no dot,
		// so the returned url is "upload/<id>" with no extension.
		HttpURLConnection up = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.backend().port()
				+ "/fileUpload/Upload").openConnection(java.net.Proxy.NO_PROXY);
		up.setDoOutput(true);
		up.setRequestProperty("Content-Type", "application/octet-stream");
		OutputStream out = up.getOutputStream();
		out.write(apk);
		out.close();
		String url = new JSONObject(new String(read(up.getInputStream()), "UTF-8")).getString("url");
		versionCode("2", url);
		try {
			SettingActivity settings = settings("13870000098");
			settings.findViewById(R.id.layout03).performClick();
			// ProgressDialog is itself an AlertDialog, so it is excluded. Otherwise the checking
			// spinner would be taken for the update prompt.
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
					&& !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals("Faster maps", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
			Intent intent = shadowOf(settings).getNextStartedActivity();
			assertEquals("http://files.example/" + url, intent.getStringExtra("extra.EXTRA_UPDATE_URL"));

			UpdateActivity update = download(intent);
			// Waits until the progress label reads 100% before checking the file on disk.
			TestSupport.waitFor(() -> "100%".equals(((TextView) update.findViewById(R.id.progressNumber)).getText().toString()));
			// The file is saved under the last path segment of the url, e.g. "upload/12" becomes
			// "12".
			File saved = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
			assertArrayEquals(apk, read(new FileInputStream(saved)));
			Intent install = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			// The installer intent must carry a content URI, not a file URI, with the
			// package-archive MIME type.
			assertEquals("content", install.getData().getScheme());
		} finally {
			versionCode("1", null);
		}
	}

	@Test
	public void theSameVersionNeedsNoUpdateAndAMissingFileFailsTheDownload() throws Exception {
		// With versionCode "1", the check must show the not_update toast and start no activity.
		versionCode("1", null);
		SettingActivity settings = settings("13870000099");
		settings.findViewById(R.id.layout03).performClick();
		TestSupport.waitFor(() -> settings.getString(R.string.not_update).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(settings).getNextStartedActivity());

		// This path was never uploaded, so the GET gets a 404. UpdateActivity must then finish
		// with the download_fail toast.
		UpdateActivity update = download(new Intent().putExtra("extra.EXTRA_UPDATE_URL", "http://files.example/upload/none.apk")
				.putExtra("extra.EXTRA_IS_FORCE_UPDATE", false));
		TestSupport.waitFor(() -> update.isFinishing());
		assertEquals(update.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		// Built with no intent, because the blank-content check runs before any send.
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.editText)).setText("   ");
		feedback.findViewById(R.id.bottom_button).performClick();
		// The toast is checked with no wait, because rejecting whitespace-only text happens
		// synchronously on click. The activity stays open, and no row with that content reaches
		// the store.
		assertEquals(feedback.getString(R.string.content_is_null), ShadowToast.getTextOfLatestToast());
		assertTrue(!feedback.isFinishing());
		BackendServer b = TestSupport.backend();
		synchronized (b.store()) {
			assertNull(b.store().one("feedback", "content", "   "));
		}
	}
}
