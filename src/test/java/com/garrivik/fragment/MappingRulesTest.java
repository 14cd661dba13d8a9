/*
 * Checks the mapping fragments against the backend through helpers inherited from MappingTestBase
 * (host, shown, type, click, until, row, db and the pick helpers). A test creates rows, hosts a
 * fragment, drives its form and then checks toasts, stored rows and which fragment is still shown.
 * Several steps wait with until, because replies and imports finish after the click. importSheet
 * writes a real .xls file with jxl and hands its path back as the file picker's result. The last
 * two tests build plane views directly and check their fields and layout without hosting anything.
 */
package com.garrivik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrivik.app.bean.Project;
import com.garrivik.bean.DrawingObject;
import com.garrivik.bean.LegendObject;
import com.garrivik.filemanager.FileManager;
import com.garrivik.planeview.BackgroundView;
import com.garrivik.planeview.CoordinateAdjustPlaneView;
import com.garrivik.planeview.ImagePlaneView;
import com.garrivik.planeview.MeasurePointPlaneView;
import com.garrivik.planeview.PointView;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.TestSupport;
import com.garrivik.yantuyun.activity.AddPointActivity;

import java.io.File;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The rules the mapping jobs rest on: the checks of the input forms, failed replies, and the Excel
 * import of earthwork points.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingRulesTest extends MappingTestBase {

	/**
	 * Expected texts come from the app's own resources, so the assertions follow whatever locale
	 * those resources resolve to.
	 */
	static String str(int id) {
		return app().getString(id);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Each commit click exposes the next missing field in a fixed order: name, then type, then
	 * image. No drawing row may be stored after these refusals.
	 */
	@Test
	public void formsRefuseEmptyFields() throws Exception {
		Project project = new Project();
		project.setId(project("Forms", 1, Project.MappingType.OffsetMeasure.ordinal()).getString("id"));
		host(AddDrawingFragment.newInstance(project, null, false));
		View form = shown().getView();
		form.findViewById(R.id.drawing_commit).performClick();
		// The toast is awaited rather than asserted at once, because the form may answer after the
		// click returns.
		until(() -> str(R.string.name_error).equals(toast()));
		type(form, R.id.input_drawing_name, "Plan");
		form.findViewById(R.id.drawing_commit).performClick();
		until(() -> str(R.string.type_erro).equals(toast()));
		form.findViewById(R.id.input_type).performClick();
		pickDialogItem(0);
		form.findViewById(R.id.drawing_commit).performClick();
		until(() -> str(R.string.image_error).equals(toast()));
		assertTrue(db.all("drawing", "projectId", project.getId()).isEmpty());

		host(AddLegendFragment.newInstance(project, null, false));
		type(shown().getView(), R.id.input_legend_name, "Pole");
		shown().getView().findViewById(R.id.legend_sure).performClick();
		until(() -> str(R.string.scale_error).equals(toast()));
		// a picture from a provider without a file-path column is refused, not a crash
		Uri noPath = Uri.parse("content://gallery.test/documents/1");
		// getColumnIndex returns -1 and getColumnIndexOrThrow throws, which imitates a provider
		// without a file-path column; the legend form must turn this into the image_error toast
		// instead of crashing.
		shadowOf(main.getContentResolver()).setCursor(noPath, new BaseCursor() {
			public int getColumnIndex(String column) { return -1; }
			public int getColumnIndexOrThrow(String column) { throw new IllegalArgumentException(column); }
			public void close() { }
			public void deactivate() { }
			public boolean isClosed() { return false; }
		});
		shown().getView().findViewById(R.id.add_newlegend_img).performClick();
		// Delivers the picked Uri as the result of the image picker that the click started.
		answer(new Intent().setData(noPath));
		assertEquals(str(R.string.image_error), toast());

		host(AddEarthPointFragment.newInstance(project, null, "1"));
		form = shown().getView();
		type(form, R.id.point_no, "B1");
		form.findViewById(R.id.okButton).performClick();
		// The point form asks for x before the other coordinates; once x, y and z are filled, the
		// missing edge flag is reported next.
		assertEquals(str(R.string.pls_input_x), toast());
		type(form, R.id.point_x, "1");
		type(form, R.id.point_y, "2");
		type(form, R.id.point_z, "3");
		form.findViewById(R.id.okButton).performClick();
		assertEquals(str(R.string.pls_input_isedge), toast());

		// row returns the stored row, including its generated id, which drawingOf copies into the
		// DrawingObject.
		JSONObject drawing = row("drawing", "projectId", project.getId(), "name", "Plan", "imageUrl", "u.png", "type", "0");
		Intent intent = new Intent(app(), AddPointActivity.class).putExtra("px", "1").putExtra("py", "2")
				.putExtra("data", drawingOf(drawing));
		AddPointActivity point = Robolectric.buildActivity(AddPointActivity.class, intent).setup().get();
		point.findViewById(R.id.okButton).performClick();
		// The pile number is checked before the equipment; after both refusals the screen stays
		// open and no dianwei row named K9 exists.
		assertEquals(str(R.string.no_no_null), toast());
		((EditText) point.findViewById(R.id.et_pile_no)).setText("K9");
		point.findViewById(R.id.okButton).performClick();
		assertEquals(str(R.string.please_select_equipment), toast());
		assertFalse(point.isFinishing());
		assertNull(db.one("dianwei", "name", "K9"));
	}

	static DrawingObject drawingOf(JSONObject row) throws Exception {
		DrawingObject d = new DrawingObject();
		d.setId(row.getString("id"));
		d.setProjectId(row.getString("projectId"));
		d.setName(row.getString("name"));
		return d;
	}

	@Test
	public void failedRepliesAreShownAndChangeNothing() throws Exception {
		// tag keeps this second user's phone number apart from the numbers of other tests.
		JSONObject other = TestSupport.user("1375000" + tag, "secret");
		JSONObject p = project("Gone", 0, 0);
		row("share", "fromId", uid, "targetId", other.getString("id"), "projectId", p.getString("id"), "machineId", "");
		Project project = new Project();
		project.setId(p.getString("id"));
		project.setName(p.getString("name"));
		host(ProjectSharePersonFragment.newInstance(project));
		waitShows(other.getString("name"));
		// The share is deleted only after the list has shown it, so the cancel click reaches a
		// server that refuses it.
		db.remove("share", "projectId", p.getString("id"));
		shown().getView().findViewById(R.id.cancel).performClick();
		until(() -> "分享不存在".equals(toast()));
		final ListView persons = (ListView) shown().getView().findViewById(R.id.listView);
		// The list has header or footer views, so the wrapped adapter is counted; the one person
		// stays listed after the refusal.
		assertEquals(1, ((HeaderViewListAdapter) persons.getAdapter()).getWrappedAdapter().getCount());

		// a drawing and a legend the server no longer has: the refusal is shown and the form stays
		DrawingObject drawing = drawingOf(row("drawing", "projectId", project.getId(), "name", "Old", "imageUrl", "u.png", "type", "0"));
		drawing.setType("0");
		drawing.setImageUrl("u.png");
		// The drawing row is deleted after the object was built from it, so editing and committing
		// must be refused while the form stays shown.
		db.remove("drawing", "id", drawing.getId());
		host(AddDrawingFragment.newInstance(project, drawing, true));
		shown().getView().findViewById(R.id.drawing_commit).performClick();
		until(() -> "图纸不存在".equals(toast()));
		assertTrue(shown() instanceof AddDrawingFragment);
		LegendObject legend = new LegendObject();
		// No legend with this id was ever created, so saving the edit must be refused in the same
		// way.
		legend.setId("999999");
		legend.setProjectId(project.getId());
		legend.setLegendName("Pole");
		legend.setScale("1");
		legend.setImageUrl("u.png");
		host(AddLegendFragment.newInstance(project, legend, true));
		shown().getView().findViewById(R.id.legend_sure).performClick();
		until(() -> "图例不存在".equals(toast()));
		assertTrue(shown() instanceof AddLegendFragment);

		// an earthwork point of a project the server no longer has: the raw reply is shown
		project.setId("999999");
		host(EarthTopPointFragment.newInstance(project));
		click(R.id.add_point);
		pickPopupItem(0);
		until(() -> shown() instanceof AddEarthPointFragment);
		View form = shown().getView();
		type(form, R.id.point_no, "T9");
		type(form, R.id.point_x, "1");
		type(form, R.id.point_y, "2");
		type(form, R.id.point_z, "3");
		form.findViewById(R.id.point_isEdge).performClick();
		pickDialogItem(1);
		form.findViewById(R.id.okButton).performClick();
		until(() -> toast() != null && toast().contains("项目不存在"));
		assertTrue(shown() instanceof AddEarthPointFragment);
	}

	/** Writes an .xls sheet (first row = column names) and imports it on the base point screen. */
	void importSheet(String pid, String[][] rows) throws Exception {
		// A file name per tag keeps sheets written by different tests apart in the cache
		// directory.
		File file = new File(app().getCacheDir(), "points" + tag + ".xls");
		WritableWorkbook book = Workbook.createWorkbook(file);
		WritableSheet sheet = book.createSheet("points", 0);
		// Row 0 holds these names; data row r is written to sheet row r + 1, with column c
		// matching head[c].
		String[] head = { "#", "no", "x", "y", "z", "type", "isEdge", "note" };
		for (int c = 0; c < head.length; c++)
			sheet.addCell(new Label(c, 0, head[c]));
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < rows[r].length; c++)
				sheet.addCell(new Label(c, r + 1, rows[r][c]));
		book.write();
		book.close();
		Project project = new Project();
		project.setId(pid);
		host(EarthBasePointFragment.newInstance(project));
		click(R.id.add_point);
		// Popup item 1 starts the FileManager picker for a result; receiveResult answers it with
		// the sheet's path in "path", as if the user had picked it.
		pickPopupItem(1);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(FileManager.class.getName(), picker.getComponent().getClassName());
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("path", file.getPath()));
	}

	@Test
	public void excelImportAddsEveryRowAndStopsAtABadCoordinate() throws Exception {
		final String pid = project("Xls", 1, Project.MappingType.CutFill.ordinal()).getString("id");
		importSheet(pid, new String[][] { { "1", "B1", "1.5", "2.5", "3.5", "1", "0", "corner" } });
		// The import is done once B1 appears in the container and the progress dialog has been
		// closed.
		until(() -> find(container(), "B1") != null && ShadowDialog.getLatestDialog() != null
				&& !ShadowDialog.getLatestDialog().isShowing());
		JSONObject b1 = db.one("earth", "projectId", pid, "no", "B1");
		// The coordinate is stored as the string "2.5", and the note column comes through as well.
		assertEquals("2.5", b1.getString("y"));
		assertEquals("corner", b1.getString("note"));

		// B2 is valid, B3 has the non-numeric x "x", and B4 is valid again; these rows have seven
		// cells, so no note is written.
		importSheet(pid, new String[][] { { "1", "B2", "1", "2", "3", "1", "1" }, { "2", "B3", "x", "2", "3", "1", "1" },
				{ "3", "B4", "1", "2", "3", "1", "1" } });
		until(() -> ("B3" + str(R.string.pile_position_format_error)).equals(toast()));
		until(() -> db.one("earth", "projectId", pid, "no", "B2") != null);
		// The toast names B3 and B2 is stored, but B4 is not, so the import stops at the first bad
		// row.
		assertNull(db.one("earth", "projectId", pid, "no", "B4"));
	}

	@Test
	public void aDrawingViewMovesToAPointOnTheDrawing() {
		ImagePlaneView drawing = new ImagePlaneView(app());
		drawing.setRange(100, 200);
		drawing.moveTo(50, 30);
		// After setRange(100, 200), moveTo(50, 30) leaves the private currentY field at 30, read
		// by reflection as a Double.
		assertEquals(30.0, (Double) ReflectionHelpers.getField(drawing, "currentY"), 0);
	}

	@Test
	public void planeViewsShowTheirPartsInTheirOwnBounds() throws Exception {
		MeasurePointPlaneView points = new MeasurePointPlaneView(app());
		points.addPoint("K1", 0, 0, 0);
		points.refresh();
		// After refresh, the point added as K1 appears as a PointView child showing that label.
		assertEquals("K1", PilingJobsTest.child(points, PointView.class).getText().toString());
		CoordinateAdjustPlaneView adjust = new CoordinateAdjustPlaneView(app());
		adjust.refresh();
		ImagePlaneView drawing = new ImagePlaneView(app());
		PilingJobsTest.child(drawing, ImageView.class);
		for (ViewGroup plane : new ViewGroup[] { points, adjust, drawing }) {
			View background = PilingJobsTest.child(plane, BackgroundView.class);
			// Each plane is measured at exactly 200 × 100 and laid out at offset (50, 40). Child
			// bounds are relative to the parent, so the background must span (0, 0, 200, 100)
			// whatever the offset.
			plane.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY));
			plane.layout(50, 40, 250, 140);
			assertEquals(new Rect(0, 0, 200, 100), new Rect(background.getLeft(), background.getTop(), background.getRight(), background.getBottom()));
		}
	}
}
