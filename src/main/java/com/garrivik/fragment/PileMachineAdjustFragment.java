/*
 * Lets the user shift both receivers of one pile machine together in 1 mm steps along X or Y, and
 * shows where the resulting machine position lands relative to a target point. newInstance stores
 * the starting coordinates as arguments, and onCreate copies them into fields. Each nudge writes
 * the new receiver coordinates and the three derived lengths into the PileDriver whose IMEI
 * matches, inside the shared PilingParameter. It then replays the last accepted position record so
 * the live marker and the offset text follow the new geometry. Position records arrive as
 * broadcasts, from WorkStationService or over Bluetooth; the more menu switches between the two
 * sources. Leaving without confirming puts the receivers back to their starting values.
 */
package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilingParameter;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.planeview.CoordinateAdjustPlaneView;
import com.garrivik.service.AppContext.Status;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.utils.PilingUtils;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

/**
 * 校正桩机坐标:通过调整机身上的两个接收机坐标！
 * 
 */
public class PileMachineAdjustFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = PileMachineAdjustFragment.class.getSimpleName();

	/**
	 * Called on the host activity when the user confirms, with receiver 1, receiver 2 and then the
	 * target, each as X, Y, Z.
	 */
	public interface OnCoordinateAdjustListener {
		public void onAdjus(double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3);
	}

	private CoordinateAdjustPlaneView planeView;

	private Button leftButton;
	private Button rightButton;
	private Button sureButton;
	private Button xPlusButton;
	private Button yPlusButton;
	private Button xMinusButton;
	private Button yMinusButton;
	private TextView title;

	private TextView x1TextView;
	private TextView y1TextView;

	private TextView x2TextView;
	private TextView y2TextView;

	private TextView distanceTextView;

	private PilingParameter parameter;
	// 设备IMEI号
	private String imei;
	// 接收机1当前X
	private double x1;
	// 接收机1当前Y
	private double y1;
	// 接收机1当前Z
	private double z1;

	// 接收机2当前X
	private double x2;
	// 接收机2当前Y
	private double y2;
	// 接收机2当前Z
	private double z2;

	// 目标点X
	private double x3;
	// 目标点Y
	private double y3;
	// 目标点Z
	private double z3;

	// 控制中心
	private Controller controller;
	// 最后一次定位的数据
	private String historyData = null;
	/**
	 * Set only by the confirm button; onDestroy reads it to decide whether the nudged coordinates
	 * are kept or reverted.
	 */
	private boolean confirmed = false;
	// 是否通过蓝牙接收数据
	private boolean useBluetooth = false;

	/**
	 * The argument keys written here are read in onCreate and again in onDestroy, where the
	 * untouched arguments serve as the reference values for the revert.
	 */
	public static PileMachineAdjustFragment newInstance(String imei, PilingParameter parameter, double x1, double y1, double z1, double x2, double y2, double z2,
			double x3, double y3, double z3) {
		PileMachineAdjustFragment f = new PileMachineAdjustFragment();
		Bundle args = new Bundle();
		args.putSerializable("parameter", parameter);
		args.putString("imei", imei);
		args.putDouble("x1", x1);
		args.putDouble("y1", y1);
		args.putDouble("z1", z1);
		args.putDouble("x2", x2);
		args.putDouble("y2", y2);
		args.putDouble("z2", z2);
		args.putDouble("x3", x3);
		args.putDouble("y3", y3);
		args.putDouble("z3", z3);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parameter = (PilingParameter) getArguments().getSerializable("parameter");
		imei = getArguments().getString("imei");
		x1 = getArguments().getDouble("x1");
		y1 = getArguments().getDouble("y1");
		z1 = getArguments().getDouble("z1");
		x2 = getArguments().getDouble("x2");
		y2 = getArguments().getDouble("y2");
		z2 = getArguments().getDouble("z2");
		x3 = getArguments().getDouble("x3");
		y3 = getArguments().getDouble("y3");
		z3 = getArguments().getDouble("z3");
		// The receiver is registered on the activity here and unregistered in onDestroy, so the
		// two calls stay paired over the fragment's life.
		controller = Controller.getController(context);
		regReceiver();
		WorkStationService.startService(getActivity(), imei);
	}

	@Override
	public void onDestroy() {
		// Leaving without confirming puts the receivers of the shared parameter back where they were.
		if (!confirmed && (x1 != getArguments().getDouble("x1") || y1 != getArguments().getDouble("y1"))) {
			x1 = getArguments().getDouble("x1");
			y1 = getArguments().getDouble("y1");
			x2 = getArguments().getDouble("x2");
			y2 = getArguments().getDouble("y2");
			historyData = null;
			changeParameter();
		}
		WorkStationService.stopService(context);
		unregReceiver();
		stopBluetoothMode();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_coordinate_adjust, container, false);
		initViews(view);
		setListener();
		view.setOnTouchListener(this);
		showDataOnUi();
		// The points are placed by showDataOnUi first, so the plane has something to center on.
		planeView.moveToCenter();
		return view;
	}

	private void initViews(View root) {
		leftButton = (Button) root.findViewById(R.id.leftButton);
		title = (TextView) root.findViewById(R.id.title);
		title.setText(R.string.change_coon);
		rightButton = (Button) root.findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		sureButton = (Button) root.findViewById(R.id.sureButton);
		xPlusButton = (Button) root.findViewById(R.id.xPlusButton);
		yPlusButton = (Button) root.findViewById(R.id.yPlusButton);
		xMinusButton = (Button) root.findViewById(R.id.xMinusButton);
		yMinusButton = (Button) root.findViewById(R.id.yMinusButton);
		x1TextView = (TextView) root.findViewById(R.id.x1TextView);
		y1TextView = (TextView) root.findViewById(R.id.y1TextView);
		x2TextView = (TextView) root.findViewById(R.id.x2TextView);
		y2TextView = (TextView) root.findViewById(R.id.y2TextView);
		planeView = (CoordinateAdjustPlaneView) root.findViewById(R.id.planeView);
		y2TextView = (TextView) root.findViewById(R.id.y2TextView);
		distanceTextView = (TextView) root.findViewById(R.id.distanceTextView);
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		xPlusButton.setOnClickListener(this);
		yPlusButton.setOnClickListener(this);
		xMinusButton.setOnClickListener(this);
		yMinusButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The screen stays on only while the fragment is started; onStop clears the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * 刷新数据显示
	 */
	private void showData() {
		// Broadcast and menu callbacks may call this, so the view update is posted to the UI
		// thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDataOnUi();
			}
		});
	}

	private void showDataOnUi() {
		x1TextView.setText(String.format("X1:%.3f", x1));
		y1TextView.setText(String.format("Y1:%.3f", y1));
		x2TextView.setText(String.format("X2:%.3f", x2));
		y2TextView.setText(String.format("Y2:%.3f", y2));
		// Receivers are drawn as points "1" and "2" with type 0, and the target with type 2.
		// newPosition adds the live fix as "3".
		planeView.updatePoint("1", x1, y1, 0);
		planeView.updatePoint("2", x2, y2, 0);
		planeView.updatePoint(getString(R.string.target), x3, y3, 2);
		planeView.refresh();
	}

	/**
	 * The offsets are shown in millimetres with an explicit sign. For example, x = 0.012 gives
	 * "x+12", x = -0.003 gives "x-3" and x = 0 gives "x0". The distance is multiplied by 1000
	 * before it goes into the resource format.
	 */
	private void showDistance(final double distance, final double x, final double y) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String xString = "x";
				if (x > 0) {
					xString += ("+" + String.format(String.format("%.0f", x * 1000)));
				} else {
					xString += String.format(String.format("%.0f", x * 1000));
				}

				String yString = "y";
				if (y > 0) {
					yString += ("+" + String.format(String.format("%.0f", y * 1000)));
				} else {
					yString += String.format(String.format("%.0f", y * 1000));
				}
				distanceTextView.setText(String.format(getString(R.string.distance_target_format), distance * 1000) + getString(R.string.blank) + xString
						+ getString(R.string.blank) + yString);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:// 更多
			showMoreMenu();
			break;
		case R.id.leftButton:// 返回
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.xPlusButton:
			// Both receivers shift by the same 0.001, so the distance between them (length1) stays
			// the same. Only their distances to the target change.
			x1 += 0.001;
			x2 += 0.001;
			changeParameter();
			showData();
			break;
		case R.id.xMinusButton:
			x1 -= 0.001;
			x2 -= 0.001;
			changeParameter();
			showData();
			break;
		case R.id.yPlusButton:
			y1 += 0.001;
			y2 += 0.001;
			changeParameter();
			showData();
			break;
		case R.id.yMinusButton:
			y1 -= 0.001;
			y2 -= 0.001;
			changeParameter();
			showData();
			break;
		case R.id.sureButton:
			// The flag is set before anything else, so the later onDestroy keeps the adjusted
			// values. The back-stack pop is queued rather than run at once, so getActivity is
			// still available for the listener call that follows.
			confirmed = true;
			getActivity().getSupportFragmentManager().popBackStack();
			if (getActivity() instanceof OnCoordinateAdjustListener) {
				OnCoordinateAdjustListener listener = (OnCoordinateAdjustListener) getActivity();
				listener.onAdjus(x1, y1, z1, x2, y2, z2, x3, y3, z3);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Writes the current coordinates into the machine with the matching IMEI. length1 is receiver
	 * 1 to receiver 2, length2 is receiver 2 to the target, and length3 is the target to receiver
	 * 1; all three are planar distances. It then converts the last record again with the updated
	 * parameter. If that record has fewer than 12 fields, pitch, roll and heading stay 0. Any
	 * parse or convert error is printed and ignored.
	 */
	private void changeParameter() {
		if (parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getImei().equals(imei)) {
					double length1 = PilingUtils.distance(x1, y1, x2, y2);
					double length2 = PilingUtils.distance(x2, y2, x3, y3);
					double length3 = PilingUtils.distance(x3, y3, x1, y1);
					if (machine != null) {
						machine.setLength1(length1);
						machine.setLength2(length2);
						machine.setLength3(length3);
						machine.setX1(x1);
						machine.setX2(x2);
						machine.setX3(x3);
						machine.setY1(y1);
						machine.setY2(y2);
						machine.setY3(y3);
						machine.setZ1(z1);
						machine.setZ2(z2);
						machine.setZ3(z3);
					}
				}
			}
		}

		if (historyData != null) {
			try {
				String[] datas = historyData.split(",");
				double pitch = 0;
				double roll = 0;
				double heading = 0;
				if (datas.length >= 12) {
					pitch = Double.parseDouble(datas[9]);
					roll = Double.parseDouble(datas[10]);
					heading = Double.parseDouble(datas[11]);
				}
				Coordinate point = PilingUtils.convertBlhToXyzForPileMachine(parameter, datas[1], datas[2], datas[3], datas[4], datas[5], pitch, roll, heading);
				newPosition(point.x, point.y);
				Log.e(TAG, point.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Broadcasts can arrive after the fragment is detached; returning here avoids touching
			// views and resources then.
			if (isAdded() == false) {
				return;
			}
			String action = intent.getAction();
			if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
				int what = intent.getIntExtra("what", -1);
				switch (what) {
				case 1003:// 有数据返回
					try {
						String data = intent.getStringExtra("data");
						// A comma-separated record is used only when field 6 is "4" and field 7 is
						// "3" or "5". Fields 1 to 5 feed the conversion, and fields 9 to 11 are
						// read as pitch, roll and heading when present.
						String[] datas = data.split(",");
						if ("4".equals(datas[6]) == false) {
							Log.d(TAG, "invalid location status " + datas[6]);
							return;
						}
						if ("3".equals(datas[7]) == false && "5".equals(datas[7]) == false) {
							Log.d(TAG, "invalid angle status " + datas[7]);
							return;
						}
						double pitch = 0;
						double roll = 0;
						double heading = 0;
						if (datas.length >= 12) {
							pitch = Double.parseDouble(datas[9]);
							roll = Double.parseDouble(datas[10]);
							heading = Double.parseDouble(datas[11]);
						}

						Coordinate point = PilingUtils.convertBlhToXyzForPileMachine(parameter, datas[1], datas[2], datas[3], datas[4], datas[5], pitch, roll,
								heading);
						newPosition(point.x, point.y);
						// The record is stored only after it converts successfully, so
						// changeParameter always replays a record that converted without error.
						historyData = data;
						Log.e(TAG, point.toString());
					} catch (Exception e) {
						Log.e(TAG, "handle socket data " + e.getMessage());
						e.printStackTrace();
					}
					break;
				case 1004:// 连接失败
					Log.d(TAG, "socket failure！");
					toast(R.string.measure_failure_socket);
					// Besides the toast, the service is started again for the same IMEI so that
					// data can resume.
					WorkStationService.startService(context, imei);
					break;
				}
			} else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
				// 蓝牙状态该改变
				Status status = controller.getClientContext().getConnectStatus();
				// SEARCHING and CONNECTING are ignored. On UNCONNECT, a wanted Bluetooth mode
				// reconnects at once, and the reconnect toast is skipped when the previous status
				// was SEARCHING. Any other status only updates lastStatus.
				if (status == Status.CONNECTED) {
					toast(R.string.bluetooth_connected);
				} else if (status != Status.SEARCHING && status != Status.CONNECTING) {
					if (status == Status.UNCONNECT) {
						if (useBluetooth) {// 是否想使用蓝牙模式
							if (lastStatus != Status.SEARCHING) {
								toast(R.string.bluetooth_reconnect);
							}
							startBluetoothMode(imei);
						} else {
							toast(R.string.bluetooth_mode_close);
						}
					}
				}
				lastStatus = status;
			}
		}
	};

	/**
	 * Starts as UNCONNECT and holds the status from the previous Bluetooth broadcast, for the
	 * reconnect-toast decision.
	 */
	private Status lastStatus = Status.UNCONNECT;

	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
		filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
		filter.addAction(Controller.ACTION_BLUETOOTH_RESPONSE);
		getActivity().registerReceiver(receiver, filter);
	}

	private void unregReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	private void newPosition(double x, double y) {
		// 更新外部的位置
		planeView.updatePoint("3", x, y, 0);
		planeView.refresh();
		// 计算距离差
		double distance = PilingUtils.distance(x3, y3, x, y);
		double d_x = x - x3;
		double d_y = y - y3;
		showDistance(distance, d_x, d_y);
	}

	/**
	 * 处于连接状态
	 * 
	 * @return
	 */
	@SuppressWarnings("unused")
	private boolean isConnected() {
		Status status = controller.getClientContext().getConnectStatus();
		return status == Status.CONNECTED;
	}

	/**
	 * 处于蓝牙环境下
	 * 
	 * @return
	 */
	private boolean isBluetoothMode() {
		// True while a Bluetooth connection is searching, connecting or connected. The menu uses
		// this to avoid starting a second connect.
		Status status = controller.getClientContext().getConnectStatus();
		return status == Status.SEARCHING || status == Status.CONNECTING || status == Status.CONNECTED;
	}

	/**
	 * 停止蓝牙连接模式
	 */
	private void stopBluetoothMode() {
		// Does nothing unless the host activity implements OnBluetoothListener; the same holds for
		// startBluetoothMode.
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onStopConnect();
		}
	}

	/**
	 * 启动蓝牙连接/搜索模式
	 */
	private void startBluetoothMode(String imei) {
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onConnect(imei);
		}
	}

	private void showMoreMenu() {
		QuickAction quickAction = new QuickAction(getActivity(), 1);

		// 设置是否开始蓝牙
		ActionItem actionItem = null;
		// The menu has one item, id 1, whose label reflects the current mode. Choosing it toggles
		// between the workstation service and Bluetooth, stopping one before starting the other so
		// that only one source feeds positions.
		if (useBluetooth) {
			actionItem = new ActionItem(1, getString(R.string.stop_bluetooth_mode));
		} else {
			actionItem = new ActionItem(1, getString(R.string.start_bluetooth_mode));
		}
		quickAction.addActionItem(actionItem);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					if (useBluetooth) {
						useBluetooth = false;
						stopBluetoothMode();
						WorkStationService.startService(context, imei);
					} else {
						useBluetooth = true;
						WorkStationService.stopService(context);
						if (isBluetoothMode() == false) {
							startBluetoothMode(imei);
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

		quickAction.show(rightButton);
	}
}
