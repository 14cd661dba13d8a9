// Stand-in for the Baidu map SDK (can't be had here): a map's overlays, type and status.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.baidu.mapapi.model.LatLng;

/**
 * Keeps what is added and set, and reports status changes and the first load to the listeners.
 * Nothing is drawn, so no marker or point of the map can be clicked.
 */
public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 21;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChangeStart(MapStatus status);

		void onMapStatusChange(MapStatus status);

		void onMapStatusChangeFinish(MapStatus status);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private int mapType = MAP_TYPE_NORMAL;
	private MapStatus mapStatus = new MapStatus(12, null);
	private boolean loaded;
	private OnMapLoadedCallback loadedCallback;
	private OnMapStatusChangeListener statusChangeListener;

	BaiduMap() {
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/** The overlays on the map, oldest first. */
	public List<Overlay> getOverlays() {
		return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
	}

	public void clear() {
		overlays.clear();
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public int getMapType() {
		return mapType;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setMapStatus(MapStatusUpdate update) {
		float zoom = Float.isNaN(update.zoom) ? mapStatus.zoom + update.zoomBy : update.zoom;
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		mapStatus = new MapStatus(zoom, update.target != null ? update.target : mapStatus.target);
		// All three callbacks come at once, on the caller's thread, with the final status, whereas
		// the SDK spreads them over the move.
		if (statusChangeListener != null) {
			statusChangeListener.onMapStatusChangeStart(mapStatus);
			statusChangeListener.onMapStatusChange(mapStatus);
			statusChangeListener.onMapStatusChangeFinish(mapStatus);
		}
	}

	/** No animation here: the status is set at once. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	void loaded() {
		if (!loaded) {
			loaded = true;
			if (loadedCallback != null) {
				loadedCallback.onMapLoaded();
			}
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		loadedCallback = callback;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		statusChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
	}
}
