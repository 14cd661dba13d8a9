/*
 * Receives a tapped app item's view, its position and its AppInfo.
 */
package app.core.ui.listener;

import android.view.View;

import app.desktop.cache.AppInfo;

public interface OnAppClickListener {
	void onAppClick(View view, int position, AppInfo app);
}
