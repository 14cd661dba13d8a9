/*
 * Shows a project's pile positions, boreholes and work-station markers on a StepPlaneView, and
 * moves a selected pile through its status steps by posting a full row to the server and then
 * saving it in PositionDB. onCreate starts the timers, sensors and broadcast receiver.
 * onCreateView loads the piles and the piling parameter; drawing the piles then starts the drill
 * and station loads. Station positions come from a server poll about every ten seconds, or, once a
 * station is selected, from WorkStationService or Bluetooth broadcasts, which pause the poll. The
 * isRequesting flag ties each save task to its progress dialog, and the shared parameter field is
 * read by the bubble level, the drawing rotation and the station lookups.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.AddressData;
import com.garrivik.bean.CachePosition;
import com.garrivik.bean.Config;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilePosition;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.planeview.CenterBubbleLevelView;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.planeview.PlanePoint;
import com.garrivik.planeview.StepPlaneView;
import com.garrivik.service.AppContext;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.widget.quickaction.QuickAction.OnActionItemClickListener;
import com.garrivik.widget.quickaction.QuickAction.OnDismissListener;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SelectProjectPileDriverActivity;
import com.garrivik.yantuyun.activity.SupportingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnPlaneViewListener so the StepPlaneView reports pile, machine and drill selections
 * and long clicks back here. Every button click goes through the single onClick switch.
 */
