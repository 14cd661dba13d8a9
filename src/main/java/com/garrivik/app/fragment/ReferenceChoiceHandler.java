/*
 * Runs on the UI thread for the station map screen and acts on coded messages sent by the
 * fragment, its timeout and its background work. Location fixes (code 1) only move the map and
 * start the first station load. All other codes end the request in progress: they clear the
 * timeout, close the progress dialog and reset the fragment's loading flag.
 */
package com.garrivik.app.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.model.LatLng;
import com.garrivik.app.bean.Station;
import com.garrivik.yantuyun.R;

/**
 * UI-thread handler of the station map. Codes: 1 a location fix (BDLocation in obj), 1000 no
 * network, 1001 timeout, 1002 exception in obj, 1003 the nearby stations are loaded, 1004 error
 * text in obj, 5 a station was deleted (its id in obj).
 */
class ReferenceChoiceHandler extends Handler {
	final ReferenceChoiceFragment fragment;

	ReferenceChoiceHandler(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	private void toast(String text) {
		Toast.makeText(fragment.context, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void dispatchMessage(Message msg) {
		// The default dispatch runs first; a message carrying a Runnable was already handled
		// there, so only plain coded messages go through the code below.
		super.dispatchMessage(msg);
		if (msg.getCallback() != null)
			return;
		if (!fragment.isAdded())
			return;
		if (msg.what == 1) {
			BDLocation location = (BDLocation) msg.obj;
			// A fix whose latitude or longitude equals Double.MIN_VALUE is ignored and keeps the
			// previous position.
			if (location.getLatitude() == Double.MIN_VALUE || location.getLongitude() == Double.MIN_VALUE)
				return;
			// 第一次定位时居中并加载附近的基准站
			boolean first = fragment.personLatLng == null;
			fragment.personLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			if (first) {
				fragment.baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(fragment.personLatLng));
				fragment.loadStations();
			}
			// Returning here keeps a location fix from ending a request in progress.
			return;
		}
		removeCallbacks(fragment.timeoutRunnable);
		fragment.dismissProgressDialog();
		switch (msg.what) {
		case 1000:
			toast(fragment.getString(R.string.no_connection));
			break;
		case 1001:
			// A timeout that arrives after the request was cancelled or answered shows nothing.
			if (fragment.loading)
				toast(fragment.getString(R.string.connection_timeout));
			break;
		case 1002:
			toast(fragment.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
			break;
		case 1003:
			for (Station station : fragment.stations) {
				fragment.addReferenceMarker(fragment.convertCoordinates(station), station.getPhone(),
						String.valueOf(station.getType()), false, station.getPhone(), station);
			}
			break;
		case 1004:
			if (msg.obj != null)
				toast((String) msg.obj);
			break;
		case 5:
			String id = (String) msg.obj;
			// A deleted station's marker and label are removed only if they are on the map; the
			// success toast shows either way.
			if (fragment.markers.get(id) != null) {
				fragment.markers.remove(id).remove();
			}
			View popView = fragment.popViews.remove(id);
			if (popView != null) {
				fragment.mapView.removeView(popView);
			}
			toast(fragment.getString(R.string.delete_success));
			break;
		}
		fragment.loading = false;
	}
}
