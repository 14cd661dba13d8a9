package com.garrivik.app.service;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;
import app.util.HexCodec;

import android.content.Context;
import android.util.Log;

import com.garrivik.app.bean.AppPreferences;

import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The network link to a device: frames go to the server (MachineService.sendCommand), which hands
 * them to the device when it next reports. Frames are sent one at a time, in the order written.
 */
public class WorkStationService {
	private static final String TAG = "WorkStationService";

	private static String imei;
	private static final ExecutorService sender = Executors.newSingleThreadExecutor();

	public static synchronized void start(Context context, String deviceImei) {
		imei = deviceImei;
	}

	public static synchronized void stop(Context context) {
		imei = null;
	}

	public static synchronized void write(Context context, final byte[] data) {
		if (imei == null) {
			return;
		}
		final String userId = AppPreferences.getUserId(context);
		final String token = AppPreferences.getToken(context);
		final String target = imei;
		sender.execute(new Runnable() {
			public void run() {
				try {
					JSONObject params = new JSONObject();
					params.put("imei", target);
					params.put("data", HexCodec.bytesToHex(data));
					String url = "http://" + ChatConfig.serverHost
							+ "/ytyserver/ytservice?serviceName=MachineService&method=sendCommand&userId=" + userId
							+ "&token=" + token + "&parmJson=" + URLEncoder.encode(params.toString(), "UTF-8");
					FileUploadUtil.httpGet(url, "UTF-8");
				} catch (Exception e) {
					Log.d(TAG, "send failed: " + e.getMessage());
				}
			}
		});
	}
}
