// Stand-in for the Baidu map SDK (can't be had here): a change of a map's zoom level or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	/** A zoom level to set, or NaN to add zoomBy to the current one. */
	final float zoom;
	final float zoomBy;
	/** A new centre, or null to keep it. */
	final LatLng target;

	MapStatusUpdate(float zoom, float zoomBy, LatLng target) {
		this.zoom = zoom;
		this.zoomBy = zoomBy;
		this.target = target;
	}
}
