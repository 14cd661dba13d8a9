/*
 * Shared constants: handler message codes, intent extra keys and actions, server and file
 * locations, and on-device save folders. All are static final, so their values are fixed once the
 * class loads.
 */
package com.garrivik.yantuyun;

import android.os.Environment;

public class Globals {

	/**
	 * Handler codes run consecutively from 1000 to 1004; handlers switch on them, so each one must
	 * stay distinct.
	 */
	public static final int MSG_NETWORK_ERROR = 1000;
	public static final int MSG_TIME_OUT = MSG_NETWORK_ERROR + 1;
	public static final int MSG_EXCPTION = MSG_NETWORK_ERROR + 2;
	public static final int MSG_SUCCESS = MSG_NETWORK_ERROR + 3;
	public static final int MSG_FAILURE = MSG_NETWORK_ERROR + 4;

	public static final String APP_TAG = "yantuyun";

	// 服务地址
	public static final String SERVER_ADDRESS = "service.vendor.example:8080";
	
	public static final String UPDATE_URL = "http://files.vendor.example/beidouyun_version.json";

	public static final String UPLOAD_URL = "http://files.vendor.example:8080/fileUpload/Upload";
	
	public static final String FILE_URL = "http://files.vendor.example/";
	
	public static final String ALIPAY_NOTI_URL = "http://service.vendor.example:8080/rcserver/notifyUrl.jsp";

	// intent extra data
	public static final String EXTRA_ID = "id";
	/**
	 * Keys for intent extras; the sender and the receiver must use exactly the same string as
	 * written here.
	 */
	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_PROGRESS = "progeerss";
	public static final String EXTRA_TOTAL = "total";
	public static final String EXTRA_WHAT = "what";

	/**
	 * Package name and fully qualified class name of the start activity.
	 */
	public static final String PKG = "com.garrivik.yantuyun";
	public static final String CLS = "com.garrivik.yantuyun.activity.StartActivity";

	/**
	 * Each path is resolved once from the external storage root when the class loads, and each
	 * ends in a slash so a file name can be appended.
	 */
	public static final String IMAGE_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/yantuyun/Images/";

	public static final String VOICE_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/yantuyun/Voice/";
	
	public static final String FILE_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/yantuyun/File/";

	public static final String TEMP_SAVEPATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/yantuyun/Temp/";

	/** Intent condition action */
	public static final String ACTION_EVENT = PKG + ".action.event";
	/**
	 * Actions are PKG plus a suffix, e.g. com.garrivik.yantuyun.action.progress.
	 */
	public static final String ACTION_PROGRESS = PKG + ".action.progress";
	public static final String ACTION_REFRESH = PKG + ".action.refresh";

	public static final String EXTRA_IS_FORCE_UPDATE = "extra.EXTRA_IS_FORCE_UPDATE";

	public static final String EXTRA_UPDATE_URL = "extra.EXTRA_UPDATE_URL";

	public static final String EXTRA_UPDATE_VERSION = "extra.EXTRA_UPDATE_VERSION";

	public static final long PILINT_ONLINE_TIME_LIMIT = 30000;

	/** Event condition value */
	public static final int EVENT_BIND_FAILURE = 0;
	/**
	 * Event values count up from 0 and form a separate set from the handler codes.
	 */
	public static final int EVENT_BIND_CONFLICT = EVENT_BIND_FAILURE + 1;
	public static final int EVENT_REFRESH_CONTACT = EVENT_BIND_FAILURE + 2;

	// Baidu push
	public static final String BAIDU_PUSH_APPID = "YOUR_BAIDU_PUSH_APPID";
}
