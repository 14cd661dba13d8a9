/*
 * Robolectric tests of the rules behind the project screens. They cover the input checks on new
 * projects, known points and logins, which menu rows each member role sees, and what a member may
 * do to others. They also cover bad spreadsheet rows, long pile numbers, paged lists, the
 * known-point correction tolerance and who may finish a check. Before each test, a fresh backend,
 * a logged-in user and a MainActivity are put into the static fields backend, me and main shared
 * through ProjectsJobsTest, so show and visible need that setup to have run first. Tests seed rows
 * with insert or project, drive screens by clicks, then poll with until and judge by the latest
 * toast or the stored rows.
 */
package com.garrivik.fragment;

import static com.garrivik.fragment.ProjectsJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.AddPilePositionActivity;
import com.garrivik.yantuyun.activity.CheckRecordActivity;
import com.garrivik.yantuyun.activity.KnowPointSetActivity;
import com.garrivik.yantuyun.activity.PilePositionAuditActivity;
import com.garrivik.yantuyun.activity.ProjectMembersActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The rules, branches and failed replies the projects jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsRulesTest {

	/**
	 * Application context, used only to look up the strings and string arrays the assertions
	 * compare against.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test, so each one gets a new backend and a MainActivity logged in as
	 * 13900000021; the static fields it assigns are the ones show, visible and the
	 * ProjectsJobsTest helpers read.
	 */
	@Before
	public void logIn() throws Exception {
		backend = TestSupport.backend();
		me = TestSupport.user("13900000021", "secret");
		main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13900000021", "secret")).setup().get();
	}

	/**
	 * Replaces whatever is in the container with f, adds a back-stack entry, and waits until f is
	 * the top fragment with its view built. Later calls stack on top, which is why a test that
	 * shows a second instance must reach it through top(main) rather than an older view.
	 */
	static View show(android.support.v4.app.Fragment f) throws Exception {
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).addToBackStack(null).commit();
		until(() -> top(main) == f && f.getView() != null);
		return f.getView();
	}

	/**
	 * Casts without checking, so id must name an EditText inside v.
	 */
	static void type(View v, int id, String text) {
		((EditText) v.findViewById(id)).setText(text);
	}

	/**
	 * Each click is refused with the hint for the first missing field, in the order name, summary,
	 * mapping type. Since no mapping type is ever chosen, no project named Survey may be stored.
	 */
	@Test
	public void newProjectNeedsNameSummaryAndMappingType() throws Exception {
		View v = show(AddProjectFragment.newInstance(1));
		v.findViewById(R.id.save_button).performClick();
		assertEquals(app.getString(R.string.project_name_hint), toast());
		type(v, R.id.editText01, "Survey");
		v.findViewById(R.id.save_button).performClick();
		assertEquals(app.getString(R.string.project_summary_hint), toast());
		type(v, R.id.editText02, "north");
		v.findViewById(R.id.save_button).performClick();
		assertEquals(app.getString(R.string.mapping_type_hint), toast());
		assertNull(row("project", "name", "Survey"));
	}

	/**
	 * Opens the project screen for p and reads the fourteen menu rows layout01 to layout14, in
	 * that order, as 1 for VISIBLE and 0 for INVISIBLE or GONE, so a role's menu can be compared
	 * as one string.
	 */
	static int[] visible(Project p) throws Exception {
		View v = show(ProjectFragment.newInstance(p));
		int[] ids = { R.id.layout01, R.id.layout02, R.id.layout03, R.id.layout04, R.id.layout05, R.id.layout06, R.id.layout07,
				R.id.layout08, R.id.layout09, R.id.layout10, R.id.layout11, R.id.layout12, R.id.layout13, R.id.layout14 };
		int[] out = new int[14];
		for (int i = 0; i < 14; i++) out[i] = v.findViewById(ids[i]).getVisibility() == View.VISIBLE ? 1 : 0;
		return out;
	}

	/**
	 * Read from the flags: role 0 shows rows one to ten, and role 3 shows the same without row
	 * six. Role 8 shows rows one to five plus eleven and fourteen. With part set, role 1 shows one
	 * to five and eleven to fourteen, and role 2 the same without eleven. The same Project is
	 * changed and shown again each time, and part stays true for the role 2 check.
	 */
	@Test
	public void projectMenuFollowsTheRole() throws Exception {
		Project p = new Project();
		p.setId("1");
		p.setName("Menu");
		p.setRole(0);
		assertEquals("[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0]", java.util.Arrays.toString(visible(p)));
		p.setRole(3);
		assertEquals("[1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 0, 0, 0, 0]", java.util.Arrays.toString(visible(p)));
		p.setRole(8);
		assertEquals("[1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 1]", java.util.Arrays.toString(visible(p)));
		p.setRole(1);
		p.setPart(true);
		assertEquals("[1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1]", java.util.Arrays.toString(visible(p)));
		p.setRole(2);
		assertEquals("[1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 1, 1, 1]", java.util.Arrays.toString(visible(p)));
	}

	/**
	 * The viewer is a role 4 member of a project owned by another user, next to a role 2 member.
	 * Deleting the row at position 3 is refused with the tip, and the role dialog offers exactly
	 * one entry, the fourth string of project_member_0. The other member still has role 2 in the
	 * store afterwards.
	 */
	@Test
	public void aMemberMayNotRemoveAnotherRoleAndAddsOnlyItsOwn() throws Exception {
		JSONObject owner = TestSupport.user("13900000029", "secret");
		JSONObject other = TestSupport.user("13900000028", "secret");
		JSONObject p = insert("project", "name", "Shared", "description", "", "typeId", 0, "userId", owner.getString("id"));
		insert("member", "projectId", p.getString("id"), "targetId", me.getString("id"), "role", 4, "userId", owner.getString("id"));
		insert("member", "projectId", p.getString("id"), "targetId", other.getString("id"), "role", 2, "userId", owner.getString("id"));
		Project project = new Project();
		project.setId(p.getString("id"));
		project.setRole(4);
		ProjectMembersActivity members = open(ProjectMembersActivity.class,
				new Intent(app, ProjectMembersActivity.class).putExtra("project", project));
		ListView lv = (ListView) members.findViewById(R.id.listView);
		// Waiting for the second member's phone number means the member list has loaded before the
		// long click.
		until(() -> shows(lv, "13900000028"));
		longClick(lv, 3);
		dialogItem(0);
		assertEquals(app.getString(R.string.delete_meberes_tip), toast());
		members.findViewById(R.id.more_button).performClick();
		ListView roles = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		assertEquals(1, roles.getAdapter().getCount());
		assertEquals(app.getResources().getStringArray(R.array.project_member_0)[3], shownText(roles.getAdapter().getView(0, null, roles)));
		assertEquals(2, row("member", "targetId", other.getString("id")).getInt("role"));
	}

	/**
	 * Depth-first search for text. A TextView, which includes buttons and edit fields, gives its
	 * own text. A ViewGroup gives the first non-empty text among its children in child order. Any
	 * other view, or a tree with no text at all, gives the empty string.
	 */
	static String shownText(View v) {
		if (v instanceof android.widget.TextView) return ((android.widget.TextView) v).getText().toString();
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				String t = shownText(((android.view.ViewGroup) v).getChildAt(i));
				if (t.length() > 0) return t;
			}
		return "";
	}

	/**
	 * Input is checked before any request: with h set to a word, the save is refused with
	 * point_null. With all six values numeric, the request goes out for project 4040, which no
	 * seeded row has, so the test waits for the server's refusal and checks that no point row
	 * exists for it.
	 */
	@Test
	public void knownPointNeedsNumbersAndAnExistingProject() throws Exception {
		KnowPointSetActivity point = open(KnowPointSetActivity.class, new Intent(app, KnowPointSetActivity.class)
				.putExtra("point", new com.garrivik.bean.KnownPoint()).putExtra("projectId", "4040").putExtra("point_no", "1"));
		int[] ids = { R.id.x, R.id.y, R.id.z, R.id.b, R.id.l, R.id.h };
		// Every field first gets 1.5, so that only h, overwritten next, can be the invalid one.
		for (int id : ids) ((EditText) point.findViewById(id)).setText("1.5");
		((EditText) point.findViewById(R.id.h)).setText("high");
		point.findViewById(R.id.saveButton).performClick();
		assertEquals(app.getString(R.string.point_null), toast());
		((EditText) point.findViewById(R.id.h)).setText("8");
		point.findViewById(R.id.saveButton).performClick();
		until(() -> "项目不存在".equals(toast()));
		assertNull(row("point", "projectId", "4040"));
	}

	/**
	 * The sheet has a header row and two piles: P1 is well formed, but P2 has the word north as
	 * its x. The import must name P2 with the format error and store nothing, so no check row
	 * exists for the project, not even one holding P1.
	 */
	@Test
	public void aBadCoordinateStopsTheWholeExcelImport() throws Exception {
		JSONObject p = project("Mole", 0);
		Project project = new Project();
		project.setId(p.getString("id"));
		File file = xls("bad.xls", new String[] { "#", "no", "x", "y", "z" }, new String[] { "1", "P1", "1", "2", "3" },
				new String[] { "2", "P2", "north", "2", "3" });
		AddPilePositionActivity add = open(AddPilePositionActivity.class,
				new Intent(app, AddPilePositionActivity.class).putExtra("project", project));
		add.findViewById(R.id.more_button).performClick();
		// The second popup entry starts the file picker; its result is answered with the path of
		// the sheet written above.
		popupItem(1);
		shadowOf(add).receiveResult(started(add), android.app.Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
		until(() -> ("P2" + app.getString(R.string.pile_position_format_error)).equals(toast()));
		assertNull(row("check", "projectId", p.getString("id")));
	}

	// piles numbered by date, longer than an int holds: the pile list opens and lists them
	@Test
	public void pileNumbersLongerThanAnIntAreListed() throws Exception {
		JSONObject p = project("Dated", 0);
		// Both numbers exceed Integer.MAX_VALUE, 2147483647; 20240101002 is more than nine times
		// that, so reading either as an int cannot work. They are inserted out of order, and the
		// list only has to show one of them.
		for (String no : new String[] { "20240101002", "20240101001" })
			insert("pile", "projectId", p.getString("id"), "no", no, "x", "1", "y", "2", "z", "3", "status", 0, "updateTime", 1);
		Project project = new Project();
		project.setId(p.getString("id"));
		AddPilePositionActivity add = open(AddPilePositionActivity.class,
				new Intent(app, AddPilePositionActivity.class).putExtra("project", project));
		until(() -> shows(add.findViewById(R.id.listView), "20240101002"));
	}

	/**
	 * Three attempts. An empty form is refused locally with account_null. A wrong password reaches
	 * the server, and its refusal leaves the login fragment on top. A third attempt goes through a
	 * local socket acting as the HTTP proxy, so the raw request line can be read.
	 */
	@Test
	public void wrongPbimPasswordIsRefused() throws Exception {
		insert("pbimUser", "account", "bim2", "password", "pw", "nickname", "Bim");
		View v = show(com.garrivik.pbim.PBIMLoginFragment.newInstance("1"));
		v.findViewById(R.id.login_button).performClick();
		assertEquals(app.getString(R.string.account_null), toast());
		type(v, R.id.account, "bim2");
		type(v, R.id.password, "nope");
		v.findViewById(R.id.login_button).performClick();
		until(() -> "账号或密码错误".equals(toast()));
		assertEquals(com.garrivik.pbim.PBIMLoginFragment.class, top(main).getClass());
		// the password goes in the posted form, not in the address
		String port = System.getProperty("http.proxyPort");
		try (java.net.ServerSocket proxy = new java.net.ServerSocket(0)) {
			// accept gives up after 30 seconds with an exception, so a request that never arrives
			// fails the test instead of hanging it.
			proxy.setSoTimeout(30000);
			System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
			v.findViewById(R.id.login_button).performClick();
			String line = "";
			while (!line.contains("/pbim/login")) // other screens' requests (pictures) may come first
				try (java.net.Socket s = proxy.accept()) {
					// Each connection is closed after its first line is read. readLine returns
					// null on an empty connection, and String.valueOf turns that into the text
					// null, so the loop goes on to the next connection.
					line = String.valueOf(new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine());
				}
			// An HTTP request line is method, path and version, so it carries any query string. It
			// must start with POST and not contain nope, and the assertion message is the line
			// itself.
			assertTrue(line, line.startsWith("POST ") && !line.contains("nope"));
			// The proxy closed the connection without answering, so the login ends with the
			// connection error toast.
			until(() -> app.getString(R.string.cannot_connection_server).equals(toast()));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	/**
	 * Two known points, K1 at x 3000 and K2 at x 3110.9, are compared with measured test points.
	 * With only one measured point the switch is refused with pls_meaesure_more. With two points,
	 * each 0.05 off (3000.05 and 3110.95), it is refused with x_error.
	 */
	@Test
	public void correctionNeedsTwoTestedPointsWithinTolerance() throws Exception {
		JSONObject p = project("Slip", 0);
		String pid = p.getString("id");
		insert("point", "projectId", pid, "point", 1, "name", "K1", "x", "3000", "y", "5000", "z", "10", "b", "30", "l", "120", "h", "10");
		insert("point", "projectId", pid, "point", 2, "name", "K2", "x", "3110.9", "y", "5000", "z", "10", "b", "30.001", "l", "120", "h", "10");
		insert("pointTest", "projectId", pid, "no", "1", "x0", "3000.05", "y0", "5000", "z0", "10");
		Project project = new Project();
		project.setId(pid);
		java.util.List<com.garrivik.bean.KnownPoint> known = new java.util.ArrayList<com.garrivik.bean.KnownPoint>();
		for (int i = 1; i <= 2; i++) {
			com.garrivik.bean.KnownPoint k = new com.garrivik.bean.KnownPoint();
			k.setNo(i);
			k.setX(i == 1 ? "3000" : "3110.9");
			k.setY("5000");
			k.setZ("10");
			known.add(k);
		}
		View v = show(GivenPointBackTestFragment.newInstance(known, null, project));
		// Waiting for the switch button to be visible keeps the click from landing on a hidden
		// button.
		until(() -> v.findViewById(R.id.switchButton).getVisibility() == View.VISIBLE);
		v.findViewById(R.id.switchButton).performClick();
		assertEquals(app.getString(R.string.pls_meaesure_more), toast());
		insert("pointTest", "projectId", pid, "no", "2", "x0", "3110.95", "y0", "5000", "z0", "10");
		// A fresh fragment is shown so that the second record is read; v belongs to the older
		// fragment, hence top(main) from here on.
		show(GivenPointBackTestFragment.newInstance(known, null, project));
		until(() -> top(main).getView().findViewById(R.id.switchButton).getVisibility() == View.VISIBLE);
		top(main).getView().findViewById(R.id.switchButton).performClick();
		assertEquals(app.getString(R.string.x_error), toast());
		// within tolerance: the saved offset, added to each measured point, gives the known point
		row("pointTest", "projectId", pid, "no", "1").put("x0", "3000.02");
		row("pointTest", "projectId", pid, "no", "2").put("x0", "3110.92");
		show(GivenPointBackTestFragment.newInstance(known, null, project));
		until(() -> top(main).getView().findViewById(R.id.switchButton).getVisibility() == View.VISIBLE);
		top(main).getView().findViewById(R.id.switchButton).performClick();
		until(() -> Math.abs(row("project", "id", pid).optDouble("offsetX0", 0) + 0.02) < 1e-6);
	}

	@Test
	public void theLastCheckRecordOnScreenOpensItsReview() throws Exception {
		JSONObject p = project("Wharf", 0);
		// Ten check records by this user, created a minute apart from 08:00 to 08:09.
		for (int i = 0; i < 10; i++)
			insert("check", "userId", me.getString("id"), "projectId", p.getString("id"), "status", 0, "srcProjectId", "",
					"checkUserId", "", "createTime", "2024-05-01 08:0" + i + ":00");
		Project project = new Project();
		project.setId(p.getString("id"));
		CheckRecordActivity records = TestSupport.loaded(Robolectric.buildActivity(CheckRecordActivity.class,
				new Intent(app, CheckRecordActivity.class).putExtra("project", project)), 10);
		ListView lv = (ListView) records.findViewById(R.id.listView);
		until(() -> lv.getChildCount() > 0);
		// Whatever position is last on screen gets the click. The bound allows at most one
		// position past the ten records, and the click there must still start the audit screen.
		int last = lv.getLastVisiblePosition();
		assertTrue(last <= 10);
		lv.performItemClick(null, last, last);
		assertEquals(PilePositionAuditActivity.class.getName(), shadowOf(records).getNextStartedActivity().getComponent().getClassName());
	}

	/** Scrolls the list to its footer and ends the scroll, as a finger lifted there does. */
	static void scrollToEnd(ListView lv) throws Exception {
		lv.setSelection(lv.getCount() - 1);
		until(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// setSelection reports no change of scroll state, so the list's own listener is fetched
		// from AbsListView's private field and told the scroll is idle. The screen must have set a
		// scroll listener, or l is null.
		android.widget.AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	// The user deletes a pile driver of the first page, then scrolls on: the next page brings the one after it
	@Test
	public void theDriverAfterADeleteIsLoadedWithTheNextPage() throws Exception {
		JSONObject p = project("Quay", 0);
		// Eleven drivers, Rig A to Rig K, since 'A' + 10 is 'K'.
		for (int i = 0; i <= 10; i++) insert("pileDriver", "projectId", p.getString("id"), "name", "Rig " + (char) ('A' + i));
		Project project = new Project();
		project.setId(p.getString("id"));
		View v = show(ProjectPileDriverListFragment.newInstance(project));
		ListView lv = (ListView) v.findViewById(R.id.listView);
		// The adapter count holds more than the drivers: it is 12 once the first page is in, and
		// the delete brings it to 11.
		until(() -> lv.getAdapter().getCount() == 12);
		longClick(lv, 1);
		dialogItem(0);
		// The wait needs both outcomes: the entry is gone from the list and Rig A is gone from the
		// store.
		until(() -> lv.getAdapter().getCount() == 11 && row("pileDriver", "projectId", p.getString("id"), "name", "Rig A") == null);
		scrollToEnd(lv);
		until(() -> lv.getAdapter().getCount() == 12);
		// Index 10 must hold Rig K, the eleventh driver. So the next page, asked for after the
		// delete moved every later driver up by one, neither skipped it nor repeated one already
		// shown, since the count is exactly 12 again.
		assertEquals("Rig K", ((com.garrivik.bean.PileDriver) lv.getAdapter().getItem(10)).getName());
	}

	/**
	 * The check belongs to this user, has status 2 and another user as checker, and holds one
	 * temporary position, B1. As applicant, the user gets no accept button. Finishing moves the
	 * check to status 3 and turns B1 into a pile of the project, keeping its y of 20.
	 */
	@Test
	public void onlyTheApplicantFinishesAnAcceptedCheck() throws Exception {
		JSONObject p = project("Berth", 0);
		JSONObject check = insert("check", "userId", me.getString("id"), "projectId", p.getString("id"), "status", 2,
				"srcProjectId", "", "checkUserId", "9", "createTime", "2024-05-01 08:00:00");
		insert("tempPos", "checkRecordId", check.getString("id"), "no", "B1", "x", "10", "y", "20", "z", "1", "type", 0);
		PilePositionAuditActivity audit = open(PilePositionAuditActivity.class,
				new Intent(app, PilePositionAuditActivity.class).putExtra("id", check.getString("id")));
		until(() -> audit.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, audit.findViewById(R.id.acceptButton).getVisibility());
		audit.findViewById(R.id.finishButton).performClick();
		until(() -> row("check", "id", check.getString("id")).getInt("status") == 3);
		assertEquals("20", row("pile", "projectId", p.getString("id"), "no", "B1").getString("y"));
	}
}
