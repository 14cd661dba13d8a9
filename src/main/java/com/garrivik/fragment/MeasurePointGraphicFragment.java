/*
 * Drives a stake-out and point-measuring screen on a MeasurePointPlaneView. It loads the project's
 * stake-out points from the server and draws them. It then tracks work-station positions, either
 * by polling the server for their latest B/L/H values or by taking live comma-separated records
 * that arrive as broadcasts from a socket service or a Bluetooth link. Positions are turned into
 * plane X/Y/Z through the survey parameters fetched by LoadingParameterTask and the stored pole
 * height. The user can save the current or averaged (static mode) coordinate, import points from
 * an .xls sheet, delete points and change the pole height. A one-second Timer, the receiver
 * registered in onCreate, and shared fields such as isRequesting, add_list, points and the
 * statistic sums tie these paths together.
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
import com.garrivik.planeview.MeasurePointPlaneView;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.service.AppContext;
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
 * 定位放样
 */
public class MeasurePointGraphicFragment extends BaseFragment implements
        View.OnClickListener, OnPlaneViewListener {

    /**
     * Message codes handled by myHandler. parseExcel posts SAVE_COORDINATE_SUCCESS once every row
     * has been read, which starts the batch upload; FORMAT_ERROR makes the handler show a
     * spreadsheet error toast.
     */
    private static final int SAVE_COORDINATE_SUCCESS = 1;
    private static final int SAVE_COORDINATE_FAIULE = 2;
    private static final int FORMAT_ERROR = 3;

    private Button leftButton;
    private TextView empty;
    private Button rightButton;
    private TextView title;

    /**
     * 圆形加载布局
     */
    private LinearLayout loadingLayout;
    /**
     * 加载进度条
     */
    private ProgressBar loadingProgressBar;
    /**
     * 进度条提示
     */
    private TextView loadingTextView;
    /**
     * 暂无GPS点布局
     */
    private RelativeLayout nodataLayout;
    /**
     * 添加GPS点按钮
     */
    private Button nodataButton;

    /**
     * Plan drawing that holds piles, points, drills and work stations. Its selection state
     * (selected machine, pile or point) decides what showWorkView shows and which machine the live
     * feed belongs to.
     */
    private MeasurePointPlaneView planeView;

    /**
     * Bottom bar shown while a work station is selected on the plan and hidden otherwise;
     * showWorkView switches it.
     */
    private View workView;

    private Button secondRightButton;

    /**
     * workTextView holds the distance or selection tip, 01 to 03 hold X, Y and Z, and 04 and 05
     * are shown in static mode, for the sample count and elapsed seconds.
     */
    private TextView workTextView;
    private TextView workTextView01;
    private TextView workTextView02;
    private TextView workTextView03;
    private TextView workTextView04;
    private TextView workTextView05;

    /**
     * Opens the save-current-coordinate dialog, using either the averaged or the live position of
     * the selected machine.
     */
    private TextView workSaveButton;

    private static final String TAG = MeasurePointGraphicFragment.class
            .getSimpleName();
    private static final long QUARY_TIME = 1000;

    /**
     * Pole height in metres. It is read from Config in onCreate, changed through
     * showStaffHightDialog, and passed into every B/L/H to X/Y/Z conversion, both polled and live.
     */
    private float staffHight = 0;
    /**
     * Running sums and sample count for static averaging. Each live fix adds to the totals, and
     * the averages are totals divided by count; for example, fixes with X 100.0 and 100.2 give
     * statisticX 100.1. All eight values are reset when static mode is turned on.
     */
    private double xTotal = 0;
    private double yTotal = 0;
    private double zTotal = 0;
    private int statisticCount = 0;
    private double statisticX = 0;
    private double statisticY = 0;
    private double statisticZ = 0;

    /**
     * True while a point-list load is in flight. Whichever clears it first wins: the task's
     * onPostExecute, the timeout runnable, or cancelling the progress dialog. The other one then
     * sees false and skips its UI update, so a late result does not overwrite a shown failure.
     */
    private boolean isRequesting = false;

    /**
     * Pile positions gathered by LoadingTask from the local database after an incremental sync.
     */
    private List<PilePosition> list = new ArrayList<PilePosition>();
    /**
     * Rebuilt on a background thread by LoadingAllMachineTask and iterated on the UI thread in its
     * onPostExecute. Copy-on-write iteration works on a snapshot, so a poll that clears and
     * refills the list does not disturb a loop that is already running.
     */
    private CopyOnWriteArrayList<PileDriver> machineList = new CopyOnWriteArrayList<PileDriver>();

    /**
     * Drill markers from LoadingDrillTask; onClickDrill finds an entry here by the id string the
     * plan view reports.
     */
    private List<AddressData> drillList = new ArrayList<AddressData>();
    /**
     * Gate for server polling in the timer task. It starts true and is set true again by
     * showPlaneGraphic after the points are drawn.
     */
    private boolean isLoadedPilePosition = true;
    private int totalCount = 0;// 桩位总数
    private final int ROW_COUNT = 15;// 每页行数
    private int start = 0;// 开始行数
    private int end = 14;// 结束行数
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Path of the file last chosen through request code 37; only paths ending in .xls, in any
     * letter case, are parsed.
     */
    private String file_path;

    /**
     * Coordinates parsed from a spreadsheet. While it is non-empty, SavePointTask uploads it as
     * one batch and ignores its own arguments. It is cleared before parsing, on a parse failure,
     * and after every save attempt.
     */
    private List<Coordinate> add_list = new ArrayList<Coordinate>();

    /**
     * When true, each live fix is added to the statistic sums, and the timer refreshes the bottom
     * bar every second so the elapsed-time field keeps moving even without new fixes.
     */
    private boolean isStaticMode = false;
    /**
     * Moment static mode was entered; showWorkView shows the whole seconds since then.
     */
    private long startTime;

    /**
     * 全站仪参数类，通过获取高斯正反算各种参数，用于坐标转换
     */
    private PilingParameter parameter = null;

    /**
     * socket数据标示位
     */
    private boolean useSocket = false;
    /**
     * True while the Bluetooth feed is active. Together with useSocket, it stops the timer from
     * polling the server and makes it check the selected machine for staleness instead.
     */
    private boolean useBluetooth = false;

    private Controller controller;

    /**
     * Created in onCreate and cancelled in onDestroy. Its task runs on the Timer's own thread,
     * which is why any view work inside it is posted with runOnUiThread.
     */
    private Timer timer;
    private TimerTask task;

    /**
     * Bound to the looper of the thread that builds the fragment. It carries the load timeout and
     * the deferred start of the socket service.
     */
    private Handler handler = new Handler();
    /**
     * Posted 45 s (point load) or 60 s (LoadingTask) after a load begins. If the load is still
     * marked as requesting, it claims the flag, shows a timeout toast and switches the loading
     * area to the tap-to-reload state.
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
     * Counts timer ticks while the fragment is attached. Server polls happen on ticks whose count
     * is a multiple of 10, such as 0, 10 and 20, which is about every ten seconds at the
     * one-second period.
     */
    private long timeCount = 0;

    /**
     * Stake-out points from the server. The list outlives the view, so onCreateView redraws from
     * it when it is non-empty instead of loading again.
     */
    private List<PilePosition> points = new ArrayList<PilePosition>();// 加载桩点

    /**
     * Latest polled work stations keyed by IMEI. Live records carry only the IMEI, so
     * appendMachineInfo uses this map to recover the id and name, and getMachine scans its values
     * by id.
     */
    private Map<String, PileDriver> cacheMachineList;

    /**
     * Built in the instance initializer below, which runs during construction, so it exists before
     * onCreate registers it.
     */
    private BroadcastReceiver receiver;

    private Project project;

    /**
     * Last position used for the heading calculation. It is seeded on selection with the machine
     * point's Y in historyX and its X in historyY, the same swap the bottom bar uses, and moves
     * forward only when a live fix is more than 0.01 away.
     */
    private double historyX;
    private double historyY;

    /**
     * Makes the first successful poll centre the plan on the first machine it draws; later polls
     * leave the viewport alone.
     */
    private boolean fristLoading = true;

    /**
     * Stores the project as a serializable argument; onCreate reads it back under the same
     * "project" key, so the fragment has to be created through this factory.
     */
    public static MeasurePointGraphicFragment newInstance(Project project) {
        MeasurePointGraphicFragment fragment = new MeasurePointGraphicFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set by onResume and cleared by onPause; the timer polls the server only while this is true.
     */
    private boolean isResumed = false;

    /**
     * Order matters here. The project and controller are needed by the tasks the timer may start,
     * the receiver must be registered before any live data arrives, and positionDB and staffHight
     * are set before onCreateView launches the first tasks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        project = (Project) getArguments().getSerializable("project");
        controller = Controller.getController(context);
        cacheMachineList = new HashMap<String, PileDriver>();
        // ------------------轮询服务初始化------------//
        timer = new Timer();
        // Runs once a second. When the fragment is paused, the points are not yet drawn, or a
        // socket or Bluetooth feed is on, there is no server poll. In live mode, the selected
        // machine is marked offline if its last update is more than 30 000 ms old. Otherwise, a
        // poll starts on every tenth tick.
        task = new TimerTask() {

            @Override
            public void run() {

                // The task keeps firing until onDestroy cancels the timer; skipping it while
                // detached avoids using getActivity() and views that may be gone.
                if (isAdded()) {
                    if (!isResumed || !isLoadedPilePosition || useSocket
                            || useBluetooth) {
                        if (useSocket || useBluetooth) {
                            if (planeView.isSelectedMachine()
                                    && planeView.getSelectedMachine()
                                    .isOnline()
                                    && System.currentTimeMillis()
                                    - planeView.getSelectedMachine()
                                    .getUpdateTime() > 30 * 1000) {
                                // Changing the online flag, redrawing and updating the bar touch
                                // views, so they are moved off the Timer thread.
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        planeView.getSelectedMachine()
                                                .setOnline(false);
                                        planeView.refresh();
                                        showWorkView();
                                    }
                                });
                            }
                        }
                    } else {
                        if (timeCount % 10 == 0) {
                            new LoadingAllMachineTask().execute();
                        }
                    }

                    // The counter advances on every attached tick, whichever branch ran, so the
                    // one-in-ten poll rhythm counts every tick.
                    timeCount++;

                    // In static mode the bar is refreshed every tick so the elapsed seconds keep
                    // increasing between fixes.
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

        // First run after a 1000 ms delay, then repeated every 1000 ms until onDestroy cancels the
        // timer.
        timer.schedule(task, 1000, 1000);
        // ------------------注册广播接收器------------//
        regReceiver();

        positionDB = new PositionDB(context);
        staffHight = Config.getPoleHight(context);
    }

    /**
     * Tears down in reverse of onCreate: it stops the socket service, unregisters the receiver
     * (which must still be registered, or Android throws IllegalArgumentException) and cancels the
     * timer so no further ticks start tasks.
     */
    @Override
    public void onDestroy() {
        WorkStationService.stopService(context);
        unregReceiver();
        timer.cancel();
        super.onDestroy();
    }

    /**
     * The keep-screen-on flag is added in onStart and cleared in onStop, so it applies only while
     * the fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Binds the views and wires the listeners before any load starts, so the reload text can be
     * tapped. It then either loads points or redraws the cached ones. Survey parameters are
     * fetched again each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measuring_point_graphic,
                container, false);
        leftButton = (Button) view.findViewById(R.id.leftButton);
        empty = (TextView) view.findViewById(R.id.empty);
        rightButton = (Button) view.findViewById(R.id.rightButton);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(context.getString(R.string.measuring_point));
        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
        loadingProgressBar = (ProgressBar) view
                .findViewById(R.id.loadingProgressBar);
        nodataLayout = (RelativeLayout) view.findViewById(R.id.nodataLayout);
        nodataButton = (Button) view.findViewById(R.id.nodataButton);

        planeView = (MeasurePointPlaneView) view.findViewById(R.id.planeView);
        workView = view.findViewById((R.id.workView));

        workTextView = (TextView) view.findViewById(R.id.workTextView);
        workTextView01 = (TextView) view.findViewById(R.id.workTextView01);
        workTextView02 = (TextView) view.findViewById(R.id.workTextView02);
        workTextView03 = (TextView) view.findViewById(R.id.workTextView03);
        workTextView04 = (TextView) view.findViewById(R.id.workTextView04);
        workTextView05 = (TextView) view.findViewById(R.id.workTextView05);

        workSaveButton = (TextView) view.findViewById(R.id.workSaveButton);

        secondRightButton = (Button) view.findViewById(R.id.secondRightButton);
        secondRightButton
                .setBackgroundResource(R.drawable.move_measure);
        setListener();
        // An empty list means this is the first view or the last load found nothing; a non-empty
        // list comes from an earlier load that outlived a view being destroyed.
        if (points.size() == 0) {
            new LoadingPointTask().execute();
        } else {
            showPlaneGraphic();
        }
        view.setOnTouchListener(this);
        new LoadingParameterTask().execute();
        return view;
    }

    private void setListener() {
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        secondRightButton.setOnClickListener(this);
        loadingTextView.setOnClickListener(this);
        nodataButton.setOnClickListener(this);
        planeView.setOnPlaneViewListener(this);
        workSaveButton.setOnClickListener(this);
    }

    /**
     * One of the loading area's four states: spinner with loading text. The no-data layout is
     * hidden so the two never overlap.
     */
    private void showLoading() {
        loadingTextView.setText(R.string.loading);
        loadingProgressBar.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        nodataLayout.setVisibility(View.GONE);

    }

    /**
     * Hides the loading area and shows the empty-state layout, whose button jumps to the project
     * screen.
     */
    private void showNoData() {

        loadingLayout.setVisibility(View.GONE);
        nodataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the loading area visible but hides the spinner and turns the text into a reload
     * prompt; tapping it reaches the loadingTextView case in onClick.
     */
    private void showLoadFailure() {
        loadingProgressBar.setVisibility(View.GONE);
        loadingTextView.setText(R.string.click_reload);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Draws every stake-out point as a pile, centres the plan, opens the gate for the timer to
     * poll, and triggers an immediate machine poll instead of waiting for the next tenth tick.
     */
    private void showPlaneGraphic() {
        loadingLayout.setVisibility(View.GONE);
        nodataLayout.setVisibility(View.GONE);
        planeView.setVisibility(View.VISIBLE);
        rightButton.setVisibility(View.VISIBLE);

        // 添加桩位编号
        for (PilePosition temp : points) {
            // A status that does not parse as an integer falls back to 0 after the stack trace is
            // printed. X and Y, by contrast, must parse as doubles or the exception leaves this
            // method.
            int status = 0;
            try {
                status = Integer.parseInt(temp.getStatus());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            planeView.addPile(String.valueOf(temp.getPile_no()),
                    Double.parseDouble(temp.getX()),
                    Double.parseDouble(temp.getY()), status);
        }

        // Centring comes after all piles are added so the view can take in the whole set.
        planeView.moveToCenter();
        isLoadedPilePosition = true;
        loadPosition();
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

            // Builds the coordinate strings for the save dialog. In static mode an average is
            // needed, so a zero sample count stops here with a hint. Otherwise the live point is
            // used, with its Y written as X and its X as Y, matching what the bar shows. "%.3f"
            // rounds, so 1234.56789 becomes "1234.568".
            case R.id.workSaveButton:
                if (planeView.isSelectedMachine()) {
                    String x = null;
                    String y = null;
                    String z = null;
                    if (isStaticMode) {
                        if (statisticCount == 0) {
                            toast(R.string.not_start_offline_30s);
                            return;
                        } else {
                            x = String.format("%.3f", statisticX);
                            y = String.format("%.3f", statisticY);
                            z = String.format("%.3f", statisticZ);
                        }

                    } else {
                        x = String.format("%.3f", planeView.getSelectedMachine()
                                .getPoint().getY());
                        y = String.format("%.3f", planeView.getSelectedMachine()
                                .getPoint().getX());
                        z = String.format("%.3f", planeView.getSelectedMachine()
                                .getPoint().getZ());
                    }
                    showAddPointDialog(1, x, y, z);
                } else {
                    toast(getString(R.string.no_select_work_station));
                }
                break;
            // Toggles static mode. Entering it resets the start time, sums, count and averages, so
            // each session averages only its own fixes. Leaving it keeps the last averages in the
            // fields until the next entry. The button icon shows the current mode.
            case R.id.workButton:
            case R.id.secondRightButton:
                if (isStaticMode) {
                    isStaticMode = false;
                    secondRightButton
                            .setBackgroundResource(R.drawable.move_measure);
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
                    secondRightButton
                            .setBackgroundResource(R.drawable.static_measure);
                }
                showWorkView();
                break;

            // Only starts a reload when no load is in flight, so repeated taps do not start
            // parallel loads that race on points.
            case R.id.loadingTextView:
                if (!isRequesting) {
                    new LoadingPointTask().execute();
                }
                break;

        }
    }

    /**
     * 添加放样点对话框
     *
     * @param type：0-添加桩号; 1-全站仪测量点
     */
    private void showAddPointDialog(final int type, final String x1,
                                    final String y1, final String z1) {
        // Type 0 takes the number and X/Y/Z typed in the dialog. Type 1 keeps the passed
        // coordinates and needs only a number. The dialog is dismissed only on valid input, so a
        // bad entry leaves it open for correction.
        AddPointDialog.Builder builder = new AddPointDialog.Builder(getActivity(), x1, y1, z1);
        if (type == 0) {
            builder.setTitle(getString(R.string.add_point));
        } else {
            builder.setTitle(getString(R.string.save_current_coordinates));
        }

        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String no = ((AddPointDialog) dialog).getInput_pile_no();

                if (type == 0) {
                    String x = ((AddPointDialog) dialog).getInput_x();
                    String y = ((AddPointDialog) dialog).getInput_y();
                    String z = ((AddPointDialog) dialog).getInput_z();

                    // Emptiness is checked before number format, so a blank field gets the
                    // content-empty toast rather than the format toast.
                    if (TextUtils.isEmpty(no) || TextUtils.isEmpty(x)
                            || TextUtils.isEmpty(y) || TextUtils.isEmpty(z)) {
                        toast(getString(R.string.content_null));
                    } else {
                        if (!StringUtils.isDouble(x) || !StringUtils.isDouble(y)
                                || !StringUtils.isDouble(z)) {
                            toast(getString(R.string.format_input_is_no_correct));
                        } else {
                            dialog.dismiss();
                            new SavePointTask().execute(no, x, y, z);
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(no)) {
                        toast(getString(R.string.content_null));
                    } else {
                        dialog.dismiss();
                        // The captured x1, y1 and z1 are sent as given; the type 1 caller builds
                        // them with "%.3f".
                        new SavePointTask().execute(no, x1, y1, z1);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * 仪器高对话框
     *
     * @param text：仪器高
     */
    private void showStaffHightDialog(String text) {
        // The digit filter allows digits, the dot and the minus sign, but the value is still
        // checked with isDouble, since input such as "1.2.3" gets past the filter.
        InputDialog.Builder builder = new InputDialog.Builder(getActivity());
        builder.setTitle(R.string.set_staff_hight);
        builder.setMessage(text);
        builder.setDigits("0123456789.-");
        builder.setUnit("m");
        builder.setHitMessage(R.string.set_staff_hight_hint);
        builder.setInputType(8192);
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
                    // The new height is stored in memory, saved with Config, sent to the server in
                    // the background, and the bar is refreshed. Positions already drawn keep the
                    // old height until the next fix or poll converts them again.
                    staffHight = Float.parseFloat(temp);
                    Config.setPoleHight(context, staffHight);
                    new StaffHightTask().execute();
                    showWorkView();
                }
            }
        });
        builder.show();
    }

    @Override
    public void onSelectPileMachine() {
        // Called by the plan view when a machine is selected, and also by hand after Bluetooth
        // stops and for request code 36. It seeds the heading history and refreshes the bar, and
        // if the parameters hold at least two points, it looks for the machine first among the
        // parameter machines and then in the poll cache, and restarts the socket feed with its
        // IMEI.
        if (planeView.isSelectedMachine()) {
            historyX = planeView.getSelectedMachine().getPoint().getY();
            historyY = planeView.getSelectedMachine().getPoint().getX();
            showWorkView();
            if (parameter == null || parameter.getPoints().size() < 2)
                return;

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

            // 若找到对应的机器，则启动socket
            if (machine != null) {
                // The running service is stopped at once; the new start is posted to the handler,
                // so it runs after this call returns and after the stop has been issued. useSocket
                // turns true only at that point.
                WorkStationService.stopService(context);
                final String imei = machine.getImei();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        useSocket = true;
                        WorkStationService.startService(context, imei);
                    }
                });

            }
        }
    }

    /**
     * 停止socket服务
     */
    private void stopSocketServer() {
        // Clearing the flag first lets the next timer tick go back to server polling.
        useSocket = false;
        WorkStationService.stopService(context);
    }

    /**
     * Refreshes the bar so the distance tip follows the newly selected pile.
     */
    @Override
    public void onSelectPilePosition() {
        showWorkView();

    }

    /**
     * Refreshes the bar so the distance tip follows the newly selected stake-out point.
     */
    @Override
    public void onSelectPoint() {
        showWorkView();
    }

    /**
     * 更新底部操作栏信息
     */
    @SuppressLint("NewApi")
    private void showWorkView() {
        // With a machine selected, the tip shows the distance to a selected pile, or else to a
        // selected point, or else a prompt to pick one. Static mode shows the averages to six
        // decimals plus count and seconds; for example, startTime 12 500 ms ago shows 12. Moving
        // mode shows the live point to three decimals with X and Y swapped.
        if (planeView.isSelectedMachine()) {
            workView.setVisibility(View.VISIBLE);

            if (planeView.isSelectedPile()) {
                double distance = planeView.getSelectedDsitance();
                String name = planeView.getSelectedPile().getName();

                workTextView.setText(String.format(
                        context.getString(R.string.distance_pile_tip), name,
                        distance));
            } else if (planeView.isSelectedPoint()) {
                double distance = planeView.getSelectedPointDsitance();
                String name = planeView.getSelectedPoint().getName();
                workTextView.setText(String.format(
                        context.getString(R.string.distance_point_tip), name,
                        distance));
            } else {
                workTextView
                        .setText(context.getString(R.string.select_pile_tip));
            }

            if (isStaticMode) {
                workTextView04.setVisibility(View.VISIBLE);
                workTextView05.setVisibility(View.VISIBLE);
                workTextView01.setText(String.format("X:%.6f", statisticX));
                workTextView02.setText(String.format("Y:%.6f", statisticY));
                workTextView03.setText(String.format("Z:%.6f", statisticZ));
                workTextView04.setText(String.format(
                        getString(R.string.statistic_count), statisticCount));
                workTextView05.setText(String.format(
                        getString(R.string.statistic_time),
                        (System.currentTimeMillis() - startTime) / 1000));
            } else {
                workTextView01.setText(String.format("X:%.3f", planeView
                        .getSelectedMachine().getPoint().getY()));
                workTextView02.setText(String.format("Y:%.3f", planeView
                        .getSelectedMachine().getPoint().getX()));
                workTextView03.setText(String.format("Z:%.3f", planeView
                        .getSelectedMachine().getPoint().getZ()));
                workTextView04.setVisibility(View.GONE);
                workTextView05.setVisibility(View.GONE);
            }

            secondRightButton.setVisibility(View.VISIBLE);
        } else {
            secondRightButton.setVisibility(View.GONE);
            workView.setVisibility(View.GONE);
        }
    }

    /**
     * 开桩
     */
    private void showInspectionResultDialog(String result) {
        // The negative button, labelled start piling, records the current time in pilingStartTime
        // and shows it in a toast; the positive button, labelled cancel, only closes the dialog.
        CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
        builder.setTitle(R.string.tip);
        builder.setMessage(result);
        builder.setNegativeButton(R.string.start_piling, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                showWorkView();
                pilingStartTime = System.currentTimeMillis();
                toast(context.getString(R.string.start_already_piling)
                        + TimeUtils.fromMilliseconds(pilingStartTime));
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
     * One shared progress dialog. A new call replaces the reference, so dismissProgressDialog
     * closes only the most recent one.
     */
    private ProgressDialog dialog;

    /**
     * Cancelling the dialog clears isRequesting. Both task callers shown pass cancelable false,
     * and the dialog ignores touches outside it.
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
     * Closes and drops the current dialog and reports whether there was one; with no dialog it
     * does nothing and returns false.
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
     * 加载桩机位置
     */
    private void loadPosition() {
        Log.d(TAG, "loadPosition...");
        new LoadingAllMachineTask().execute();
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
     * Compares the reported id with each drill id as a string and opens the address-data screen
     * for the matching entry; if ids repeat, each match opens a screen.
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

    /**
     * Sends a broadcast with the same action and what code 1003 that the receiver below handles,
     * so a string passed here is processed like an incoming socket record.
     */
    private void sendData(String data) {
        Log.d(TAG, "sendData() " + data);
        Intent intent = new Intent("com.garrivik.yantuyun.WorkStationService.notify");
        intent.putExtra("what", 1003);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    @Override
    public void onBackPressed() {
        // When the plan view's back() returns true, the fragment leaves static mode, stops both
        // live feeds and refreshes the bar, and stays on screen. Otherwise the fragment is popped
        // from the back stack.
        if (planeView.back()) {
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
     * One-item menu; index 0 deletes the long-pressed point on the server and then on the plan.
     */
    private void showMenuDialog(final String no) {
        ListDialog.Builder builder = new ListDialog.Builder(getActivity());
        builder.setTitle(R.string.options);
        builder.addItem(getString(R.string.delete_point));
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {// 删除该放样点
                    new DeletePointTask().execute(no);
                }
            }
        });
        builder.show();
    }

    @Override
    public void onLongClickPilePosition(String no) {

    }

    /**
     * Maps a pile-driver id to its machine id through the survey parameters. It returns null when
     * the parameters are not loaded or nothing matches, in which case no polled machine can be
     * drawn in a part project.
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
     * Live records carry only an IMEI, so when the converted coordinate has no id, the id and name
     * come from the poll cache. A station no poll has returned yet stays without an id and name.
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
     * Linear scan of the cached stations comparing their id with the given value. It returns the
     * first hit in HashMap iteration order, or null.
     */
    private PileDriver getMachine(String machineId) {
        for (Iterator<Map.Entry<String, PileDriver>> iter = cacheMachineList
                .entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, PileDriver> entry = iter.next();
            String key = entry.getKey();
            PileDriver val = entry.getValue();

            if (machineId.equals(val.getId())) {
                return val;
            }
        }
        return null;
    }

    /**
     * 保存放样点
     */
    private void showSavePointDialog(double x, double y, double z) {
        // Same validation and save path as the type 0 add dialog, but the fields are prefilled
        // with the given coordinates rounded to three decimals.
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
                if (TextUtils.isEmpty(no) || TextUtils.isEmpty(x)
                        || TextUtils.isEmpty(y) || TextUtils.isEmpty(z)) {
                    toast(getString(R.string.content_null));
                } else {
                    if (!StringUtils.isDouble(x) || !StringUtils.isDouble(y)
                            || !StringUtils.isDouble(z)) {
                        toast(getString(R.string.format_input_is_no_correct));
                    } else {
                        dialog.dismiss();
                        new SavePointTask().execute(no, x, y, z);
                    }
                }
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; cancelled pickers fall through without any change.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Reselects the current machine, restarting its live feed, then offers to save the
                // returned x, y and z; missing extras default to 0.
                case 36:
                    // 处理添加单个放样点
                    {
                        onSelectPileMachine();
                        double x = data.getDoubleExtra("x", 0);
                        double y = data.getDoubleExtra("y", 0);
                        double z = data.getDoubleExtra("z", 0);
                        showSavePointDialog(x, y, z);
                    }
                    break;

                case 37:
                    if (data != null) {
                        file_path = (String) data.getExtras().get("path");

                        // A path equal to "/sdcard" is ignored. The extension test is
                        // case-insensitive, so "POINTS.XLS" is parsed, while .xlsx files get a
                        // convert-format hint because the parser reads the older binary format.
                        if (!file_path.equals("/sdcard")) {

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
                    // 用返回的放样点列表刷新界面
                    List<PilePosition> newPoints = (List<PilePosition>) data
                            .getSerializableExtra("list");
                    // Replaces the drawn stake-out points with the list returned by the called
                    // screen.
                    refershView(newPoints);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Lets the background spreadsheet thread show a toast by moving the call onto the UI thread.
     */
    private void showUIToast(final String text) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                toast(text);
            }
        });
    }

    private void parseExcel(final String path) {
        // Reads the sheet on a plain thread so file I/O stays off the UI thread. Completion is
        // passed back through myHandler, which starts the upload on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Workbook workbook = null;
                try {
                    // add_list is cleared before parsing and again if the import fails.
                    add_list.clear();
                    File file = new File(path);
                    workbook = Workbook.getWorkbook(file);
                    // Only the first sheet is read, and row 0 is skipped as a header. Each later
                    // row becomes a list of cell strings, with empty cells as "", and is passed to
                    // addRowData.
                    Sheet sheet = workbook.getSheet(0);
                    int columnCount = sheet.getColumns();
                    int rowCount = sheet.getRows();
                    int row = 1;
                    for (row = 1; row < rowCount; row++) {
                        List<String> list = new ArrayList<String>();
                        for (int column = 0; column < columnCount; column++) {
                            Cell cell = sheet.getCell(column, row);
                            Log.d(TAG, "cell type = " + cell.getType());
                            Log.d(TAG, "cell content = " + cell.getContents());
                            if (cell.getType() == CellType.EMPTY) {
                                list.add("");
                            } else {
                                list.add(cell.getContents());
                            }
                        }
                        addRowData(list);
                    }
                    myHandler.sendEmptyMessage(SAVE_COORDINATE_SUCCESS);
                } catch (DataFormatException formatError) {
                    add_list.clear();
                    showUIToast(formatError.getMessage());
                } catch (Exception e) {
                    add_list.clear();
                    e.printStackTrace();
                    showUIToast(getString(R.string.excel_date_error));
                } finally {
                    // The workbook is closed on success and on failure alike.
                    if (workbook != null) {
                        workbook.close();
                    }
                }
            }
        }).start();

    }

    /**
     * A row needs at least five columns. Column 1 is the point id, columns 2 to 4 are X, Y and Z,
     * and column 0 is not read. Short rows and rows with an empty id are skipped silently. For
     * example, ["1","P7","100.5","200.25","3"] adds P7 at 100.5, 200.25, 3.0; a non-numeric
     * coordinate throws with the id at the front of the message.
     */
    public void addRowData(List<String> list) throws DataFormatException {
        if (list.size() >= 5) {
            Coordinate data = new Coordinate();
            data.setId(list.get(1));
            if (!TextUtils.isEmpty(data.getId())) {
                if (!StringUtils.isDouble((String) list.get(2))
                        || !StringUtils.isDouble(list.get(3))
                        || !StringUtils.isDouble(list.get(4))) {
                    throw new DataFormatException(list.get(1)
                            + getString(R.string.pile_position_format_error));
                } else {
                    data.setX(Double.parseDouble(list.get(2)));
                    data.setY(Double.parseDouble(list.get(3)));
                    data.setZ(Double.parseDouble(list.get(4)));
                    add_list.add(data);
                }
            }
        }
    }

    /**
     * Clears the points from the plan and from the points list, then adds the new ones with their
     * Z values. Each coordinate string must parse as a double.
     */
    public void refershView(List<PilePosition> list) {
        planeView.removeAllPoint();
        points.clear();
        points.addAll(list);

        // 添加新的桩号信息
        for (PilePosition temp : points) {
            planeView.addPoint(String.valueOf(temp.getPile_no()),
                    Double.parseDouble(temp.getX()), Double.parseDouble(temp
                            .getY()), Double.parseDouble(temp.getZ()));
        }
        planeView.refresh();
    }

    /**
     * Two modes. When add_list holds imported coordinates, they go up as one batch and the task
     * arguments are not read. Otherwise the arguments (number, x, y, z) build a single coordinate.
     * A server code of 2 counts as success.
     */
    private class SavePointTask extends AsyncTask<String, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.adding), false);

        }

        @Override
        protected Response doInBackground(String... param) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                try {

                    String result = null;

                    if (add_list.size() > 0) {
                        result = HttpPositionService.addStation(
                                Config.getUserId(context),
                                Config.getToken(context), project.getId(),
                                add_list);
                    } else {
                        List<Coordinate> data = new ArrayList<Coordinate>();
                        Coordinate coor = new Coordinate();
                        coor.setId(param[0]);
                        coor.setX(Double.parseDouble(param[1]));
                        coor.setY(Double.parseDouble(param[2]));
                        coor.setZ(Double.parseDouble(param[3]));
                        data.add(coor);
                        result = HttpPositionService.addStation(
                                Config.getUserId(context),
                                Config.getToken(context), project.getId(), data);
                    }

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            // For a single point, the input values are echoed into the response so
                            // onPostExecute can draw them without parsing the server reply.
                            if (add_list.size() == 0) {
                                response.put("no", param[0]);
                                response.put("x", param[1]);
                                response.put("y", param[2]);
                                response.put("z", param[3]);
                                response.setSuccess(true);
                            } else {

                                response.setSuccess(true);
                            }
                        } else {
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

            dismissProgressDialog();
            if (isAdded()) {
                if (result.isSuccess()) {
                    // Imported points are drawn one by one and the plan moves to the last one. A
                    // single point goes through addOrUpdatePile with status 0 and the plan moves
                    // to it.
                    if (add_list.size() > 0) {
                        for (int i = 0; i < add_list.size(); i++) {
                            Coordinate data = add_list.get(i);
                            planeView.addPoint(data.getId(), data.getX(),
                                    data.getY(), data.getZ());

                        }
                        Coordinate data = add_list.get(add_list.size() - 1);
                        planeView.moveTo(data.getX(), data.getY());
                    } else {

                        planeView.addOrUpdatePile((String) result.get("no"),
                                Double.parseDouble((String) result.get("x")),
                                Double.parseDouble((String) result.get("y")), 0);
                        planeView.moveTo(
                                Double.parseDouble((String) result.get("x")),
                                Double.parseDouble((String) result.get("y")));
                    }

                    toast(getString(R.string.add_success));

                } else {
                    toast(result.getDescriptor());
                }
            }
            // add_list is emptied whatever the result and whether or not the fragment is still
            // attached, so a failed import is not uploaded again by the next single save.
            add_list.clear();
        }
    }

    /**
     * Deletes the point whose number is the first argument. On success, the point is removed from
     * the plan by that number and the bar is refreshed, since the removed point may have been the
     * selected one.
     */
    private class DeletePointTask extends AsyncTask<String, Integer, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.deleting), false);

        }

        @Override
        protected Response doInBackground(String... param) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpPositionService.deleteStation(
                            Config.getUserId(context),
                            Config.getToken(context), project.getId(), param[0]);

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            response.put("no", param[0]);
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

    /**
     * Sends the current pole height to the user's server settings. The result is discarded in
     * onPostExecute, so the value saved with Config stays in use either way.
     */
    private class StaffHightTask extends AsyncTask<String, Integer, Response> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Response doInBackground(String... param) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpUserService
                            .savePoleHight(Config.getUserId(context),
                                    Config.getToken(context), staffHight);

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
        }
    }

    public interface RefreshView {
        void refreshView();
    }

    /**
     * Incremental sync. The server is asked for rows changed since the cached update time for this
     * project. Rows with status "-1" are deleted from the local database and the rest are saved,
     * then every row stored for the project is added to list. The new update time is stored only
     * on success.
     */
    private class LoadingTask extends AsyncTask<Void, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequesting = true;
            showLoading();

            handler.postDelayed(timeout, 60 * 1000);
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                String updateTime = CachePosition.getUpdateTime(context,
                        project.getId());
                // Computed before the request as the current time plus the value from
                // getErrorTime(), so changes made while the request runs still fall after the next
                // stored time. For example, with a value of 2000 the stamp is two seconds ahead of
                // the device clock.
                String queryTime = TimeUtils.fromMilliseconds(System
                        .currentTimeMillis()
                        + Controller.getController(context)
                        .getClientContext().getErrorTime());

                try {
                    String result = HttpPositionService.listByUpdateTime(
                            Config.getUserId(context),
                            Config.getToken(context), project.getId(),
                            updateTime);

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            List<PilePosition> tempList = new ArrayList<PilePosition>();
                            JSONObject resultObject = obj.getJSONObject("result");
                            JSONArray resArray = resultObject.getJSONArray("list");

                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject resObj = resArray.getJSONObject(i);
                                PilePosition data = new PilePosition();
                                data.setProjectId(project.getId());
                                data.setId(resObj.getInt("id"));
                                // 桩位编号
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
                                data.setType(JsonUtils.getJSONInt(resObj, "type",
                                        0));

                                if ("-1".equals(data.getStatus())) {
                                    positionDB.delete(data.getProjectId(),
                                            data.getPile_no());
                                } else {
                                    tempList.add(data);
                                }
                            }

                            positionDB.saveAll(tempList);
                            list.addAll(positionDB
                                    .getAll(project.getId()));
                            CachePosition.setUpdateTime(context,
                                    project.getId(), queryTime);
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
            // Same first-to-clear rule as LoadingPointTask: when the timeout already fired, the
            // result leaves the UI alone.
            if (isRequesting) {
                isRequesting = false;
                handler.removeCallbacks(timeout);
                if (isAdded()) {
                    if (result.isSuccess()) {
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

    /**
     * Replaces drillList with the server's geological drill records, then adds a drill marker for
     * each at its X/Y. A failure is only logged, so the plan just lacks drills.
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
                            Config.getToken(context), project.getId(), 0 + "",
                            1000 + "");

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

                    for (AddressData temp : drillList) {
                        planeView.addDrill(String.valueOf(temp.getId()), Double
                                .parseDouble(temp.getX()), Double
                                .parseDouble(temp.getY()));
                    }
                    planeView.refresh();
                } else {
                    Log.d(TAG, "LoadingDrillTask " + result.getDescriptor());
                }
            }
        }
    }

    /**
     * 在线加载放样点
     */
    private class LoadingPointTask extends AsyncTask<Void, Integer, Response> {
        @Override
        protected void onPreExecute() {
            // Claims isRequesting, shows the spinner and arms a 45 s timeout; onPostExecute and
            // the timeout race to clear the flag.
            super.onPreExecute();
            isRequesting = true;
            showLoading();
            handler.postDelayed(timeout, 45 * 1000);
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {

                try {
                    String result = HttpPositionService.listStation(
                            Config.getUserId(context),
                            Config.getToken(context), project.getId());

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {

                            // points is cleared only after the server reports success, so a failed
                            // request keeps the points from the previous load. Each new point gets
                            // just its number and X, Y and Z.
                            points.clear();
                            JSONObject resultObject = obj.getJSONObject("result");
                            JSONArray resArray = resultObject.getJSONArray("list");

                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject resObj = resArray.getJSONObject(i);
                                PilePosition data = new PilePosition();
                                // 桩位编号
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

            // If the timeout won, the response is ignored for display, although points may already
            // hold the new rows.
            if (isRequesting) {
                isRequesting = false;
                handler.removeCallbacks(timeout);

                if (isAdded()) {
                    if (result.isSuccess()) {
                        // An empty successful list shows the no-data state, whose button leads to
                        // the project screen; otherwise the points are drawn and the first machine
                        // poll starts.
                        if (points.size() == 0) {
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

    private class LoadingParameterTask extends
            AsyncTask<Void, Integer, Response> {

        /**
         * Fetches the project's known conditions, parses them into the survey parameters and runs
         * the derived calculations. parameter is assigned before the calculation runs, so code
         * reading it in between can see an unfinished object.
         */
        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpProjectService.getKnownConditions2(
                            context, Config.getUserId(context),
                            Config.getToken(context), project.getId());

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            JSONObject resObj = obj.getJSONObject("result");
                            // 读出参数
                            parameter = PilingParameter.parseJSON(resObj);
                            // 计算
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
                result.isSuccess();
            }
        }
    }

    /**
     * Polls the latest B/L/H of the project's work stations and converts each to plane X/Y/Z using
     * the current parameters and pole height, with zero tilt. machineList is replaced only when
     * the server reports success.
     */
    private class LoadingAllMachineTask extends
            AsyncTask<Void, Integer, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);

            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    String result = HttpMachineService
                            .getProjectWorkStationLatestBLH(context,
                                    Config.getUserId(context),
                                    Config.getToken(context), project.getId(),
                                    1, 0);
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
                                data.setUpdateTime(resObj
                                        .getString("updateTime"));
                                // Polled positions carry no heading, so the angle starts at 0;
                                // live records compute it from movement.
                                data.setAngle(0);
                                // A station whose conversion throws is logged and left out, so one
                                // bad station does not fail the whole poll.
                                try {
                                    Coordinate coordinate = PilingUtils
                                            .convertBlhToXyzForWorkStation(
                                                    parameter,
                                                    data.getImei(),
                                                    resObj.getDouble("b"),
                                                    resObj.getDouble("l"),
                                                    resObj.getDouble("h"),
                                                    staffHight, 0, 0, 0);

                                    data.setX(coordinate.x);
                                    data.setY(coordinate.y);
                                    data.setZ(coordinate.z);

                                    Log.d(TAG, coordinate.toString());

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
        protected void onPostExecute(final Response result) {
            super.onPostExecute(result);
            if (isAdded()) {
                if (result.isSuccess()) {
                    // Every polled station goes into the IMEI cache. In a part project, only the
                    // station whose id equals the machine id mapped from the project's part id is
                    // drawn; otherwise all stations are drawn. The first one drawn centres the
                    // plan once.
                    for (PileDriver temp : machineList) {
                        cacheMachineList.put(temp.getImei(), temp);
                        if (project.isPart()) {
                            String machineId = getMachineId(project.getPartId());
                            if (temp.getId().equals(machineId)) {
                                planeView.updateMachine(temp.getId(),
                                        temp.getName(), temp.getX(),
                                        temp.getY(), temp.getZ(),
                                        temp.getAngle(),
                                        TimeUtils.toMilliseconds(temp
                                                .getUpdateTime()));
                                if (fristLoading) {
                                    fristLoading = false;
                                    planeView.moveTo(temp.getX(), temp.getY());
                                }
                            }
                        } else {
                            planeView.updateMachine(temp.getId(),
                                    temp.getName(), temp.getX(), temp.getY(),
                                    temp.getZ(), temp.getAngle(),
                                    TimeUtils.toMilliseconds(temp
                                            .getUpdateTime()));
                            if (fristLoading) {
                                fristLoading = false;
                                planeView.moveTo(temp.getX(), temp.getY());
                            }
                        }

                    }

                    // 重新刷新
                    planeView.refresh();
                    showWorkView();
                } else {
                    Log.d(TAG, "LoadingAllMachineTask "
                            + result.getDescriptor());
                }
            }
        }
    }

    /**
     * Listens for work-station notifications and Bluetooth status changes. From API 33 the
     * receiver is registered as not exported; older versions use the two-argument overload.
     */
    private void regReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
        filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Called from onDestroy while the activity is still reachable, matching the registration made
     * in onCreate on the same activity.
     */
    private void unregReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdded()) {
                    // running in MainThread
                    String action = intent.getAction();
                    // A 1003 record is a comma-separated line. Field 6 must equal "4" or the
                    // record is only logged. Field 1 is the IMEI, fields 2 to 4 are B, L and H,
                    // and fields 9 to 11 are pitch, roll and heading when the line has at least 12
                    // fields; otherwise tilt stays 0. Any parse or lookup failure is logged and
                    // the record dropped.
                    if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
                        int what = intent.getIntExtra("what", -1);
                        switch (what) {
                            case 1003:
                                try {
                                    String data = intent.getStringExtra("data");
                                    String[] datas = data.split(",");// 获取到数据后解析
                                    if ("4".equals(datas[6])) {
                                        double pitch = 0;
                                        double roll = 0;
                                        double heading = 0;
                                        if (datas.length >= 12) {
                                            pitch = Double.parseDouble(datas[9]);
                                            roll = Double
                                                    .parseDouble(datas[10]);
                                            heading = Double
                                                    .parseDouble(datas[11]);
                                        }

                                        Coordinate result = PilingUtils
                                                .convertBlhToXyzForWorkStation(
                                                        parameter, datas[1],
                                                        Double.parseDouble(datas[2]),
                                                        Double.parseDouble(datas[3]),
                                                        Double.parseDouble(datas[4]),
                                                        staffHight, pitch,
                                                        roll, heading);

                                        // The heading keeps the selected machine's previous angle
                                        // unless the fix moved more than 0.01 from the history
                                        // point; then it becomes the direction from the history
                                        // point to the fix, and the history point moves to the
                                        // fix. A 0.005 shift therefore keeps the old heading.
                                        double angle = planeView
                                                .getSelectedMachine()
                                                .getPoint().getAngle();
                                        if (PilingUtils.distance(historyX,
                                                historyY, result.getX(),
                                                result.getY()) > 0.01) {
                                            angle = PilingUtils.directionAngle(
                                                    historyX, historyY,
                                                    result.getX(),
                                                    result.getY());
                                            historyX = result.getX();
                                            historyY = result.getY();
                                        }
                                        result = appendMachineInfo(datas[1], result);
                                        planeView.updateMachine(
                                                result.getId(),
                                                result.getName(),
                                                result.getX(), result.getY(),
                                                result.getZ(), angle,
                                                System.currentTimeMillis());
                                        planeView.refresh();

                                        // Running mean. For example, after three fixes whose X
                                        // values sum to 300.3, statisticX is 100.1. Each fix
                                        // redraws the machine and refreshes the bar.
                                        if (isStaticMode) {
                                            statisticCount++;
                                            xTotal += result.getX();
                                            yTotal += result.getY();
                                            zTotal += result.getZ();

                                            statisticX = xTotal / statisticCount;
                                            statisticY = yTotal / statisticCount;
                                            statisticZ = zTotal / statisticCount;
                                        }

                                        showWorkView();

                                        Log.e(TAG, result.toString());

                                    } else {
                                        Log.d(TAG,
                                                "invalid location status "
                                                        + datas[6]);
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "handle socket data "
                                            + e.getMessage());
                                    e.printStackTrace();
                                }
                                break;

                            // A socket failure clears useSocket, so the timer goes back to polling
                            // the server on its next tenth tick.
                            case 1004:
                                Log.d(TAG, "socket failure！");
                                useSocket = false;
                                break;
                        }
                    } else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE
                            .equals(action)) {
                        // The status is read from the client context rather than the intent. Only
                        // UNCONNECT changes state: it clears the Bluetooth flag and reselects the
                        // machine, which restarts the socket feed when the parameters allow.
                        AppContext.Status status = controller
                                .getClientContext()
                                .getConnectStatus();
                        if (status == AppContext.Status.CONNECTED) {
                            toast(R.string.bluetooth_connected);
                        } else if (status == AppContext.Status.SEARCHING) {
                            toast(R.string.bluetooth_searching);
                        } else if (status == AppContext.Status.CONNECTING) {
                            toast(R.string.bluetooth_connecting);
                        } else if (status == AppContext.Status.UNCONNECT) {
                            useBluetooth = false;
                            toast(R.string.bluetooth_mode_close);
                            onSelectPileMachine();
                        }
                    }
                }
            }
        };
    }

    /**
     * Two actions. Position 0 opens the pole-height dialog. Position 1 stops Bluetooth when it is
     * active and reselects the machine to restore the socket feed, or, with a machine selected,
     * stops the socket feed and connects Bluetooth to that machine's IMEI so that one feed runs at
     * a time.
     */
    private void showMoreMenu() {
        final QuickAction quickAction = new QuickAction(getActivity(), 1);
        quickAction.addActionItem(new ActionItem(1, getString(R.string.set_staff_hight), null));
        ActionItem item = null;
        if (isBluetoothMode()) {
            item = new ActionItem(2, getString(R.string.stop_bluetooth_mode));
        } else {
            item = new ActionItem(2, getString(R.string.start_bluetooth_mode));
        }
        quickAction.addActionItem(item);

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos,
                                    int actionId) {
                if (pos == 0) {
                    showStaffHightDialog(String.valueOf(staffHight));
                } else if (pos == 1) {
                    if (isBluetoothMode()) {
                        stopBluetoothMode();
                        onSelectPileMachine();
                    } else {
                        if (planeView.isSelectedMachine()) {
                            stopSocketServer();
                            startBluetoothMode(getImeiByMachineId(planeView.getSelectedMachine()
                                    .getMachineId()));
                        } else {
                            toast(R.string.no_select_work_station);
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

    /**
     * Searching, connecting and connected all count as Bluetooth mode; any other status, UNCONNECT
     * included, does not.
     */
    private boolean isBluetoothMode() {
        AppContext.Status status = controller.getClientContext()
                .getConnectStatus();
        return (status == AppContext.Status.SEARCHING
                || status == AppContext.Status.CONNECTING || status == AppContext.Status.CONNECTED);
    }

    /**
     * Acts only when the host activity implements OnBluetoothListener; otherwise useBluetooth is
     * left as it was.
     */
    private void stopBluetoothMode() {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onStopConnect();
            useBluetooth = false;
        }
    }

    /**
     * The IMEI may be null when neither the parameters nor the poll cache know the machine; it is
     * passed to the listener as is.
     */
    private void startBluetoothMode(String imei) {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onConnect(imei);
            useBluetooth = true;
        }
    }

    /**
     * Same two-step lookup as onSelectPileMachine: the parameter machines by machine id, then the
     * poll cache by id, returning the IMEI or null.
     */
    private String getImeiByMachineId(String machineId) {
        PileDriver machine = null;
        if (parameter != null) {
            for (PileDriver temp : parameter.getMachines()) {
                if (temp.getMachineId().equals(machineId)) {
                    machine = temp;
                    break;
                }
            }
        }

        if (machine == null) {
            machine = getMachine(machineId);
        }

        return machine != null ? machine.getImei() : null;
    }

    /**
     * Handles the spreadsheet thread's signals on the handler's own thread. Each message dismisses
     * any progress dialog, then SAVE_COORDINATE_SUCCESS starts SavePointTask with no arguments,
     * which sends the filled add_list as a batch.
     */
    private final Handler myHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            removeCallbacks(timeout);
            dismissProgressDialog();
            switch (msg.what) {
                case SAVE_COORDINATE_SUCCESS:
                    // 保存导入的放样点到服务器
                    new SavePointTask().execute();
                    break;
                case FORMAT_ERROR:
                    toast(getString(R.string.excel_date_error));
                    break;
                default:
                    break;
            }
        }

    };

    /**
     * Local store of pile positions, created in onCreate and read and written by LoadingTask.
     */
    private PositionDB positionDB;
    /**
     * Time the start-piling button was pressed; it is shown formatted in a toast.
     */
    private long pilingStartTime;

}
