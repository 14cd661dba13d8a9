/*
 * Sets up the image loader, the chat SDK and the WeChat API once the process starts, and keeps a
 * list of open activities. The list lets them all be finished together, optionally followed by
 * ending the process.
 */
package com.garrivik.yantuyun;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import android.app.Activity;
import android.app.Application;

import com.easemob.applib.controller.HXSDKHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 应用：初始化图片加载、环信聊天和微信，并记录打开的界面以便统一关闭
 */
public class CommonApp extends Application {

	private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Set in onCreate, so getInstance returns null until the application has been created.
	 */
	private static CommonApp instance;

	public static IWXAPI wxApi;

	/**
	 * The same object as wxApi once onCreate has run; both are null before.
	 */
	public static IWXAPI api;

	private List<Activity> activityList = new LinkedList<Activity>();

	public static CommonApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		HXSDKHelper.getInstance().init(this);
		wxApi = WXAPIFactory.createWXAPI(this, WX_APP_ID, true);
		wxApi.registerApp(WX_APP_ID);
		api = wxApi;
	}

	/**
	 * 记录界面，并移除已关闭的界面
	 */
	public void addActivity(Activity activity) {
		// Finishing activities are pruned before each add, so the list does not grow with closed
		// screens; an activity added twice is kept twice.
		for (Iterator<Activity> it = activityList.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		activityList.add(activity);
	}

	/**
	 * 关闭所有记录的界面
	 */
	public void finishAllActivity() {
		for (Activity activity : activityList) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// finish() only asks each activity to close, so the list is emptied here rather than as
		// they are destroyed.
		activityList.clear();
	}

	/**
	 * 退出应用
	 */
	public void exitApp() {
		finishAllActivity();
		// The process ends right after the finish requests, so nothing after this call runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
