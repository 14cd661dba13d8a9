/*
 * Receives the view and position of a long-pressed app item.
 */
package app.core.ui.listener;

import android.view.View;

public interface OnAppLongClickListener {
	void onAppLongClick(View view, int position);
}
