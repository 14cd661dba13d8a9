/*
 * Drives a surveying map screen: it loads a project's pile positions, drills and measured points,
 * draws them on a MeasurePlaneView, and tracks the live position of the selected pile machine.
 * Pile positions are synced from the server into PositionDB and then read back from it, while
 * machine positions come from one of three paths: polling LoadingAllMachineTask from a one-second
 * timer, WorkStationService broadcasts when useSocket is set, or the hosting activity's Bluetooth
 * link when useBluetooth is set. A second, faster timer turns the drawing toward the phone's
 * magnetic heading while an online machine is selected. The user can save the machine's current or
 * time-averaged position as a measured point, type one in, or import a batch from an .xls sheet,
 * and every save goes through SavePointTask.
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
import android.os.PowerManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.garrivik.db.PositionDB;
import com.garrivik.exception.DataFormatException;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.planeview.CenterBubbleLevelView;
import com.garrivik.planeview.MeasurePlaneView;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.service.AppContext.Status;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PilingUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.AddPointDialog;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.PointListActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns the plane view, both timers, the broadcast receiver and every loading task. Each task's
 * onPostExecute checks isAdded() before touching views, because a result can arrive after the
 * fragment has been detached.
 */
public class MeasureGraphicFragment extends BaseFragment implements View.OnClickListener, OnPlaneViewListener {
    private final static String TAG = MeasureGraphicFragment.class.getSimpleName();
    private final static long QUARY_TIME = 1 * 1000;
    /**
     * Because this flag is true, regReceiver listens for work station notifications and
     * stopSocketServer really stops WorkStationService. ENABLE_DRAWING_ROTATION below likewise
     * switches on the compass-driven rotation in sensorTask.
     */
    private final static boolean ENABLE_SOCKET = true;
    private final static boolean ENABLE_DRAWING_ROTATION = true;

    /**
     * Message codes for myHandler. parseExcel sends SAVE_COORDINATE_SUCCESS once every sheet row
     * has been placed in add_list.
     */
    private static final int SAVE_COORDINATE_SUCCESS = 1;//保存数据成功
    private static final int SAVE_COORDINATE_FAIULE = SAVE_COORDINATE_SUCCESS + 1;//保存数据失败
    private static final int FORMAT_ERROR = SAVE_COORDINATE_SUCCESS + 2;//格式有误

    private LinearLayout loadingLayout;
    private TextView loadingTextView;
    private ProgressBar loadingProgressBar;

    private TextView empty;

    private RelativeLayout nodataLayout;
    private Button nodataButton;

    private MeasurePlaneView planeView;

    private Button leftButton, rightButton;
    private TextView title;

    private View workView;
    private TextView workTextView;
    private TextView workTextView01;
    private TextView workTextView02;
    private TextView workTextView03;
    private TextView workTextView04;
    private TextView workTextView05;
    private TextView workSaveButton;
    private Button workStaticButton;
    private Project project;
    private CenterBubbleLevelView workBubbleLevelView;
    private Controller controller;
    private PowerManager.WakeLock wakeLock;
    /**
     * Keyed by IMEI and filled by LoadingAllMachineTask. appendMachineInfo looks machines up by
     * IMEI; getMachine has to scan the values because it searches by machine id.
     */
    private Map<String, PileDriver> cacheMachineList;
    /**
     * Filled on a background thread by LoadingDrillTask, then read on the UI thread in its
     * onPostExecute and in onClickDrill.
     */
    private List<AddressData> drillList;
    /**
     * One of the conditions the one-second timer checks before it polls machine positions. It
     * starts true and is set true again in showPlaneGraphic.
     */
    private boolean isLoadedPilePosition = true;//加载完桩记数时使用

    /** 桩位数据库 */
    private PositionDB positionDB;
    /** 绘制桩位数据 */
    private List<PilePosition> list;
    /** 椎体数据集合 */
    private CopyOnWriteArrayList<PileDriver> machineList = new CopyOnWriteArrayList<PileDriver>();
    /** 请求中 */
    private boolean isRequesting = false;
    /**
     * Main-thread handler that carries the LoadingTask timeout and the deferred start of the
     * socket or Bluetooth link in onSelectPileMachine.
     */
    private Handler handler;
    private final int ROW_COUNT = 15;
    private int start = 0;
    private int end = ROW_COUNT - 1;
    /**
     * Assigned on a background thread by LoadingParameterTask and null until that succeeds. It
     * supplies the BLH-to-XYZ conversion data, T0, the declination and the machine list. The
     * rotation timer checks it for null before use.
     */
    PilingParameter parameter = null;
    
    /** 杆高 */
    private float staffHight = 0.00f;

    /**
     * Holds at most one progress dialog. getDefaultProgressDialog replaces it, and
     * dismissProgressDialog clears it.
     */
    ProgressDialog dialog;
    /**
     * Measured points. LoadingPointTask rebuilds this list from the server, and refershView
     * replaces it with a list returned by PointListActivity.
     */
    private List<PilePosition> points;

    /**
     * Makes the first successful machine load centre the view on the first machine drawn. Later
     * polls leave the viewport alone.
     */
    private boolean fristLoading = true;
    /**
     * Batch of coordinates read from an imported sheet. While it is non-empty, SavePointTask
     * uploads it instead of its own parameters, and every SavePointTask clears it when it
     * finishes, whatever the outcome.
     */
    private List<Coordinate> add_list = new ArrayList<Coordinate>();

    public interface RefreshView {
        void refreshView();
    }

    /**
     * The project travels in the arguments Bundle as a Serializable, and onCreate reads it back
     * under the same "project" key.
     */
    public static MeasureGraphicFragment newInstance(Project project) {
        MeasureGraphicFragment instance = new MeasureGraphicFragment();
        Bundle args = new Bundle();
        args.putSerializable("project", project);
        instance.setArguments(args);
        return instance;
    }

    /** 文件路径 */
    private String file_path;

