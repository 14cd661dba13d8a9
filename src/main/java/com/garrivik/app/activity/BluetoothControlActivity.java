/*
 * Shows a settings screen for one field device, named by the imei extra, and talks to it over
 * Bluetooth LE, WiFi or a work-station service, sending read and set commands built by
 * BlueCommand. onCreate reads the launch extras, binds the views and hides the sections the device
 * type does not support, which also picks the command prefix and the static
 * BlueCommand.deviceCode. It then registers statusReceiver and prepares the chosen transport.
 * Clicks go through onClick, which checks the connection state held in DeviceManager, validates
 * the input, opens a timed busy dialog and hands the bytes to sendToService. Replies come back as
 * broadcasts that statusReceiver logs and partly decodes, and onDestroy undoes the setup done for
 * the same connectMode.
 */
package com.garrivik.app.activity;

import app.util.HexCodec;
import app.util.SystemUtils;
import app.util.WifiClient;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.BluetoothConnectService;
import com.garrivik.app.service.BluetoothConnection.ConnectionState;
import com.garrivik.app.service.DeviceManager;
import com.garrivik.app.service.WifiService;
import com.garrivik.app.service.WorkStationService;
import com.garrivik.app.service.blue.BlueCommand;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * 设备管理页面布局
 */
public class BluetoothControlActivity extends BaseActivity implements View.OnClickListener {
	public static String TAG = "BluetoothControlActivity";
	/**
	 * Request code for scanning the collector IMEI QR code; onActivityResult routes code 2 into
	 * collectorImeiInput, while request code 1 is the repeater IMEI scan.
	 */
	final int ACTIVITY_COLLECTOR_IMEI_QR = 2;

	// Local Bluetooth adapter
	BluetoothAdapter bluetoothAdapter;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, the
	 * main thread; the scan timeout, the progress timeout and the scroll requests all run through
	 * it and so can touch views.
	 */
	Handler uiHandler = new Handler();
	DeviceManager deviceManager;
	/**
	 * The active LE scan callback, kept so that setScanning(false) can pass the same object to
	 * stopLeScan; it is null whenever no scan was started or the last one was stopped.
	 */
	BluetoothAdapter.LeScanCallback scanCallback;

	// 设备类型
	int deviceType;
	// 0=蓝牙，1=WorkStation，2、3=WIFI
	int connectMode = 0;

	/**
	 * Work mode of a type 2 device as last reported: -1 until a work-mode reply arrives, then 3 or
	 * 1 as set in statusReceiver. applyModeVisibility and the read1, set1, read2 and set2 checks
	 * depend on it.
	 */
	int subMode = -1;

	String imei;
	String userAccount1;

	private LinearLayout networkLayout;
	private LinearLayout differentFromLayout;
	private LinearLayout differentModelLayout;
	private LinearLayout workLayout;
	private LinearLayout starLayout;
	private LinearLayout imeiLayout;
	private LinearLayout boxDirectionLayout;
	private LinearLayout dragAngleLayout;
	private LinearLayout obliqueCalibrationLayout;
	private LinearLayout repetImeiLayout;
	private LinearLayout obliqueAngleLayout;
	private LinearLayout systemImeiLayout;
	private LinearLayout transceiverImeiLayout;
	private LinearLayout networkNoLayout;
	private LinearLayout wifiNameLayout;
	private LinearLayout wifiPasswordLayout;
	private LinearLayout nodeCountLayout;
	private LinearLayout quickOffsetLayout;
	private LinearLayout shortMessageLayout;
	private LinearLayout emergencyLayout;
	private LinearLayout routeLayout;
	private LinearLayout channel1Layout;
	private LinearLayout channel2Layout;
	private LinearLayout diffForwardLayout;
	private LinearLayout workTypeLayout;
	private LinearLayout phoneNumberLayout;
	private LinearLayout receiveSmsLayout;

	private Button backButton;
	Button connectButton;
	private Button resetButton;
	private Button resetLocationButton;
	TextView statusText;
	private TextView titleText;
	private TextView read1Label;
	private TextView set1Label;
	private TextView read2Label;
	private TextView set2Label;
	EditText difference1Input;
	EditText difference2Input;
	String[] difference2Options;
	String[] difference1Options;
	EditText boxImeiInput;
	private EditText boxDirectionInput;
	EditText dragAngleInput;
	EditText repetImeiInput;
	EditText obliqueAngleInput;
	EditText systemImeiInput;
	EditText transceiverImeiInput;
	EditText networkNoInput;
	EditText nodeCountInput;
	EditText wifiNameInput;
	EditText wifiPasswordInput;
	private TextView networkRead;
	private TextView networkSet;
	EditText networkModelInput;
	EditText workModelInput;
	private TextView workSet;
	EditText starOnOffInput;
	private TextView workRead;
	private TextView starSet;
	private TextView starRead;
	private TextView imeiRead;
	private TextView imeiSet;
	private TextView obliqueAngleRead;
	private TextView obliqueAngleSet;
	private TextView boxDirectionRead;
	private TextView boxDirectionSet;
	private TextView dragAngleRead;
	private TextView dragAngleSet;
	private Button obliqueCalibrationReadButton;
	private Button obliqueCalibrationSetButton;
	private TextView systemImeiRead;
	private TextView systemImeiSet;
	private TextView transceiverImeiRead;
	private TextView transceiverImeiSet;
	private TextView wifiNameRead;
	private TextView wifiNameSet;
	private TextView wifiPasswordRead;
	private TextView wifiPasswordSet;
	private Button networkNoSetButton;
	private Button networkNoReadButton;
	private Button nodeCountReadButton;
	private Button nodeCountSetButton;
	private Button nodeTestButton;
	EditText quickOffsetInput;
	private Button quickOffsetSetButton;
	private Button quickOffsetReadButton;
	EditText shortMessageInput;
	private Button shortMessageSetButton;
	private Button shortMessageReadButton;
	EditText emergencyInput;
	private Button emergencySetButton;
	private Button emergencyReadButton;
	EditText routeInput;
	private Button routeSetButton;
	private Button routeReadButton;
	private EditText collectorImeiInput;
	private ImageView collectorBarcodeView;
	EditText channel1Input;
	private Button channel1SetButton;
	private Button channel1ReadButton;
	EditText channel2Input;
	private Button channel2SetButton;
	private Button channel2ReadButton;
	EditText diffForwardInput;
	private Button diffForwardSetButton;
	private Button diffForwardReadButton;
	LinearLayout collectorImeiLayout;
	private EditText controlInput;
	private LinearLayout controlLayout;
	private final int stateOne = 1;
	private final int stateTwo = 2;

	/**
	 * Replaced per deviceType in applyModeVisibility. In WiFi mode 2 this prefix plus imei is
	 * passed as both of the first two createConfig arguments, and stopWifiConnecting removes the
	 * network by the same string.
	 */
	String commandPrefix = BlueCommand.PREFIX_D1;
	/**
	 * Holds only connectTimeoutTask, which is posted and removed on this handler alone, apart from
	 * the tasks queued on uiHandler.
	 */
	private Handler connectTimeoutHandler = new Handler();
	int linkType = 0;// 0=直接，1=经采集器
	boolean needsLogin = false;

	private ImageView barcodeButton;

	// 局部AlertDialog，用于显示没有物联网卡界面
	AlertDialog noTrafficDialog = null;

	String[] starOptions;
	String[] workModelOptions;
	private String[] boxDirectionOptions;
	String[] networkOptions;

	/**
	 * Filled in onCreate from SystemUtils.getDeviceId2 and passed as the account argument of the
	 * repeater and node payloads.
	 */
	private String userAccount = "";
	/**
	 * Role from the launch extras; only 0 may open the reset-location warning.
	 */
	private int permissionLevel = 0;

	/**
	 * Rolling text log of received frames, trimmed to its last 10240 characters in appendDebugData
	 * and shown in dataTextView while the debug view is visible.
	 */
	private String debugLog = "";
	private View debugView;
	private View contentView;
	TextView dataTextView;
	private Button outButton;
	private Button closeOutButton;
	private Button debugButton;
	private Button hideDebugButton;
	private ScrollView scrollView;
	private Button clearEncoderButton;
	private Button tiltAlarmButton;
	EditText workTypeInput;
	private TextView workTypeRead;
	private TextView workTypeSet;
	private TextView phoneNumberRead;
	EditText phoneNumberInput;
	private TextView phoneNumberSet;
	private TextView receiveSmsRead;
	EditText receiveSmsInput;
	private TextView receiveSmsSet;

	/**
	 * The single busy dialog tracked by showProgress and dismissProgress; null when none is open.
	 */
	private ProgressDialog progressDialog;

	/**
	 * When true, the next refresh in a state other than SEARCHING, CONNECTING or CONNECTED reports
	 * a finished restart and closes the busy dialog; refreshConnectionStatus clears it again.
	 */
	boolean restartPending = false;

	/**
	 * Created only in WiFi modes 2 and 3; the Bluetooth and work-station paths do not use it.
	 */
	WifiClient wifiClient;

	/**
	 * The extra keys written here must match the ones read in onCreate, where a missing type
	 * defaults to 2 and a missing mode and role to 0. The imei extra has no default, and later
	 * code calls imei.length() and imei.equals, so it must be non-null.
	 */
	public static void launch(Activity activity, String imei, int deviceType, int connectMode, int permissionLevel) {
		Intent intent = new Intent(activity, BluetoothControlActivity.class);
		intent.putExtra("imei", imei);
		intent.putExtra("type", deviceType);
		intent.putExtra("mode", connectMode);
		intent.putExtra("role", permissionLevel);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_control);

		// The connection state lives in DeviceManager's connection object, not in this activity;
		// every mode reads and writes it there, and it is shared with the services.
		deviceManager = DeviceManager.getInstance(this);
		imei = getIntent().getStringExtra("imei");
		deviceType = getIntent().getIntExtra("type", 2);
		connectMode = getIntent().getIntExtra("mode", 0);
		permissionLevel = getIntent().getIntExtra("role", 0);

		// Both difference pickers list the same options; the set buttons send the chosen index,
		// not the text.
		difference2Options = getResources().getStringArray(R.array.difference_module);
		difference1Options = getResources().getStringArray(R.array.difference_module);
		boxDirectionOptions = getResources().getStringArray(R.array.box_directions);
		networkOptions = getResources().getStringArray(R.array.set_network);
		workModelOptions = getResources().getStringArray(R.array.work_model);
		starOptions = getResources().getStringArray(R.array.star_information);
		userAccount = SystemUtils.getDeviceId2(this);

