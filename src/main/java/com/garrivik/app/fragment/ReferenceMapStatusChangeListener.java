/*
 * Stores the map's centre as selectedLatLng each time a drag or zoom ends; the start and
 * in-between updates are ignored, so only the resting centre counts, and a later map tap
 * overwrites it.
 */
package com.garrivik.app.fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

/**
 * Keeps the map's centre point, from which the map was last moved.
 */
class ReferenceMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {
	final ReferenceChoiceFragment fragment;

	ReferenceMapStatusChangeListener(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMapStatusChangeStart(MapStatus status) {
	}

	@Override
	public void onMapStatusChange(MapStatus status) {
	}

	@Override
	public void onMapStatusChangeFinish(MapStatus status) {
		fragment.selectedLatLng = status.target;
	}
}
