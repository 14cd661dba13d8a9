/*
 * Runs piling jobs 24 to 37 end to end. Each test writes rows to the backend store, opens a
 * project and walks its menu screens and pickers, then waits until the store or the screen shows
 * the result. Inherited helpers (project, insert, row, openProject, menu, top, started, open,
 * result, receiverOn, live, input and others) do the individual steps. This class adds site
 * builders that the tests combine: rig binds a pile driver to the receiver's workstation, site
 * adds piles at the position that rig reports, and driven and borehole fill in finished piles and
 * ground layers. The plane helpers child, selectP1 and selectOnPlane wait for views to be drawn
 * before they click them.
 */
package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garrivik.app.bean.Project;
import com.garrivik.bean.Config;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PilingParameter;
import com.garrivik.planeview.MachineView;
import com.garrivik.planeview.PileView;
import com.garrivik.planeview.PlaneView;
import com.garrivik.planeview.StepPlaneView;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.PilingUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.ConstructionRecordActivity;
import com.garrivik.yantuyun.activity.DeviationPositionActivity;
import com.garrivik.yantuyun.activity.PilePositionSelectActivity;
import com.garrivik.yantuyun.activity.PlaneGraphicActivity;
import com.garrivik.yantuyun.activity.PointListActivity;
import com.garrivik.yantuyun.activity.SelectEquipmentActivity;
import com.garrivik.yantuyun.activity.SupportingActivity;
import com.garrivik.yantuyun.activity.SelectProjectPileDriverActivity;
import com.garrivik.yantuyun.activity.SelectProjectWorkStationActivity;
import com.garrivik.yantuyun.activity.SettingPileWorkNoActivity;

import java.time.Duration;

import org.json.JSONObject;

import receiver.Receiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;

/** One test per piling job (24-37), from the project menu, through the stand-in backend and receiver. */
@RunWith(RobolectricTestRunner.class)
public class PilingJobsTest extends PilingTestBase {

	/**
	 * Passes the account this class logs in with to the base class.
	 */
	public PilingJobsTest() {
		super("13700000001");
	}

	@Test
	public void job24_addsAndListsAPileDriver() throws Exception {
		Project p = project("Harbour");
		// A driver row written before the project opens, so the list has content to wait for.
		insert("pileDriver", "projectId", p.getId(), "name", "Rig 0", "desc", "", "type", 0, "machineId", "");
		openProject(p);
		Fragment list = menu(R.id.layout09, ProjectPileDriverListFragment.class);
		until(() -> shows(list.getView(), "Rig 0"));
		// more_button opens the add screen as the new top fragment; the fields below are typed
		// into that screen.
		list.getView().findViewById(R.id.more_button).performClick();
		View add = top(main).getView();
		type(add, R.id.editText01, "Rig 1");
		type(add, R.id.editText02, "hammer");
		add.findViewById(R.id.save_button).performClick();
		// Waits for the store to hold the new driver under this project before checking that the
		// list shows it again.
		until(() -> row("pileDriver", "projectId", p.getId(), "name", "Rig 1") != null);
		until(() -> top(main) instanceof ProjectPileDriverListFragment && shows(top(main).getView(), "Rig 1"));
		// The desc column is taken from editText02.
		assertEquals("hammer", row("pileDriver", "name", "Rig 1").getString("desc"));
	}

	@Test
	public void job28_givesPileNumbersToAPileDriver() throws Exception {
		Project p = project("Jetty");
		JSONObject rig = insert("pileDriver", "projectId", p.getId(), "name", "Rig 2", "machineId", "");
		// Four piles A1 to A4 with no driver, so the range typed below can be checked at both its
		// edges.
		for (int i = 1; i <= 4; i++) insert("pile", "projectId", p.getId(), "no", "A" + i, "x", "1", "y", "1", "z", "1", "status", 0);
		// Marking the project as a part bound to Rig 2 makes the layout12 entry work on that
		// driver.
		p.setPart(true);
		p.setPartId(rig.getString("id"));
		p.setPartName("Rig 2");
		openProject(p).getView().findViewById(R.id.layout12).performClick();
		SettingPileWorkNoActivity screen = open(SettingPileWorkNoActivity.class, started(main));
		// The range A2 to A3 should assign A2 and A3 but leave A1 and A4 alone.
		type(screen.getWindow().getDecorView(), R.id.startEdit, "A2");
		type(screen.getWindow().getDecorView(), R.id.endEdit, "A3");
		screen.findViewById(R.id.addButton).performClick();
		until(() -> shows(screen.findViewById(R.id.listView), "A3"));
		assertEquals(rig.getString("id"), row("pile", "projectId", p.getId(), "no", "A2").getString("pileDriverId"));
		// optString gives "" when pileDriverId is absent, so this passes whether A4 has no such
		// field or an empty one.
		assertEquals("", row("pile", "projectId", p.getId(), "no", "A4").optString("pileDriverId"));
	}

