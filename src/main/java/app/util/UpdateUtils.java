/*
 * Looks up installed versions and the server's newest version for update checks. Version code and
 * name come from CheckUpdateUtils, and install checks ask PackageManager directly. parseUpdateInfo
 * packs the newest version into a Task by reusing its fields, so readers must unpack them by the
 * same mapping.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.garrivik.app.bean.Task;
import com.garrivik.bean.Version;
import com.garrivik.utils.CheckUpdateUtils;

public class UpdateUtils {

	/**
	 * -1 when the package is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
		return CheckUpdateUtils.getVersionCode(context, packageName);
	}

	/**
	 * "" when the package is not installed.
	 */
	public static String getVersionName(Context context, String packageName) {
		return CheckUpdateUtils.getVersionName(context, packageName);
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		// Same answer as isAppInstalled.
		return isAppInstalled(context, packageName);
	}

	/**
	 * The newest version the server names, read like {@link CheckUpdateUtils#getNewVersion}; null
	 * when offline or when the file cannot be read. The task keeps the version name as start time,
	 * the download server as end time and the apk file as title (the download url is the two
	 * joined), and the force flag as completed.
	 */
	public static Task parseUpdateInfo(Context context, String url) {
		Version version = CheckUpdateUtils.getNewVersion(context, url);
		if (version == null) {
			return null;
		}
		Task task = new Task();
		// The version code keeps its own field; only the other four values are stored under
		// unrelated names.
		task.setLatestVersionCode(version.getVersionCode());
		task.setStartTime(version.getVersionName());
		task.setEndTime(version.getDownloadServer());
		task.setTitle(version.getApkFile());
		task.setCompleted(version.getForce_update());
		return task;
	}
}
