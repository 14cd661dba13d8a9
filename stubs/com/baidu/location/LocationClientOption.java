// Stand-in for the Baidu location SDK (can't be had here): the options of a LocationClient.
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	String coorType;
	boolean openGps;

	public void setLocationMode(LocationMode mode) {
	}

	/** "bd09ll" gives map coordinates; any other type gives the WGS84 position as set. */
	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	/** Only single fixes are given here: one for start() and one for each requestLocation(). */
	public void setScanSpan(int span) {
	}

	/**
	 * Ignored here, so no address comes; the SDK fills getAddrStr when this is true.
	 */
	public void setIsNeedAddress(boolean need) {
	}

	public void setOpenGps(boolean open) {
		this.openGps = open;
	}

	public void setLocationNotify(boolean notify) {
	}

	public void setIgnoreKillProcess(boolean ignore) {
	}
}
