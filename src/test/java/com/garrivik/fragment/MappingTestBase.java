/*
 * Gives each mapping test a cleared controller, a new logged-in account and a started main screen,
 * then offers helpers that write rows to the backend store, find text in the view tree, open and
 * host screens in the main container, and answer dialogs, popups and activity results. The account
 * number comes from a counter shared by all instances, and the last four digits of that number
 * become the tag appended to project names, so each test finds only its own projects. Helpers that
 * click or answer end with until, which passes the condition to TestSupport.waitFor before
 * returning.
 */
package com.garrivik.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;

import backend.Store;

/**
 * What the mapping tests share: a logged-in user on the main screen, rows on the stand-in, opening
 * a project from the right menu's lists, and answering dialogs, popups and pickers.
 */
public abstract class MappingTestBase {
	/**
	 * Static so it keeps counting across test instances in one run; ++next gives 1, 2, 3 and so on
	 * to build a different account for each test.
	 */
	static int next = 0;
	Store db;
	MainActivity main;
	String uid;
	String tag;

	@Before
	public void setUp() throws Exception {
		// The static controller field is cleared by reflection so a controller built in an earlier
		// test is not reused by this one; the null target works because the field is static.
		java.lang.reflect.Field f = Controller.class.getDeclaredField("controller");
		f.setAccessible(true);
		f.set(null, null);
		db = TestSupport.backend().store();
		// For the third test, next is 3, so the account is 13770000003 and substring(7) makes the
		// tag 0003.
		String account = "1377000" + String.format("%04d", ++next);
		Intent intent = TestSupport.login(account, "secret");
		// setup() takes the activity through create, start and resume, so the main screen is live
		// before any test step.
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		uid = Config.getUserId(main);
		tag = account.substring(7);
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * kv alternates keys and values; an odd length throws ArrayIndexOutOfBoundsException when the
	 * last key is read. The row the store returns from insert is handed back.
	 */
	JSONObject row(String table, Object... kv) throws Exception {
		JSONObject r = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return db.insert(table, r);
	}

	JSONObject project(String name, int type, int subType) throws Exception {
		// The tag is appended to the name, and open later looks for exactly name plus tag.
		return row("project", "name", name + tag, "userId", uid, "typeId", type, "subType", subType, "description", "d" + name);
	}

	static void until(Callable<Boolean> condition) throws Exception {
		TestSupport.waitFor(condition);
	}

	/** The first visible view showing text (ending with it), or null. */
	static View find(View view, String text) {
		// A view that is not VISIBLE ends the search of its whole subtree, so text under a hidden
		// parent is never matched. The search goes depth first in child order, and because it uses
		// endsWith, "Rig 1" also matches "Big Rig 1" and an empty text matches any visible
		// TextView.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).endsWith(text)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	Fragment shown() {
		// Null while nothing has been placed in the container.
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	View container() {
		return main.findViewById(R.id.container);
	}

	void waitShows(final String text) throws Exception {
		// Polls the view tree again on each check, so text added after a load is found once it
		// appears.
		until(() -> find(container(), text) != null);
	}

	void click(int id) throws Exception {
		// Throws NullPointerException if no fragment is shown or the id is not in its view.
		shown().getView().findViewById(id).performClick();
		until(() -> true);
	}

	/** Opens a project from the right menu's project list the way a tap on its row does. */
	Fragment open(int menu, String name) throws Exception {
		// menu is the id of a right-menu entry, which is expected to open the project list in the
		// container.
		main.findViewById(menu).performClick();
		final String shownName = name + tag;
		waitShows(shownName);
		// The list fragment is kept so the wait below can tell when a different fragment has
		// replaced it.
		final Fragment list = shown();
		ListView listView = (ListView) list.getView().findViewById(R.id.listView);
		// Every row whose Project name equals the tagged name is clicked, not only the first, and
		// rows that are not Project items are skipped.
		for (int i = 0; i < listView.getCount(); i++) {
			Object item = listView.getItemAtPosition(i);
			if (item instanceof Project && ((Project) item).getName().equals(shownName)) {
				listView.performItemClick(null, i, i);
			}
		}
		// If no row matched, nothing replaces the list and this wait does not end on its own.
		until(() -> shown() != list);
		return shown();
	}

	/** Puts a screen nothing in the program opens into the main screen's container. */
	void host(Fragment fragment) throws Exception {
		// addToBackStack lets Back return to the screen that was shown before; the wait requires
		// the fragment to be resumed, not only attached.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
		until(() -> shown() != null && shown().isResumed());
	}

	static void pickDialogItem(int position) {
		// Expects the latest dialog to contain a list with id listView; otherwise the cast or
		// click fails.
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		list.performItemClick(null, position, position);
	}

	static void pickPopupItem(int position) {
		// Child position counts the direct children of the popup's content view, which must be a
		// ViewGroup.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) popup.getContentView()).getChildAt(position).performClick();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** An image as the gallery would return it. */
	Intent picked(String name) throws Exception {
		// A few bytes are written to a cache file so the screen has a real file to read.
		File file = new File(app().getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
		out.close();
		final String path = file.getPath();
		// The name's hash makes the uri, so different names normally give different uris and each
		// gets its own cursor and stream.
		Uri uri = Uri.parse("content://gallery.test/images/" + name.hashCode());
		// Any column name maps to index 0 and getString returns the path for every column, so a
		// query on this uri resolves to the cache file whatever column it asks for.
		shadowOf(main.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return path; }
			public void close() { }
			public void deactivate() { }
			public boolean isClosed() { return false; }
		});
		// Registers a stream for the same uri so openInputStream returns the file's bytes.
		shadowOf(main.getContentResolver()).registerInputStream(uri, new java.io.FileInputStream(file));
		return new Intent().setData(uri);
	}

	/** Answers the picker the fragment opened last. */
	void answer(Intent data) throws Exception {
		// getNextStartedActivityForResult removes the request from the queue, so each call answers
		// one picker; a NullPointerException follows if no activity was started for a result.
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
		until(() -> true);
	}
}
