/*
 * Reads the installed version of a package and fetches the latest published version from a server
 * URL. The lookups return -1 or "" when the package is not found. getNewVersion returns null when
 * offline or on any failure, and a Version with no fields set when the server returns an empty
 * array.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.garrivik.bean.Version;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckUpdateUtils {
	private static final String TAG = "CheckUpdateUtils";

	public static int getVersionCode(Context context, String packageName) {
		int versionCode = -1;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionCode;
	}

	public static String getVersionName(Context context, String packageName) {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage());
		}
		return versionName;
	}

	public static Version getNewVersion(Context context, String serverInfo) {
		Version version = new Version();
		if (!NetworkUtils.isNetworkConnected(context)) {
			version = null;
		} else {
			try {
				// 从serverInfo获取版本信息（JSON数组），包含
				// versionName，versionCode，downloadServer，appName，apkFile，force_update，versiondescribed
				String nowVersion = HttpUtils_2.getData(serverInfo, "GBK");
				JSONArray array = new JSONArray(nowVersion);
				if (array.length() > 0) {
					JSONObject obj = array.getJSONObject(0);
					version.setAppName(obj.getString("appName"));
					version.setForce_update(obj.getBoolean("force_update"));
					version.setVersionName(obj.getString("versionName"));
					// versionCode arrives as a string. Non-numeric text makes parseInt throw,
					// which the catch turns into a null result.
					version.setVersionCode(Integer.parseInt(obj.getString("versionCode")));
					version.setDownloadServer(obj.getString("downloadServer"));
					version.setApkFile(obj.getString("apkFile"));
					version.setVersiondescribed(obj.getString("versiondescribed"));
				}
			} catch (Exception e) {
				version = null;
				Log.e(TAG, "getNewVersion error "+e.getMessage());
			}
		}
		return version;
	}
}
