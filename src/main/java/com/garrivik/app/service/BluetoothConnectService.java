/*
 * Screens reach the service only through start intents: connect closes any current link and opens
 * a GATT client, and write queues a frame. From there the GATT callback drives the link: connected
 * leads to service discovery, discovery leads to enabling notifications, and only then is
 * CONNECTED reported. Each finished write sends the next queued frame, and each notification is
 * rebroadcast. The pending queue and the writing flag are touched both by start commands and by
 * callbacks, so every access holds the pending lock, and at most one characteristic write is in
 * flight.
 */
package com.garrivik.app.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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

import com.garrivik.app.service.BluetoothConnection.ConnectionState;
import com.garrivik.utils.ByteUtils;

import java.util.ArrayDeque;
import java.util.UUID;

/**
 * The Bluetooth LE link to a device: connects to its address, passes every frame the device sends
 * on as a {@link ContactService#ACTION_DATA_RECEIVED} broadcast (hex in "data") and writes the
 * frames the screens send. The device's serial port is the characteristic FFE1 of service FFE0.
 */
@SuppressLint("NewApi")
public class BluetoothConnectService extends Service {

	private static final String ACTION_CONNECT = "connect";
	private static final String ACTION_WRITE = "write";

	private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * Standard client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
	 * to it is what makes the device push its frames.
	 */
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private ContactService contactService;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;
	/**
	 * Frames waiting to be written, oldest first. writing is true from a write accepted by
	 * writeCharacteristic until its onCharacteristicWrite arrives.
	 */
	private final ArrayDeque<byte[]> pending = new ArrayDeque<>();
	private boolean writing;

	public static void connect(Context context, String imei, String address) {
		Intent intent = new Intent(context, BluetoothConnectService.class);
		intent.setAction(ACTION_CONNECT);
		intent.putExtra("address", address);
		context.startService(intent);
	}

	public static void disconnect(Context context) {
		context.stopService(new Intent(context, BluetoothConnectService.class));
	}

	public static void stop(Context context) {
		disconnect(context);
	}

	public static void write(Context context, byte[] data) {
		Intent intent = new Intent(context, BluetoothConnectService.class);
		intent.setAction(ACTION_WRITE);
		intent.putExtra("data", data);
		context.startService(intent);
	}

	public static void send(Context context, byte[] data) {
		write(context, data);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		contactService = ContactService.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CONNECT.equals(intent.getAction())) {
				open(intent.getStringExtra("address"));
			} else if (ACTION_WRITE.equals(intent.getAction())) {
				byte[] data = intent.getByteArrayExtra("data");
				// A frame that arrives before discovery has found the characteristic, or after the
				// link dropped, is discarded rather than queued.
				if (gatt != null && characteristic != null && data != null) {
					synchronized (pending) {
						pending.add(data);
						// When a write is already in flight the frame just waits;
						// onCharacteristicWrite calls writeNext, which takes it.
						if (!writing) {
							writeNext();
						}
					}
				}
			}
		}
		// The system does not restart the service after killing it, so a lost link needs a new
		// connect call.
		return START_NOT_STICKY;
	}

	private void open(String address) {
		// Queued frames and any previous GATT client are dropped first, so a second connect
		// replaces the link instead of adding one.
		close();
		BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// A missing adapter or a missing or malformed address reports UNCONNECT at once, and
		// nothing is attempted.
		if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			setState(ConnectionState.UNCONNECT);
			return;
		}
		BluetoothDevice device = adapter.getRemoteDevice(address);
		setState(ConnectionState.CONNECTING);
		gatt = device.connectGatt(this, false, gattCallback);
	}

	private void writeNext() {
		synchronized (pending) {
			// Cleared first because this also runs as the completion of the previous write. If
			// writeCharacteristic refuses a frame, that frame is dropped and the loop tries the
			// next, so one refusal does not stall the queue. The loop stops once a write is
			// accepted or the queue is empty.
			writing = false;
			while (!writing && gatt != null && characteristic != null && !pending.isEmpty()) {
				characteristic.setValue(pending.poll());
				writing = gatt.writeCharacteristic(characteristic);
			}
		}
	}

	private void close() {
		synchronized (pending) {
			pending.clear();
			writing = false;
		}
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		characteristic = null;
	}

	/**
	 * The shared status is updated before the broadcast, so a receiver that reads getStatus() sees
	 * the new value.
	 */
	private void setState(ConnectionState state) {
		contactService.getStatus().setState(state);
		contactService.notifyChange(ContactService.ACTION_STATE_CHANGED);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// With the characteristic cleared, write requests are dropped until a new
				// discovery; the GATT client itself stays until close.
				characteristic = null;
				setState(ConnectionState.UNCONNECT);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE_UUID);
			// A failed discovery, or a device without the serial service or characteristic, is
			// disconnected, which leads onConnectionStateChange to report UNCONNECT.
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
				// If the descriptor write is accepted, CONNECTED waits for onDescriptorWrite. With
				// no descriptor, or a refused write, the link is reported connected at once.
				if (g.writeDescriptor(descriptor)) {
					return;
				}
			}
			setState(ConnectionState.CONNECTED);
			contactService.notifyChange(ContactService.ACTION_CONNECTED);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			setState(ConnectionState.CONNECTED);
			contactService.notifyChange(ContactService.ACTION_CONNECTED);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			// Called whatever the write status; a failed frame is not sent again.
			writeNext();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			StringBuilder hex = new StringBuilder();
			for (byte b : c.getValue()) {
				hex.append(ByteUtils.byte2hex(b));
			}
			Intent intent = new Intent(ContactService.ACTION_DATA_RECEIVED);
			// Limited to this package, so only the app's own receivers, such as DeviceManager's,
			// get the frame.
			intent.setPackage(getPackageName());
			intent.putExtra("data", hex.toString());
			sendBroadcast(intent);
		}
	};

	@Override
	public void onDestroy() {
		close();
		// Skipped when the state already is UNCONNECT, so a link that dropped earlier is not
		// announced twice.
		if (contactService.getStatus().getState() != ConnectionState.UNCONNECT) {
			setState(ConnectionState.UNCONNECT);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
