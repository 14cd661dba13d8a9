/*
 * Shows a month grid for one project, or for one pile driver when a "data" extra is present,
 * filled from the construction records. onCreate binds the views, puts month on day 1 and draws
 * it, then starts getData. getData reads every record on a worker thread, groups the records by
 * finishing day and posts the result to handler. The handler swaps in the new days map and
 * redraws. The previous and next buttons only move month and redraw from the map already held,
 * without fetching again.
 */
package com.garrivik.calendar;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.PileDriver;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Daily calendar of a pile project (or of one of its pile drivers when "data" is given): each day
 * of the month shows the piles finished that day and the length driven, from the construction
 * records.
 */
public class CalendarActivity extends BaseActivity implements View.OnClickListener {

	private Project project;
	private PileDriver data;
	private Button leftButton, prevButton, nextButton;
	private TextView title, nameText;
	private GridView gridView;
	private List<String> cells = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/** yyyy-MM-dd -> {finished piles, driven length} */
	private Map<String, double[]> days = new HashMap<String, double[]>();
	private Calendar month = Calendar.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar);
		project = (Project) getIntent().getSerializableExtra("project");
		data = (PileDriver) getIntent().getSerializableExtra("data");
		leftButton = (Button) findViewById(R.id.leftButton);
		prevButton = (Button) findViewById(R.id.prevButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		title = (TextView) findViewById(R.id.title);
		nameText = (TextView) findViewById(R.id.name);
		gridView = (GridView) findViewById(R.id.gridView);
		// project must be in the intent, because its name or id is always used; data may be
		// absent.
		nameText.setText(data == null ? project.getName() : data.getName());
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, cells);
		gridView.setAdapter(adapter);
		leftButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// Keeps month on the 1st, so DAY_OF_WEEK in showMonth is the weekday the month starts on,
		// and adding months never lands on a clamped day.
		month.set(Calendar.DAY_OF_MONTH, 1);
		showMonth();
		getData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.prevButton:
			month.add(Calendar.MONTH, -1);
			showMonth();
			break;
		case R.id.nextButton:
			month.add(Calendar.MONTH, 1);
			showMonth();
			break;
		}
	}

	/** Week-day names, then blanks up to the first day, then one cell per day of the month. */
	private void showMonth() {
		title.setText(getString(R.string.calendar_month, month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1));
		cells.clear();
		for (String week : getResources().getStringArray(R.array.calendar_week)) {
			cells.add(week);
		}
		// Adds one blank per weekday before the 1st, counted from Sunday: a month starting on
		// Wednesday (DAY_OF_WEEK 4) gets three blanks.
		for (int i = Calendar.SUNDAY; i < month.get(Calendar.DAY_OF_WEEK); i++) {
			cells.add("");
		}
		int count = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= count; day++) {
			// Must match the first ten characters of endTime, which getData uses as keys: a
			// four-digit year, then a zero-padded month and day, joined by hyphens.
			String key = String.format("%04d-%02d-%02d", month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1, day);
			double[] value = days.get(key);
			if (value == null) {
				cells.add(String.valueOf(day));
			} else {
				cells.add(getString(R.string.calendar_day, day, (int) value[0], value[1]));
			}
		}
		adapter.notifyDataSetChanged();
	}

	private void getData() {
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Failure is the default result; only a parsed success reply switches it to 1003.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					String result;
					if (data == null) {
						// Page "1" with size "10000" asks for all records in one request, up to
						// 10000 of them.
						result = HttpPileDriverService.listProjectPositionRows(context, Config.getUserId(context),
								Config.getToken(context), project.getId(), "1", "10000", true);
					} else {
						result = HttpPileDriverService.listPileDriverPositionRows(context, Config.getUserId(context),
								Config.getToken(context), project.getId(), data.getId(), "1", "10000", true);
					}
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// Built on the worker thread and handed over whole, so the map that
							// showMonth reads on the UI thread is never changed while in use.
							Map<String, double[]> temp = new HashMap<String, double[]>();
							JSONArray array = obj.getJSONObject("result").getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject row = array.getJSONObject(i);
								String endTime = row.getString("endTime");
								// Rows whose endTime is too short to hold a day are skipped and
								// count toward no date.
								if (endTime.length() < 10) {
									continue;
								}
								String key = endTime.substring(0, 10);
								double[] value = temp.get(key);
								if (value == null) {
									value = new double[2];
									temp.put(key, value);
								}
								// Only status 2 adds to the finished count, but every row dated
								// that day adds its len; a missing len adds 0.
								if (row.getInt("status") == 2) {
									value[0]++;
								}
								value[1] += row.optDouble("len", 0);
							}
							msg.obj = temp;
							msg.what = 1003;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = ExceptionManager.getErrorDesc(context, e);
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private final Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the activity has started finishing are dropped, so no
			// toast or redraw runs on a closing screen.
			if (isFinishing()) {
				return;
			}
			if (msg.what == 1003) {
				days = (Map<String, double[]>) msg.obj;
				showMonth();
			} else {
				toast((String) msg.obj);
			}
		}
	};
}
