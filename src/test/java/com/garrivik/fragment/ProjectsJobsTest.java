package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** One test per projects job (13-23), from the project list the main screen shows, through the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class ProjectsJobsTest {

	static BackendServer backend;
	static JSONObject me;
	static MainActivity main;

	@Before
	public void logIn() throws Exception {
		backend = TestSupport.backend();
		me = TestSupport.user("13900000001", "secret");
		main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13900000001", "secret")).setup().get();
	}

	// ---- helpers shared with ProjectsRulesTest ----

	static JSONObject insert(String table, Object... kv) throws Exception {
		JSONObject row = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], kv[i + 1]);
		synchronized (backend.store()) {
			return backend.store().insert(table, row);
		}
	}

	static JSONObject row(String table, Object... kv) {
		synchronized (backend.store()) {
			return backend.store().one(table, kv);
		}
	}

	static JSONObject project(String name, int type) throws Exception {
		return insert("project", "name", name, "description", name + " desc", "typeId", type, "subType", 0,
				"userId", me.getString("id"), "precisionctl", 0.05, "tiltSet", 0);
	}

	static void until(Callable<Boolean> c) throws Exception {
		TestSupport.waitFor(c);
	}

	static boolean shows(View view, String text) {
		if (view == null || view.getVisibility() != View.VISIBLE) return false;
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		return false;
	}

	static Fragment top(FragmentActivity a) throws Exception {
		until(() -> true);
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** The piling project list of the main screen's side menu. */
	static ProjectListFragment pilingList() throws Exception {
		main.findViewById(R.id.menu_piling_projects).performClick();
		until(() -> top(main) instanceof ProjectListFragment && top(main).getView() != null);
		return (ProjectListFragment) top(main);
	}

	static void click(ListView list, int position) {
		list.performItemClick(null, position, position);
	}

	static void longClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	/** Picks row `which` of the latest ListDialog. */
	static void dialogItem(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		ListView l = (ListView) d.findViewById(R.id.listView);
		l.performItemClick(null, which, which);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static Intent started(Activity a) throws Exception {
		until(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	// ---- jobs ----

	@Test
	public void job13_listsMyAndJoinedProjects_deleteAndLeave() throws Exception {
		JSONObject mine = project("Pier piles", 0);
		JSONObject other = insert("project", "name", "Bridge", "description", "", "typeId", 0, "userId", "999");
		insert("member", "projectId", other.getString("id"), "targetId", me.getString("id"), "role", 2, "userId", "999");
		ProjectListFragment list = pilingList();
		ListView lv = (ListView) list.getView().findViewById(R.id.listView);
		until(() -> shows(lv, "Pier piles"));
		// header row 1 opens the projects I joined
		click(lv, 1);
		until(() -> top(main) instanceof MyJoinProjectFragment && shows(top(main).getView(), "Bridge"));
		ListView joined = (ListView) top(main).getView().findViewById(R.id.listView);
		longClick(joined, 1);
		dialogItem(0);
		until(() -> row("member", "projectId", other.getString("id")) == null);
		until(() -> !shows(joined, "Bridge"));
		main.getSupportFragmentManager().popBackStack();
		until(() -> top(main) instanceof ProjectListFragment);
		ListView own = (ListView) top(main).getView().findViewById(R.id.listView);
		longClick(own, 2);
		dialogItem(0);
		until(() -> row("project", "id", mine.getString("id")) == null);
		until(() -> !shows(own, "Pier piles"));
	}
}
