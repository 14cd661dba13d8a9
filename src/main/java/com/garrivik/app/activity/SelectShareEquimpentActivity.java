/*
 * Lets the user pick devices and keeps the picks in selectedEquipments with a placeholder of id
 * "0" last; devices are matched by id only. onCreate reads the passed picks, the type, the
 * equipment type and the point flag, then initViews builds the list, the letter overlay and the
 * selection strip, binds listeners and starts the load behind a 30-second timeout. The count
 * button returns the picks as an OK result. The back button and the back key return them as a
 * cancelled result, so the caller gets the current picks either way.
 */
package com.garrivik.app.activity;

import app.adapter.EquipmentAdapter;
import app.adapter.SelectedEquipmentAdapter;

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
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * @description 设备选择Activity
 */
public class SelectShareEquimpentActivity extends BaseActivity implements View.OnClickListener
{
	int pageCount = 0;

	LinearLayoutForListView horizontalListView;

	PullToRefreshListview listView;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;

	private EditText searchEdit;
	Button searchCancelButton;

	SelectedEquipmentAdapter selectedAdapter;
	EquipmentAdapter equipmentAdapter;
	EquipmentAdapter otherEquipmentAdapter;
	private ContactService service;
	private SideBar sideBar;
	private TextView indexOverlay;
	WindowManager windowManager;

	private final int errorWhat = 1000;
	int offset = 0;
	int maxCount = 999;

	List<DeviceInfo> equipments = new ArrayList<DeviceInfo>();
	List<DeviceInfo> otherEquipments = new ArrayList<DeviceInfo>();
	/**
	 * Set true when a load starts; nothing in this class sets it back to false.
	 */
	boolean sending = false;
	private boolean resumed = false;

	/**
	 * Picks followed by a placeholder with id "0", so the real count is size minus one.
	 */
	ArrayList<DeviceInfo> selectedEquipments = new ArrayList<DeviceInfo>();

	int type;
	int equipmentType;
	private Button countButton;
	private Button backButton;
	private boolean point;

	/**
	 * Uses request code 28. The type and equipmentType values are passed on to both list adapters,
	 * and selects seeds the selection.
	 */
	public static void launch(Activity activity, ArrayList<DeviceInfo> equipments, int type, int equipmentType, boolean point)
	{
		Intent intent = new Intent(activity, SelectShareEquimpentActivity.class);
		intent.putExtra("selects", equipments);
		intent.putExtra("type", type);
		intent.putExtra("equipmentType", equipmentType);
		intent.putExtra("point", point);
		activity.startActivityForResult(intent, 28);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		service = ContactService.getInstance(this);
		// Used as passed; initViews then appends the placeholder to this same list.
		selectedEquipments = (ArrayList<DeviceInfo>) getIntent().getSerializableExtra("selects");
		type = getIntent().getExtras().getInt("type");
		equipmentType = getIntent().getExtras().getInt("equipmentType");
		point = getIntent().getExtras().getBoolean("point");
		System.out.println("type------------------------------>" + type);
		System.out.println("point------------------------>" + point);
		// The extras are read before initViews because the adapters built there need type and
		// equipmentType.
		setContentView(R.layout.activity_contact_select_pro_equipment);
		initViews();
	}

	/**
	 * Unlike the contact screen, devices match by id alone. Inserting at size minus one keeps the
	 * placeholder last, so [D1, placeholder] becomes [D1, D2, placeholder].
	 */
	private void addSelected(DeviceInfo targetEquipment)
	{
		for (DeviceInfo contact : selectedEquipments)
		{
			if (contact.getId().equals(targetEquipment.getId()))
			{
				return;
			}
		}
		selectedEquipments.add(selectedEquipments.size() - 1, targetEquipment);

	}

	private void removeSelected(DeviceInfo targetEquipment)
	{
		// Stops after the first removal, because going on to iterate a list that was just changed
		// would throw ConcurrentModificationException.
		for (DeviceInfo contact : selectedEquipments)
		{
			if (contact.getId().equals(targetEquipment.getId()))
			{
				selectedEquipments.remove(contact);
				break;
			}
		}

	}

	/**
	 * Toasts appear only while resumed is true, which onResume sets and onPause clears.
	 */
	private void showToast(String str)
	{
		if (resumed)
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Clears the check on the first device with the same id in each of the two lists.
	 */
	final void uncheckEquipment(DeviceInfo selectedCand)
	{
		for (DeviceInfo contact : equipments)
		{
			if (contact.getId().equals(selectedCand.getId()))
			{
				contact.setChecked(false);
				break;
			}
		}
		for (DeviceInfo contact : otherEquipments)
		{
			if (contact.getId().equals(selectedCand.getId()))
			{
				contact.setChecked(false);
				break;
			}
		}
	}

	/**
	 * Arms the 30-second timeout before the load task starts; no network check is made first.
	 */
	final void loadEquipments()
	{
		sending = true;
		timeoutHandler.postDelayed(timeoutRunnable, 30000);
		LoadEquipmentsTask task = new LoadEquipmentsTask(this);
		task.start();
	}

	private void initViews()
	{

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);

		sideBar = (SideBar) findViewById(R.id.sideBar);
		// Added straight to the window manager as a window that neither takes touches nor takes
		// focus, so onDestroy has to remove it.
		indexOverlay = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexOverlay.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexOverlay, param);
		sideBar.setTextView(indexOverlay);

