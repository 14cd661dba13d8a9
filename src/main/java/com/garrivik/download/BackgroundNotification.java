/*
 * Tracks, through static fields, which of the app's activities are started and visible, and posts
 * status-bar notifications while none of them is. Activities report from their lifecycle:
 * cancelBackgroudNotificationIf on start registers the activity in activityStack, raises
 * mRunningActivityCount and removes any posted notification. The show...If methods on stop lower
 * the count and post an ongoing notification when it reaches zero, and
 * removeActivityFromRemainList drops a destroyed activity. When the stack empties, fini resets the
 * shared state, and the next start runs init again. The online, downloading and download-finished
 * notifications share the id R.string.app_name, so each replaces the last, while new-message
 * notifications use R.string.exit and appear alongside them.
 */
package com.garrivik.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.garrivik.yantuyun.R;

import java.util.Date;
import java.util.Stack;

public class BackgroundNotification {

	private static boolean mInited = false;// 提醒初始化标志
	private static Context mContext = null;// 为生成的通知建立入口

	private static String TAG = "BackgroundNotification";
	/**通知条目的ID*/
	private static final int BACKGROUD_APPEND_ID = 0;
	private static final int DOWNLOAD_APPEND_ID = 1;
	private static final int MSG_APPEND_ID = 2;

	private static int mRunningActivityCount = 0;// 当前程序正在运行(可见)的Activity个数
	private static boolean mNotificationExist = false;// 程序退出时，是否有通知条目存在

	private static boolean mOffline = false;// 本次程序是否进入过离线状态
	private static boolean mChatInited = false;// 后台进程标志
	/**
	 * The two running references hold the two most recently started activities; the stop handlers
	 * clear or promote them.
	 */
	private static Activity mTopStopedActivity, mTopRunningActivity,
			mBottomRunningActivity;// 当前应用程序最顶部停止状态的Activity实例，(可见)的Activity实例

	/**存放所有的(退出时除外)后台活动*/
	private static Stack<Activity> activityStack = null;

	/**通知实例:后台在线状态的,下载相关的,新消息的*/
	private static Notification backgroudNotif = null, downloadNotif = null,
			msgNotif = null;

