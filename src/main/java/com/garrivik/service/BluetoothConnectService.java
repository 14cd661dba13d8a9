/*
 * Runs a Bluetooth LE link as a started service; callers never bind but use the static helpers,
 * which send intents to onStartCommand. An intent either opens a link to an address (keeping the
 * imei for the enable command) or writes bytes to the link. The GATT callback moves the link
 * forward in order: connect, discover the service, switch on notifications, then mark CONNECTED
 * and send the enable command. Notified bytes collect in buffer and are cut into frames, and each
 * frame is broadcast. The fields gatt, characteristic and buffer hold the link, and close() clears
 * all three.
 */
package com.garrivik.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garrivik.service.AppContext.Status;
import com.garrivik.service.blue.GenerateCmd;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * Bluetooth LE link of the measuring screens to a workstation (serial characteristic FFE1 of service
 * FFE0). The state goes to {@link AppContext#setConnectStatus} with a
 * {@link Controller#ACTION_BLUETOOTH_STATUS_CHANGLE} broadcast. Frames from the device
 * (FA AF D1, the 16-digit number in 8 bytes, cmd, length, data, checksum, 0D 0A): the data of a cmd 0x03 frame is
 * the position line, broadcast like the workstation feed (WorkStationService.notify, what 1003);
 * any other frame is a reply, broadcast as {@link Controller#ACTION_BLUETOOTH_RESPONSE} with "cmd"
 * and "result" (its first data byte).
 */
@SuppressLint("NewApi")
public class BluetoothConnectService extends Service {

	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * The standard client configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it turns
	 * on change notifications for FFE1.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * Marks an intent that carries bytes to write, as opposed to a connect request.
	 */
	private static final String ACTION_SEND = "send";

	/**
	 * Null while there is no link; open() sets it and close() clears it.
	 */
	private BluetoothGatt gatt;
	/**
	 * Set only once service discovery has found FFE1, so write() drops data until the link is
	 * fully up.
	 */
	private BluetoothGattCharacteristic characteristic;
	private String imei;
	/**
	 * Holds bytes received but not yet ended by 0D 0A, across notifications, until the rest of the
	 * frame arrives.
	 */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public static void startService(Context context, String imei, String address) {
		Intent intent = new Intent(context, BluetoothConnectService.class);
		intent.putExtra("imei", imei);
		intent.putExtra("address", address);
		context.startService(intent);
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, BluetoothConnectService.class));
	}

	/**
	 * Goes through startService, so the bytes are written only if the link is already up;
	 * otherwise write() drops them.
	 */
	public static void sendData(Context context, byte[] data) {
		Intent intent = new Intent(context, BluetoothConnectService.class);
		intent.setAction(ACTION_SEND);
		intent.putExtra("data", data);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent with no action is taken as a connect request, and a null intent does nothing.
		if (intent != null) {
			if (ACTION_SEND.equals(intent.getAction())) {
				write(intent.getByteArrayExtra("data"));
			} else {
				imei = intent.getStringExtra("imei");
				open(intent.getStringExtra("address"));
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Drops the data with no error when the link is not ready or the data is null.
	 */
	private void write(byte[] data) {
		if (gatt != null && characteristic != null && data != null) {
			characteristic.setValue(data);
			gatt.writeCharacteristic(characteristic);
		}
	}

	private void open(String address) {
		// Closing first means a second connect replaces the old link and drops any half frame of
		// the old device.
		close();
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		// An address that is missing or not in the form checkBluetoothAddress accepts ends at once
		// with UNCONNECT, and no callback follows.
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			setStatus(Status.UNCONNECT);
			return;
		}
		setStatus(Status.CONNECTING);
		// A direct connect (autoConnect false). The result arrives later in
		// callback.onConnectionStateChange.
		gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
	}

	private void close() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		characteristic = null;
		buffer.reset();
	}

	private void setStatus(Status status) {
		Controller controller = Controller.getController(this);
		controller.getClientContext().setConnectStatus(status);
		controller.sendBroadcast(Controller.ACTION_BLUETOOTH_STATUS_CHANGLE);
	}

	/** Cuts the received bytes into frames ending in 0D 0A and hands each on. */
	private void receive(byte[] value) {
		// Appends the new bytes and scans everything held, so a frame split over two notifications
		// is found once its 0D 0A arrives.
		buffer.write(value, 0, value.length);
		byte[] data = buffer.toByteArray();
		int from = 0;
		for (int i = 1; i < data.length; i++) {
			// Example: held bytes "A 0D 0A B" hand A 0D 0A to handleFrame and keep "B" for the
			// next notification.
			if (data[i - 1] == 0x0D && data[i] == 0x0A) {
				handleFrame(data, from, i + 1);
				from = i + 1;
			}
		}
		// Keeps only the bytes after the last 0D 0A; with no terminator, from stays 0 and
		// everything is kept.
		buffer.reset();
		buffer.write(data, from, data.length - from);
	}

	private void handleFrame(byte[] data, int from, int to) {
		// FA AF D1 + the 16 digits as 8 bytes = 11 bytes (as GenerateCmd builds them), then cmd,
		// length, data, checksum, 0D 0A
		if (to - from < 16 || (data[from] & 0xFF) != 0xFA || (data[from + 1] & 0xFF) != 0xAF) {
			return;
		}
		byte cmd = data[from + 11];
		// Caps the declared length by the bytes really present. Example: a 19-byte frame declaring
		// 5 gives min(5, 3) = 3, so reading stops before the checksum.
		int length = Math.min(data[from + 12] & 0xFF, to - from - 16);
		if (cmd == 0x03) {
			Intent intent = new Intent(WorkStationService.ACTION_NOTIFY);
			intent.putExtra("what", 1003);
			// The data bytes are decoded with the default charset and trimmed before they are
			// broadcast.
			intent.putExtra("data", new String(data, from + 13, length).trim());
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent(Controller.ACTION_BLUETOOTH_RESPONSE);
			intent.putExtra("cmd", cmd);
			// A reply with no data bytes reports result 0.
			intent.putExtra("result", length > 0 ? data[from + 13] : (byte) 0);
			sendBroadcast(intent);
		}
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// The status stays CONNECTING until services are found.
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Clearing characteristic makes write() drop data while the link is down; gatt is
				// kept until close().
				characteristic = null;
				setStatus(Status.UNCONNECT);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE_UUID);
			// A failed discovery or a missing FFE0/FFE1 disconnects the link, which leads to
			// STATE_DISCONNECTED and the UNCONNECT status.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null
					|| service.getCharacteristic(CHARACTERISTIC_UUID) == null) {
				g.disconnect();
				return;
			}
			characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
			g.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				// When the descriptor write starts, CONNECTED and the enable command wait for
				// onDescriptorWrite. This way the enable command goes out only after notifications
				// are on, so its reply can be received.
				if (g.writeDescriptor(descriptor)) {
					return;
				}
			}
			setStatus(Status.CONNECTED);
			write(GenerateCmd.enableData(imei));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			// The write status is not checked, so the link is marked CONNECTED even if the
			// descriptor write failed.
			setStatus(Status.CONNECTED);
			write(GenerateCmd.enableData(imei));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			receive(c.getValue());
		}
	};

	@Override
	public void onDestroy() {
		close();
		// The status is set here because close() ends the callbacks; the check avoids a second
		// broadcast when the status is already UNCONNECT.
		if (Controller.getController(this).getClientContext().getConnectStatus() != Status.UNCONNECT) {
			setStatus(Status.UNCONNECT);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
