/*
 * Lets the user pick equipment items (DeviceInfo), matched by equality of getId, and returns them
 * to the caller. start() launches it for a result with request code 26, passing "selects",
 * "shareType" and "equipmentType". onCreate reads those extras, and initViews adds a list header,
 * an index overlay window for the side bar and a strip of picked items before loadEquipments
 * fetches on an EquipmentListThread with a 30-second timeout. A result for request code 28 either
 * rebuilds the selection from the returned "selects" or is passed straight back to the caller.
 * selectedEquipments ends with a placeholder entry that updateCount and the OK button subtract.
 */
package com.garrivik.app.activity;

import app.adapter.EquipmentAdapter;
import app.adapter.SelectedEquipmentAdapter;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.service.ContactService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectEquipmentActivity extends BaseActivity implements View.OnClickListener {
	private TextView headerNameView;
	/**
	 * The handler and the timeout task are built in the constructor with a reference back to this
	 * activity.
	 */
	final Handler handler;
	final Runnable timeoutTask;
	/**
	 * Read from the "point" boolean extra, which is false when absent.
	 */
	boolean pointMode;
	int shareType;
	int selectType;
	int equipmentType;
	/**
	 * Backs equipmentAdapter, while searchResults backs searchAdapter; unmarkEquipment and
	 * resetSelection clear flags in both.
	 */
	List<DeviceInfo> equipments = new ArrayList<DeviceInfo>();
	List<DeviceInfo> searchResults = new ArrayList<DeviceInfo>();
	int page = 0;
	EquipmentAdapter equipmentAdapter;
	EquipmentAdapter searchAdapter;
	boolean searching;
	PullToRefreshListview listView;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;
	private EditText searchEdit;
	private Button backButton;
	private Button countButton;
	Button searchCancelButton;
	private TextView indexView;
	private SideBar sideBar;
	WindowManager windowManager;
	private ContactService equipmentService;
	LinearLayoutForListView selectedListView;
	SelectedEquipmentAdapter selectedAdapter;
	int count = 0;
	int maxCount = 999;
	/**
	 * Replaced in onCreate by the caller's "selects" list, with a placeholder appended in
	 * initViews.
	 */
	ArrayList<DeviceInfo> selectedEquipments = new ArrayList<DeviceInfo>();

	public SelectEquipmentActivity() {
		this.searching = false;
		this.resumed = false;
		this.equipments = new ArrayList(0);
		this.searchResults = new ArrayList(0);
		this.selectedEquipments = new ArrayList(0);
		this.handler = new SelectEquipmentHandler(this);
		this.timeoutTask = new SelectEquipmentTimeoutTask(this);
	}

	public static void start(Activity activity, ArrayList<DeviceInfo> selects,int shareType,int equipmentType) {
		Intent intent = new Intent(activity,
                SelectEquipmentActivity.class);
		intent.putExtra("selects", selects);
		intent.putExtra("shareType",shareType);
		intent.putExtra("equipmentType",equipmentType);
		activity.startActivityForResult(intent,
                26);
	}

	/**
	 * Returns without change when an entry with an equal id already exists; otherwise it inserts
	 * at size-1, ahead of the placeholder, so it needs the placeholder to be present.
	 */
	private void addSelected(DeviceInfo contact) {
		Iterator iterator = this.selectedEquipments.iterator();

		DeviceInfo member;

		do {
			if (!iterator.hasNext()) {
				// insert before the trailing placeholder entry
				this.selectedEquipments.add(this.selectedEquipments
                        .size() - 1, contact);
				return;
			}

			member = (DeviceInfo) iterator.next();
		} while (!member.getId().equals(contact.getId()));

	}

	private final int timeoutMessage = 1000;

	private boolean resumed;

	private void showToast(String text) {
		if (resumed) {
			Toast.makeText(this.getApplicationContext(), text,
                    Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * True as soon as any selected entry has an id equal to the given one.
	 */
	private boolean isSelected(DeviceInfo contact) {
		Iterator iterator = this.selectedEquipments.iterator();

		DeviceInfo m;
		do {
			if (!iterator.hasNext()) {
				return false;
			}

			m = (DeviceInfo) iterator.next();
		} while (!m.getId().equals(contact.getId()));

		return true;
	}

	/**
	 * Removes only the first entry with an equal id, and does nothing if there is none.
	 */
	final void removeSelected(DeviceInfo contact) {
		Iterator iterator = this.selectedEquipments.iterator();

		while (true) {
			DeviceInfo m;
			do {
				if (!iterator.hasNext()) {
					return;
				}

				m = (DeviceInfo) iterator.next();
			} while (!m.getId().equals(contact.getId()));

			this.selectedEquipments.remove(m);
			return;
		}
	}

	/**
	 * Flags every matching entry in equipments without stopping at the first match, and leaves
	 * searchResults unchanged.
	 */
	private void markSelected(DeviceInfo equipment) {
		Iterator iterator = this.equipments.iterator();

		DeviceInfo m;
		while (iterator.hasNext()) {
			m = (DeviceInfo) iterator.next();
			if (m.getId().equals(equipment.getId())) {
				m.setSelected(true);
			}
		}
	}

	/**
	 * Starts the fetch without a connectivity check; the timeout fires after 30 seconds unless it
	 * is removed.
	 */
	final void loadEquipments() {
		searching = true;
		handler.postDelayed(timeoutTask, 30000L);
		(new EquipmentListThread(this)).start();
	}

	/**
	 * Clears the flag on the first match by id in each list; selectedEquipments is not changed.
	 */
	private void unmarkEquipment(DeviceInfo contact) {
		Iterator found = this.equipments.iterator();

		DeviceInfo m;
		while (found.hasNext()) {
			m = (DeviceInfo) found.next();
			if (m.getId().equals(contact.getId())) {
				m.setSelected(false);
				break;
			}
		}

		found = this.searchResults.iterator();

		while (found.hasNext()) {
			m = (DeviceInfo) found.next();
			if (m.getId().equals(contact.getId())) {
				m.setSelected(false);
				break;
			}
		}

	}

	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView
				.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
		View header = this.getLayoutInflater().inflate(
				R.layout.header_project_share, null);
		headerNameView = (TextView) header.findViewById(R.id.name);
		headerNameView.setText(getString(R.string.received_equ_share));
		listView.addHeaderView(header);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		indexView = (TextView) getLayoutInflater().inflate(
				R.layout.listview_index, null);
		indexView.setVisibility(View.INVISIBLE);
		// The index letter view lives in its own non-touchable, non-focusable translucent window
		// so it floats over the layout; onDestroy must remove it.
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(indexView, layoutParams);
		sideBar.setTextView(indexView);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		backButton = (Button) findViewById(R.id.back_button);
		countButton = (Button) findViewById(R.id.count_button);
		searchCancelButton = (Button) findViewById(R.id.search_cancel_button);

		selectedListView = (LinearLayoutForListView) findViewById(R.id.hListView);
		equipmentAdapter = new EquipmentAdapter(this, equipments,this.shareType,this.equipmentType);
		searchAdapter = new EquipmentAdapter(this, searchResults,this.shareType,this.equipmentType);
		listView.setAdapter(equipmentAdapter);
		sideBar.setListView(listView);
		// The placeholder gets type "1" here, while resetSelection uses type "0".
		DeviceInfo add = new DeviceInfo();
		add.setType("1");
		selectedEquipments.add(add);
		selectedAdapter = new SelectedEquipmentAdapter(this, selectedEquipments);
		selectedListView.setAdapter(selectedAdapter);
		updateCount();
		bindListeners();
		loadEquipments();
		
	}
	
	private void bindListeners() {

		searchCancelButton.setOnClickListener(this);

		selectedAdapter.setOnRemoveListener(new SelectedEquipmentListener(this));

		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		searchEdit.addTextChangedListener(new EquipmentSearchTextWatcher(this));

		searchEdit.setOnFocusChangeListener(new EquipmentSearchFocusListener(this));

		listView.setOnItemLongClickListener(new EquipmentLongClickListener(this));

		listView.setOnItemClickListener(new EquipmentItemClickListener(this));
		listView.setOnScrollListener(new EquipmentScrollListener(this));
		listView.setOnRefreshListener(new SelectEquipmentRefreshListener(
				this));
		listView.setItemsCanFocus(true);

	}

	/**
	 * Unflags every item in both lists and leaves only a fresh placeholder, so the count reads 0.
	 */
	final void resetSelection() {
		Iterator cs = this.equipments.iterator();
		Iterator searchEs = searchResults.iterator();
		DeviceInfo de;
		while (cs.hasNext()) {
			de = (DeviceInfo)cs.next();
			de.setSelected(false);
		}
		while (searchEs.hasNext()) {
			de = (DeviceInfo)searchEs.next();
			de.setSelected(false);
		}
		this.selectedEquipments.clear();
		DeviceInfo add = new DeviceInfo();
		add.setType("0");
		this.selectedEquipments.add(add);
	}

	public void updateCount() {
		countButton.setText(getString(R.string.ok) + "("
                + (selectedEquipments.size() - 1) + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 28 with RESULT_OK, an activity launched through ACTION_SEND or
		// ACTION_SEND_MULTIPLE rebuilds its selection from the returned "selects"; any other
		// launch forwards the result and finishes. A non-OK result that still carries data also
		// rebuilds the selection.
		if (requestCode == 28) {
			if (resultCode == RESULT_OK) {
				if(Intent.ACTION_SEND.equals(getIntent().getAction()) ||  Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()))
				{
					ArrayList<DeviceInfo> mySelectedEquipments = (ArrayList<DeviceInfo>) data.getSerializableExtra("selects");
					resetSelection();
					// Each returned item is added (duplicates are skipped) and flagged in the main
					// list.
					Iterator setSelect = mySelectedEquipments.iterator();
					while (setSelect.hasNext()) {
						DeviceInfo member = (DeviceInfo) setSelect.next();
						this.addSelected(member);
						this.markSelected(member);
					}
				}
				else 
				{
					setResult(RESULT_OK, data);
					finish();
					// super is called here because the early return skips the call at the end of
					// the method.
					super.onActivityResult(requestCode, resultCode, data);
					return;
				}
			} else if (data != null) {
				ArrayList<DeviceInfo> mySelectedEquipments = (ArrayList<DeviceInfo>) data.getSerializableExtra("selects");
				resetSelection();
				Iterator setSelect = mySelectedEquipments.iterator();
				while (setSelect.hasNext()) {
					DeviceInfo member = (DeviceInfo) setSelect.next();
					this.addSelected(member);
					this.markSelected(member);
				}
			}
			this.equipmentAdapter.notifyDataSetChanged();
			this.searchAdapter.notifyDataSetChanged();
			// Setting the adapter again makes the strip rebuild its rows from the changed list.
			this.selectedListView.setAdapter(this.selectedAdapter);
			updateCount();			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		equipmentService = ContactService.getInstance((Context) this);
		this.setContentView(R.layout.activity_add_project_equipment);
		selectedEquipments = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra(
				"selects");
		if (selectedEquipments == null) {
			selectedEquipments = new ArrayList<DeviceInfo>();
		}
		shareType =  getIntent().getIntExtra("shareType",0);
		selectType = this.getIntent().getIntExtra("selectType", 7);
		// start always puts extras, so the bundle is present on that path; a missing
		// "equipmentType" reads as 0.
		Bundle bundle = this.getIntent().getExtras();		
		equipmentType = bundle.getInt("equipmentType");
		pointMode = bundle.getBoolean("point");
		initViews();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the addView in initViews.
		windowManager.removeView(indexView);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		this.resumed = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		this.resumed = true;
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.search_cancel_button:
			searchEdit.setText("");
			
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is selected.
			if (selectedEquipments.size() == 1) {
				showToast(getString(R.string.please_select));
				return;
			}
			ArrayList<DeviceInfo> result = new ArrayList<DeviceInfo>();
			result.addAll(selectedEquipments);
			// Drops the trailing placeholder so only real equipment goes back to the caller.
			result.remove(result.size() - 1);
			Intent intent = new Intent();
			intent.putExtra("selects", result);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
