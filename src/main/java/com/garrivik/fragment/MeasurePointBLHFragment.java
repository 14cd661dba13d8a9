/*
 * Collects repeated position fixes for one control point and shows the running average of
 * latitude, longitude and height, with the staff height subtracted from the height. onCreate reads
 * the equipment and staff height from the arguments, starts a one-second timer, starts
 * WorkStationService for the equipment IMEI and registers a broadcast receiver, and onDestroy
 * undoes all of these. The receiver adds each accepted fix to running totals, while the timer
 * refreshes the labels and a countdown on the UI thread. A menu switches between the service and a
 * Bluetooth connection owned by the hosting activity, and finishing passes the averages to that
 * activity.
 */
package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Equipment;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.service.AppContext.Status;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 测量图根点坐标（BLH）
 */
public class MeasurePointBLHFragment extends BaseFragment implements View.OnClickListener {

    public final static String TAG = MeasurePointBLHFragment.class.getSimpleName();

    private Equipment equipment;// 图根点设备信息
    /**
     * Subtracted from averageH both in the height label and in the result passed to
     * OnMeasurePointBLHListener.
     */
    private float staffHight;// 标杆高度

    private Controller controller;// 程序控制器
    /**
     * Every elapsed-time rule counts from this moment: leave after 30 s with no fix, allow
     * finishing after 120 s, count down to 600 s.
     */
    private long startTime;// 开始计时

    // 控件
    private Button leftButton;
    private TextView title;
    private Button rightButton;
    private Button finishButton;
    private TextView textView01;
    private TextView textView02;
    private TextView textView03;
    private TextView textView04;
    private TextView textView05;

    // 平均纬度，经度，高度
    private double averageB = 0;
    private double averageL = 0;
    private double averageH = 0;

    // 总纬度，总经度，总高度
    private double bTotal = 0;
    private double lTotal = 0;
    private double hTotal = 0;

    /**
     * Number of accepted fixes; if it is still zero after 30 s, showData leaves the screen.
     */
    private int count = 0;// 总数
    /**
     * Changed only from the more-menu, and decides whether a lost Bluetooth connection is retried.
     */
    private boolean useBluetooth = false;// 是否使用蓝牙模式

    // 定时器
    Timer timer = new Timer();
    /**
     * Runs on the Timer's own background thread, so showData must post its work to the UI thread;
     * the isAdded check skips ticks once the fragment is detached.
     */
    TimerTask task = new TimerTask() {

        @Override
        public void run() {
            if (isAdded()) {
                showData();
            }
        }
    };

