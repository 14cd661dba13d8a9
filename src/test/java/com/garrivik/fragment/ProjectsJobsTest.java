/*
 * Drives the app's project screens under Robolectric end to end: each test seeds rows straight
 * into the backend's store, logs in, walks the UI by clicking views, dialogs, popups and list
 * rows, then asserts on the rows the app wrote back and on what the screens show. The static
 * helpers carry the shared state (backend, logged-in user row, main activity) that @Before resets,
 * and every UI step is followed by a polling wait because loads and saves finish asynchronously.
 * Activities the app starts are not launched by the app itself; a test pulls the recorded intent,
 * builds the activity from it, and hands its result back by hand, so these steps must run in that
 * order.
 */
package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Contact;
import com.garrivik.calendar.CalendarActivity;
import com.garrivik.filemanager.FileManager;
import com.garrivik.pbim.BIMProjectListFragment;
import com.garrivik.pbim.PBIMLoginFragment;
import com.garrivik.pbim.PBIMProject;
import com.garrivik.service.WorkStationService;
import com.garrivik.yantuyun.activity.AddPilePositionActivity;
import com.garrivik.yantuyun.activity.AddressDataActivity;
import com.garrivik.yantuyun.activity.AdddressDateActivity;
import com.garrivik.yantuyun.activity.CheckRecordActivity;
import com.garrivik.yantuyun.activity.KnowPointSetActivity;
import com.garrivik.yantuyun.activity.MeasurePointXYZActivity;
import com.garrivik.yantuyun.activity.SelectProjectWorkStationActivity;
import com.garrivik.yantuyun.activity.ContactSelectActivity;
import com.garrivik.yantuyun.activity.PilePositionAuditActivity;
import com.garrivik.yantuyun.activity.ProjectMembersActivity;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Callable;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** One test per projects job (13-23), from the project list the main screen shows, through the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobsTest {

	/**
	 * Static so the static helpers, which other test classes also call, can reach them; logIn
	 * replaces all three before every test.
	 */
	static BackendServer backend;
	/**
	 * Row of the logged-in user; its "id" is the owner or member key that seeded rows and
	 * assertions use.
	 */
	static JSONObject me;
	static MainActivity main;

	/**
	 * Runs before each test, so every test starts with a fresh backend, the same user, and a main
	 * activity already past setup.
	 */
	@Before
	public void logIn() throws Exception {
		backend = TestSupport.backend();
		// The user is created before the activity is built so the login carried in the start
		// intent can match an existing account.
		me = TestSupport.user("13900000001", "secret");
		main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13900000001", "secret")).setup().get();
	}

	// ---- helpers shared with ProjectsRulesTest ----

	static JSONObject insert(String table, Object... kv) throws Exception {
		// Arguments are read as key, value pairs: even indexes are column names and odd indexes
		// their values, so an odd count throws at kv[i + 1].
		JSONObject row = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
		// Holds the store's monitor while inserting so the write does not interleave with other
		// code that locks the same store.
		synchronized (backend.store()) {
			return backend.store().insert(table, row);
		}
	}

	static JSONObject row(String table, Object... kv) {
		// Looks up one row matching the key, value pairs under the same lock; the tests treat a
		// null answer as "not there yet" or "deleted".
		synchronized (backend.store()) {
			return backend.store().one(table, kv);
		}
	}

	static JSONObject project(String name, int type) throws Exception {
		// A project owned by the logged-in user with precision 0.05 and tilt 0; job21 asserts
		// these two columns change from these starting values.
		return insert("project", "name", name, "description", name + " desc", "typeId", type, "subType", 0,
				"userId", me.getString("id"), "precisionctl", 0.05, "tiltSet", 0);
	}

	static void until(Callable<Boolean> c) throws Exception {
		// Every wait in the tests goes through here, so the polling rules of TestSupport.waitFor
		// apply to all of them.
		TestSupport.waitFor(c);
	}

	static boolean shows(View view, String text) {
		// A hidden or null view never counts, and because the check stops there, text inside a
		// hidden parent is not found even if the child itself is visible.
		if (view == null || view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
		// Searches depth first through all descendants and returns on the first TextView whose
		// text contains the string, so partial matches count.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	static Fragment top(FragmentActivity a) throws Exception {
		// Passes through the wait once with a condition that is already true before reading the
		// container, so work that wait runs between checks happens first.
		until(() -> true);
		// The fragment shown in R.id.container is what the tests treat as the current screen.
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The piling project list of the main screen's side menu. */
	static ProjectListFragment pilingList() throws Exception {
		main.findViewById(R.id.menu_piling_projects).performClick();
		// Waits for both the list fragment and its view, since findViewById on a fragment whose
		// view is not yet created would fail.
		until(() -> top(main) instanceof ProjectListFragment && top(main).getView() != null);
		return (ProjectListFragment) top(main);
	}

	static void click(ListView list, int position) {
		// Passes the position as both position and id, with no row view.
		list.performItemClick(null, position, position);
	}

	static void longClick(ListView list, int position) {
		// Calls the long-click listener directly, which requires one to be set on the list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Picks row `which` of the latest ListDialog. */
	static void dialogItem(int which) {
		// Assumes the latest dialog is a list dialog holding R.id.listView; the index counts rows
		// from zero.
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = (ListView) d.findViewById(R.id.listView);
		l.performItemClick(null, which, which);
	}

	static String toast() {
		// Text of the most recent toast, or null if none has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started(Activity a) throws Exception {
		// Waits until some activity start is recorded, then consumes it, so each call takes the
		// next intent in order.
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The next activity of that class the activity starts (others it starts meanwhile are skipped). */
	static Intent started(Activity a, Class<?> cls) throws Exception {
		// One-slot array so the lambda can store the match, since a lambda can only capture
		// effectively final locals.
		Intent[] found = new Intent[1];
		until(() -> {
			// Each poll consumes started intents until one's component class equals cls; intents
			// of other classes are taken off the queue and lost.
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null;)
				if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs the service the app started last, as the system would. */
	static void runService(Class<? extends android.app.Service> cls) {
		Intent i;
		do {
			// Pulls started services from the application's queue, dropping those of other classes
			// until one for cls appears.
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!cls.getName().equals(i.getComponent().getClassName()));
		// Builds the service from the app's own intent, then runs onCreate and one onStartCommand
		// with start id 1.
		Robolectric.buildService(cls, i).create().startCommand(0, 1);
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		// setup drives the activity through create, start, resume and visible before returning it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// ---- jobs ----

	/** Opens the project (row of the piling list) and returns its menu. */
	static ProjectFragment openProject(String name) throws Exception {
		// Two header rows precede the projects and one row follows them, so the loop checks
		// adapter items 2 through count - 2; for example with 3 projects the count is 6 and i runs
		// 0 to 2, reading items 2, 3 and 4.
		ProjectListFragment list = pilingList();
		ListView lv = (ListView) list.getView().findViewById(R.id.listView);
		until(() -> shows(lv, name));
		for (int i = 0; i < lv.getAdapter().getCount() - 3; i++)
			if (name.equals(((Project) lv.getAdapter().getItem(i + 2)).getName())) click(lv, i + 2);
		until(() -> top(main) instanceof ProjectFragment && top(main).getView() != null);
		return (ProjectFragment) top(main);
	}

	static Fragment menu(int id, Class<?> screen) throws Exception {
		// Clicks a view of the current top fragment's layout, so the caller must already be on the
		// screen owning that id.
		top(main).getView().findViewById(id).performClick();
		// Returns only once the expected screen class is on top with its view made, so the caller
		// can read its views at once.
		until(() -> screen.isInstance(top(main)) && top(main).getView() != null);
		return top(main);
	}

	/** Opens the item of the latest popup menu. */
	static void popupItem(int i) {
		// Takes the latest popup window's content as a container whose children are the menu
		// entries, indexed from zero.
		ViewGroup track = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		track.getChildAt(i).performClick();
	}

	/** Hands the started activity's result back to the activity that started it. */
	static void result(Activity from, Intent request, Activity finished) throws Exception {
		// Waits for the started activity to finish so its result code and intent are final, then
		// delivers them to onActivityResult of the caller.
		until(() -> finished.isFinishing());
		shadowOf(from).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static void input(String text) {
		// Expects the latest dialog to be a text input dialog with content_editText; setting the
		// text and then clicking the positive button submits it.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.content_editText)).setText(text);
		d.findViewById(R.id.positive_button).performClick();
	}

	static File xls(String name, String[]... rows) throws Exception {
		// Writes under the emulated external storage directory, where the app's file picker and
		// importers look.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("s", 0);
		// Row r and column c of the array become cell (c, r), all as text labels, so the first
		// array is the header row.
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++) sheet.addCell(new Label(c, r, rows[r][c]));
		// write must come before close or the workbook is never flushed to the file.
		book.write();
		book.close();
		return file;
	}

	/**
	 * Saves a new project through the add form and checks the stored owner, type and subtype, then
	 * that the form returns to the same list instance showing it.
	 */
	@Test
	public void job14_createsAProject() throws Exception {
		// A seeded project of type 1 makes the mapping list have content to wait on before the
		// form opens.
		project("Grading", 1);
		main.findViewById(R.id.menu_mapping_projects).performClick();
		until(() -> top(main) instanceof ProjectListFragment && shows(top(main).getView(), "Grading"));
		Fragment list = top(main);
		// the form opens over the project list (its opener is not in the code)
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, AddProjectFragment.newInstance(1))
				.addToBackStack(null).commit();
		until(() -> top(main) instanceof AddProjectFragment && top(main).getView() != null);
		View v = top(main).getView();
		((EditText) v.findViewById(R.id.editText01)).setText("Levelling");
		((EditText) v.findViewById(R.id.editText02)).setText("site north");
		v.findViewById(R.id.typeEditText).performClick();
		// Third type entry; the assert below expects it to be stored as the CutFill subtype
		// ordinal.
		dialogItem(2);
		v.findViewById(R.id.save_button).performClick();
		until(() -> row("project", "name", "Levelling") != null);
		JSONObject p = row("project", "name", "Levelling");
		assertEquals(me.getString("id"), p.getString("userId"));
		// typeId comes from the form's newInstance(1) argument, not from the picked entry.
		assertEquals("1", p.getString("typeId"));
		assertEquals(Project.MappingType.CutFill.ordinal(), p.getInt("subType"));
		until(() -> top(main) == list && shows(list.getView(), "Levelling"));
	}

	/**
	 * Three piles, two with status 2 and an end time today and 12.5 each; the info screen must
	 * show 3 piles, 2 counted and 25.0 = 2 × 12.5, and the calendar must show the same pair on
	 * today's cell.
	 */
	@Test
	public void job15_projectInfoPileCountsAndDailyCalendar() throws Exception {
		JSONObject p = project("Quay", 0);
		JSONObject d = insert("pileDriver", "projectId", p.getString("id"), "name", "Rig A");
		// Formatted with today's date so the end times fall in the month the calendar opens on.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		for (int i = 1; i <= 3; i++)
			insert("pile", "projectId", p.getString("id"), "no", "" + i, "status", i < 3 ? 2 : 0, "len", 12.5,
					"endTime", i < 3 ? today + " 10:0" + i + ":00" : "", "pileDriverId", d.getString("id"));
		openProject("Quay");
		Fragment info = menu(R.id.layout08, ProjectInfoPileFragment.class);
		until(() -> shows(info.getView().findViewById(R.id.contentLayout), "Rig A"));
		assertEquals("3", ((TextView) info.getView().findViewById(R.id.textView03)).getText().toString());
		assertEquals("2", ((TextView) info.getView().findViewById(R.id.textView05)).getText().toString());
		assertEquals("25.0", ((TextView) info.getView().findViewById(R.id.textView06)).getText().toString());
		info.getView().findViewById(R.id.layout03).performClick();
		CalendarActivity calendar = open(CalendarActivity.class, started(main));
		GridView grid = (GridView) calendar.findViewById(R.id.gridView);
		// Characters from index 8 of yyyy-MM-dd are the day; parseInt drops a leading zero, so
		// "07" becomes "7", which is how the grid labels the cell, followed by the count and
		// length.
		String day = Integer.parseInt(today.substring(8)) + "\n2根 25.0米";
		until(() -> {
			for (int i = 0; i < grid.getAdapter().getCount(); i++) if (day.equals(grid.getAdapter().getItem(i))) return true;
			return false;
		});
	}

	/**
	 * Adds a friend as a project member through the contact picker and checks the stored role 3
	 * and the refreshed list.
	 */
	@Test
	public void job16_addsAMemberThroughThePicker() throws Exception {
		JSONObject p = project("Dock", 0);
		JSONObject friend = TestSupport.user("13900000002", "secret");
		// The picker lists friends of the user, so the friend row must exist before it opens.
		insert("friend", "userId", me.getString("id"), "contactId", friend.getString("id"));
		openProject("Dock").getView().findViewById(R.id.layout07).performClick();
		ProjectMembersActivity members = open(ProjectMembersActivity.class, started(main));
		ListView lv = (ListView) members.findViewById(R.id.listView);
		// The owner's number in the list means the first load has finished before the more menu is
		// used.
		until(() -> shows(lv, "13900000001"));
		members.findViewById(R.id.more_button).performClick();
		dialogItem(2);
		Intent pick = started(members);
		ContactSelectActivity picker = open(ContactSelectActivity.class, pick);
		ListView contacts = (ListView) picker.findViewById(R.id.listView);
		until(() -> shows(contacts, "13900000002"));
		// Row 1 follows the picker's first row, which is not a contact here.
		click(contacts, 1);
		picker.findViewById(R.id.count_button).performClick();
		result(members, pick, picker);
		until(() -> row("member", "projectId", p.getString("id"), "targetId", friend.getString("id")) != null);
		assertEquals(3, row("member", "targetId", friend.getString("id")).getInt("role"));
		until(() -> shows(lv, "13900000002"));
	}

	/**
	 * Operators of a pile driver are role-8 members whose extra column holds the driver's id; the
	 * test checks one is listed, one with another extra is not, and that a new one is saved with
	 * both values.
	 */
	@Test
	public void job16_pileMachineOperatorsOfAPileDriver() throws Exception {
		JSONObject p = project("Slipway", 0);
		JSONObject d = insert("pileDriver", "projectId", p.getString("id"), "name", "Rig B");
		JSONObject op = TestSupport.user("13900000004", "secret"), other = TestSupport.user("13900000005", "secret");
		JSONObject added = TestSupport.user("13900000006", "secret");
		insert("member", "projectId", p.getString("id"), "targetId", op.getString("id"), "role", 8, "extra", d.getString("id"), "userId", me.getString("id"));
		// Same role but a different extra, so the assertTrue below proves the list filters by
		// driver id.
		insert("member", "projectId", p.getString("id"), "targetId", other.getString("id"), "role", 8, "extra", "77", "userId", me.getString("id"));
		openProject("Slipway");
		Fragment drivers = menu(R.id.layout09, ProjectPileDriverListFragment.class);
		ListView lv = (ListView) drivers.getView().findViewById(R.id.listView);
		until(() -> shows(lv, "Rig B"));
		click(lv, 1);
		// Clicking the driver opens another ProjectFragment, so the wait also requires a new
		// instance and not the list.
		until(() -> top(main) instanceof ProjectFragment && top(main) != drivers && top(main).getView() != null);
		Fragment operators = menu(R.id.layout13, PileMachineOperatorFragment.class);
		ListView ops = (ListView) operators.getView().findViewById(R.id.listView);
		until(() -> shows(ops, "13900000004"));
		assertTrue(!shows(ops, "13900000005"));
		operators.getView().findViewById(R.id.more_button).performClick();
		Intent pick = started(main, ContactSelectActivity.class);
		Contact c = new Contact();
		c.setId(added.getString("id"));
		ArrayList<Contact> selects = new ArrayList<Contact>();
		selects.add(c);
		// The picker is never built; its reply is faked with a "selects" list holding only an id,
		// which is all the save is shown to need.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selects", selects));
		until(() -> row("member", "targetId", added.getString("id")) != null);
		assertEquals(8, row("member", "targetId", added.getString("id")).getInt("role"));
		assertEquals(d.getString("id"), row("member", "targetId", added.getString("id")).getString("extra"));
		until(() -> shows(ops, "13900000006"));
	}

	/**
	 * Imports a three-column file of pile coordinates and checks a check row for the project and
	 * its temp positions, keyed by that check's id.
	 */
	@Test
	public void job17_importsPilePositionsFromAnExcelFileForChecking() throws Exception {
		JSONObject p = project("Wharf", 0);
		// The first row is a header; values are text cells, and "200.25" is later read back
		// unchanged as y of P1.
		xls("piles.xls", new String[] { "#", "no", "x", "y", "z" }, new String[] { "1", "P1", "100.5", "200.25", "3" },
				new String[] { "2", "P2", "101.5", "201.25", "3.5" });
		openProject("Wharf");
		menu(R.id.layout06, ProjectSettingFragment.class).getView().findViewById(R.id.layout01).performClick();
		AddPilePositionActivity add = open(AddPilePositionActivity.class, started(main));
		// the project has no piles yet: the list's first load has answered once it says so
		until(() -> shows(add.findViewById(R.id.layout01), add.getString(R.string.proj_no_data)));
		add.findViewById(R.id.more_button).performClick();
		popupItem(1);
		Intent pick = started(add);
		FileManager files = open(FileManager.class, pick);
		ListView lv = (ListView) files.findViewById(R.id.listView);
		// The file manager's adapter items are compared as file names; the matching row is clicked
		// to pick it.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) if ("piles.xls".equals(lv.getAdapter().getItem(i))) click(lv, i);
		result(add, pick, files);
		// The importer may start other activities first; only the audit screen's intent is taken,
		// and its "id" extra is the new check row id.
		Intent audit = started(add, PilePositionAuditActivity.class);
		String id = audit.getStringExtra("id");
		assertEquals(p.getString("id"), row("check", "id", id).getString("projectId"));
		assertEquals("200.25", row("tempPos", "checkRecordId", id, "no", "P1").getString("y"));
		assertNotNull(row("tempPos", "checkRecordId", id, "no", "P2"));
	}

	/**
	 * Lists own projects, opens joined projects from header row 1, leaves a joined project and
	 * deletes an own one, checking both the store and the lists.
	 */
	@Test
	public void job13_listsMyAndJoinedProjects_deleteAndLeave() throws Exception {
		JSONObject mine = project("Pier piles", 0);
		// newer projects of another type fill the first page the server gives
		for (int i = 0; i < 10; i++)
			project("Watch " + i, 2);
		// Owned by another user id, so it appears only through the member row below as a joined
		// project.
		JSONObject other = insert("project", "name", "Bridge", "description", "", "typeId", 0, "userId", "999");
		insert("member", "projectId", other.getString("id"), "targetId", me.getString("id"), "role", 2, "userId", "999");
		ProjectListFragment list = pilingList();
		ListView lv = (ListView) list.getView().findViewById(R.id.listView);
		until(() -> shows(lv, "Pier piles"));
		// header row 1 opens the projects I joined
		click(lv, 1);
		until(() -> top(main) instanceof MyJoinProjectFragment && shows(top(main).getView(), "Bridge"));
		ListView joined = (ListView) top(main).getView().findViewById(R.id.listView);
		// Row 1 is the first joined project after one leading row; item 0 of the dialog is the
		// leave action, since the member row disappears.
		longClick(joined, 1);
		dialogItem(0);
		until(() -> row("member", "projectId", other.getString("id")) == null);
		until(() -> !shows(joined, "Bridge"));
		// Back to the own-project list; position 2 is its first project after the two headers.
		main.getSupportFragmentManager().popBackStack();
		until(() -> top(main) instanceof ProjectListFragment);
		ListView own = (ListView) top(main).getView().findViewById(R.id.listView);
		longClick(own, 2);
		dialogItem(0);
		until(() -> row("project", "id", mine.getString("id")) == null);
		until(() -> !shows(own, "Pier piles"));
	}

	/**
	 * A pending check from another user is opened from the check records list, accepted, and then
	 * previewed.
	 */
	@Test
	public void job18_checkerAcceptsAPilePositionCheck() throws Exception {
		JSONObject p = project("Jetty", 0);
		JSONObject applicant = TestSupport.user("13900000003", "secret");
		JSONObject check = insert("check", "userId", applicant.getString("id"), "projectId", p.getString("id"), "status", 0,
				"srcProjectId", "", "checkUserId", "", "createTime", "2024-05-01 08:00:00");
		// Gives the check one temp position so the audit screen has content to show.
		insert("tempPos", "checkRecordId", check.getString("id"), "no", "T1", "x", "10", "y", "20", "z", "1", "type", 0);
		openProject("Jetty");
		menu(R.id.layout06, ProjectSettingFragment.class).getView().findViewById(R.id.layout01).performClick();
		AddPilePositionActivity add = open(AddPilePositionActivity.class, started(main));
		add.findViewById(R.id.more_button).performClick();
		// Fourth popup entry opens the check records screen.
		popupItem(3);
		// Built through TestSupport.loaded with argument 1 rather than open.
		CheckRecordActivity records = TestSupport.loaded(Robolectric.buildActivity(CheckRecordActivity.class, started(add)), 1);
		ListView lv = (ListView) records.findViewById(R.id.listView);
		until(() -> shows(lv, "Jetty"));
		click(lv, 1);
		PilePositionAuditActivity audit = open(PilePositionAuditActivity.class, started(records));
		until(() -> audit.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		// The applicant shown is the phone number of the user who filed the check.
		assertEquals("13900000003", ((TextView) audit.findViewById(R.id.applicantTextView)).getText().toString());
		audit.findViewById(R.id.acceptButton).performClick();
		// accepted, the screen shows the new status: accept is gone
		until(() -> row("check", "id", check.getString("id")).getInt("status") == 2
				&& audit.findViewById(R.id.acceptButton).getVisibility() == View.GONE);
		// Preview opens as a fragment inside the audit activity, which top reads through its
		// container.
		audit.findViewById(R.id.previewLayout).performClick();
		until(() -> top(audit) instanceof PlaneGraphicPreviewFragment);
	}

	/**
	 * Logs into the PBIM account seeded in the store, picks a BIM project and confirms, then
	 * checks that its pile D1 lands as a temp position of a new check for this project.
	 */
	@Test
	public void job19_importsDesignPilesFromPbim() throws Exception {
		JSONObject p = project("Terminal", 0);
		insert("pbimUser", "account", "bim", "password", "pw", "nickname", "Bim");
		// The piles go in as a JSON array in one column of the pbim row.
		insert("pbim", "code", "PB-7", "name", "Terminal design",
				"piles", new JSONArray().put(new JSONObject().put("no", "D1").put("x", 1).put("y", 2).put("z", 3).put("type", 0)));
		openProject("Terminal");
		Fragment info = menu(R.id.layout08, ProjectInfoPileFragment.class);
		until(() -> info.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		info.getView().findViewById(R.id.rightButton).performClick();
		popupItem(0);
		until(() -> top(main) instanceof PBIMLoginFragment && top(main).getView() != null);
		View login = top(main).getView();
		((EditText) login.findViewById(R.id.account)).setText("bim");
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login_button).performClick();
		until(() -> top(main) instanceof BIMProjectListFragment && shows(top(main).getView(), "Terminal design"));
		ListView bims = (ListView) top(main).getView().findViewById(R.id.listView);
		// Skips the first and last adapter items, which are not projects, and clicks every row
		// whose name matches.
		for (int i = 1; i < bims.getAdapter().getCount() - 1; i++)
			if ("Terminal design".equals(((PBIMProject) bims.getAdapter().getItem(i)).getName())) click(bims, i);
		// Confirms the import through the positive button of the latest alert.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent audit = started(main, PilePositionAuditActivity.class);
		String id = audit.getStringExtra("id");
		assertEquals(p.getString("id"), row("check", "id", id).getString("projectId"));
		assertNotNull(row("tempPos", "checkRecordId", id, "no", "D1"));
	}

	/**
	 * Imports two boreholes from a file, checks the first layer's name is stored, then renames one
	 * and checks it keeps the project id.
	 */
	@Test
	public void job20_importsAndEditsBoreholes() throws Exception {
		JSONObject p = project("Basin", 0);
		File file = xls("holes.xls", new String[] { "#", "name", "x", "y", "z", "l1", "h1" },
				new String[] { "1", "ZK1", "10", "20", "5", "clay", "-3" }, new String[] { "2", "ZK2", "11", "21", "5", "sand", "-4" });
		openProject("Basin");
		menu(R.id.layout06, ProjectSettingFragment.class).getView().findViewById(R.id.layout03).performClick();
		AddressDataActivity holes = open(AddressDataActivity.class, started(main));
		// no boreholes yet: the list's first load has answered once it says so
		until(() -> shows(holes.findViewById(R.id.layout01), holes.getString(R.string.proj_no_data)));
		holes.findViewById(R.id.more_btn).performClick();
		popupItem(1);
		// The picker's reply is faked with a "path" extra pointing at the written file;
		// started(holes) consumes the picker intent.
		shadowOf(holes).receiveResult(started(holes), Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
		ListView lv = (ListView) holes.findViewById(R.id.listView);
		until(() -> shows(lv, "ZK2") && row("geo", "name", "ZK1") != null);
		// Column l1 of the file is stored as firstName.
		assertEquals("clay", row("geo", "name", "ZK1").getString("firstName"));
		click(lv, 1);
		AdddressDateActivity edit = open(AdddressDateActivity.class, started(holes));
		((EditText) edit.findViewById(R.id.et_drilling_name)).setText("ZK1a");
		edit.findViewById(R.id.save_button).performClick();
		until(() -> row("geo", "name", "ZK1a") != null);
		assertEquals(p.getString("id"), row("geo", "name", "ZK1a").getString("projectId"));
	}

	/**
	 * Sets precision through an input dialog and switches tilt on, checking the project row after
	 * each.
	 */
	@Test
	public void job21_setsPrecisionAndTilt() throws Exception {
		JSONObject p = project("Canal", 0);
		openProject("Canal");
		Fragment setting = menu(R.id.layout06, ProjectSettingFragment.class);
		setting.getView().findViewById(R.id.layout02).performClick();
		// Entering 20 must store 0.02 in precisionctl, so the value entered is 1000 times the
		// stored one.
		input("20");
		// Exact double comparison; it holds only if the stored value parses to the same double as
		// the literal 0.02.
		until(() -> row("project", "id", p.getString("id")).getDouble("precisionctl") == 0.02);
		// the tilt row is hidden, its click still opens the tilt setting
		Fragment tilt = menu(R.id.layout06, TiltSettingFragment.class);
		until(() -> tilt.getView().findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		((CompoundButton) tilt.getView().findViewById(R.id.pileDriverSwtich)).setChecked(true);
		// Turning the switch on must store tiltSet 2.
		until(() -> row("project", "id", p.getString("id")).getInt("tiltSet") == 2);
	}

	/**
	 * Enters six coordinates for a known point and checks the saved point row, expected with point
	 * 2.
	 */
	@Test
	public void job22_setsAKnownPoint() throws Exception {
		JSONObject p = project("Lock", 0);
		openProject("Lock");
		menu(R.id.layout06, ProjectSettingFragment.class);
		Fragment transform = menu(R.id.layout05, CoordinateRransformationFragment.class);
		until(() -> transform.getView().findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		transform.getView().findViewById(R.id.layout03).performClick();
		Intent set = started(main);
		KnowPointSetActivity point = open(KnowPointSetActivity.class, set);
		// x, y, z then b, l, h, matched by index with the ids array below.
		String[] values = { "3110.9", "5000", "10", "30.001", "120", "10" };
		int[] ids = { R.id.x, R.id.y, R.id.z, R.id.b, R.id.l, R.id.h };
		for (int i = 0; i < ids.length; i++) ((EditText) point.findViewById(ids[i])).setText(values[i]);
		point.findViewById(R.id.saveButton).performClick();
		// The result goes back to main, which hosts the transformation fragment that started the
		// activity.
		result(main, set, point);
		JSONObject saved = row("point", "projectId", p.getString("id"));
		assertEquals(2, saved.getInt("point"));
		assertEquals("30.001", saved.getString("b"));
		assertEquals("3110.9", saved.getString("x"));
	}

	/**
	 * Seeds three known points, a workstation bound to the project and its telemetry, then
	 * back-tests point K2 and checks the stored test result is within 0.05 of K2's x and y.
	 */
	@Test
	public void job23_backTestsAKnownPointWithAWorkstation() throws Exception {
		JSONObject p = project("Harbour", 0);
		String pid = p.getString("id");
		insert("point", "projectId", pid, "point", 1, "name", "K1", "x", "3000", "y", "5000", "z", "10", "b", "30", "l", "120", "h", "10");
		insert("point", "projectId", pid, "point", 2, "name", "K2", "x", "3110.9", "y", "5000", "z", "10", "b", "30.001", "l", "120", "h", "10");
		insert("point", "projectId", pid, "point", 3, "name", "K3", "x", "3000", "y", "5096.4", "z", "10", "b", "30", "l", "120.001", "h", "10");
		JSONObject m = insert("machine", "imei", "860000000000777", "name", "Rover", "typeId", "1", "belongId", me.getString("id"));
		insert("projectWork", "projectId", pid, "machineId", m.getString("id"), "tiltSet", 0);
		// Telemetry matches K2's b, l and h and carries the same IMEI as the machine, so a
		// measurement taken from it should reproduce K2's plane coordinates.
		insert("telemetry", "imei", "860000000000777", "b", "30.001", "l", "120", "h", "10", "angle", "0", "Position_Status", "4",
				"Course_Status", "3", "updateTime", "2024-05-01 08:00:00", "pitch", "0", "roll", "0", "heading", "0", "locationStatus", "4");
		openProject("Harbour");
		menu(R.id.layout06, ProjectSettingFragment.class);
		Fragment transform = menu(R.id.layout05, CoordinateRransformationFragment.class);
		until(() -> transform.getView().findViewById(R.id.layout).getVisibility() == View.VISIBLE);
		transform.getView().findViewById(R.id.layout01).performClick();
		Intent select = started(main);
		SelectProjectWorkStationActivity picker = open(SelectProjectWorkStationActivity.class, select);
		ListView stations = (ListView) picker.findViewById(R.id.listView);
		until(() -> shows(stations, "Rover"));
		// Selects the first workstation row after the leading row and confirms with count_button.
		click(stations, 1);
		picker.findViewById(R.id.count_button).performClick();
		result(main, select, picker);
		transform.getView().findViewById(R.id.given_sure).performClick();
		until(() -> top(main) instanceof GivenPointBackTestFragment
				&& top(main).getView().findViewById(R.id.given_point_listview).getVisibility() == View.VISIBLE);
		ListView points = (ListView) top(main).getView().findViewById(R.id.given_point_listview);
		// Builds the view of adapter row 1, K2, and clicks its back-test button; input "0" answers
		// the dialog that click opens.
		points.getAdapter().getView(1, null, points).findViewById(R.id.given_back).performClick();
		input("0");
		Intent measure = started(main);
		MeasurePointXYZActivity xyz = open(MeasurePointXYZActivity.class, measure);
		// The app's service is run by hand here, since Robolectric records but does not run
		// started services.
		runService(WorkStationService.class);
		// Waits until the measure screen's textView04 reads "1" after the service has run.
		until(() -> "1".equals(((TextView) xyz.findViewById(R.id.textView04)).getText().toString()));
		// Backdates the activity's startTime field by 121000 ms before finish is clicked, so the
		// elapsed time it computes exceeds two minutes.
		ReflectionHelpers.setField(xyz, "startTime", System.currentTimeMillis() - 121000);
		xyz.findViewById(R.id.finishButton).performClick();
		result(main, measure, xyz);
		until(() -> row("pointTest", "projectId", pid, "no", "2") != null);
		// x0 must be within 0.05 of K2's 3110.9 and y0 within 0.05 of 5000.
		assertEquals(3110.9, row("pointTest", "projectId", pid).getDouble("x0"), 0.05);
		assertEquals(5000, row("pointTest", "projectId", pid).getDouble("y0"), 0.05);
	}
}
