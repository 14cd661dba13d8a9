// Stand-in for the chat SDK class com.easemob.util.EMLog (the SDK can't be had).
package com.easemob.util;

import android.util.Log;

public class EMLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
