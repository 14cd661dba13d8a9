/*
 * Collects position fixes from broadcasts, keeps running averages of local X/Y/Z and, when
 * enabled, of azimuth, pitch, roll and heading, and hands the averages to the host activity when
 * the user finishes. onCreate starts a one-second Timer, the work-station service and a receiver.
 * Each accepted comma-separated sample is converted through PilingUtils and folded into the
 * running totals. The timer only redraws the latest averages and elapsed time on the UI thread. A
 * menu switches the sample source between the service and a Bluetooth link run by the host
 * activity, and onDestroy undoes the onCreate setup.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Coordinate;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PilingParameter;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.service.AppContext;
import com.garrivik.service.Controller;
import com.garrivik.service.WorkStationService;
import com.garrivik.utils.PilingUtils;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.Timer;
import java.util.TimerTask;

public class MeasurePointXYZFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String TAG = MeasurePointXYZFragment.class
            .getSimpleName();
    private Button leftButton;
    private TextView title;
    private Button finishButton;
    private Button rightButton;

    private TextView textView01;
    private TextView textView02;
    private TextView textView03;
    private TextView textView04;
    private TextView textView05;
    private TextView textView06;
    private TextView textView07;
    private TextView textView08;
    private TextView textView09;
    private LinearLayout layout06;
    private LinearLayout layout07;

    /**
     * x, y and z hold the mean of all accepted samples, recomputed from the matching total each
     * time count grows.
     */
    private double x = 0.0;
    private double y = 0.0;
    private double z = 0.0;
    private double angle = 0.0;
    private double pitch = 0; // 倾斜角
    private double roll = 0; // 横滚角
    private double heading = 0; // 航向角

    /**
     * Running sums behind the means; the angle and heading sums are rescaled after each sample so
     * they stay consistent with the normalized mean.
     */
    private double xTotal = 0.0;
    private double yTotal = 0.0;
    private double zTotal = 0.0;
    private double angleTotal = 0.0;
    private double pitchTotal = 0; // 倾斜角
    private double rollTotal = 0; // 横滚角
    private double headingTotal = 0; // 航向角

    /**
     * Number of accepted samples, the divisor for every mean; it stays 0 until the first sample
     * passes the status checks.
     */
    private int count = 0;

    /**
     * Enables the angle status check, the angle averaging and the angle rows of the screen.
     */
    private boolean validAngle = false;

    private Equipment equipment;
    private PilingParameter parameter;
    private Controller controller;

    /**
     * Wall-clock time of onCreate; the 30 s, 2 min and 10 min thresholds in showData and onClick
     * are measured from it.
     */
    private long startTime;
    private LinearLayout layout08;
    private LinearLayout layout09;
    private float staffHight = 0.0f;

    /**
     * The bundle keys written here must match the ones onCreate reads back.
     */
    public static MeasurePointXYZFragment newInstance(Equipment equ,
            PilingParameter parameter, boolean validAngle, float staffHight) {
        MeasurePointXYZFragment f = new MeasurePointXYZFragment();
        Bundle args = new Bundle();
        args.putSerializable("equipment", equ);
        args.putSerializable("parameter", parameter);
        args.putBoolean("validAngle", validAngle);
        args.putFloat("staffHight", staffHight);
        f.setArguments(args);

        return f;
    }

    /**
     * Implemented by the host activity to receive the averaged result when measuring is finished.
     */
    public interface OnMeasurePointListener {
        public void onMeasureEnd(double x, double y, double z, double angle,
                double pitch, double roll, double heading);
    }

    public interface OnMeasurePointBLHListener {
        public void onMeasureBLHEnd(double lat, double lon, double hgt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        equipment = (Equipment) getArguments().getSerializable("equipment");
        parameter = (PilingParameter) getArguments().getSerializable(
                "parameter");
        validAngle = getArguments().getBoolean("validAngle");
        staffHight = getArguments().getFloat("staffHight");
        // Timer, service and receiver all start here, before any view exists, and are stopped
        // together in onDestroy.
        controller = Controller.getController(context);
        startTime = System.currentTimeMillis();
        // First tick comes one second after creation, then once per second; a Timer can be
        // scheduled only until it is cancelled, so this runs once per instance.
        timer.scheduleAtFixedRate(task, 1000, 1000);

        WorkStationService.startService(context, equipment.getImei());
        regReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measure_point_xyz,
                container, false);
        initViews(view);
        setListener();
        view.setOnTouchListener(this);
        // Only warns when the parameter has no known points; the screen still opens and collects
        // samples.
        if (parameter == null || parameter.getPoints().size() == 0) {
            toast(R.string.project_not_have_know_point);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer first so no further showData posts are queued while the receiver and
        // links are torn down.
        timer.cancel();
        unregReceiver();
        WorkStationService.stopService(context);
        stopBluetoothMode();
        super.onDestroy();
    }

    private void initViews(View view) {
        leftButton = (Button) view.findViewById(R.id.leftButton);
        title = (TextView) view.findViewById(R.id.title);
        title.setText(R.string.measure_point_coordinate);
        finishButton = (Button) view.findViewById(R.id.finishButton);
        rightButton = (Button) view.findViewById(R.id.rightButton);
        rightButton.setVisibility(View.VISIBLE);

        textView01 = (TextView) view.findViewById(R.id.textView01);
        textView02 = (TextView) view.findViewById(R.id.textView02);
        textView03 = (TextView) view.findViewById(R.id.textView03);
        textView04 = (TextView) view.findViewById(R.id.textView04);
        textView05 = (TextView) view.findViewById(R.id.textView05);
        textView06 = (TextView) view.findViewById(R.id.textView06);
        textView07 = (TextView) view.findViewById(R.id.textView07);

        textView08 = (TextView) view.findViewById(R.id.textView08);
        textView09 = (TextView) view.findViewById(R.id.textView09);
        layout06 = (LinearLayout) view.findViewById(R.id.layout06);
        layout07 = (LinearLayout) view.findViewById(R.id.layout07);

        layout08 = (LinearLayout) view.findViewById(R.id.layout08);
        layout09 = (LinearLayout) view.findViewById(R.id.layout09);

        // The same flag controls both which rows are shown and whether showData fills textView06
        // to textView09.
        if (validAngle) {
            layout06.setVisibility(View.VISIBLE);
            layout07.setVisibility(View.VISIBLE);

            layout08.setVisibility(View.VISIBLE);
            layout09.setVisibility(View.VISIBLE);
        } else {
            layout06.setVisibility(View.GONE);
            layout07.setVisibility(View.GONE);

            layout08.setVisibility(View.GONE);
            layout09.setVisibility(View.GONE);
        }

    }

    private void setListener() {
        leftButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Keeps the display on only while the fragment is started, cleared again in onStop.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    Timer timer = new Timer();

    /**
     * Runs on the Timer's own background thread, which is why showData hops to the UI thread
     * before touching views.
     */
    TimerTask task = new TimerTask() {
        public void run() {
            if (isAdded()) {
                showData();
            }
        }
    };

    /**
     * Redraws the current averages; it never changes them, since only the receiver updates x, y, z
     * and the angles.
     */
    private void showData() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked again because the fragment can be removed between posting this runnable
                // and its execution.
                if (!isAdded()) {
                    return;
                }
                long cost = System.currentTimeMillis() - startTime;
                // If no sample has been accepted in 30 seconds the screen closes itself; once
                // count is nonzero this exit no longer applies.
                if (cost > 1000 * 30 && count == 0) {
                    toast(R.string.not_start_offline_30s);
                    getActivity().getSupportFragmentManager().popBackStack();
                    return;
                }

                // After 2 minutes the finish button changes its background, matching the 120 s
                // gate in onClick.
                if (cost > 1000 * 120) {
                    finishButton.setBackgroundResource(R.drawable.btn_add_equ_selector);
                }
                // Counts down toward 10 minutes in whole seconds, for example cost 125000 gives
                // (600000 - 125000) / 1000 = 475.
                if (cost < 1000 * 60 * 10) {
                    finishButton.setText(String.format(
                            getString(R.string.end_measure_format), (1000 * 60 * 10 - cost) / 1000));
                } else {
                    finishButton.setText(R.string.end_measure);
                }
                textView01.setText(String.valueOf(x));
                textView02.setText(String.valueOf(y));
                textView03.setText(String.valueOf(z));
                textView04.setText(String.valueOf(count));
                textView05.setText(getTimeLabel(cost));
                if (validAngle) {
                    textView06.setText(String.valueOf(angle));
                    textView07.setText(String.valueOf(pitch));
                    textView08.setText(String.valueOf(roll));
                    textView09.setText(String.valueOf(heading));
                }
            }
        });
    }

    /**
     * Formats elapsed milliseconds as mm:ss with each part padded to two digits, for example
     * 125000 gives 2 and 5, so "02:05"; past 99 minutes the minute part grows to three digits.
     */
    private String getTimeLabel(long cost) {
        String minute = String.valueOf(cost / 1000 / 60);
        String seconds = String.valueOf(cost / 1000 % 60);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        if (seconds.length() == 1) {
            seconds = "0" + seconds;
        }
        return minute + ":" + seconds;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rightButton:
                showMoreMenu();
                break;
            case R.id.leftButton:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            // Presses in the first 2 minutes are ignored without feedback; afterwards the screen
            // pops and the host receives the current averages.
            case R.id.finishButton:
                if (System.currentTimeMillis() - startTime > 1000 * 120) {
                    toast(R.string.measure_finish);
                    getActivity().getSupportFragmentManager().popBackStack();

                    if (getActivity() instanceof OnMeasurePointListener) {
                        ((OnMeasurePointListener) getActivity()).onMeasureEnd(
                                x,
                                y,
                                z,
                                angle,
                                pitch,
                                roll,
                                heading);
                    }
                }
                break;
            default:
                break;
        }
    }

    private final static int ACTION_START_MEASURE = 1;

    /**
     * Builds a one-item menu whose label and action both depend on useBluetooth, so one item
     * toggles between the two sources.
     */
    private void showMoreMenu() {
        QuickAction quickAction = new QuickAction(getActivity(), 1);

        ActionItem item1;
        if (useBluetooth) {
            item1 = new ActionItem(ACTION_START_MEASURE,
                    getString(R.string.stop_bluetooth_mode));
        } else {
            item1 = new ActionItem(ACTION_START_MEASURE,
                    getString(R.string.start_bluetooth_mode));
        }

        quickAction.addActionItem(item1);
        quickAction
                .setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
                    @Override
                    public void onItemClick(QuickAction source, int pos,
                            int actionId) {
                        if (actionId == ACTION_START_MEASURE) {
                            // Leaving Bluetooth mode stops the link and restarts the work-station
                            // service for the same equipment IMEI.
                            if (useBluetooth) {

                                useBluetooth = false;
                                stopBluetoothMode();
                                WorkStationService.startService(context,
                                        equipment.getImei());
                            } else {
                                // Entering Bluetooth mode stops the service and asks for a
                                // connection only when the client is not already searching,
                                // connecting or connected.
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
     * Posts the same action and what code the receiver handles, so the string would be parsed by
     * this fragment as a sample.
     */
    private void sendData(String data) {
        Log.d(TAG, "sendData() " + data);
        Intent intent = new Intent(
                "com.garrivik.yantuyun.WorkStationService.notify");
        intent.putExtra("what", 1003);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    private void regReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrivik.yantuyun.WorkStationService.notify");
        filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
        filter.addAction(Controller.ACTION_BLUETOOTH_RESPONSE);
        // From API 33 a runtime receiver must declare whether it is exported; NOT_EXPORTED keeps
        // it to broadcasts sent within the app.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(receiver, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    /**
     * Must pair with regReceiver on the same activity; it runs from onDestroy.
     */
    private void unregReceiver() {
        getActivity().unregisterReceiver(receiver);
    }

    /**
     * True only when fully connected, unlike isBluetoothMode, which also counts searching and
     * connecting.
     */
    private boolean isConnected() {
        AppContext.Status status = controller
                .getClientContext().getConnectStatus();
        return status == AppContext.Status.CONNECTED;
    }

    private boolean isBluetoothMode() {
        AppContext.Status status = controller
                .getClientContext().getConnectStatus();
        return status == AppContext.Status.SEARCHING
                || status == AppContext.Status.CONNECTING
                || status == AppContext.Status.CONNECTED;
    }

    /**
     * Both helpers delegate to the host activity and do nothing when it does not implement
     * OnBluetoothListener.
     */
    private void stopBluetoothMode() {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener server = (OnBluetoothListener) getActivity();
            server.onStopConnect();
        }
    }

    private void startBluetoothMode(String imei) {
        if (getActivity() instanceof OnBluetoothListener) {
            OnBluetoothListener server = (OnBluetoothListener) getActivity();
            server.onConnect(imei);
        }
    }

    /**
     * Which source the user chose, flipped only from the menu and read when Bluetooth status
     * changes.
     */
    private boolean useBluetooth = false;

    /**
     * onReceive runs on the main thread, the same thread as showData's runnable, so the averages
     * are read and written on one thread.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {

            if (!isAdded()) {
                return;
            }

            String action = intent.getAction();
            if ("com.garrivik.yantuyun.WorkStationService.notify".equals(action)) {
                int what = intent.getIntExtra("what", -1);
                switch (what) {
                    case 1003:
                        try {
                            String data = intent.getStringExtra("data");
                            // Field 6 and, with validAngle, field 7 are status codes; 1 to 4 carry
                            // the position, 5 the azimuth, 9 to 11 pitch, roll and heading.
                            String[] datas = data.split(",");
                            // 必须得固定解，否则直接丢弃
                            if (!"4".equals(datas[6])) {
                                Log.d(TAG, "invalid location status "
                                        + datas[6]);
                                return;
                            }

                            if (validAngle && !"3".equals(datas[7])
                                    && !"5".equals(datas[7])) {
                                Log.d(TAG, "invalid angle status "
                                        + datas[7]);
                                // Status "2" increments a counter and the tip shows exactly when
                                // it reaches 10; other rejected statuses reset it, while accepted
                                // samples leave it as it is.
                                if ("2".equals(datas[7])) {
                                    angleStatus2Count++;
                                    if (angleStatus2Count == 10) {
                                        toast(R.string.angle_status2_tip2);
                                    }
                                } else {
                                    angleStatus2Count = 0;
                                }
                                return;
                            }

                            double tempPitch = 0.0;
                            double tempRoll = 0.0;
                            double tempHeading = 0.0;
                            // Shorter records still pass, with zero pitch, roll and heading sent
                            // to the conversion and left out of those averages.
                            if (datas.length >= 12) {
                                tempPitch = Double.parseDouble(datas[9]);
                                tempRoll = Double.parseDouble(datas[10]);
                                tempHeading = Double.parseDouble(datas[11]);
                            }
                            Coordinate coordinate =
                                    PilingUtils.convertBlhToXyzForWorkStation(
                                            parameter,
                                            datas[1],
                                            Double.parseDouble(datas[2]),
                                            Double.parseDouble(datas[3]),
                                            Double.parseDouble(datas[4]),
                                            staffHight,
                                            tempPitch,
                                            tempRoll,
                                            tempHeading);
                            // Anything that throws before this line, such as a missing field or
                            // bad number, drops the sample without touching count or the totals.
                            count++;
                            xTotal = xTotal + coordinate.getX();
                            yTotal = yTotal + coordinate.getY();
                            zTotal = zTotal + coordinate.getZ();

                            x = xTotal / count;
                            y = yTotal / count;
                            z = zTotal / count;

                            // Angles cannot be averaged plainly across the 0/360 seam, so each
                            // sample is first moved within 180 degrees of the current mean.
                            if (validAngle) {
                                double tempAngle =
                                        PilingUtils.blh2xyzForAngle(
                                                parameter.getT0(),
                                                Double.parseDouble(datas[5]));
                                tempAngle = unwrapNear(tempAngle, angle);
                                angleTotal = angleTotal + tempAngle;
                                // Worked case: the mean is 359 after one sample and the next is 1;
                                // unwrap gives 361, the total is 720, 720 / 2 = 360 normalizes to
                                // 0, and the total becomes 0 * 2 = 0.
                                angle = normalizeDegrees(angleTotal / count);
                                angleTotal = angle * count;

                                // Pitch and roll are plain means of the converted values; heading
                                // is mapped with T0 like the azimuth and averaged with the same
                                // unwrap and rescale steps.
                                if (datas.length >= 12) {
                                    pitchTotal = pitchTotal
                                            + coordinate.getPitch();
                                    pitch = pitchTotal / count;

                                    rollTotal = rollTotal + coordinate.getRoll();
                                    roll = rollTotal / count;

                                    double tempHeadingAngle =
                                            PilingUtils
                                                    .blh2xyzForAngle(
                                                            parameter.getT0(),
                                                            coordinate.getHeading());
                                    tempHeadingAngle = unwrapNear(tempHeadingAngle, heading);
                                    headingTotal = headingTotal + tempHeadingAngle;
                                    heading = normalizeDegrees(headingTotal / count);
                                    headingTotal = heading * count;
                                }
                            }

                            Log.e(TAG, coordinate.toString());
                        } catch (Exception e) {
                            Log.e(TAG,
                                    "handle socket data " + e.getMessage());
                            e.printStackTrace();
                        }
                        break;
                    // Code 1004 reports a socket failure; the service is restarted at once with
                    // the receiver's context.
                    case 1004:
                        Log.d(TAG, "socket failure！");
                        toast(R.string.measure_failure_socket);
                        WorkStationService.startService(c,
                                equipment.getImei());
                        break;
                }
            } else if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE
                    .equals(action)) {
                // The new status is read from the controller, not from the intent extras.
                AppContext.Status status = controller
                        .getClientContext().getConnectStatus();
                if (status == AppContext.Status.CONNECTED) {
                    toast(R.string.bluetooth_connected);
                } else if (status == AppContext.Status.UNCONNECT) {
                    if (useBluetooth) {
                        // While Bluetooth mode is chosen a drop triggers a reconnect; the
                        // reconnect toast is skipped when the previous status was SEARCHING.
                        if (lastStatus != AppContext.Status.SEARCHING) {
                            toast(R.string.bluetooth_reconnect);
                        }
                        startBluetoothMode(equipment.getImei());
                    } else {
                        toast(R.string.bluetooth_mode_close);
                    }
                }
                // Stored after every status broadcast so the next UNCONNECT can tell a failed
                // search from a lost link.
                lastStatus = status;
            }
        }
    };

    private int angleStatus2Count = 0;
    private AppContext.Status lastStatus = AppContext.Status.UNCONNECT;

    /**
     * Shifts value by whole turns until it lies within 180 degrees of reference, for example 10
     * against 350 becomes 370; inputs must be finite, or the loops never end.
     */
    private static double unwrapNear(double value, double reference) {
        while (value - reference > 180) {
            value -= 360;
        }
        while (value - reference < -180) {
            value += 360;
        }
        return value;
    }

    /**
     * Java's % keeps the dividend's sign, so negatives are lifted by 360: -10 gives 350, 725 gives
     * 5.
     */
    private static double normalizeDegrees(double a) {
        double r = a % 360;
        return r < 0 ? r + 360 : r;
    }

}
