/*
 * Exercises the tab-0 app desktop of MainActivity after login: which apps it shows, adding one
 * from the add-app list, opening an app as a download screen or a web page, and removing an app by
 * dropping it on the delete strip. Everything loads asynchronously, so each step waits, using
 * find(), a depth-first search of visible views for a TextView with exact text.
 */
package com.garrivik.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.activity.AppDownloadActivity;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.bean.Config;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 12: the app desktop of tab 0, filled from the stand-in's app list.
 */
@RunWith(RobolectricTestRunner.class)
public class MainDesktopTest {

	/**
	 * Returns the first match in child order, or null. A view that is not VISIBLE hides its whole
	 * subtree from the search.
	 */
	static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// String.valueOf turns a null text into "null" instead of throwing.
		if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void desktopListsAddsAndOpensApps() throws Exception {
		Intent intent = TestSupport.login("13755500021", "secret21");
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		final View desktop = main.findViewById(R.id.gridView);
		// Survey helper appearing marks the app list as loaded.
		TestSupport.waitFor(() -> find(desktop, "Survey helper") != null);
		// preinstalled apps are on the desktop, the others only in the add list
		for (String name : new String[] { "Site map", "Store", RuntimeEnvironment.getApplication().getString(R.string.add_app) }) {
			assertEquals(name, find(desktop, name).getText().toString());
		}
		// Pile calculator stays off the desktop until it is added.
		assertNull(find(desktop, "Pile calculator"));

		((View) find(desktop, RuntimeEnvironment.getApplication().getString(R.string.add_app)).getParent()).performClick();
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AddAppFragment);
		ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.container).getView()
				.findViewById(R.id.listView);
		TestSupport.waitFor(() -> find(list, "Pile calculator") != null);
		// Picking the row adds the app, and the desktop then shows it.
		list.performItemClick(find(list, "Pile calculator"), 0, 0);
		TestSupport.waitFor(() -> find(desktop, "Pile calculator") != null);

		((View) find(desktop, "Survey helper").getParent()).performClick();
		assertEquals(AppDownloadActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		((View) find(desktop, "Site map").getParent()).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://files.example/apps/map.html?userId=" + Config.getUserId(main) + "&token="
				+ Config.getToken(main), web.getStringExtra("url"));
	}

	@Test
	public void theAppDroppedOnTheStripAfterAMoveIsTheOneRemoved() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.login("13755500022", "secret22")).setup().get();
		final RecyclerView desktop = (RecyclerView) main.findViewById(R.id.gridView);
		TestSupport.waitFor(() -> find(desktop, "Survey helper") != null);
		AppListFragment home = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof AppListFragment) home = (AppListFragment) f;
		// The touch callback is private, so it is read by reflection and its onMove is called
		// directly instead of simulating a drag.
		ItemTouchHelper.Callback drag = ReflectionHelpers.getField(home, "touchCallback");
		// Site map is dragged onto Store's place; then Store, now first, is dropped on the delete strip
		drag.onMove(desktop, desktop.findViewHolderForAdapterPosition(0), desktop.findViewHolderForAdapterPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		View store = (View) find(desktop, "Store").getParent();
		store.performLongClick();
		drag.isLongPressDragEnabled();
		// The up event at the desktop's bottom edge is the drop on the strip. The app removed must
		// be Store, the one long-pressed after the move, not whatever first held its old place.
		desktop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, desktop.getHeight(), 0));
		TestSupport.waitFor(() -> find(desktop, "Store") == null);
		assertEquals("Site map", find(desktop, "Site map").getText().toString());
	}
}