    /**
     * 获取测量图根点坐标实例
     *
     * @param equipment  设备信息
     * @param staffHight 标杆高度
     */
    public static MeasurePointBLHFragment newInstance(Equipment equipment, float staffHight) {
        // The bundle keys must match the ones onCreate reads, and onCreate fails if the fragment
        // is built without these arguments.
        MeasurePointBLHFragment pointBLHDialog = new MeasurePointBLHFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("equipment", equipment);
        bundle.putFloat("staffHight", staffHight);
        pointBLHDialog.setArguments(bundle);
        return pointBLHDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        equipment = (Equipment) getArguments().getSerializable("equipment");
        staffHight = getArguments().getFloat("staffHight");
        controller = Controller.getController(context);
        startTime = System.currentTimeMillis();// 获取开始时间
        // The first tick comes after 1 s and then every second, with fixed-rate scheduling
        // catching up on delayed ticks.
        timer.scheduleAtFixedRate(task, 1000, 1000);
        // Service mode is the default; Bluetooth is only used after the user picks it from the
        // menu.
        WorkStationService.startService(context, equipment.getImei());
        // The receiver is registered on the activity, so onDestroy must unregister it while
        // getActivity is still available.
        regReceiver();
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled first so no further showData runs while the service and receiver
        // are being torn down.
        timer.cancel();
        WorkStationService.stopService(context);
        unregReceiver();
        // Asks the activity to stop the Bluetooth connection even when useBluetooth is false.
        stopBluetoothMode();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_point_blh, container, false);
        initViews(view);
        setListener();
        view.setOnTouchListener(this);
        return view;
    }

    private void initViews(View root) {
        leftButton = (Button) root.findViewById(R.id.leftButton);
        title = (TextView) root.findViewById(R.id.title);
        title.setText(R.string.measure_point_coordinate);
        rightButton = (Button) root.findViewById(R.id.rightButton);
        // The right button opens the Bluetooth mode menu through onClick.
        rightButton.setVisibility(View.VISIBLE);
        finishButton = (Button) root.findViewById(R.id.finishButton);
        textView01 = (TextView) root.findViewById(R.id.textView01);
        textView02 = (TextView) root.findViewById(R.id.textView02);
        textView03 = (TextView) root.findViewById(R.id.textView03);
        textView04 = (TextView) root.findViewById(R.id.textView04);
        textView05 = (TextView) root.findViewById(R.id.textView05);
    }

    private void setListener() {
        leftButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen is kept on only while the fragment is started, because a measurement runs for
        // minutes without input.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void showData() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the fragment can detach between the timer
                // tick and this runnable.
                if (!isAdded()) {
                    return;
                }
                long costTime = System.currentTimeMillis() - startTime;// 从开始时间到现在的总消耗时间
                // For example, at 31 s with count still 0 the user is told and the fragment is
                // popped, and from then on isAdded stops further ticks.
                if (costTime > 30 * 1000 && count == 0) {
                    toast(R.string.not_start_offline_30s);
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    // Same 120 s threshold that onClick uses, so the changed background shows when
                    // finishing is accepted.
                    if (costTime > 120 * 1000) {
                        finishButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
                    }
                    // Example: costTime 125000 gives (600000 - 125000) / 1000 = 475 seconds left;
                    // after 600 s the plain label is shown.
                    if (costTime < 600 * 1000) {
                        finishButton.setText(String.format(getString(R.string.end_measure_format),
                                (600 * 1000 - costTime) / 1000));
                    } else {
                        finishButton.setText(R.string.end_measure);
                    }
                    textView01.setText(String.valueOf(averageB));
                    textView02.setText(String.valueOf(averageL));
                    // The antenna height minus the staff height, giving the height of the point
                    // itself.
                    textView03.setText(String.valueOf(averageH - staffHight));
                    textView04.setText(String.valueOf(count));
                    textView05.setText(getTimeLabel(costTime));
                }
            }
        });
    }

    // 格式化已耗时间（分:秒）
    private String getTimeLabel(long time) {
        // Example: 125000 ms gives min "2" and sec "5", padded to "02:05"; minutes above 99 show
        // three digits.
        String min = String.valueOf(time / 1000 / 60);
        String sec = String.valueOf(time / 1000 % 60);

        if (min.length() == 1) {
            min = "0" + min;
        }

        if (sec.length() == 1) {
            sec = "0" + sec;
        }
        return min + ":" + sec;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightButton:
                showMoreMenu();
                break;
            case R.id.leftButton:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.finishButton:
                // Clicks before 120 s are ignored with no message.
                if (System.currentTimeMillis() - startTime > 120 * 1000) {
                    toast(R.string.measure_finish);
                    getActivity().getSupportFragmentManager().popBackStack();
                    // The activity is notified after the pop, with the averages as they stand at
                    // the moment of the click.
                    if (getActivity() instanceof OnMeasurePointBLHListener) {
                        ((OnMeasurePointBLHListener) getActivity()).onMeasureBLHEnd(averageB, averageL, averageH
                                - staffHight);
                    }
                }
                break;
            default:
                break;
        }
    }

    // 注册广播接收器
    private void regReceiver() {
        IntentFilter intentfilter = new IntentFilter();
        // Must equal the action WorkStationService broadcasts, or no fixes or failures are
        // received.
        intentfilter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
        intentfilter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
        intentfilter.addAction(Controller.ACTION_BLUETOOTH_RESPONSE);
        // Android 13 and later require an export flag; RECEIVER_NOT_EXPORTED limits delivery to
        // this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, intentfilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, intentfilter);
        }
    }

    // 取消注册广播接收器
    private void unregReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    // 广播接收器
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the fragment is detached are ignored.
            if (isAdded()) {
                String action = intent.getAction();
                if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
                    int what = intent.getIntExtra("what", -1);
                    switch (what) {
                        case 1003:// 定位数据
                            try {
                                // The data is comma-separated; field 6 must be "4" or the fix is
                                // skipped, and fields 2, 3 and 4 are read as B, L and H.
                                String[] datas = intent.getStringExtra("data").split(",");
                                if (!"4".equals(datas[6])) {
                                    Log.d(TAG, "invalid location status " + datas[6]);
                                    break;
                                }
                                double tmepB = Double.parseDouble(datas[2]);
                                double tmepL = Double.parseDouble(datas[3]);
                                double tmepH = Double.parseDouble(datas[4]);
                                // Parsing happens before this point, so malformed data, a null
                                // extra or too few fields is caught and logged without touching
                                // the totals.
                                count++;
                                bTotal += tmepB;
                                lTotal += tmepL;
                                hTotal += tmepH;
                                // Example: two fixes with B 30.1 and 30.3 give bTotal 60.4, count
                                // 2 and averageB 30.2.
                                averageB = bTotal / count;
                                averageL = lTotal / count;
                                averageH = hTotal / count;
                            } catch (Exception e) {
                                Log.e(TAG, "handle socket data " + e.getMessage());
                                e.printStackTrace();
                            }
                            break;
                        case 1004:// 连接失败
                            Log.d(TAG, "socket failure\uff01");
                            toast(R.string.measure_failure_socket);
                            // The service is started again for the same IMEI so that fixes keep
                            // arriving after a socket failure.
                            WorkStationService.startService(context, equipment.getImei());
                            break;
                        default:
                            break;
                    }
                } else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
                    // The new status is read from the controller, not from the intent.
                    Status status = controller.getClientContext().getConnectStatus();
                    if (status == Status.CONNECTED) {
                        toast(R.string.bluetooth_connected);
                    } else if (status == Status.SEARCHING) {
                    } else if (status == Status.CONNECTING) {
                    } else if (status == Status.UNCONNECT) {
                        if (useBluetooth) {
                            // The reconnect message is not shown when the previous status was
                            // SEARCHING, meaning a search ended without connecting rather than a
                            // connection dropping.
                            if (lastStatus != Status.SEARCHING) {
                                toast(R.string.bluetooth_reconnect);
                            }
                            startBluetoothMode(equipment.getImei());
                        } else {
                            toast(R.string.bluetooth_mode_close);
                        }
                    }
                    // Remembered so the next UNCONNECT can tell a failed search from a lost
                    // connection.
                    lastStatus = status;
                }
            }
        }
    };

    /**
     * Starts as UNCONNECT, so the first drop counts as a lost connection.
     */
    private Status lastStatus = Status.UNCONNECT;

    // 是否已连接成功
    private boolean isConnected() {
        Status status = controller.getClientContext().getConnectStatus();
        return status == Status.CONNECTED;
    }

    // 是否使用蓝牙模式
    private boolean isBluetoothMode() {
        // True while searching, connecting or connected, and used to avoid starting a second
        // connection.
        Status status = controller.getClientContext().getConnectStatus();
        return status == Status.SEARCHING || status == Status.CONNECTING || status == Status.CONNECTED;
    }

    // 停止蓝牙模式
    private void stopBluetoothMode() {
        // Does nothing if the hosting activity does not implement OnBluetoothListener.
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onStopConnect();
        }
    }

    // 开启蓝牙模式
    private void startBluetoothMode(String imei) {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener listener = (OnBluetoothListener) getActivity();
            listener.onConnect(imei);
        }
    }

    // 显示更多操作菜单
    private void showMoreMenu() {
        // A single action with id 1 whose label shows the mode that picking it would switch to.
        QuickAction quickAction = new QuickAction(getActivity(), 1);
        ActionItem item1;
        if (useBluetooth) {
            item1 = new ActionItem(1, getString(R.string.stop_bluetooth_mode));
        } else {
            item1 = new ActionItem(1, getString(R.string.start_bluetooth_mode));
        }
        quickAction.addActionItem(item1);
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (actionId == 1) {
                    // Switching off stops Bluetooth and restarts the service; switching on stops
                    // the service first so that only one source delivers fixes.
                    if (useBluetooth) {
                        useBluetooth = false;
                        stopBluetoothMode();
                        WorkStationService.startService(context, equipment.getImei());
                    } else {
                        useBluetooth = true;
                        WorkStationService.stopService(context);
                        if (!isBluetoothMode()) {
                            startBluetoothMode(equipment.getImei());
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
     * 测量标杆坐标监听者
     */
    public interface OnMeasurePointBLHListener {

        /**
         * averageH arrives with the staff height already subtracted.
         */
        public void onMeasureBLHEnd(double averageB, double averageL, double averageH);
    }
}
