/*
 * When the map finishes loading it jumps, without animation, to the phone's last known position;
 * if no fix has arrived yet the map stays put and the first fix centres it instead.
 */
package com.garrivik.app.fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;

/**
 * Once the map is ready it is centred on the phone, when a fix has come.
 */
class ReferenceMapLoadedCallback implements BaiduMap.OnMapLoadedCallback {
	final ReferenceChoiceFragment fragment;

	ReferenceMapLoadedCallback(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMapLoaded() {
		if (fragment.personLatLng != null) {
			fragment.baiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(fragment.personLatLng));
		}
	}
}
