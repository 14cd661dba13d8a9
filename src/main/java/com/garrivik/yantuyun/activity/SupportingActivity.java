/*
 * Estimates each supporting layer's elevation at one pile position from the nearest drill holes
 * and shows drills and pile on a plane view. The intent, filled by jump, carries the project, pile
 * position, an optional pile driver and the drill records. LoadingTask computes distances and
 * weighted layer values in the background, and onPostExecute draws the points and lists each
 * layer's offset from the pile's and driver's heights. list and supps are filled in doInBackground
 * and read only after it; tapping a drill opens its record through the controller.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.AddressData;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilePosition;
import com.garrivik.app.bean.Project;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.planeview.SupportingPlaneView;
import com.garrivik.service.Controller;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SupportingActivity extends BaseActivity implements View.OnClickListener,
		OnPlaneViewListener {

	private static final String TAG = SupportingActivity.class.getSimpleName();

	// 跳转的时候传进来的数据
	private Project project;
	/**
	 * May be null; then the driver-based text is replaced by a prompt.
	 */
	private PileDriver pileDriver;
	private PilePosition pilePosition;
	private List<AddressData> data;

	private Button backButton;
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;

	private View contentLayout;
	private SupportingPlaneView planeView;
	private TextView textView01;
	private TextView textView02;

	/**
	 * Drills kept for this pile, at most the four nearest; onClickDrill looks up taps here.
	 */
	private List<AddressData> list = new ArrayList<AddressData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supporting);

		project = (Project) getIntent().getSerializableExtra("project");
		pilePosition = (PilePosition) getIntent().getSerializableExtra(
				"pilePosition");
		pileDriver = (PileDriver) getIntent().getSerializableExtra("pileDriver");
		data = (List<AddressData>) getIntent().getSerializableExtra("data");

		if (pileDriver != null) {
			// The driver's Z is lowered by its length5 once at creation, so later texts use the
			// adjusted height; Z 10 and length5 2 give 8.
			pileDriver.setZ(pileDriver.getZ() - pileDriver.getLength5());
		}

		initViews();
		setListeners();

		new LoadingTask().execute();

	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.backButton);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);

		planeView = (SupportingPlaneView) findViewById(R.id.planeView);

		contentLayout = findViewById(R.id.contentLayout);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
	}

	private void setListeners() {
		backButton.setOnClickListener(this);
		planeView.setOnPlaneViewListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key is consumed here, while other keys go to the parent.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	public static void jump(Activity activity, Project project,
			PilePosition pilePosition, PileDriver pileDriver,
			ArrayList<AddressData> data) {
		Intent intent = new Intent(activity, SupportingActivity.class);
		intent.putExtra("project", project);
		intent.putExtra("pilePosition", pilePosition);
		intent.putExtra("pileDriver", pileDriver);
		intent.putExtra("data", data);
		activity.startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		}
	}

	@Override
	public void onSelectPileMachine() {

	}

	@Override
	public void onSelectPilePosition() {

	}

	@Override
	public void onClickDrill(String id) {
		// Matches the tapped id against each kept drill's name and opens every match with the
		// value 2, so duplicate names open more than one screen.
		for (int i = 0; i < list.size(); i++) {
			AddressData e = list.get(i);
			if (id.equals(e.getName())) {
				Controller.getController(context).goAdddressDateActivity(this,
						project, 2, e);
			}
		}
	}

	@Override
	public void onSelectPoint() {

	}

	@Override
	public void onLongClickPoint(String no) {

	}

	@Override
	public void onLongClickPilePosition(String no) {

	}

	/**
	 * Sorts by distance ascending, then weights each value by the mirrored distance over the
	 * total, so the nearest point gets the largest weight. Example: distances 1 and 3, values 10
	 * and 20, total 4 gives 10*3/4 + 20*1/4 = 12.5. The weights sum to 1. An empty list gives 0,
	 * and points that all stand at distance 0 share the weight.
	 */
	private double getHightValue(double totalDistance,
			ArrayList<DistanceData> list) {
		Collections.sort(list, new Comparator<DistanceData>() {
			@Override
			public int compare(DistanceData arg0, DistanceData arg1) {
				return arg0.distance > arg1.distance ? 1 : -1;
			}
		});
		double reuslt = 0;
		if (totalDistance == 0) {
			for (DistanceData data : list) {
				reuslt += data.value / list.size();
			}
			return reuslt;
		}
		for (int i = 0; i < list.size(); i++) {
			reuslt += list.get(i).value
					* list.get(list.size() - i - 1).distance / totalDistance;
		}
		return reuslt;
	}

	/**
	 * One entry per layer holding its weighted elevation; distance is left at 0 in these entries.
	 */
	private List<DistanceData> supps = new ArrayList<SupportingActivity.DistanceData>();

	/**
	 * Holds one drill's distance and value for a layer while weighting, and a layer's result in
	 * supps.
	 */
	private class DistanceData {
		public double distance;
		public double value;
		public String name;
	}

	private class LoadingTask extends AsyncTask<Integer, Integer, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {

			// Coordinates are parsed from strings; a non-numeric or null value throws and ends the
			// background work.
			for (AddressData temp : data) {
				double distance = PilingUtils.distance(
						Double.parseDouble(temp.getX()),
						Double.parseDouble(temp.getY()),
						Double.parseDouble(pilePosition.getX()),
						Double.parseDouble(pilePosition.getY()));
				temp.setDistance(distance);
			}

			Collections.sort(data, new Comparator<AddressData>() {

				@Override
				public int compare(AddressData arg0, AddressData arg1) {
					return Double.compare(arg0.getDistance(), arg1.getDistance());
				}
			});

			// More than three drills keeps only the nearest four: six records give four, three
			// give all three.
			if (data.size() > 3) {
				list.add(data.get(0));
				list.add(data.get(1));
				list.add(data.get(2));
				list.add(data.get(3));
			} else {
				list.addAll(data);
			}

			// Distinct layer names in first-seen order across the kept drills' three slots; empty
			// names are skipped.
			List<String> names = new ArrayList<String>();

			for (AddressData temp : list) {
				if (!TextUtils.isEmpty(temp.getOne_supporting_name())) {
					if (!names.contains(temp.getOne_supporting_name())) {
						names.add(temp.getOne_supporting_name());
					}
				}

				if (!TextUtils.isEmpty(temp.getTwo_supporting_name())) {
					if (!names.contains(temp.getTwo_supporting_name())) {
						names.add(temp.getTwo_supporting_name());
					}
				}

				if (!TextUtils.isEmpty(temp.getThree_supporting_name())) {
					if (!names.contains(temp.getThree_supporting_name())) {
						names.add(temp.getThree_supporting_name());
					}
				}
			}

			for (String name : names) {
				ArrayList<DistanceData> temps = new ArrayList<SupportingActivity.DistanceData>();
				double totalDistance = 0;
				for (AddressData item : list) {
					// The first slot naming this layer gives the drill's value; it stays NaN when
					// no slot does or parseDouble returns its NaN default, and such drills are
					// left out.
					double value = Double.NaN;
					if (name.equals(item.getOne_supporting_name())) {
						value = StringUtils.parseDouble(
								item.getOne_elevation(), Double.NaN);
					} else if (name.equals(item.getTwo_supporting_name())) {
						value = StringUtils.parseDouble(
								item.getTwo_elevation(), Double.NaN);
					} else if (name.equals(item.getThree_supporting_name())) {
						value = StringUtils.parseDouble(
								item.getThree_elevation(), Double.NaN);
					}
					if (!Double.isNaN(value)) {
						DistanceData dd = new DistanceData();
						dd.distance = item.getDistance();
						dd.value = value;
						dd.name = name;
						temps.add(dd);
						// Only drills that yield a value add to the total, so getHightValue's
						// weights cover the same points.
						totalDistance += item.getDistance();
					}
				}
				// A layer whose name appears but has no usable elevation gets no result.
				if (temps.isEmpty()) {
					continue;
				}
				double result = getHightValue(totalDistance, temps);
				DistanceData supp = new DistanceData();
				supp.value = result;
				supp.name = name;
				supps.add(supp);
			}

			// Layers are listed by weighted value, highest first.
			Collections.sort(supps, new Comparator<DistanceData>() {

				@Override
				public int compare(DistanceData arg0, DistanceData arg1) {
					return arg0.value < arg1.value ? 1 : -1;
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);

			// The farthest kept drill's distance is handed to addPile along with the pile's own
			// coordinates.
			double distance = 0;
			for (AddressData temp : list) {
				planeView.addDrill(temp.getName(),
						Double.parseDouble(temp.getX()),
						Double.parseDouble(temp.getY()),
						Double.parseDouble(temp.getZ()));
				if (temp.getDistance() > distance) {
					distance = temp.getDistance();
				}
			}

			planeView.addPile(pilePosition.getPile_no(),
					Double.parseDouble(pilePosition.getX()),
					Double.parseDouble(pilePosition.getY()),
					Double.parseDouble(pilePosition.getZ()), 0, distance);
			planeView.moveToCenter();

			StringBuilder one = new StringBuilder();
			boolean enter = false;
			for (DistanceData temp : supps) {
				if (enter) {
					one.append("\n");
				}
				enter = true;

				one.append(temp.name);
				one.append(getString(R.string.maohao));
				// Each line is the layer name, the separator text and pile Z minus the layer value
				// to three decimals; Z 12.5 and value 10.25 print 2.250.
				one.append(String.format("%.3f",
						Double.parseDouble(pilePosition.getZ()) - temp.value));
			}
			textView01.setText(one.toString());

			if (pileDriver != null) {
				StringBuilder two = new StringBuilder();
				enter = false;
				for (DistanceData temp : supps) {
					if (enter) {
						two.append("\n");
					}
					enter = true;
					two.append(temp.name);
					two.append(getString(R.string.maohao));
					// Same figures measured from the driver's adjusted Z.
					two.append(String.format("%.3f", pileDriver.getZ()
							- temp.value));
				}
				textView02.setText(two.toString());
			} else {
				// Without a driver the second text only asks for one to be chosen.
				textView02.setText(getString(R.string.conditions_select_pile_driver));
			}
		}

	}

}
