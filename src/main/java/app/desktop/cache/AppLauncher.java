/*
 * Static helpers that search cached AppInfo lists by id and open an app by its appType. A native
 * app is started by component when installed and otherwise sent to the download screen. A web app
 * opens in a web view with the user's id and token added to its URL. Unsupported types show a
 * toast.
 */
package app.desktop.cache;

import app.desktop.ChatConfig;
import app.util.ToastUtils;
import app.util.UpdateUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.garrivik.app.activity.AppDownloadActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.WebviewActivity;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

public class AppLauncher {

	/**
	 * Returns the first entry whose id equals the given one, or null when none matches.
	 */
	public static AppInfo findAppById(List<AppInfo> appCacheList, String id) {
		for (AppInfo app : appCacheList) {
			if (app.getId().equals(id)) {
				return app;
			}
		}
		return null;
	}

	public static void deleteApkFile(AppInfo app) {

		// The file name comes from id and versionCode; for example, id abc with versionCode 12
		// gives abc_12.apk. So only the file for this object's versionCode is removed.
		File apkFile = new File(ChatConfig.apkDir, app.getId() + "_" + app.getVersionCode() + ".apk");
		if (apkFile.exists()) {
			apkFile.delete();
		}
	}

	/**
	 * 按appType分发：1 检查平台，2 提示平台不支持，3 启动或下载本地应用，4 打开网页
	 */
	public static void openApp(Activity a, AppInfo app) {
		int type = app.getAppType();
		// Types other than 1 to 4 do nothing. Type 1 shows a toast only when subType is not 1.
		switch (type) {
		case 1:
			showUnsupportedType(a, app);
			break;
		case 2:
			showPlatformNotSupported(a, app);
			break;
		case 3:
			launchOrDownload(a, app);
			break;
		case 4:
			openWebApp(a, app);
			break;
		}
	}

	public static boolean isUpdateNeeded(Context c, AppInfo app) {
		return UpdateUtils.getVersionCode(c, app.getPackageName()) < app.getVersionCode();
	}

	public static boolean hasNewerVersion(List<AppInfo> appCacheList, AppInfo currentApp) {
		for (AppInfo app : appCacheList) {
			// Only a strictly greater versionCode for the same id counts as newer.
			if (app.getId().equals(currentApp.getId()) && app.getVersionCode() > currentApp.getVersionCode()) {
				return true;
			}
		}
		return false;
	}

	public static void launchOrDownload(Activity a, AppInfo app) {
		// if app is installed, just open it;
		// else, start download activity.
		if (UpdateUtils.isAppInstalled(a, app.getPackageName())) {
			// delete apk file
			deleteApkFile(app);
			// 通过bundle向子应用传递用户id、token、语言、父级应用包名和扩展参数
			Bundle bundle = new Bundle();
			String userId = AppPreferences.getUserId(a);
			bundle.putString("userId", userId);
			String token = AppPreferences.getToken(a);
			bundle.putString("token", token);
			bundle.putInt("lang", AppPreferences.getLang(a));
			bundle.putString("pkg", "com.garrivik.yantuyun");

			try {
				JSONObject extraJson = new JSONObject();
				extraJson.put("pad_custom", AppPreferences.isPadCustom(a));
				extraJson.put("pole_hight", AppPreferences.getPoleHeight(a));
				bundle.putString("extra", extraJson.toString());

				Intent intent = new Intent();
				// The target activity is the class name held in para, inside packageName. If
				// starting it throws, the exception is only printed.
				ComponentName comp = new ComponentName(app.getPackageName(), app.getPara());
				intent.setComponent(comp);
				intent.putExtras(bundle);
				a.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			AppDownloadActivity.start(a, app, false);
		}
	}

	public static boolean containsApp(List<AppInfo> appCacheList, String id) {
		for (AppInfo a : appCacheList) {
			if (a.getId().equals(id)) {
				return true;
			}
		}
		return false;
	}

	public static void openWebApp(Context c, AppInfo app) {
		// 向网页应用传递用户id与token
		String postFix = "?userId=" + AppPreferences.getUserId(c) + "&token=" + AppPreferences.getToken(c);
		// A URL that already has a query string gets the parameters joined with & instead of a new
		// query starting with ?.
		if (app.getAppUrl().contains("?")) {
			postFix = "&userId=" + AppPreferences.getUserId(c) + "&token=" + AppPreferences.getToken(c);
		}
		// The context must be a FragmentActivity, or this cast throws.
		WebviewActivity.jump((FragmentActivity) c, app.getName(), app.getAppUrl() + postFix);
	}

	public static void showUnsupportedType(Context c, AppInfo app) {
		int subType = app.getSubType();
		if (subType != 1) {
			ToastUtils.show(c, c.getString(R.string.platform_no_support));
			return;
		}
	}

	public static void showPlatformNotSupported(Context c, AppInfo app) {
		ToastUtils.show(c, c.getString(R.string.platform_no_support));
	}
}
