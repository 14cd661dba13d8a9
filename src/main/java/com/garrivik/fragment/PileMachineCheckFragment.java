/*
 * Runs the pile-driver check step. LoadingTask fetches the machine's three stored reference points
 * and the project parameters, then shows the content. While measurement is started, position
 * strings arrive by broadcast, from either the work-station service or a Bluetooth link chosen by
 * useBluetooth. Each accepted fix is converted to plane coordinates, compared with point 3 and
 * added to the top of the list. A one-second timer updates the elapsed time and stops measuring
 * after 30 s with no fix. The adjust button hands the points to PileMachineAdjustFragment, and
 * onAdjusFinish takes new points back, which the sure button uploads once the last deviation is
 * small enough.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.service.AppContext;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 打桩机（校核）
 */
public class PileMachineCheckFragment extends BaseFragment implements
		View.OnClickListener {
	public static final String TAG = PileMachineCheckFragment.class
			.getSimpleName();
	private View contentLayout;
	private Button leftButton,startButton, rightButton, adjustButton, sureButton;
	private Controller controller;
	private ListView listView;
	/**
	 * Newest fix first; the same list object is handed to the adapter, so additions here show
	 * after notifyDataSetChanged.
	 */
	private List<Deviation> list;
	private DeviationAdapter adapter;
	private View sureLayout;
	private TextView title;
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	/**
	 * Stays null until LoadingTask succeeds; the receiver uses it to convert raw positions, and
	 * calculationParameter updates a machine entry inside it.
	 */
	private PilingParameter parameter;
	private PileDriver pileDriver;
	private Project project;
	/** 是否开始测量 */
	private boolean start = false;
	/** 是否校核 */
	private boolean isAdjust = false;
	/** 是否加载了数据 */
	private boolean isLoaded = false;
	/** 是否用使用蓝牙 */
	private boolean useBluetooth = false;
	/** 起始点X坐标 */
	private double x1 = 0;
	/** 起始点Y坐标 */
	private double y1 = 0;
	/** 起始点Z坐标 */
	private double z1 = 0;
	/** 第一个点的角度值 */
	private double a1 = 0;
	/** 第二个点X坐标 */
	private double x2 = 0;
	/** 第二个点Y坐标 */
	private double y2 = 0;
	/** 第二个点Z坐标 */
	private double z2 = 0;
	/** 第二个点的角度值 */
	private double a2 = 0;
	/** 第三个点X坐标 */
	private double x3 = 0;
	/** 第三个点Y坐标 */
	private double y3 = 0;
	/** 第三个点Z坐标 */
	private double z3 = 0;
	/** 第三个点的角度值 */
	private double a3 = 0;
	/** 最近一次测量的距离偏差 */
	private double lastDeviation;
	/**
	 * Set by getDefaultProgressDialog and cleared by dismissProgressDialog; SaveCoordinateTask
	 * reports its result only if this was still set.
	 */
	ProgressDialog dialog;
	/**
	 * Fixes accepted since the last start or adjustment; reset in both places, checked by the sure
	 * button, and zero triggers the 30 s timeout.
	 */
	private int count;
	/**
	 * Set when measurement starts; the timer task subtracts it from the current time to get the
	 * elapsed time.
	 */
	private long startTime;
	// 定时器和定时器任务
	Timer timer = new Timer();
	/**
	 * Runs on the Timer thread, so view work is posted to the UI thread; isAdded is checked again
	 * there because the fragment can detach before the post runs.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			if (isAdded() && start) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (!isAdded()) {
							return;
						}
						// Example: 31500 ms with count 0 stops measuring and stops the active
						// source; 31500 ms with fixes shows 31 on the button, because the division
						// by 1000 is integer.
						long costTime = System.currentTimeMillis() - startTime;
						// 30秒内没有收到数据则停止
						if (costTime > 30000L && count == 0) {
							start = false;
							startButton.setText(R.string.start);
							toast(R.string.not_start_offline_30s);
							if(useBluetooth) {
								stopBluetoothMode();
							} else {
								WorkStationService.stopService(context);
							}
						} else {
							startButton
								.setText(String.format(
										getString(R.string.stop_check_format),
										costTime / 1000));
						}
					}
				});

			}

		}

	};

	/**
	 * Puts pileDriver and project into the arguments that onCreate reads back, so they survive
	 * fragment recreation.
	 */
	public static PileMachineCheckFragment newInstance(PileDriver pileDriver,
			Project project, Equipment selectEquipment) {
		PileMachineCheckFragment fragment = new PileMachineCheckFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("pileDriver", pileDriver);
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pileDriver = (PileDriver) getArguments().getSerializable("pileDriver");
		project = (Project) getArguments().getSerializable("project");
		controller = Controller.getController(context);
		// Registered on the activity here and unregistered in onDestroy, so fixes keep arriving
		// while the view is torn down and rebuilt.
		regReceiver();
		list = new ArrayList<PileMachineCheckFragment.Deviation>();
		adapter = new DeviationAdapter(context, list);
		// First tick after 1 s, then every second for the fragment's whole life; the task itself
		// does nothing unless start is true.
		timer.scheduleAtFixedRate(task, 1000, 1000);
	}
	
	@Override
	public void onDestroy() {
		// The timer is cancelled first so no tick is posted during teardown; both data sources are
		// stopped whatever mode is active.
		timer.cancel();
		WorkStationService.stopService(context);
		unregReceiver();
		stopBluetoothMode();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pile_machine_check,
				container, false);
		initViews(view);
		setListener();
		view.setOnTouchListener(this);
		listView.setAdapter(adapter);
		// isLoaded survives when the view is rebuilt for the same instance, such as on return from
		// the adjust screen, so the data is not fetched again.
		if (isLoaded) {
			showData();
		} else {
			new LoadingTask().execute();
		}
		return view;
	}

	private void initViews(View root) {
		leftButton = (Button) root.findViewById(R.id.leftButton);
		title = (TextView) root.findViewById(R.id.title);
		title.setText(R.string.measure_step4);
		startButton = (Button) root.findViewById(R.id.startButton);
		rightButton = (Button) root.findViewById(R.id.rightButton);
		rightButton.setVisibility(View.VISIBLE);
		listView = (ListView) root.findViewById(R.id.listView);
		adjustButton = (Button) root.findViewById(R.id.adjustButton);
		sureLayout = root.findViewById(R.id.sureLayout);
		sureButton = (Button) root.findViewById(R.id.sureButton);
		loadingLayout = (LinearLayout) root.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) root.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) root
				.findViewById(R.id.loadingProgressBar);
		contentLayout = root.findViewById(R.id.contentLayout);
		// isAdjust stays true until a save succeeds, so a rebuilt view shows the sure layout
		// again.
		if (isAdjust) {
			sureLayout.setVisibility(View.VISIBLE);
		}
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		startButton.setOnClickListener(this);
		adjustButton.setOnClickListener(this);
		sureButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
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
	 * Called from the receiver for each accepted fix; the insert at index 0 and lastDeviation both
	 * run on the UI thread, so the list and the sure-button check see the same latest fix.
	 */
	private void showData(final double distance, final double angle,
			final double x, final double y) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Deviation deviation = new Deviation();
				deviation.distacne = distance;
				deviation.angle = angle;
				deviation.x = x;
				deviation.y = y;
				deviation.time = System.currentTimeMillis();
				lastDeviation = distance;
				list.add(0,deviation);
				adapter.notifyDataSetChanged();
			}
		});

	}
	
	/**
	 * Counts fixes rejected with angle status "2"; only a rejection with another status resets it,
	 * and a valid fix does not. The toast fires when the count equals exactly 10.
	 */
	private int angleStatus2Count = 0;
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded()) {
				return;
			}
			String action = intent.getAction();
			// Must match the action added in regReceiver; "what" selects data (1003) or socket
			// failure (1004).
			if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
				int what = intent.getIntExtra("what", -1);
				switch (what) {
				case 1003:
					try{
						String data = intent.getStringExtra("data");
						// A comma-separated record: field 6 must be "4" and field 7 "3" or "5",
						// otherwise the fix is logged and dropped.
						final String[] datas = data.split(",");
						if(!"4".equals(datas[6])) {
							Log.d(TAG,"invalid location status " + datas[6]);
							return;
						}
						if(!"3".equals(datas[7])
								&& !"5".equals(datas[7])) {
							Log.d(TAG,"invalid angle status " + datas[7]);
							if("2".equals(datas[7])) {
								angleStatus2Count ++;
								if(angleStatus2Count == 10)  {
									toast(R.string.angle_status2_tip2);
								}
							} else {
								angleStatus2Count = 0;
							}
							return;
						}
						double pitch = 0;
						double roll = 0;
						double heading = 0;
						// Attitude fields 9–11 are read only when the record has at least 12
						// fields; shorter records convert with zero pitch, roll and heading.
						if(datas.length >= 12) {
							pitch = Double.parseDouble(datas[9]);
							roll = Double.parseDouble(datas[10]);
							heading = Double.parseDouble(datas[11]);
						}
						// Fields 1–5 and the attitude go through the loaded project parameters to
						// give a plane coordinate.
						Coordinate coordinate = PilingUtils.convertBlhToXyzForPileMachine(parameter,datas[1],datas[2],datas[3],datas[4],datas[5], pitch, roll, heading);
						// Deviation, bearing and x/y offsets are all taken from point 3 to the
						// fix, so x and y are fix minus point 3.
						double deviation = PilingUtils.distance(x3, y3, coordinate.getX(), coordinate.getY());
						double angle = PilingUtils.directionAngle(x3, y3, coordinate.getX(), coordinate.getY());
						double x = coordinate.getX() - x3;
						double y = coordinate.getY() - y3;
						showData(deviation,angle,x,y);
						Log.e(TAG,coordinate.toString());
						// Incremented only after conversion succeeds, so malformed records never
						// count toward the timeout or the save check.
						count++;
					}catch(Exception e) {
						// Any split, index, parse or conversion failure drops just this record;
						// the receiver keeps running.
						Log.e(TAG,"handle socket data " + e.getMessage());
						e.printStackTrace();
					}
					break;
				case 1004:
					Log.d(TAG,"socket failure！");
					toast(R.string.measure_failure_socket);
					// Restarts the service for the same IMEI after a socket failure.
					WorkStationService.startService(context, pileDriver.getImei());				
					break;
			
				}
			} else if(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
				// Status is read from the controller rather than from the intent.
				AppContext.Status status = controller.getClientContext().getConnectStatus();
				if(status == AppContext.Status.CONNECTED) {
					toast(R.string.bluetooth_connected);
				} else if(status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING){
					// 搜索或连接中，不做处理
				} else if(status == AppContext.Status.UNCONNECT){
					if(useBluetooth) {
						// An UNCONNECT right after SEARCHING means a search failed, so the
						// reconnect toast is skipped, but the reconnect is still attempted while
						// Bluetooth mode is on and measurement is running.
						if(start) {
							// Uses lastStatus, updated at the end of each status broadcast, to
							// tell a failed search from a lost connection.
							if(lastStatus != AppContext.Status.SEARCHING) {
								toast(R.string.bluetooth_reconnect);
							}
							startBluetoothMode(pileDriver.getImei());
						}
					}else {
						// Reports that the link dropped while Bluetooth mode is off; nothing is
						// restarted.
						toast(R.string.bluetooth_mode_close);
					}
				}
				lastStatus = status;
			}
		}
	};
	
	private AppContext.Status lastStatus = AppContext.Status.UNCONNECT;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			showMoreMenu();
			break;
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.sureButton:
			// Saving needs at least one fix since the last start or adjustment and a last
			// deviation of at most 0.020; 0.021, shown as 21mm, is rejected.
			if (count == 0) {
				toast(R.string.adjust_save_check);
			} else {
				if (lastDeviation > 0.020) {
					toast(R.string.adjust_check_error);
				} else {
					new SaveCoordinateTask().execute();
				}

			}
			break;
		case R.id.startButton:
			// Stops whichever source useBluetooth selects, so the mode must not change without
			// moving the source too (see showMoreMenu).
			if (start) {
				startButton.setText(context.getString(R.string.start));
				start = false;
				if(useBluetooth) {
					stopBluetoothMode();
				} else {
					WorkStationService.stopService(context);
				}
			} else {
				// count and startTime are reset before start turns on, so the next timer tick
				// measures from now with no fixes.
				count = 0;
				startTime = System.currentTimeMillis();
				startButton.setText(context.getString(R.string.stop));
				start = true;
				if(useBluetooth) {
					// Skips connecting when the link is already searching, connecting or
					// connected.
					if(!isBluetoothMode()) {
						startBluetoothMode(pileDriver.getImei());
					}
				} else {
					WorkStationService.startService(context, pileDriver.getImei());
				}
			}
			break;
		case R.id.adjustButton:
			// Measurement stops before leaving, so no fixes are added against points that are
			// about to change.
			startButton.setText(context.getString(R.string.start));
			start = false;
			if(useBluetooth) {
				stopBluetoothMode();
			} else {
				WorkStationService.stopService(context);
			}
			jump(R.id.container, PileMachineAdjustFragment.newInstance(
					pileDriver.getImei(), parameter, x1, y1, z1, x2, y2, z2,
					x3, y3, z3));
			break;
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the dialog in the field so SaveCoordinateTask can dismiss it; cancelling does nothing
	 * beyond closing it.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was still showing, which lets the caller skip its result if the
	 * dialog is gone.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Fetches the machine points, and only if that succeeds the project parameters; success needs
	 * code 2 from both replies.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTextView.setText(R.string.loading);
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService.getPileDriverPoint(
							Config.getUserId(context),
							Config.getToken(context), pileDriver.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Coordinates come from the point1–point3 objects and the angles a1–a3
						// from the result root, each defaulting to 0 when missing.
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							x1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "x1", 0);
							y1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "y1", 0);
							z1 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point1"), "z1", 0);
							a1 = JsonUtils.getJSONDouble(resObj, "a1", 0);
							x2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "x2", 0);
							y2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "y2", 0);
							z2 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point2"), "z2", 0);
							a2 = JsonUtils.getJSONDouble(resObj, "a2", 0);
							x3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "x3", 0);
							y3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "y3", 0);
							z3 = JsonUtils.getJSONDouble(
									resObj.getJSONObject("point3"), "z3", 0);
							a3 = JsonUtils.getJSONDouble(resObj, "a3", 0);

							result = HttpProjectService.getKnownConditions2(context, Config.getUserId(context), Config
											.getToken(context), project.getId());
							if (result != null) {
								JSONObject obj1 = new JSONObject(result);
								if (obj1.getInt("code") == 2) {
									resObj = obj1.getJSONObject("result");
									parameter = PilingParameter
											.parseJSON(resObj);
									// Derived values are computed once here, before the receiver
									// uses parameter for conversions.
									PilingUtils.calculationParameters(parameter);
									response.setSuccess(true);
								} else {
									response.setDescriptor(obj1.getString("desc"));
								}

							} else {
								response.setDescriptor(context
										.getString(R.string.cannot_connection_server));
							}
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.
								cannot_connection_server));
					}
				} catch (Exception e) {
					// Any exception, including a JSON reply without the expected keys, becomes a
					// user-facing description.
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}

			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			if (result.isSuccess()) {
				isLoaded = true;
				// A project with no known points still counts as loaded; only a toast warns, and
				// the content is shown anyway.
				if (parameter == null || parameter.getPoints().size() == 0) {
					toast(R.string.project_not_have_know_point);
				} 
				showData();
			} else {
				toast(result.getDescriptor());
				loadingProgressBar.setVisibility(View.GONE);
				// The loading text then acts as a retry button; onClick reruns LoadingTask.
				loadingTextView.setText(R.string.click_reload);
			}
		}
	}

	/**
	 * Replaces the nine coordinates but keeps a1–a3, rebuilds the matching machine entry, and
	 * zeroes count so new fixes are needed before saving.
	 */
	public void onAdjusFinish(double x1, double y1, double z1, double x2,
			double y2, double z2, double x3, double y3, double z3) {
		this.x1 = x1;
		this.x2 = x2;
		this.x3 = x3;
		this.y1 = y1;
		this.y2 = y2;
		this.y3 = y3;
		this.z1 = z1;
		this.z2 = z2;
		this.z3 = z3;
		calculationParameter(pileDriver.getImei());
		sureLayout.setVisibility(View.VISIBLE);
		toast(R.string.tip_adjust_end);
		count = 0;
		isAdjust = true;
	}

	/**
	 * Linear search by IMEI through the parameter's machines; returns null if parameter is null or
	 * no entry matches.
	 */
	private PileDriver getParameterPileMachine(PilingParameter parameter,
			String imei) {
		PileDriver machine = null;
		if (parameter != null) {
			for (PileDriver temp : parameter.getMachines()) {
				if (temp.getImei().equals(imei)) {
					machine = temp;
					break;
				}
			}
		}
		return machine;
	}

	/**
	 * Side lengths of the triangle of the three points, plus the direction: the bearing from point
	 * 1 to point 2 minus a1. Example: bearing 30 and a1 45 give -15, which becomes 345. The
	 * machine is looked up by pileDriver's IMEI and changed in place; with no match nothing is
	 * stored.
	 */
	private void calculationParameter(String imei) {
		double length1 = PilingUtils.distance(x1, y1, x2, y2);
		double length2 = PilingUtils.distance(x2, y2, x3, y3);
		double length3 = PilingUtils.distance(x3, y3, x1, y1);
		double temp = PilingUtils.directionAngle(x1, y1, x2, y2);
		double direction = temp - a1;
		if (direction < 0) {
			direction += 360;
		}
		PileDriver machine = getParameterPileMachine(parameter,
				pileDriver.getImei());
		if(machine != null) {
			machine.setLength1(length1);
			machine.setLength2(length2);
			machine.setLength3(length3);
			machine.setDirection(direction);
			machine.setX1(x1);
			machine.setX2(x2);
			machine.setX3(x3);
			machine.setY1(y1);
			machine.setY2(y2);
			machine.setY3(y3);
			machine.setZ1(z1);
			machine.setZ2(z2);
			machine.setZ3(z3);
			machine.setA1(a1);
			machine.setA2(a2);
			machine.setA3(a3);
		}
		
	}

	/**
	 * Uploads all nine coordinates and the three angles; on failure the message comes from the
	 * reply's "result" key.
	 */
	private class SaveCoordinateTask extends AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService.updatePileDriverPoint(
							Config.getUserId(context),
							Config.getToken(context), pileDriver.getId(), x1,
							y1, z1, a1, x2, y2, z2, a2, x3, y3, z3, a3);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}

			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (!isAdded()) {
				return;
			}
			// Only reports when the dialog was still showing, as dismissProgressDialog returns
			// false otherwise.
			if (dismissProgressDialog()) {
				if (result.isSuccess()) {
					// Clearing isAdjust keeps the sure layout hidden when the view is rebuilt.
					isAdjust = false;
					toast(R.string.save_success);
					sureLayout.setVisibility(View.GONE);
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}
	
	/**
	 * 显示数据
	 */
	private void showData() {
		// Posted to the UI thread so it is also safe from code that is not on the UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Covers the service notifications and both Bluetooth broadcasts; onReceive acts on the first
	 * two.
	 */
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
	
	private boolean isConnected() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.CONNECTED;
	}
	
	/**
	 * Counts any stage of an active link, so callers never start a second connection.
	 */
	private boolean isBluetoothMode() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING || status == AppContext.Status.CONNECTED;
	}
	
	/**
	 * Delegates to the host activity when it implements OnBluetoothListener; otherwise nothing
	 * happens.
	 */
	private void stopBluetoothMode() {
		if(getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onStopConnect();
		}
	}
	
	private void startBluetoothMode(String imei) {
		if(getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onConnect(imei);
		}
	}


	/**
	 * One fix relative to point 3, in coordinate units (shown ×1000 as mm), with the arrival time
	 * in milliseconds.
	 */
	class Deviation {
		public double distacne;
		public double angle;
		public double x;
		public double y;
		long time;
	}

	public static class ViewHolder {
		TextView textView01;
		TextView textView02;
		TextView textView03;
	}

	public class DeviationAdapter extends BaseAdapter {
		Context context;
		List<Deviation> list;

		public DeviationAdapter(Context context, List<Deviation> list) {
			this.context = context;
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Ids are positions, which shift as new fixes are inserted at the top.
			return arg0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			Deviation data = list.get(position);
			ViewHolder viewHolder = null;
			// The row layout is inflated once and its text views are cached in the tag for reuse.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.item_pile_machine_check_deviation, null);
				viewHolder.textView01 = (TextView) view
						.findViewById(R.id.textView01);
				viewHolder.textView02 = (TextView) view
						.findViewById(R.id.textView02);
				viewHolder.textView03 = (TextView) view
						.findViewById(R.id.textView03);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			viewHolder
					.textView01
					.setText(TimeUtils.fromMilliseconds(data.time));
			// Offsets are shown ×1000 and rounded; only positive values get an explicit "+".
			// Example: x 0.012, y -0.005 shows "x+12 y-5".
			String x = "x";
			if(data.x > 0) {
				x += "+" + String.format(String.format("%.0f", data.x * 1000));
			} else {
				x += String.format(String.format("%.0f", data.x * 1000));
			}
			String y = "y";
			if(data.y > 0) {
				y += "+" + String.format(String.format("%.0f", data.y * 1000));
			} else {
				y += String.format(String.format("%.0f", data.y * 1000));
			}
			viewHolder
					.textView02
					.setText(String.format("%.0fmm", data.distacne * 1000) + 
							getString(R.string.blank) + x + getString(R.string.blank) + y );
			// Bearing from point 3 to the fix, to three decimals.
			viewHolder.textView03.setText(String.format("%.3f°", data.angle));
			return view;
		}
	}
	
	/**
	 * A single toggle item; switching while measuring moves the data source at once. Leaving
	 * Bluetooth starts the service, and entering Bluetooth stops the service and connects unless a
	 * link is already active.
	 */
	private void showMoreMenu() {
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		ActionItem actionItem = null;
		if(useBluetooth) {
			actionItem = new ActionItem(1,
					getString(R.string.stop_bluetooth_mode));
		} else {
			actionItem = new ActionItem(1,
					getString(R.string.start_bluetooth_mode));
		}
		quickAction.addActionItem(actionItem);
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == 1) {
							if(useBluetooth) {
								useBluetooth = false;
								stopBluetoothMode();
								if(start) {
									WorkStationService.startService(context, pileDriver.getImei());
								} 
							} else {
								useBluetooth = true;
								WorkStationService.stopService(context);
								if(start){
									if(!isBluetoothMode()) {
										startBluetoothMode(pileDriver.getImei());
									}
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