	/**
	 * Resets counters and flags, creates a new empty stack, then cancels anything posted under
	 * R.string.app_name. It leaves msgNotif and the three activity references as they were. The
	 * start and message-cancel paths call it lazily when not initialized.
	 */
	public static void init(Context context) {

		Log.d(TAG, "-->[init]:" + context);

		mContext = context;
		mRunningActivityCount = 0;
		mNotificationExist = false;
		backgroudNotif = null;
		downloadNotif = null;
		mInited = true;

		mChatInited = true;

		mOffline = false;

		activityStack = new Stack<Activity>();

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);

	}

	/**清理所有的变量*/
	private static void fini() {

		Log.d(TAG, "-->[fini]");

		mRunningActivityCount = 0;

		// The entry is cancelled only if one was recorded as posted. mContext is nulled below, so
		// methods that read it must not run again until init has.
		if (mNotificationExist) {
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.string.app_name);
			mNotificationExist = false;
		}

		backgroudNotif = null;
		downloadNotif = null;

		mChatInited=false;
		mInited = false;
		mContext = null;

		activityStack = null;
	}

	/**启动后台通知*/
	public static void showBackgroudNotificationIf(Activity activityObj,
			boolean isActivityfinished) {

		// Returns early before init and after fini, when activityStack is null.
		if(!mChatInited){
			return;
		}
		
		Log.d(TAG, "-->[activity stop]:" + activityObj.toString());
		// Only activities registered on start are counted, so a stop from an unregistered activity
		// leaves the count unchanged.
		if (activityStack.contains(activityObj)) {
			mRunningActivityCount--;
			if (isActivityfinished) {
				/**前台activity正常结束，从集合栈中删除*/
				Log.d(TAG, "-->[remove Activity From activityStack]:"
						+ activityObj);
				activityStack.remove(activityObj);

				if (mTopRunningActivity != null
						&& mTopRunningActivity.equals(activityObj)) {
					// Promotes the previously started activity so getRunningActivity still returns
					// one, e.g. with A then B started, B finishing makes A the top again.
					mTopRunningActivity = mBottomRunningActivity;
				}

				// The last tracked activity finishing means the app is leaving, so state is reset
				// and no background notification is posted.
				if (activityStack.size() == 0) {
					fini();
					return;
				}
			} else {
				/**前台activity由于一些意外被停止,记录停止的activity，供跳转，以及清空最顶部正在运行activity*/
				mTopStopedActivity = activityObj;
				// A stopped but unfinished activity stays in the stack but is no longer visible,
				// so it is cleared from whichever running slot holds it.
				if (mTopRunningActivity != null
						&& mTopRunningActivity.equals(activityObj)) {
					mTopRunningActivity = null;
				}

				if (mBottomRunningActivity != null
						&& mBottomRunningActivity.equals(activityObj)) {
					mBottomRunningActivity = null;
				}
			}

			Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
			Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);

			// Zero means no tracked activity is visible: A started (1), B started (2), A stopped
			// (1), B stopped (0) posts the notification here.
			if (mRunningActivityCount <= 0) {
				// The explicit launcher intent with NEW_TASK and RESET_TASK_IF_NEEDED makes a tap
				// behave like the app icon, bringing an existing task forward.
				Intent intent = new Intent();
				String packClass = "com.garrivik.yantuyun.activity.StartActivity";
				ComponentName componentName = new ComponentName(
						"com.garrivik.yantuyun", packClass);
				intent.setComponent(componentName);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);

				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				PendingIntent contentIntent = PendingIntent.getActivity(
						mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

				long when = System.currentTimeMillis();
				backgroudNotif = new Notification(
						R.drawable.ic_launcher,
						mContext.getString(R.string.notification_running),
						when);
				// The ongoing flag keeps the user from swiping the entry away; it stays until an
				// activity start cancels the app-name id.
				backgroudNotif.flags |= Notification.FLAG_ONGOING_EVENT;
				backgroudNotif.contentIntent = contentIntent;
				backgroudNotif.contentView = new RemoteViews(
						mContext.getPackageName(),
						R.layout.notification_online);

				Date date = new Date(when);

				String time = null;
				// A time from today is shown as a clock time in the device's format, anything
				// older as a date.
				if (DateUtils.isToday(when)) {
					time = DateFormat.getTimeFormat(mContext).format(date);
				} else {
					time = DateFormat.getDateFormat(mContext).format(date);
				}

				backgroudNotif.contentView.setTextViewText(R.id.time, time);
				NotificationManager notificationManager = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.notify(
						R.string.app_name,
						backgroudNotif);

				// Recorded so the start path and fini know there is an entry to cancel.
				mNotificationExist = true;
			}
		}
	}

	/**更新后台通知*/
	public static void UpdateBackgroudNotification(String msg) {

		Log.d(TAG, "-->[Update backgroud notification]: " + msg);
		// Does nothing unless the online notification is posted, since backgroudNotif is nulled on
		// start and in fini. Reposting under the same id replaces the shown entry with the new
		// time, text and ticker.
		if (backgroudNotif != null) {

			long when = System.currentTimeMillis();
			Date date = new Date(when);

			String time = null;
			if (DateUtils.isToday(when)) {
				time = DateFormat.getTimeFormat(mContext).format(date);
			} else {
				time = DateFormat.getDateFormat(mContext).format(date);
			}
			backgroudNotif.contentView.setTextViewText(R.id.time, time);

			backgroudNotif.contentView.setTextViewText(R.id.text2, msg);

			backgroudNotif.tickerText = msg;

			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(R.string.app_name, backgroudNotif);
		}
	}

	/**
	 * 显示下载中通知. activityObj:当前activity实例 activityfinished:activity是否伴随退出
	 * */
	public static void showDownLoadingNotificationIf(Activity activityObj,
			boolean isActivityfinished) {

		// Unlike the handler above, this leaves the running and stopped activity references
		// untouched.
		if (mInited) {

			Log.d(TAG, "-->[activity stop]:" + activityObj);
			if (activityStack.contains(activityObj)) {
				mRunningActivityCount--;
				// The finished path posts nothing even when the count reaches zero; only a merely
				// stopped activity can bring up the progress notification.
				if (isActivityfinished) {
					Log.d(TAG, "-->[remove Activity From activityStack]:"
							+ activityObj);
					activityStack.remove(activityObj);

					if (activityStack.size() == 0) {
						fini();
						return;
					}
				} else {
					Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
					Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);

					if (mRunningActivityCount <= 0) {
						Intent intent = new Intent();
						String packClass = "com.garrivik.yantuyun.activity.StartActivity";
						ComponentName componentName = new ComponentName(
								"com.garrivik.yantuyun", packClass);
						intent.setComponent(componentName);
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

						PendingIntent contentIntent = PendingIntent
								.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);

						long when = System.currentTimeMillis();
						downloadNotif = new Notification(
								R.drawable.ic_launcher,
								mContext.getString(R.string.notification_downloading),
								when);
						downloadNotif.flags |= Notification.FLAG_ONGOING_EVENT;
						downloadNotif.contentIntent = contentIntent;

						downloadNotif.contentView = new RemoteViews(mContext
								.getPackageName(), R.layout.notification_downloading);
						String msg = mContext
								.getString(R.string.notification_downloading)
								+ " 0%";
						downloadNotif.contentView.setTextViewText(R.id.text1,
								msg);
						// The bar's maximum is fixed at 100, so later progress values are
						// percentages; it starts empty to match the 0% text.
						downloadNotif.contentView.setProgressBar(
								R.id.downloadbar, 100, 0, false);

						NotificationManager notificationManager = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(
								R.string.app_name, downloadNotif);

						mNotificationExist = true;
					}
				}
			}
		}
	}

	/**在下载时，更新通知进度条*/
	public static void UpdateDownLoadingNotification(int progress) {

		Log.d(TAG, "-->[Update DownLoading progress]: " + progress + "%");
		// Ignored once an activity start has dropped downloadNotif, until a later stop posts a new
		// one. E.g. progress 45 fills the bar to 45 of 100 and appends " 45%" to the label.
		if (downloadNotif != null) {
			downloadNotif.contentView.setProgressBar(R.id.downloadbar, 100,
					progress, false);

			String msg = mContext
					.getString(R.string.notification_downloading)
					+ " "
					+ progress + "%";

			downloadNotif.contentView.setTextViewText(R.id.text1, msg);
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(R.string.app_name, downloadNotif);
		}
	}

	public static void showMsgNotification(Context context, String msg) {
		
		// Skipped before init and after fini.
		if(!mChatInited){
			return;
		}
		
		String packClass = "com.garrivik.yantuyun.activity.StartActivity";
		ComponentName componentName = new ComponentName(
				"com.garrivik.yantuyun", packClass);
		Intent intent = new Intent();
		intent.setComponent(componentName);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				intent, PendingIntent.FLAG_IMMUTABLE);

		long when = System.currentTimeMillis();
		msgNotif = new Notification(
				R.drawable.ic_launcher,
				mContext.getString(R.string.new_message),
				when);
		// Auto-cancel removes this entry when the user taps it.
		msgNotif.flags |= Notification.FLAG_AUTO_CANCEL;
		msgNotif.contentIntent = contentIntent;

		msgNotif.contentView = new RemoteViews(mContext.getPackageName(),
				R.layout.notification_online);

		Date date = new Date(when);

		String time = null;
		if (DateUtils.isToday(when)) {
			time = DateFormat.getTimeFormat(mContext).format(date);
		} else {
			time = DateFormat.getDateFormat(mContext).format(date);
		}
		msgNotif.contentView.setTextViewText(R.id.time, time);
		msgNotif.contentView.setTextViewText(R.id.text2, msg);

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A separate id keeps this from replacing the online or download notification.
		notificationManager.notify(R.string.exit, msgNotif);

	}

	public static void cancelMsgNotificationIf(Activity activityObj) {
		
		if (!mInited) {
			init(activityObj.getApplicationContext());
		}
		
		// Cancels only when msgNotif is set and mNotificationExist is true.
		if (msgNotif != null && mNotificationExist) {
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.string.exit);

			msgNotif = null;
		}
	}
	
	/**
	 * 在软件完成下载后通知 
	 * @param result 0-完成,-1-失败,-2-磁盘空间不足
	 * */
	public static void showDownLoadFinishNotification(Activity activityObj,
			int result) {
		Log.d(TAG, "-->[show DownLoad Finish Notification result]: " + result);

		// Shown only while no tracked activity is visible.
		if (mInited&&mRunningActivityCount <= 0) {
			String msg=null;
			// A result other than 0, -1 or -2 leaves msg null, so the notice has no ticker or
			// text.
			switch(result){
			case 0:
				msg=mContext.getString(R.string.notification_download_complete);
				break;
			case -1:
				msg=mContext.getString(R.string.notification_download_fail);
				break;
			case -2:
				msg=mContext.getString(R.string.insufficient_storage_space);
				break;
			}
			
			Intent intent = new Intent();
			String packClass = "com.garrivik.yantuyun.activity.StartActivity";
			ComponentName componentName = new ComponentName(
					"com.garrivik.yantuyun", packClass);
			intent.setComponent(componentName);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					intent, PendingIntent.FLAG_IMMUTABLE);

			long when = System.currentTimeMillis();

			// Reusing downloadNotif and the app-name id replaces the progress notification in
			// place.
			downloadNotif = new Notification(
					R.drawable.ic_launcher,
					msg,
					when);
			// Assigning flags instead of OR-ing drops the ongoing flag, so the notice can be
			// dismissed and goes away on tap; DEFAULT_ALL adds the default sound, vibration and
			// lights.
			downloadNotif.flags = Notification.FLAG_AUTO_CANCEL;
			downloadNotif.defaults = Notification.DEFAULT_ALL;
			downloadNotif.contentIntent = contentIntent;

			downloadNotif.contentView = new RemoteViews(mContext
					.getPackageName(), R.layout.notification_online);

			Date date = new Date(when);

			String time = null;
			if (DateUtils.isToday(when)) {
				time = DateFormat.getTimeFormat(mContext).format(date);
			} else {
				time = DateFormat.getDateFormat(mContext).format(date);
			}

			downloadNotif.contentView.setTextViewText(R.id.time, time);

			downloadNotif.contentView.setTextViewText(R.id.text2, msg);

			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(
					R.string.app_name, downloadNotif);

			mNotificationExist = true;
		}
	}

	/** 取消后台通知 */
	public static void cancelBackgroudNotificationIf(Activity activityObj) {

		if (!mInited) {
			init(activityObj.getApplicationContext());
		}

		Log.d(TAG, "-->[activity start]:" + activityObj.toString());
		// The previous top moves into the bottom slot, keeping the two most recent starts.
		mBottomRunningActivity = mTopRunningActivity;
		mTopRunningActivity = activityObj;

		// Registration happens once per activity, but the count rises on every call, matching one
		// decrement per stop.
		if (!activityStack.contains(activityObj)) {
			Log.d(TAG, "-->[add Activity From activityStack]:" + activityObj);
			activityStack.add(activityObj);
		}

		Log.d(TAG, "-->[activityStack]:" + activityStack.toString());
		mRunningActivityCount++;
		Log.d(TAG, "-->[mRunningActivity]:" + mRunningActivityCount);

		// Coming to the foreground removes any posted background or download notification.
		// Dropping downloadNotif and backgroudNotif stops further reposts.
		if (mNotificationExist) {
			NotificationManager notificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(R.string.app_name);
			mNotificationExist = false;
			downloadNotif = null;
			backgroudNotif = null;
		}
	}

	/** 从集合栈中删除相关activity */
	public static void removeActivityFromRemainList(Activity activityObj) {

		if(!mChatInited){
			return;
		}
		
		// Unlike the stop handlers, this leaves mRunningActivityCount unchanged, so the caller
		// should already have reported the stop.
		if (activityStack.contains(activityObj)) {
			Log.d(TAG, "-->[remove Activity From activityStack]:" + activityObj);
			activityStack.remove(activityObj);
		}

		if (activityStack.size() == 0) {
			fini();
		}

	}

	/** 查询程序退出前被停止过的最顶部的前台页面 */
	public static Activity getTopStopedActivity() {
		// Neither init nor fini clears this, so it can still refer to an activity from before the
		// last reset.
		return mTopStopedActivity;
	}

	/** 获取正在运行中最接近用户页面的一个实例，只返回一个实例 */
	public static Activity getRunningActivity() {
		return mTopRunningActivity;
	}

	public static boolean isAppRunningBackground() {
		// True only when initialized, at least one activity is tracked and none is visible;
		// mChatInited is checked first so a null stack is never read.
		return mChatInited && !activityStack.isEmpty()
				&& mRunningActivityCount == 0;
	}

}
