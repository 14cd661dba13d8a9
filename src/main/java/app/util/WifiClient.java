/*
 * Wraps the system WifiManager, taken from the application context so no activity is held.
 * createConfig builds a network description. connect switches Wi-Fi on if needed, then adds and
 * enables the network. removeNetwork forgets saved networks by name, and setWifiAp reaches a
 * hidden WifiManager method by reflection.
 */
package app.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Joins and forgets Wi-Fi networks, and switches the phone's hotspot, for the device screens.
 */
public class WifiClient {
	private final WifiManager wifiManager;

	public WifiClient(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * A network to join. Type 1 is open, 2 WEP, 3 WPA.
	 */
	public WifiConfiguration createConfig(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// The system keeps network names and keys in double quotes, so they are quoted here and
		// when comparing in removeNetwork.
		config.SSID = "\"" + ssid + "\"";
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else if (type == 2) {
			config.wepKeys[0] = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.wepTxKeyIndex = 0;
		} else {
			// Any type other than 1 or 2, e.g. 0 or 3, is set up as WPA with a pre-shared key.
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	/** Joins the network; false when it could not be added. */
	public boolean connect(WifiConfiguration config) {
		openWifi();
		int id = wifiManager.addNetwork(config);
		// addNetwork answers -1 on failure; enableNetwork with true also disables the other saved
		// networks.
		return id != -1 && wifiManager.enableNetwork(id, true);
	}

	/** Forgets the saved network of that name. */
	public void removeNetwork(String ssid) {
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		// A null list is treated as no saved networks.
		if (configs == null) {
			return;
		}
		for (WifiConfiguration config : configs) {
			// Every saved network of that name is removed, not just the first.
			if (("\"" + ssid + "\"").equals(config.SSID)) {
				wifiManager.removeNetwork(config.networkId);
			}
		}
	}

	/**
	 * Switches the phone's hotspot with that name and password. Only phones that still offer the
	 * hidden setting can do it; false otherwise.
	 */
	public boolean setWifiAp(String ssid, String password, boolean enabled) {
		try {
			WifiConfiguration config = createConfig(ssid, password, 3);
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			return (Boolean) method.invoke(wifiManager, config, enabled);
		} catch (Exception e) {
			return false;
		}
	}
}
