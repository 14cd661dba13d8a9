// Stand-in for the Baidu map SDK (can't be had here): what describes an overlay before it is added.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
	abstract Overlay createOverlay(BaiduMap map);
}