		searchEdit = (EditText) findViewById(R.id.search_edit);

		backButton = (Button) findViewById(R.id.back_button);
		countButton = (Button) findViewById(R.id.count_button);
		searchCancelButton = (Button) findViewById(R.id.search_cancel_button);
		horizontalListView = (LinearLayoutForListView) findViewById(R.id.hListView);

		// Both adapters get the same type and equipmentType; only equipmentAdapter is attached at
		// first.
		equipmentAdapter = new EquipmentAdapter(this, equipments, type, equipmentType);
		otherEquipmentAdapter = new EquipmentAdapter(this, otherEquipments, type, equipmentType);
		listView.setAdapter(equipmentAdapter);
		sideBar.setListView(listView);
		// Appended after the passed picks so that it sits last.
		DeviceInfo phoneEquipment = new DeviceInfo();
		phoneEquipment.setId("0");
		selectedEquipments.add(phoneEquipment);
		selectedAdapter = new SelectedEquipmentAdapter(this, selectedEquipments);
		horizontalListView.setAdapter(selectedAdapter);
		updateCountButton();
		bindListeners();
		loadEquipments();

	}

	/**
	 * Field initializers run at construction, before onCreate, so loadEquipments can already post
	 * timeoutRunnable.
	 */
	final Handler timeoutHandler = new EquipmentTimeoutHandler(this);
	final Runnable timeoutRunnable = new EquipmentTimeoutRunnable(this);

	private void bindListeners()
	{
		selectedAdapter.setListener(new EquipmentAdapterListener(this));
		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchCancelButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(new EquipmentSearchTextWatcher(this));
		searchEdit.setOnFocusChangeListener(new EquipmentSearchFocusListener(this));
		listView.setOnItemLongClickListener(new EquipmentItemLongClickListener(this));
		listView.setOnItemClickListener(new EquipmentItemClickListener(this));
		listView.setOnScrollListener(new EquipmentScrollListener2(this));
		listView.setOnRefreshListener(new EquipmentRefreshListener(this));
		listView.setItemsCanFocus(true);

	}

	/**
	 * Unchecks both lists and leaves only the placeholder in the selection.
	 */
	final void resetSelection()
	{
		for (DeviceInfo contact : equipments)
		{
			contact.setChecked(false);
		}
		for (DeviceInfo contact : otherEquipments)
		{
			contact.setChecked(false);
		}
		selectedEquipments.clear();
		DeviceInfo phoneEquipment = new DeviceInfo();
		phoneEquipment.setId("0");
		selectedEquipments.add(phoneEquipment);
	}

	public void updateCountButton()
	{
		// Two picks plus the placeholder give size 3, so the label is the ok string followed by
		// (2).
		countButton.setText(getString(R.string.ok) + "(" + (selectedEquipments.size() - 1) + ")");
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_cancel_button:
			searchEdit.setText("");
			break;
		case R.id.count_button:
			// Size 1 means only the placeholder is there.
			if (selectedEquipments.size() == 1)
				showToast(getString(R.string.please_select));
			else
			{
				// Removes the placeholder from selectedEquipments itself, not from a copy, returns
				// that list, and finishes right away.
				selectedEquipments.remove(selectedEquipments.size() - 1);
				Intent data = new Intent();
				data.putExtra("selects", selectedEquipments);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case R.id.back_button:
			// Back also returns the current picks without the placeholder, but as RESULT_CANCELED,
			// so the caller can tell a confirm from a back.
			selectedEquipments.remove(selectedEquipments.size() - 1);
			Intent data = new Intent();
			data.putExtra("selects", selectedEquipments);
			setResult(RESULT_CANCELED, data);
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy()
	{
		// Removes the window that initViews added.
		windowManager.removeView(indexOverlay);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// 表示按返回键时的操作
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Same as the back button: the picks without the placeholder go back as a cancelled
			// result. The event still goes on to the superclass after finish.
			selectedEquipments.remove(selectedEquipments.size() - 1);
			Intent data = new Intent();
			data.putExtra("selects", selectedEquipments);
			setResult(RESULT_CANCELED, data);
			finish();
			// 后退
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		resumed = true;
		super.onResume();
	}
}
