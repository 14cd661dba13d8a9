// Stand-in for the Baidu location SDK (can't be had here): one fix, or a failed one.
package com.baidu.location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkException = 63;
	public static final int TypeOffLineLocation = 66;
	public static final int TypeNetWorkLocation = 161;
	public static final int TypeServerError = 167;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String time;

	/** A failed fix carries Double.MIN_VALUE as both coordinates. */
	BDLocation(int locType, double latitude, double longitude) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	// The setting gives a position only: no accuracy, motion, height, satellites, address or places.
	public float getRadius() {
		return 0;
	}

	public float getSpeed() {
		return 0;
	}

	public int getSatelliteNumber() {
		return 0;
	}

	public double getAltitude() {
		return 0;
	}

	public float getDirection() {
		return 0;
	}

	public String getAddrStr() {
		return null;
	}

	public int getOperators() {
		return 0;
	}

	public String getLocationDescribe() {
		return null;
	}

	public List<Poi> getPoiList() {
		return null;
	}
}