public class StepPlaneGraphicFragment extends BaseFragment implements View.OnClickListener,
		OnPlaneViewListener {
	private static final String TAG = StepPlaneGraphicFragment.class.getSimpleName();
	/**
	 * Delay in milliseconds that each favourite thread sleeps before it sends its request.
	 */
	private static final long QUARY_TIME = 1000;
	/**
	 * Codes posted to myHandler when adding or removing the favourite succeeds; they sit beside
	 * the literal codes 1000, 1002 and 1004 used for failures.
	 */
	private static final int COLLECTION_SUCCESS = 2;
	private static final int CANCLE_COLLECTION_SUCCESS = 3;
	private static final boolean ENABLE_DRAWING_ROTATION = true;
	private static final boolean ENABLE_SOCKET = true;
	private Button leftButton;
	private TextView title;
	private Button rightButton;
	private Button secondRightButton;
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private RelativeLayout nodataLayout;
	private Button nodataButton;
	private StepPlaneView planeView;
	private View workView;
	private TextView workTextView;
	
	/**
	 * Draws the tilt direction and size of the selected station; showBubble feeds it and
	 * showWorkView hides it when no station is selected.
	 */
	private CenterBubbleLevelView workBubbleLevelView;
	
	private Button workButton;
	private ImageView btn_sup;
	/**
	 * Set when a save task or favourite thread starts. Results are applied only while it is still
	 * true. Cancelling the progress dialog clears it, and the load timeout reports a failure only
	 * while it is true.
	 */
	private boolean isRequesting = false;
	private Controller controller;
	private PositionDB positionDB;
	private Project project;
	/**
	 * Pile positions of the project as last read back from PositionDB. LoadingTask refills it on
	 * its background thread, and showPlaneGraphic draws it.
	 */
	private List<PilePosition> list = new ArrayList<PilePosition>();
	/**
	 * Rebuilt in LoadingAllMachineTask.doInBackground and iterated in onPostExecute, so a
	 * copy-on-write list lets a read overlap a later rebuild.
	 */
	private CopyOnWriteArrayList<PileDriver> machineList = new CopyOnWriteArrayList<PileDriver>();
	/**
	 * Stations keyed by IMEI, collected from every successful poll and never cleared here.
	 * appendMachineInfo uses it to name socket fixes, and getMachine searches it by id.
	 */
	private Map<String, PileDriver> cacheMachineList;
	/**
	 * Replaced as a whole by LoadingDrillTask; isLoadedDrill tells an empty list that has loaded
	 * apart from one that has not loaded yet.
	 */
	private ArrayList<AddressData> drillList = new ArrayList<AddressData>();// 钻孔数据集合
	/**
	 * Starts true and is set again after drawing; the poll timer and the known-point tip both
	 * check it.
	 */
	private boolean isLoadedPilePosition = true;
	private TextView empty;
	private int totalCount = 0;
	/**
	 * The single progress dialog opened by getDefaultProgressDialog; dismissProgressDialog nulls
	 * it.
	 */
	ProgressDialog dialog;
	private final int ROW_COUNT = 15;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Null until LoadingParameterTask succeeds; supplies T0, the declination, the known points and
	 * the project's machines.
	 */
	PilingParameter parameter = null;
	/**
	 * Holds "0" after the favourite check or an add succeeds, and "1" after a failed check or a
	 * removal. While it is null the menu offers the add item.
	 */
	private String collectStatus;
	/**
	 * Marks the live socket feed; while it or useBluetooth is true, the poll timer stops fetching
	 * and watches for a stale fix instead.
	 */
	private boolean useSocket = false;
	private boolean useBluetooth = false;
	/**
	 * Set by requestRange when the part has no position numbers; showPlaneGraphic then draws every
	 * pile as a normal pile.
	 */
	private boolean isShowAll = false;
	private boolean isLoadedDrill = false;
	private View bottomWorkView;

	/**
	 * The project travels as the serializable argument "project", which onCreate reads back. A
	 * fragment built without this factory has no arguments to read.
	 */
	public static StepPlaneGraphicFragment newInstance(Project data) {
		StepPlaneGraphicFragment fragment = new StepPlaneGraphicFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", data);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		project = (Project) getArguments().getSerializable("project");
		// Pole height in metres, added into every BLH conversion of station fixes.
		staffHight = Config.getPoleHight(context);
		controller = Controller.getController(context);
		cacheMachineList = new HashMap<String, PileDriver>();
		timer.schedule(task, 1000, 1000);
		regReceiver();
		positionDB = new PositionDB(context);
		initSensor();
		sensorTimer.schedule(sensorTask, 1000, 100);
	}

	@Override
	public void onDestroy() {
		sm.unregisterListener(myListener);
		sensorTimer.cancel();
		stopSocketServer();
		unregReceiver();
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// 设置屏幕常亮
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onStop() {
		super.onStop();
		// 解除屏幕常亮
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_step_plane_graphic, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		empty = (TextView) view.findViewById(R.id.empty);
		rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.more_selector);
		secondRightButton = (Button) view.findViewById(R.id.secondRightButton);
		secondRightButton.setBackgroundResource(R.drawable.classify_selector);

		title = (TextView) view.findViewById(R.id.title);
		title.setText(context.getString(R.string.step_control_pile));
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
		nodataLayout = (RelativeLayout) view.findViewById(R.id.nodataLayout);
		nodataButton = (Button) view.findViewById(R.id.nodataButton);
		planeView = (StepPlaneView) view.findViewById(R.id.planeView);
		workView = view.findViewById(R.id.workView);
		workButton = (Button) view.findViewById(R.id.workButton);
		bottomWorkView = view.findViewById(R.id.bottomWorkView);
		workTextView = (TextView) view.findViewById(R.id.workTextView);
		btn_sup = (ImageView) view.findViewById(R.id.btn_sup);
		workBubbleLevelView = (CenterBubbleLevelView) view.findViewById(R.id.workBubbleLevelView);
		setListener();
		collection();
		// A fresh fragment has an empty list and loads it. Otherwise the redraw is posted to the
		// handler, so it runs after onCreateView has returned its view.
		if (list.size() == 0) {
			new LoadingTask().execute();
		} else {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showPlaneGraphic();
				}
			}, 100);
		}
		view.setOnTouchListener(this);
		new LoadingParameterTask().execute();
		return view;
	}

	/**
	 * Plane-view callbacks arrive through the OnPlaneViewListener methods; every button goes to
	 * onClick.
	 */
	private void setListener() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		secondRightButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		nodataButton.setOnClickListener(this);
		planeView.setOnPlaneViewListener(this);
		workButton.setOnClickListener(this);
		btn_sup.setOnClickListener(this);
	}

	/**
	 * Runs on LoadingTask's background thread for part projects. It asks for the part's position
	 * numbers with "1" and a size of 1000, and sets isShowAll when totalcount is 0. Any failure is
	 * only printed and leaves isShowAll as it was.
	 */
	private void requestRange() {
		try {
			String result = HttpPileDriverService.getPositionNo(Config.getUserId(context), Config.getToken(context),
					project.getId(), project.getPartId(), "1", String.valueOf(1000));
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				if (obj.getInt("code") == 2) {
					JSONObject resObj = obj.getJSONObject("result");
					int count = resObj.getInt("totalcount");
					if (count == 0) {
						isShowAll = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The loading overlay has three states: loading, no data (which hides it for the no-data
	 * panel), and failure.
	 */
	private void showLoading() {
		loadingTextView.setText(R.string.loading);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		nodataLayout.setVisibility(View.GONE);
	}

	private void showNoData() {
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The loading text becomes a reload prompt; clicking loadingTextView restarts LoadingTask.
	 */
	private void showLoadFailure() {
		loadingProgressBar.setVisibility(View.GONE);
		loadingTextView.setText(R.string.click_reload);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Adds every pile in list to the plane view, centres it, marks the piles as loaded, and then
	 * starts the station and drill loads. The station load is skipped for read-only projects.
	 */
	private void showPlaneGraphic() {
		rightButton.setVisibility(View.VISIBLE);
		if (list.size() > 0) {
			secondRightButton.setVisibility(View.VISIBLE);
		}
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.GONE);
		planeView.setVisibility(View.VISIBLE);
		int status = 0;
		for (PilePosition temp : list) {
			status = 0;
			try {
				// A status that does not parse is drawn as 0.
				status = Integer.parseInt(temp.getStatus());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			// Status 1 is drawn the same as status 2.
			if (status == 1)
				status = 2;
			// In a part view that is not showing all piles, a pile whose machine id is set, is not
			// "0" and differs from the part id becomes a range point. Example with partId "5":
			// machineId "7" gives addRange, while "0", "5" or empty give addPile.
			if (project.isPart() && !isShowAll && !TextUtils.isEmpty(temp.getMachineId())
					&& !project.getPartId().equals(temp.getMachineId())) {
				if (!TextUtils.isEmpty(temp.getMachineId()) && !"0".equals(temp.getMachineId())) {
					planeView.addRange(Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()));
				} else {
					planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp
							.getY()), Double.parseDouble(temp.getZ()), status);
				}
			} else {
				planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()),
						Double.parseDouble(temp.getZ()), status);
			}
		}
		planeView.moveToCenter();
		isLoadedPilePosition = true;
		loadPosition();
		new LoadingDrillTask().execute();
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			showMoreMenu();
			break;
		case R.id.leftButton:
			onBackPressed();
			break;
		case R.id.nodataButton:
			jump(R.id.container, ProjectFragment.newInstance(project));
			break;
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		case R.id.btn_sup:
			// The borehole button needs a selected pile and a loaded, non-empty drill list.
			if (planeView.getSelectedPile() == null) {
				toast(R.string.choice_tip);
				return;
			}
			if (!isLoadedDrill) {
				toast(R.string.drill_data_is_loading);
				return;
			}
			if (drillList.size() == 0) {
				toast(R.string.drill_data_is_null);
				return;
			}
			PilePosition pilePosition = new PilePosition();
			pilePosition.setPile_no(planeView.getSelectedPile().getName());
			// The view point's Y is written to X and its X to Y, the same swap the save tasks use
			// for the S and N coordinates.
			pilePosition.setX(String.valueOf(planeView.getSelectedPile().getPoint().getY()));
			pilePosition.setY(String.valueOf(planeView.getSelectedPile().getPoint().getX()));
			pilePosition.setZ(String.valueOf(planeView.getSelectedPile().getPoint().getZ()));
			PileDriver pileDriver = null;
			if (planeView.getSelectedMachine() != null) {
				// The PileDriver found in parameter is changed in place with the live marker's
				// name and swapped coordinates; without a match a new one is made.
				pileDriver = getPileDriverByMachineId(planeView.getSelectedMachine().getMachineId());
				if (pileDriver == null) {
					pileDriver = new PileDriver();
				}
				pileDriver.setName(planeView.getSelectedMachine().getName());
				pileDriver.setX(planeView.getSelectedMachine().getPoint().getY());
				pileDriver.setY(planeView.getSelectedMachine().getPoint().getX());
				pileDriver.setZ(planeView.getSelectedMachine().getPoint().getZ());
			}
			SupportingActivity.jump(getActivity(), project, pilePosition, pileDriver, drillList);
			break;
		case R.id.secondRightButton:
			showFilterMenu();
			break;
		case R.id.workButton:
			if (!planeView.isSelectedPile()) {
				toast(R.string.select_pile_tip);
				return;
			}
			if (project.getRole() > 1 && project.getRole() != 8) {
				toast(R.string.not_pile_power);
				return;
			}
			// Status 0 leads to the line step, 3 to the build step and 4 to the offset
			// measurement.
			int status = planeView.getSelectedPile().getStatus();
			if (status == 0) {
				if (!planeView.getSelectedMachine().isOnline()) {
					toast(R.string.not_start_offline_30s);
					return;
				}
				double distance = planeView.getSelectedDsitance();
				// Example: with accuracy 0.05, a distance of 0.04 opens the dialog and 0.06 shows
				// the error with 5.0 (accuracy × 100).
				if (distance > project.getAccuracy()) {
					toast(String.format(context.getString(R.string.not_start_error_n_cm), project.getAccuracy() * 100));
					return;
				}
				showLineDialog();
			} else if (status == 3) {
				if (planeView.isSelectedMachine()) {
					String pileDriverId = getPileDriverId(planeView.getSelectedMachine().getMachineId());
					// The pile driver comes from parameter's machine list. If there is none, the
					// selection activity opens with request code 7.
					if (project.getRole() == 8 && pileDriverId != null && !pileDriverId.equals(project.getExtra())) {
						toast(R.string.not_operate_pile);
						return;
					}
					if (TextUtils.isEmpty(pileDriverId)) {
						SelectProjectPileDriverActivity.jump(StepPlaneGraphicFragment.this, null, project, 7);
						return;
					}
					showBuildDialog(pileDriverId);
				} else {
					SelectProjectPileDriverActivity.jump(StepPlaneGraphicFragment.this, null, project, 7);
				}
			} else if (status == 4) {
				if (!planeView.getSelectedMachine().isOnline()) {
					toast(R.string.not_start_offline_30s);
					return;
				}
				double distance = planeView.getSelectedDsitance();
				// This step allows 1.5 × accuracy, so 0.05 lets up to 0.075 pass, while the toast
				// still shows accuracy × 100.
				if (distance > project.getAccuracy() * 1.5) {
					toast(String.format(context.getString(R.string.not_start_error_n_cm), project.getAccuracy() * 100));
					return;
				}
				showFinishDialog();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Each action id matches one StepPlaneView step constant, and the title follows the chosen
	 * step.
	 */
	private void showFilterMenu() {
		ActionItem item0 = new ActionItem(0, getString(R.string.step_all));
		ActionItem item1 = new ActionItem(1, getString(R.string.step_line));
		ActionItem item2 = new ActionItem(2, getString(R.string.step_build));
		ActionItem item3 = new ActionItem(3, getString(R.string.step_check));
		ActionItem item4 = new ActionItem(4, getString(R.string.step_finish));
		final QuickAction quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(item0);
		quickAction.addActionItem(item1);
		quickAction.addActionItem(item2);
		quickAction.addActionItem(item3);
		quickAction.addActionItem(item4);
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 0) {
					planeView.setStep(StepPlaneView.STEP_ALL);
					title.setText(getString(R.string.step_control_pile));
				} else if (actionId == 1) {
					planeView.setStep(StepPlaneView.STEP_LINE);
					title.setText(getString(R.string.step_line));
				} else if (actionId == 2) {
					planeView.setStep(StepPlaneView.STEP_BUILD);
					title.setText(getString(R.string.step_build));
				} else if (actionId == 3) {
					planeView.setStep(StepPlaneView.STEP_CHECK);
					title.setText(getString(R.string.step_check));
				} else if (actionId == 4) {
					planeView.setStep(StepPlaneView.STEP_FINISH);
					title.setText(getString(R.string.step_finish));
				}
			}
		});
		quickAction.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
		quickAction.show(secondRightButton);
	}

	@Override
	public void onSelectPileMachine() {
		if (!planeView.isSelectedMachine()) {
			return;
		}
		showWorkView();
		if (parameter == null || parameter.getPoints().size() < 2) {
			return;
		}
		String machineId = planeView.getSelectedMachine().getMachineId();
		PileDriver machine = null;
		for (PileDriver temp : parameter.getMachines()) {
			if (temp.getMachineId().equals(machineId)) {
				machine = temp;
				break;
			}
		}
		if (machine == null) {
			machine = getMachine(machineId);
		}
		if (machine == null) {
			return;
		}
		stopSocketServer();
		final String imei = machine.getImei();
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Bluetooth is started only if no search, connect or connection is already under
				// way; otherwise the socket service is started for this IMEI.
				if (useBluetooth) {
					if (!isBluetoothMode()) {
						startBluetoothMode(imei);
					}
				} else {
					useSocket = true;
					WorkStationService.startService(context, imei);
				}
			}
		});
	}
	
	/**
	 * Clearing useSocket lets the poll timer fetch station positions again.
	 */
	private void stopSocketServer() {
		useSocket = false;
		WorkStationService.stopService(context);
	}
	
	private SensorManager sm;
	// 定义传感器类型:加速度传感对象、地磁传感对象
	private Sensor aSensor;
	private Sensor mSensor;
	/**
	 * Saved with Config.setPoleHight, sent to the server by StaffHightTask, and passed to each BLH
	 * conversion.
	 */
	private float staffHight = 0;

	/**
	 * Registers one listener for both sensors; onDestroy unregisters it.
	 */
	private void initSensor() {
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sm.registerListener(myListener, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
		sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Attitude of the selected station, taken from the latest socket fix or poll; showBubble reads
	 * it and onBackPressed resets it to 0.
	 */
	double currentPitch = 0;
	double currentRoll = 0;
	double currentHeading = 0;
	/**
	 * Builds the rotation matrix from the latest accelerometer and magnetic vectors.
	 * getOrientation puts the azimuth in radians into values[0], which becomes degrees in the -180
	 * to 180 range. Only the azimuth is kept.
	 */
	private void calculateOrientation() {
		float[] values = new float[3];
		float[] R = new float[9];
		SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues);
		SensorManager.getOrientation(R, values);
		values[0] = (float) Math.toDegrees(values[0]);
		
		Log.i(TAG, String.valueOf(values[0]));
		sensorAngle = values[0];
	}
	/**
	 * Phone heading in degrees, written by the sensor callback and read by sensorTask.
	 */
	double sensorAngle = 0;
	/**
	 * A Handler made with no argument uses the looper of the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();
	/**
	 * Posted for 60 s by LoadingTask.onPreExecute and removed in its onPostExecute.
	 */
	private final Runnable timeout = new Runnable() {
		
		@Override
		public void run() {
			if (isRequesting) {
				isRequesting = false;
				toast(R.string.connection_timeout);
				showLoadFailure();
			}
		}
	};
	/**
	 * Tick counter that spaces out the smaller rotation corrections.
	 */
	long sensorTimeCount = 0;
	Timer sensorTimer = new Timer();
	/**
	 * Every 100 ms, eases the drawing rotation toward the phone heading while a selected, online
	 * station and parameter exist; otherwise the rotation is reset to 0. The target is the azimuth
	 * minus the declination, converted with T0 and moved into 0..360. The gap is folded into
	 * -180..180: target 350 with current 10 gives 340, which becomes -20.
	 */
	TimerTask sensorTask = new TimerTask() {
		@Override
		public void run() {
			if (!isAdded()) {
				return;
			}
			if (parameter != null && planeView.isSelectedMachine()
					&& planeView.getSelectedMachine().isOnline()) {
				double targetAngle = PilingUtils.blh2xyzForAngle(parameter.getT0(), sensorAngle - parameter.getDeclination());
				if (targetAngle < 0) {
					targetAngle += 360;
				}
				double gepAngle = targetAngle - planeView.getCurrentAngle();
				if (gepAngle < -180) {
					gepAngle += 360;
				}
				if (Math.abs(gepAngle) > 180) {
					gepAngle -= 360;
				}
				// Below 1° the view moves gap/2.5 once a second, and below 5° it moves gap/5 every
				// half second. Larger gaps move gap/25 each tick: a 20° gap turns 0.8° per 100 ms.
				if (Math.abs(gepAngle) < 1) {
					if (sensorTimeCount % 10 == 0) {
						planeView.setCurrentAngle(planeView.getCurrentAngle() + gepAngle / 2.5);
						planeView.refresh();
					}
				} else if (Math.abs(gepAngle) < 5) {
					if (sensorTimeCount % 5 == 0) {
						planeView.setCurrentAngle(planeView.getCurrentAngle() + gepAngle / 5);
						planeView.refresh();
					}
				} else {
					planeView.setCurrentAngle(planeView.getCurrentAngle() + gepAngle / 25);
					planeView.refresh();
				}
			} else {
				planeView.setCurrentAngle(0);
			}
			sensorTimeCount ++;
		}
	};

	/**
	 * Both start as zero vectors and are replaced by each event's values.
	 */
	float[] accelerometerValues = new float[3];
	float[] magneticFieldValues = new float[3];
	/**
	 * An event from either sensor recomputes the heading from the latest pair.
	 */
	final SensorEventListener myListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent sensorEvent) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticFieldValues = sensorEvent.values;
			}			
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				accelerometerValues = sensorEvent.values;
			}
			
			calculateOrientation();
		}
		@Override
		public void onAccuracyChanged(Sensor sensor, int i) {
		}
	};

	@Override
	public void onSelectPilePosition() {
		if (drillList.size() > 0)
			btn_sup.setVisibility(View.VISIBLE);
		showWorkView();
	}

	@SuppressLint("NewApi")
	private void showWorkView() {
		workView.setVisibility(View.GONE);
		if (planeView.isSelectedPile()) {
			double distance = 0;
			int pileStatus = planeView.getSelectedPile().getStatus();
			if (planeView.isSelectedMachine()) {
				distance = planeView.getSelectedDsitance();
				workTextView.setText(String.format(context.getString(R.string.distance_pile_tip), planeView
						.getSelectedPile().getName(), distance));
				workView.setVisibility(View.VISIBLE);
				workTextView.setVisibility(View.VISIBLE);
				bottomWorkView.setVisibility(View.VISIBLE);
				if (pileStatus == 0) {
					workButton.setText(R.string.sure_line);
					if (planeView.getSelectedMachine().isOnline()) {
						if (distance > project.getAccuracy()) {
							workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
						} else {
							workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
						}
					} else {
						workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
					}
				} else if (pileStatus == 3) {
					workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
					workButton.setText(R.string.sure_build);
				} else if (pileStatus == 4) {
					workButton.setText(R.string.measure_offset);
					if (planeView.getSelectedMachine().isOnline()) {
						if (distance > project.getAccuracy()) {
							workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
						} else {
							workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
						}
					} else {
						workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
					}
				}
				showBubble();
			} else {
				workBubbleLevelView.setVisibility(View.GONE);
				if (pileStatus == 3) {
					workView.setVisibility(View.VISIBLE);
					workTextView.setVisibility(View.GONE);
					bottomWorkView.setVisibility(View.VISIBLE);
					workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
					workButton.setText(R.string.sure_build);
				}
			}
		} else {
			if (planeView.isSelectedMachine()) {
				showBubble();
				workView.setVisibility(View.VISIBLE);
				workTextView.setVisibility(View.VISIBLE);
				bottomWorkView.setVisibility(View.GONE);
				workTextView.setText(context.getString(R.string.select_pile_tip));
			}else {
				workBubbleLevelView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Reads parameter.getT0(), so parameter must be loaded first. The tilt direction comes from
	 * shadowHeading and the T0 conversion, made relative to the drawing's rotation. The tilt size
	 * is acos(cos pitch × cos roll): pitch 3° and roll 4° give about 5.0°.
	 */
	void showBubble() {
		workBubbleLevelView.setVisibility(View.VISIBLE);
		
		double angle = PilingUtils.shadowHeading(currentPitch, currentRoll, currentHeading);
		angle = PilingUtils.blh2xyzForAngle(parameter.getT0(), angle);
		double x = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(currentPitch))
				* Math.cos(Math.toRadians(currentRoll))));
		
		workBubbleLevelView.setAngle(angle - planeView.getCurrentAngle(), x);
		
		if (planeView.isSelectedMachine()) {
			workBubbleLevelView.setOnline(planeView.getSelectedMachine().isOnline());
		}
	}

	/**
	 * Confirms the line step with the pile name and current distance; OK starts LineTask.
	 */
	private void showLineDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(String.format(getString(R.string.sure_done_line), planeView
				.getSelectedPile().getName(), planeView.getSelectedDsitance()));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new LineTask().execute();
			}
		});
		builder.show();
	}

	/**
	 * Takes a pile-driver id, from getPileDriverId or a selection result, and asks for the built
	 * length. The dialog stays open on empty or non-numeric input and closes only before BuildTask
	 * starts.
	 */
	private void showBuildDialog(final String machineId) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.build_lenght);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.finish_piling_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.finish_piling_error));
					return;
				} else if (!ValidateUtils.validateDouble(temp)) {
					toast(getString(R.string.finish_piling_error));
					return;
				}
				dialog.dismiss();
				new BuildTask().execute(machineId, temp);
			}
		});
		builder.show();
	}

	/**
	 * Confirms the offset measurement; OK starts FinishTask.
	 */
	private void showFinishDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(String.format(getString(R.string.sure_measure_offset), planeView
				.getSelectedPile().getName(), planeView.getSelectedDsitance()));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new FinishTask().execute();
			}
		});
		builder.show();
	}

	/**
	 * The cancel listener clears isRequesting, so a result that arrives after cancelling is
	 * ignored.
	 */
	private void getDefaultProgressDialog(String text, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(text);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; nulling the field makes a repeat call do nothing.
	 */
	private boolean dismissProgressDialog() {
		boolean b = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			b = true;
		}
		return b;
	}

	/**
	 * Read-only projects load no station positions here, and the poll timer skips them too.
	 */
	private void loadPosition() {
		Log.d(TAG, "loadPosition...");
		if (!project.isReadOnly()) {
			new LoadingAllMachineTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;
	}

	/**
	 * params[0] is the pile-driver id and params[1] the length text. It reads the stored row by
	 * project id and pile name, sets status 4 and the end time, and posts the whole row. The row
	 * is saved locally only when the server code is 2.
	 */
	private class BuildTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					PilePosition position = positionDB.get(project.getId(), planeView.getSelectedPile().getName());
					position.setMachineId(params[0]);
					position.setLen(params[1]);
					position.setStatus(String.valueOf(4));
					position.setEndTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
					// Every save task builds this same call. The machine id goes through parseInt
					// with default 0, and both times are parsed and reformatted with the current
					// time as fallback. Deviation and length are parsed as doubles with default 0,
					// and the text fields go through notAllowNull.
					String result = HttpPileDriverService.addPositionRow(Config.getUserId(context),
							Config.getToken(context), position.getProjectId(), String.valueOf(StringUtils.parseInt(
									position.getMachineId(), 0)), position.getPile_no(), TimeUtils.fromMilliseconds(
									TimeUtils.toMilliseconds(position.getStartTime(), System.currentTimeMillis())),
							TimeUtils.fromMilliseconds(TimeUtils.toMilliseconds(position.getEndTime(), System
									.currentTimeMillis())), String.valueOf(StringUtils.parseDouble(
									position.getDeviation(), 0)), String.valueOf(StringUtils.parseDouble(position
									.getLen(), 0)), StringUtils.notAllowNull(position.getNx()), StringUtils
									.notAllowNull(position.getNy()), StringUtils.notAllowNull(position.getNz()),
							StringUtils.notAllowNull(position.getDescription()), StringUtils.parseInt(position
									.getStatus(), 0), StringUtils.notAllowNull(position.getSx()), StringUtils
									.notAllowNull(position.getSy()), StringUtils.notAllowNull(position.getSz()));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							positionDB.save(position);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// isAdded guards against touching views after the fragment is detached.
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						btn_sup.setVisibility(View.GONE);
						planeView.buildPile();
						showWorkView();
						toast(R.string.build_success);
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 31:
				@SuppressWarnings("unchecked")
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
				if (tempList.size() == 0) {
					return;
				} else {
					if (project.getRole() == 8 && !tempList.get(0).getId().equals(project.getExtra())) {
						toast(R.string.not_operate_pile);
						return;
					}
				}
				showBuildDialog(tempList.get(0).getId());
				break;
			}
		}
	}

	/**
	 * Sets status 2 and the end time, and records the selected station's point as the N
	 * coordinates, with X and Y swapped. The status goes back in the descriptor so onPostExecute
	 * can pick the matching view change.
	 */
	private class FinishTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					PlanePoint endPoint = planeView.getSelectedMachine().getPoint();
					PilePosition position = positionDB.get(project.getId(), planeView.getSelectedPile().getName());
					position.setEndTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
					position.setStatus(String.valueOf(2));
					position.setNx(String.valueOf(endPoint.getY()));
					position.setNy(String.valueOf(endPoint.getX()));
					position.setNz(String.valueOf(endPoint.getZ()));
					String result = HttpPileDriverService.addPositionRow(Config.getUserId(context),
							Config.getToken(context), position.getProjectId(), String.valueOf(StringUtils.parseInt(
									position.getMachineId(), 0)), position.getPile_no(), TimeUtils.fromMilliseconds(
									TimeUtils.toMilliseconds(position.getStartTime(), System.currentTimeMillis())),
							TimeUtils.fromMilliseconds(TimeUtils.toMilliseconds(position.getEndTime(), System
									.currentTimeMillis())), String.valueOf(StringUtils.parseDouble(
									position.getDeviation(), 0)), String.valueOf(StringUtils.parseDouble(position
									.getLen(), 0)), StringUtils.notAllowNull(position.getNx()), StringUtils
									.notAllowNull(position.getNy()), StringUtils.notAllowNull(position.getNz()),
							StringUtils.notAllowNull(position.getDescription()), StringUtils.parseInt(position
									.getStatus(), 0), StringUtils.notAllowNull(position.getSx()), StringUtils
									.notAllowNull(position.getSy()), StringUtils.notAllowNull(position.getSz()));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							positionDB.save(position);
							response.setDescriptor(position.getStatus());
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						int status = Integer.parseInt(result.getDescriptor());
						if (status == 0) {
							planeView.defalutPile();
						} else if (status == 3) {
							planeView.linePile();
						} else if (status == 2) {
							planeView.finishPile();
						}
						showWorkView();
						toast(R.string.save_success);
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}

	/**
	 * Starts the pile record: start and end time now, deviation equal to the current distance,
	 * length and N coordinates zeroed, and status 3. The S coordinates come from the selected
	 * station's point, with X and Y swapped.
	 */
	private class LineTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					PlanePoint startPoint = planeView.getSelectedMachine().getPoint();
					PilePosition position = positionDB.get(project.getId(), planeView.getSelectedPile().getName());
					position.setStartTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
					position.setEndTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
					position.setDeviation(String.valueOf(planeView.getSelectedDsitance()));
					position.setLen(String.valueOf(0));
					position.setNx(String.valueOf(0));
					position.setNy(String.valueOf(0));
					position.setNz(String.valueOf(0));
					position.setStatus(String.valueOf(3));
					position.setSx(String.valueOf(startPoint.getY()));
					position.setSy(String.valueOf(startPoint.getX()));
					position.setSz(String.valueOf(startPoint.getZ()));
					String result = HttpPileDriverService.addPositionRow(Config.getUserId(context),
							Config.getToken(context), position.getProjectId(), String.valueOf(StringUtils.parseInt(
									position.getMachineId(), 0)), position.getPile_no(), TimeUtils.fromMilliseconds(
									TimeUtils.toMilliseconds(position.getStartTime(), System.currentTimeMillis())),
							TimeUtils.fromMilliseconds(TimeUtils.toMilliseconds(position.getEndTime(), System
									.currentTimeMillis())), String.valueOf(StringUtils.parseDouble(
									position.getDeviation(), 0)), String.valueOf(StringUtils.parseDouble(position
									.getLen(), 0)), StringUtils.notAllowNull(position.getNx()), StringUtils
									.notAllowNull(position.getNy()), StringUtils.notAllowNull(position.getNz()),
							StringUtils.notAllowNull(position.getDescription()), StringUtils.parseInt(position
									.getStatus(), 0), StringUtils.notAllowNull(position.getSx()), StringUtils
									.notAllowNull(position.getSy()), StringUtils.notAllowNull(position.getSz()));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							positionDB.save(position);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						btn_sup.setVisibility(View.GONE);
						planeView.linePile();
						showWorkView();
						toast(R.string.line_success);
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}

	/**
	 * params[0] is the target status. Status 3 resets the deviation and times and takes the S
	 * coordinates from the pile's own point, not a station's. Status 2 takes the N coordinates and
	 * end time, and 0 changes only the status. The status returns in the descriptor.
	 */
	private class ChangePileStatusTask extends AsyncTask<Integer, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		@Override
		protected Response doInBackground(Integer... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					int status = params[0];
					PlanePoint endPoint = planeView.getSelectedPile().getPoint();
					PilePosition position = positionDB.get(project.getId(), planeView.getSelectedPile().getName());
					if (status != 0) {
						if (status == 3) {
							position.setDeviation("0");
							position.setStartTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
							position.setEndTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
							position.setSx(String.valueOf(endPoint.getY()));
							position.setSy(String.valueOf(endPoint.getX()));
							position.setSz(String.valueOf(endPoint.getZ()));
						} else if (status == 2) {
							position.setNx(String.valueOf(endPoint.getY()));
							position.setNy(String.valueOf(endPoint.getX()));
							position.setNz(String.valueOf(endPoint.getZ()));
							position.setEndTime(TimeUtils.fromMilliseconds(System.currentTimeMillis()));
						}
					}
					position.setStatus(String.valueOf(status));
					String result = HttpPileDriverService.addPositionRow(Config.getUserId(context),
							Config.getToken(context), position.getProjectId(), String.valueOf(StringUtils.parseInt(
									position.getMachineId(), 0)), position.getPile_no(), TimeUtils.fromMilliseconds(
									TimeUtils.toMilliseconds(position.getStartTime(), System.currentTimeMillis())),
							TimeUtils.fromMilliseconds(TimeUtils.toMilliseconds(position.getEndTime(), System
									.currentTimeMillis())), String.valueOf(StringUtils.parseDouble(
									position.getDeviation(), 0)), String.valueOf(StringUtils.parseDouble(position
									.getLen(), 0)), StringUtils.notAllowNull(position.getNx()), StringUtils
									.notAllowNull(position.getNy()), StringUtils.notAllowNull(position.getNz()),
							StringUtils.notAllowNull(position.getDescription()), StringUtils.parseInt(position
									.getStatus(), 0), StringUtils.notAllowNull(position.getSx()), StringUtils
									.notAllowNull(position.getSy()), StringUtils.notAllowNull(position.getSz()));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							positionDB.save(position);
							response.setDescriptor(String.valueOf(status));
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						int status = Integer.parseInt(result.getDescriptor());
						if (status == 0) {
							planeView.defalutPile();
						} else if (status == 3) {
							planeView.linePile();
						} else if (status == 2) {
							planeView.finishPile();
						}
						showWorkView();
						toast(R.string.save_success);
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}

	@Override
	public void onLongClickPilePosition(String no) {
		if (!planeView.isSelectedMachine()) {
			showChangeStatusDialog(no);
		}
	}

	/**
	 * Items 0, 1 and 3 set statuses 0, 3 and 2 through ChangePileStatusTask. Item 2 goes through
	 * the build dialog, which sets 4. Each item refuses a pile already in its target status. Item
	 * 3 also requires status 4, and item 2 refuses roles above 2 other than 8.
	 */
	private void showChangeStatusDialog(String no) {
		String[] categorys = getResources().getStringArray(R.array.change_pile_position_status);
		ListDialog.Builder builder = new ListDialog.Builder(context);
		builder.setTitle(R.string.change_pile_position_status);
		for (String temp : categorys) {
			builder.addItem(temp);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				String pileDriverId = null;
				switch (which) {
				case 0:
					if (planeView.getSelectedPile().getStatus() == 0) {
						toast(R.string.pile_is_selected_status);
						return;
					}
					new ChangePileStatusTask().execute(0);
					break;
				case 1:
					if (planeView.getSelectedPile().getStatus() == 3) {
						toast(R.string.pile_is_selected_status);
						return;
					}
					new ChangePileStatusTask().execute(3);
					break;
				case 2:
					if (planeView.getSelectedPile().getStatus() == 4) {
						toast(R.string.pile_is_selected_status);
						return;
					}
					if (!planeView.isSelectedPile()) {
						toast(R.string.select_pile_tip);
						return;
					}
					if (project.getRole() > 2 && project.getRole() != 8) {
						toast(R.string.not_pile_power);
						return;
					}
					if (planeView.isSelectedMachine()) {
						pileDriverId = getPileDriverId(planeView.getSelectedMachine().getMachineId());
						if (project.getRole() == 8 && pileDriverId != null && !pileDriverId.equals(project.getExtra())) {
							toast(R.string.not_operate_pile);
							return;
						}
						if (TextUtils.isEmpty(pileDriverId)) {
							SelectProjectPileDriverActivity.jump(StepPlaneGraphicFragment.this, null, project, 7);
							return;
						}
						showBuildDialog(pileDriverId);
					} else {
						SelectProjectPileDriverActivity.jump(StepPlaneGraphicFragment.this, null, project, 7);
					}
					break;
				case 3:
					if (planeView.getSelectedPile().getStatus() == 2) {
						toast(R.string.pile_is_selected_status);
						return;
					}
					if (planeView.getSelectedPile().getStatus() != 4) {
						toast(R.string.please_change_build_status);
						return;
					}
					new ChangePileStatusTask().execute(2);
					break;
				default:
					break;
				}
			}
		});
		builder.show();
	}

	@Override
	public void onLongClickPoint(String no) {

	}

	@Override
	public void onSelectPoint() {

	}

	@Override
	public void onBackPressed() {
		if (planeView.back()) {
			// planeView.back() returning true means the view handled the back step. The stored
			// attitude is cleared and the socket and Bluetooth streams stopped; otherwise the
			// fragment is popped.
			currentRoll = currentPitch = currentHeading = 0;
			stopSocketServer();
			stopBluetoothMode();
			showWorkView();
		}else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Accepts digits, the point and the minus sign. A valid value is stored locally, sent to the
	 * server, and used from the next conversion on; markers already drawn stay put until they are
	 * updated.
	 */
	private void showStaffHightDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.set_staff_hight);
		builder.setMessage(text);
		builder.setDigits("0123456789.-");
		builder.setUnit("m");
		builder.setHitMessage(R.string.set_staff_hight_hint);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.content_null));
				} else if (!StringUtils.isDouble(temp)) {
					toast(getString(R.string.format_input_is_no_correct));
				} else {
					dialog.dismiss();
					staffHight = Float.parseFloat(temp);
					Config.setPoleHight(context, staffHight);
					new StaffHightTask().execute();
					showWorkView();
				}
			}
		});
		builder.show();
	}

	/**
	 * The result is never shown, and the value saved by Config stays either way.
	 */
	private class StaffHightTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpUserService.savePoleHight(Config.getUserId(context), Config.getToken(context),
							staffHight);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Item 1 shows remove or add according to collectStatus. The Bluetooth item appears only for
	 * roles 2 and below or 8. Turning Bluetooth off calls onSelectPileMachine to restart the
	 * socket feed. Turning it on needs a selected station, stops the socket and connects by that
	 * station's IMEI.
	 */
	private void showMoreMenu() {
		ActionItem item0 = new ActionItem(0, getString(R.string.set_staff_hight));
		ActionItem item1;
		if ("0".equals(collectStatus)) {
			item1 = new ActionItem(1, getString(R.string.cancel_collect));
		} else {
			item1 = new ActionItem(1, getString(R.string.collect));
		}
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(item0);
		quickAction.addActionItem(item1);
		if (project.getRole() <= 2 || project.getRole() == 8) {
			ActionItem item2;
			if (useBluetooth) {
				item2 = new ActionItem(2, getString(R.string.stop_bluetooth_mode));
			} else {
				item2 = new ActionItem(2, getString(R.string.start_bluetooth_mode));
			}
			quickAction.addActionItem(item2);
		}
		quickAction.setOnActionItemClickListener(new OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 0) {
					showStaffHightDialog(String.valueOf(staffHight));
				} else if (actionId == 1) {
					if ("0".equals(collectStatus)) {
						canleCollectionDialog();
					} else {
						showCollectionDialog();
					}
				}
				if (actionId == 2) {
					if (useBluetooth) {
						useBluetooth = false;
						stopBluetoothMode();
						onSelectPileMachine();
					} else {
						if (planeView.isSelectedMachine()) {
							stopSocketServer();
							useBluetooth = true;
							if (!isBluetoothMode()) {
								startBluetoothMode(getImeiByMachineId(planeView.getSelectedMachine().getMachineId()));
							}
						} else {
							toast(R.string.no_select_work_station);
						}
					}
				}
			}
		});
		quickAction.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
		quickAction.show(rightButton);
	}

	/**
	 * 取消采集
	 */
	private void canleCollectionDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.canle_collect);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Runs only after the user confirms.
				cancleCollectionData();
			}
		});
		builder.show();
	}

	/**
	 * On a worker thread, waits QUARY_TIME and sends the removal with "1". The message defaults to
	 * code 1004 with a connection error, so a null reply shows that text. Code 2 sets
	 * collectStatus to "1", and an exception sends 1002 with the exception itself. Nothing is
	 * posted if the dialog was cancelled meanwhile. Offline, it posts 1000 right away.
	 */
	private void cancleCollectionData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.canceling), false);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(QUARY_TIME);
						start = 0;
						String result = HttpCollectionService.addOrDellete("1", Config.getUserId(context), project.getName()
								+ getString(R.string.build_plane), "2", project.getId(), "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = CANCLE_COLLECTION_SUCCESS;
								collectStatus = "1";
							} else {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 采集
	 */
	private void showCollectionDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.collect_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				collectionData();
			}
		});
		builder.show();
	}

	/**
	 * Same flow as cancleCollectionData, but sends "0" and sets collectStatus to "0" on success.
	 */
	private void collectionData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.collectioning), false);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(QUARY_TIME);
						start = 0;
						String result = HttpCollectionService.addOrDellete("0", Config.getUserId(context), project.getName()
								+ getString(R.string.build_plane), "2", project.getId(), "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = COLLECTION_SUCCESS;
								collectStatus = "0";
							} else {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Every message first dismisses the progress dialog. That includes 1003 from collection(),
	 * which then falls to the default case. Code 1002 expects an Exception in obj, and the 1004
	 * and success cases expect a String.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case COLLECTION_SUCCESS:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case CANCLE_COLLECTION_SUCCESS:
				if (msg.obj != null) {
					showToast(getString(R.string.cancel_success));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Uses a long toast through getActivity.
	 */
	private void showToast(String str) {
		Toast.makeText(getActivity(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * 是否采集
	 */
	private void collection() {
		// Offline, nothing runs and collectStatus stays null. Otherwise code 2 sets "0" and any
		// other reply sets "1", and 1003 is posted only when a reply arrived.
		if (NetworkUtils.isNetworkConnected(context)) {
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(QUARY_TIME);
						start = 0;

						String result = HttpCollectionService.getstate(Config.getUserId(context), "2", project.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								collectStatus = "0";
							} else {
								collectStatus = "1";
							}
							myHandler.sendEmptyMessage(1003);
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
				}
			}.start();
		}
	}

	@Override
	public void onClickDrill(String id) {
		for (int i = 0; i < drillList.size(); i++) {
			AddressData e = drillList.get(i);
			if (id.equals(e.getId() + "")) {
				controller.goAdddressDateActivity(getActivity(), project, 2, e);
			}
		}
	}

	/**
	 * Plain Euclidean distance: (0,0) to (3,4) gives 5.
	 */
	private double distanceCenter(double x, double y, double currentX, double currentY) {
		return Math.sqrt(Math.abs(x - currentX) * Math.abs(x - currentX)
				+ Math.abs(y - currentY) * Math.abs(y - currentY));
	}

	/**
	 * Syncs only the rows changed since the stored update time. Rows with status "-1" are deleted
	 * locally, the others are saved, and list is then reread in full from PositionDB. Offline, it
	 * shows the cached rows and still reports success.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
			handler.postDelayed(timeout, 60 * 1000);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				if (project.isPart()) {
					requestRange();
				}
				String updateTime = CachePosition.getUpdateTime(context, project.getId());
				// Taken before the request and shifted by the client's error time; it is stored
				// only after a successful sync, so the next sync starts from the moment before
				// this request.
				String queryTime = TimeUtils.fromMilliseconds(System.currentTimeMillis() + Controller.getController(context).getClientContext().getErrorTime());
				try {
					String result = HttpPositionService.listByUpdateTime(Config.getUserId(context),
							Config.getToken(context), project.getId(), updateTime);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							List<PilePosition> tempList = new ArrayList<PilePosition>();
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								PilePosition data = new PilePosition();
								data.setProjectId(project.getId());
								data.setId(resObj.getInt("id"));
								data.setPile_no(resObj.getString("no"));
								data.setStatus(resObj.getString("status"));
								data.setStartTime(resObj.getString("startTime"));
								data.setEndTime(resObj.getString("endTime"));
								data.setLen(resObj.getString("len"));
								data.setDeviation(resObj.getString("deviation"));
								data.setDescription(resObj.getString("description"));
								data.setMachineId(resObj.getString("pileDriverId"));
								data.setX(resObj.getString("x"));
								data.setY(resObj.getString("y"));
								data.setZ(resObj.getString("z"));
								data.setNx(resObj.getString("nx"));
								data.setNy(resObj.getString("ny"));
								data.setNz(resObj.getString("nz"));
								data.setSx(resObj.getString("sx"));
								data.setSy(resObj.getString("sy"));
								data.setSz(resObj.getString("sz"));
								data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
								if ("-1".equals(data.getStatus())) {
									positionDB.delete(data.getProjectId(), data.getPile_no());
								} else {
									tempList.add(data);
								}
							}
							positionDB.saveAll(tempList);
							list.clear();
							list.addAll(positionDB.getAll(project.getId()));
							CachePosition.setUpdateTime(context, project.getId(), queryTime);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				list.clear();
				list.addAll(positionDB.getAll(project.getId()));
				response.setSuccess(true);
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			handler.removeCallbacks(timeout);
			if (isAdded()) {
				if (result.isSuccess()) {
					// An empty project shows the no-data panel, whose button opens
					// ProjectFragment.
					if (list.size() == 0) {
						showNoData();
					} else {
						if (parameter != null
								&& parameter.getMachines().size() > 0 && parameter.getPoints().size() == 0) {
							toast(R.string.tip_not_know_point);
						}
						rightButton.setVisibility(View.VISIBLE);
						showPlaneGraphic();
					}
				} else {
					toast(result.getDescriptor());
					showLoadFailure();
				}
			}
		}

	}
	
	private boolean isResumed = false;
	/**
	 * Counts poll-timer ticks; the server poll runs on every tenth tick.
	 */
	long timeCount = 0;
	Timer timer = new Timer();
	/**
	 * Runs every second. While resumed, with piles loaded, no live feed and a writable project, it
	 * polls every tenth tick. While a feed is active, it marks the selected online station offline
	 * once its last fix is more than 30 s old, and refreshes on the UI thread.
	 */
	TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
			if (!isAdded()) {
				return;
			}
			if (isResumed && isLoadedPilePosition && !useBluetooth && !useSocket && !project.isReadOnly()) {
				if (timeCount % 10 == 0) {
					new LoadingAllMachineTask().execute();
				}
			} else {
				if (useSocket || useBluetooth) {
					if (planeView.isSelectedMachine() && planeView.getSelectedMachine().isOnline() 
							&& System.currentTimeMillis() - planeView.getSelectedMachine().getUpdateTime() > 30000) {
								getActivity().runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										planeView.getSelectedMachine().setOnline(false);
										planeView.refresh();
										showWorkView();
									}
								});
					}
				}
			}
			timeCount ++;
		}
	};
	
	/**
	 * Handles the socket service's notifications and Bluetooth status changes; it does nothing
	 * once the fragment is detached.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isAdded()) {
				return;
			}
			String action = intent.getAction();
			if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
				int what = intent.getIntExtra("what", -1);
				switch (what) {
				case 1004:
					Log.d(TAG, "socket failure！");
					// A failed socket clears useSocket, so the poll timer resumes fetching.
					useSocket = false;
					break;
				case 1003:
					// comma separated: [1] imei, [2..4] b/l/h, [6] location status, [9..11] pitch/roll/heading
					try {
						String data = intent.getStringExtra("data");
						String[] datas = data.split(",");
						final String result = datas[6];
						// Only fixes whose status field is "4" are used; others are logged and
						// dropped.
						if (!"4".equals(result)) {
							Log.d(TAG, "invalid location status " + datas[6]);
							return;
						}
						double pitch = 0;
						double roll = 0;
						double heading = 0;
						// With fewer than 12 fields the attitude stays 0.
						if (datas.length >= 12) {
							pitch = Double.parseDouble(datas[9]);
							roll = Double.parseDouble(datas[10]);
							heading = Double.parseDouble(datas[11]);
						}
						Coordinate coordinate = PilingUtils.convertBlhToXyzForWorkStation(
								parameter,
								datas[1], 
								Double.parseDouble(datas[2]), 
								Double.parseDouble(datas[3]), 
								Double.parseDouble(datas[4]), 
								staffHight, 
								pitch, 
								roll, 
								heading);
						double angle = planeView.getSelectedMachine().getPoint().getAngle();
						// The heading changes only after the point moves more than 0.02 from the
						// last recorded one. From history (0,0), a fix at (0.01,0.01), about 0.014
						// away, keeps both the angle and the history. A fix at (0.02,0.02), about
						// 0.028 away, sets a new direction and moves the history.
						if (PilingUtils.distance(historyX, historyY, coordinate.getX(), coordinate.getY()) > 0.02) {
							angle = PilingUtils.directionAngle(historyX, historyY, coordinate.getX(), coordinate.getY());
							historyX = coordinate.getX();
							historyY = coordinate.getY();
						}
						coordinate = appendMachineInfo(datas[1], coordinate);
						planeView.updateMachine(coordinate.getId(), coordinate.getName(), coordinate.getX(), coordinate.getY(), coordinate.getZ(), angle, System.currentTimeMillis());
						planeView.refresh();
						currentPitch = coordinate.getPitch();
						currentRoll = coordinate.getRoll();
						currentHeading = coordinate.getHeading();
						showWorkView();
						Log.e(TAG, coordinate.toString());
						
					} catch (Exception e) {
						Log.e(TAG, "handle socket data " + e.getMessage());
						e.printStackTrace();
					}
				default:
					break;
				}
			}else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
				AppContext.Status status = controller.getClientContext().getConnectStatus();
				if (status == AppContext.Status.CONNECTED) {
					toast(R.string.bluetooth_connected);
				}else if (status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING) {
					
				}else if (status == AppContext.Status.UNCONNECT) {
					if (useBluetooth) {
						onSelectPileMachine();
					}else if (lastStatus != AppContext.Status.SEARCHING) {
						toast(R.string.bluetooth_mode_close);
					}
				}
				lastStatus = status;
			}
		}
	};
	private AppContext.Status lastStatus = AppContext.Status.UNCONNECT;

	/**
	 * From API 33 a receiver registered at runtime must declare its export flag.
	 * RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. onDestroy unregisters it from
	 * the same activity.
	 */
	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
		filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter);
		}
	}

	private void unregReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Searching and connecting count as active, so no second connect is started.
	 */
	private boolean isBluetoothMode() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING
				|| status == AppContext.Status.CONNECTED;
	}

	/**
	 * Bluetooth is handled by the host activity; if it does not implement OnBluetoothListener,
	 * nothing happens.
	 */
	private void stopBluetoothMode() {
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onStopConnect();
		}
	}

	private void startBluetoothMode(String imei) {
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onConnect(imei);
		}
	}
	
	/**
	 * In the build step, the name from parameter's machine with the same IMEI replaces the
	 * server's name.
	 */
	private String getMachineName(String imei, String name) {
		if (planeView.getStep() == StepPlaneView.STEP_BUILD && parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getImei().equals(imei)) {
					name = machine.getName();
					break;
				}
			}
		}
		return name;
	}

	/**
	 * Fills the id and name from the IMEI cache only when the fix has no id, then applies the same
	 * build-step rename as getMachineName.
	 */
	private Coordinate appendMachineInfo(String imei, Coordinate coordinate) {
		if (TextUtils.isEmpty(coordinate.id)) {
			PileDriver machine = cacheMachineList.get(imei);
			if (machine != null) {
				coordinate.setId(machine.getId());
				coordinate.setName(machine.getName());
			}
		}
		if (planeView.getStep() == StepPlaneView.STEP_BUILD && parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getImei().equals(imei)) {
					coordinate.setName(machine.getName());
					break;
				}
			}
		}
		return coordinate;
	}

	/**
	 * Maps a machine id to the pile-driver id; returns null while parameter is missing or when
	 * nothing matches.
	 */
	private String getPileDriverId(String machineId) {
		if (parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getMachineId().equals(machineId)) {
					return machine.getId();
				}
			}
		}
		return null;
	}
	
	private PileDriver getPileDriverByMachineId(String machineId) {
		if (parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getMachineId().equals(machineId)) {
					return machine;
				}
			}
		}
		return null;
	}

	/**
	 * The cache is keyed by IMEI, so a lookup by id scans every value.
	 */
	private PileDriver getMachine(String machineId) {
		Iterator<Map.Entry<String, PileDriver>> iter = cacheMachineList.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, PileDriver> entry = iter.next();
			String key = entry.getKey();
			PileDriver val = entry.getValue();
			if(machineId.equals(val.getId())){
				return val;
			}
		}
		return null;
	}

	/**
	 * Reverse of getPileDriverId: maps a pile-driver id to its machine id.
	 */
	private String getMachineId(String pileDriverId) {
		if (parameter != null) {
			for (PileDriver machine : parameter.getMachines()) {
				if (machine.getId().equals(pileDriverId)) {
					return machine.getMachineId();
				}
			}
		}
		return null;
	}
	
	/**
	 * Same lookup order as onSelectPileMachine, but it iterates parameter directly, so parameter
	 * must be loaded. It returns null when no station matches.
	 */
	private String getImeiByMachineId(String machineId) {
		PileDriver machine = null;
		for (PileDriver temp : parameter.getMachines()) {
			if (temp.getMachineId().equals(machineId)) {
				machine = temp;
				break;
			}
		}
		if (machine == null) {
			machine = getMachine(machineId);
		}
		return machine == null ? null : machine.getImei();
		
	}

	/**
	 * Last point used for the heading. Starting at the origin, the first fix farther than 0.02
	 * from (0,0) takes its direction from there.
	 */
	double historyX = 0;
	double historyY = 0;

	/**
	 * Fetches each station's latest BLH and converts it with parameter and the pole height; a
	 * station whose conversion throws is skipped. Every angle starts at 0. When the selected
	 * station is in the reply, its attitude updates the current pitch, roll and heading.
	 */
	private class LoadingAllMachineTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			try {
				String result = HttpMachineService.getProjectWorkStationLatestBLH(
						StepPlaneGraphicFragment.this.context,
						Config.getUserId(context), 
						Config.getToken(context),
						project.getId(), 
						1, 
						0);
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						machineList.clear();
						JSONObject resultObject = obj.getJSONObject("result");
						JSONArray resArray = resultObject.getJSONArray("list");
						for (int i = 0; i < resArray.length(); i++) {
							JSONObject resObj = resArray.getJSONObject(i);
							PileDriver data = new PileDriver();
							data.setId(resObj.getString("machineId"));
							data.setName(resObj.getString("machineName"));
							data.setImei(resObj.getString("imei"));
							data.setUpdateTime(resObj.getString("updateTime"));
							data.setAngle(0);
							try {
								double roll = JsonUtils.getJSONDouble(resObj, "roll", 0);
								double pitch = JsonUtils.getJSONDouble(resObj, "pitch", 0);
								double heading = JsonUtils.getJSONDouble(resObj, "heading", 0);
								
								Coordinate coordinate = PilingUtils.convertBlhToXyzForWorkStation(
										parameter, 
										data.getImei(), 
										resObj.getDouble("b"), 
										resObj.getDouble("l"), 
										resObj.getDouble("h"), 
										staffHight, 
										pitch, 
										roll, 
										heading);
								data.setX(coordinate.x);
								data.setY(coordinate.y);
								data.setZ(coordinate.z);
								Log.d(TAG, coordinate.toString());
								if (planeView.isSelectedMachine()) {
									String machineId = planeView.getSelectedMachine().getMachineId();
									if (data.getId().equals(machineId)) {
										currentRoll = coordinate.getRoll();
										currentPitch = coordinate.getPitch();
										currentHeading = coordinate.getHeading();
									}
								}
								machineList.add(data);
							} catch (Exception e) {
								Log.e(TAG, "convertBlhToXyzForWorkStation() " + e.getMessage());
							}
						}
						response.setSuccess(true);
					} else {
						response.setDescriptor(obj.getString("desc"));
					}
				} else {
					response.setDescriptor(context.getString(R.string.cannot_connection_server));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (result.isSuccess()) {
					// Every station is cached by IMEI. In a part project only the station whose id
					// equals getMachineId(partId) is drawn. The first station drawn centres the
					// view once.
					for (PileDriver temp : machineList) {
						cacheMachineList.put(temp.getImei(), temp);
						boolean isAdd = true;
						if (project.isPart()) {
							String machineId = getMachineId(project.getPartId());
							isAdd = temp.getId().equals(machineId);
						}
						if (isAdd) {
							planeView.updateMachine(temp.getId(), getMachineName(temp.getImei(), temp.getName()), temp.getX(), temp.getY(), temp.getZ(), temp.getAngle(), TimeUtils.toMilliseconds(temp.getUpdateTime()));
							if (fristLoading) {
								fristLoading = false;
								planeView.moveTo(temp.getX(), temp.getY());
							}
						}
					}
					planeView.refresh();
					showWorkView();
				} else {
					Log.d(TAG, "LoadingAllMachineTask " + result.getDescriptor());
				}
			}
		}
		
	}
	
	/**
	 * Cleared after the view first moves to a station.
	 */
	boolean fristLoading = true;
	
	/**
	 * Replaces drillList with the project's geological records and draws each one at its X and Y.
	 * A failure leaves isLoadedDrill false, so the borehole button keeps reporting that data is
	 * loading.
	 */
	private class LoadingDrillTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpProjectService.getGeoloicalData(
							Config.getUserId(context), 
							Config.getToken(context), 
							project.getId(), 
							"0", 
							String.valueOf(1000));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							drillList.clear();
							JSONObject resultObject = obj.getJSONObject("result");
							JSONArray resArray = resultObject.getJSONArray("list");
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								AddressData data = new AddressData();
								data.setId(resObj.getInt("id"));
								data.setName(resObj.getString("name"));
								data.setOne_supporting_name(resObj.getString("firstName"));
								data.setOne_elevation(resObj.getString("firstHigh"));
								data.setTwo_supporting_name(resObj.getString("secondName"));
								data.setTwo_elevation(resObj.getString("secondHigh"));
								data.setThree_supporting_name(resObj.getString("thirdName"));
								data.setThree_elevation(resObj.getString("thirdHigh"));
								data.setX(resObj.getString("x"));
								data.setY(resObj.getString("y"));
								data.setZ(resObj.getString("z"));
								drillList.add(data);
							}
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (result.isSuccess()) {
					isLoadedDrill = true;
					for (AddressData temp : drillList) {
						planeView.addDrill(String.valueOf(temp.getId()), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()));
					}
					planeView.refresh();
					if (planeView.getSelectedPile() != null) {
						btn_sup.setVisibility(View.VISIBLE);
					}
				} else {
					Log.d(TAG, "LoadingDrillTask " + result.getDescriptor());
				}
			}
		}
		
	}
	
	/**
	 * Parses the known conditions into parameter and lets calculationParameters derive its values.
	 * After success, once piles are drawn, a project with machines but no known points shows the
	 * tip.
	 */
	private class LoadingParameterTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			try {
				String result = HttpProjectService.getKnownConditions2(StepPlaneGraphicFragment.this.context,
						Config.getUserId(context), 
						Config.getToken(context),
						project.getId());
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						JSONObject resObj = obj.getJSONObject("result");
						parameter = PilingParameter.parseJSON(resObj);
						PilingUtils.calculationParameters(parameter);
						response.setSuccess(true);
					} else {
						response.setDescriptor(obj.getString("desc"));
					}
				} else {
					response.setDescriptor(context.getString(R.string.cannot_connection_server));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (result.isSuccess()) {
					if (isLoadedPilePosition && list.size() > 0) {
						if (parameter.getMachines().size() > 0 
								&& parameter.getPoints().size() == 0) {
							toast(R.string.tip_not_know_point);
						}
					}
				}
			}
		}
		
	}

}
