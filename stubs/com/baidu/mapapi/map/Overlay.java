// Stand-in for the Baidu map SDK (can't be had here): something added to a map.
package com.baidu.mapapi.map;

public abstract class Overlay {
	private final BaiduMap map;

	Overlay(BaiduMap map) {
		this.map = map;
	}

	public void remove() {
		map.removeOverlay(this);
	}
}
