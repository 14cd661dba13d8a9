/*
 * Averages a stream of position fixes into one measured point coordinate and returns it to the
 * calling fragment. Fixes arrive as broadcasts from WorkStationService or, in Bluetooth mode,
 * through BluetoothConnectService; each accepted fix is converted by PilingUtils and folded into
 * running totals, whose means are x, y and z. A one-second Timer refreshes the display and closes
 * the screen if no fix arrives within 30 s; after 120 s the finish button returns the means.
 * Connection state lives in the shared Controller client context and is announced by broadcast,
 * which this activity both sends and receives to drive Bluetooth reconnection.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PilingParameter;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.service.AppContext;
import com.garrivik.service.AppContext.Status;
import com.garrivik.service.BluetoothConnectService;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.blue.GenerateCmd;
import com.garrivik.utils.PilingUtils;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.widget.quickaction.QuickAction.OnActionItemClickListener;
import com.garrivik.yantuyun.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 测量一个点的坐标
 */
public class MeasurePointXYZActivity extends BaseActivity implements OnClickListener, OnBluetoothListener {

	public static final String TAG = MeasurePointXYZActivity.class.getSimpleName();
	private Button leftButton,finishButton,rightButton;
	private TextView title,textView01,textView02,textView03,textView04,textView05;
	/**
	 * Set once in onCreate; every elapsed-time rule in showData and onClick is measured from it.
	 */
	private long startTime;
	/**
	 * Running means of all accepted fixes, recomputed after each fix and returned on finish.
	 */
	private double x=0, y=0, z=0;
	private double xTotal=0, yTotal=0, zTotal=0;
	/**
	 * Number of accepted fixes; the divisor for the means and the test for the 30 s exit.
	 */
	private int count=0;
	private Equipment equipment; 
	private PilingParameter parameter;
	private float staffHight=0f;
	/**
	 * Changed only from the menu; decides whether an UNCONNECT status starts a new scan.
	 */
	private boolean useBluetooth = false; 
	private Controller controller;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measure_point_xyz);
		// Extra keys must match those written by jump().
		equipment = (Equipment)getIntent().getSerializableExtra("equipment");
		parameter = (PilingParameter) getIntent().getSerializableExtra("parameter");
		staffHight = getIntent().getFloatExtra("staffHight", 0f);
		controller = Controller.getController(context);
		initViews();
		setListener();
		
		startTime = System.currentTimeMillis();
		// First run after 1 s, then every second, on the Timer's own thread, so showData posts its
		// work to the UI thread.
		timer.scheduleAtFixedRate(task, 1000, 1000);
		regReceiver();
		// A missing or empty parameter only warns; measuring still starts.
		if (parameter == null || parameter.getPoints().size() == 0) {
			toast(R.string.project_not_have_know_point);
		}
		// Must run before any Bluetooth call, since scanning uses mBluetoothAdapter; on API 18 and
		// below it stays null.
		initBluetoothAdaper();
		//启动放样服务
		WorkStationService.startService(context, equipment.getImei());
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the timer first stops further showData posts while the rest is torn down.
		timer.cancel();
		WorkStationService.stopService(context);
		unregReceiver();
		onStopConnect();
		super.onDestroy();
	}

	private void initViews(){
		leftButton = (Button)findViewById(R.id.leftButton);
		title = (TextView)findViewById(R.id.title);
		title.setText(R.string.measure_point_coordinate);
		rightButton = (Button)findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		finishButton = (Button)findViewById(R.id.finishButton);
		textView01 = (TextView)findViewById(R.id.textView01);
		textView02 = (TextView)findViewById(R.id.textView02);
		textView03 = (TextView)findViewById(R.id.textView03);
		textView04 = (TextView)findViewById(R.id.textView04);
		textView05 = (TextView)findViewById(R.id.textView05);
	}

	private void setListener(){
		leftButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	Timer timer = new Timer();
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			showData();
		}
	};
	
	/**
	 * 显示数据
	 */
	private void showData(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				long costTime = (System.currentTimeMillis() - startTime);
				// Exits only while no fix has been accepted; once count is above zero this branch
				// can't fire. Example: costTime 30500 with count 0 closes the screen.
				if(costTime > 30 * 1000 && count==0){
					toast(R.string.not_start_offline_30s);
					finish();
				}else{
					// Matches the 120 s gate in onClick, marking when finishing becomes possible.
					if(costTime > 120 * 1000){
						finishButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
					}
					if(costTime < 10 * 60 * 1000){
						// Seconds left until 10 minutes, e.g. costTime 125000 gives (600000 -
						// 125000) / 1000 = 475.
						finishButton.setText(String.format(getString(R.string.end_measure_format), (10 * 60 * 1000 - costTime) / 1000));
					}else{
						finishButton.setText(R.string.end_measure);
					}
					textView01.setText(String.valueOf(x));
					textView02.setText(String.valueOf(y));
					textView03.setText(String.valueOf(z));
					textView04.setText(String.valueOf(count));
					textView05.setText(getTimeLabel(costTime));
				}
				
			}
		});
	}
	
	/**
	 * Formats milliseconds as mm:ss, padding single digits; minutes aren't capped, so 125000 gives
	 * "02:05" and 6000000 gives "100:00".
	 */
	private String getTimeLabel(long time){
		String minute = String.valueOf(time / 1000 / 60);
		String second = String.valueOf(time / 1000 % 60);
		if(minute.length() == 1){
			minute = "0" + minute;
		}
		if(second.length() == 1){
			second = "0" + second;
		}
		
		return new StringBuilder(minute).append(":").append(second).toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			showMoreMenu();
			break;
		case R.id.leftButton:
			finish();
			break;
		case R.id.finishButton:
			// Presses before 120 s do nothing; after that the current means go back as RESULT_OK
			// under keys x, y and z.
			if((System.currentTimeMillis() - startTime) > 120 * 1000){
				toast(R.string.measure_finish);
				Intent intent = new Intent();
				intent.putExtra("x", x);
				intent.putExtra("y", y);
				intent.putExtra("z", z);
				setResult(RESULT_OK, intent);
				finish();
			}
			
			break;
		}
	}
	
	/**
	 * 发送数据
	 * @param data
	 */
	private void sendData(String data){
		Log.d(TAG, "sendData() " + data);
		Intent intent = new Intent("com.garrivik.yantuyun.WorkStationService.notify");
		intent.putExtra("what", 1003);	
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it handles fixes and status changes
	 * only while the activity exists.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
				int what = intent.getIntExtra("what", -1);
				switch (what) {
				// 定位数据
				case 1003:
					try {
						String data = intent.getStringExtra("data");
						
						// Field 1 goes to the conversion as text, fields 2 to 4 as doubles, field
						// 6 is a status flag and 9 to 11 are optional tilt values; a short array
						// or bad number throws, is caught below and drops the fix.
						String[] datas = data.split(",");
						// 判断是否有效
						if(!"4".equals(datas[6])){
							Log.d(TAG, "invalid location status " + datas[6]);
							return;
						}
						//测斜校正
						double pitch = 0;
						double roll = 0;
						double heading = 0;
						// Tilt correction uses zeros unless at least 12 fields arrive.
						if(datas.length >= 12){
							pitch = Double.parseDouble(datas[9]);
							roll = Double.parseDouble(datas[10]);
							heading = Double.parseDouble(datas[11]);
						}
						Coordinate pt = PilingUtils.convertBlhToXyzForWorkStation(parameter, datas[1], Double.parseDouble(datas[2]), Double.parseDouble(datas[3]), 
								Double.parseDouble(datas[4]), staffHight, pitch, roll, heading);
						// Counted only after the conversion succeeds, so count and the totals
						// always cover the same fixes.
						count ++;
						xTotal = xTotal + pt.getX();
						yTotal = yTotal+ pt.getY();
						zTotal = zTotal + pt.getZ();
						
						// Example: two fixes with X 100.0 and 102.0 give xTotal 202.0, count 2, x
						// 101.0.
						x = xTotal / count;
						y = yTotal / count;
						z = zTotal / count;
						Log.e(TAG, pt.toString());
					} catch (Exception e) {
						Log.e(TAG, "handle socket data " + e.getMessage());
						e.printStackTrace();
					}
					
					break;
				// socket 连接失败
				case 1004:
					Log.d(TAG, "socket failure！");
					toast(R.string.measure_failure_socket);
					// Restarts the workstation service with the same IMEI after a socket failure.
					WorkStationService.startService(context, equipment.getImei());
					break;
				}
			} else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
				// The status is read back from the shared client context, not from the intent.
				AppContext.Status status = controller.getClientContext().getConnectStatus();
				if(status == AppContext.Status.CONNECTED){
					toast(R.string.bluetooth_connected);
				} else if(status == AppContext.Status.UNCONNECT){
					//超时或断开
					if(useBluetooth){
						// After a scan timeout, the previous status is SEARCHING, so the toast is
						// skipped but onConnect still starts a fresh scan.
						if(lastStatus != AppContext.Status.SEARCHING){
							toast(R.string.bluetooth_reconnect);
						}
						onConnect(equipment.getImei());
					}else{
						toast(R.string.bluetooth_mode_close);
					}
					
				}
				// Updated for every status broadcast, so the timeout check above sees the status
				// just before UNCONNECT.
				lastStatus = status;
			}
		}
	};
	
	
	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
		filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
		filter.addAction(Controller.ACTION_BLUETOOTH_RESPONSE);
		registerReceiver(receiver, filter);
	}

	private void unregReceiver() {
		unregisterReceiver(receiver);
	}
	
	/**
	 * Starts this screen for a result with request code 36; the caller reads x, y and z from the
	 * result.
	 */
	public static void jump(Fragment fragment, Equipment equipment, PilingParameter parameter, float staffHight){
		Intent intent = new Intent(fragment.getActivity(), MeasurePointXYZActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("equipment", equipment);
		bundle.putSerializable("parameter", parameter);
		bundle.putFloat("staffHight", staffHight);
		intent.putExtras(bundle);
		fragment.startActivityForResult(intent, 36);
	}

	
	//----------------------蓝牙相关处理--------------------------
	private Handler bluetoothHandler = new Handler();
	/**
	 * Stays null until initBluetoothAdaper and on devices where the SDK check fails.
	 */
	private BluetoothAdapter mBluetoothAdapter = null;
	
	/**
	 * Set by onConnect and used by the scan callback to build the expected device name.
	 */
	private String bluetoothImei;
	@SuppressLint("NewApi")
	private void initBluetoothAdaper(){
		if (Build.VERSION.SDK_INT > 18) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}
	}

	/**
	 * Non-null only while a scan is running; scanLeDevice(false) uses it to tell whether there is
	 * a scan to stop.
	 */
	private LeScanCallback mLeScanCallback = null;
	
	//搜索超时处理
	@SuppressLint("NewApi")
	private Runnable scanRunnable = new Runnable(){

		@Override
		public void run() {
			// Runs 12 s after a scan starts unless cancelled; it ends the scan and publishes
			// UNCONNECT, which the receiver can turn into a new scan.
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			mLeScanCallback = null;
			toast(R.string.bluetooth_search_failure);
			connectStatusChange(Status.UNCONNECT);
		}
		
	};
	@SuppressLint("NewApi")
	private void scanLeDevice(final boolean enable) {
		if(enable){
			mLeScanCallback = new LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
					runOnUiThread(new Runnable(){
						@SuppressLint("NewApi")
						@Override
						public void run() {
							Log.e("BT", "onLeScan() " + device.getAddress() + " name=" + device.getName() + " state=" + device.getBondState()
									+ " type=" + device.getType() + " desc=" + device.describeContents());
							// Matches a name of GenerateCmd.BDYGZZ plus the IMEI, ignoring case,
							// or exactly "BT05". Stopping the scan publishes UNCONNECT, then
							// CONNECTING overwrites it in the shared context before the connect
							// service gets the device address.
							if((GenerateCmd.BDYGZZ + bluetoothImei).equalsIgnoreCase(device.getName()) || "BT05".equals(device.getName())){
								scanLeDevice(false);
								connectStatusChange(Status.CONNECTING);
								BluetoothConnectService.startService(context, bluetoothImei, device.getAddress());
							}
						}
					});
				}
			};
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			// Schedules the 12 s search timeout.
			bluetoothHandler.postDelayed(scanRunnable, 12000);
			mBluetoothAdapter.startLeScan(mLeScanCallback);
			connectStatusChange(Status.SEARCHING);
		}else{
			// Cancels a pending timeout; status is reset and broadcast only if a scan was actually
			// running.
			bluetoothHandler.removeCallbacks(scanRunnable);
			if(mLeScanCallback != null){
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				mLeScanCallback = null;
				connectStatusChange(Status.UNCONNECT);
			}
			
		}
	}
	
	/**
	 * 蓝牙连接状态
	 */
	private void connectStatusChange(Status status) {
		// Writes the shared status before broadcasting, so receivers that read the context see the
		// new value.
		controller.getClientContext().setConnectStatus(status);
		controller.sendBroadcast(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
	}
		
	@Override
	public void onConnect(String imei) {
		// With no adapter it only warns; with Bluetooth off it asks the user to enable it without
		// scanning; otherwise it scans only when the status is UNCONNECT, so calls while searching
		// or connected do nothing.
		bluetoothImei = imei;
		if(mBluetoothAdapter == null){ 
			toast(R.string.bluetooth4_not_support);
		} else if(!mBluetoothAdapter.isEnabled()){
			// 判断蓝牙是否开启
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 39);
			}
		} else if (controller.getClientContext().getConnectStatus() == AppContext.Status.UNCONNECT) {
			//搜索设备
			scanLeDevice(true);
		}
	}

	@Override
	public void onStopConnect() {
		// Guarded because scanLeDevice calls methods on the adapter.
		if(mBluetoothAdapter != null){
			scanLeDevice(false);
		}
		// Set directly, without the broadcast that connectStatusChange sends.
		controller.getClientContext().setConnectStatus(Status.UNCONNECT);
		BluetoothConnectService.stopService(context);
	}
	
	private boolean isConnected(){
		Status status = controller.getClientContext().getConnectStatus();
		if(status == AppContext.Status.CONNECTED){
			return true;
		}
		return false;
	}
	
	/**
	 * True for any Bluetooth state other than UNCONNECT.
	 */
	private boolean isBluetoothMode(){
		Status status = controller.getClientContext().getConnectStatus();
		if(status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING
				|| status == AppContext.Status.CONNECTED) {
			return true;
		}
		return false;
	}
	
	private Status lastStatus = Status.UNCONNECT;
	
	private void showMoreMenu(){
		// A single item with id 1 whose label shows the mode it will switch to.
		QuickAction quickAction = new QuickAction(this, 1);
		ActionItem actionItem = null;
		if (useBluetooth) {
			actionItem = new ActionItem(1, getString(R.string.stop_bluetooth_mode));
		} else {
			actionItem = new ActionItem(1, getString(R.string.start_bluetooth_mode));
		}
		quickAction.addActionItem(actionItem);
		
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					// Leaving Bluetooth mode stops the scan and connect service, then restarts the
					// workstation service; entering it stops the workstation service and scans
					// only if no Bluetooth state is already active.
					if (useBluetooth) {
						useBluetooth = false;
						onStopConnect();
						WorkStationService.startService(context, equipment.getImei());
					} else {
						useBluetooth = true;
						WorkStationService.stopService(context);
						//启动蓝牙搜索
						if (!isBluetoothMode()) {
							onConnect(equipment.getImei());
						}
					}
				}
			}
		});

		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		
		// The menu pops up anchored to the right title button.
		quickAction.show(rightButton);
	}
	
}
