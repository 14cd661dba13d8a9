/*
 * Holds one mutable state that starts as UNCONNECT; ContactService owns the single instance, which
 * the Bluetooth service, the Wi-Fi worker and the screens all read and set.
 */
package com.garrivik.app.service;

/**
 * State of the Bluetooth link to a device, shared by the screens that search, connect and show it.
 */
public class BluetoothConnection {

	public enum ConnectionState {
		CONNECTED, CONNECTING, SEARCHING, UNCONNECT
	}

	private ConnectionState state = ConnectionState.UNCONNECT;

	public ConnectionState getState() {
		return state;
	}

	public void setState(ConnectionState state) {
		this.state = state;
	}
}
