// Stand-in for the Baidu map SDK (can't be had here): screen/map point conversion (no map is drawn, so none).
package com.baidu.mapapi.map;

public final class Projection {
	private Projection() {
	}
}
