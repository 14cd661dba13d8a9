/*
 * Robolectric tests of the collection screens: opening a saved station, point set or chart from
 * the list on the main screen's fourth tab, and deleting one. They also cover filtering by the
 * search box, picking across two loaded pages, and collecting then uncollecting a deviation chart.
 * Each test logs in its own account and puts collection rows straight into the backend store. It
 * then drives the screens and polls with TestSupport.waitFor until the screen or the store shows
 * the outcome. A row's data_type tells the kind (5 station, 6 point set, 1 chart), project_id ties
 * a chart to its project, and data_extra carries the text the show screen reads.
 */
package com.garrivik.yantuyun.activity;

import static com.garrivik.yantuyun.activity.ChatContactsTest.id;
import static com.garrivik.yantuyun.activity.ChatContactsTest.next;
import static com.garrivik.yantuyun.activity.ChatContactsTest.waitShows;
import static com.garrivik.yantuyun.activity.ChatContactsTest.waitStored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.app.bean.Project;
import com.garrivik.fragment.CompletedGraphicFragment;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * Browsing the collections and collecting (jobs 57 and 58), on the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatCollectionTest {

	/**
	 * In the station's data_extra, b and l are numbers and h is a string. The show screen must
	 * print all three the same way after the coordinate label: B:  30.5, L:  114.25 and H:  12.5.
	 */
	@Test
	public void myCollectionsAreListedShownAndDeleted() throws Exception {
		Intent intent = TestSupport.login("c57user", "pw");
		final String me = id("c57user");
		final BackendServer b = TestSupport.backend();
		b.store().insert("collection", new JSONObject().put("userId", me).put("data_type", "5").put("project_id", "0")
				.put("data_title", "c57 station").put("data_extra", "{\"b\":30.5,\"l\":114.25,\"h\":\"12.5\"}")
				.put("data_date", "2026-01-02 03:04:05"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		TestSupport.waitFor(() -> true);
		main.findViewById(R.id.layout06).performClick();
		waitShows(main, "c57 station");
		final ListView list = (ListView) main.findViewById(R.id.container).findViewById(R.id.listView);
		list.performItemClick(null, 1, 0);
		waitShows(next(main, ColletionShowActivity.class), main.getString(R.string.coordinate) + "B:  30.5\n"
				+ main.getString(R.string.coordinate) + "L:  114.25\n" + main.getString(R.string.coordinate) + "H:  12.5");

		// The long-click listener is called directly; the first option of the dialog it opens
		// deletes the collection.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		Dialog options = ShadowDialog.getLatestDialog();
		((ListView) options.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Done only when the row is gone from the store and the list count, which counts two
		// entries besides this user's single collection, has dropped to 2.
		TestSupport.waitFor(() -> b.store().one("collection", "userId", me) == null && list.getCount() == 2);
	}

	// the user opens a collected set of points saved without its list: the screen opens, empty
	@Test
	public void pointSetWithoutListOpens() throws Exception {
		Intent intent = TestSupport.login("c57empty", "pw");
		// An empty JSON object as data_extra gives the point set no list at all; the show screen
		// must still open and show the title.
		TestSupport.backend().store().insert("collection", new JSONObject().put("userId", id("c57empty"))
				.put("data_type", "6").put("project_id", "0").put("data_title", "c57 points")
				.put("data_extra", "{}").put("data_date", "2026-01-02 03:04:05"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		TestSupport.waitFor(() -> true);
		main.findViewById(R.id.layout06).performClick();
		waitShows(main, "c57 points");
		((ListView) main.findViewById(R.id.container).findViewById(R.id.listView)).performItemClick(null, 1, 0);
		waitShows(next(main, ColletionShowActivity.class), "c57 points");
	}

	// the user finds a collected deviation chart by the search box: it opens as from the full list
	@Test
	public void searchedChartOpensAsFromTheList() throws Exception {
		Intent intent = TestSupport.login("c57chart", "pw");
		String me = id("c57chart");
		// The chart collection points at a piling project of this user and has empty data_extra.
		// The search text is lower case, while the title starts with a capital C.
		JSONObject row = TestSupport.backend().store().insert("project", new JSONObject().put("name", "c57project")
				.put("typeId", Project.TYPE_PILING).put("userId", me).put("description", ""));
		TestSupport.backend().store().insert("collection", new JSONObject().put("userId", me).put("data_type", "1")
				.put("project_id", row.getString("id")).put("data_title", "C57 chart").put("data_extra", "")
				.put("data_date", "2026-01-02 03:04:05"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		TestSupport.waitFor(() -> true);
		main.findViewById(R.id.layout06).performClick();
		waitShows(main, "C57 chart");
		View collections = main.findViewById(R.id.container);
		((EditText) collections.findViewById(R.id.search_edit)).setText("c57");
		((ListView) collections.findViewById(R.id.listView)).performItemClick(null, 1, 0);
		// no screen was started (a permission request names none)
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;)
			assertNull(i.getComponent());
		// Opening a chart replaces the container with CompletedGraphicFragment rather than
		// starting a screen.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CompletedGraphicFragment);
	}

	// the user picks two stations, one from each page of a long collection list: both are kept
	@Test
	public void stationsFromTwoPagesArePickedTogether() throws Exception {
		// The login intent is not used here; the picking screen is built directly with the
		// multi-pick type and collection type 5.
		TestSupport.login("c57pages", "pw");
		String me = id("c57pages");
		BackendServer b = TestSupport.backend();
		// 1001 rows; the count after the second load, minus headers and footers, must reach
		// exactly this number.
		synchronized (b.store()) {
			for (int i = 0; i < 1001; i++) {
				b.store().insert("collection", new JSONObject().put("userId", me).put("data_type", "5").put("project_id", "0")
						.put("data_title", "c57 station " + i).put("data_extra", "{}").put("data_date", "2026-01-02 03:04:05"));
			}
		}
		SelectCollectionActivity pick = TestSupport.loaded(Robolectric.buildActivity(SelectCollectionActivity.class,
				new Intent().putExtra("type", SelectCollectionActivity.TYPE_MULTI).putExtra("collectType", 5)), 1000);
		ListView list = (ListView) pick.findViewById(R.id.listView);
		// scrolled to its end, the list loads the second page
		list.setSelection(list.getCount() - 1);
		TestSupport.waitFor(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		((AbsListView.OnScrollListener) ReflectionHelpers.getField(list, "mOnScrollListener"))
				.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// With headers and footers taken off, 1001 means every station is listed exactly once.
		TestSupport.waitFor(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1001);
		// Positions 1 and 1001 are the first station and the one that arrived with the second
		// page. The button reads ok followed by (2) only if both picks are kept together.
		list.performItemClick(null, 1, 0);
		list.performItemClick(null, 1001, 0);
		assertEquals(pick.getString(R.string.ok) + "(2)", ((TextView) pick.findViewById(R.id.count_button)).getText().toString());
	}

	@Test
	public void chartIsCollectedAndCollectionCancelled() throws Exception {
		TestSupport.login("c58user", "pw");
		final String me = id("c58user");
		JSONObject row = TestSupport.backend().store().insert("project", new JSONObject().put("name", "c58project")
				.put("typeId", Project.TYPE_PILING).put("userId", me).put("description", ""));
		Project project = new Project();
		project.setId(row.getString("id"));
		project.setName("c58project");
		final Activity chart = Robolectric.buildActivity(DeviationPositionActivity.class,
				new Intent().putExtra("project", project)).setup().get();
		// the chart's first load has answered: its loading view is gone
		TestSupport.waitFor(() -> chart.findViewById(R.id.loadView).getVisibility() == View.GONE
				&& chart.findViewById(R.id.collection).isShown());
		// Collecting asks for confirmation. The positive button sends it, and the store must then
		// hold a type 1 row for this user and project.
		chart.findViewById(R.id.collection).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitStored("collection", "userId", me, "data_type", "1", "project_id", row.getString("id"));
		// Once collected, the collected marker is shown. Clicking it and confirming removes the
		// row and brings the collect button back.
		TestSupport.waitFor(() -> chart.findViewById(R.id.collectioned).isShown());
		chart.findViewById(R.id.collectioned).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> TestSupport.backend().store().one("collection", "userId", me) == null
				&& chart.findViewById(R.id.collection).isShown());
	}
}