		// Views must be bound before applyModeVisibility hides them. applyModeVisibility must run
		// before initConnectionMode, because it sets commandPrefix, which the WiFi connect path
		// uses to name the network.
		bindViews();
		applyModeVisibility();
		initConnectionMode();

	}

	/**
	 * 初始化连接模式
	 */
	private void initConnectionMode() {
		// Any other mode value matches no branch, so no receiver is registered; cleanupConnection
		// also skips such values, which keeps registration and unregistration paired.
		if (connectMode == 0) {
			initBluetoothMode();
		} else if (connectMode == 2) {
			initWifiMonitor();
		} else if (connectMode == 1) {
			initWorkStationMode();
		} else if (connectMode == 3) {
			initWifiMode();
			// Mode 3 also shows a tip whose button opens the system WiFi settings.
			showWifiHotTip();
		}
	}

	/**
	 * 初始化WorkStation模式
	 */
	private void initWorkStationMode() {

		// Work-station mode starts unconnected and listens only for the service's notify action.
		// statusReceiver treats every action other than ACTION_DATA as a state change, so these
		// broadcasts only refresh the status line.
		deviceManager.getConnection().setState(ConnectionState.UNCONNECT);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
		registerReceiver(statusReceiver, intentFilter);

	}

	/**
	 * 初始化蓝牙模式
	 */
	private void initBluetoothMode() {
		// Bluetooth mode listens for data frames and state changes; setScanning and
		// updateConnectionState broadcast ACTION_STATE, so UI refreshes arrive through this
		// receiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DeviceManager.ACTION_DATA);
		intentFilter.addAction(DeviceManager.ACTION_STATE);
		registerReceiver(statusReceiver, intentFilter);

		checkBluetoothAdapter();
	}

	/**
	 * 初始化WIFI模式
	 */
	private void initWifiMode() {
		// Mode 3 only builds the WiFi client and the receiver here; the service starts when the
		// connect button is pressed.
		this.wifiClient = new WifiClient(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DeviceManager.ACTION_DATA);
		intentFilter.addAction(DeviceManager.ACTION_STATE);
		registerReceiver(statusReceiver, intentFilter);
	}

	/**
	 * 初始化控件
	 */
	private void bindViews() {

		networkLayout = (LinearLayout) this.findViewById(R.id.networkLayout);
		differentFromLayout = (LinearLayout) this.findViewById(R.id.diffrent_from_layout);
		differentModelLayout = (LinearLayout) this.findViewById(R.id.diffrent_model_layout);
		workLayout = (LinearLayout) this.findViewById(R.id.workLayout);
		starLayout = (LinearLayout) this.findViewById(R.id.starLayout);
		imeiLayout = (LinearLayout) this.findViewById(R.id.imeiLayout);
		boxDirectionLayout = (LinearLayout) this.findViewById(R.id.boxDirectionLayout);
		dragAngleLayout = (LinearLayout) this.findViewById(R.id.dragAngleLayout);
		obliqueCalibrationLayout = (LinearLayout) this.findViewById(R.id.obliqueCalibrationLayout);
		repetImeiLayout = (LinearLayout) this.findViewById(R.id.repetImeiLayout);
		obliqueAngleLayout = (LinearLayout) this.findViewById(R.id.obliqueAngleLayout);
		systemImeiLayout = (LinearLayout) this.findViewById(R.id.systemImeiLayout);
		transceiverImeiLayout = (LinearLayout) this.findViewById(R.id.transceiverJZZImeiLayout);
		networkNoLayout = (LinearLayout) this.findViewById(R.id.networkNoLayout);
		wifiNameLayout = (LinearLayout) this.findViewById(R.id.wifiNameLayout);
		wifiPasswordLayout = (LinearLayout) this.findViewById(R.id.wifiPasswordLayout);
		nodeCountLayout = (LinearLayout) this.findViewById(R.id.nodeCountLayout);
		workTypeLayout = (LinearLayout) this.findViewById(R.id.workTypeLayout);
		phoneNumberLayout = (LinearLayout) this.findViewById(R.id.phoneNumLayout);
		receiveSmsLayout = (LinearLayout) this.findViewById(R.id.receiveSmsLayout);
		barcodeButton = (ImageView) this.findViewById(R.id.btn_barcode);
		backButton = (Button) this.findViewById(R.id.backButton);
		connectButton = (Button) this.findViewById(R.id.connect);
		resetButton = (Button) this.findViewById(R.id.reset);
		resetLocationButton = (Button) this.findViewById(R.id.resetLocationJZZ);
		statusText = (TextView) this.findViewById(R.id.status);
		titleText = (TextView) this.findViewById(R.id.equ_name);
		titleText.setText(R.string.equ_setting);
		read1Label = (TextView) this.findViewById(R.id.read1);
		set1Label = (TextView) this.findViewById(R.id.set1);
		read2Label = (TextView) this.findViewById(R.id.read2);
		set2Label = (TextView) this.findViewById(R.id.set2);
		difference1Input = (EditText) this.findViewById(R.id.difference1);
		difference2Input = (EditText) this.findViewById(R.id.difference2);
		boxImeiInput = (EditText) this.findViewById(R.id.box_imei);
		boxDirectionInput = (EditText) this.findViewById(R.id.boxDirection);
		dragAngleInput = (EditText) this.findViewById(R.id.dragAngle);
		repetImeiInput = (EditText) this.findViewById(R.id.repetImei);
		obliqueAngleInput = (EditText) this.findViewById(R.id.obliqueAngle);
		systemImeiInput = (EditText) this.findViewById(R.id.systemImei);
		transceiverImeiInput = (EditText) this.findViewById(R.id.transceiverJZZImei);
		networkNoInput = (EditText) this.findViewById(R.id.networkNoEditText);
		nodeCountInput = (EditText) this.findViewById(R.id.nodeCountEditText);
		networkRead = (TextView) this.findViewById(R.id.network_read);
		networkSet = (TextView) this.findViewById(R.id.network_set);
		networkModelInput = (EditText) this.findViewById(R.id.network_model);
		workModelInput = (EditText) this.findViewById(R.id.work_model);
		starOnOffInput = (EditText) this.findViewById(R.id.star_on_off);
		workSet = (TextView) this.findViewById(R.id.work_set);
		workRead = (TextView) this.findViewById(R.id.work_read);
		starSet = (TextView) this.findViewById(R.id.star_set);
		starRead = (TextView) this.findViewById(R.id.star_read);
		imeiRead = (TextView) this.findViewById(R.id.imei_read);
		imeiSet = (TextView) this.findViewById(R.id.imei_set);
		obliqueAngleRead = (TextView) this.findViewById(R.id.oblique_angle_read);
		obliqueAngleSet = (TextView) this.findViewById(R.id.oblique_angle_set);
		boxDirectionRead = (TextView) this.findViewById(R.id.box_direction_read);
		boxDirectionSet = (TextView) this.findViewById(R.id.box_direction_set);
		dragAngleRead = (TextView) this.findViewById(R.id.drag_angle_read);
		dragAngleSet = (TextView) this.findViewById(R.id.drag_angle_set);
		obliqueCalibrationReadButton = (Button) this.findViewById(R.id.oblique_calibration_read);
		obliqueCalibrationSetButton = (Button) this.findViewById(R.id.oblique_calibration_set);
		systemImeiRead = (TextView) this.findViewById(R.id.systemImei_read);
		systemImeiSet = (TextView) this.findViewById(R.id.systemImei_set);
		transceiverImeiRead = (TextView) this.findViewById(R.id.transceiverJZZImei_read);
		transceiverImeiSet = (TextView) this.findViewById(R.id.transceiverJZZImei_set);
		wifiNameLayout = (LinearLayout) this.findViewById(R.id.wifiNameLayout);
		wifiNameRead = (TextView) this.findViewById(R.id.wifi_name_read);
		wifiNameSet = (TextView) this.findViewById(R.id.wifi_name_set);
		wifiNameInput = (EditText) this.findViewById(R.id.wifiName);
		wifiPasswordLayout = (LinearLayout) this.findViewById(R.id.wifiPasswordLayout);
		wifiPasswordRead = (TextView) this.findViewById(R.id.wifi_password_read);
		wifiPasswordSet = (TextView) this.findViewById(R.id.wifi_password_set);
		wifiPasswordInput = (EditText) this.findViewById(R.id.wifiPassword);
		networkNoSetButton = (Button) this.findViewById(R.id.networkNoSetButton);
		networkNoReadButton = (Button) this.findViewById(R.id.networkNoReadButton);
		nodeCountSetButton = (Button) this.findViewById(R.id.nodeCountSetButton);
		nodeCountReadButton = (Button) this.findViewById(R.id.nodeCountReadButton);
		nodeTestButton = (Button) this.findViewById(R.id.nodeTestButton);
		quickOffsetLayout = (LinearLayout) this.findViewById(R.id.quickOffsetLayout);
		quickOffsetInput = (EditText) this.findViewById(R.id.quickOffsetEditText);
		quickOffsetSetButton = (Button) this.findViewById(R.id.quickOffsetSetButton);
		quickOffsetReadButton = (Button) this.findViewById(R.id.quickOffsetReadButton);
		shortMessageLayout = (LinearLayout) this.findViewById(R.id.shortMessageLayout);
		shortMessageInput = (EditText) this.findViewById(R.id.shortMessageEditText);
		shortMessageSetButton = (Button) this.findViewById(R.id.shortMessageSetButton);
		shortMessageReadButton = (Button) this.findViewById(R.id.shortMessageReadButton);
		emergencyLayout = (LinearLayout) this.findViewById(R.id.emergencyLayout);
		emergencyInput = (EditText) this.findViewById(R.id.emergencyEditText);
		emergencySetButton = (Button) this.findViewById(R.id.emergencySetButton);
		emergencyReadButton = (Button) this.findViewById(R.id.emergencyReadButton);
		routeLayout = (LinearLayout) this.findViewById(R.id.routeLayout);
		routeInput = (EditText) this.findViewById(R.id.routeEditText);
		routeSetButton = (Button) this.findViewById(R.id.routeSetButton);
		routeReadButton = (Button) this.findViewById(R.id.routeReadButton);
		channel1Layout = (LinearLayout) this.findViewById(R.id.channel1Layout);
		channel1Input = (EditText) this.findViewById(R.id.channel1EditText);
		channel1SetButton = (Button) this.findViewById(R.id.channel1SetButton);
		channel1ReadButton = (Button) this.findViewById(R.id.channel1ReadButton);
		channel2Layout = (LinearLayout) this.findViewById(R.id.channel2Layout);
		channel2Input = (EditText) this.findViewById(R.id.channel2EditText);
		channel2SetButton = (Button) this.findViewById(R.id.channel2SetButton);
		channel2ReadButton = (Button) this.findViewById(R.id.channel2ReadButton);
		diffForwardLayout = (LinearLayout) this.findViewById(R.id.diffForwardLayout);
		diffForwardInput = (EditText) this.findViewById(R.id.diffForwardEditText);
		diffForwardSetButton = (Button) this.findViewById(R.id.diffForwardSetButton);
		diffForwardReadButton = (Button) this.findViewById(R.id.diffForwardReadButton);
		contentView = this.findViewById(R.id.contentView);
		debugView = this.findViewById(R.id.debugView);
		dataTextView = (TextView) this.findViewById(R.id.dataTextView);
		outButton = (Button) this.findViewById(R.id.outButton);
		closeOutButton = (Button) this.findViewById(R.id.closeOutButton);
		debugButton = (Button) this.findViewById(R.id.debugButton);
		hideDebugButton = (Button) this.findViewById(R.id.hideDebugButton);
		scrollView = (ScrollView) this.findViewById(R.id.scrollView);

		clearEncoderButton = (Button) this.findViewById(R.id.clearEncoderButton);
		tiltAlarmButton = (Button) this.findViewById(R.id.tiltAlarmButton);
		controlLayout = (LinearLayout) this.findViewById(R.id.controlLayout);
		controlInput = (EditText) this.findViewById(R.id.controlEditText);
		collectorBarcodeView = (ImageView) this.findViewById(R.id.collectorBarcode);
		collectorImeiLayout = (LinearLayout) this.findViewById(R.id.collectorImeiLayout);
		collectorImeiInput = (EditText) this.findViewById(R.id.collectorImeiEditText);

		workTypeInput = (EditText) this.findViewById(R.id.work_type);
		workTypeRead = (TextView) this.findViewById(R.id.work_type_read);
		workTypeSet = (TextView) this.findViewById(R.id.work_type_set);
		phoneNumberRead = (TextView) this.findViewById(R.id.phone_number_read);
		phoneNumberInput = (EditText) this.findViewById(R.id.phone_number);
		phoneNumberSet = (TextView) this.findViewById(R.id.phone_number_set);
		receiveSmsRead = (TextView) this.findViewById(R.id.receive_sms_read);
		receiveSmsInput = (EditText) this.findViewById(R.id.receive_sms);
		receiveSmsSet = (TextView) this.findViewById(R.id.receive_sms_set);

		// Every interactive view routes to onClick, which dispatches on the view id; a view
		// registered here that has no case in the switch reaches the default branch and does
		// nothing.
		collectorImeiLayout.setOnClickListener(this);
		collectorBarcodeView.setOnClickListener(this);
		networkRead.setOnClickListener(this);
		networkSet.setOnClickListener(this);
		networkModelInput.setOnClickListener(this);
		outButton.setOnClickListener(this);
		closeOutButton.setOnClickListener(this);
		debugButton.setOnClickListener(this);
		hideDebugButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		connectButton.setOnClickListener(this);
		resetButton.setOnClickListener(this);
		read1Label.setOnClickListener(this);
		set1Label.setOnClickListener(this);
		difference1Input.setOnClickListener(this);
		read2Label.setOnClickListener(this);
		set2Label.setOnClickListener(this);
		difference2Input.setOnClickListener(this);
		boxDirectionInput.setOnClickListener(this);
		dragAngleInput.setOnClickListener(this);
		resetLocationButton.setOnClickListener(this);
		workModelInput.setOnClickListener(this);
		starOnOffInput.setOnClickListener(this);
		workSet.setOnClickListener(this);
		workRead.setOnClickListener(this);
		starSet.setOnClickListener(this);
		starRead.setOnClickListener(this);
		imeiSet.setOnClickListener(this);
		imeiRead.setOnClickListener(this);
		boxDirectionRead.setOnClickListener(this);
		boxDirectionSet.setOnClickListener(this);
		dragAngleRead.setOnClickListener(this);
		dragAngleSet.setOnClickListener(this);
		obliqueCalibrationReadButton.setOnClickListener(this);
		obliqueCalibrationSetButton.setOnClickListener(this);
		obliqueAngleRead.setOnClickListener(this);
		obliqueAngleSet.setOnClickListener(this);
		systemImeiRead.setOnClickListener(this);
		systemImeiSet.setOnClickListener(this);
		transceiverImeiRead.setOnClickListener(this);
		transceiverImeiSet.setOnClickListener(this);
		wifiNameRead.setOnClickListener(this);
		wifiNameSet.setOnClickListener(this);
		wifiPasswordRead.setOnClickListener(this);
		wifiPasswordSet.setOnClickListener(this);
		networkNoSetButton.setOnClickListener(this);
		networkNoReadButton.setOnClickListener(this);
		nodeCountSetButton.setOnClickListener(this);
		nodeCountReadButton.setOnClickListener(this);
		nodeTestButton.setOnClickListener(this);
		quickOffsetInput.setOnClickListener(this);
		quickOffsetSetButton.setOnClickListener(this);
		quickOffsetReadButton.setOnClickListener(this);
		routeInput.setOnClickListener(this);
		routeSetButton.setOnClickListener(this);
		routeReadButton.setOnClickListener(this);
		channel1Input.setOnClickListener(this);
		channel1SetButton.setOnClickListener(this);
		channel1ReadButton.setOnClickListener(this);
		channel2Input.setOnClickListener(this);
		channel2SetButton.setOnClickListener(this);
		channel2ReadButton.setOnClickListener(this);
		diffForwardInput.setOnClickListener(this);
		diffForwardSetButton.setOnClickListener(this);
		diffForwardReadButton.setOnClickListener(this);
		shortMessageSetButton.setOnClickListener(this);
		shortMessageReadButton.setOnClickListener(this);

		emergencyInput.setOnClickListener(this);
		emergencySetButton.setOnClickListener(this);
		emergencyReadButton.setOnClickListener(this);
		barcodeButton.setOnClickListener(this);
		clearEncoderButton.setOnClickListener(this);
		tiltAlarmButton.setOnClickListener(this);
		controlInput.setOnClickListener(this);
		workTypeInput.setOnClickListener(this);
		workTypeRead.setOnClickListener(this);
		workTypeSet.setOnClickListener(this);
		phoneNumberRead.setOnClickListener(this);
		phoneNumberInput.setOnClickListener(this);
		phoneNumberSet.setOnClickListener(this);
		receiveSmsRead.setOnClickListener(this);
		receiveSmsInput.setOnClickListener(this);
		receiveSmsSet.setOnClickListener(this);

		// Long-pressing the debug log copies its whole text to the clipboard.
		dataTextView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				ClipboardManager cmb = (ClipboardManager) BluetoothControlActivity.this
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setPrimaryClip(ClipData.newPlainText(null, dataTextView.getText()));
				// Returning false leaves the long press unconsumed, so the view's own long-press
				// handling still runs.
				return false;
			}
		});

	}

	/**
	 * Bluetooth is used only above API level 18; below that bluetoothAdapter stays null, and
	 * startBluetoothScan later reports that Bluetooth 4 is not supported.
	 */
	private void checkBluetoothAdapter() {
		if (Build.VERSION.SDK_INT > 18) {
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!bluetoothAdapter.isEnabled()) {
				// The enable request is started without a request code, so no result comes back
				// here; scanning starts only on a later press of connect.
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivity(enableIntent);
			}
		} else {
			showMessage(getString(R.string.bluetooth_not_support));

		}
	}

	/**
	 * 根据设备类型设置控件可见性
	 */
	final void applyModeVisibility() {
		// These ten sections start hidden for every type; each branch below then shows only the
		// sections its device family supports.
		quickOffsetLayout.setVisibility(View.GONE);
		shortMessageLayout.setVisibility(View.GONE);
		emergencyLayout.setVisibility(View.GONE);
		clearEncoderButton.setVisibility(View.GONE);
		tiltAlarmButton.setVisibility(View.GONE);
		controlLayout.setVisibility(View.GONE);
		collectorImeiLayout.setVisibility(View.GONE);
		workTypeLayout.setVisibility(View.GONE);
		phoneNumberLayout.setVisibility(View.GONE);
		receiveSmsLayout.setVisibility(View.GONE);

		// Each branch sets the static BlueCommand.deviceCode and this screen's commandPrefix
		// together, so both name the same device family; the static value stays set after this
		// screen closes.
		if (deviceType == 3) {
			imeiLayout.setVisibility(View.GONE);
			workLayout.setVisibility(View.VISIBLE);
			starLayout.setVisibility(View.GONE);
			differentFromLayout.setVisibility(View.GONE);
			BlueCommand.deviceCode = "D2";
			commandPrefix = BlueCommand.PREFIX_D2;
			boxDirectionLayout.setVisibility(View.GONE);
			dragAngleLayout.setVisibility(View.GONE);
			obliqueCalibrationLayout.setVisibility(View.GONE);
			obliqueAngleLayout.setVisibility(View.GONE);
			repetImeiLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			transceiverImeiLayout.setVisibility(View.GONE);
		} else if (deviceType == 1) {
			imeiLayout.setVisibility(View.VISIBLE);
			workLayout.setVisibility(View.VISIBLE);
			starLayout.setVisibility(View.GONE);
			differentModelLayout.setVisibility(View.GONE);
			BlueCommand.deviceCode = "D1";
			commandPrefix = BlueCommand.PREFIX_D1;
			boxDirectionLayout.setVisibility(View.GONE);
			obliqueCalibrationLayout.setVisibility(View.GONE);
			obliqueAngleLayout.setVisibility(View.GONE);
			repetImeiLayout.setVisibility(View.GONE);
			resetLocationButton.setVisibility(View.GONE);
			dragAngleLayout.setVisibility(View.VISIBLE);
			systemImeiLayout.setVisibility(View.VISIBLE);
			transceiverImeiLayout.setVisibility(View.VISIBLE);
		} else if (deviceType == 2) {
			imeiLayout.setVisibility(View.GONE);
			BlueCommand.deviceCode = "D5";
			commandPrefix = BlueCommand.PREFIX_D5;
			differentFromLayout.setVisibility(View.VISIBLE);
			differentModelLayout.setVisibility(View.VISIBLE);
			workLayout.setVisibility(View.VISIBLE);
			starLayout.setVisibility(View.VISIBLE);
			boxDirectionLayout.setVisibility(View.GONE);
			dragAngleLayout.setVisibility(View.VISIBLE);
			obliqueCalibrationLayout.setVisibility(View.GONE);
			obliqueAngleLayout.setVisibility(View.GONE);
			repetImeiLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			transceiverImeiLayout.setVisibility(View.GONE);
			networkNoLayout.setVisibility(View.GONE);
			nodeCountLayout.setVisibility(View.GONE);
			nodeTestButton.setVisibility(View.GONE);

			quickOffsetLayout.setVisibility(View.VISIBLE);
			routeLayout.setVisibility(View.VISIBLE);
			channel1Layout.setVisibility(View.VISIBLE);
			channel2Layout.setVisibility(View.GONE);
			diffForwardLayout.setVisibility(View.GONE);
			emergencyLayout.setVisibility(View.VISIBLE);

			systemImeiLayout.setVisibility(View.GONE);
			// subMode 3 (reported as '1') shows reset-location. subMode 1 (reported as '2') shows
			// the two IMEI rows. At -1, before any work-mode reply, all three stay hidden.
			if (subMode == 3) {
				resetLocationButton.setVisibility(View.VISIBLE);
				transceiverImeiLayout.setVisibility(View.GONE);
				imeiLayout.setVisibility(View.GONE);
			} else if (subMode == 1) {
				resetLocationButton.setVisibility(View.GONE);
				imeiLayout.setVisibility(View.VISIBLE);
				transceiverImeiLayout.setVisibility(View.VISIBLE);
			} else {
				resetLocationButton.setVisibility(View.GONE);
				imeiLayout.setVisibility(View.GONE);
				transceiverImeiLayout.setVisibility(View.GONE);
			}

			workTypeLayout.setVisibility(View.VISIBLE);
			phoneNumberLayout.setVisibility(View.VISIBLE);
			receiveSmsLayout.setVisibility(View.VISIBLE);
			obliqueAngleLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			// Types 2, 6 and 8 and unknown types return early, so only types 3 and 1 reach the
			// shared tail at the end of this method.
			return;
		} else if (deviceType == 6) {
			networkLayout.setVisibility(View.GONE);
			resetLocationButton.setVisibility(View.GONE);
			BlueCommand.deviceCode = "D6";
			commandPrefix = BlueCommand.PREFIX_D6;
			differentFromLayout.setVisibility(View.GONE);
			imeiLayout.setVisibility(View.GONE);
			differentModelLayout.setVisibility(View.GONE);
			workLayout.setVisibility(View.GONE);
			starLayout.setVisibility(View.GONE);
			dragAngleLayout.setVisibility(View.GONE);

			boxDirectionLayout.setVisibility(View.VISIBLE);
			obliqueCalibrationLayout.setVisibility(View.GONE);
			obliqueAngleLayout.setVisibility(View.GONE);
			repetImeiLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			transceiverImeiLayout.setVisibility(View.GONE);
			networkNoLayout.setVisibility(View.GONE);
			wifiNameLayout.setVisibility(View.GONE);
			wifiPasswordLayout.setVisibility(View.GONE);
			nodeCountLayout.setVisibility(View.GONE);
			nodeTestButton.setVisibility(View.GONE);

			routeLayout.setVisibility(View.GONE);
			channel1Layout.setVisibility(View.VISIBLE);
			channel2Layout.setVisibility(View.GONE);
			diffForwardLayout.setVisibility(View.GONE);
			emergencyLayout.setVisibility(View.VISIBLE);
			obliqueAngleLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			return;
		} else if (deviceType == 8) {
			resetLocationButton.setVisibility(View.GONE);
			BlueCommand.deviceCode = "D3";
			commandPrefix = BlueCommand.PREFIX_D3;
			differentFromLayout.setVisibility(View.GONE);
			imeiLayout.setVisibility(View.GONE);
			differentModelLayout.setVisibility(View.GONE);
			workLayout.setVisibility(View.GONE);
			starLayout.setVisibility(View.GONE);
			dragAngleLayout.setVisibility(View.GONE);

			boxDirectionLayout.setVisibility(View.GONE);
			obliqueCalibrationLayout.setVisibility(View.VISIBLE);
			obliqueAngleLayout.setVisibility(View.VISIBLE);
			repetImeiLayout.setVisibility(View.VISIBLE);
			systemImeiLayout.setVisibility(View.GONE);
			transceiverImeiLayout.setVisibility(View.GONE);
			networkNoLayout.setVisibility(View.VISIBLE);
			wifiNameLayout.setVisibility(View.VISIBLE);
			wifiPasswordLayout.setVisibility(View.VISIBLE);

			routeLayout.setVisibility(View.GONE);
			channel1Layout.setVisibility(View.VISIBLE);
			channel2Layout.setVisibility(View.VISIBLE);
			diffForwardLayout.setVisibility(View.VISIBLE);
			shortMessageLayout.setVisibility(View.VISIBLE);
			emergencyLayout.setVisibility(View.VISIBLE);
			clearEncoderButton.setVisibility(View.VISIBLE);
			tiltAlarmButton.setVisibility(View.VISIBLE);
			controlLayout.setVisibility(View.VISIBLE);
			phoneNumberLayout.setVisibility(View.VISIBLE);
			receiveSmsLayout.setVisibility(View.VISIBLE);
			obliqueAngleLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			return;
		} else {
			// Unknown types keep the layout's own visibility for everything except the sections
			// hidden at the top.
			obliqueAngleLayout.setVisibility(View.GONE);
			systemImeiLayout.setVisibility(View.GONE);
			return;
		}
		// Shared tail for types 3 and 1: network number, node count, node test, route, the second
		// channel and diff-forward are hidden, and the first channel is shown.
		networkNoLayout.setVisibility(View.GONE);
		nodeCountLayout.setVisibility(View.GONE);
		nodeTestButton.setVisibility(View.GONE);
		routeLayout.setVisibility(View.GONE);
		channel1Layout.setVisibility(View.VISIBLE);
		channel2Layout.setVisibility(View.GONE);
		diffForwardLayout.setVisibility(View.GONE);
		obliqueAngleLayout.setVisibility(View.GONE);
		systemImeiLayout.setVisibility(View.GONE);
	}

	/**
	 * 没有流量卡或者参数错误的提示
	 */
	final void showNoTrafficCardDialog() {
		// Only one instance is shown at a time; the cancel listener clears the field, so a later
		// SIM error can open it again.
		if (noTrafficDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error_desc));
			builder.setMessage(getString(R.string.no_traffic_card));
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					noTrafficDialog = null;
				}
			});
			// builder.show() builds the dialog, shows it and returns it, so the field is non-null
			// from here on.
			noTrafficDialog = builder.show();
		}
	}

	/**
	 * 界面上显示连接状态
	 */
	final void refreshConnectionStatus() {

		// Maps the shared state onto the status line and the button label. SEARCHING and
		// CONNECTING offer stop, CONNECTED offers disconnect, and any other state offers connect.
		ConnectionState connectionState = deviceManager.getConnection().getState();
		// 蓝牙扫描中
		if (connectionState == ConnectionState.SEARCHING) {
			statusText.setText(getString(R.string.being_search) + imei);
			connectButton.setText(getString(R.string.stop));
		} else if (connectionState == ConnectionState.CONNECTING) {
			statusText.setText(getString(R.string.conneting) + imei);
			connectButton.setText(getString(R.string.stop));
			// 设备已连接
		} else if (connectionState == ConnectionState.CONNECTED) {
			statusText.setText(getString(R.string.already_conneted) + imei);
			connectButton.setText(getString(R.string.discon));
			// This message is shown on every call made while the state is CONNECTED, and each
			// state broadcast leads to such a call.
			showMessage(getString(R.string.connect_ok));
			// 未连接
		} else {
			// While a restart is pending, the drop to an unconnected state is taken as the restart
			// finishing, so the busy dialog closes and success is reported once.
			if (restartPending) {
				restartPending = false;
				dismissProgress();
				showMessage(getString(R.string.restart_success));
			}
			statusText.setText(getString(R.string.no_conection_eqm));
			connectButton.setText(getString(R.string.connect));
		}

	}

	/**
	 * Registered by the init method that matches connectMode and unregistered by the matching stop
	 * method from onDestroy.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Byte 11 of a data frame is read as the command code, byte 12 as the payload length,
			// and the payload as starting at byte 13; appendDebugData and parseDeviceStatus use
			// the same layout.
			if (DeviceManager.ACTION_DATA.equals(action)) {
				byte[] data = intent.getByteArrayExtra("data");
				if (data != null) {
					// The hex text is kept alongside the raw bytes because the node-test parser
					// cuts its IMEI field out of the hex text.
					String hex = HexCodec.bytesToHex(data);
					appendDebugData(hex, data);
					// 节点测试的返回
					if (data[11] == 0x37) {
						// Offset 13 is the first payload byte.
						parseDeviceStatus(data, hex, 13);
					}
					// 工作模式的返回: "1" 基准站模式 (subMode 3), "2" 移动站模式 (subMode 1)
					if (data[11] == 0x29 && (data[13] == '1' || data[13] == '2')) {
						subMode = data[13] == '1' ? 3 : 1;
						// Re-running the visibility rules is what updates the layout; read1, set1,
						// read2 and set2 read the new subMode on their next press.
						applyModeVisibility();
					}
				}
			} else {
				refreshConnectionStatus();
			}
		}
	};

	/**
	 * Appends one line per frame: the time, the command code in hex and a decoded payload. Any
	 * exception, for instance from a frame shorter than these offsets, is caught and printed, so
	 * one bad frame leaves the log and the receiver working.
	 */
	private void appendDebugData(final String description, final byte[] data) {
		try {
			Log.d(TAG, "showDebugInfo : " + description);
			// Trimming happens before appending. A 12000-character log keeps its last 10240
			// characters (from index 1760), and the new line is then added, so the log can briefly
			// exceed the limit.
			if (debugLog.length() > 1024 * 10) {
				debugLog = debugLog.substring(debugLog.length() - 1024 * 10);
			}
			// Default payload text: data[12] bytes starting at index 13, decoded with the platform
			// default charset.
			String noteDate = new String(data, 13, data[12]);
			// For code 0x19, payload bytes 13 to 16 are joined as hex, parsed as one base-16
			// number and shown in binary. With two hex digits per byte, bytes 00 00 01 05 give
			// 261, shown as 100000101 with leading zeros dropped.
			if (data[11] == (byte) 0x19)
				// 状态位以二进制显示
				noteDate = Integer.toBinaryString(Long.valueOf(
						HexCodec.toHex(data[13]) + HexCodec.toHex(data[14]) + HexCodec.toHex(data[15])
								+ HexCodec.toHex(data[16]), 16)
						.intValue());
			// Characters 38 to 53 of the hex text are bytes 19 to 26, the same 16-character field
			// that parseDeviceStatus reads as the IMEI at offset 13.
			if (data[11] == (byte) 0x37) {
				// 测试节点
				noteDate = "Test data " + description.substring(38, 54);
			}
			debugLog += timestamp() + "  " + HexCodec.toHex(data[11]) + "> " + noteDate + "\n";
			// SIM errors are checked, and the log redrawn, only while the debug view is visible;
			// the debug button fills in the log that built up in the meantime.
			if (debugView.getVisibility() == View.VISIBLE) {
				handleSimError(noteDate);
				dataTextView.setText(debugLog);
				scrollToView(scrollView, dataTextView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("NewApi")
	private Runnable scanTimeoutTask = new Runnable() {
		@Override
		public void run() {
			setScanning(false);
		}
	};

	/**
	 * 打开或者关闭蓝牙扫描
	 *
	 * @param enabled 操作类型，true：打开，false：关闭
	 */
	@SuppressLint("NewApi")
	private void setScanning(boolean enabled) {
		// Starting replaces any earlier callback and arms the timeout; stopping cancels the
		// timeout and calls stopLeScan only if a callback is held. Both paths end by publishing
		// the new state through updateConnectionState, so the receiver redraws the UI.
		ConnectionState connectionState;
		if (enabled) {
			scanCallback = null;
			scanCallback = new BluetoothAdapter.LeScanCallback() {
				/**
				 * 蓝牙扫描中搜索设备的回调方法
				 *
				 * @param device 蓝牙基本信息
				 * @param rssi 信号强度
				 * @param scanRecord 扫描信息
				 */
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
					// A device matches by its advertised name, which must equal the imei exactly;
					// onConnectClicked already requires the imei to be 16 characters. Other
					// devices in range are ignored.
					if (device != null && imei.equals(device.getName())) {
						// The scan callback may run off the main thread, so the connect step is
						// moved to it.
						runOnUiThread(new Runnable() {
							public void run() {
								// Once the device is seen, the timeout is cancelled, so it cannot
								// reset the link to unconnected while it is being opened.
								uiHandler.removeCallbacks(scanTimeoutTask);
								// The first report of the device opens the link; later reports of it
								// find the state already past SEARCHING.
								if (deviceManager.getConnection().getState() == ConnectionState.SEARCHING) {
									BluetoothConnectService.connect(BluetoothControlActivity.this, imei, device.getAddress());
									updateConnectionState(ConnectionState.CONNECTING);
								}
							}
						});
					}
				}
			};
			// The timeout is armed before startLeScan, so even a scan that finds nothing ends
			// after 12 seconds.
			uiHandler.postDelayed(scanTimeoutTask, 12000L);
			bluetoothAdapter.startLeScan(scanCallback);
			connectionState = ConnectionState.SEARCHING;
		} else {
			uiHandler.removeCallbacks(scanTimeoutTask);
			if (scanCallback != null) {
				bluetoothAdapter.stopLeScan(scanCallback);
				scanCallback = null;
			}
			// Stopping always reports UNCONNECT, even when it interrupts a link that was already
			// moving to CONNECTING.
			connectionState = ConnectionState.UNCONNECT;
		}
		updateConnectionState(connectionState);
	}

	/**
	 * After the write, ACTION_STATE is broadcast and the receiver's refreshConnectionStatus
	 * redraws the UI, so callers need not redraw it themselves.
	 */
	private void updateConnectionState(ConnectionState connectionState) {
		deviceManager.getConnection().setState(connectionState);
		deviceManager.broadcast(DeviceManager.ACTION_STATE);
	}

	/**
	 * Modes 2 and 3 share WifiService; any mode value outside 0 to 3 drops the bytes without a
	 * message.
	 */
	private void sendToService(byte[] data) {
		if (connectMode == 0) {
			BluetoothConnectService.write(this, data);
		} else if (connectMode == 2 || connectMode == 3) {
			WifiService.write(this, data);
		} else if (connectMode == 1) {
			WorkStationService.write(this, data);
		}

	}

	private void scrollToView(final ScrollView scrollView, final View view) {
		// Posted rather than run at once, so the TextView has laid out its new text before its
		// bottom edge is measured.
		uiHandler.post(new Runnable() {
			public void run() {
				scrollView.smoothScrollTo(0, view.getBottom());
			}
		});
	}

	/**
	 * Only CONNECTED counts; the command handlers treat SEARCHING and CONNECTING as not connected.
	 */
	final boolean isConnected() {
		return deviceManager.getConnection().getState() == ConnectionState.CONNECTED;
	}

	/**
	 * Returns whether a dialog was open. The field is cleared after dismissing, so a later call,
	 * for example from progressTimeoutTask, finds nothing left to close.
	 */
	final boolean dismissProgress() {
		ProgressDialog progressDialog = this.progressDialog;
		if (progressDialog != null) {
			progressDialog.dismiss();
			this.progressDialog = null;
			return true;
		}
		return false;
	}

	/**
	 * 显示一个进度条
	 *
	 * @param message 要显示的内容
	 * @param canBack 进度条是否可以取消
	 */
	final void showBusyDialog(String message, boolean canBack) {
		// A busy dialog closes itself after 20 seconds through progressTimeoutTask if nothing
		// closes it first.
		showProgress(message, canBack, 20L);
	}

	private void showProgress(String message, boolean canBack, long timeOutSeconds) {
		// The timeout is posted before the dialog is built; the 60-second node test, for example,
		// posts it for 60000 ms.
		uiHandler.postDelayed(progressTimeoutTask, timeOutSeconds * 1000L);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		// Only cancelable dialogs can be dismissed with back, and cancelling one calls
		// onBackPressed, which by default finishes this activity rather than just closing the
		// dialog.
		progressDialog.setCancelable(canBack);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onBackPressed();
			}
		});
		progressDialog.show();
	}

	/**
	 * Shared timeout task; parseDeviceStatus removes it once a matching node-test reply has been
	 * shown.
	 */
	Runnable progressTimeoutTask = new Runnable() {
		@Override
		public void run() {
			dismissProgress();
		}
	};

	/**
	 * Time of day on a 24-hour clock for log lines; a new formatter per call means no
	 * SimpleDateFormat instance is shared between callers.
	 */
	public static String timestamp() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		return simpleDateFormat.format(date);
	}

	/**
	 * 连接按钮点击事件
	 */
	private void onConnectClicked() {
		// In mode 0 only the UNCONNECT state starts a scan. Any other state, whether searching,
		// connecting or connected, stops the scan and the Bluetooth service.
		if (connectMode == 0) {
			if (deviceManager.getConnection().getState() == ConnectionState.UNCONNECT) {
				// The imei is also the Bluetooth name matched during the scan, so it must be
				// exactly 16 characters.
				if (imei.length() != 16) {
					showMessage(getString(R.string.imei_error));
					return;
				}
				startBluetoothScan();
			} else {
				setScanning(false);
				BluetoothConnectService.stop(this);
			}
		} else if (connectMode == 2) {
			// WiFi mode 2 joins the network named commandPrefix plus imei, starts WifiService with
			// mode 2, and allows the link 15 seconds before connectTimeoutTask gives up.
			if (deviceManager.getConnection().getState() == ConnectionState.UNCONNECT) {
				statusText.setText(this.getString(R.string.conneting) + imei);
				connectButton.setText(getString(R.string.stop));

				// The state is set here without an ACTION_STATE broadcast, which is why the status
				// line and the button are written by hand just above.
				deviceManager.getConnection().setState(ConnectionState.CONNECTING);
				String query = commandPrefix + imei;
				wifiClient.connect(wifiClient.createConfig(query, query, 3));
				WifiService.start(context, imei, 2);
				connectTimeoutHandler.postDelayed(connectTimeoutTask, 15000L);
			} else {
				// Cancelling the pending timeout keeps it from resetting a later attempt started
				// within the same 15 seconds.
				connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
				WifiService.stop(context);
				statusText.setText(this.getString(R.string.no_conection_eqm));
				connectButton.setText(getString(R.string.connect));
				deviceManager.getConnection().setState(ConnectionState.UNCONNECT);
			}

		} else if (connectMode == 1) {

			// Work-station mode switches straight between CONNECTED and UNCONNECT without waiting
			// for the service, then redraws from the new state.
			if (deviceManager.getConnection().getState() == ConnectionState.CONNECTED) {

				WorkStationService.stop(context);

				connectButton.setText(getString(R.string.connect));

				deviceManager.getConnection().setState(ConnectionState.UNCONNECT);
				refreshConnectionStatus();
			} else {
				WorkStationService.start(context, imei);

				connectButton.setText(getString(R.string.discon));

				deviceManager.getConnection().setState(ConnectionState.CONNECTED);
				refreshConnectionStatus();

			}

		} else if (connectMode == 3) {

			// Mode 3 waits in CONNECTING with no timeout after starting WifiService with mode 1;
			// only a state change from elsewhere or a second press ends that wait.
			if (deviceManager.getConnection().getState() == ConnectionState.UNCONNECT) {
				statusText.setText(this.getString(R.string.monitoring) + imei);
				connectButton.setText(getString(R.string.stop));

				deviceManager.getConnection().setState(ConnectionState.CONNECTING);
				WifiService.start(context, imei, 1);

			} else {
				WifiService.stop(context);
				connectButton.setText(getString(R.string.connect));

				deviceManager.getConnection().setState(ConnectionState.UNCONNECT);
				refreshConnectionStatus();
			}

		}
	}

	/**
	 * Each branch unregisters the receiver registered by the matching init method and stops that
	 * mode's service.
	 */
	private void cleanupConnection() {
		if (connectMode == 0) {

			stopBluetoothConnection();

		} else if (connectMode == 2) {

			stopWifiConnecting();

		} else if (connectMode == 1) {

			stopWorkStationConnection();

		} else if (connectMode == 3) {
			stopWifiConnection();
		}
	}

	private void stopWorkStationConnection() {
		unregisterReceiver(statusReceiver);
		WorkStationService.stop(context);
	}

	/**
	 * The receiver is unregistered first, so the UNCONNECT broadcast from setScanning no longer
	 * reaches this screen.
	 */
	private void stopBluetoothConnection() {
		unregisterReceiver(statusReceiver);
		setScanning(false);
		BluetoothConnectService.stop(this);
	}

	private void stopWifiConnection() {
		unregisterReceiver(statusReceiver);
		WifiService.stop(this);

		if (needsLogin) {
			wifiClient.setWifiAp("bdyap", "PASSWORD_PLACEHOLDER", false);
		}
	}

	/**
	 * The connect timeout is cancelled first so it cannot run after the screen is gone; the
	 * service is then stopped and the network added in onConnectClicked is removed.
	 */
	private void stopWifiConnecting() {
		connectTimeoutHandler.removeCallbacks(connectTimeoutTask);
		unregisterReceiver(statusReceiver);

		WifiService.stop(context);
		wifiClient.removeNetwork(commandPrefix + imei);
	}

	/**
	 * WiFi mode 2 turns WiFi on at start, so the device network can be joined when connect is
	 * pressed.
	 */
	private void initWifiMonitor() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DeviceManager.ACTION_DATA);
		intentFilter.addAction(DeviceManager.ACTION_STATE);
		registerReceiver(statusReceiver, intentFilter);

		wifiClient = new WifiClient(this);

		wifiClient.openWifi();
	}

	@Override
	protected void onDestroy() {

		// Stops the transport and unregisters the receiver before the superclass destroys the
		// activity, so no broadcast reaches a destroyed screen.
		cleanupConnection();

		super.onDestroy();
	}

	/**
	 * 输入用户密码
	 */
	final void showPasswordDialog() {
		InputDialog.InputDialogBuilder builder = new InputDialog.InputDialogBuilder(this);
		builder.setTitle(R.string.uses_pwd);
		builder.setHint(R.string.please_input_user_pwd);
		builder.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.show();
	}

	/**
	 * 复位定位设备_显示误操作警告
	 */
	private void showResetWarning() {
		AlertDialogBuilder.Builder b = new AlertDialogBuilder.Builder(this);

		b.setTitle(R.string.warning);
		b.setMessage(R.string.warning_content0);

		b.setNegativeButton(R.string.cancel, null);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {

			}
		});
		b.show();
	}

	/**
	 * WIFI热点连接提示
	 */
	private void showWifiHotTip() {

		// The negative button opens the system WiFi settings; the positive button only closes the
		// tip.
		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);

		builder.setTitle(getString(R.string.tip));
		builder.setMessage(getString(R.string.wifi_hot_tip));

		builder.setNegativeButton(R.string.one_key_set, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent2 = new Intent(Settings.ACTION_WIFI_SETTINGS);
				startActivity(intent2);
			}
		});
		builder.setPositiveButton(R.string.jump, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();

	}

	/**
	 * 开始蓝牙扫描
	 */
	private void startBluetoothScan() {
		// A non-null adapter is needed from checkBluetoothAdapter. A disabled adapter triggers an
		// enable request with request code 0, which onActivityResult does not handle, so the user
		// presses connect again afterwards; an enabled adapter that is not yet connected starts
		// the scan.
		BluetoothAdapter adapter = bluetoothAdapter;
		if (adapter != null) {

			if (!adapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 0);
			} else if (!isConnected()) {
				setScanning(true);
			}
			return;
		}
		showMessage(getString(R.string.bluetooth4_not_support));
	}

	/**
	 * 处理二维码扫描后的返回结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from the repeater barcode button and 2 from the collector barcode;
		// each fills its field from the result extra only on RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);
		String result;
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				result = data.getExtras().getString("result");
				repetImeiInput.setText(result);
			}

			break;
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				result = data.getExtras().getString("result");
				collectorImeiInput.setText(result);
			}

			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Most command cases follow the same order: check isConnected, validate the input, show a
		// busy dialog, then send. Replies are not awaited; they arrive later in statusReceiver,
		// and the busy dialog closes through its timeout, a matching node-test reply or the
		// restart path.
		String errorMsg;
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.connect:
			onConnectClicked();
			break;
		case R.id.reset:
			if (isConnected()) {
				// Sent without a busy dialog; only a message confirms that the command went out.
				sendToService(BlueCommand.restart(imei, ""));
				showMessage(getString(R.string.restarting));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;

		case R.id.read1:
			// For type 2 the work mode must be known first; read1 and set1 then apply only to type
			// 1 or to a type 2 device in subMode 1.
			if (deviceType == 2 && subMode == -1) {
				showMessage(this.getString(R.string.read_the_mode_first));
				return;
			}
			if (deviceType != 1 && (deviceType != 2 || subMode != 1)) {
				showMessage(this.getString(R.string.workstation_or_workstation_mode_can_read));
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readDifference(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.set1:
			if (isConnected()) {
				if (deviceType == 2 && subMode == -1) {
					showMessage(this.getString(R.string.read_the_mode_first));
					return;
				}
				if (deviceType != 1 && (deviceType != 2 || subMode != 1)) {
					showMessage(this.getString(R.string.workstation_or_workstation_mode_can_read));
					return;
				}
				// set1 checks the connection before the mode rules, the reverse of read1, so an
				// offline user sees the connection message even when the mode is wrong.
				if (difference1Input.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.pls_select) + this.getString(R.string.difference);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				// The tag holds the 1-based index set by showOptionDialog with mode 2. Text and
				// tag are set together there, so the non-empty text check above means a chosen
				// entry is present.
				sendToService(BlueCommand.setDifference(imei, difference1Input.getTag().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.difference1:
			showOptionDialog(difference1Input, difference1Options, 2);

			break;
		case R.id.read2:
			if (deviceType == 2 && subMode == -1) {
				showMessage(this.getString(R.string.read_the_mode_first));
				return;
			}
			// The second difference pair applies to type 3 or to type 2 in subMode 3, mirroring
			// the rules for read1 and set1.
			if (deviceType != 3 && (deviceType != 2 || subMode != 3)) {
				showMessage(this.getString(R.string.datum_or_datum_mode_can_read));
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				// Both difference pairs send the same read command; the checks above only decide
				// whether it is allowed.
				sendToService(BlueCommand.readDifference(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.set2:
			if (isConnected()) {
				if (deviceType == 2 && subMode == -1) {
					showMessage(this.getString(R.string.read_the_mode_first));
					return;
				}
				if (deviceType != 3 && (deviceType != 2 || subMode != 3)) {
					showMessage(this.getString(R.string.datum_or_datum_mode_can_read));
					return;
				}
				if (difference2Input.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.pls_select) + this.getString(R.string.difference_modle);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setDifference(imei, difference2Input.getTag().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.difference2:
			showOptionDialog(difference2Input, difference2Options, 3);
			break;
		case R.id.imei_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readImei(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.imei_set:
			if (isConnected()) {
				String box_imei = this.boxImeiInput.getText().toString();
				if (box_imei.equals("")) {
					errorMsg = this.getString(R.string.pls_setting_imei);
					showMessage(errorMsg);
				} else if (box_imei.length() != 16) {
					errorMsg = this.getString(R.string.pls_input_imei);
					showMessage(errorMsg);
				} else {
					showBusyDialog(getString(R.string.setting1), false);
					sendToService(BlueCommand.setImei(imei, box_imei));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.boxDirection:

			showOptionDialog(boxDirectionInput, boxDirectionOptions, 4);
			break;
		case R.id.box_direction_set:
			if (isConnected()) {
				if (this.boxDirectionInput.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.pls_input_direction_angle);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				// The tag is the 1-based direction index from the picker opened with mode 4.
				sendToService(BlueCommand.setBoxDirection(imei, boxDirectionInput.getTag().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.drag_angle_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readDragAngle(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.drag_angle_set:
			if (isConnected()) {
				if (this.dragAngleInput.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.pls_input_cutoff_angle);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				// The drag angle is typed freely and sent as its text, not as a picker index.
				sendToService(BlueCommand.setDragAngle(imei, this.dragAngleInput.getText().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.oblique_calibration_read:
			// The repeater commands below address a second device by the IMEI in repetImeiInput,
			// which must be 16 characters. This check runs before the connection check, so a wrong
			// IMEI is reported even when offline.
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.start_correction), false);
				// The payload carries the account and the repeater IMEI, and repeaterCommand is
				// also given the connected device's imei.
				sendToService(BlueCommand.repeaterCommand(imei,
						BlueCommand.startCalibrationPayload(userAccount, repetImeiInput.getText().toString())));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.oblique_calibration_set:
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.saving), false);
				sendToService(BlueCommand.repeaterCommand(imei,
						BlueCommand.saveCalibrationPayload(userAccount, repetImeiInput.getText().toString())));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.oblique_angle_read:
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.repeaterCommand(imei,
						BlueCommand.readObliqueAnglePayload(userAccount, repetImeiInput.getText().toString())));

			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.oblique_angle_set:
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (obliqueAngleInput.getText().toString().equals("")) {
				errorMsg = this.getString(R.string.pls_input_declination);
				showMessage(errorMsg);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.repeaterCommand(imei,
						BlueCommand.setObliqueAnglePayload("0000000000000000", repetImeiInput.getText().toString(),
								obliqueAngleInput.getText().toString())));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.systemImei_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readSystemImei(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.systemImei_set:
			// The system IMEI is only checked for being empty, and that check runs before the
			// connection check.
			String systemImeiString = this.systemImeiInput.getText().toString();
			if (TextUtils.isEmpty(systemImeiString)) {
				showMessage(getString(R.string.pls_input_imei));
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setSystemImei(imei, systemImeiString));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.transceiverJZZImei_read:
			showBusyDialog(getString(R.string.reading1), false);
			if (isConnected()) {
				sendToService(BlueCommand.readTransceiverImei(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.transceiverJZZImei_set:
			String imeiString = this.transceiverImeiInput.getText().toString();
			if (TextUtils.isEmpty(imeiString)) {
				showMessage(getString(R.string.pls_input_imei));
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setTransceiverImei(imei, imeiString));
			} else {
				showMessage(getString(R.string.no_conection_eqm));

			}
			break;

		case R.id.network_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readNetwork(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.network_set:

			if (isConnected()) {
				if (TextUtils.isEmpty(networkModelInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				// The picker stores a 1-based index, so the first network option sends 1.
				int mode = Integer.parseInt(this.networkModelInput.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);

				sendToService(BlueCommand.setNetwork(imei, mode));

			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.network_model:
			showOptionDialog(this.networkModelInput, this.networkOptions, 11);
			break;
		case R.id.work_set:
			if (isConnected()) {
				if (this.workModelInput.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.read_the_mode_first);
					showMessage(errorMsg);
					return;
				}
				// Every work-mode change shows a tip toast; the tag here is the 0-based index,
				// because the picker was opened with mode 0.
				showToast(R.string.work_mode_tip);
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setWorkMode(imei, workModelInput.getTag().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.work_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				// A later reply with code 0x29 and payload '1' or '2' is what sets subMode in
				// statusReceiver.
				sendToService(BlueCommand.readWorkMode(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.work_model:
			showOptionDialog(workModelInput, workModelOptions, 0);
			break;
		case R.id.star_set:
			if (isConnected()) {
				if (this.starOnOffInput.getText().toString().equals("")) {
					errorMsg = this.getString(R.string.pls_setting_star_no);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setStar(imei, starOnOffInput.getTag().toString().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.star_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readStar(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.star_on_off:
			showOptionDialog(starOnOffInput, starOptions, 1);
			break;
		case R.id.resetLocationJZZ:
			// Only permission level 0 reaches the reset warning; any other level gets a toast.
			if (permissionLevel != 0) {
				showToast(R.string.create_user_can_use);
				return;
			}
			showResetWarning();
			break;
		case R.id.wifi_name_set:
			// Both WiFi set buttons send the name and password together. Only the name must be
			// non-empty, and no busy dialog is shown.
			String wifiNameString = this.wifiNameInput.getText().toString().trim();
			String wifiPwdString = this.wifiPasswordInput.getText().toString().trim();
			if (TextUtils.isEmpty(wifiNameString)) {
				showMessage(getString(R.string.wifi_name) + getString(R.string.input_mobile));
				return;
			}
			if (isConnected()) {
				sendToService(BlueCommand.setWifi(imei, wifiNameString, wifiPwdString));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.wifi_name_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readWifi(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.wifi_password_set:
			String wifiNameString2 = this.wifiNameInput.getText().toString().trim();
			String wifiPwdString2 = this.wifiPasswordInput.getText().toString().trim();
			if (TextUtils.isEmpty(wifiNameString2)) {
				showMessage(getString(R.string.wifi_name) + getString(R.string.input_mobile));
				return;
			}
			if (isConnected()) {
				sendToService(BlueCommand.setWifi(imei, wifiNameString2, wifiPwdString2));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.wifi_password_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readWifi(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;

		case R.id.debugButton:
			// Swaps the settings content for the debug log and fills it at once, since
			// appendDebugData redraws only while the log is visible.
			contentView.setVisibility(View.GONE);
			debugView.setVisibility(View.VISIBLE);
			dataTextView.setText(debugLog);
			scrollToView(scrollView, dataTextView);
			break;
		case R.id.hideDebugButton:
			contentView.setVisibility(View.VISIBLE);
			debugView.setVisibility(View.GONE);
			break;
		case R.id.outButton:
			if (isConnected()) {
				sendToService(BlueCommand.openOutput(imei));
				showMessage(getString(R.string.cmd_sended));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.closeOutButton:
			if (isConnected()) {
				sendToService(BlueCommand.closeOutput(imei));
				showMessage(getString(R.string.cmd_sended));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}

			break;
		case R.id.networkNoSetButton:
			// With linkType 1 the command goes through a collector, so the collector's
			// 16-character IMEI is required as well as the repeater's.
			if (linkType == 1 && collectorImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_collector_imei);
				return;
			}
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (networkNoInput.getText().toString().equals("")) {
				errorMsg = this.getString(R.string.read_the_network);
				showMessage(errorMsg);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.setting1), false);
				// linkType 0 sends a repeater command straight away. linkType 1 puts a node
				// payload with sub-code 13 inside a collector payload with sub-code 4, sent as
				// command 90.
				if (linkType == 0) {
					sendToService(BlueCommand.repeaterCommand(imei,
							BlueCommand.setNetworkNoPayload("0000000000000000", repetImeiInput.getText().toString(),
									networkNoInput.getText().toString())));
				} else {
					// The number is sent as two bytes, low byte first: for 300, the low byte is
					// 300 & 0xFF = 0x2C and the high byte is 300 / 256 = 0x01.
					String num = networkNoInput.getText().toString();
					String sendString = HexCodec.toHexString((byte) (Integer.parseInt(num) & 0xFF))
							+ HexCodec.toHexString((byte) (Integer.parseInt(num) / 256 & 0xFF));
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 4,
									BlueCommand.nodePayload(userAccount, repetImeiInput.getText().toString(), 13,
											sendString))));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.networkNoReadButton:
			if (linkType == 1 && collectorImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_collector_imei);
				return;
			}
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				if (linkType == 0) {
					sendToService(BlueCommand.repeaterCommand(imei,
							BlueCommand.readNetworkNoPayload(userAccount, repetImeiInput.getText().toString())));
				} else {
					// Reading uses node sub-code 12 with no data, where setting uses 13.
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 4,
									BlueCommand.nodePayload(userAccount, repetImeiInput.getText().toString(), 12,
											null))));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.nodeCountSetButton:
			if (linkType == 1 && collectorImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_collector_imei);
				return;
			}
			if (isConnected()) {
				String count = nodeCountInput.getText().toString();
				if (count.equals("")) {
					errorMsg = this.getString(R.string.content_is_null);
					showMessage(errorMsg);
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				if (linkType == 0) {
					sendToService(BlueCommand.setNodeCount(imei, count));
				} else {
					// Through a collector the count goes in a collector payload with sub-code 3;
					// reading uses sub-code 2 with no payload.
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 3,
									BlueCommand.nodeCountPayload(count))));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.nodeCountReadButton:
			if (linkType == 1 && collectorImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_collector_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				if (linkType == 0) {
					sendToService(BlueCommand.readNodeCount(imei));
				} else {
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 2, null)));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.nodeTestButton:
			if (linkType == 1 && collectorImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_collector_imei);
				return;
			}
			if (repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				// The node test uses a cancelable 60-second progress dialog; parseDeviceStatus
				// closes it early when the matching reply arrives, then sends the stop command.
				showProgress(getString(R.string.reading1), true, 60L);
				if (linkType == 0) {
					sendToService(BlueCommand.repeaterCommand(imei,
							BlueCommand.startNodeTestPayload(userAccount, repetImeiInput.getText().toString())));
				} else {
					// The start value is the seconds elapsed since a fixed local-time epoch built
					// with the deprecated Date constructor, whose year argument counts from 1900.
					// The payload is '01' followed by those seconds as bytes from intToBytes, and
					// the stop sends the same sub-code 11 with '00'.
					Date begin = new Date(100, 0, 1, 0, 0, 0);
					String sendString = "01" + HexCodec.bytesToHex(
							HexCodec.intToBytes((int) ((System.currentTimeMillis() - begin.getTime()) / 1000L)));
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 4,
									BlueCommand.nodePayload(userAccount, repetImeiInput.getText().toString(), 11,
											sendString))));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.quickOffsetEditText:
			// Picker mode 5 stores a 1-based index, which the set button parses as an int.
			String[] quickOffsets = this.getResources().getStringArray(R.array.quick_offset_mode);
			showOptionDialog(this.quickOffsetInput, quickOffsets, 5);
			break;
		case R.id.quickOffsetSetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(quickOffsetInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				int offset = Integer.parseInt(this.quickOffsetInput.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setQuickOffset(imei, offset));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.quickOffsetReadButton:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readQuickOffset(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.shortMessageSetButton:
			if (isConnected()) {
				String content = this.shortMessageInput.getText().toString();
				if (content.equals("")) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setShortMessage(imei, content));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.shortMessageReadButton:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readShortMessage(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.emergencyEditText:
			String[] emergency = this.getResources().getStringArray(R.array.emergency_status);
			showOptionDialog(this.emergencyInput, emergency, 10);
			break;
		case R.id.emergencySetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(emergencyInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				// Status is the 1-based index from the emergency picker opened with mode 10.
				int status = Integer.parseInt(this.emergencyInput.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setEmergency(imei, status));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.emergencyReadButton:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readEmergency(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.btn_barcode:
			// The scan starts only if the camera permission check passes; its result comes back
			// with request code 1.
			if (SystemUtils.checkPermission(context, Manifest.permission.CAMERA))
				QRCaptureActivity.launch(this, 1);
			break;
		case R.id.clearEncoderButton:
			if (this.repetImeiInput.getText().toString().length() != 16) {
				showToast(R.string.please_input_imei);
				return;
			}
			if (isConnected()) {
				showBusyDialog(getString(R.string.setting1), false);

				sendToService(BlueCommand.clearEncoder(imei, repetImeiInput.getText().toString()));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.tiltAlarmButton:
			// With index 0 the selection dialog sends the tilt-alarm command as soon as an entry
			// is picked, with no connection check and no busy dialog.
			showSelectionDialog(getResources().getStringArray(R.array.tilt_alarm_switch), 0);
			break;
		case R.id.routeEditText:
			String[] routeStatus = { getString(R.string.open), getString(R.string.close) };
			showOptionDialog(routeInput, routeStatus, 6);
			break;
		case R.id.routeSetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(routeInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}

				// The route picker has two fixed entries, so the tag is 1 for open and 2 for
				// close.
				int status = Integer.parseInt(routeInput.getTag().toString());

				showBusyDialog(getString(R.string.setting1), false);
				sendToService(BlueCommand.setRoute(imei, status));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.routeReadButton:

			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readRoute(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.collectorBarcode:
			if (SystemUtils.checkPermission(context, Manifest.permission.CAMERA))
				QRCaptureActivity.launch(this, ACTIVITY_COLLECTOR_IMEI_QR);
			break;
		case R.id.channel1EditText:
			// Channels 1 to 32. With mode 7 the tag is position + 1, so it equals the number
			// shown: picking '5' at position 4 stores 5.
			String[] arr1 = new String[32];
			for (int i = 1; i <= 32; i++) {
				arr1[i - 1] = String.valueOf(i);
			}
			showOptionDialog(channel1Input, arr1, 7);
			break;
		case R.id.channel1SetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(channel1Input.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}

				int channel = Integer.parseInt(channel1Input.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);

				sendToService(BlueCommand.setChannel1(imei, channel));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.channel1ReadButton:

			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readChannel1(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.channel2EditText:
			String[] arr2 = new String[32];
			for (int i2 = 1; i2 <= 32; i2++) {
				arr2[i2 - 1] = String.valueOf(i2);
			}
			showOptionDialog(channel2Input, arr2, 8);
			break;
		case R.id.channel2SetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(channel2Input.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}

				int channel = Integer.parseInt(channel2Input.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);

				sendToService(BlueCommand.setChannel2(imei, channel));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.channel2ReadButton:

			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readChannel2(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.diffForwardEditText:
			String[] arr3 = this.getResources().getStringArray(R.array.diff_forward_mode);
			showOptionDialog(this.diffForwardInput, arr3, 9);
			break;
		case R.id.diffForwardSetButton:
			if (isConnected()) {
				if (TextUtils.isEmpty(diffForwardInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}

				// The value sent is the 1-based index from the picker opened with mode 9.
				int channel = Integer.parseInt(diffForwardInput.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);

				sendToService(BlueCommand.setDiffForward(imei, channel));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.diffForwardReadButton:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readDiffForward(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.controlEditText:
			String[] controls = { getString(R.string.control_location), getString(R.string.control_lora) };
			showOptionDialog(controlInput, controls, 12);
			break;
		case R.id.work_type_set:
			if (isConnected()) {
				if (TextUtils.isEmpty(workTypeInput.getText().toString())) {
					showMessage(getString(R.string.content_is_null));
					return;
				}

				int workType = Integer.parseInt(workTypeInput.getTag().toString());
				showBusyDialog(getString(R.string.setting1), false);

				// The chosen work type is turned back into its decimal string and encoded with
				// HexCodec.encodeString before it is sent.
				sendToService(BlueCommand.setWorkType(imei, HexCodec.encodeString(Integer.toString(workType))));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.work_type:

			showOptionDialog(workTypeInput, getResources().getStringArray(R.array.work_type_array), 13);
			break;
		case R.id.work_type_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readWorkType(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.phone_number_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readPhoneNumber(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.phone_number_set:
			if (isConnected()) {
				String phone_number = phoneNumberInput.getText().toString();
				if (TextUtils.isEmpty(phone_number)) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				// Pattern.matches requires the whole string to match, so the number must be 3 or 4
				// digits: '123' passes, while '12345' and '12a' are rejected.
				if (Pattern.matches("\\d{3,4}", phone_number)) {
					showBusyDialog(getString(R.string.setting1), false);

					sendToService(BlueCommand.setPhoneNumber(imei, HexCodec.encodeString(phone_number)));
				} else {
					showMessage(getString(R.string.phone_number_is_error));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.receive_sms_read:
			if (isConnected()) {
				showBusyDialog(getString(R.string.reading1), false);
				sendToService(BlueCommand.readReceiveSms(imei));
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		case R.id.receive_sms_set:
			if (isConnected()) {
				String phone_number = receiveSmsInput.getText().toString();
				if (TextUtils.isEmpty(phone_number)) {
					showMessage(getString(R.string.content_is_null));
					return;
				}
				// The SMS receiver number must be 10 to 20 digits and nothing else, so a leading
				// plus sign or a space is rejected.
				if (Pattern.matches("\\d{10,20}", phone_number)) {
					showBusyDialog(getString(R.string.setting1), false);

					sendToService(BlueCommand.setReceiveSms(imei, HexCodec.encodeString(phone_number)));
				} else {
					showMessage(getString(R.string.phone_number_is_error));
				}
			} else {
				showMessage(getString(R.string.no_conection_eqm));
			}
			break;
		default:
			// Registered views with no case here, such as the collector IMEI row, do nothing when
			// clicked.
			return;
		}
	}

	/**
	 * Fills a field from a list: the text gets the chosen label and the tag gets the index that
	 * the set buttons send. Mode 0 stores the 0-based position and every other mode stores
	 * position + 1, so the third entry stores 2 with mode 0 and 3 otherwise; a negative position
	 * leaves the field unchanged.
	 */
	private void showOptionDialog(final EditText resultText, final String[] options, final int mode) {
		ListDialog.Builder b = new ListDialog.Builder(this);
		b.setTitle(getString(R.string.options));
		for (String s : options)
			b.addItem(s);
		b.setItemClickListener(new ListDialog.OnItemClickListener() {
			@Override
			public void onItemClick(DialogInterface d, int id, int position, String text) {
				if (position < 0)
					return;
				// The labels come from the same array that was listed, so position indexes options
				// directly.
				resultText.setText(options[position]);
				resultText.setTag(String.valueOf(mode == 0 ? position : position + 1));
			}
		});
		b.show();
	}

	/**
	 * Plain information dialog that closes on OK, on back, or on a tap outside it.
	 */
	private void showMessageDialog(final String title, final String content) {

		AlertDialogBuilder.Builder builder = new AlertDialogBuilder.Builder(this);
		builder.setTitle(title);
		builder.setMessage(content);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Unlike showOptionDialog, this acts on the click itself; the branch reads id rather than
	 * position, and index 1 has no action.
	 */
	private void showSelectionDialog(String[] options, final int index) {

		ListDialog.Builder b = new ListDialog.Builder(this);
		b.setTitle(getString(R.string.options));
		for (String s : options)
			b.addItem(s);
		b.setItemClickListener(new ListDialog.OnItemClickListener() {
			@Override
			public void onItemClick(DialogInterface dialog, int id, int position, String text) {
				switch (index) {
				case 0:
					if (id == 0) { // Enable tilt sensor
						sendToService(BlueCommand.setTiltAlarm(imei, true));
					} else {// Disable tilt sensor
						sendToService(BlueCommand.setTiltAlarm(imei, false));
					}
					break;
				case 1:
					break;
				}
			}
		});
		b.show();
	}

	/**
	 * Parses a node-test reply of type 0x20 or 0x2A. The IMEI text is the 16 hex characters of the
	 * 8 bytes at offset+6, and four floats start at offset+14; type 0x2A adds four more from
	 * offset+30. With offset 13 the IMEI is hex characters 38 to 53, and the first float starts at
	 * byte 27.
	 */
	private void parseDeviceStatus(byte[] content, String data, int offset) {
		byte type = content[offset];
		if (type == 0x20 || type == 0x2A) {
			// Doubling turns a byte offset into a position in the hex text, which has two
			// characters per byte.
			int start = (offset + 6) * 2;
			String startString = data.substring(start, start + 16);
			float mPitch = HexCodec.readFloat(content, offset + 14);
			float mRoll = HexCodec.readFloat(content, offset + 18);
			float mYaw = HexCodec.readFloat(content, offset + 22);
			int position = offset + 26;
			float mTemp = HexCodec.readFloat(content, position);
			String message = "IMEI:" + startString + "\n" + "Pitch:" + mPitch + "\n" + "Roll:" + mRoll + "\n"
					+ "Heading:" + mYaw + "\n" + "Temprature:" + mTemp;
			// The 0x2A form repeats the pitch, roll, heading and temperature set, and its message
			// replaces the shorter one built above.
			if (type == 0x2A) {
				float mPitch2 = HexCodec.readFloat(content, position + 4);
				float mRoll2 = HexCodec.readFloat(content, position + 8);
				float mYaw2 = HexCodec.readFloat(content, position + 12);
				position += 16;
				message = "IMEI:" + startString + "\n" + "Pitch:" + mPitch + "\n" + "Roll:" + mRoll + "\n"
						+ "Heading:" + mYaw + "\n" + "Temprature:" + mTemp + "\nPitch2:" + mPitch2 + "\n"
						+ "Roll2:" + mRoll2 + "\n" + "Heading2:" + mYaw2 + "\n" + "Temprature2:"
						+ HexCodec.readFloat(content, position);
			}
			// Only a reply for the repeater typed in repetImeiInput ends the test. Replies for
			// other nodes are logged but otherwise ignored; a match shows the result, cancels the
			// progress timeout and closes the dialog before the stop command goes out.
			if (repetImeiInput.getText().toString().equals(startString)) {
				showMessageDialog(getString(R.string.test_result), message);
				this.uiHandler.removeCallbacks(progressTimeoutTask);
				dismissProgress();
				// The stop mirrors the start in onClick: a repeater stop payload for linkType 0,
				// or node sub-code 11 with '00' through the collector.
				if (linkType == 0) {
					sendToService(BlueCommand.repeaterCommand(imei,
							BlueCommand.stopNodeTestPayload(this.userAccount, repetImeiInput.getText().toString())));
				} else {
					sendToService(BlueCommand.buildCommand(imei, 90,
							BlueCommand.collectorPayload(collectorImeiInput.getText().toString(), 4,
									BlueCommand.nodePayload(this.userAccount, repetImeiInput.getText().toString(),
											11, "00"))));
				}
			}
		}
	}

	/**
	 * Called from appendDebugData with the decoded payload text; either of the two SIM error
	 * phrases opens the no-traffic-card dialog.
	 */
	private void handleSimError(final String message) {

		if (message == null)
			return;
		if (message.contains("SIM not inserted") || message.contains("Unknow ICCID")) {
			// The dialog is built on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showNoTrafficCardDialog();
				}
			});
		}
	}

	/**
	 * Runs 15 seconds after a mode 2 connect attempt. A link that reached CONNECTED is left alone;
	 * in any other state the task stops WifiService and returns the screen to unconnected.
	 */
	private Runnable connectTimeoutTask = new Runnable() {
		public void run() {
			if (!isConnected()) {
				WifiService.stop(context);
				deviceManager.getConnection().setState(ConnectionState.UNCONNECT);
				refreshConnectionStatus();
			}
		}
	};

}
