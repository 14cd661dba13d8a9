/*
 * Replaces Robolectric's shadows of TabHost and TabSpec with empty ones, so their own framework
 * code runs.
 */
package com.garrivik.yantuyun;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow puts the tab views in the TabHost instead of its TabWidget;
 * these empty shadows take the place of it and of its TabSpec shadow, so TabHost runs as on a
 * device (listed in robolectric.properties).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/**
	 * TabSpec has a shadow of its own, so it needs a separate empty class.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