    /**
     * Handles two broadcasts: work station frames from WorkStationService, which update the
     * selected machine and the static-mode averages, and Bluetooth connection changes, which may
     * re-trigger onSelectPileMachine.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can still arrive between detach and onDestroy unregistering the receiver,
            // so anything that would touch views is dropped here.
            if (isAdded()) {
                String action = intent.getAction();
                if (ACTION_WORK_STATION_NOTIFY.equals(action)) {
                    // A missing "what" extra gives -1, which falls into the default branch and is
                    // ignored.
                    int what = intent.getIntExtra("what", -1);
                    switch (what) {
                        case 1004:
                            Log.d(TAG, "socket failure！");
                            // Clearing useSocket hands control back to the one-second timer, which
                            // resumes polling the server once useBluetooth is also false.
                            useSocket = false;
                            break;

                        case 1003:
                            try {
                                String data = intent.getStringExtra("data");
                                // Comma-separated frame. Field 1 is passed on as the IMEI, fields
                                // 2 to 4 are parsed as numbers for the coordinate conversion,
                                // field 6 is a status, and fields 9 to 11 are pitch, roll and
                                // heading when present. A frame with fewer than seven fields
                                // throws, and the catch below logs it.
                                String[] datas = data.split(",");
                                // Frames whose status field is not "4" are only logged; they move
                                // nothing and are left out of the static-mode averages.
                                if ("4".equals(datas[6])) {
                                    double pitch = 0, roll = 0, heading = 0;
                                    // Shorter frames still update the position, but with pitch,
                                    // roll and heading all passed as 0.
                                    if (datas.length >= 12) {
                                        pitch = Double.parseDouble(datas[9]);
                                        roll = Double.parseDouble(datas[10]);
                                        heading = Double.parseDouble(datas[11]);
                                    }

                                    // staffHight is passed into the conversion as the pole height,
                                    // so changing it in the staff height dialog changes every
                                    // later computed position.
                                    Coordinate result = PilingUtils.convertBlhToXyzForWorkStation(parameter, datas[1], Double.parseDouble(datas[2]),
                                            Double.parseDouble(datas[3]), Double.parseDouble(datas[4]), staffHight, pitch, roll, heading);

                                    // The machine keeps its previous drawn direction unless it has
                                    // moved far enough for a new bearing to mean anything.
                                    double angle = planeView.getSelectedMachine().getPoint().getAngle();//默认角度
                                    double distance = PilingUtils.distance(historyX, historyY, result.getX(), result.getY());
                                    // The bearing and history point only change when the machine
                                    // has moved more than 0.02 from the last accepted point. For
                                    // example, with history (0,0), a fix at (0.01,0.01) is about
                                    // 0.014 away, so both stay as they are; a later fix at
                                    // (0.02,0.01), about 0.022 away, takes a new bearing and
                                    // becomes the history point.
                                    if (distance > 0.02) {
                                        angle = PilingUtils.directionAngle(historyX, historyY, result.getX(), result.getY());
                                        historyX = result.getX();
                                        historyY = result.getY();
                                    }

                                    // Fills in the machine id and name from the IMEI cache when
                                    // the converter did not set an id, so updateMachine can find
                                    // the right marker.
                                    result = appendMachineInfo(datas[1], result);

                                    // The current wall-clock time is stored as the update time.
                                    // The one-second timer compares against it to mark the machine
                                    // offline after 30 seconds without frames.
                                    planeView.updateMachine(result.getId(), result.getName(), result.getX(), result.getY(), result.getZ(), angle, System.currentTimeMillis());
                                    planeView.refresh();

                                    // Keeps a running mean of every valid frame since static mode
                                    // started. For example, x values 10.0, 10.2 and 10.1 give
                                    // xTotal 30.3 and statisticCount 3, so statisticX is 10.1.
                                    if (isStaticMode) {
                                        statisticCount++;
                                        xTotal += result.getX();
                                        yTotal += result.getY();
                                        zTotal += result.getZ();
                                        statisticX = xTotal / statisticCount;
                                        statisticY = yTotal / statisticCount;
                                        statisticZ = zTotal / statisticCount;
                                    }

                                    // showWorkView reads these to place the bubble level.
                                    currentPitch = result.getPitch();
                                    currentRoll = result.getRoll();
                                    currentHeading = result.getHeading();

                                    showWorkView();

                                    Log.e(TAG, result.toString());

                                } else {
                                    Log.d(TAG, "invalid location status " + datas[6]);
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "handle socket data " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;

                        default:
                            break;
                    }
                } else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
                    // The action only signals a change; the actual state is read from the
                    // controller's client context.
                    Status status = controller.getClientContext().getConnectStatus();
                    if (status == Status.CONNECTED) {
                        toast(R.string.bluetooth_connected);
                    } else if (status == Status.UNCONNECT) {
                        // While Bluetooth mode is wanted, a dropped connection re-runs machine
                        // selection, which starts Bluetooth again if the status is no longer
                        // searching, connecting or connected.
                        if (useBluetooth) {
                            onSelectPileMachine();
                        } else {
                            // Skips the "mode closed" toast when the link drops straight out of
                            // SEARCHING.
                            if (lastStatus != Status.SEARCHING) {
                                toast(R.string.bluetooth_mode_close);
                            }
                        }
                    }

                    // Remembered so the next UNCONNECT can tell whether it followed a search.
                    lastStatus = status;
                }
            }
        }
    };

    /**
     * Starts as UNCONNECT, so a first UNCONNECT broadcast with Bluetooth off shows the "mode
     * closed" toast.
     */
    private Status lastStatus = Status.UNCONNECT;
    /**
     * Posted by LoadingTask with a 60-second delay. If the request is still flagged, it clears the
     * flag and shows the retry state, and the late onPostExecute then finds isRequesting false and
     * discards its result.
     */
    private Runnable timeout = new Runnable() {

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
     * Receives messages from the Excel parsing thread and acts on them on the handler's own
     * thread.
     */
    private Handler myHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            removeCallbacks(timeout);
            // Any progress dialog still open is dismissed before the message is acted on, because
            // SavePointTask opens its own.
            dismissProgressDialog();
            switch (msg.what) {
                case SAVE_COORDINATE_SUCCESS:

                    // Started without parameters, so SavePointTask takes the add_list branch and
                    // uploads the whole imported batch.
                    new SavePointTask().execute();

                    break;

                case FORMAT_ERROR:
                    toast(getString(R.string.excel_date_error));
                    break;
            }
        }
    };

    /**
    * 桩机上次位置 X
    */
    double historyX;
    /**
     * 桩机上次位置 Y
     */
    double historyY;
    /**
     * 工作站数据通知
     */
    private static final String ACTION_WORK_STATION_NOTIFY = "com.garrivik.yantuyun.WorkStationService.notify";

    /**
     * Start of the current static-mode session; showWorkView shows the elapsed whole seconds since
     * then.
     */
    private long startTime;
    /**
     * Sums and the sample count behind the static-mode means. onClick resets them all when static
     * mode is turned on.
     */
    private double xTotal = 0.00;
    private double yTotal = 0.00;
    private double zTotal = 0.00;
    private int statisticCount = 0;
    private double statisticX = 0;
    private double statisticY = 0;
    private double statisticZ = 0;

    /**
     * At most one of these should drive live updates. The one-second timer only polls the server
     * while both are false, and when either is true it watches for the 30-second offline timeout
     * instead.
     */
    private boolean useSocket;
    private boolean useBluetooth;

    /**
     * Sets up state that outlives the view: context is assigned first because the controller,
     * database and sensors all need it, then both timers and the receiver are started so that
     * onDestroy can cancel them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        this.project = (Project) getArguments().getSerializable("project");
        this.controller = Controller.getController(context);
        this.list = new ArrayList<PilePosition>();
        this.drillList = new ArrayList<AddressData>();
        this.cacheMachineList = new HashMap<String, PileDriver>();

        this.handler = new Handler();
        this.points = new ArrayList<PilePosition>();
        // Fires every 1000 ms after a 1000 ms delay, and machine polling runs on every tenth tick.
        this.timer.schedule(task, 1000, 1000);

        regReceiver();

        this.positionDB = new PositionDB(context);

        // Restores the pole height saved last time by the staff height dialog.
        this.staffHight = Config.getPoleHight(context);

        initSensor();

        // Rotation smoothing runs every 100 ms. The step sizes in sensorTask assume this rate.
        sensorTimer.schedule(sensorTask, 1000, 100);
    }

    /**
     * Tears down, in turn, everything onCreate started and every link opened since: sensors, both
     * timers, the socket service, the receiver and Bluetooth.
     */
    @Override
    public void onDestroy() {
        sm.unregisterListener(myListener);

        sensorTimer.cancel();
        
        stopSocketServer();

        unregReceiver();
        timer.cancel();

        stopBluetoothMode();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the screen on while the fragment is visible, so live tracking is not interrupted
        // by the screen locking.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置不锁屏
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//清除设置不锁屏
    }

    /**
     * Binds the views, then either reloads pile positions or, when list survived a view
     * re-creation, draws it straight away.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measuring_graphic, container, false);

        leftButton = (Button) view.findViewById(R.id.leftButton);
        empty = (TextView) view.findViewById(R.id.empty);
        rightButton = (Button) view.findViewById(R.id.rightButton);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(context.getString(R.string.measuring_point));

        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
        loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
        nodataLayout = (RelativeLayout) view.findViewById(R.id.nodataLayout);
        nodataButton = (Button) view.findViewById(R.id.nodataButton);

        planeView = (MeasurePlaneView) view.findViewById(R.id.planeView);

        workView = view.findViewById(R.id.workView);
        workTextView = (TextView) view.findViewById(R.id.workTextView);
        workTextView01 = (TextView) view.findViewById(R.id.workTextView01);
        workTextView02 = (TextView) view.findViewById(R.id.workTextView02);
        workTextView03 = (TextView) view.findViewById(R.id.workTextView03);
        workTextView04 = (TextView) view.findViewById(R.id.workTextView04);
        workTextView05 = (TextView) view.findViewById(R.id.workTextView05);

        workSaveButton = (TextView) view.findViewById(R.id.workSaveButton);
        workStaticButton = (Button) view.findViewById(R.id.workStaticButton);
        // The button starts with the static-mode drawable and onClick swaps it for
        // btn_circle_dynamic while a session runs.
        workStaticButton.setBackgroundResource(R.drawable.btn_circle_static);
        workBubbleLevelView = (CenterBubbleLevelView) view.findViewById(R.id.workBubbleLevelView);

        setListener();
        // list is kept by the fragment, so returning to this view reuses the loaded piles without
        // another server round trip.
        if (list.size() == 0) {
            new LoadingTask().execute();
        } else {
            showPlaneGraphic();
        }

        view.setOnTouchListener(this);

        // Parameters are fetched again each time the view is created, independently of the pile
        // load.
        new LoadingParameterTask().execute();
        
        return view;
    }

    private void setListener() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        workStaticButton.setOnClickListener(this);
        loadingTextView.setOnClickListener(this);
        nodataButton.setOnClickListener(this);
        planeView.setOnPlaneViewListener(this);
        workSaveButton.setOnClickListener(this);
    }

    /**
     * Loading state: progress shown, the no-data panel hidden.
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
     * Turns the loading text into a tappable retry; onClick restarts LoadingTask from it when no
     * request is in flight.
     */
    private void showLoadFailure() {
        loadingProgressBar.setVisibility(View.GONE);
        loadingTextView.setText(R.string.click_reload);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Draws every pile, centres the view, then starts the machine, drill and point loads, which
     * add their markers on top when they finish.
     */
    private void showPlaneGraphic() {
        loadingLayout.setVisibility(View.GONE);
        nodataLayout.setVisibility(View.GONE);
        planeView.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);
        for (PilePosition temp : list) {
            // A status that does not parse as an integer is drawn as 0.
            int status = 0;
            try {
                status = Integer.parseInt(temp.getStatus());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), Double.parseDouble(temp.getZ()), status);
        }
        planeView.moveToCenter();
        // Lets the one-second timer start polling machine positions.
        isLoadedPilePosition = true;

        loadPosition();

        new LoadingDrillTask().execute();
        new LoadingPointTask().execute();
    }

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
            case R.id.workSaveButton:
                // Saving needs a selected machine, because its position is the value stored.
                if (planeView.isSelectedMachine()) {//是否选中了椎机

                    // Role 7 is refused with the not_change_prem message, and the same role is not
                    // offered add or import in showMoreMenu.
                    if (project.getRole() == 7) {
                        toast(R.string.not_change_prem);
                        return;
                    }

                    String no = "";
                    String x, y, z;

                    if (isStaticMode) {
                        // Static mode with no valid frames yet has nothing to average, so the save
                        // is refused.
                        if (statisticCount == 0) {
                            toast(R.string.not_start_offline_30s);
                            return;
                        }

                        x = String.format("%.3f", statisticX);
                        y = String.format("%.3f", statisticY);
                        z = String.format("%.3f", statisticZ);
                    } else {
                        // The saved x comes from the point's Y and y from its X, the same pairing
                        // showWorkView uses for its X and Y lines and onSelectPileMachine uses for
                        // the history point.
                        x = String.format("%.3f", planeView.getSelectedMachine().getPoint().getY());
                        y = String.format("%.3f", planeView.getSelectedMachine().getPoint().getX());
                        z = String.format("%.3f", planeView.getSelectedMachine().getPoint().getZ());
                    }

                    // When a pile is selected, its name is offered as the point number.
                    if (planeView.isSelectedPile()) {
                        no = planeView.getSelectedPile().getName();
                    }
                    // Type 1 fixes the coordinates to the values captured here; the dialog then
                    // only asks for a number.
                    showAddPointDialog(1, no, x, y, z);
                } else {
                    toast(getString(R.string.no_select_work_station));
                }
                break;

            // Toggles static averaging. Turning it on clears the sums and restarts the clock, so
            // each session averages only its own frames; turning it off keeps the last means but
            // stops adding to them.
            case R.id.workStaticButton:

                if (isStaticMode) {
                    isStaticMode = false;
                    workStaticButton.setBackgroundResource(R.drawable.btn_circle_static);
                } else {
                    startTime = System.currentTimeMillis();

                    xTotal = 0;
                    yTotal = 0;
                    zTotal = 0;

                    statisticCount = 0;
                    statisticX = 0;
                    statisticY = 0;
                    statisticZ = 0;

                    isStaticMode = true;
                    workStaticButton.setBackgroundResource(R.drawable.btn_circle_dynamic);
                }
                showWorkView();
                break;
            case R.id.loadingTextView:
                // Ignored while a load is running, so repeated taps cannot start parallel
                // LoadingTasks.
                if (!isRequesting) {
                    new LoadingTask().execute();
                }
                break;
        }
    }

    /**
     * Type 0 is manual entry, where all four fields are validated. Any other type saves the x, y
     * and z passed in and requires only a point number.
     */
    private void showAddPointDialog(final int type, String no, final String x, final String y, final String z) {
        AddPointDialog.Builder builder = new AddPointDialog.Builder(getActivity(), x, y, z);
        if (type == 0) {
            builder.setTitle(getString(R.string.add_point));
        } else {
            builder.setTitle(getString(R.string.save_current_coordinates));
        }
        builder.setNo(no);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String no = ((AddPointDialog) dialog).getInput_pile_no();

                if (type == 0) {
                    String x = ((AddPointDialog) dialog).getInput_x();
                    String y = ((AddPointDialog) dialog).getInput_y();
                    String z = ((AddPointDialog) dialog).getInput_z();

                    // All four fields must be filled and x, y and z must parse as doubles before
                    // anything is sent.
                    if (TextUtils.isEmpty(no) || TextUtils.isEmpty(x) || TextUtils.isEmpty(y)
                            || TextUtils.isEmpty(z)) {
                        toast(getString(R.string.content_null));
                    } else if (!StringUtils.isDouble(x) || !StringUtils.isDouble(y)
                            || !StringUtils.isDouble(z)) {
                        toast(getString(R.string.format_input_is_no_correct));
                    } else {
                        dialog.dismiss();
                        new SavePointTask().execute(new String[] { no, x, y, z });
                    }
                } else {
                    if (TextUtils.isEmpty(no)) {
                        toast(getString(R.string.content_null));
                    } else {
                        dialog.dismiss();
                        // The captured x, y and z from the outer call are sent, not whatever the
                        // dialog fields now hold.
                        new SavePointTask().execute(new String[] { no, x, y, z });
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Lets the user enter a pole height in metres. The value is kept in memory, saved to Config
     * and uploaded by StaffHightTask.
     */
    private void showStaffHightDialog(String text) {
        InputDialog.Builder builder = new InputDialog.Builder(getActivity()); // 先得到构造器
        builder.setTitle(R.string.set_staff_hight); // 设置标题
        builder.setMessage(text); // 设置内容
        builder.setDigits("0123456789.-"); //设置可输入的字符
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

                    // The new height takes effect for the next frame or poll passed through the
                    // coordinate conversion.
                    staffHight = Float.parseFloat(temp);
                    Config.setPoleHight(context, staffHight);//保存杆高数值

                    new StaffHightTask().execute();
                    showWorkView();
                }
            }
        });
        builder.show();
    }

    /**
     * While true, the receiver accumulates averages, the timer refreshes the work view each
     * second, and a save uses the averaged position.
     */
    private boolean isStaticMode = false;

    /**
     * Called when a machine is picked on the plane, and re-used after Bluetooth drops, after the
     * Bluetooth toggle and after returning from request 36. It resets the bearing history and,
     * when parameters with at least two points are loaded, switches the live link to that machine.
     */
    @Override
    public void onSelectPileMachine() {

        if (planeView.isSelectedMachine()) {
            // The history point is seeded with the same Y-for-x pairing used elsewhere, so the
            // first receiver distance is measured from the selected marker.
            historyX = planeView.getSelectedMachine().getPoint().getY();
            historyY = planeView.getSelectedMachine().getPoint().getX();
            showWorkView();
            // Without loaded parameters holding at least two points, the work view is still shown
            // but no live link is opened.
            if (parameter != null && parameter.getPoints().size() >= 2) {
                //选中了椎机,并且坐参数不能为空，且参数三点不能小于两点才展开工作视图
                String machineId = planeView.getSelectedMachine().getMachineId();

                PileDriver machine = null;
                // The parameter's machine list is searched first and the polled cache second; a
                // machine found in neither opens no link.
                for (PileDriver temp : parameter.getMachines()) {
                    if (temp.getMachineId().equals(machineId)) {
                        machine = temp;
                        break;
                    }
                }
                if (machine == null) {
                    machine = getMachine(machineId);
                }

                if (machine != null) {
                    // Any running socket service is stopped before the new machine's link is
                    // opened.
                    stopSocketServer();

                    final String imei = machine.getImei();
                    // Posted rather than run inline, so the service stop above is issued before
                    // the new start.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (useBluetooth) {
                                // Bluetooth is only started when the controller is not already
                                // searching, connecting or connected, which stops repeated
                                // selections from restarting a live link.
                                if (!isBluetoothMode()) {
                                    startBluetoothMode(imei);
                                }
                            } else {
                                // Setting useSocket stops the one-second timer's server polling
                                // until a 1004 notice or stopSocketServer clears it.
                                useSocket = true;
                                WorkStationService.startService(context, imei);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears useSocket so the timer can poll again, then stops the work station service.
     */
    private void stopSocketServer() {
        if (ENABLE_SOCKET) {
            useSocket = false;
            WorkStationService.stopService(context);
        }
    }

    @Override
    public void onSelectPilePosition() {
        showWorkView();
    }

    @Override
    public void onSelectPoint() {
        showWorkView();
    }

    /**
     * Fills the work panel for the selected machine, or hides it when none is selected. It is
     * called after nearly every state change and once a second in static mode, so it must stay
     * cheap.
     */
    @SuppressLint("NewApi")
    private void showWorkView() {
        if (planeView.isSelectedMachine()) {
            workView.setVisibility(View.VISIBLE);

            // Distance text goes to the selected pile first, then to a selected point, and
            // otherwise prompts the user to pick one.
            if (planeView.isSelectedPile()) {
                double distance = planeView.getSelectedDsitance();
                workTextView.setText(String.format(context.getString(R.string.distance_pile_tip), planeView.getSelectedPile().getName(), distance));
            } else if (planeView.isSelectedPoint()) {
                double distance = planeView.getSelectedPointDsitance();
                workTextView.setText(String.format(context.getString(R.string.distance_point_tip), planeView.getSelectedPoint().getName(), distance));
            } else {
                workTextView.setText(context.getString(R.string.select_pile_tip));
            }

            // Static mode shows the averages to six decimals with the sample count and elapsed
            // seconds; live mode shows the marker's position to three decimals and hides the two
            // extra lines.
            if (isStaticMode) {
                workTextView04.setVisibility(View.VISIBLE);
                workTextView05.setVisibility(View.VISIBLE);
                workTextView01.setText(String.format("X:%.6f", statisticX));
                workTextView02.setText(String.format("Y:%.6f", statisticY));
                workTextView03.setText(String.format("Z:%.6f", statisticZ));
                workTextView04.setText(String.format(getString(R.string.statistic_count), statisticCount));
                workTextView05.setText(String.format(getString(R.string.statistic_time), (System.currentTimeMillis() - startTime) / 1000));
            } else {
                workTextView01.setText(String.format("X:%.3f", planeView.getSelectedMachine().getPoint().getY()));
                workTextView02.setText(String.format("Y:%.3f", planeView.getSelectedMachine().getPoint().getX()));
                workTextView03.setText(String.format("Z:%.3f", planeView.getSelectedMachine().getPoint().getZ()));

                workTextView04.setVisibility(View.GONE);
                workTextView05.setVisibility(View.GONE);
            }

            // The heading is worked out from pitch, roll and heading, then turned into the
            // drawing's frame with the parameter's T0.
            double headingAngle = PilingUtils.shadowHeading(currentPitch, currentRoll, currentHeading);
            headingAngle = PilingUtils.blh2xyzForAngle(parameter.getT0(), headingAngle);
            // Total tilt from pitch and roll. For example, pitch 3° and roll 4° give cos 3° × cos
            // 4° ≈ 0.99863 × 0.99756 ≈ 0.99619, and acos of that is about 5.0°.
            double tiltAngle = Math.toDegrees(Math.acos(Math.cos(Math.toRadians(currentPitch)) * Math.cos(Math.toRadians(currentRoll))));
            // The plane's current rotation is subtracted so the bubble lines up with the rotated
            // drawing.
            workBubbleLevelView.setAngle(headingAngle - planeView.getCurrentAngle(), tiltAngle);

            if (planeView.isSelectedMachine()) {
                workBubbleLevelView.setOnline(planeView.getSelectedMachine().isOnline());
            }
        } else {
            workView.setVisibility(View.GONE);
        }
    }

    private void showInspectionResultDialog(String string) {
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(string);
        builder.setNegativeButton(R.string.start_piling, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWorkView();

                pilingStartTime = System.currentTimeMillis();
                toast(context.getString(R.string.start_already_piling) + TimeUtils.fromMilliseconds(pilingStartTime));
            }
        });
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * The cancel listener clears isRequesting, so a cancelled dialog makes the running request's
     * result be treated as abandoned.
     */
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
     * Returns whether a dialog was open. Clearing the field makes a second call do nothing.
     */
    private boolean dismissProgressDialog() {
        boolean result = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            result = true;
        }

        return result;
    }

    /**
     * Syncs pile positions since the last stored update time into PositionDB, then loads the whole
     * project from the database into list. With no network it falls back to the database and still
     * counts as success.
     */
    private class LoadingTask extends AsyncTask<Void, Integer, Response> {
        private final List<PilePosition> loaded = new ArrayList<PilePosition>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequesting = true;
            showLoading();
            // Gives the request 60 seconds before the timeout runnable gives up on it.
            handler.postDelayed(timeout, 60000);
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                // Only changes after this stored time are requested, so each sync is incremental.
                String updateTime = CachePosition.getUpdateTime(context, project.getId());
                // The query time is taken before the request and shifted by the client context's
                // error time. It is stored only after success, so changes made during the request
                // are fetched again next time.
                long time = System.currentTimeMillis() + Controller.getController(context).getClientContext().getErrorTime();
                String queryTime = TimeUtils.fromMilliseconds(time);
                try {
                    String result = HttpPositionService.listByUpdateTime(Config.getUserId(context), Config.getToken(context), project.getId(), updateTime);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        // Code 2 is treated as success. Any other code's "desc" text is shown to
                        // the user.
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

                                // Rows with status "-1" are removed from the local database
                                // instead of being saved, so a pile deleted on the server
                                // disappears here after the next sync.
                                if ("-1".equals(data.getStatus())) {
                                    positionDB.delete(data.getProjectId(), data.getPile_no());
                                } else {
                                    tempList.add(data);
                                }
                            }
                            positionDB.saveAll(tempList);
                            // The full project is reread from the database, so untouched piles
                            // from earlier syncs are included as well.
                            loaded.addAll(positionDB.getAll(project.getId()));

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
                // Offline mode shows whatever the last sync left in the database.
                loaded.addAll(positionDB.getAll(project.getId()));
                response.setSuccess(true);
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // Once the timeout or a cancelled dialog has cleared isRequesting, this result is
            // discarded.
            if (isRequesting) {
                isRequesting = false;
                handler.removeCallbacks(timeout);
                if (isAdded()) {
                    if (result.isSuccess()) {
                        list.clear();
                        list.addAll(loaded);
                        // A successful but empty load shows the no-data panel, whose button jumps
                        // to ProjectFragment.
                        if (list.size() == 0) {
                            showNoData();
                        } else {
                            showPlaneGraphic();
                        }
                    } else {
                        toast(result.getDescriptor());
                        showLoadFailure();
                    }
                }
            }
        }
    }

    /** 扫描当前项目所有椎机 */
    private class LoadingAllMachineTask extends AsyncTask<Void, Integer, Response> {

        /**
         * Fetches the latest BLH of every work station in the project, converts each with the
         * current parameter and pole height, and rebuilds machineList. A conversion failure skips
         * only that machine.
         */
        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            try {
                String result = HttpMachineService.getProjectWorkStationLatestBLH(context, Config.getUserId(context), Config.getToken(context), project.getId(), 1, 0);
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 2) {
                        // machineList is a CopyOnWriteArrayList, so the UI thread can iterate over
                        // it while this thread clears and refills it.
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
                            // Each row has its own try, so one machine that fails to convert does
                            // not stop the rest.
                            try {
                                double roll, pitch, heading;
                                roll = JsonUtils.getJSONDouble(resObj, "roll", 0);
                                pitch = JsonUtils.getJSONDouble(resObj, "pitch", 0);
                                heading = JsonUtils.getJSONDouble(resObj, "heading", 0);
                                // The conversion takes parameter; until LoadingParameterTask has
                                // set it, a failing conversion is caught below and that machine is
                                // left out.
                                Coordinate coordinate = PilingUtils.convertBlhToXyzForWorkStation(parameter, data.getImei(), resObj.getDouble("b"), resObj.getDouble("l"), resObj.getDouble("h"), staffHight, pitch, roll, heading);
                                data.setX(coordinate.x);
                                data.setY(coordinate.y);
                                data.setZ(coordinate.z);

                                // The selected machine's attitude from the poll feeds the bubble
                                // level while no socket or Bluetooth stream is running.
                                if (planeView.isSelectedMachine()) {
                                    String machineId = planeView.getSelectedMachine().getMachineId();
                                    if (data.getId().equals(machineId)) {
                                        currentRoll = coordinate.getRoll();
                                        currentPitch = coordinate.getPitch();
                                        currentHeading = coordinate.getHeading();
                                    }
                                }

                                Log.d(TAG, coordinate.toString());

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
            // Caches every machine by IMEI, draws the ones this project may show, and centres the
            // view on the first one drawn after the fragment is created.
            if (isAdded()) {
                if (result.isSuccess()) {
                    for (PileDriver temp : machineList) {
                        // Caching happens before the part filter, so IMEI lookups also find
                        // machines that are not drawn.
                        cacheMachineList.put(temp.getImei(), temp);
                        
                        // Part projects only draw the machine mapped to their part id. Until
                        // parameter loads, getMachineId returns null, no id matches it, and
                        // nothing is drawn.
                        if (project.isPart()) {
                            String machineId = getMachineId(project.getPartId());
                            if (!temp.getId().equals(machineId)) {
                                continue;
                            }
                        }
                        
                        planeView.updateMachine(temp.getId(), temp.getName(), temp.getX(), temp.getY(), temp.getZ(), temp.getAngle(), TimeUtils.toMilliseconds(temp.getUpdateTime()));

                        // Only the first machine of the first successful load moves the viewport.
                        if (fristLoading) {
                            fristLoading = false;
                            planeView.moveTo(temp.getX(), temp.getY());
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

    /** 删除测量点 */
    private class DeletePointTask extends AsyncTask<String, Integer, Response> {

        /**
         * The blocking dialog can't be cancelled, so it stays until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.deleting), false);
        }

        @Override
        protected Response doInBackground(String... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                String result;
                try {
                    result = HttpPositionService.deleteStation(Config.getUserId(context), Config.getToken(context), project.getId(), params[0]);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            // The deleted number is handed to onPostExecute through the response,
                            // which removes that marker.
                            response.put("no", params[0]);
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
            dismissProgressDialog();
            if (isAdded()) {
                if (result.isSuccess()) {
                    planeView.removePoint((String) result.get("no"));
                    planeView.refresh();
                    showWorkView();
                    toast(R.string.delete_success);
                } else {
                    toast(result.getDescriptor());
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The one-second timer polls only while this is true, so nothing is fetched while the
        // fragment is paused.
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
    }

    /**
     * Starts a single machine poll right after the piles are drawn; further polls come from the
     * timer.
     */
    private void loadPosition() {
        Log.d(TAG, "loadPosition...");
        new LoadingAllMachineTask().execute();
    }

    private boolean isResumed = false;
    private long timeCount = 0;
    Timer timer = new Timer();
    /**
     * Runs every second on the timer thread. With no live link it polls every tenth tick; with a
     * live link it marks the selected machine offline after 30 seconds without an update; and in
     * static mode it refreshes the work panel.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (isAdded()) {
                if (isResumed && isLoadedPilePosition && !useSocket && !useBluetooth) {
                    // timeCount starts at 0, so polling happens on ticks 0, 10, 20 and so on,
                    // roughly every ten seconds.
                    if (timeCount % 10 == 0) {
                        new LoadingAllMachineTask().execute();
                    }
                } else if (useBluetooth || useSocket) {
                    // Only an online marker whose last update is more than 30 000 ms old is
                    // switched offline, so this fires once per drop rather than every second.
                    if (planeView.isSelectedMachine() && planeView.getSelectedMachine().isOnline() && (System.currentTimeMillis() - planeView.getSelectedMachine().getUpdateTime() > 1000 * 30)) {
                        // View changes are moved onto the UI thread because this runs on the Timer
                        // thread.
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

                timeCount++;

                // Refreshes every second so the elapsed-seconds counter advances even when no
                // frames arrive.
                if (isStaticMode) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showWorkView();
                        }
                    });
                }
            }
        }
    };


    @Override
    public void onLongClickPilePosition(String no) {

    }

    /**
     * Loads the project's drill records into drillList and adds a marker for each one.
     */
    private class LoadingDrillTask extends AsyncTask<Void, Integer, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {

                try {
                    String result = HttpProjectService.getGeoloicalData(Config.getUserId(context), Config.getToken(context), project.getId(), "0", "1000");
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            // The list is cleared only after a successful response, so a failed
                            // load keeps the previous drills.
                            drillList.clear();
                            JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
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
                    for (AddressData temp : drillList) {
                        // Drill markers are keyed by the numeric id as a string, which
                        // onClickDrill compares against.
                        planeView.addDrill(String.valueOf(temp.getId()), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()));
                    }
                    planeView.refresh();
                } else {
                    Log.d(TAG, "LoadingDrillTask " + result.getDescriptor());
                }
            }
        }

    }

    /**
     * Opens the detail screen for each drill whose id matches; the loop does not stop early.
     */
    @Override
    public void onClickDrill(String id) {
        for (int i = 0; i < drillList.size(); i++) {
            AddressData e = drillList.get(i);
            if (id.equals(String.valueOf(e.getId()))) {
                controller.goAdddressDateActivity(getActivity(), project, 2, e);
            }
        }
    }

    /** 加载已知条件参数 */
    private class LoadingParameterTask extends AsyncTask<Void, Integer, Response> {

        /**
         * Fetches the known conditions and precomputes the conversion parameters. parameter is
         * only assigned when the response code is 2.
         */
        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            try {
                String result = HttpProjectService.getKnownConditions2(context, Config.getUserId(context), Config.getToken(context), project.getId());
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 2) {
                        JSONObject resObj = obj.getJSONObject("result");
                        parameter = PilingParameter.parseJSON(resObj);
                        // The derived values are computed in place on the parsed object.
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
                result.isSuccess();
            }
        }
    }

    /**
     * Loads the measured points into points and adds each one to the plane.
     */
    private class LoadingPointTask extends AsyncTask<Void, Integer, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpPositionService.listStation(Config.getUserId(context), Config.getToken(context), project.getId());
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            // Cleared only after a success code, so a failed request keeps the old
                            // list.
                            points.clear();
                            JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject resObj = resArray.getJSONObject(i);
                                PilePosition data = new PilePosition();
                                data.setPile_no(resObj.getString("no"));
                                data.setX(resObj.getString("x"));
                                data.setY(resObj.getString("y"));
                                data.setZ(resObj.getString("z"));
                                points.add(data);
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
                    for (PilePosition temp : points) {
                        planeView.addPoint(String.valueOf(temp.getPile_no()), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), Double.parseDouble(temp.getZ()));
                    }
                    planeView.refresh();
                } else {
                    Log.d(TAG, "LoadingPointTask " + result.getDescriptor());
                }
            }
        }
    }

    /**
     * When planeView.back() returns true, the press is used up: the attitude is zeroed, static
     * mode ends and both links are stopped. Otherwise the fragment is popped off the back stack.
     */
    @Override
    public void onBackPressed() {
        if (planeView.back()) {
            currentRoll = 0;
            currentPitch = 0;
            currentHeading = 0;
            isStaticMode = false;

            stopSocketServer();
            stopBluetoothMode();

            showWorkView();
        } else {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onLongClickPoint(final String no) {
        showMenuDialog(no);
    }

    /**
     * The menu has one entry; choosing index 0 deletes the point on the server through
     * DeletePointTask.
     */
    private void showMenuDialog(final String no) {
        ListDialog.Builder builder = new ListDialog.Builder(getActivity());
        builder.setTitle(R.string.options);
        builder.addItem(getString(R.string.delete_point));
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                if (which == 0) {
                    new DeletePointTask().execute(no);
                }
            }
        });
        builder.show();
    }

    /**
     * Latest accelerometer and magnetometer readings; both are needed to derive the device
     * azimuth.
     */
    private float[] accelerometerValues = new float[3];
    private float[] magneticFieldValues = new float[3];
    private Sensor aSensor;
    private Sensor mSensor;
    private SensorManager sm;

    /**
     * Registers one listener for both sensors at the normal rate. onDestroy unregisters it from
     * every sensor.
     */
    private void initSensor() {
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        aSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sm.registerListener(myListener, aSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(myListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    private double sensorAngle = 0;

    /**
     * Stores whichever sensor fired, then recomputes the azimuth from the latest pair.
     */
    final SensorEventListener myListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                magneticFieldValues = sensorEvent.values;
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                accelerometerValues = sensorEvent.values;
            calculateOrientation();
        }
    };

    /**
     * Builds the rotation matrix from gravity and the magnetic field, then keeps the azimuth from
     * getOrientation converted to degrees. For example, -1.5708 radians becomes -90°, within -180°
     * to 180°.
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

    private long sensorTimeCount = 0;
    Timer sensorTimer = new Timer();
    /**
     * Every 100 ms it eases the drawing's rotation toward the compass heading while an online
     * machine is selected, and resets the rotation to 0 otherwise.
     */
    TimerTask sensorTask = new TimerTask() {

        @Override
        public void run() {
            if (isAdded()) {

                if (ENABLE_DRAWING_ROTATION) {
                    if (parameter != null && planeView.isSelectedMachine() && planeView.getSelectedMachine().isOnline()) {

                        // The declination is subtracted from the magnetic azimuth, T0 maps the
                        // result into drawing coordinates, and negative results are shifted into
                        // 0° to 360°.
                        double targetAngle = PilingUtils.blh2xyzForAngle(parameter.getT0(), sensorAngle - parameter.getDeclination());
                        if (targetAngle < 0) {
                            targetAngle += 360;
                        }
                        // The difference is wrapped so the drawing turns the short way. For
                        // example, a target of 350° with a current angle of 10° gives 340°, which
                        // wraps to -20°.
                        double gepAngle = targetAngle - planeView.getCurrentAngle();

                        // 角度差规整到 [-180, 180]
                        if (gepAngle < -180) {
                            gepAngle += 360;
                        }
                        if (gepAngle > 180) {
                            gepAngle -= 360;
                        }

                        // Small errors are corrected in smaller, rarer steps to avoid jitter.
                        // Under 1° it moves gap/2.5 every tenth tick (about once a second); under
                        // 5° it moves gap/5 every fifth tick; larger gaps move gap/25 every tick,
                        // so -20° turns by -0.8° every 100 ms.
                        if (Math.abs(gepAngle) < 1.0) {
                            if (sensorTimeCount % 10 == 0) {
                                planeView.setCurrentAngle(planeView.getCurrentAngle() + (gepAngle / 2.5));
                                planeView.refresh();
                            }
                        } else if (Math.abs(gepAngle) < 5.0) {
                            if (sensorTimeCount % 5 == 0) {
                                planeView.setCurrentAngle(planeView.getCurrentAngle() + (gepAngle / 5));
                                planeView.refresh();
                            }
                        } else {
                            planeView.setCurrentAngle(planeView.getCurrentAngle() + (gepAngle / 25));
                            planeView.refresh();
                        }
                    } else {
                        // With no online selected machine, the drawing falls back to north-up.
                        planeView.setCurrentAngle(0);
                    }
                }
                sensorTimeCount++;
            }
        }
    };

    /**
     * 椎机仰角
     */
    double currentPitch = 0, currentRoll = 0, currentHeading = 0;

    /**
     * Uploads the current staffHight to the user's profile. The value is already saved locally, so
     * a failure here changes nothing on screen.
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
                String result;
                try {
                    result = HttpUserService.savePoleHight(Config.getUserId(context), Config.getToken(context), staffHight);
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
     * Uploads either the imported batch in add_list or one point given as {no, x, y, z}, then adds
     * the saved points to the plane and moves the view to the last one.
     */
    private class SavePointTask extends AsyncTask<String, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The blocking, non-cancellable dialog is dismissed in onPostExecute.
            getDefaultProgressDialog(context.getString(R.string.adding), false);
        }

        @Override
        protected Response doInBackground(String... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                String result;
                try {
                    // A non-empty batch takes priority, and the parameters are then ignored.
                    if (add_list.size() > 0) {
                        result = HttpPositionService.addStation(Config.getUserId(context), Config.getToken(context), project.getId(), add_list);
                    } else {
                        List<Coordinate> data = new ArrayList<Coordinate>();
                        Coordinate coor = new Coordinate();
                        coor.setId(params[0]);
                        coor.setX(Double.parseDouble(params[1]));
                        coor.setY(Double.parseDouble(params[2]));
                        coor.setZ(Double.parseDouble(params[3]));
                        data.add(coor);
                        result = HttpPositionService.addStation(Config.getUserId(context), Config.getToken(context), project.getId(), data);
                    }

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            response.setSuccess(true);
                            // Only single-point saves pass their values on to onPostExecute; batch
                            // results are drawn straight from add_list.
                            if (add_list.size() == 0) {
                                response.put("no", params[0]);
                                response.put("x", params[1]);
                                response.put("y", params[2]);
                                response.put("z", params[3]);
                                response.setSuccess(true);
                            } else {
                                response.setDescriptor(obj.getString("result"));
                            }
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
            dismissProgressDialog();
            if (isAdded()) {

                if (result.isSuccess()) {
                    // The batch is still in add_list at this point, because it is only cleared at
                    // the end of this method.
                    if (add_list.size() > 0) {
                        for (int i = 0; i < add_list.size(); i++) {
                            Coordinate data = add_list.get(i);
                            planeView.addPoint(data.getId(), data.getX(), data.getY(), data.getZ());
                        }
                        // The view moves to the last row of the batch.
                        Coordinate data = add_list.get(add_list.size() - 1);
                        planeView.moveTo(data.getX(), data.getY());
                    } else {
                        planeView.addPoint((String) result.get("no"), Double.parseDouble((String) result.get("x")), Double.parseDouble((String) result.get("y")), Double.parseDouble((String) result.get("z")));
                        planeView.moveTo(Double.parseDouble((String) result.get("x")), Double.parseDouble((String) result.get("y")));
                    }

                    toast(getString(R.string.add_success));
                } else {
                    toast(result.getDescriptor());
                }
            }
            // Cleared after every result, success or not, so the next manual save does not resend
            // the batch.
            add_list.clear();
        }

    }

    /**
     * Request 36 returns a measured coordinate to save, 37 returns a picked file path to import,
     * and 38 returns an edited point list that replaces the drawn points.
     */
    @Override
    public void onActivityResult(int requestCode, int resultcode, Intent data) {
        switch (requestCode) {
            case 36:
                if (resultcode == Activity.RESULT_OK) {
                    double x = data.getDoubleExtra("x", 0);
                    double y = data.getDoubleExtra("y", 0);
                    double z = data.getDoubleExtra("z", 0);
                    showSavePointDialog(x, y, z);
                }

                // Runs even when the result is not OK, so the live link for the selected machine
                // is set up again after returning.
                onSelectPileMachine();
                break;
            case 37:
                if (resultcode == Activity.RESULT_OK && data != null) {
                    // Assumes the "path" extra is present whenever the result is OK and data is
                    // not null.
                    file_path = (String) data.getExtras().get("path");
                    // 判断选择的是否是根目录
                    if (!file_path.equals("/sdcard")) {
                        // Only .xls goes to parseExcel, which reads the file with the jxl Workbook
                        // API; .xlsx files get a prompt to convert instead.
                        if (file_path.toLowerCase().endsWith(".xls")) {
                            parseExcel(file_path);
                        } else if (file_path.toLowerCase().endsWith(".xlsx")) {
                            toast(getString(R.string.please_convert_format));
                        } else {
                            toast(getString(R.string.file_select_hint));
                        }
                    }
                }
                break;
            case 38:
                if (resultcode == Activity.RESULT_OK) {
                    List<PilePosition> pilePositions = (List<PilePosition>) data.getSerializableExtra("list");
                    refershView(pilePositions);
                }
                break;
        }
    }

    /**
     * Lets the parsing thread show a toast by posting it to the UI thread.
     */
    private void showUIToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                toast(text);
            }
        });
    }

    /**
     * Reads the first sheet on a worker thread, fills add_list row by row, then signals myHandler,
     * which starts the batch upload. Any failure clears add_list and shows a toast, so a bad sheet
     * uploads nothing.
     */
    private void parseExcel(final String path) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Workbook workbook = null;
                try {
                    // Starting from an empty list means only this file's rows are uploaded.
                    add_list.clear();
                    File file = new File(path);
                    workbook = Workbook.getWorkbook(file);
                    Sheet sheet = workbook.getSheet(0);
                    int cols = sheet.getColumns();
                    int rows = sheet.getRows();
                    // Row 0 is skipped as a header row.
                    for (int i = 1; i < rows; i++) {
                        List<String> list = new ArrayList<String>();
                        for (int j = 0; j < cols; j++) {
                            Cell cell = sheet.getCell(j, i);
                            Log.d(TAG, "cell type = " + cell.getType());
                            Log.d(TAG, "cell content = " + cell.getContents());
                            // Empty cells become empty strings, so column positions stay aligned
                            // for addRowData.
                            if (cell.getType() == CellType.EMPTY) {
                                list.add("");
                            } else {
                                list.add(cell.getContents());
                            }
                        }
                        addRowData(list);
                    }
                    // Sent only after every row has parsed, so the upload never starts from half a
                    // sheet.
                    myHandler.sendEmptyMessage(SAVE_COORDINATE_SUCCESS);
                } catch (DataFormatException e) {
                    add_list.clear();
                    showUIToast(e.getMessage());
                } catch (Exception e) {
                    add_list.clear();
                    e.printStackTrace();
                    showUIToast(getString(R.string.excel_date_error));
                } finally {
                    // Closes the workbook on both success and failure.
                    if (workbook != null) {
                        workbook.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Reads a point from columns 1 to 4, which hold the number, x, y and z; column 0 is not used.
     * For example, ["1","P1","100.5","200.25","3"] adds P1 at (100.5, 200.25, 3). Rows with fewer
     * than five cells or an empty number are skipped, and a non-numeric coordinate throws
     * DataFormatException naming the row.
     */
    public void addRowData(List<String> list) throws DataFormatException {
        if (list.size() >= 5) {
            Coordinate data = new Coordinate();
            data.setId(list.get(1));
            if (!TextUtils.isEmpty(data.getId())) {
                if (!StringUtils.isDouble(list.get(2)) || !StringUtils.isDouble(list.get(3)) || !StringUtils.isDouble(list.get(4))) {
                    throw new DataFormatException(list.get(1) + getString(R.string.pile_position_format_error));//地桩   格式错误
                }
                data.setX(Double.parseDouble(list.get(2)));
                data.setY(Double.parseDouble(list.get(3)));
                data.setZ(Double.parseDouble(list.get(4)));
                add_list.add(data);
            }
        }
    }

    /**
     * Replaces every drawn point with the given list and keeps points in step with it.
     */
    public void refershView(List<PilePosition> newPoints) {
        planeView.removeAllPoint();
        points.clear();
        points.addAll(newPoints);
        for (PilePosition temp : points) {
            planeView.addPoint(String.valueOf(temp.getPile_no()), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), Double.parseDouble(temp.getZ()));
        }
        planeView.refresh();
    }

    /**
     * Builds the overflow menu according to role. Staff height and the point list are always
     * offered, add and import are hidden for role 7, and the Bluetooth toggle is shown for roles
     * up to 2 and for role 8.
     */
    private void showMoreMenu() {
        QuickAction pileQuickAction = new QuickAction(getActivity(), 1);
        ActionItem item0 = new ActionItem(0, getString(R.string.set_staff_hight), null);
        ActionItem item1 = new ActionItem(1, getString(R.string.add_point), null);//新增地桩
        ActionItem item2 = new ActionItem(2, getString(R.string.from_file_point), null);//从文件中导入地桩
        ActionItem item3 = new ActionItem(3, getString(R.string.point_list), null);
        
        pileQuickAction.addActionItem(item0);
        if (project.getRole() != 7) {
            pileQuickAction.addActionItem(item1);
            pileQuickAction.addActionItem(item2);
        } 
        pileQuickAction.addActionItem(item3);

        if (project.getRole() <= 2 || project.getRole() == 8) {
            ActionItem item4 = null;
            if (useBluetooth) {
                // The label shows the action the tap will take, based on the current useBluetooth.
                item4 = new ActionItem(4, getString(R.string.stop_bluetooth_mode));
            } else {
                item4 = new ActionItem(4, getString(R.string.start_bluetooth_mode));
            }

            pileQuickAction.addActionItem(item4);
        }

        pileQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, final int pos, final int actionId) {
                if (actionId == 0) {
                    showStaffHightDialog(String.valueOf(staffHight));
                } else if (actionId == 1) {
                    //新增地桩
                    showAddPointDialog(0, "", "", "", "");
                } else if (actionId == 2) {
                    //从文件中导入地桩
                     controller.goFileManager(MeasureGraphicFragment.this);
                } else if (actionId == 3) {
                    PointListActivity.jump(MeasureGraphicFragment.this, project);
                } else if (actionId == 4) {
                    // Turning Bluetooth off re-runs machine selection, which falls back to the
                    // socket service for the selected machine.
                    if (useBluetooth) {
                        useBluetooth = false;
                        stopBluetoothMode();
                        onSelectPileMachine();
                    } else {
                        // Turning Bluetooth on needs a selected machine, since its IMEI is what
                        // the link connects to.
                        if (planeView.isSelectedMachine()) {
                            useBluetooth = true;
                            stopSocketServer();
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
        pileQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

            @Override
            public void onDismiss() {

            }
        });
        pileQuickAction.show(rightButton);
    }

    /**
     * Resolves a machine id to an IMEI using the parameter's machine list first and then the
     * polled cache, and returns null when neither has it. parameter must already be loaded.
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
        return machine != null ? machine.getImei() : null;
    }

    /**
     * Maps a pile driver id to its machine id through the loaded parameter, and returns null while
     * parameter is missing or when nothing matches.
     */
    private String getMachineId(String pileDriverId) {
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
     * Copies id and name from the IMEI cache only when the converter left the id empty; an id that
     * is already set is kept.
     */
    private Coordinate appendMachineInfo(String imei, Coordinate coordinate) {
        if (TextUtils.isEmpty(coordinate.id)) {
            PileDriver machine = cacheMachineList.get(imei);
            if (machine != null) {
                coordinate.setId(machine.getId());
                coordinate.setName(machine.getName());
            }
        }
        return coordinate;
    }

    /**
     * Linear search by machine id, needed because the cache is keyed by IMEI. Returns null when no
     * cached machine has that id.
     */
    private PileDriver getMachine(String machineId) {
        PileDriver val;
        Iterator<Map.Entry<String, PileDriver>> iter = cacheMachineList.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, PileDriver> entry = iter.next();
            String key = entry.getKey();
            val = entry.getValue();

            if (machineId.equals(val.getId())) {
                return val;
            }
        }
        return null;
    }

    /**
     * Pre-fills the dialog with the returned coordinates to three decimals, but saves whatever the
     * user leaves in all four fields after validating them.
     */
    private void showSavePointDialog(final double x, final double y, final double z) {
        AddPointDialog.Builder builder = new AddPointDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.save_measure_point));
        builder.setX(String.format("%.3f", x));
        builder.setY(String.format("%.3f", y));
        builder.setZ(String.format("%.3f", z));
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.save_point, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String no = ((AddPointDialog) dialog).getInput_pile_no();
                String x = ((AddPointDialog) dialog).getInput_x();
                String y = ((AddPointDialog) dialog).getInput_y();
                String z = ((AddPointDialog) dialog).getInput_z();
                if (TextUtils.isEmpty(no) || TextUtils.isEmpty(x) || TextUtils.isEmpty(y) || TextUtils.isEmpty(z)) {
                    toast(getString(R.string.content_null));
                } else if (!StringUtils.isDouble(x) || !StringUtils.isDouble(y) || !StringUtils.isDouble(z)) {
                    toast(getString(R.string.format_input_is_no_correct));
                } else {
                    dialog.dismiss();
                    new SavePointTask().execute(new String[] { no, x, y, z });
                }
            }
        });
        builder.show();
    }

    private long pilingStartTime;

    /**
     * Work station notifications are only subscribed to when ENABLE_SOCKET is on; Bluetooth status
     * changes are always subscribed to.
     */
    private void regReceiver() {
        IntentFilter filter = new IntentFilter();
        if (ENABLE_SOCKET) {
            filter.addAction(ACTION_WORK_STATION_NOTIFY);
        }
        filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
        // From Android 13 (API 33) an export flag is passed when registering at run time;
        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    private void unregReceiver() {
        // Paired with regReceiver in onCreate and called from onDestroy.
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * Counts searching, connecting and connected as active, so a link being set up is not started
     * a second time.
     */
    private boolean isBluetoothMode() {
        Status status = controller.getClientContext().getConnectStatus();

        return status == Status.SEARCHING || status == Status.CONNECTING || status == Status.CONNECTED;
    }

    /**
     * Bluetooth is run by the hosting activity. When it does not implement OnBluetoothListener,
     * the call does nothing.
     */
    private void stopBluetoothMode() {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onStopConnect();
        }
    }

    /**
     * Asks the hosting activity to connect to the device for this IMEI, and does nothing when the
     * activity is not an OnBluetoothListener.
     */
    private void startBluetoothMode(String imei) {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onConnect(imei);
        }
    }
}
