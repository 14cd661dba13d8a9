/*
 * When a gesture finishes, closes the activity hosting GestureFragment and ignores the view and
 * offsets.
 */
package com.garrivik.app.fragment;

import android.view.View;

import com.garrivik.app.gestures.GestureHelper;

class GestureFinishListener implements GestureHelper.OnGestureFinishListener{

	final GestureFragment fragment;
	
	GestureFinishListener(GestureFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onGestureFinish(View view, float dx, float dy) {
		fragment.getActivity().finish();
	}

}
