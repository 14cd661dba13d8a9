/*
 * Gives the older fragments a solid root that takes touches, toast helpers that use the inherited
 * context, and a replace-and-back-stack navigation call. A subclass that overrides onViewCreated
 * must call super, or it loses both the touch handling and the default background.
 */
package com.garrivik.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the older fragments. They push each other into the host's container with
 * {@link #jump(int, Fragment)}; {@link #onBackPressed()} pops the top one. The fragment is the
 * touch listener of its root view and takes every touch, so none reaches a view below it. It is
 * a fragment of the main screen's kind, so the main screen's Back key reaches its onBackPressed.
 */
public class BaseFragment extends com.garrivik.app.base.BaseFragment implements View.OnTouchListener {

	/**
	 * A pushed fragment covers the one below it, so its root gets a plain background when its
	 * layout has none.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.setOnTouchListener(this);
		// Only a missing background is replaced, so a layout's own background, even a transparent
		// drawable, is kept.
		if (view.getBackground() == null) {
			view.setBackgroundResource(android.R.color.white);
		}
	}

	public void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public void toast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Replaces the container's fragment and adds the change to the back stack, so Back returns to
	 * this one (its view is then rebuilt).
	 */
	public void jump(int containerId, Fragment target) {
		// getActivity() returns null once the fragment is detached, so call this only while
		// attached. commit runs later, not at once, and throws if the host has already saved its
		// state.
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(containerId, target).addToBackStack(null).commit();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true marks every touch event as handled, including down, move and up.
		return true;
	}
}
