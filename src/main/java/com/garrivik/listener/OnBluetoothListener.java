/*
 * Callbacks for a Bluetooth connection to an address, and for its end.
 */
package com.garrivik.listener;

public interface OnBluetoothListener {
	void onConnect(String address);
	void onStopConnect();
}
