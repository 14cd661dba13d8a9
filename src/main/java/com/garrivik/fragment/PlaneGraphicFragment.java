/*
 * Shows a project's pile positions, drill holes and piling machines on a PlaneView, and lets the
 * user start, pause and finish piling at a selected pile. onCreate starts a one-second Timer,
 * registers a broadcast receiver and opens PositionDB. onCreateView then runs three background
 * jobs: the favourite-status query, LoadingTask (syncs positions into the local database and then
 * draws them) and LoadingParameterTask (loads the PilingParameter used to convert machine
 * coordinates). Drawing triggers the machine-position and drill loads. Machine positions come
 * either from server polling every ten timer ticks, or from socket or Bluetooth frames that arrive
 * through the receiver; useSocket and useBluetooth choose between the two. Starting a pile only
 * records a start snapshot locally, and FinishPilingTask uploads the snapshot together with the
 * end point when the pile is paused or finished.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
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
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.PilePosition;
import com.garrivik.bean.PilingParameter;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.bean.Suppporting;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.planeview.PileDriverBubbleLevelView;
import com.garrivik.planeview.PlanePoint;
import com.garrivik.planeview.PlaneView;
import com.garrivik.service.AppContext;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SupportingActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaneGraphicFragment extends BaseFragment implements
		View.OnClickListener, OnPlaneViewListener {
	private static final String TAG = PlaneGraphicFragment.class.getSimpleName();
	/**
	 * Message codes for myHandler. They sit beside the literal codes 1000 to 1004 that are used
	 * directly in the collection threads and in the handler.
	 */
	private static final int COLLECTION_SUCCESS = 2;
	private static final int CANCLE_COLLECTION_SUCCESS = 3;
	
	/**
	 * Attitude of the selected machine, in degrees, because showWorkView passes these values
	 * through Math.toRadians. LoadingAllMachineTask and the receiver set them, and onBackPressed
	 * resets them to zero.
	 */
	double currentPitch = 0;
	double currentRoll = 0;
	double currentHeading = 0;
	
	private Button leftButton;
	private TextView empty;
	private Button rightButton;
	private TextView title;

	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;

	private RelativeLayout nodataLayout;
	private Button nodataButton;

	private PlaneView planeView;

	private View workView;
	private Button workButton;
	private TextView workTextView;

	private PileDriverBubbleLevelView workBubbleLevelView;
	private ImageView btn_sup;

	private Project project;
	private boolean isRequesting = false;
	private Controller controller;

	/**
	 * Pile positions read back from PositionDB. LoadingTask fills the list on its background
	 * thread and showPlaneGraphic reads it on the UI thread. onCreateView redraws from it instead
	 * of reloading when it already holds entries.
	 */
	private List<PilePosition> list = new ArrayList<PilePosition>();
	/**
	 * LoadingAllMachineTask clears and refills this list in doInBackground while onPostExecute of
	 * an earlier run may be iterating it. A copy-on-write list gives each iteration a fixed
	 * snapshot.
	 */
	private CopyOnWriteArrayList<PileDriver> machineList = new CopyOnWriteArrayList<PileDriver>();
	/**
	 * Drill-hole records from LoadingDrillTask. They are drawn as markers, looked up by
	 * onClickDrill and passed whole to SupportingActivity.
	 */
	private ArrayList<AddressData> drillList = new ArrayList<AddressData>();
	/**
	 * Starts true, so the timer may poll machine positions before the first draw. showPlaneGraphic
	 * sets it true again after drawing.
	 */
	private boolean isLoadedPilePosition = true;
	/**
	 * Set only after a successful drill load. Until then the supplementary button shows a
	 * still-loading toast instead of opening SupportingActivity.
	 */
	private boolean isLoadedDrill = false;
	private int totalCount = 0;
	private final int ROW_COUNT = 15;
	private int start = 0;
	private int end = ROW_COUNT - 1;

	/**
	 * Scratch lists for calculationData and supportingData. Distances are truncated to whole
	 * numbers and the three elevation series are parsed as integers. calculationData appends to
	 * these lists without clearing them first.
	 */
	private List<Integer> listTemp = new ArrayList<Integer>();
	private List<Integer> oneTemp = new ArrayList<Integer>();
	private List<Integer> twoTemp = new ArrayList<Integer>();
	private List<Integer> threeTemp = new ArrayList<Integer>();
	private List<Suppporting> list_supp = new ArrayList<Suppporting>();

	/**
	 * Range strings such as "3-12m", built by calculationData and supportingData from the sorted
	 * scratch lists.
	 */
	private String supp_dis;
	private String one_dis;
	private String two_dis;
	private String thress_dis;

	// 启停
	private long pilingStartTime;
	/**
	 * Start snapshot taken when the start-confirmation dialog is prepared and sent unchanged by
	 * FinishPilingTask. startX receives the plane point's Y and startY its X, the same swap the
	 * upload uses for the end point.
	 */
	private double startX;
	private double startY;
	private double startZ;
	private double startDeviation;
	/**
	 * Outcome sent with the upload: 2 for the finish dialog, 1 for the pause dialog.
	 * FinishPilingTask also branches on it to finish or interrupt the pile in the view.
	 */
	private int endPilingStatus;

	// 蓝牙和socket
	PilingParameter parameter = null;
	/**
	 * While either flag is set, the timer stops polling the server and only checks whether the
	 * live feed has gone stale.
	 */
	private boolean useSocket = false;
	private boolean useBluetooth = false;
	private PowerManager.WakeLock wakeLock = null;
	private boolean isShowAll = false;

	// 采集
	private String collectStatus;

	// 初始化数据库
	private PositionDB positionDB;

	/**
	 * The project travels in the arguments Bundle, so onCreate can read it back with getArguments
	 * even when the fragment is recreated.
	 */
	public static PlaneGraphicFragment newInstance(Project project) {
		PlaneGraphicFragment fragment = new PlaneGraphicFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context is set first, because the controller, PositionDB and every task below read it.
		context = getActivity();
		project = (Project) getArguments().getSerializable("project");
		controller = Controller.getController(context);
		// The first run comes after 1000 ms and repeats every 1000 ms on the Timer's own thread,
		// not the UI thread. A cancelled Timer cannot be rescheduled, so each fragment instance
		// owns its own.
		timer.schedule(task, 1000, 1000);
		// The receiver is registered here and unregistered in onDestroy. It therefore stays active
		// while the fragment is stopped and only guards its work with isAdded().
		regReceiver();
		positionDB = new PositionDB(context);
	}

	@Override
	public void onDestroy() {
		// Shuts down both live feeds and the receiver before the timer, so no further frames or
		// ticks reach a fragment that is being destroyed.
		stopSocketServer();
		unregReceiver();
		timer.cancel();
		stopBluetoothMode();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Keeps the screen on only between onStart and onStop, while the plane view can be seen.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_plane_graphic,
				container, false);

		leftButton = (Button) view.findViewById(R.id.leftButton);
		empty = (TextView) view.findViewById(R.id.empty);
		rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.more_selector);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(context.getString(R.string.auto_control_pile));

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);

		nodataLayout = (RelativeLayout) view.findViewById(R.id.nodataLayout);
		nodataButton = (Button) view.findViewById(R.id.nodataButton);

		planeView = (PlaneView) view.findViewById(R.id.planeView);

		workView = view.findViewById(R.id.workView);
		workButton = (Button) view.findViewById(R.id.workButton);
		workTextView = (TextView) view.findViewById(R.id.workTextView);
		btn_sup = (ImageView) view.findViewById(R.id.btn_sup);

		workBubbleLevelView = (PileDriverBubbleLevelView) view
				.findViewById(R.id.workBubbleLevelView);

		setListener();

		// Favourite status is fetched in the background, so the more menu can label its first
		// item.
		collection();// 请求是否有采集

		// 开启请求线程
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

		// Runs in parallel with LoadingTask, so either may finish first. Both onPostExecute
		// methods therefore check for the missing-known-point case.
		new LoadingParameterTask().execute();

		return view;
	}

	/**
	 * Runs on LoadingTask's background thread for part projects. It asks for the part's first 1000
	 * position numbers, and only when the server answers code 2 with totalcount 0 does it set
	 * isShowAll. showPlaneGraphic then draws every pile as selectable. Failures are only printed
	 * and leave isShowAll unchanged.
	 */
	private void requestRange() {
		try {
			String result = HttpPileDriverService.getPositionNo(
					Config.getUserId(context), Config.getToken(context),
					project.getId(), project.getPartId(), "1", "1000");
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				if (obj.getInt("code") == 2) {
					JSONObject resultObject = obj.getJSONObject("result");
					int count = resultObject.getInt("totalcount");
					if (count == 0) {
						isShowAll = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		nodataButton.setOnClickListener(this);
		planeView.setOnPlaneViewListener(this);
		workButton.setOnClickListener(this);
		btn_sup.setOnClickListener(this);
	}

	/**
	 * The four show methods switch between the loading, reload, no-data and plane layouts by
	 * toggling visibility. showLoadFailure keeps loadingTextView visible, and a tap on it restarts
	 * LoadingTask.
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

	private void showLoadFailure() {
		loadingProgressBar.setVisibility(View.GONE);
		loadingTextView.setText(R.string.click_reload);
		loadingLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws each position and then starts the machine and drill loads, because those overlay on
	 * the piles already added. Coordinates are parsed with Double.parseDouble, so a non-numeric x,
	 * y or z throws out of this method.
	 */
	private void showPlaneGraphic() {
		rightButton.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.GONE);
		planeView.setVisibility(View.VISIBLE);

		for (PilePosition temp : list) {
			// An unparsable status is printed and treated as 0. Status 3 is drawn as 0 and status
			// 4 as 2, so the view only sees the codes these mappings leave.
			int status = 0;
			try {
				status = Integer.parseInt(temp.getStatus());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			if (status == 3) { // 未判定
				status = 0;
			} else if (status == 4) { // 补打
				status = 2;
			}

			// In a part project, unless isShowAll is set, a pile bound to a different machine is
			// drawn only as a range point. For example, with partId "7", a pile with machine id
			// "9" becomes a range point, while an empty id or "0" still becomes a selectable pile.
			if (project.isPart() && !isShowAll
					&& !project.getPartId().equals(temp.getMachineId())
					&& (!TextUtils.isEmpty(temp.getMachineId()))
					&& (!"0".equals(temp.getMachineId()))) {
				planeView.addRange(Double.parseDouble(temp.getX()),
						Double.parseDouble(temp.getY()));
			} else {
				planeView.addPile(temp.getPile_no(),
						Double.parseDouble(temp.getX()),
						Double.parseDouble(temp.getY()),
						Double.parseDouble(temp.getZ()), status);
			}
		}
		// After drawing, the view is centred, the flag is set and machines are requested. A new
		// drill load is also started, so drills are added each time this method runs.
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
			jump(R.id.container,
					ProjectFragment.newInstance(project));
			break;

		// Stopping refreshes machine positions and asks for the finish value. Starting requires,
		// in order: a selected pile, role 1 or lower or role 8 (role 8 only on the machine whose
		// id equals project.getExtra()), an online machine, and a distance no greater than project
		// accuracy. For example, accuracy 0.05 is shown in the message as 5.0.
		case R.id.workButton: // 启停打桩
			if (planeView.isWork()) { // 停止打桩
				loadPosition();
				showFinishPilingDialog();
			} else {
				if (!planeView.isSelectedPile()) {
					toast(R.string.select_pile_tip); // 请先选择打桩位置
				} else if (project.getRole() <= 1 || project.getRole() == 8) {

					if (project.getRole() == 8
							&& !planeView.getSelectedMachine().getMachineId()
									.equals(project.getExtra())) {
						toast(R.string.not_operate_pile); // 您无操作该设备权限
						break;
					}

					if (!planeView.getSelectedMachine().isOnline()) {
						toast(R.string.not_start_offline_30s);
					} else {
						double distance = planeView.getSelectedDsitance();
						if (distance > project.getAccuracy()) { // 误差
							toast(String.format(
									context.getString(R.string.not_start_error_n_cm),
									project.getAccuracy() * 100));
						} else {
							// The machine's position is saved with X and Y swapped as the start
							// point. pilingStartTime is set before confirmation, so cancelling the
							// dialog leaves these values set while work has not started.
							startX = planeView.getSelectedMachine().getPoint()
									.getY();
							startY = planeView.getSelectedMachine().getPoint()
									.getX();
							startZ = planeView.getSelectedMachine().getPoint()
									.getZ();
							startDeviation = distance;
							pilingStartTime = System.currentTimeMillis();
							showStartPilingDialog();
						}
					}
				} else {
		             toast(R.string.not_pile_power);// 您无打桩权限
				}
			}
			break;
        // 补打信息
		case R.id.btn_sup:
			if (planeView.getSelectedPile() == null) {
				toast(R.string.choice_tip);
			} else {
				if (!isLoadedDrill) {
					toast(R.string.drill_data_is_loading);
				} else {
					if (drillList.size() == 0) {
						toast(R.string.drill_data_is_null);
					} else {
						PilePosition pilePosition = new PilePosition();
						pilePosition.setPile_no(planeView.getSelectedPile()
								.getName());
						pilePosition.setX(String.valueOf((planeView
								.getSelectedPile().getPoint().getY())));
						pilePosition.setY(String.valueOf((planeView
								.getSelectedPile().getPoint().getX())));
						pilePosition.setZ(String.valueOf((planeView
								.getSelectedPile().getPoint().getZ())));

						PileDriver pileDriver = null;
						if (planeView.getSelectedMachine() != null) {
							pileDriver = getPileDriver(planeView
									.getSelectedMachine().getMachineId());
							if (pileDriver == null) {
								pileDriver = new PileDriver();
							}
							pileDriver.setName(planeView.getSelectedMachine()
									.getName());
							pileDriver.setX((planeView.getSelectedMachine()
									.getPoint().getY()));
							pileDriver.setY((planeView.getSelectedMachine()
									.getPoint().getX()));
							pileDriver.setZ((planeView.getSelectedMachine()
									.getPoint().getZ()));
						}
						SupportingActivity.jump(getActivity(),
								project, pilePosition, pileDriver, drillList);
					}
				}
			}

			break;

		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;

		default:
			break;
		}
	}

	/**
	 * A live feed is started only when a machine is selected and parameter holds at least two
	 * points. The selected machine's id is matched against parameter's machines for an IMEI. The
	 * socket service is stopped first, then the posted runnable starts Bluetooth (when Bluetooth
	 * mode is chosen and not already active) or the socket service. Otherwise positions keep
	 * coming from polling.
	 */
	@Override
	public void onSelectPileMachine() {
		if (planeView.isSelectedMachine()) {
			showWorkView();
			if (parameter != null && parameter.getPoints().size() >= 2) {
				String machineId = planeView.getSelectedMachine().getMachineId();
				PileDriver machine = null;
				for (PileDriver temp : parameter.getMachines()) {
					if (temp.getId().equals(machineId)) {
						machine = temp;
						break;
					}
				}

				if (machine != null) {
					stopSocketServer();
					final String imei = machine.getImei();
					handler.post(new Runnable() {
						@Override
						public void run() {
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
			}
		}
	}

	@Override
	public void onSelectPilePosition() {

		// The button is shown only once drill data exists. If the data arrives later,
		// LoadingDrillTask shows it when a pile is selected.
		if (drillList.size() > 0) {
			btn_sup.setVisibility(View.VISIBLE);
		}

		showWorkView();
	}

	/**
	 * The button's look only hints at the state. Working shows stop; otherwise the enabled start
	 * look needs an online machine within accuracy. onClick checks these conditions again. The
	 * bubble level reads parameter.getT0(), so this branch relies on LoadingParameterTask having
	 * set parameter.
	 */
	@SuppressLint("NewApi")
	private void showWorkView() {
		if (planeView.isSelectedMachine()) {
			workView.setVisibility(View.VISIBLE);

			if (planeView.isSelectedPile()) {
				double distance = planeView.getSelectedDsitance();
				if (planeView.isWork()) {// 停打
					workButton.setBackgroundResource(R.drawable.btn_end_selector);
					workButton.setText(R.string.stop_piling);
					workTextView.setText(String.format(context.getString(R.string.aim_pile_tip),
							planeView.getSelectedPile().getName(), distance));
				} else {

					if (planeView.getSelectedMachine().isOnline()) {
						if (distance > project.getAccuracy()) {

							workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
						} else {

							workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
						}
					} else {

						workButton.setBackgroundResource(R.drawable.btn_start_pile_disable);
					}
					workButton.setText(R.string.start_piling);
					workTextView.setText(String.format(context.getString(R.string.distance_pile_tip),
							planeView.getSelectedPile().getName(), distance));
				}
			} else {
				workButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
				workButton.setText(R.string.start_piling);
				workTextView.setText(context.getString(R.string.select_pile_tip));
			}
			// 着地角
			double shadowHeading = PilingUtils.shadowHeading(currentPitch, currentRoll, currentHeading);
			shadowHeading = PilingUtils.blh2xyzForAngle(parameter.getT0(), shadowHeading);
			// Combined tilt is acos(cos pitch · cos roll). Pitch 3° and roll 4° give cos values
			// 0.99863 and 0.99756, a product of 0.99619 and a tilt of about 5.0°. Zero attitude
			// gives 0°.
			double tiltAngle = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(currentPitch)) * // 倾斜角 
					Math.cos(Math.toRadians(currentRoll))));
			workBubbleLevelView.setAngle(shadowHeading, tiltAngle);			
			if(planeView.isSelectedMachine()){
				workBubbleLevelView.setOnline(planeView.getSelectedMachine().isOnline());
			}
		} else {
			workView.setVisibility(View.GONE);
		}
	}

	// 弹出是否取消打桩
	private void showCancelPilingDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.cancel_piling_tip));// message
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showCancelPilingNextDialog();
					}
				});
		builder.show();
	}

	/**
	 * Empty or invalid input only shows a toast, and only the valid branch dismisses the dialog
	 * explicitly. The text entered is passed as the single argument of FinishPilingTask, and it is
	 * uploaded right after startDeviation.
	 */
	private void showFinishPilingDialog() { // 停打桩
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.finish_piling);
		builder.setInputType(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.finish_piling_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.finish_piling_error));
						} else {
							if (!ValidateUtils.validateDouble(temp)) {
								toast(getString(R.string.finish_piling_error));
							} else {
								dialog.dismiss();
								endPilingStatus = 2; // 正常终止
								new FinishPilingTask().execute(temp);
							}
						}
					}
				});
		builder.show();
	}

	// 弹出暂停打桩
	private void showCancelPilingNextDialog() { // 停打桩
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.pase_piling);
		builder.setInputType(android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.pase_piling_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.finish_piling_error));
						} else {
							if (!ValidateUtils.validateDouble(temp)) {
								toast(getString(R.string.finish_piling_error));
							} else {
								dialog.dismiss();
								endPilingStatus = 1; // 打桩暂停
								new FinishPilingTask().execute(temp);
							}
						}
					}
				});
		builder.show();
	}

	// 弹出启停打桩弹出框
	private void showStartPilingDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(String.format(
				getString(R.string.sure_start_piling), planeView
						.getSelectedPile().getName(), planeView
						.getSelectedDsitance()));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						planeView.setWork(true);
						showWorkView();
						toast(context.getString(R.string.start_already_piling)
								+ TimeUtils.fromMilliseconds(pilingStartTime));
					}
				});
		builder.show();
	}

	// 弹出检查界面
	private void showInspectionDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.inspection_position));// message
		builder.setNegativeButton(R.string.jump_to,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						planeView.setWork(true);
						showWorkView();
						toast(context.getString(R.string.start_already_piling)
								+ TimeUtils.fromMilliseconds(pilingStartTime));
					}
				});
		builder.setPositiveButton(R.string.inspection,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * Shows an inspection result. Its negative button starts work like the start dialog, and the
	 * cancel button does nothing.
	 */
	private void showInspectionResultDialog(String result) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(result);
		builder.setNegativeButton(R.string.start_piling,
				new DialogInterface.OnClickListener() {
					@SuppressLint("NewApi")
					public void onClick(DialogInterface dialog, int which) {
						planeView.setWork(true);
						showWorkView();
						toast(context.getString(R.string.start_already_piling)
								+ TimeUtils.fromMilliseconds(pilingStartTime));
					}
				});
		builder.setPositiveButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.show();
	}

	/**
	 * A single shared progress dialog. Cancelling it clears isRequesting, so a task that finishes
	 * afterwards drops its result. Every caller here passes cancelable false.
	 */
	ProgressDialog dialog;

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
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
	 * Returns whether a dialog was open. The reference is cleared so a later call cannot dismiss
	 * the same dialog twice.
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
	 * 加载所有设备的最新位置
	 */
	private void loadPosition() {
		Log.d(TAG, "loadPosition...");

		// Read-only projects never request machine positions here or from the timer.
		if (!project.isReadOnly()) {
			new LoadingAllMachineTask().execute();
		}
	}

	/**
	 * Set only between onResume and onPause, so server polling pauses while the fragment is not in
	 * the foreground.
	 */
	private boolean isResumed = false;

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
	 * Counts timer ticks while the fragment is added. Polling fires when the count is a multiple
	 * of 10: the first tick (count 0, about 1 s in), then about every 10 s.
	 */
	long timeCount = 0;

	Timer timer = new Timer();
	TimerTask task = new TimerTask() { // 每1000毫秒更新一次数据
		@Override
		public void run() {

			if (isAdded()) {
				// Server polling runs only when resumed, not read-only and with no live feed. With
				// a live feed, an online selected machine is marked offline on the UI thread once
				// its update time is more than 30000 ms old; a frame last seen 31 s ago flips it.
				if (isResumed && isLoadedPilePosition && !useBluetooth
						&& !useSocket && !project.isReadOnly()) { // 获取服务器数据


					if (timeCount % 10 == 0) { // 每10秒更新一次数据
						new PlaneGraphicFragment.LoadingAllMachineTask().execute();
					}

				} else if (useSocket || useBluetooth) {
					if (planeView.isSelectedMachine()
							&& planeView.getSelectedMachine().isOnline()) {
						if (System.currentTimeMillis()
								- planeView.getSelectedMachine()
										.getUpdateTime() > 30000) {
							getActivity().runOnUiThread(new Runnable() {
								public void run() {
									planeView.getSelectedMachine().setOnline(
											false);
									planeView.refresh();
									showWorkView();
								}
							});
						}
					}
				}
				timeCount++;
			}
		}
	};

	/**
	 * Fetches the latest position of each of the project's machines and converts it to plane
	 * coordinates with parameter. A machine whose conversion throws is logged and left out of the
	 * list. Only code 2 counts as success; any other code or a null reply keeps the description
	 * for logging.
	 */
	private class LoadingAllMachineTask extends
			AsyncTask<Void, Integer, Response> {
		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			try {
				String result = HttpMachineService
						.getProjectWorkStationLatestBLH(context,
								Config.getUserId(context),
								Config.getToken(context), project.getId(), 1, 1);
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
							// The angle defaults to 0 before conversion. The converted coordinate
							// then replaces the position, angle, name and id from the reply.
							data.setAngle(0);
							try {
								double pitch, roll, heading;
								roll = JsonUtils.getJSONDouble(resObj,
										"roll", 0);
								pitch = JsonUtils.getJSONDouble(resObj,
										"pitch", 0);
								heading = JsonUtils.getJSONDouble(resObj,
										"heading", 0);
								
								Coordinate coordinate = PilingUtils
										.convertBlhToXyzForPileMachine(
												parameter, data.getImei(),
												resObj.getString("b"),
												resObj.getString("l"),
												resObj.getString("h"),
												resObj.getString("angle"),
												pitch, roll, heading);

								data.setX(coordinate.x);
								data.setY(coordinate.y);
								data.setZ(coordinate.z);
								data.setAngle(coordinate.getAngle());
								data.setName(coordinate.getName());
								data.setId(coordinate.getId());

								Log.d(TAG, coordinate.toString());

								// 获取当前设备角度
								if (planeView.isSelectedMachine()) {
									String machineId = planeView
											.getSelectedMachine().getMachineId();
									if (data.getId().equals(machineId)) {
										currentRoll = coordinate.getRoll();
										currentPitch = coordinate.getPitch();
										currentHeading = coordinate.getHeading();
									}
								}
								machineList.add(data);
							} catch (Exception e) {
								Log.e(TAG,
										"convertBlhToXyzForWorkStation() "
												+ e.getMessage());

							}
						}
						response.setSuccess(true);
					} else {
						response.setDescriptor(obj.getString("desc"));
					}
				} else {
					response.setDescriptor(context
							.getString(R.string.cannot_connection_server));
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
			// In a part project, only the machine whose id equals partId is drawn. The first
			// machine drawn after the first successful load also moves the view to it, once.
			if (isAdded()) {
				if (result.isSuccess()) {
					if (isLoadedPilePosition) {
						for (PileDriver temp : machineList) {
							if (project.isPart()
									&& !temp.getId()
											.equals(project.getPartId())) {
								continue;
							}
							planeView.updateMachine(temp.getId(),
									temp.getName(), temp.getX(), temp.getY(),
									temp.getZ(), temp.getAngle(), TimeUtils
											.toMilliseconds(temp.getUpdateTime()));
							if (fristLoading) {
								fristLoading = false;
								planeView.moveTo(temp.getX(), temp.getY());
							}
						}

						planeView.refresh();
						showWorkView();
					}
				} else {
					Log.d(TAG,
							"LoadingAllMachineTask " + result.getDescriptor());
				}
			}
		}
	}

	/**
	 * One-shot flag, so only the first successful machine load recentres the view.
	 */
	private boolean fristLoading = true;

	/**
	 * Loads up to 1000 drill-hole records. drillList is cleared only on code 2, so a failed load
	 * keeps the earlier records. Without a network connection, no request is made.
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
							Config.getToken(context), project.getId(), "0",
							"1000");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							drillList.clear();
							JSONObject resultObject = obj
									.getJSONObject("result");
							JSONArray resArray = resultObject
									.getJSONArray("list");
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								AddressData data = new AddressData();
								data.setId(resObj.getInt("id"));
								data.setName(resObj.getString("name"));
								data.setOne_supporting_name(resObj
										.getString("firstName"));
								data.setOne_elevation(resObj
										.getString("firstHigh"));
								data.setTwo_supporting_name(resObj
										.getString("secondName"));
								data.setTwo_elevation(resObj
										.getString("secondHigh"));
								data.setThree_supporting_name(resObj
										.getString("thirdName"));
								data.setThree_elevation(resObj
										.getString("thirdHigh"));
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
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
			if (isAdded()) {
				if (result.isSuccess()) {
					// Each drill is drawn from its x and y text, and the supplementary button
					// appears if a pile is already selected.
					isLoadedDrill = true;
					for (AddressData temp : drillList) {
						planeView.addDrill(String.valueOf(temp.getId()),
								Double.parseDouble(temp.getX()),
								Double.parseDouble(temp.getY()));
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
	 * Parses the project's parameter and prepares it with PilingUtils.calculationParameters. The
	 * parameter field is assigned on the background thread, and the coordinate conversions
	 * elsewhere read it.
	 */
	private class LoadingParameterTask extends
			AsyncTask<Void, Integer, Response> {
		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			try {
				String result = HttpProjectService.getKnownConditions2(context,
						Config.getUserId(context), Config.getToken(context),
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
					response.setDescriptor(context
							.getString(R.string.cannot_connection_server));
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
			// The missing-known-point warning here covers the case where LoadingTask finished
			// first (list not empty). Otherwise LoadingTask's onPostExecute shows it.
			if (isAdded() && result.isSuccess() && isLoadedPilePosition
					&& list.size() > 0
					&& parameter.getMachines().size() > 0
					&& parameter.getPoints().size() == 0) {
				toast(R.string.tip_not_know_point);
			}
		}
	}

	// 加载数据
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading(); // 显示加载动画
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				// requestRange runs before the listing so isShowAll is set before showPlaneGraphic
				// reads it.
				if (project.isPart()) {
					requestRange();
				}
				String updateTime = CachePosition.getUpdateTime(context, project.getId());

				// queryTime is taken before the request, as now plus the controller's error-time
				// offset in milliseconds. It is stored only after a successful save, so the next
				// sync asks again from this moment and cannot skip changes made while the request
				// was running.
				String queryTime = TimeUtils.fromMilliseconds(System
						.currentTimeMillis()
						+ Controller.getController(context).getClientContext()
								.getErrorTime()); // 需要保存请求之前的时间，正确年月日

				try {
					String result = HttpPositionService.listByUpdateTime(
							Config.getUserId(context), Config.getToken(context),
							project.getId(), updateTime);

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {

							List<PilePosition> tempList = new ArrayList<PilePosition>();

							JSONObject resultObject = obj
									.getJSONObject("result");

							JSONArray resArray = resultObject
									.getJSONArray("list");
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
								data.setDescription(resObj
										.getString("description"));
								data.setMachineId(resObj
										.getString("pileDriverId"));
								data.setX(resObj.getString("x"));
								data.setY(resObj.getString("y"));
								data.setZ(resObj.getString("z"));
								data.setNx(resObj.getString("nx"));
								data.setNy(resObj.getString("ny"));
								data.setNz(resObj.getString("nz"));
								data.setSx(resObj.getString("sx"));
								data.setSy(resObj.getString("sy"));
								data.setSz(resObj.getString("sz"));
								data.setType(JsonUtils.getJSONInt(resObj,
										"type", 0));

								// Status "-1" removes the pile from the local database, and any
								// other status is saved. The list is then rebuilt from the
								// database, not from the reply, so it also holds piles from
								// earlier syncs.
								if ("-1".equals(data.getStatus())) {
									positionDB.delete(data.getProjectId(),
											data.getPile_no());
								} else {
									tempList.add(data);
								}
							}
							positionDB.saveAll(tempList); // 保存都数据库
							list.clear();
							list.addAll(positionDB.getAll(project.getId()));

							CachePosition.setUpdateTime(context, project.getId(), queryTime);
							
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
			if (isAdded()) {
				if (result.isSuccess()) {
					// An empty result, including an empty offline database, shows the no-data
					// layout, whose button jumps to ProjectFragment. A failure toasts the
					// description and offers reload.
					if (list.size() == 0) {
						showNoData();
					} else {
						if (parameter != null
								&& parameter.getMachines().size() > 0
								&& parameter.getPoints().size() == 0) {
							toast(R.string.tip_not_know_point);
						}
						showPlaneGraphic();
					}
				} else {
					toast(result.getDescriptor());
					showLoadFailure();
				}
			}
		}
	}

	/**
	 * Uploads one pile record when piling is paused or finished. isRequesting is set in
	 * onPreExecute, so the result is applied only while it stays set; cancelling the dialog or the
	 * timeout runnable clears it.
	 */
	private class FinishPilingTask extends AsyncTask<String, Integer, Response> {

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
					// The end point is the selected machine's current point. The description comes
					// from the locally stored position with the same project and pile number, and
					// notAllowNull is applied to it before the upload.
					PlanePoint endPoint = planeView.getSelectedMachine().getPoint();
					PilePosition position = positionDB.get(project.getId(),planeView.getSelectedPile().getName());
					String result = HttpPileDriverService.addPositionRow(Config
							.getUserId(context), Config.getToken(context),
							project.getId(), planeView.getSelectedMachine()
									.getMachineId(), planeView
									.getSelectedPile().getName(), TimeUtils
									.fromMilliseconds(pilingStartTime), TimeUtils
									.fromMilliseconds(System.currentTimeMillis()),
							String.valueOf(startDeviation), params[0], 
							String.valueOf(endPoint.getY()),
							String.valueOf(endPoint.getX()),
							String.valueOf(endPoint.getZ()),
							StringUtils.notAllowNull(position.getDescription()), 
							endPilingStatus,
							String.valueOf(startX), String.valueOf(startY),
							String.valueOf(startZ)
					);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							response.setSuccess(true);
						} else {
							// Unlike the loading tasks, the error text is read from "result", not
							// "desc".
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
			// 打桩数据通信成功
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						// Either outcome hides the supplementary button. Status 1 interrupts the
						// pile in the view and any other status finishes it, and showWorkView then
						// redraws the button as start.
						if (endPilingStatus == 1) {
							btn_sup.setVisibility(View.GONE);
							planeView.interruptPile(); // 打桩暂停
						} else {
							btn_sup.setVisibility(View.GONE);
							planeView.finishPile(); // 打桩结束
						}
						showWorkView();
						
						toast(R.string.save_success);// 保存成功
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// While piling, back offers to pause instead of leaving. Otherwise the view may consume
		// back first; then the attitude is reset and the socket and Bluetooth are stopped. Only
		// if neither applies is the fragment popped.
		if (planeView.isWork()) {
			showCancelPilingDialog();
		} else if (planeView.back()) {
			currentRoll = 0;
			currentPitch = 0;
			currentHeading = 0;
			stopSocketServer();
			stopBluetoothMode();
			showWorkView();
		} else {
			getActivity().getSupportFragmentManager().popBackStack();
		}
	}

	@Override
	public void onSelectPoint() { }

	@Override
	public void onLongClickPoint(String no) { }

	@Override
	public void onLongClickPilePosition(String no) { }

	/**
	 * Confirms before calling collectionData, which adds the project as a favourite.
	 */
	private void showCollectionDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.collect_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						collectionData();
					}
				});
		builder.show();
	}

	// 添加收藏
	private void collectionData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.collectioning), false);
			new Thread() {
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(REQUEST_DELAY);
						start = 0;
						String result = HttpCollectionService.addOrDellete(
								"0",
								Config.getUserId(context),
								project.getName()
										+ getString(R.string.build_plane),
								"2", project.getId(), "");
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
	 * Bound to the looper of the thread that constructs the fragment. Every message first
	 * dismisses the progress dialog, then toasts according to its code. Code 1002 expects an
	 * Exception in obj, and codes 1004 and COLLECTION_SUCCESS expect a String.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: // 无网络
				showToast(getString(R.string.no_connection));
				break;

			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;

			case 1001: // 请求超时
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;

			case 1002: // 请求异常
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;

			case COLLECTION_SUCCESS:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
				
			// Shows the fixed cancel-success text, not the server's result string.
			case CANCLE_COLLECTION_SUCCESS:
				if (msg.obj != null) {
					showToast(getString(R.string.cancel_success));
				}
				break;				
			default:
				break;
			}
		};
	};

	private void showToast(String text) {
		Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
	}

	// 查询收藏状态
	private void collection() {
		if (NetworkUtils.isNetworkConnected(context)) {
			new Thread() {
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(REQUEST_DELAY);
						start = 0;
						String result = HttpCollectionService.getstate(
								Config.getUserId(context), "2",
								project.getId());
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

	/**
	 * Confirms before cancleCollectionData, which removes the favourite.
	 */
	private void canleCollectionDialog() {// 取消收藏
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.canle_collect);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cancleCollectionData(); // 请求数据
					}
				});
		builder.show();
	}

	// 取消收藏
	private void cancleCollectionData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.canceling), false);
			new Thread() {
				@SuppressWarnings("deprecation")
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(REQUEST_DELAY);
						start = 0;
						String result = HttpCollectionService.addOrDellete(
								"1",
								Config.getUserId(context),
								project.getName()
										+ getString(R.string.build_plane),
								"2", project.getId(), "");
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
	 * Counts frames with angle status "2". The warning toast fires only when the count reaches
	 * exactly 10. An unrecognised status resets it, but statuses "3" and "5" leave it unchanged.
	 */
	private int angleStatus2Count = 0;

	private final int REQUEST_DELAY = 1000;

	/**
	 * Main-thread handler used for posted UI work, such as the delayed redraw and starting the
	 * live feed.
	 */
	private Handler handler = new Handler();
	/**
	 * If a request is still marked running, it clears the flag, so a late FinishPilingTask result
	 * is dropped, and then shows the reload state.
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
	 * Drill ids are integers, so each is compared as text: id "12" matches getId() 12. Every
	 * matching record opens the address-data screen with mode 2.
	 */
	@Override
	public void onClickDrill(String id) {
		AddressData e;
		for (int i = 0; i < drillList.size(); i++) {
			e = drillList.get(i);
			if (id.equals(e.getId() + "")) {
				controller.goAdddressDateActivity(getActivity(), project, 2, e);

			}
		}
	}

	// 求相对于中心点的距离
	private double distanceCenter(double x, double y, double currentX,
			double currentY) {
		return Math.sqrt(((Math.abs(x - currentX)) * (Math.abs(x - currentX)))
				+ ((Math.abs(y - currentY)) * (Math.abs(y - currentY))));
	}

	/**
	 * Builds distance and elevation range strings from drill data around the selected pile.
	 * Distances are truncated with intValue, so 12.9 becomes 12. Elevations must be integer text
	 * or empty, because anything else makes Integer.parseInt throw.
	 */
	@SuppressLint("NewApi")
	private void calculationData() { // 处理数据

		getDefaultProgressDialog(getString(R.string.loading), false);

		if (drillList.size() > 0) {
			// With up to four drills, all are used. After sorting, each range is first to last
			// with "m" appended; distances 3, 7 and 12 give "3-12m". An empty elevation series
			// leaves its string unchanged.
			if (drillList.size() <= 4) {
				for (int i = 0; i < drillList.size(); i++) {
					AddressData data = drillList.get(i);
					// 高程
					if (!"".equals(data.getOne_elevation())) {
						oneTemp.add(Integer.parseInt(data.getOne_elevation()));
					}
					if (!"".equals(data.getTwo_elevation())) {
						twoTemp.add(Integer.parseInt(data.getTwo_elevation()));
					}
					if (!"".equals(data.getThree_elevation())) {
						threeTemp.add(Integer
								.parseInt(data.getThree_elevation()));
					}
					// 求距离
					double temp = distanceCenter(
							Double.parseDouble(data.getX()),
							Double.parseDouble(data.getY()),
							Double.parseDouble(String
									.valueOf(planeView.getSelectedPile().getX())),
							Double.parseDouble(String.valueOf(planeView
									.getSelectedPile().getY())));
					Double reseve3 = Double.parseDouble(temp + "");
					int b = reseve3.intValue();
					listTemp.add(b);
				}
				// 取最小距离
				Collections.sort(listTemp);
				// 高程升序(一序)
				Collections.sort(oneTemp);
				// 高程升序(二序)
				Collections.sort(twoTemp);
				// 高程升序(三序)
				Collections.sort(threeTemp);

				if (listTemp.size() > 0) {
					supp_dis = String.valueOf(listTemp.get(0))
							+ "-"
							+ String.valueOf(listTemp.get(listTemp.size() - 1))
							+ "m";
				}
				if (oneTemp.size() > 0) {
					one_dis = String.valueOf(oneTemp.get(0))
							+ "-"
							+ String.valueOf(oneTemp.get(oneTemp.size() - 1))
							+ "m";
				}
				if (twoTemp.size() > 0) {
					two_dis = String.valueOf(twoTemp.get(0))
							+ "-"
							+ String.valueOf(twoTemp.get(twoTemp.size() - 1))
							+ "m";
				}
				if (threeTemp.size() > 0) {
					thress_dis = String.valueOf(threeTemp.get(0))
							+ "-"
							+ String.valueOf(threeTemp
									.get(threeTemp.size() - 1)) + "m";
				}
			} else {// 排序
					// 将距离升序排列
				Map<AddressData, Object> mapTemp = new HashMap<AddressData, Object>();
				for (int i = 0; i < drillList.size(); i++) {
					AddressData data = drillList.get(i);
					// 求距离
					double temp = distanceCenter(
							Double.parseDouble(data.getX()),
							Double.parseDouble(data.getY()),
							Double.parseDouble(String.valueOf(planeView
									.getSelectedPile().getPoint().getX())),
							Double.parseDouble(String.valueOf(planeView
									.getSelectedPile().getPoint().getY())));
					Double reseve3 = Double.parseDouble(temp + "");
					int b = reseve3.intValue();
					listTemp.add(b);
					mapTemp.put(data, b);
				}
				// 取最小距离
				Collections.sort(listTemp);
				// 取出距离最近的4孔
				for (int i = 0; i < 4; i++) {
					AddressData data1 = (AddressData) mapTemp.get(listTemp.get(0));
					AddressData data2 = (AddressData) mapTemp.get(listTemp.get(1));
					AddressData data3 = (AddressData) mapTemp.get(listTemp.get(2));
					AddressData data4 = (AddressData) mapTemp.get(listTemp.get(3));
					// 一序
					if (!"".equals(data1.getOne_elevation())) {
						oneTemp.add(Integer
								.parseInt(data1.getOne_elevation()));
					}
					if (!"".equals(data1.getTwo_elevation())) {
						twoTemp.add(Integer
								.parseInt(data1.getTwo_elevation()));
					}
					if (!"".equals(data1.getThree_elevation())) {
						threeTemp.add(Integer.parseInt(data1
								.getThree_elevation()));
					}
					if (!"".equals(data2.getOne_elevation())) {
						oneTemp.add(Integer
								.parseInt(data2.getOne_elevation()));
					}
					if (!"".equals(data2.getTwo_elevation())) {
						twoTemp.add(Integer
								.parseInt(data2.getTwo_elevation()));
					}
					if (!"".equals(data2.getThree_elevation())) {
						threeTemp.add(Integer.parseInt(data2
								.getThree_elevation()));
					}
					if (!"".equals(data3.getOne_elevation())) {
						oneTemp.add(Integer
								.parseInt(data3.getOne_elevation()));
					}
					if (!"".equals(data3.getTwo_elevation())) {
						twoTemp.add(Integer
								.parseInt(data3.getTwo_elevation()));
					}
					if (!"".equals(data3.getThree_elevation())) {
						threeTemp.add(Integer.parseInt(data3
								.getThree_elevation()));
					}
					if (!"".equals(data4.getOne_elevation())) {
						oneTemp.add(Integer
								.parseInt(data4.getOne_elevation()));
					}
					if (!"".equals(data4.getTwo_elevation())) {
						twoTemp.add(Integer
								.parseInt(data4.getTwo_elevation()));
					}
					if (!"".equals(data4.getThree_elevation())) {
						threeTemp.add(Integer.parseInt(data4
								.getThree_elevation()));
					}
				}

				// 距离升序
				Collections.sort(listTemp);
				Collections.sort(oneTemp);
				Collections.sort(twoTemp);
				Collections.sort(threeTemp);

				if (listTemp.size() > 0) {
					supp_dis = String.valueOf(listTemp.get(0)) + "-"
							+ String.valueOf(listTemp.get(3)) + "m";
				}
				if (oneTemp.size() > 0) {
					one_dis = String.valueOf(oneTemp.get(0)) + "-"
							+ String.valueOf(oneTemp.get(oneTemp.size() - 1))
							+ "m";
				}
				if (twoTemp.size() > 0) {
					two_dis = String.valueOf(twoTemp.get(0)) + "-"
							+ String.valueOf(twoTemp.get(twoTemp.size() - 1))
							+ "m";
				}
				if (threeTemp.size() > 0) {
					thress_dis = String.valueOf(threeTemp.get(0))
							+ "-"
							+ String.valueOf(threeTemp
									.get(threeTemp.size() - 1)) + "m";
				}
			}
		}

	}

	/**
	 * Gathers the named supplementary layers of every drill, up to three per drill, and the
	 * truncated distance from each drill to the selected pile. The pile's coordinates are passed
	 * as Y then X, matching the swap used elsewhere. Elevations go through Integer.parseInt, so
	 * non-integer text throws.
	 */
	@SuppressLint("NewApi")
	private void supportingData() { // 补打信息
		list_supp.clear();
		listTemp.clear();
		List<Integer> list_integer = new ArrayList<Integer>();

		if (drillList.size() > 0) {
			// 循环获取钻孔数据
			for (int i = 0; i < drillList.size(); i++) {
				AddressData data = drillList.get(i);
				if (!"".equals(data.getOne_supporting_name())) {// 第一补打名称
					Suppporting s = new Suppporting();
					s.setName(data.getOne_supporting_name());
					s.setHeight(data.getOne_elevation());
					list_integer.add(Integer.parseInt(data.getOne_elevation()));
					list_supp.add(s);
				}
				if (!"".equals(data.getTwo_supporting_name())) {// 第二补打名称
					Suppporting s = new Suppporting();
					s.setName(data.getTwo_supporting_name());
					s.setHeight(data.getTwo_elevation());
					list_integer.add(Integer.parseInt(data.getTwo_elevation()));
					list_supp.add(s);
				}
				if (!"".equals(data.getThree_supporting_name())) {// 第三补打名称
					Suppporting s = new Suppporting();
					s.setName(data.getThree_supporting_name());
					s.setHeight(data.getThree_elevation());
					list_integer.add(Integer.parseInt(data.getThree_elevation()));
					list_supp.add(s);
				}
				// 距离排序
				double temp = distanceCenter(
						Double.parseDouble(data.getX()),
						Double.parseDouble(data.getY()),
						Double.parseDouble(String.valueOf(planeView
								.getSelectedPile().getPoint().getY())),
						Double.parseDouble(String.valueOf(planeView
								.getSelectedPile().getPoint().getX())));
				Double reseve3 = Double.parseDouble(temp + "");
				int b = reseve3.intValue();
				listTemp.add(b);
			}
			// 取出距离最小距离
			Collections.sort(listTemp);
			// 高程升序
			Collections.sort(list_integer);

			// Equal nearest and farthest distances give a single number, such as "8"; otherwise a
			// range such as "3 - 12".
			if (listTemp.size() > 0) {
				if (listTemp.get(0).equals(listTemp.get(listTemp.size() - 1))) {
					supp_dis = String.valueOf(listTemp.get(0));
				} else {
					supp_dis = String.valueOf(listTemp.get(0))
							+ " - "
							+ String.valueOf(listTemp.get(listTemp.size() - 1));
				}
			}

			List<List<Suppporting>> list_all = new ArrayList<List<Suppporting>>();
			List list_temp = new ArrayList();
			list_temp.addAll(list_supp);
			// 按名称分组
			for (int i = 0; i < list_supp.size(); i++) {
				Suppporting s = list_supp.get(i);
				List<Suppporting> list_i = new ArrayList<Suppporting>();
				// 每次查询先删除自身对象
				list_temp.remove(s);
				for (int j = list_temp.size() - 1; j >= 0; j--) {
					Suppporting s1 = (Suppporting) list_temp.get(j);
					if (s.getName().equals(s1.getName())) {
						list_i.add(s1);
						list_supp.remove(s1);
					}
				}
				if (list_i.size() > 0) {
					list_i.add(s);
					list_supp.remove(s);
					list_all.add(list_i);
				}
			}
			// 拼接补打信息
			for (int i = 0; i < list_all.size(); i++) {
				List<Suppporting> list_item = list_all.get(i);
				List list_item2 = new ArrayList<Suppporting>();
				String name = "";
				for (int j = 0; j < list_item.size(); j++) {
					Suppporting s1 = list_item.get(j);
					name = s1.getName();
					list_item2.add(s1.getHeight());
				}
				// Heights are sorted as strings, so each merged range follows text order. The list
				// is then ordered by Suppporting's own comparison.
				Collections.sort(list_item2);
				Suppporting s = new Suppporting();
				s.setName(name);
				s.setHeight(list_item2.get(0) + " - "
						+ list_item2.get(list_item.size() - 1));
				list_supp.add(s);
			}
			Collections.sort(list_supp);
		}
	}

	/**
	 * Broadcasts a data frame with code 1003 on the work-station notify action. It is the same
	 * action and code that the receiver below parses.
	 */
	private void sendData(String data) {
		Log.d(TAG, "sendData() " + data);
		Intent intent = new Intent("com.garrivik.yantuyun.WorkStationService.notify");
		intent.putExtra("what", 1003);
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}

	/**
	 * Maps a parameter machine id to its machineId. Returns null when parameter is not loaded or
	 * nothing matches.
	 */
	private String getMachineId(String pileDriverId) { // 根据pileDriverId 获取
														// machineId
		if (parameter != null) {
			for (PileDriver temp : parameter.getMachines()) {
				if (temp.getId().equals(pileDriverId)) {
					return temp.getMachineId();
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup, but returns the whole PileDriver, whose IMEI starts a Bluetooth link and whose
	 * data goes to SupportingActivity.
	 */
	private PileDriver getPileDriver(String pileDriverId) {
		if (parameter != null) {
			for (PileDriver temp : parameter.getMachines()) {
				if (temp.getId().equals(pileDriverId)) {
					return temp;
				}
			}
		}
		return null;
	}

	/**
	 * Handles two actions: comma-separated position frames from the work-station service or the
	 * Bluetooth side, and Bluetooth status changes. Any parse or conversion failure in a frame is
	 * caught and logged, and the frame is dropped.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				String action = intent.getAction();
				if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
					int what = intent.getIntExtra("what", -1);
					switch (what) {
					case 1003:
						try {
							String data = intent.getStringExtra("data");
							String[] datas = data.split(",");
							// Field 6 must be "4" and field 7 "3" or "5" for a frame to be used.
							// Frames with 8 to 11 fields pass these checks but use zero pitch,
							// roll and heading. Fields 1 to 5 feed the coordinate conversion with
							// parameter.
							if (!"4".equals(datas[6])) {
								Log.d(TAG, "invalid location status "
										+ datas[6]);
								break;
							}

							if ("3".equals(datas[7])
									|| "5".equals(datas[7])) {

								double roll = 0;
								double pitch = 0;
								double heading = 0;

								if (datas.length >= 12) {
									pitch = Double.parseDouble(datas[9]);
									roll = Double.parseDouble(datas[10]);
									heading = Double.parseDouble(datas[11]);
								}

								// 获取处理后的信息
								Coordinate data601 = PilingUtils.convertBlhToXyzForPileMachine(
										parameter, datas[1], datas[2], datas[3],
										datas[4], datas[5], pitch, roll,
										heading);

								// 传递当前设备的角度
								currentPitch = data601.getPitch();
								currentRoll = data601.getRoll();
								currentHeading = data601.getHeading();

								// The receipt time is stored as the update time, so the timer's
								// 30-second staleness check counts from the last frame received.
								planeView.updateMachine(data601.getId(),
										data601.getName(), data601.getX(),
										data601.getY(), data601.getZ(),
										data601.getAngle(),
										System.currentTimeMillis());
								planeView.refresh();
								showWorkView();

								Log.e(TAG, data601.toString());

							} else if ("2".equals(datas[7])) {
								Log.d(TAG, "invalid angle status " + datas[7]);

								angleStatus2Count++;
								if (angleStatus2Count == 10) {
									toast(R.string.angle_status2_tip2);
								}
							} else {
								Log.d(TAG, "invalid angle status " + datas[7]);
								angleStatus2Count = 0;
							}

						} catch (Exception e) {
							Log.e(TAG,
									"handle socket data " + e.getMessage());
							e.printStackTrace();
						}
						break;

					// A socket failure clears useSocket, so the next timer tick goes back to
					// server polling.
					case 1004:
						Log.d(TAG, "socket failure！");
						useSocket = false;
						break;

					default:
						break;
					}
				} else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
					// BLUETOOTH
					AppContext.Status status = controller.getClientContext().getConnectStatus();

					// Searching, connecting and connected need no action. On UNCONNECT in
					// Bluetooth mode, onSelectPileMachine restarts the link for the selected
					// machine. Outside Bluetooth mode, the closed toast is skipped when the
					// previous status was SEARCHING.
					if (status == AppContext.Status.CONNECTED || status == AppContext.Status.SEARCHING
							|| status == AppContext.Status.CONNECTING) {

					} else if (status == AppContext.Status.UNCONNECT) {
						if (useBluetooth) {
							onSelectPileMachine(); // 刷新设备
						} else {
							if (lastStatus != AppContext.Status.SEARCHING) {
								toast(R.string.bluetooth_mode_close);
							}
						}
					}
					lastStatus = status;
				}
			}
		}
	};

	private AppContext.Status lastStatus = AppContext.Status.UNCONNECT;

	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
		filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
		// From API 33, a context-registered receiver must declare its export state.
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the app itself.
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
	 * The flag is cleared before the service stops, so timer ticks in between already fall back to
	 * polling.
	 */
	private void stopSocketServer() {
		useSocket = false;
		WorkStationService.stopService(context);
	}

	/**
	 * Item 0 toggles the favourite according to collectStatus. Item 1, offered only for role 2 or
	 * lower and role 8, toggles Bluetooth mode. Turning it off disconnects and calls
	 * onSelectPileMachine, which then starts the socket service. Turning it on needs a selected
	 * machine found in parameter, and stops the socket first.
	 */
	private void showMoreMenu() {
		ActionItem item0 = null;
		if ("0".equals(collectStatus)) {
			item0 = new ActionItem(0, getString(R.string.cancel_collect));

		} else {
			item0 = new ActionItem(0, getString(R.string.collect_para));
		}
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(item0);

		if (project.getRole() <= 2
				|| project.getRole() == 8) {
			ActionItem item1 = null;
			if (useBluetooth) {
				item1 = new ActionItem(1, getString(R.string.stop_bluetooth_mode));
			} else {
				item1 = new ActionItem(1, getString(R.string.start_bluetooth_mode));
			}
			quickAction.addActionItem(item1);
		}

		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == 0) {
							if ("0".equals(collectStatus)) {
								canleCollectionDialog();
							} else {
								showCollectionDialog();
							}
						}
						if (actionId == 1) {
							if (useBluetooth) {
								useBluetooth = false;
								// 断开蓝牙连接
								stopBluetoothMode();
								onSelectPileMachine();
							} else if (planeView.isSelectedMachine()) {
								PileDriver pileDriver = getPileDriver(planeView
										.getSelectedMachine().getMachineId());
								if (pileDriver != null) {
									stopSocketServer();
									useBluetooth = true;
									// 建立蓝牙连接
									if (!isBluetoothMode()) {
										startBluetoothMode(pileDriver.getImei());
									}
								}
							} else {
								toast(R.string.no_select_machine);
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

	/**
	 * Searching and connecting count as active, so a link that is still being set up is not
	 * started a second time.
	 */
	private boolean isBluetoothMode() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.SEARCHING
				|| status == AppContext.Status.CONNECTING
				|| status == AppContext.Status.CONNECTED;
	}

	/**
	 * Bluetooth is handled by the hosting activity. If it does not implement OnBluetoothListener,
	 * stop and start do nothing.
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

}
