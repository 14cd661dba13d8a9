/*
 * Firmware upgrade screen for one device, identified by its IMEI. onCreate registers
 * EquipmentReceiver for ContactService's connected and data broadcasts and starts loadFirmware,
 * which fetches the firmware record, downloads the file and cuts it into packets. The upgrade
 * button needs packets and an enabled Bluetooth adapter; it then uses the open connection or scans
 * for the device and connects, and onConnected sends the start packet. From then on
 * EquipmentReceiver works with currentIndex, retryCount and the three runnables posted on handler.
 * onDestroy clears those runnables, the scan and the receiver.
 */
package com.garrivik.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.BluetoothConnectService;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.blue.BlueCommand;
import com.garrivik.app.service.blue.DeviceNameMatcher;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.yantuyun.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Firmware upgrade over Bluetooth. The device's firmware comes from the server
 * (MachineService.getFirmware, then the file itself) and goes to the device in packets of
 * {@link #PACKET_SIZE} bytes: a start packet ('#', the packet count), each packet ('$', answered
 * per packet) and a finish packet ('%'). EquipmentReceiver handles the answers.
 */
@SuppressLint("NewApi")
public class EquipmentVersionActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Example: a 300-byte file becomes packets of 128, 128 and 44 bytes, so the start packet
	 * announces 3.
	 */
	static final int PACKET_SIZE = 128;

	/** The device's IMEI, the address of its frames. */
	String deviceAddress;
	/**
	 * Filled once by loadFirmware's worker thread, in file order; entry i is the payload sent as
	 * packet number i.
	 */
	List<byte[]> packets = new ArrayList<byte[]>();
	/**
	 * Index of the packet in flight. onConnected resets it to 0, and resendRunnable resends the
	 * entry at this index.
	 */
	int currentIndex = 0;
	/**
	 * Resends made for the current packet. resendRunnable allows three before giving up, and
	 * resetState clears it.
	 */
	int retryCount = 0;
	boolean showResult = true;
	/**
	 * Upgrade status texts from resources; entry 7 is appended to the failure message when resends
	 * run out.
	 */
	String[] statusNames;
	ProgressBar progressBar;
	TextView percentText;
	View progressView;
	/**
	 * Main-thread handler; every delay is posted here so that onDestroy can drop all pending
	 * runnables in one call.
	 */
	final Handler handler = new Handler();

	private String userId, userKey;
	private TextView versionText;
	private BluetoothAdapter bluetoothAdapter;
	private BluetoothAdapter.LeScanCallback scanCallback;
	/**
	 * Built with this activity, registered in onCreate and unregistered in onDestroy.
	 */
	private final EquipmentReceiver receiver = new EquipmentReceiver(this);

	/**
	 * userId and userKey are only used for the firmware request; imei becomes deviceAddress.
	 */
	public static void launch(Activity activity, String userId, String userKey, String imei) {
		Intent intent = new Intent(activity, EquipmentVersionActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("userKey", userKey);
		intent.putExtra("imei", imei);
		activity.startActivity(intent);
	}

	/** No answer to the start packet. */
	final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// Only reports and hides the progress. The packets stay loaded, so pressing upgrade
			// again starts over.
			showMessage(getString(R.string.connection_timeout));
			progressView.setVisibility(View.GONE);
		}
	};

	/** No acknowledgement of the packet in flight: sent again, three times at most. */
	final Runnable resendRunnable = new Runnable() {
		@Override
		public void run() {
			// Each firing reposts itself 4 seconds ahead before resending the same packet. It
			// therefore keeps going until it is removed from handler, or until a firing finds
			// retryCount already at 3 and gives up.
			if (retryCount < 3) {
				retryCount++;
				handler.postDelayed(resendRunnable, 4000);
				BluetoothConnectService.send(EquipmentVersionActivity.this,
						BlueCommand.buildPacket(deviceAddress, currentIndex, packets.get(currentIndex)));
			} else {
				showMessage(getString(R.string.serious_mistake) + statusNames[7]);
				progressView.setVisibility(View.GONE);
				resetState();
			}
		}
	};

	/** No answer to the finish packet: the packets are all sent all the same. */
	final Runnable completeRunnable = new Runnable() {
		@Override
		public void run() {
			progressView.setVisibility(View.GONE);
			showMessage(getString(R.string.upok_delect));
			resetState();
		}
	};

	/**
	 * Clears only the retry counter; currentIndex is reset by onConnected when a new transfer
	 * starts.
	 */
	final void resetState() {
		retryCount = 0;
	}

	final void showToast(String text, int duration) {
		Toast.makeText(this, text, duration).show();
	}

	/** The link is up: the transfer starts with the start packet. */
	final void onConnected() {
		// Ignored when nothing is loaded or the progress view is hidden, meaning no upgrade was
		// started from the button. A connect broadcast arriving at any other time starts nothing.
		if (packets.isEmpty() || progressView.getVisibility() != View.VISIBLE) {
			return;
		}
		// Stops the scan here too, in case the link came up before the scan callback handled its
		// match.
		stopScan();
		currentIndex = 0;
		resetState();
		// Posted before sending, so the timeout is already pending whatever answer comes back.
		handler.postDelayed(timeoutRunnable, 10000);
		// Carries the packet count, for example 3 for a 300-byte file.
		BluetoothConnectService.send(this, BlueCommand.buildStartPacket(deviceAddress, packets.size()));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_version);
		userId = getIntent().getStringExtra("userId");
		userKey = getIntent().getStringExtra("userKey");
		deviceAddress = getIntent().getStringExtra("imei");
		statusNames = getResources().getStringArray(R.array.devices_upgrade_status);
		versionText = (TextView) findViewById(R.id.versionTextView);
		progressView = findViewById(R.id.progressLayout);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		percentText = (TextView) findViewById(R.id.percentTextView);
		progressView.setVisibility(View.GONE);
		findViewById(R.id.backButton).setOnClickListener(this);
		findViewById(R.id.upgradeButton).setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ContactService.ACTION_CONNECTED);
		filter.addAction(ContactService.ACTION_DATA);
		// From API 33, registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED keeps other
		// apps' broadcasts from reaching this receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
		// Started last, after the views it updates have been found.
		loadFirmware();
	}

	private void loadFirmware() {
		// The progress stays up until the worker thread posts back to the UI thread.
		showProgress(getString(R.string.loading), true);
		new Thread() {
			public void run() {
				// Starts as the can't-connect text, so a null reply keeps it; it is cleared only
				// after the firmware is downloaded and split.
				String error = getString(R.string.cannot_connection_server);
				String version = null;
				try {
					JSONObject params = new JSONObject();
					params.put("imei", deviceAddress);
					// The imei travels as JSON in parmJson, URL-encoded as UTF-8, next to the user
					// id and token in the query.
					String result = HttpUtils_2.getData("http://server.example:8080/ytyserver/ytservice?serviceName=MachineService&method=getFirmware&userId="
							+ userId + "&token=" + userKey + "&parmJson=" + URLEncoder.encode(params.toString(), "UTF-8"), "UTF-8");
					if (result != null) {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 2) {
							JSONObject firmware = json.getJSONObject("result");
							// The record's url is a path relative to a fixed file host.
							byte[] data = download("http://files.example/" + firmware.getString("url"));
							// Cuts the file into consecutive slices. The last slice is shorter
							// when the size is not a multiple of PACKET_SIZE, and an empty file
							// yields no packets.
							for (int i = 0; i < data.length; i += PACKET_SIZE) {
								packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + PACKET_SIZE)));
							}
							version = firmware.getString("version");
							error = null;
						} else {
							error = json.getString("result");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getMessage();
				}
				final String shownError = error;
				final String shownVersion = version;
				// Views are touched only on the UI thread; the final copies carry the results out
				// of the worker.
				runOnUiThread(new Runnable() {
					public void run() {
						hideProgress();
						if (shownError != null) {
							versionText.setText(shownError);
						} else {
							versionText.setText(getString(R.string.devices_firmware_version, shownVersion));
						}
					}
				});
			}
		}.start();
	}

	private static byte[] download(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Twenty-second limits on connecting and on each read. A stalled download ends in an
		// exception, whose message becomes the error text.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(20000);
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads until the stream ends, so the whole file is held in memory before it is split.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		connection.disconnect();
		return out.toByteArray();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.upgradeButton:
			// An empty list means the firmware load failed or has not finished, so nothing is
			// sent.
			if (packets.isEmpty()) {
				showMessage(getString(R.string.devices_no_firmware));
				return;
			}
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
				showMessage(getString(R.string.bluetooth4_not_support));
				return;
			}
			// The maximum is the last packet index. For 3 packets the maximum is 2, so progress at
			// index 2 fills the bar.
			progressBar.setMax(packets.size() - 1);
			progressBar.setProgress(0);
			percentText.setText("0%");
			// Making this view visible is the condition onConnected checks before it starts a
			// transfer.
			progressView.setVisibility(View.VISIBLE);
			// An open connection skips the scan and starts the transfer at once.
			if (ContactService.getInstance(this).getStatus().getState() == com.garrivik.app.service.BluetoothConnection.ConnectionState.CONNECTED) {
				onConnected();
				return;
			}
			// The device is found by its advertised name, then connected.
			scanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					// The name match is checked in the scan callback; stopping the scan and
					// connecting are handed to the UI thread.
					if (device != null && DeviceNameMatcher.matches(device.getName(), deviceAddress)) {
						runOnUiThread(new Runnable() {
							public void run() {
								// Matches queued before the scan stopped find scanCallback null
								// and are dropped, so connect runs once per scan.
								if (scanCallback != null) {
									stopScan();
									// Passes both the IMEI and the found device's hardware
									// address.
									BluetoothConnectService.connect(EquipmentVersionActivity.this, deviceAddress, device.getAddress());
								}
							}
						});
					}
				}
			};
			bluetoothAdapter.startLeScan(scanCallback);
			break;
		}
	}

	/**
	 * A second call does nothing because the callback is cleared. bluetoothAdapter is always set
	 * while scanCallback is non-null.
	 */
	private void stopScan() {
		if (scanCallback != null) {
			bluetoothAdapter.stopLeScan(scanCallback);
			scanCallback = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The scan stops and the pending runnables are removed before the receiver goes, so no
		// timer fires into the finished screen.
		stopScan();
		handler.removeCallbacksAndMessages(null);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
