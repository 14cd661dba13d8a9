package app.util;

import android.app.Activity;

import com.garrivik.utils.SmsUtils;

public class ShareUtil {

	/**
	 * Opens the messaging app with the number and text, as {@link SmsUtils#sendSms}.
	 */
	public static void sendSms(Activity activity, String mobile, String content) {
		SmsUtils.sendSms(activity, mobile, content);
	}
}
