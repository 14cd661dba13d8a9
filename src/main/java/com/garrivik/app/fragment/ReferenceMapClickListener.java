/*
 * Records the tapped map point as the fragment's selectedLatLng; a later finished map move
 * overwrites it, so the latest of the two wins.
 */
package com.garrivik.app.fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;

/**
 * A tap on the map itself marks that point.
 */
class ReferenceMapClickListener implements BaiduMap.OnMapClickListener {
	final ReferenceChoiceFragment fragment;

	ReferenceMapClickListener(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onMapClick(LatLng point) {
		fragment.selectedLatLng = point;
	}
}
