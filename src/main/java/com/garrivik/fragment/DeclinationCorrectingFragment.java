/*
 * Runs a Bluetooth declination correction for one device in two steps, identified by the imei
 * passed to newInstance. Pressing the correction button asks the host activity to connect. The
 * receiver then reacts to connection-status broadcasts and sends the start command once connected,
 * and it turns device replies into UI state. A once-per-second timer shows the seconds since a
 * successful start and enables the finish button after 30 seconds. The receiver, the click
 * handler, the cancel listener and the timeout runnable share isStarted, the single progress
 * dialog and the handler's pending timeout. onCreate registers the receiver and starts the timer,
 * and onDestroy undoes both.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.listener.OnBluetoothListener;
import com.garrivik.service.AppContext;
import com.garrivik.service.BluetoothConnectService;
import com.garrivik.service.Controller;
import com.garrivik.service.blue.GenerateCmd;
import com.garrivik.yantuyun.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeclinationCorrectingFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = DeclinationCorrectingFragment.class.getSimpleName();
	private Button correctionButton;
	private Button backButton;
	private TextView title;
	private boolean useBluetooth = false; 
	private String imei;
	/**
	 * True from a successful start reply until the finish reply, the timeout, a cancel or a
	 * disconnect; it chooses what the correction button does and gates the timer ticks.
	 */
	private boolean isStarted = false;
	private Controller controller;
	/**
	 * Non-null while a reply is awaited; dismissProgressDialog reports whether one was showing,
	 * and the receiver uses that to ignore replies nobody is waiting for.
	 */
	ProgressDialog dialog;
	Timer timer = new Timer();
	private long startTime;
	/**
	 * Fires on the timer thread, so view updates are posted to the UI thread; e.g. 45 s after
	 * startTime the button reads finish text plus "(45s)" and is enabled because 45 >= 30, while
	 * 29.9 s truncates to 29 and stays disabled.
	 */
	TimerTask task = new TimerTask() {
		public void run() {
			if (isAdded() && isStarted)
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						long time = (System.currentTimeMillis()-startTime)/1000;
						correctionButton.setText(getString(R.string.finish_correction)+"("+time+"s)");
						if (time >= 30) {
							correctionButton.setEnabled(true);
						}
					}
				});
		}
	};
	
	public static DeclinationCorrectingFragment newInstance(String imei) {
		DeclinationCorrectingFragment f = new DeclinationCorrectingFragment();
		Bundle bundle = new Bundle();
		bundle.putString("imei", imei);
		f.setArguments(bundle);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imei = getArguments().getString("imei");
		controller = Controller.getController(context);
		regReceiver();
		// First tick after 1 s, then every 1 s for the fragment's whole life; ticks are no-ops
		// until isStarted is set.
		timer.scheduleAtFixedRate(task, 1000, 1000);
	}
	
	@Override
	public void onDestroy() {
		timer.cancel();
		unregReceiver();
		super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_declination_correcting, container, false);
		initViews(view);
		setListener();
		view.setOnTouchListener(this);
		return view;
	}
	
	private void initViews(View root) {
		correctionButton = (Button) root.findViewById(R.id.correctionButton);
		backButton = (Button) root.findViewById(R.id.leftButton);
		title = (TextView) root.findViewById(R.id.title);
		title.setText(getString(R.string.declination_correcting));
	}
	
	private void setListener() {
		correctionButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			onBackPressed();
			break;
		case R.id.correctionButton:
        	// Started: this is the finish action, reachable only after the timer re-enabled the
        	// button at 30 s.
        	if (isStarted) {
        		if (isConnected()) {
        			BluetoothConnectService.sendData(context, GenerateCmd.finishDeclinationCorrecting(imei));
        			// If no reply arrives within 15 s the timeout runnable resets the session; the
        			// response branch of the receiver removes it.
        			handler.postDelayed(timeout, 15000);
        			getDefaultProgressDialog(getString(R.string.waiting_finish_correct), true);
        		} else {
        			// Connection lost: only the flag is cleared, the button text is left as it
        			// was.
        			isStarted = false;
        		}
        	} else {
        		// Only asks the host to connect when not already searching, connecting or
        		// connected; the start command itself is sent by the receiver on CONNECTED.
        		if (!isBluetoothMode()) {
        			startBluetoothMode(imei);
        		}
        	}
			break;

		default:
			break;
		}
	}
	
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (isAdded()) {
				String action = intent.getAction();
				if (Controller.ACTION_BLUETOOTH_STATUS_CHANGLE.equals(action)) {
					AppContext.Status status = controller.getClientContext().getConnectStatus();
					if (status == AppContext.Status.CONNECTED) {
				    	// Each CONNECTED broadcast arms the 15 s timeout and sends the start
				    	// command 2 s later, leaving about 13 s for the reply.
				    	handler.postDelayed(timeout, 15000);
				    	getDefaultProgressDialog(getString(R.string.waiting_start_correct), true);
						handler.postDelayed(new Runnable(){    
							 public void run() {   
								BluetoothConnectService.sendData(getActivity(), GenerateCmd.startDeclinationCorrecting(imei));
							 }    
						}, 2000); 

					} else if (status == AppContext.Status.SEARCHING) {
						getDefaultProgressDialog(getString(R.string.bluetooth_searching), true);
					} else if (status == AppContext.Status.CONNECTING) {
						getDefaultProgressDialog(getString(R.string.bluetooth_connecting), true);
					} else if (status == AppContext.Status.UNCONNECT) {
						// Disconnect resets the whole session to its initial state.
						dismissProgressDialog();
						toast(R.string.bluetooth_mode_close);
						correctionButton.setEnabled(true);
						correctionButton.setText(getString(R.string.start_correction));
						useBluetooth = false;
						isStarted = false;
					}

				} else if (Controller.ACTION_BLUETOOTH_RESPONSE.equals(action)) {
					// Any reply cancels the pending timeout, even one that is then ignored.
					handler.removeCallbacks(timeout);
					// Replies are handled only when a dialog was showing; dismissing also nulls
					// it, so a duplicate reply is dropped.
					if (dismissProgressDialog()) {
						byte cmd = intent.getByteExtra("cmd", (byte) 0);
						byte result = intent.getByteExtra("result", (byte) 0);
						// 0x15 is handled as the start reply and 0x30 is the only result treated
						// as success; a missing extra defaults to 0 and counts as failure.
						if (cmd == 0x15) {
							if (result==0x30) {
								toast(R.string.work_station_correct_started);
								correctionButton.setText(getString(R.string.finish_correction));
								startTime = System.currentTimeMillis();
								isStarted = true;
								correctionButton.setEnabled(false);
							} else {
								toast(R.string.no_success_start_correct);
								stopBluetoothMode();
								correctionButton.setEnabled(true);
								correctionButton.setText(getString(R.string.start_correction));
							}
						} else if (cmd == 0x16) {
							if (result==0x30) {
								toast(R.string.correct_save_success);
							} else {
								toast(R.string.correct_save_failure);
							}
							isStarted = false;
							correctionButton.setEnabled(true);
							correctionButton.setText(getString(R.string.start_correction));
							stopBluetoothMode();
						}
					}
				}
			}
		}
	};
	
	Handler handler = new Handler();
	Runnable timeout = new Runnable() {
		public void run() {
			if (isAdded()) {
				isStarted = false;
				dismissProgressDialog();
				toast(R.string.operation_timeout);
				correctionButton.setEnabled(true);
				correctionButton.setText(getString(R.string.start_correction));
				stopBluetoothMode();
			}
		}
	};
	
	/**
	 * Creates and shows a dialog only when none exists, otherwise just swaps the message, so the
	 * cancelable flag applies only at creation; cancelling undoes the session like the timeout
	 * does.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		if (dialog == null) {
			dialog = new ProgressDialog(context);
			dialog.setMessage(msg);
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {	
					handler.removeCallbacks(timeout);
					isStarted = false;
					correctionButton.setEnabled(true);
					correctionButton.setText(getString(R.string.start_correction));
					stopBluetoothMode();
				}
			});
			dialog.show();
		} else {
			dialog.setMessage(msg);
		}
	}
	
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void regReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
		filter.addAction(Controller.ACTION_BLUETOOTH_RESPONSE);
		// Registered on the activity, so onDestroy must unregister it from the same activity.
		getActivity().registerReceiver(receiver, filter);
	}
	
	private void unregReceiver() {
		getActivity().unregisterReceiver(receiver);
	}

	
	private boolean isConnected() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.CONNECTED;
	}
	
	private boolean isBluetoothMode() {
		AppContext.Status status = controller.getClientContext().getConnectStatus();
		return status == AppContext.Status.SEARCHING || status == AppContext.Status.CONNECTING || status == AppContext.Status.CONNECTED;
	}
	
	/**
	 * Does nothing when the host activity does not implement OnBluetoothListener.
	 */
	private void stopBluetoothMode() {
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onStopConnect();
			useBluetooth = false;
		}
	}
	
	private void startBluetoothMode(String imei) {
		if (getActivity() instanceof OnBluetoothListener) {
			OnBluetoothListener listener = (OnBluetoothListener) getActivity();
			listener.onConnect(imei);
			useBluetooth = true;
		}
	}
}
