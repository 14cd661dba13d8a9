package com.garrivik.app.gestures;

import android.view.View;

/**
 * Gesture callbacks of the gesture screens.
 */
public class GestureHelper {

	/**
	 * Called when a gesture on view ends, with how far it moved in x and y.
	 */
	public interface OnGestureFinishListener {
		void onGestureFinish(View view, float dx, float dy);
	}
}
