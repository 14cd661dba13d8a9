/*
 * Shows the details of one reference station handed in through start or startFromFragment, and
 * lets the user act on it. onCreate reads the project, station and referenceId extras and binds
 * the views, onStart fills them through refreshViews, and onClick either opens another activity,
 * shows a menu or dialog, or swaps a fragment into R.id.container on the back stack. Each network
 * action runs in an AsyncTask that checks connectivity, calls an API with the stored user id and
 * token, and treats a reply whose code field is 2 as success, otherwise reporting the reply's
 * message. Successful changes set modified, and only then does leaving return the station and
 * referenceId with RESULT_OK.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;
import app.util.NumberHelper;

import app.core.support.error.ErrorFormatter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.bean.Project;
import com.garrivik.app.bean.Station;
import com.garrivik.app.fragment.EditStationFragment;
import com.garrivik.app.fragment.ReferenceDevicesFragment;
import com.garrivik.app.fragment.LocationFragment;
import com.garrivik.app.service.api.DeviceApi;
import com.garrivik.app.service.api.GroupApi;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.bean.Equipment;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.menu.MenuItem;
import com.garrivik.widget.menu.PopupMenu;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 基准站设备信息
 */
public class RefrenceStationDetailsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * showProgress overwrites this reference with each new dialog; dismissProgress dismisses it
	 * and sets it back to null.
	 */
	private ProgressDialog progressDialog;

	private LinearLayout detailLayout;
	private LinearLayout workStationLayout;
	private LinearLayout fictitiousLayout;
	private TextView nameText;
	private TextView codeText;
	private TextView statusText;
	private TextView heightText;
	private TextView lengthText;
	private TextView widthText;
	private TextView typeText;
	TextView ownerHint;
	Button countButton;
	private LinearLayout flowCardLayout;

	private Button backButton;
	private Button moreButton;
	private Button cancelButton;
	private Button collectionButton;

	/**
	 * Read from the "data" extra in onCreate, then updated in place by the tasks and form
	 * callbacks; it is the object returned to the caller on leaving when modified is set.
	 */
	Station station;
	Project project;
	/**
	 * Compared with String.valueOf(station.getType()) to decide whether this station is the
	 * project's current reference station; CancelStationTask sets it to null.
	 */
	String referenceId;
	/**
	 * Application context set in onCreate; the tasks use it for connectivity checks, preferences
	 * and strings.
	 */
	Context context;
	/**
	 * Posted on handler 30 seconds after a save starts in requestSave.
	 */
	final Runnable timeoutTask = new TimeoutTask(this);
	boolean pending = false;
	private String userId;
	private String userName;

	/**
	 * Receives timeoutTask and the empty message 1000 that requestSave sends when there is no
	 * network.
	 */
	final Handler handler = new ResultHandler(this);
	/**
	 * Set after a successful device change, cancel, title update or form change; the back button
	 * and back key call setResult only when it is true, so an unchanged visit returns no result
	 * data.
	 */
	boolean modified = false;
		
	/**
	 * Writes project, station and referenceId under the keys onCreate reads, and starts with
	 * request code 0 so the calling activity gets the result in its onActivityResult.
	 */
	public static void start(Activity activity, Project project, Station station, String referenceId) {
		Intent intent = new Intent(activity, RefrenceStationDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		bundle.putSerializable("data", station);
		bundle.putString("referenceId", referenceId);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 0);

	}
	/**
	 * Same extras as start, but launched through the fragment so that fragment's onActivityResult
	 * receives the result.
	 */
	public static void startFromFragment(Fragment fragment, Project project, Station station, String referenceId) {
		Intent intent = new Intent(fragment.getActivity(), RefrenceStationDetailsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		bundle.putSerializable("data", station);
		bundle.putString("referenceId", referenceId);
		intent.putExtras(bundle);
		fragment.startActivityForResult(intent, 0);

	}
	
	/**
	 * With no network the handler gets message 1000 at once and no dialog is shown; otherwise a
	 * non-cancelable progress dialog opens and timeoutTask is scheduled 30 000 ms ahead before
	 * SaveThread starts, so the timeout is already pending when the thread runs.
	 */
	final void requestSave(String markName) {
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getResources().getString(R.string.saving), false);
			handler.postDelayed(timeoutTask, 30 * 1000);
			SaveThread thread = new SaveThread(this, markName);
			thread.start();
		} else {
			handler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Builds a new dialog on each call; a touch outside never cancels it, and only when cancelable
	 * is true can the back key cancel it and run ProgressCancelListener. Every call in this class
	 * passes false.
	 */
	private void showProgress(String msg, boolean cancelable) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);// 点击屏幕时不会取消
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
	}

	/**
	 * Returns whether a dialog was showing; CollectionTask and SaveConnectionTask drop their
	 * result when this returns false.
	 */
	final boolean dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Must run after setContentView, since findViewById searches that layout; fields follow
	 * position rather than the ids' names, e.g. layout08 is the row that opens the device form.
	 */
	private void bindViews() {
		detailLayout = (LinearLayout) findViewById(R.id.layout08);
		workStationLayout = (LinearLayout) findViewById(R.id.layout_work_station_list);
		fictitiousLayout = (LinearLayout) findViewById(R.id.fictitiousJZZ_layout);
		nameText = (TextView) findViewById(R.id.textView01);
		codeText = (TextView) findViewById(R.id.textView02);
		statusText = (TextView) findViewById(R.id.textView03);
		heightText = (TextView) findViewById(R.id.textView04);
		lengthText = (TextView) findViewById(R.id.textView05);
		widthText = (TextView) findViewById(R.id.textView06);
		ownerHint = (TextView) findViewById(R.id.textView07);
		flowCardLayout = (LinearLayout) findViewById(R.id.layout_flowcar_ll);
		countButton = (Button) findViewById(R.id.count_button);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		backButton = (Button) findViewById(R.id.back_btn);
		moreButton = (Button) findViewById(R.id.more_btn);
		collectionButton = (Button) findViewById(R.id.collection_mechanisms);
		typeText = (TextView) findViewById(R.id.typeTextView);
	}
	
	/**
	 * True only for a present station whose code starts with "503"; refreshViews and onClick
	 * repeat the same prefix test.
	 */
	private boolean isFictitious()
	{
		return station != null && station.getCode().startsWith("503");
	}

	/**
	 * Sends all nine clickable views to onClick, which dispatches on the view id.
	 */
	private void bindListeners() {
		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		detailLayout.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		collectionButton.setOnClickListener(this);
		fictitiousLayout.setOnClickListener(this);
		workStationLayout.setOnClickListener(this);
		flowCardLayout.setOnClickListener(this);
	}

	/** The form over the details renamed the station's device on the server. */
	public void deviceRenamed(String name) {
		// The location is what codeText shows and what onClick passes as the device name to the
		// form.
		station.setLocation(name);
		stationChanged();
	}

	/** A form over the details changed the station on the server: shown now, handed back on leaving. */
	public void stationChanged() {
		modified = true;
		refreshViews();
	}

	/**
	 * Shows the station's fields and sets which buttons are visible from the station, the project
	 * and the current user.
	 */
	private void refreshViews() {
		if (station != null) {
			// Fields appear under other labels: phone in nameText, location in codeText, code in
			// statusText, and distance, rating and owner in the height, length and width texts.
			nameText.setText(station.getPhone());
			codeText.setText(station.getLocation());
			statusText.setText(station.getCode());
			heightText.setText("" + station.getDistance());
			lengthText.setText("" + station.getRating());
			widthText.setText(station.getOwner());
			if (station.getCode().startsWith("503")) {
				fictitiousLayout.setVisibility(View.VISIBLE);
			}
			else {
				fictitiousLayout.setVisibility(View.GONE);
			}
			// When this station is the project's current reference the owner hint replaces the
			// count button; after a cancel sets referenceId to null the count button returns.
			if (String.valueOf(station.getType()).equals(referenceId)) {
				ownerHint.setVisibility(View.VISIBLE);
				countButton.setVisibility(View.GONE);
			} else {
				ownerHint.setVisibility(View.GONE);
				countButton.setVisibility(View.VISIBLE);
			}
			// The cancel button stays hidden in every case shown here.
			cancelButton.setVisibility(View.GONE);
		}
		// Without a project, neither the count button, the hint nor the cancel button is shown,
		// whatever the station branch above chose.
		if (project == null) {
			countButton.setVisibility(View.GONE);
			ownerHint.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
		// A count of 0 marks the station as private; for a public one the collection button shows
		// only when the user id equals the station's name or address, and the early return keeps
		// the last line from hiding it again.
		if (station.getCount() == 0) {
			typeText.setText(R.string.private_reference_station);
		} else {
			typeText.setText(R.string.public_reference_station);
			if (AppPreferences.getUserId(this).equals(station.getName()) || AppPreferences.getUserId(this).equals(station.getAddress())) {
				collectionButton.setVisibility(View.VISIBLE);
				return;
			}
		}
		collectionButton.setVisibility(View.GONE);
	}

	/**
	 * Sends the station's type and selectedDevice's id to changeDevice; onActivityResult fills
	 * selectedDevice before execute, and both doInBackground and onPostExecute read it.
	 */
	private class ChangeDeviceTask extends AsyncTask<Float, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(Float... params) {
			ExtraBundle retBundle = new ExtraBundle();
			retBundle.setFlag(false);
			String errMsg = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String rs = ReferenceStationApi.changeDevice(AppPreferences.getUserId(context), AppPreferences.getToken(context), String.valueOf(station.getType()), selectedDevice.getId());
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						if (json.getInt("code") == 2) {
							retBundle.setFlag(true);
							return retBundle;
						} else {
							errMsg = json.getString("result");
						}
					} else {
						errMsg = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = ErrorFormatter.format(context, e);
				}
			} else {
				errMsg = context.getString(R.string.network_poor);
			}
			// On any failure the error text travels back in the bundle's name field, which
			// onPostExecute shows.
			retBundle.setName(errMsg);
			return retBundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle retBundle) {
			super.onPostExecute(retBundle);
			dismissProgress();
			if (retBundle.isFlag()) {
				modified = true;
				// Copies the chosen device into the station with the same mapping onClick uses to
				// build the form's DeviceInfo: id to brand, serial to code, name to location,
				// firmware to name, image url to address.
				station.setBrand(selectedDevice.getId());
				station.setCode(selectedDevice.getSerial());
				station.setLocation(selectedDevice.getDeviceName());
				station.setName(selectedDevice.getFirmware());
				station.setAddress(selectedDevice.getImageUrl());
				showToast(R.string.reference_station_device_change_success);
				refreshViews();
			} else {
				showMessage(retBundle.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.changeing_device), false);
		}
	}

	/**
	 * Posts a group message to the project that places the station's phone field between angle
	 * brackets after a fixed string.
	 */
	class SetupStationTask extends AsyncTask<String, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle retBundle = new ExtraBundle();
			retBundle.setFlag(false);
			String errMsg = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String rs = GroupApi.sendGroupMessage(AppPreferences.getUserId(context), AppPreferences.getToken(context), project.getId(), getString(R.string.set_up_datum_station) + "<" + station.getPhone() + ">。");
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						if (json.getInt("code") == 2) {
							retBundle.setFlag(true);
							return retBundle;
						} else {
							errMsg = json.getString("result");
						}
					} else {
						errMsg = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = ErrorFormatter.format(context, e);
				}
			} else {
				errMsg = context.getString(R.string.network_poor);
			}
			retBundle.setName(errMsg);
			return retBundle;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Clears the project's reference station by sending an empty value; on success referenceId
	 * becomes null, so refreshViews shows the count button again and the more menu no longer
	 * offers item 5.
	 */
	class CancelStationTask extends AsyncTask<Float, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(Float... params) {
			ExtraBundle retBundle = new ExtraBundle();
			retBundle.setFlag(false);
			String errMsg = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String rs = ReferenceStationApi.setProjectReferenceStation(AppPreferences.getUserId(context), AppPreferences.getToken(context), project.getId(), "");
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						if (json.getInt("code") == 2) {
							retBundle.setFlag(true);
							return retBundle;
						} else {
							errMsg = json.getString("result");
						}
					} else {
						errMsg = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = ErrorFormatter.format(context, e);
				}
			} else {
				errMsg = context.getString(R.string.network_poor);
			}
			retBundle.setName(errMsg);
			return retBundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle retBundle) {
			super.onPostExecute(retBundle);
			dismissProgress();
			if (retBundle.isFlag()) {
				modified = true;
				referenceId = null;
				showToast(R.string.cancel_success);
				refreshViews();
			} else {
				showMessage(retBundle.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(getString(R.string.canceling), false);
		}
	}

	/**
	 * Saves the station as a collection entry whose JSON parameters b, l and h carry its distance,
	 * rating and owner as strings.
	 */
	class CollectionTask extends AsyncTask<Void, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(Void... params) {
			ExtraBundle retBundle = new ExtraBundle();
			retBundle.setFlag(false);
			String errMsg = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					JSONObject paramsJson = new JSONObject();
					paramsJson.put("b", String.valueOf(station.getDistance()));
					paramsJson.put("l", String.valueOf(station.getRating()));
					paramsJson.put("h", String.valueOf(station.getOwner()));
					int typeInt = station.getType();
					// The brand sent is the station type plus the integer parsed from
					// NumberHelper.digitString(5); Integer.parseInt throws on text that is not a
					// number, and the catch turns that into the error message.
					int brand = typeInt + (Integer.parseInt(NumberHelper.digitString(5)));
					String rs = DeviceApi.saveCollection(String.valueOf(0), AppPreferences.getUserId(context), AppPreferences.getToken(context), station.getPhone() + getString(R.string.refer_station_coon), String.valueOf(5), String.valueOf(brand), paramsJson.toString());
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						if (json.getInt("code") == 2) {
							retBundle.setFlag(true);
							return retBundle;
						} else {
							errMsg = json.getString("result");
						}
					} else {
						errMsg = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = ErrorFormatter.format(context, e);
				}
			} else {
				errMsg = context.getString(R.string.network_poor);
			}
			retBundle.setName(errMsg);
			return retBundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle retBundle) {
			super.onPostExecute(retBundle);
			// If the progress dialog is already gone the result is dropped without any message.
			if (!dismissProgress()) {
				return;
			}
			if (retBundle.isFlag()) {
				showMessage(getString(R.string.collection_ok));
			} else {
				showMessage(retBundle.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(context.getString(R.string.collectioning), false);
		}
	}

	/**
	 * Masked text input; OK hands the entry to PasswordConfirmListener, while cancel only closes
	 * the dialog.
	 */
	final void showPasswordDialog() {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.use_pwd);
		builder.setHint(R.string.please_input_use_pwd);
		builder.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new PasswordConfirmListener(this));
		builder.show();
	}

	/**
	 * Item 0 is always offered. For a station whose code starts with 503, items 1 and 3 need the
	 * user id to equal the station's model; for other stations, items 1, 3, 4 and 6 need it to
	 * equal the station's name or address. Item 5 needs a project role of 1 or less and this
	 * station being the current reference.
	 */
	private void showMoreMenu() {
		PopupMenu popup = new PopupMenu(this, 1);
		popup.addItem(new MenuItem(0, getString(R.string.collect_coon), null));
		if (isFictitious())
		{
			if (AppPreferences.getUserId(this).equals(station.getModel()))
			{
				popup.addItem(new MenuItem(1, getString(R.string.modify_coon), null));
				popup.addItem(new MenuItem(3, getString(R.string.reset_password), null));
			}
		}
		else if(AppPreferences.getUserId(this).equals(station.getName()) || AppPreferences.getUserId(this).equals(station.getAddress())){
			popup.addItem(new MenuItem(1, getString(R.string.modify_coon), null));
			popup.addItem(new MenuItem(3, getString(R.string.reset_password), null));
			popup.addItem(new MenuItem(4, getString(R.string.change_device), null));
			popup.addItem(new MenuItem(6, getString(R.string.equ_setting), null));
		}
		if (project != null && project.getRole() <= 1) {
			if (station != null && String.valueOf(station.getType()).equals(referenceId)) {
				popup.addItem(new MenuItem(5, getString(R.string.cancel_project_reference_station), null));
			}
		}
		popup.setOnItemClickListener(new MenuItemClickListener(this));
		popup.setOnDismissListener(new MenuDismissListener(this));
		popup.show(moreButton);
	}

	/**
	 * Four entries in fixed order; EquipmentItemClickListener receives the one picked.
	 */
	final void showEquipmentMenu() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.equ_setting);
		builder.addItem(getString(R.string.bluetooth_control));
		builder.addItem(getString(R.string.network_control));
		builder.addItem(getString(R.string.wifi_control));
		builder.addItem(getString(R.string.wifi_hot));
		builder.setItemClickListener(new EquipmentItemClickListener(this));
		builder.show();
	}

	/**
	 * Same masked input as showPasswordDialog, but OK goes to ResetPasswordListener.
	 */
	final void showResetPasswordDialog() {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.reset_password);
		builder.setHint(R.string.please_input_use_pwd);
		builder.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new ResetPasswordListener(this));
		builder.show();
	}

	/**
	 * Confirmation tip; only OK runs CountDialogListener.
	 */
	private void showCountDialog() {
		AlertDialogBuilder.Builder alertDialog = new AlertDialogBuilder.Builder(this);
		alertDialog.setTitle(R.string.tip);
		alertDialog.setMessage(R.string.choice_reference_tip);
		alertDialog.setNegativeButton(R.string.cancel, null);
		alertDialog.setPositiveButton(R.string.ok, new CountDialogListener(this));
		alertDialog.show();
	}

	/**
	 * Sends params[0] as the station's new title, so the caller passes exactly one string; the
	 * title is stored on the station in the background before onPostExecute runs.
	 */
	class SaveConnectionTask extends AsyncTask<String, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle retBundle = new ExtraBundle();
			retBundle.setFlag(false);
			String errMsg = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String rs = ReferenceStationApi.updateTitle(AppPreferences.getUserId(context), AppPreferences.getToken(context), String.valueOf(station.getType()), params[0]);
					if (rs != null) {
						JSONObject json = new JSONObject(rs);
						if (json.getInt("code") == 2) {
							station.setTitle(params[0]);
							retBundle.setFlag(true);
							return retBundle;
						} else {
							// This reply puts its error text in "desc", while the other tasks read
							// "result".
							errMsg = json.getString("desc");
						}
					} else {
						errMsg = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					errMsg = ErrorFormatter.format(context, e);
				}
			} else {
				errMsg = context.getString(R.string.network_poor);
			}
			retBundle.setName(errMsg);
			return retBundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle retBundle) {
			super.onPostExecute(retBundle);
			if (!dismissProgress()) {
				return;
			}
			if (retBundle.isFlag()) {
				modified = true;
				showMessage(getString(R.string.set_success));
			} else {
				showMessage(retBundle.getName());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(context.getString(R.string.saving), false);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 26 is handled; any other code is ignored here after the superclass
		// call.
		switch (requestCode) {
			case 26: {
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns Equipment rows; the user picks from the devices he owns.
					ArrayList<Equipment> selects = (ArrayList<Equipment>) data.getSerializableExtra("selects");
					// The list must hold at least one entry, since get(0) is read without a check;
					// only the first pick is used.
					Equipment equipment = selects.get(0);
					selectedDevice = new DeviceInfo();
					selectedDevice.setId(equipment.getId());
					selectedDevice.setSerial(equipment.getImei());
					selectedDevice.setDeviceName(equipment.getName());
					// The firmware slot gets the current user id, which ChangeDeviceTask stores as
					// the station's name; refreshViews and showMoreMenu then match this user for
					// the collection button and the owner menu items.
					selectedDevice.setFirmware(userId);
					selectedDevice.setImageUrl(equipment.getShareId());
					new ChangeDeviceTask().execute();
				}
				break;
			}
		}

	}
	/**
	 * Device picked in onActivityResult, read by ChangeDeviceTask.
	 */
	private DeviceInfo selectedDevice;

	@Override
	public void onClick(View v) {
		// Cases that open an activity, menu or dialog return directly; the three fragment cases
		// break so the single commit at the end adds their transaction to the back stack, which
		// onKeyDown pops before leaving.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction;
		switch (v.getId()) {
			case R.id.layout_work_station_list:
				WorkstationListActivity.start(this, String.valueOf(station.getType()));
				return;
			case R.id.layout08:
				DeviceInfo deviceInfo = new DeviceInfo();
				deviceInfo.setId(station.getBrand());
				deviceInfo.setDeviceName(station.getLocation());
				deviceInfo.setSerial(station.getCode());
				deviceInfo.setFirmware(station.getName());
				deviceInfo.setImageUrl(station.getAddress());

				transaction = fragmentManager.beginTransaction();
				// The second argument to newInstance is true for a 503-prefixed station only when
				// the user id equals its model, and for others only when it equals the station's
				// name or address.
				if (station.getCode().startsWith("503"))
				{
					if (userId.equals(station.getModel()))
					{
						transaction.replace(R.id.container, EditStationFragment.newInstance(deviceInfo, true));
					}
					else
					{
						transaction.replace(R.id.container, EditStationFragment.newInstance(deviceInfo, false));
					}
				}
				else
				{
					if (!userId.equals(station.getName()) && !userId.equals(station.getAddress()))
					{
						transaction.replace(R.id.container, EditStationFragment.newInstance(deviceInfo, false));
					}
					else
					{
						transaction.replace(R.id.container, EditStationFragment.newInstance(deviceInfo, true));
					}
				}
				break;
			case R.id.layout_flowcar_ll:
				FlowCardActivity.start(this, station);
				return;
			case R.id.more_btn:// 更多
				showMoreMenu();
				return;
			case R.id.count_button:
				showCountDialog();
				return;
			case R.id.collection_mechanisms:
				transaction = fragmentManager.beginTransaction();
				transaction.replace(R.id.container, ReferenceDevicesFragment.newInstance(String.valueOf(station.getType())));
				break;
			// Same exit as the back key in onKeyDown, except that open fragments are not popped
			// first.
			case R.id.back_btn:// 返回
				if (modified) {
					Intent i = new Intent();
					i.putExtra("station", station);
					i.putExtra("referenceId", referenceId);
					setResult(RESULT_OK, i);
				}
				finish();
				return;
			case R.id.fictitiousJZZ_layout:
				transaction = fragmentManager.beginTransaction();
				LocationFragment stationInfoFragment = LocationFragment.newInstance(project, null, station);
				transaction.replace(R.id.container, stationInfoFragment);
				break;
			default:
				return;
		}
		// commitAllowingStateLoss lets the commit run even after the activity's state was saved,
		// in which case this transaction may not be restored.
		transaction.addToBackStack(null).commitAllowingStateLoss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for the tasks, which run outside the activity's UI calls.
		context = this.getApplicationContext();
		setContentView(R.layout.activity_refrence_station_details);
		userName = AppPreferences.getToken(this);
		userId = AppPreferences.getUserId(this);
		// Extras are read under the keys that start and startFromFragment write.
		station = (Station) getIntent().getExtras().getSerializable("data");
		referenceId = getIntent().getExtras().getString("referenceId");
		project = (Project) getIntent().getExtras().getSerializable("project");
		bindViews();
		bindListeners();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 ignores repeats from a held back key; open fragments are popped one
		// per press before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStack();
				return true;
			}
			if (modified) {
				Intent i = new Intent();
				i.putExtra("station", station);
				i.putExtra("referenceId", referenceId);
				setResult(RESULT_OK, i);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs after onCreate has bound the views, and again on every return to this screen, so
		// changes made elsewhere are shown.
		refreshViews();
	}
}
