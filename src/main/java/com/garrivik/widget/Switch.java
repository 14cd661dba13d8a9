/*
 * A platform Switch under this package's name. Both constructors only pass their arguments on to
 * the superclass.
 */
package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * On/off toggle of the settings screens.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
