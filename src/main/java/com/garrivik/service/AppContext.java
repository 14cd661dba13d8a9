/*
 * A plain holder for app-wide state: the Bluetooth link status, a clock offset, a stored verify
 * code and a mutable emoticon map. Each value is read and written through its getter and setter,
 * with no locking or checks.
 */
package com.garrivik.service;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the old screens through {@link Controller#getClientContext()}.
 */
public class AppContext {

	/** State of the Bluetooth link to the measuring device. */
	public enum Status {
		/**
		 * BluetoothConnectService writes this state, and UNCONNECT is the value before any connect
		 * attempt.
		 */
		CONNECTED, CONNECTING, SEARCHING, UNCONNECT
	}

	/**
	 * Starts as UNCONNECT, so a reader sees "not connected" until a link service reports
	 * otherwise.
	 */
	private Status connectStatus = Status.UNCONNECT;
	/** Server time minus device time, in ms. */
	private long errorTime;
	private String verifyCodeMD5;
	/** Emoticon text such as "[smile]" to its drawable; the app ships no emoticons. */
	private final Map<String, Integer> faceMap = new HashMap<String, Integer>();

	public Status getConnectStatus() {
		return connectStatus;
	}

	public void setConnectStatus(Status connectStatus) {
		this.connectStatus = connectStatus;
	}

	public long getErrorTime() {
		return errorTime;
	}

	public void setErrorTime(long errorTime) {
		this.errorTime = errorTime;
	}

	public String getVerifyCodeMD5() {
		return verifyCodeMD5;
	}

	public void setVerifyCodeMD5(String verifyCodeMD5) {
		this.verifyCodeMD5 = verifyCodeMD5;
	}

	/**
	 * The same map object is returned each time, so entries a caller puts in are seen by every
	 * later caller.
	 */
	public Map<String, Integer> getFaceMap() {
		return faceMap;
	}
}
