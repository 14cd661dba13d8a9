// Stand-in for the Baidu location SDK (can't be had here): the fix is the system property "baidu.location".
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * The property "baidu.location" holds "latitude,longitude" in WGS84 degrees, as a GPS gives them.
 * Without it (or with a value that is not two numbers) every fix fails: type 62 with
 * Double.MIN_VALUE coordinates. Fixes are delivered on the main looper; a request made while one
 * is still pending is answered by that one.
 */
public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean pending;

	private final Runnable deliver = new Runnable() {
		public void run() {
			pending = false;
			BDLocation location = locate();
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(location);
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (!started) {
			started = true;
			requestLocation();
		}
	}

	public void requestLocation() {
		if (started && !pending) {
			pending = true;
			handler.post(deliver);
		}
	}

	public void stop() {
		started = false;
		pending = false;
		handler.removeCallbacks(deliver);
	}

	private BDLocation locate() {
		String setting = System.getProperty("baidu.location");
		String[] parts = setting == null ? new String[0] : setting.split(",");
		LatLng position;
		try {
			position = new LatLng(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
		} catch (RuntimeException e) {
			return new BDLocation(BDLocation.TypeCriteriaException, Double.MIN_VALUE, Double.MIN_VALUE);
		}
		if ("bd09ll".equals(option.coorType)) {
			position = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(position).convert();
		}
		return new BDLocation(option.openGps ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation,
				position.latitude, position.longitude);
	}
}
