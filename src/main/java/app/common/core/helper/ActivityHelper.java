package app.common.core.helper;

import com.garrivik.app.activity.MainActivity;

/**
 * Set-up of the main screen done from outside it.
 */
public class ActivityHelper {

	/**
	 * The main screen already builds its tabs, menu and listeners itself; no caller shows anything
	 * further to set up here.
	 */
	public static void init(MainActivity activity) {
	}
}
