/*
 * Decides from a scanned name and an IMEI whether a Bluetooth scan result is the wanted device.
 */
package com.garrivik.app.service.blue;

import com.garrivik.service.blue.GenerateCmd;

/**
 * Tells whether a Bluetooth device found in a scan is the device looked for.
 */
public class DeviceNameMatcher {

	/**
	 * A device advertises itself as "GZ" + its IMEI; a plain serial module answers as "BT05".
	 */
	public static boolean matches(String name, String imei) {
		// Case is ignored only for the prefixed IMEI name, and a null name fails both tests,
		// giving false.
		return (GenerateCmd.BDYGZZ + imei).equalsIgnoreCase(name) || "BT05".equals(name);
	}
}
