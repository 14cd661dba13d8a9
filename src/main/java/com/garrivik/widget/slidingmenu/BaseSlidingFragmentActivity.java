/*
 * Routes every setContentView and setBehindContentView variant into one SlidingMenu that onCreate
 * creates, so these calls work only after super.onCreate has run. The resource and plain-View
 * variants fill in MATCH_PARENT parameters and end in the two-argument forms. Those forms put the
 * view into the content layer or the menu layer and then install the SlidingMenu as the window's
 * content, once only. The SlidingActivityBase methods pass straight to the same SlidingMenu.
 */
package com.garrivik.widget.slidingmenu;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

/**
 * FragmentActivity whose content lies in a SlidingMenu. Set the menu with setBehindContentView()
 * and the content with setContentView(), as usual.
 */
public class BaseSlidingFragmentActivity extends FragmentActivity implements SlidingActivityBase {
	protected Context context;
	protected SlidingMenu slidingMenu;
	private boolean contentAttached = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with a null root drops the layout root's own layout attributes, and the
		// MATCH_PARENT parameters from the next overload take their place.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// The params are copied into FrameLayout.LayoutParams, keeping width and height, because
		// SlidingMenu's layers are FrameLayouts.
		slidingMenu.setContent(view, new FrameLayout.LayoutParams(params));
		attachSlidingMenu();
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		slidingMenu.setMenu(view, new FrameLayout.LayoutParams(layoutParams));
		attachSlidingMenu();
	}

	@Override
	public void setBehindContentView(View view) {
		setBehindContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	/**
	 * The menu is put in the window as soon as either part is set, so fragments can be added to
	 * containers in the menu before the content is set.
	 */
	private void attachSlidingMenu() {
		if (!contentAttached) {
			// The flag is set before the call, so a part set later only swaps a layer's child
			// instead of installing the SlidingMenu again.
			contentAttached = true;
			super.setContentView(slidingMenu);
		}
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	public void showContent() {
		slidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		slidingMenu.showMenu();
	}

	/**
	 * There is one menu only; this shows it.
	 */
	@Override
	public void showSecondaryMenu() {
		slidingMenu.showMenu();
	}

	/**
	 * Only the content view slides; the title bar, if any, stays whatever is set here.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean b) {
	}

	/**
	 * Replaces what containerId shows with fragment; back brings the earlier one back.
	 */
	public void showFragment(int containerId, Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment)
				.addToBackStack(null).commit();
	}

	public void showToast(int resId) {
		// Uses the context set in onCreate, so this works only after onCreate has run.
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
