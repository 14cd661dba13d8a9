// Stand-in for the Baidu map SDK (can't be had here): makes changes of a map's zoom level or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
	public static MapStatusUpdate zoomIn() {
		return new MapStatusUpdate(Float.NaN, 1, null);
	}

	public static MapStatusUpdate zoomOut() {
		return new MapStatusUpdate(Float.NaN, -1, null);
	}

	public static MapStatusUpdate zoomTo(float zoom) {
		return new MapStatusUpdate(zoom, 0, null);
	}

	public static MapStatusUpdate newLatLng(LatLng latLng) {
		return new MapStatusUpdate(Float.NaN, 0, latLng);
	}
}
