// Stand-in for the Baidu map SDK (can't be had here): options of a map made in code.
package com.baidu.mapapi.map;

public class BaiduMapOptions {
	/** No scale is drawn here, so this only returns the options. */
	public BaiduMapOptions scaleControlEnabled(boolean enabled) {
		return this;
	}
}
