// Stand-in for the Baidu map SDK (can't be had here): a marker's image.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
	/** The drawable resource of the image. */
	public final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
