/*
 * Created on first use, the singleton registers a receiver for the rest of the process. That
 * receiver turns the Bluetooth service's hex frames into bytes and rebroadcasts them as
 * ACTION_DATA, the same action the Wi-Fi worker sends. Its connection is the very
 * BluetoothConnection that ContactService holds, so every link updates one shared state.
 */
package com.garrivik.app.service;

import app.util.HexCodec;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * The device link of the control screen, whatever carries it (Bluetooth, Wi-Fi or the server).
 * The link state is the one the Bluetooth service keeps ({@link ContactService#getStatus()}), and
 * state changes go out as {@link #ACTION_STATE}. Frames from the device go out as
 * {@link #ACTION_DATA} with the bytes in extra "data"; frames the Bluetooth service reports in hex
 * are passed on the same way.
 */
public class DeviceManager {

	/**
	 * Equal to the ContactService constant, so one receiver hears state changes from any link.
	 */
	public static final String ACTION_STATE = ContactService.ACTION_STATE_CHANGED;
	public static final String ACTION_DATA = "com.garrivik.yantuyun.DeviceManager.DATA";

	private static DeviceManager instance;

	private final Context context;
	private final BluetoothConnection connection;

	private DeviceManager(Context context) {
		this.context = context.getApplicationContext();
		connection = ContactService.getInstance(this.context).getStatus();
		IntentFilter filter = new IntentFilter(ContactService.ACTION_DATA_RECEIVED);
		// The exported flag exists from API 33; RECEIVER_NOT_EXPORTED lets only broadcasts from
		// this app reach the receiver.
		if (Build.VERSION.SDK_INT >= 33) {
			this.context.registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.context.registerReceiver(dataReceiver, filter);
		}
	}

	public static synchronized DeviceManager getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceManager(context);
		}
		return instance;
	}

	public BluetoothConnection getConnection() {
		return connection;
	}

	/**
	 * Sent without extras; receivers read the new state from getConnection().
	 */
	public void broadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** Sends a frame received from the device to the screens. */
	public void broadcastData(byte[] data) {
		Intent intent = new Intent(ACTION_DATA);
		intent.setPackage(context.getPackageName());
		intent.putExtra("data", data);
		context.sendBroadcast(intent);
	}

	private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String hex = intent.getStringExtra("data");
			// A broadcast without a data string is ignored.
			if (hex != null) {
				broadcastData(HexCodec.hexToBytes(hex));
			}
		}
	};
}
