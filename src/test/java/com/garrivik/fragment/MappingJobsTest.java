/*
 * Runs the mapping-project jobs through real screens hosted in MainActivity: shares sent and
 * received, a measure-point project with a live rover, drawings with a point placed on one,
 * legends, earthwork points, the screens other project types open, and a control point averaged
 * from telemetry. Each test seeds rows with the base class helpers; names shown on screen carry
 * the tag suffix. It then drives clicks and, since loading is asynchronous, waits with until() or
 * waitShows(). Results are checked both on screen and in db, the store's rows.
 */
package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.bean.Equipment;
import com.garrivik.planeview.CenterMachineView;
import com.garrivik.planeview.MachineView;
import com.garrivik.planeview.PileView;
import com.garrivik.service.WorkStationService;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.AddPointActivity;
import com.garrivik.yantuyun.activity.PointListActivity;
import com.garrivik.yantuyun.activity.SelectOffsetMeasureLegendListActivity;
import com.garrivik.yantuyun.activity.SiteLocationActivity;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 38-44: project shares, mapping projects (measure points, drawings and points on them,
 * legends, earthwork points, the other project types) and measuring a control point, each reached
 * from the screen the program opens it from, through the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingJobsTest extends MappingTestBase {

	@Test
	public void job38_sharedAndReceivedProjectsCanBeCancelled() throws Exception {
		// A second account gives the share rows two distinct user ids.
		JSONObject other = TestSupport.user("1376000" + tag, "secret");
		JSONObject mine = project("Bridge", 0, 0);
		JSONObject theirs = row("project", "name", "Tower" + tag, "userId", other.getString("id"), "typeId", 0, "description", "");
		// One share goes each way, Bridge to the other user and Tower back, so both the sent and
		// the received list have an entry.
		row("share", "fromId", uid, "targetId", other.getString("id"), "projectId", mine.getString("id"), "machineId", "");
		row("share", "fromId", other.getString("id"), "targetId", uid, "projectId", theirs.getString("id"), "machineId", "");

		host(MyProjectShareFragment.newInstance(0));
		waitShows("Bridge" + tag);
		ListView list = (ListView) shown().getView().findViewById(R.id.listView);
		// Clicking position 1 opens the people the project is shared with, and cancel there
		// removes the outgoing share row.
		list.performItemClick(null, 1, 1);
		until(() -> shown() instanceof ProjectSharePersonFragment);
		waitShows(other.getString("name"));
		shown().getView().findViewById(R.id.cancel).performClick();
		until(() -> db.all("share", "fromId", uid).isEmpty());

		host(ReceivedProjectShareFragment.newInstance(0));
		waitShows("Tower" + tag);
		final ListView received = (ListView) shown().getView().findViewById(R.id.listView);
		// The long-click listener is called directly with a null view; dialog item 0 cancels the
		// received share.
		received.getOnItemLongClickListener().onItemLongClick(received, null, 1, 1);
		pickDialogItem(0);
		// The test is done only once the row is gone and the list adapter reports two entries.
		until(() -> db.all("share", "targetId", uid).isEmpty() && received.getAdapter().getCount() == 2);
	}

	@Test
	public void job39_measurePointProjectShowsItsPointsAndOpensThePointList() throws Exception {
		// The mapping type is passed as the enum's ordinal, the value the project row stores.
		JSONObject p = project("Points", 1, Project.MappingType.MeasurePoint.ordinal());
		// S1 is 1.2 and 1.6 away from K1, so the rover on K1 is √(1.44 + 2.56) = 2.0 from it, the
		// value the work text must show.
		row("station", "projectId", p.getString("id"), "no", "S1", "x", "1001.2", "y", "2001.6", "z", "5.0");
		// a rover of the project standing on known point 1 (1000, 2000), 2 m from S1
		row("point", "projectId", p.getString("id"), "point", 1, "name", "K1", "x", "1000", "y", "2000", "z", "25", "b", "30.5", "l", "114.3", "h", "25");
		row("point", "projectId", p.getString("id"), "point", 2, "name", "K2", "x", "1111.2", "y", "2000", "z", "25", "b", "30.501", "l", "114.3", "h", "25");
		// The rover belongs to this user and is bound to the project by projectWork. Its telemetry
		// shares the rover's imei and places it at K1's b and l.
		JSONObject rover = row("machine", "imei", "86900000" + tag, "name", "Rover" + tag, "typeId", 1, "belongId", uid);
		row("projectWork", "projectId", p.getString("id"), "machineId", rover.getString("id"), "aliasName", "", "tiltSet", 0);
		row("telemetry", "imei", "86900000" + tag, "b", "30.5", "l", "114.3", "h", "25", "locationStatus", "1");
		assertTrue(open(R.id.menu_mapping_projects, "Points") instanceof ProjectMeasurePointFragment);
		waitShows("Points" + tag);

		// The point list is a separate activity that receives the Project as a serializable extra.
		click(R.id.pointLayout);
		Intent list = shadowOf(main).getNextStartedActivity();
		assertEquals(PointListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(p.getString("id"), ((Project) list.getSerializableExtra("project")).getId());

		click(R.id.planViewLayout);
		until(() -> shown() instanceof MeasurePointGraphicFragment);
		final View graphic = shown().getView();
		// Once the loading layout is gone, the no-data layout must be hidden and the plane view
		// shown.
		until(() -> graphic.findViewById(R.id.loadingLayout).getVisibility() == View.GONE);
		assertEquals(View.GONE, graphic.findViewById(R.id.nodataLayout).getVisibility());
		assertEquals(View.VISIBLE, graphic.findViewById(R.id.planeView).getVisibility());

		ViewGroup plane = (ViewGroup) graphic.findViewById(R.id.planeView);
		// the rover is followed, then the point is chosen
		PilingJobsTest.child(plane, MachineView.class).performClick();
		PilingJobsTest.child(plane, CenterMachineView.class);
		PilingJobsTest.child(plane, PileView.class).performClick();
		assertEquals(String.format(app().getString(R.string.distance_pile_tip), "S1", 2.0),
				((TextView) graphic.findViewById(R.id.workTextView)).getText().toString());
	}

	@Test
	public void job40_drawingsAreListedAddedAndCarryPoints() throws Exception {
		JSONObject p = project("Offset", 1, Project.MappingType.OffsetMeasure.ordinal());
		final String pid = p.getString("id");
		JSONObject legend = row("legend", "projectId", pid, "name", "Well", "imageUrl", "upload/w.png", "scale", "1");
		row("drawing", "projectId", pid, "name", "Ground floor", "imageUrl", "upload/g.png", "type", "0");
		open(R.id.menu_mapping_projects, "Offset");
		click(R.id.drawingLayout);
		until(() -> shown() instanceof DrawingListFragment);
		waitShows("Ground floor");

		click(R.id.add_drawing);
		until(() -> shown() instanceof AddDrawingFragment);
		View form = shown().getView();
		type(form, R.id.input_drawing_name, "Roof");
		form.findViewById(R.id.input_type).performClick();
		// Dialog item 1 sets the drawing's type, which the stored row shows as "1".
		pickDialogItem(1);
		form.findViewById(R.id.add_drawing_img).performClick();
		// The picker's answer is fed back as a picked file, and the stored imageUrl must then be
		// an uploaded path.
		answer(picked("roof.png"));
		form.findViewById(R.id.drawing_commit).performClick();
		until(() -> db.one("drawing", "projectId", pid, "name", "Roof") != null);
		JSONObject roof = db.one("drawing", "projectId", pid, "name", "Roof");
		assertEquals("1", roof.getString("type"));
		assertTrue(roof.getString("imageUrl").startsWith("upload/"));
		until(() -> shown() instanceof DrawingListFragment);
		waitShows("Roof");

		ListView list = (ListView) shown().getView().findViewById(R.id.listview);
		// Position 2 opens the site location screen; the drawingId checked at the end proves it is
		// Roof.
		list.performItemClick(null, 2, 2);
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(SiteLocationActivity.class.getName(), site.getComponent().getClassName());
		SiteLocationActivity location = Robolectric.buildActivity(SiteLocationActivity.class, site).setup().get();
		View image = location.findViewById(R.id.drawing_img);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap at (10, 20) on the drawing, which
		// starts AddPointActivity.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 20, 0));
		Intent add = shadowOf(location).getNextStartedActivity();
		assertEquals(AddPointActivity.class.getName(), add.getComponent().getClassName());

		AddPointActivity point = Robolectric.buildActivity(AddPointActivity.class, add).setup().get();
		((EditText) point.findViewById(R.id.et_pile_no)).setText("K1");
		point.findViewById(R.id.et_equipment).performClick();
		Equipment e = new Equipment();
		e.setId("77");
		e.setName("Rover");
		ArrayList<Equipment> equipment = new ArrayList<Equipment>();
		equipment.add(e);
		// The equipment picker is not run: its result is delivered directly, as a list under
		// "selects" holding equipment 77.
		shadowOf(point).receiveResult(shadowOf(point).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selects", equipment));
		point.findViewById(R.id.et_icon).performClick();
		Intent legends = shadowOf(point).getNextStartedActivity();
		final SelectOffsetMeasureLegendListActivity picker = Robolectric
				.buildActivity(SelectOffsetMeasureLegendListActivity.class, legends).setup().get();
		final ListView legendList = (ListView) picker.findViewById(R.id.listView);
		until(() -> find(legendList, "Well") != null);
		legendList.performItemClick(null, 1, 1);
		picker.findViewById(R.id.count_button).performClick();
		// The legend picker does run, and its result code and intent are handed back to the point
		// screen by hand.
		shadowOf(point).receiveResult(legends, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("Well", ((EditText) point.findViewById(R.id.et_icon)).getText().toString());
		point.findViewById(R.id.okButton).performClick();
		until(() -> point.isFinishing());
		// The stored point ties together the chosen equipment, the legend and the drawing that was
		// tapped.
		JSONObject stored = db.one("dianwei", "projectId", pid, "name", "K1");
		assertEquals("77", stored.getString("machineId"));
		assertEquals(legend.getString("id"), stored.getString("legendId"));
		assertEquals(roof.getString("id"), stored.getString("drawingId"));
	}

	@Test
	public void job41_legendsAreListedAddedAndDeleted() throws Exception {
		JSONObject p = project("Legends", 1, Project.MappingType.OffsetMeasure.ordinal());
		final String pid = p.getString("id");
		row("legend", "projectId", pid, "name", "Pipe", "imageUrl", "upload/p.png", "scale", "2");
		open(R.id.menu_mapping_projects, "Legends");
		click(R.id.legendLayout);
		until(() -> shown() instanceof OffsetMeasureLegendListFragment);
		waitShows("Pipe");

		click(R.id.addlegendlist);
		until(() -> shown() instanceof AddLegendFragment);
		View form = shown().getView();
		type(form, R.id.input_legend_name, "Valve");
		type(form, R.id.input_scale, "5");
		form.findViewById(R.id.add_newlegend_img).performClick();
		answer(picked("valve.png"));
		form.findViewById(R.id.legend_sure).performClick();
		until(() -> db.one("legend", "projectId", pid, "name", "Valve") != null);
		assertTrue(db.one("legend", "projectId", pid, "name", "Valve").getString("imageUrl").startsWith("upload/"));
		until(() -> shown() instanceof OffsetMeasureLegendListFragment);
		waitShows("Valve");

		ListView list = (ListView) shown().getView().findViewById(R.id.legendlistview);
		// A long press on position 1, then dialog item 1, deletes a legend, so the project's two
		// legends drop to one.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		pickDialogItem(1);
		until(() -> db.all("legend", "projectId", pid).size() == 1);
	}

	@Test
	public void job42_earthworkPointsAreListedAndAdded() throws Exception {
		JSONObject p = project("Earth", 1, Project.MappingType.CutFill.ordinal());
		final String pid = p.getString("id");
		row("earth", "projectId", pid, "no", "T1", "type", "0", "isEdge", "1", "x", "1", "y", "2", "z", "3", "note", "");
		assertTrue(open(R.id.menu_mapping_projects, "Earth") instanceof CutFillFragment);
		click(R.id.topLayout);
		until(() -> shown() instanceof EarthTopPointFragment);
		waitShows("T1");

		click(R.id.add_point);
		// Popup item 0 opens the add form for top points, stored with type "0".
		pickPopupItem(0);
		until(() -> shown() instanceof AddEarthPointFragment);
		View form = shown().getView();
		type(form, R.id.point_no, "T2");
		type(form, R.id.point_x, "10.5");
		type(form, R.id.point_y, "20.5");
		type(form, R.id.point_z, "3.25");
		form.findViewById(R.id.point_isEdge).performClick();
		// Dialog item 0 is stored as isEdge "0" yet shown as isedge_yes, so the stored and
		// displayed codings differ.
		pickDialogItem(0);
		form.findViewById(R.id.okButton).performClick();
		until(() -> shown() instanceof EarthTopPointFragment && find(container(), "T2") != null);
		View t2 = (View) find(container(), "T2").getParent();
		assertEquals(app().getString(R.string.isedge_yes), ((TextView) t2.findViewById(R.id.point_isEdge)).getText().toString());
		JSONObject stored = db.one("earth", "projectId", pid, "no", "T2");
		assertEquals("0", stored.getString("type"));
		assertEquals("0", stored.getString("isEdge"));
		assertEquals("3.25", stored.getString("z"));
		ListView list = (ListView) shown().getView().findViewById(R.id.listview);
		// The ListView wraps its adapter for header and footer views, so the count is read from
		// the wrapped adapter.
		assertEquals(2, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
		// offline, a delete reports the poor network
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getOnItemLongClickListener().onItemLongClick(list, t2, 1, 1);
		pickDialogItem(0);
		until(() -> app().getString(R.string.network_poor).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void job43_otherProjectTypesOpenTheirScreens() throws Exception {
		project("Fill", 1, Project.MappingType.CutFill.ordinal());
		project("Relief", 1, Project.MappingType.TopographicMap.ordinal());
		project("Area", 1, Project.MappingType.AreaCalculate.ordinal());
		// Each type decides which fragment open() returns. Watch is given 7 directly rather than
		// an enum ordinal, and Check is a type-2 project found under the check menu.
		project("Watch", 1, 7);
		project("Check", 2, 0);
		assertTrue(open(R.id.menu_check_projects, "Check") instanceof CheckProjectDetailFragment);
		waitShows("dCheck");
		assertTrue(open(R.id.menu_mapping_projects, "Watch") instanceof MonitorProjectDetailFragment);
		waitShows("dWatch");
		assertTrue(open(R.id.menu_mapping_projects, "Relief") instanceof TopographicFragment);
		assertTrue(open(R.id.menu_mapping_projects, "Area") instanceof AreaCountFragment);
		assertTrue(open(R.id.menu_mapping_projects, "Fill") instanceof CutFillFragment);
		// A cut-fill project's base layout leads to the base point list.
		click(R.id.baseLayout);
		until(() -> shown() instanceof EarthBasePointFragment);
	}

	@Test
	public void job44_controlPointIsAveragedFromTheLiveFeed() throws Exception {
		String imei = "86700000" + tag;
		row("telemetry", "imei", imei, "b", "30.5", "l", "114.25", "h", "21.5", "angle", "0", "Position_Status", "4",
				"Course_Status", "4", "updateTime", "2024-01-01 10:00:00");
		Equipment equipment = new Equipment();
		equipment.setImei(imei);
		// The fragment is given 1.5 as the pole height, and the shown height is expected to be
		// 21.5 - 1.5 = 20.0.
		host(MeasurePointBLHFragment.newInstance(equipment, 1.5f));
		// Hosting the fragment may start several services; the loop skips to the
		// WorkStationService start.
		Intent start = shadowOf(main).getNextStartedService();
		while (!WorkStationService.class.getName().equals(start.getComponent().getClassName()))
			start = shadowOf(main).getNextStartedService();
		// The service is built and started by hand so it runs under the test. Destroying it in
		// finally stops the feed even when an assertion fails.
		ServiceController<WorkStationService> feed = Robolectric.buildService(WorkStationService.class, start).create()
				.startCommand(0, 1);
		try {
			final View view = shown().getView();
			// textView04 reaching "1" counts one sample. The average of one sample is that sample:
			// b 30.5, l 114.25, and h 21.5 less the 1.5 pole.
			until(() -> "1".equals(((TextView) view.findViewById(R.id.textView04)).getText().toString()));
			assertEquals("30.5", ((TextView) view.findViewById(R.id.textView01)).getText().toString());
			assertEquals("114.25", ((TextView) view.findViewById(R.id.textView02)).getText().toString());
			assertEquals("20.0", ((TextView) view.findViewById(R.id.textView03)).getText().toString());
		} finally {
			feed.destroy();
		}
	}
}
