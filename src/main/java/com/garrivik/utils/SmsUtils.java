/*
 * Builds an smsto: intent for the number, puts the text in the sms_body extra and starts it from
 * the given activity.
 */
package com.garrivik.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SmsUtils {

	/**
	 * Opens the messaging app with the number and text filled in; the user sends it.
	 */
	public static void sendSms(Activity activity, String mobile, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
		intent.putExtra("sms_body", content);
		activity.startActivity(intent);
	}
}
