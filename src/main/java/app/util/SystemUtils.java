/*
 * Runtime permission helpers, plus the device's Android id and a one-button message dialog.
 * checkAppListPermission asks only when the system defines the app-list permission. It asks
 * through checkPermission, which requests the permission with code 100 and answers false until it
 * is granted.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class SystemUtils {

	private static final int REQUEST_PERMISSION = 100;
	/** Permission some systems ask before an app may list the installed apps. */
	private static final String GET_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS";

	/**
	 * True when the permission is granted. Otherwise an activity asks the user for it, and the
	 * caller tries again later.
	 */
	public static boolean checkPermission(Context context, String permission) {
		if (ContextCompat.checkSelfPermission(context, permission)
				== PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		// Without an activity nothing is requested and the answer stays false.
		if (context instanceof Activity) {
			ActivityCompat.requestPermissions((Activity) context, new String[] { permission },
					REQUEST_PERMISSION);
		}
		return false;
	}

	/**
	 * Asks for the permission to list the installed apps where the system has one.
	 */
	public static void checkAppListPermission(Context context) {
		try {
			// NameNotFoundException means this system has no such permission, so there is nothing
			// to ask for.
			context.getPackageManager().getPermissionInfo(GET_INSTALLED_APPS, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		checkPermission(context, GET_INSTALLED_APPS);
	}

	/**
	 * The device's Android id.
	 */
	public static String getDeviceId2(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void showTipDialog(Context context, String message) {
		// A null listener on OK just closes the dialog.
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
