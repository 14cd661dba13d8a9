/*
 * Base activity for screens that keep a reference to themselves in a protected field and show
 * short toasts from either a string or a string resource id.
 */
package com.garrivik.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

/**
 * Base of the older screens: keeps the activity as {@link #context} and shows short toasts.
 */
public class BaseActivity extends FragmentActivity {

	protected Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The field stays null until this runs, so subclasses read it only after calling
		// super.onCreate.
		context = this;
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}
}
