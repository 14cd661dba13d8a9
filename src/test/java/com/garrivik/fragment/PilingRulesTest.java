/*
 * Each test checks one rule of the piling work: which live-feed lines the measuring screen counts,
 * how long it waits for a fix, how failed server calls are shown, and what the pile-driver and
 * work-number forms refuse. A test builds a project in the shared backend store, seeds telemetry
 * rows for one workstation imei, opens the measuring screen or the project menu, then polls the
 * screen's text views. The feed reaches the screen only through services the app starts, and those
 * run only when live() pumps them. So a test that waits on feed data polls with live, while a test
 * whose data arrives by Bluetooth callbacks can use until.
 */
package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garrivik.app.bean.Project;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PilingParameter;
import com.garrivik.planeview.MachineView;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.blue.GenerateCmd;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.PilingUtils;
import com.garrivik.yantuyun.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.Receiver;

/** The rules the piling jobs rest on: the live feed's lines and status fields, its 30 s limits, failed replies. */
@RunWith(RobolectricTestRunner.class)
public class PilingRulesTest extends PilingTestBase {

	/**
	 * Each test class logs in with its own account, so its projects do not mix with those of other
	 * classes in the shared store.
	 */
	public PilingRulesTest() {
		super("13700000002");
	}

	/** The measuring screen for the workstation imei, opened as the parameter screen opens it. */
	MeasurePointXYZFragment measuring(Project p, String imei) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The app's own HTTP client fetches the known conditions from the backend, so the
		// parameter matches the seeded points; the parameter is read from the reply's "result"
		// object.
		JSONObject reply = new JSONObject(HttpProjectService.getKnownConditions2(c, Config.getUserId(c), Config.getToken(c), p.getId()));
		PilingParameter parameter = PilingParameter.parseJSON(reply.getJSONObject("result"));
		// Works on the parameter in place, before the screen receives it.
		PilingUtils.calculationParameters(parameter);
		// Only the imei is set; every other Equipment field keeps its default.
		Equipment ws = new Equipment();
		ws.setImei(imei);
		// The commit is asynchronous; the until below goes through top(), which idles the main
		// looper until the fragment is attached and has a view.
		main.getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, MeasurePointXYZFragment.newInstance(ws, parameter, true, 0)).addToBackStack(null).commit();
		until(() -> top(main) instanceof MeasurePointXYZFragment && top(main).getView() != null);
		return (MeasurePointXYZFragment) top(main);
	}

	/** What the workstation last reported to the server. */
	static void reports(String imei, String position, String course) throws Exception {
		// Leaves the heading at 12.5 for the tests that do not care about it.
		reports(imei, position, course, "12.5");
	}

	static void reports(String imei, String position, String course, String heading) throws Exception {
		// The store is locked because the backend answers the app on its own threads while the
		// test seeds; every helper locks the same object.
		synchronized (backend.store()) {
			// updateTime comes from System.nanoTime(), so each seeded row carries a different
			// update time from the one before it.
			backend.store().seed("telemetry", new JSONObject().put("imei", imei).put("b", "30.5000001").put("l", "114.3000001")
					.put("h", "25.31").put("angle", "12.5").put("Position_Status", position).put("Course_Status", course)
					.put("pitch", "0.3").put("roll", "-0.2").put("heading", heading).put("updateTime", "" + System.nanoTime()));
		}
	}

	static int count(Fragment f) {
		// textView04 shows how many samples were taken; empty text counts as 0, since parseInt
		// would throw on "".
		String n = text(f.getView(), R.id.textView04);
		return n.length() == 0 ? 0 : Integer.parseInt(n);
	}

	@Test
	public void feedLinesWithoutAFixOrAValidAngleAreDropped() throws Exception {
		Project p = project("Rules 1");
		// Position_Status 1 with Course_Status 3 is a line the test expects the screen to drop.
		reports("860000000000101", "1", "3");
		MeasurePointXYZFragment f = measuring(p, "860000000000101");
		// The feed runs in WorkStationService, so the test first waits until runServices has
		// started it.
		live(() -> services.containsKey(WorkStationService.class.getName()));
		// The sleeps give the service time to read each seeded line before the next one is seeded.
		Thread.sleep(2500);
		reports("860000000000101", "4", "2");
		Thread.sleep(2500);
		// textView05 has text but the count is still 0: the screen received both lines and took no
		// sample.
		live(() -> count(f) == 0 && text(f.getView(), R.id.textView05).length() > 0);
		// Position 4 with course 5 is the first pair the test expects to be counted.
		reports("860000000000101", "4", "5");
		live(() -> count(f) == 1);
		// The reported b/l lies almost on K1 (x 1000), so the computed x must land within 1 of
		// 1000.
		assertTrue(Math.abs(Double.parseDouble(text(f.getView(), R.id.textView01)) - 1000) < 1);
	}

	// the receiver's heading swings across north, 359.5° then 0.5°: the mean heading stays by north, not south
	@Test
	public void headingsEitherSideOfNorthAverageToNorth() throws Exception {
		Project p = project("Rules 8");
		reports("860000000000108", "4", "5", "359.5");
		MeasurePointXYZFragment f = measuring(p, "860000000000108");
		live(() -> count(f) == 1);
		// textView09 shows the mean heading.
		double first = Double.parseDouble(text(f.getView(), R.id.textView09));
		reports("860000000000108", "4", "5", "0.5");
		live(() -> count(f) == 2);
		double mean = Double.parseDouble(text(f.getView(), R.id.textView09));
		// IEEEremainder wraps the difference into [-180, 180]. For a mean of 0.0 and a first value
		// of 359.5, the difference is -359.5, which wraps to 0.5 and passes. A mean near south
		// (179.75) would give about -179.75 and fail.
		assertEquals(0.5, Math.abs(Math.IEEEremainder(mean - first, 360)), 0.01);
	}

	@Test
	public void measuringEndsWhenNoFixComesWithin30s() throws Exception {
		Project p = project("Rules 2");
		// Position 2 never counts as a fix, so the 30 s limit runs out.
		reports("860000000000102", "2", "3");
		measuring(p, "860000000000102");
		live(() -> services.containsKey(WorkStationService.class.getName()));

		// the screen counts wall-clock time
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			// The services and the main looper are pumped every 200 ms. Without idling the looper,
			// the screen's posted timer callbacks would never run.
			runServices();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the limit passes, the measuring screen has to leave the top of the container.
		live(() -> !(top(main) instanceof MeasurePointXYZFragment));
		assertEquals(string(R.string.not_start_offline_30s), toast());
	}

	@Test
	public void aFeedThatCannotReachTheServerIsRetried() throws Exception {
		Project p = project("Rules 3");
		// No telemetry is seeded and the receiver is off; the screen's only activity is its server
		// requests.
		measuring(p, "860000000000103");
		// The current proxy port is kept so the finally block can restore it for later tests.
		String port = System.getProperty("http.proxyPort");
		// Port 0 makes the OS pick a free port; closing the socket right away leaves nothing
		// listening there, so every HTTP request through the proxy is refused.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		try {
			// live keeps the services running, so requests keep going until the socket-failure
			// toast appears.
			live(() -> string(R.string.measure_failure_socket).equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void aPileDriverLastHeardOfMoreThan30sAgoIsOfflineAndCannotStartPiling() throws Exception {
		Project p = PilingJobsTest.site("Rules 4");
		// the receiver reported long ago, and nothing since
		synchronized (backend.store()) {
			// Only the imei and an old updateTime are seeded, with no position or status fields.
			backend.store().seed("telemetry", new JSONObject().put("imei", IMEI).put("updateTime", "2024-03-06 10:00:00"));
		}
		openProject(p);
		Fragment plane = menu(R.id.layout01, PlaneGraphicFragment.class);
		ViewGroup planeView = (ViewGroup) plane.getView().findViewById(R.id.planeView);
		PilingJobsTest.selectP1(planeView);
		MachineView machine = PilingJobsTest.child(planeView, MachineView.class);
		machine.performClick();
		// Clicking the machine must show it as offline, because its last report is long past.
		assertTrue(!machine.isOnline());
		plane.getView().findViewById(R.id.workButton).performClick();
		assertEquals(string(R.string.not_start_offline_30s), toast());
		// The refusal must leave the plane view out of work mode, not only show a toast.
		assertTrue(!((com.garrivik.planeview.PlaneView) planeView).isWork());
	}

	@Test
	public void aPositionFrameSplitOverBluetoothNotificationsReachesTheMeasuringScreen() throws Exception {
		Project p = project("Rules 5");
		String imei = "860000000000105";
		MeasurePointXYZFragment f = measuring(p, imei);
		// With Bluetooth off, the main screen has to ask for it to be enabled; linkOverBluetooth
		// expects that request as the next started activity.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The right button's popup, item 0, turns on the screen's Bluetooth mode.
		f.getView().findViewById(R.id.rightButton).performClick();
		popupItem(0);
		BluetoothGatt gatt = linkOverBluetooth(imei, "00:11:22:33:44:66");
		// on connection the service asked the receiver for data
		assertTrue(Arrays.equals(GenerateCmd.enableData(imei), shadowOf(gatt).getLatestWrittenBytes()));
		// The frame is the receiver's first data line with IMEI swapped for this imei, wrapped by
		// Receiver.data together with the enableData bytes.
		byte[] frame = Receiver.data(GenerateCmd.enableData(imei), new Receiver().lines(IMEI).get(0).replace(IMEI, imei));
		// A short line ending in CR LF comes before the frame; the screen must skip it without
		// counting anything.
		byte[] noise = { 0x12, 0x34, 0x0D, 0x0A };
		serial.setValue(noise);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
		// The first 20 bytes alone are an incomplete frame, so no sample is taken yet.
		serial.setValue(Arrays.copyOfRange(frame, 0, 20));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
		assertEquals(0, count(f));
		// The rest of the frame arrives in a second notification; only the joined bytes make one
		// sample.
		serial.setValue(Arrays.copyOfRange(frame, 20, frame.length));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
		// The data comes through the GATT callback, so until is enough here and services need not
		// be pumped.
		until(() -> count(f) == 1);
		assertTrue(Math.abs(Double.parseDouble(text(f.getView(), R.id.textView01)) - 1000) < 1);
	}

	@Test
	public void aPileDriverNeedsANameAndASummary_andServerRefusalsAreShown() throws Exception {
		Project p = project("Rules 6");
		openProject(p);
		menu(R.id.layout09, ProjectPileDriverListFragment.class).getView().findViewById(R.id.more_button).performClick();
		until(() -> top(main) instanceof AddPileDriverFragment && top(main).getView() != null);
		View add = top(main).getView();
		// A name of only spaces is refused like an empty one.
		type(add, R.id.editText01, "  ");
		add.findViewById(R.id.save_button).performClick();
		assertEquals(string(R.string.pile_driver_name_hint), toast());
		type(add, R.id.editText01, "Rig 6");
		add.findViewById(R.id.save_button).performClick();
		// With a valid name, the empty summary is the next thing refused.
		assertEquals(string(R.string.pile_driver_summary_hint), toast());
		// the project is gone on the server meanwhile
		synchronized (backend.store()) {
			// Removing the project makes the server refuse the save, which is the refusal this
			// test checks.
			backend.store().remove("project", "id", p.getId());
		}
		type(add, R.id.editText02, "crawler");
		add.findViewById(R.id.save_button).performClick();
		// The toast shows the server's message, matched on a fixed fragment of its text.
		until(() -> toast().contains("项目"));
		// The refusal must leave no pile-driver row behind.
		assertNull(row("pileDriver", "name", "Rig 6"));
	}

	@Test
	public void pileWorkNumbersNeedBothEnds_andUnknownNumbersAreRefused() throws Exception {
		Project p = PilingJobsTest.rig("Rules 7");
		// layout12 starts SettingPileWorkNoActivity; started(main) takes the intent that opens it.
		openProject(p).getView().findViewById(R.id.layout12).performClick();
		com.garrivik.yantuyun.activity.SettingPileWorkNoActivity screen = open(
				com.garrivik.yantuyun.activity.SettingPileWorkNoActivity.class, started(main));
		View root = screen.getWindow().getDecorView();
		type(root, R.id.startEdit, "B1");
		screen.findViewById(R.id.addButton).performClick();
		// With only the start number filled in, the screen refuses before calling the server.
		assertEquals(string(R.string.piling_work_no_empty), toast());
		type(root, R.id.endEdit, "B9");
		screen.findViewById(R.id.addButton).performClick();
		// The server's refusal text is shown as it comes and is compared literally.
		until(() -> "桩号不存在".equals(toast()));
		// No assignment may be stored for the rig after the refusal.
		assertNull(row("assign", "pileDriverId", p.getPartId()));
	}
}
