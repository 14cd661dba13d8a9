// Stand-in for the Baidu map SDK (can't be had here): where a view added to a MapView belongs on the map.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

/** Kept with the view; the MapView draws no map, so it lays the view out as a plain child. */
public final class MapViewLayoutParams extends ViewGroup.LayoutParams {
	/**
	 * Only mapMode exists here; the SDK also has absoluteMode, which places a view at a screen
	 * point.
	 */
	public enum ELayoutMode {
		mapMode
	}

	public final ELayoutMode layoutMode;
	public final LatLng position;
	public final int alignX;
	public final int alignY;
	public final int yOffset;

	private MapViewLayoutParams(Builder builder) {
		super(builder.width, builder.height);
		layoutMode = builder.layoutMode;
		position = builder.position;
		alignX = builder.alignX;
		alignY = builder.alignY;
		yOffset = builder.yOffset;
	}

	public static final class Builder {
		private ELayoutMode layoutMode;
		private LatLng position;
		private int width = WRAP_CONTENT;
		private int height = WRAP_CONTENT;
		private int alignX;
		private int alignY;
		private int yOffset;

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder width(int width) {
			this.width = width;
			return this;
		}

		public Builder height(int height) {
			this.height = height;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(this);
		}
	}
}
