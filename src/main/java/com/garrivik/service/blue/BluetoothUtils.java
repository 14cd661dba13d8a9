/*
 * Declares an empty class in the Bluetooth package, with no members.
 */
package com.garrivik.service.blue;

public class BluetoothUtils {
}