	@Test
	public void job29_addsAWorkstationToTheProject() throws Exception {
		Project p = project("Quay wall");
		// belongId is the logged-in user's id, which should make the machine appear in the
		// workstation picker.
		insert("machine", "imei", "860000000000011", "typeId", "1", "name", "WS 11", "description", "", "belongId",
				me.getString("id"), "shareUserId", "");
		openProject(p);
		Fragment list = menu(R.id.layout10, ProjectWorkStationListFragment.class);
		list.getView().findViewById(R.id.more_button).performClick();
		Intent pick = started(main);
		SelectEquipmentActivity picker = open(SelectEquipmentActivity.class, pick);
		ListView lv = (ListView) picker.findViewById(R.id.listView);
		until(() -> shows(lv, "WS 11"));
		// Clicks every row whose Equipment name is WS 11, which ticks it in the picker.
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Equipment && "WS 11".equals(((Equipment) lv.getAdapter().getItem(i)).getName()))
				click(lv, i);
		// count_button confirms the choice; result then delivers the picker's result to main
		// against the original request.
		picker.findViewById(R.id.count_button).performClick();
		result(main, pick, picker);
		// A projectWork row for this project shows that the link was saved.
		until(() -> row("projectWork", "projectId", p.getId()) != null);
		until(() -> shows(top(main).getView().findViewById(R.id.listView), "860000000000011"));
	}

	// opened to pick several workstations (TYPE_MULTI_ALL), the picker keeps every one tapped
	@Test
	public void job29_multiPickerKeepsEveryWorkstationTapped() throws Exception {
		for (String n : new String[] { "41", "42" })
			insert("machine", "imei", "8600000000000" + n, "typeId", "1", "name", "WS " + n, "description", "",
					"belongId", me.getString("id"), "shareUserId", "");
		// Opens the picker directly with TYPE_MULTI_ALL and without any project, so only the
		// selection counting is tested.
		SelectEquipmentActivity picker = open(SelectEquipmentActivity.class, new Intent().putExtra("type", 0)
				.putExtra("refrence", 1).putExtra("selectType", SelectEquipmentActivity.TYPE_MULTI_ALL));
		ListView lv = (ListView) picker.findViewById(R.id.listView);
		until(() -> shows(lv, "WS 41"));
		// Taps the rows WS 41 and WS 42; with two ticked, the confirm button should read ok
		// followed by (2).
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Equipment && ((Equipment) lv.getAdapter().getItem(i)).getName().startsWith("WS 4"))
				click(lv, i);
		assertEquals(string(R.string.ok) + "(2)", text(picker.getWindow().getDecorView(), R.id.count_button));
	}

	@Test
	public void job30_showsWorkstationStatusAndRestartsIt() throws Exception {
		Project p = project("Slipway");
		// The workstation that the receiver reports for, found by its IMEI.
		JSONObject ws = row("machine", "imei", IMEI);
		insert("projectWork", "projectId", p.getId(), "machineId", ws.getString("id"), "aliasName", "", "tiltSet", 0);
		openProject(p);
		Fragment list = menu(R.id.layout10, ProjectWorkStationListFragment.class);
		ListView lv = (ListView) list.getView().findViewById(R.id.listView);
		until(() -> shows(lv, IMEI));
		// Clicks position 1 of the list to open the settings of the workstation listed there.
		click(lv, 1);
		until(() -> top(main) instanceof WorkStationSettingFragment);
		Fragment status = menu(R.id.statusLayout, WorkStationStatusFragment.class);
		// "86%" comes from the receiver's status; waiting for it makes sure the status fields
		// below are filled.
		until(() -> shows(status.getView(), "86%"));
		assertEquals(string(R.string.online), text(status.getView(), R.id.textView01));
		assertEquals(string(R.string.normal), text(status.getView(), R.id.textView02));
		// button01 asks for confirmation first; only the positive button sends the command.
		status.getView().findViewById(R.id.button01).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A command row with "fuwei" for this machine and the matching toast must both appear;
		// button02 then does the same with "sleep".
		until(() -> row("command", "machineId", ws.getString("id"), "command", "fuwei") != null
				&& string(R.string.restart_success).equals(toast()));
		status.getView().findViewById(R.id.button02).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> row("command", "machineId", ws.getString("id"), "command", "sleep") != null
				&& string(R.string.sleep_success).equals(toast()));
	}

	/** A part project for a pile driver bound to the receiver's workstation. */
	static Project rig(String name) throws Exception {
		// Unlike the other part setups, the driver's machineId is the receiver's workstation, so
		// the live feed moves this rig.
		Project p = project(name);
		JSONObject rig = insert("pileDriver", "projectId", p.getId(), "name", name + " rig", "desc", "", "type", 0,
				"machineId", row("machine", "imei", IMEI).getString("id"));
		p.setPart(true);
		p.setPartId(rig.getString("id"));
		p.setPartName(name + " rig");
		return p;
	}

	@Test
	public void job26_measuresAReceiverPointFromTheLiveFeed() throws Exception {
		Project p = rig("Berth");
		openProject(p);
		Fragment setting = menu(R.id.layout11, PileMachineSettingFragment.class);
		// contentLayout becomes visible once the settings have loaded; the next menu entry is
		// clicked only after that.
		until(() -> setting.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		Fragment auto = menu(R.id.layout10, AutomaticMeasureFragment.class);
		until(() -> auto.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		// The receiver is switched on only now, after both screens have loaded and just before the
		// measuring screen opens.
		receiverOn();
		Fragment measure = menu(R.id.button01, MeasurePointXYZFragment.class);
		// The regex accepts "3" to "9" and any number with two or more digits, so "2" fails and
		// "12" passes: the wait ends after at least three readings.
		live(() -> text(measure.getView(), R.id.textView04).matches("[3-9]|\\d\\d+"));
		// two minutes of measuring later, the measurement is finished and handed back
		ReflectionHelpers.setField(measure, "startTime", System.currentTimeMillis() - 121000);
		measure.getView().findViewById(R.id.finishButton).performClick();
		// The measured x must be within 1 of 1000 before the screen counts as handed back.
		until(() -> top(main) == auto && Math.abs(Double.parseDouble(text(auto.getView(), R.id.textView01)) - 1000) < 1);
		double x = Double.parseDouble(text(auto.getView(), R.id.textView01));
		auto.getView().findViewById(R.id.button05).performClick();
		// button05 saves; the stored x1 must match the shown x within 0.001.
		until(() -> Math.abs(row("pileDriver", "id", p.getPartId()).optDouble("x1") - x) < 0.001);
	}

	@Test
	public void job26_takesPointThreeFromAChosenPile() throws Exception {
		Project p = rig("Mole");
		// updateTime 1 is set on this pile, as on every other pile row that later tests show on a
		// plane or in a picker.
		insert("pile", "projectId", p.getId(), "no", "C7", "x", "1004.5", "y", "2003.25", "z", "24", "status", 0, "updateTime", 1);
		openProject(p);
		Fragment setting = menu(R.id.layout11, PileMachineSettingFragment.class);
		until(() -> setting.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		Fragment auto = menu(R.id.layout10, AutomaticMeasureFragment.class);
		until(() -> auto.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		auto.getView().findViewById(R.id.button04).performClick();
		Intent request = started(main);
		// The picker activity is built from the request main sent, then loaded by
		// TestSupport.loaded.
		PilePositionSelectActivity picker = TestSupport.loaded(Robolectric.buildActivity(PilePositionSelectActivity.class, request), 1);
		ListView lv = (ListView) picker.findViewById(R.id.listView);
		until(() -> shows(lv, "C7"));
		// Clicks position 1, expected to be the C7 row.
		click(lv, 1);
		picker.findViewById(R.id.count_button).performClick();
		result(main, request, picker);
		// The pile's x of 1004.5 is shown with three decimals as 1004.500.
		until(() -> "1004.500".equals(text(auto.getView(), R.id.textView07)));
	}

	/** Clicks the row of the picker list showing the equipment named name. */
	static void pick(ListView lv, String name) throws Exception {
		// Waits for the name first; every matching Equipment row is then clicked, as in job29.
		until(() -> shows(lv, name));
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (lv.getAdapter().getItem(i) instanceof Equipment && name.equals(((Equipment) lv.getAdapter().getItem(i)).getName()))
				click(lv, i);
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi") // a phone's screen, which the rows fill
	public void job25_bindsAWorkstationToThePileDriver() throws Exception {
		Project p = project("Pontoon");
		JSONObject rig = insert("pileDriver", "projectId", p.getId(), "name", "Rig 5", "desc", "", "type", 0, "machineId", "");
		JSONObject ws = row("machine", "imei", IMEI);
		insert("projectWork", "projectId", p.getId(), "machineId", ws.getString("id"), "aliasName", "", "tiltSet", 0);
		p.setPart(true);
		p.setPartId(rig.getString("id"));
		openProject(p);
		Fragment setting = menu(R.id.layout11, PileMachineSettingFragment.class);
		until(() -> setting.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		// loaded: every setting row is on screen with a height, the loading text and spinner are gone
		for (int row : new int[] { R.id.layout01, R.id.layout02, R.id.layout03, R.id.layout04, R.id.layout05, R.id.layout06,
				R.id.layout07, R.id.layout08, R.id.layout09, R.id.layout10, R.id.layout11, R.id.baseLayout })
			assertTrue(setting.getView().findViewById(row).isShown() && setting.getView().findViewById(row).getHeight() > 0);
		assertTrue(!setting.getView().findViewById(R.id.loadingTextView).isShown());
		setting.getView().findViewById(R.id.layout04).performClick();
		Intent request = started(main);
		// The picker is built from the request that layout04 started, not from a new intent.
		SelectProjectWorkStationActivity picker = TestSupport.loaded(Robolectric.buildActivity(SelectProjectWorkStationActivity.class, request), 1);
		// nothing is ticked before the user picks
		ListView rows = (ListView) picker.findViewById(R.id.listView);
		// Rows that are not Equipment are skipped; every Equipment row must still be unticked.
		for (int i = 0; i < rows.getCount(); i++)
			assertTrue(!(rows.getItemAtPosition(i) instanceof Equipment) || !((Equipment) rows.getItemAtPosition(i)).isSelected());
		pick((ListView) picker.findViewById(R.id.listView), ws.getString("name"));
		picker.findViewById(R.id.count_button).performClick();
		result(main, request, picker);
		// rig.get("id") keeps the stored type of the id when the driver row is looked up.
		until(() -> ws.getString("id").equals(row("pileDriver", "id", rig.get("id")).getString("machineId")));
		until(() -> shows(setting.getView(), IMEI));
	}

	@Test
	public void job27_checksThePileDriverAgainstTheLiveFeedAndTakesBackTheAdjustment() throws Exception {
		Project p = rig("Dolphin");
		JSONObject rig = row("pileDriver", "id", p.getPartId());
		// Three receiver points given as x, y and z pairs: two at z 27 that are 2 apart along x,
		// and a third at z 25.
		Object[] points = { "x1", 1000.0, "y1", 2000.0, "z1", 27.0, "x2", 1002.0, "y2", 2000.0, "z2", 27.0, "x3", 1001.0, "y3",
				2001.0, "z3", 25.0 };
		// Writes the points into the driver row object returned by row.
		for (int i = 0; i < points.length; i += 2) rig.put((String) points[i], points[i + 1]);
		openProject(p);
		Fragment setting = menu(R.id.layout11, PileMachineSettingFragment.class);
		until(() -> setting.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		Fragment check = menu(R.id.layout11, PileMachineCheckFragment.class);
		until(() -> check.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		receiverOn();
		check.getView().findViewById(R.id.startButton).performClick();
		ListView deviations = (ListView) check.getView().findViewById(R.id.listView);
		// Deviations are shown in mm once the live feed has produced a check.
		live(() -> shows(deviations, "mm"));
		// a nudge left with Back leaves the receivers where they were
		Fragment cancelled = menu(R.id.adjustButton, PileMachineAdjustFragment.class);
		cancelled.getView().findViewById(R.id.xPlusButton).performClick();
		cancelled.getView().findViewById(R.id.leftButton).performClick();
		until(() -> top(main) == check);
		// The check screen's own parameter still has x1 1000.0 for the first machine, so the nudge
		// was dropped.
		PilingParameter kept = ReflectionHelpers.getField(check, "parameter");
		assertEquals(1000.0, kept.getMachines().get(0).getX1(), 0);
		Fragment adjust = menu(R.id.adjustButton, PileMachineAdjustFragment.class);
		// A second adjust screen is confirmed with sureButton; the check screen then shows
		// sureLayout and the tip_adjust_end toast.
		adjust.getView().findViewById(R.id.sureButton).performClick();
		until(() -> top(main) == check && check.getView().findViewById(R.id.sureLayout).getVisibility() == View.VISIBLE);
		assertEquals(string(R.string.tip_adjust_end), toast());
	}

	/** Where the plane shows the pile driver for the receiver's first line (the app's own conversion). */
	static Coordinate machineAt(Project p) throws Exception {
		android.content.Context c = RuntimeEnvironment.getApplication();
		// Asks the project service for the project's known conditions, with the current user's id
		// and token, and reads its result object.
		JSONObject reply = new JSONObject(HttpProjectService.getKnownConditions2(c, Config.getUserId(c), Config.getToken(c), p.getId()));
		PilingParameter parameter = PilingParameter.parseJSON(reply.getJSONObject("result"));
		// calculationParameters must run before the conversion below uses the parameter.
		PilingUtils.calculationParameters(parameter);
		// The receiver's first line for the IMEI is split on commas; fields 2 to 5 go in as text
		// and fields 9 to 11 as numbers.
		String[] f = new Receiver().lines(IMEI).get(0).split(",");
		return PilingUtils.convertBlhToXyzForPileMachine(parameter, IMEI, f[2], f[3], f[4], f[5], Double.parseDouble(f[9]),
				Double.parseDouble(f[10]), Double.parseDouble(f[11]));
	}

	/** The child of the plane of the given type, once it is there. */
	static <T extends View> T child(ViewGroup plane, Class<T> type) throws Exception {
		// Waits until any child of the plane is an instance of type, then returns the first such
		// child; null only if it was removed between the wait and the loop.
		until(() -> {
			for (int i = 0; i < plane.getChildCount(); i++) if (type.isInstance(plane.getChildAt(i))) return true;
			return false;
		});
		for (int i = 0; i < plane.getChildCount(); i++) if (type.isInstance(plane.getChildAt(i))) return type.cast(plane.getChildAt(i));
		return null;
	}

	/** A project whose pile driver stands (per the receiver) over pile P1, its workstation in the project. */
	static Project site(String name) throws Exception {
		Project p = rig(name);
		// Clears the part flag that rig set, so the project opens as a whole project while keeping
		// the rig's part id.
		p.setPart(false);
		p.setAccuracy(1.0);
		insert("projectWork", "projectId", p.getId(), "machineId", row("machine", "imei", IMEI).getString("id"), "aliasName", "",
				"tiltSet", 0);
		// P1 is placed where the app itself puts the pile driver for the receiver's first line, so
		// the driver should stand over it.
		Coordinate at = machineAt(p);
		insert("pile", "projectId", p.getId(), "no", "P1", "x", "" + at.getX(), "y", "" + at.getY(), "z", "25", "status", 0,
				"updateTime", 1);
		// P2 sits 5 along x from P1, giving a second pile that is not under the driver.
		insert("pile", "projectId", p.getId(), "no", "P2", "x", "" + (at.getX() + 5), "y", "" + at.getY(), "z", "25", "status", 0,
				"updateTime", 1);
		return p;
	}

	static void selectP1(ViewGroup planeView) throws Exception {
		// Waits for at least one pile to be drawn, then clicks every PileView named P1.
		child(planeView, PileView.class);
		for (int i = 0; i < planeView.getChildCount(); i++)
			if (planeView.getChildAt(i) instanceof PileView && "P1".equals(((PileView) planeView.getChildAt(i)).getName()))
				planeView.getChildAt(i).performClick();
	}

	/** Selects pile P1 and the pile driver on the plane and waits for the live feed to bring it online over the pile. */
	ViewGroup selectOnPlane(Fragment plane) throws Exception {
		ViewGroup planeView = (ViewGroup) plane.getView().findViewById(R.id.planeView);
		selectP1(planeView);
		MachineView machine = child(planeView, MachineView.class);
		machine.performClick();
		// The wait ends only when the machine is online, WorkStationService is among the started
		// services, and the plane's selected distance, read by reflection, is under 1.
		live(() -> machine.isOnline() && services.containsKey(WorkStationService.class.getName())
				&& (double) planeView.getClass().getMethod("getSelectedDsitance").invoke(planeView) < 1);
		return planeView;
	}

	@Test
	public void job32_guidesPilingOnTheSitePlanWithTheLiveFeed() throws Exception {
		Project p = site("Terminal");
		receiverOn();
		openProject(p);
		Fragment plane = menu(R.id.layout01, PlaneGraphicFragment.class);
		ViewGroup planeView = selectOnPlane(plane);
		// workButton asks for confirmation; the positive button puts the plane into work mode.
		plane.getView().findViewById(R.id.workButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> ((PlaneView) planeView).isWork());
		// the phone's Back key, while piling, asks before leaving the plan
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		// The plane is still on top and a dialog is showing, so Back did not leave the plan.
		assertTrue(top(main) == plane && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// After that dialog is dismissed, a second press of workButton asks for the pile length;
		// entering 12.5 saves the pile with status 2 and len 12.5.
		plane.getView().findViewById(R.id.workButton).performClick();
		input("12.5");
		until(() -> row("pile", "projectId", p.getId(), "no", "P1").optInt("status") == 2);
		assertEquals("12.5", row("pile", "projectId", p.getId(), "no", "P1").getString("len"));
	}

	@Test
	public void job33_stepsAPileThroughLineAndBuild() throws Exception {
		Project p = site("Causeway");
		receiverOn();
		openProject(p);
		Fragment plane = menu(R.id.layout02, StepPlaneGraphicFragment.class);
		ViewGroup planeView = selectOnPlane(plane);
		plane.getView().findViewById(R.id.workButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StepPlaneView step = (StepPlaneView) planeView;
		// P1 is selected again on each poll because the plane may change its selection; the wait
		// ends when the selected pile has status 3.
		until(() -> {
			selectP1(planeView);
			return step.isSelectedPile() && step.getSelectedPile().getStatus() == 3;
		});
		plane.getView().findViewById(R.id.workButton).performClick();
		// The second press of workButton builds the lined pile; length 9 gives status 4 and len
		// 9.0.
		input("9");
		until(() -> row("pile", "projectId", p.getId(), "no", "P1").optInt("status") == 4);
		assertEquals(9.0, row("pile", "projectId", p.getId(), "no", "P1").getDouble("len"), 0);
	}

	@Test
	public void job33_aLinedPileWithNoPileDriverOnThePlanIsBuiltWithTheOnePicked() throws Exception {
		Project p = site("Slipway");
		// P1 starts at status 3 in the store, and the receiver is never switched on in this test.
		row("pile", "projectId", p.getId(), "no", "P1").put("status", 3);
		openProject(p);
		Fragment plane = menu(R.id.layout02, StepPlaneGraphicFragment.class);
		StepPlaneView step = (StepPlaneView) plane.getView().findViewById(R.id.planeView);
		until(() -> {
			selectP1(step);
			return step.isSelectedPile();
		});
		// With that setup, workButton opens the pile driver picker; the rig built by site is
		// chosen there, and length 8 brings P1 to status 4.
		plane.getView().findViewById(R.id.workButton).performClick();
		Intent request = started(main);
		SelectProjectPileDriverActivity picker = TestSupport.loaded(Robolectric.buildActivity(SelectProjectPileDriverActivity.class, request), 1);
		pick((ListView) picker.findViewById(R.id.listView), "Slipway rig");
		picker.findViewById(R.id.count_button).performClick();
		result(main, request, picker);
		input("8");
		until(() -> row("pile", "projectId", p.getId(), "no", "P1").optInt("status") == 4);
	}

	@Test
	public void job34_listsAndDeletesStakeOutPoints() throws Exception {
		Project p = site("Breakwater");
		// Two stake-out points, S1 and S2, belong to the project.
		insert("station", "projectId", p.getId(), "no", "S1", "x", "1000.5", "y", "2000.5", "z", "25");
		insert("station", "projectId", p.getId(), "no", "S2", "x", "1003", "y", "2001", "z", "25");
		openProject(p);
		Fragment measure = menu(R.id.layout03, MeasureGraphicFragment.class);
		until(() -> measure.getView().findViewById(R.id.planeView).getVisibility() == View.VISIBLE);
		// a staff height that is no number is refused
		measure.getView().findViewById(R.id.rightButton).performClick();
		popupItem(0);
		input("-");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.format_input_is_no_correct),
				org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		ShadowDialog.getLatestDialog().dismiss();
		measure.getView().findViewById(R.id.rightButton).performClick();
		// Popup item 3 opens the point list for a result.
		popupItem(3);
		Intent request = started(main);
		PointListActivity points = open(PointListActivity.class, request);
		ListView lv = (ListView) points.findViewById(R.id.listView);
		until(() -> shows(lv, "S2"));
		// A long click on row 0 followed by dialog item 0 deletes S1, which must leave both the
		// store and the list.
		longClick(lv, 0);
		dialogItem(0);
		until(() -> row("station", "projectId", p.getId(), "no", "S1") == null && !shows(lv, "S1"));
		points.findViewById(R.id.backButton).performClick();
		// Back from the list returns a result to main; S2 must still be stored.
		result(main, request, points);
		assertNotNull(row("station", "projectId", p.getId(), "no", "S2"));
	}

	@Test
	public void job35_showsTheBearingLayerAtAPileFromTheNearestBoreholes() throws Exception {
		Project p = site("Mole");
		JSONObject p1 = row("pile", "projectId", p.getId(), "no", "P1");
		// ZK1 and ZK2 lie 1 and 2 along x from P1, with firstHigh 10 and 12, the inputs of the
		// numbers in the comment below.
		for (int i = 1; i <= 2; i++)
			insert("geo", "projectId", p.getId(), "name", "ZK" + i, "x", "" + (p1.getDouble("x") + i), "y", p1.getString("y"), "z",
					"25", "firstName", "Gravel", "firstHigh", "" + (8 + 2 * i), "secondName", "", "secondHigh", "", "thirdName", "",
					"thirdHigh", "");
		SupportingActivity supporting = supporting(p);
		// boreholes 1 m and 2 m away at 10 m and 12 m: weights 2/3 and 1/3 give 10.667 m, 14.333 m below the pile top
		until(() -> text(supporting.getWindow().getDecorView(), R.id.textView01).contains("Gravel"));
		assertTrue(text(supporting.getWindow().getDecorView(), R.id.textView01).endsWith("14.333"));
	}

	/** Selects pile P1 on the site plan and opens its bearing layers, as the plan's button does. */
	SupportingActivity supporting(Project p) throws Exception {
		openProject(p);
		Fragment plane = menu(R.id.layout01, PlaneGraphicFragment.class);
		selectP1((ViewGroup) plane.getView().findViewById(R.id.planeView));
		// btn_sup becomes visible only once a pile is selected, so the click waits for it.
		until(() -> plane.getView().findViewById(R.id.btn_sup).getVisibility() == View.VISIBLE);
		plane.getView().findViewById(R.id.btn_sup).performClick();
		return open(SupportingActivity.class, started(main));
	}

	/** A borehole of the site's project, dx east of pile P1, with its first and second layers. */
	static void borehole(Project p, String name, double dx, String first, String firstHigh, String second, String secondHigh)
			throws Exception {
		JSONObject p1 = row("pile", "projectId", p.getId(), "no", "P1");
		// All three layer names and heights of the borehole are stored as text, and its third
		// layer is left empty.
		insert("geo", "projectId", p.getId(), "name", name, "x", "" + (p1.getDouble("x") + dx), "y", p1.getString("y"), "z", "25",
				"firstName", first, "firstHigh", firstHigh, "secondName", second, "secondHigh", secondHigh, "thirdName", "",
				"thirdHigh", "");
	}

	// a layer that no nearby borehole gives a readable elevation for is left out, not shown as the pile's own height
	@Test
	public void job35_aLayerWithoutAnElevationIsNotShown() throws Exception {
		Project p = site("Groyne");
		// Sand has no height at ZK1 ("") and none that reads as a number at ZK2 ("-").
		borehole(p, "ZK1", 1, "Gravel", "10", "Sand", "");
		borehole(p, "ZK2", 2, "Gravel", "12", "Sand", "-");
		SupportingActivity supporting = supporting(p);
		until(() -> text(supporting.getWindow().getDecorView(), R.id.textView01).contains("Gravel"));
		assertTrue(!text(supporting.getWindow().getDecorView(), R.id.textView01).contains("Sand"));
	}

	// a borehole drilled at the pile itself: the screen's plan still draws the pile, in its centre,
	// and its layer's depth is a number
	@Test
	public void job35_aBoreholeAtThePileKeepsThePileOnThePlan() throws Exception {
		Project p = site("Spur");
		// dx 0 puts the borehole at P1 itself, a distance of zero.
		borehole(p, "ZK1", 0, "Gravel", "10", "", "");
		SupportingActivity supporting = supporting(p);
		ViewGroup plane = (ViewGroup) supporting.findViewById(R.id.planeView);
		PileView pile = child(plane, PileView.class);
		// The pile view is measured only after its layout has settled.
		until(() -> !pile.isLayoutRequested());
		// the layer's depth comes from that borehole alone
		assertTrue(!text(supporting.getWindow().getDecorView(), R.id.textView01).contains("NaN"));
		// The centre of the pile view must be within 1 pixel of the plane's centre, on both axes.
		assertEquals(plane.getWidth() / 2.0, pile.getLeft() + pile.getWidth() / 2.0, 1);
		assertEquals(plane.getHeight() / 2.0, pile.getTop() + pile.getHeight() / 2.0, 1);
	}

	/** Marks pile P1 of the site driven: done, 12 m, 23 mm off. */
	static void driven(Project p) throws Exception {
		// A deviation of 0.023 is shown as 23 mm, and the start and end times are 40 min 30 s
		// apart.
		JSONObject p1 = row("pile", "projectId", p.getId(), "no", "P1");
		p1.put("status", 2).put("len", "12").put("deviation", "0.023").put("startTime", "2024-03-06 09:00:00")
				.put("endTime", "2024-03-06 09:40:30").put("description", "").put("pileDriverId", p.getPartId());
	}

	@Test
	public void job36_showsCompletedPilesAndMailsTheDeviationReport() throws Exception {
		Project p = site("Apron");
		driven(p);
		openProject(p);
		Fragment done = menu(R.id.layout05, CompletedGraphicFragment.class);
		ViewGroup planeView = (ViewGroup) done.getView().findViewById(R.id.planeView);
		// The plane shows 23 for P1's deviation once it has loaded.
		until(() -> shows(planeView, "23"));
		// rightButton asks for confirmation; the positive button leads to an export row for the
		// project.
		done.getView().findViewById(R.id.rightButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(() -> row("export", "projectId", p.getId()) != null);
	}

	@Test
	public void job37_listsConstructionRecordsEditsARemarkAndShowsDeviations() throws Exception {
		Project p = site("Quay 9");
		driven(p);
		openProject(p).getView().findViewById(R.id.layout04).performClick();
		ConstructionRecordActivity records = open(ConstructionRecordActivity.class, started(main));
		ListView lv = (ListView) records.findViewById(R.id.listView);
		// Both the deviation and the time taken, written as 40分钟30秒, must be shown before the row
		// is edited.
		until(() -> shows(lv, "23mm") && shows(lv, "40分钟30秒"));
		// Inflates the row view for position 1 and clicks its layout directly, then enters the
		// remark in the input that opens.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.layout).performClick();
		input("rock at 11 m");
		until(() -> "rock at 11 m".equals(row("pile", "projectId", p.getId(), "no", "P1").getString("description")));
		// the deviation grid, as the collections open it
		com.garrivik.service.Controller.getController(main).goDeviationPositionActivity(main, p);
		DeviationPositionActivity deviations = open(DeviationPositionActivity.class, started(main));
		until(() -> shows(deviations.findViewById(R.id.gridView), "23mm"));
	}

	// a pile started but not finished yet (the server keeps its end time empty) is listed with the others
	@Test
	public void job37_aPileNotFinishedYetIsListed() throws Exception {
		Project p = project("Quay 10");
		// status 1 with an empty endTime, so the record list must handle a pile that has no end
		// time.
		insert("pile", "projectId", p.getId(), "no", "Q1", "x", "1", "y", "1", "z", "25", "status", 1, "len", "0", "deviation", 0,
				"startTime", "2024-03-06 09:00:00", "endTime", "", "description", "", "pileDriverId", "", "updateTime", 1);
		openProject(p).getView().findViewById(R.id.layout04).performClick();
		ConstructionRecordActivity records = open(ConstructionRecordActivity.class, started(main));
		until(() -> shows(records.findViewById(R.id.listView), "Q1"));
	}

	// the site plan opened on its own screen (as the equipment settings open it) finds the project's piles: no "no data"
	@Test
	public void job32_thePlanScreenFindsTheProjectsPiles() throws Exception {
		Project p = project("Dock");
		insert("pile", "projectId", p.getId(), "no", "D1", "x", "1000", "y", "2000", "z", "25", "status", 0, "updateTime", 1);
		// The controller opens the plan screen as its own activity for this project.
		com.garrivik.service.Controller.getController(main).goPlaneGraphicActivity(main, p);
		PlaneGraphicActivity plan = open(PlaneGraphicActivity.class, started(main));
		// Once loading is done, the no-data layout must be hidden because the project has pile D1.
		until(() -> plan.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		assertEquals(View.GONE, plan.findViewById(R.id.nodataLayout).getVisibility());
	}

	@Test
	public void job31_startsTheDeclinationCorrectionOverBluetooth() throws Exception {
		Project p = project("Lock");
		JSONObject ws = row("machine", "imei", IMEI);
		insert("projectWork", "projectId", p.getId(), "machineId", ws.getString("id"), "aliasName", "", "tiltSet", 0);
		openProject(p);
		ListView lv = (ListView) menu(R.id.layout10, ProjectWorkStationListFragment.class).getView().findViewById(R.id.listView);
		until(() -> shows(lv, IMEI));
		click(lv, 1);
		until(() -> top(main) instanceof WorkStationSettingFragment);
		Fragment correcting = menu(R.id.declinationLayout, DeclinationCorrectingFragment.class);
		// Bluetooth starts off, so pressing the correction button has to handle an adapter that is
		// disabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		correcting.getView().findViewById(R.id.correctionButton).performClick();
		// The link is made to the receiver's workstation at the given Bluetooth address, and the
		// returned gatt is used to read and answer writes.
		BluetoothGatt gatt = linkOverBluetooth(IMEI, "00:11:22:33:44:55");
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Runs two seconds of main-looper time, then the services, so the correction command gets
		// written.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		runServices();
		byte[] command = shadowOf(gatt).getLatestWrittenBytes();
		// Checks byte 11 of the last write sent to the gatt.
		assertEquals(0x15, command[11]);
		// The receiver's answer to that command is set on serial and passed in through the gatt
		// callback as a changed characteristic.
		serial.setValue(Receiver.answer(command));
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, serial);
		// The button text switching to finish_correction, with the work_station_correct_started
		// toast, shows that the correction started.
		until(() -> text(correcting.getView(), R.id.correctionButton).startsWith(string(R.string.finish_correction)));
		assertEquals(string(R.string.work_station_correct_started), toast());
	}
}
