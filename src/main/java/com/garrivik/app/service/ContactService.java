/*
 * A process-wide singleton tied to the application context. Reply caching passes straight to the
 * Controller, and the inner Cache reads emoticons and the verify-code hash from the Controller's
 * client context on every call. The one BluetoothConnection it holds is the state every device
 * link writes. notifyChange sends an action that only this app receives, so screens can reread
 * that state.
 */
package com.garrivik.app.service;

import android.content.Context;
import android.content.Intent;

import com.garrivik.service.Controller;

import java.util.Map;

/**
 * State the newer screens share: the cache of server replies, the emoticons and the verify code
 * (the same ones the older screens keep in {@link Controller}), the state of the Bluetooth link,
 * and the broadcasts that tell screens of changes.
 */
public class ContactService {

	/** The Bluetooth link state changed; read it from {@link #getStatus()}. */
	public static final String ACTION_STATE_CHANGED = "com.garrivik.yantuyun.ContactService.STATE_CHANGED";
	/** The device sent a frame: extra "data", the frame in hex. */
	public static final String ACTION_DATA_RECEIVED = "com.garrivik.yantuyun.ContactService.DATA_RECEIVED";
	/**
	 * Alias of ACTION_DATA_RECEIVED; a receiver registered with either name gets the same
	 * broadcasts.
	 */
	public static final String ACTION_DATA = ACTION_DATA_RECEIVED;
	/** The Bluetooth link is up and ready for data. */
	public static final String ACTION_CONNECTED = "com.garrivik.yantuyun.ContactService.CONNECTED";
	/**
	 * Alias of ACTION_STATE_CHANGED, which DeviceManager.ACTION_STATE also equals.
	 */
	public static final String STATE_CHANGED = ACTION_STATE_CHANGED;

	private static ContactService instance;

	private final Context context;
	private final Controller controller;
	private final Cache cache = new Cache();
	private final BluetoothConnection status = new BluetoothConnection();

	private ContactService(Context context) {
		// The application context is kept so the singleton does not hold an activity alive.
		this.context = context.getApplicationContext();
		controller = Controller.getController(this.context);
	}

	/**
	 * Synchronized so threads asking first still share one instance; only the first caller's
	 * context is used.
	 */
	public static synchronized ContactService getInstance(Context context) {
		if (instance == null) {
			instance = new ContactService(context);
		}
		return instance;
	}

	/**
	 * The reply stored under key, or null.
	 */
	public String get(String key) {
		return controller.getCache(key);
	}

	public void put(String key, String value) {
		controller.addCache(key, value);
	}

	public Cache getCache() {
		return cache;
	}

	/**
	 * Returns the same Cache object as getCache.
	 */
	public Cache getEmojiStore() {
		return cache;
	}

	public BluetoothConnection getStatus() {
		return status;
	}

	/**
	 * Broadcasts the action to the app's receivers.
	 */
	public void notifyChange(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	public class Cache {

		/**
		 * Emoticon text such as "[smile]" to its drawable.
		 */
		public Map<String, Integer> getEmojiMap() {
			return controller.getClientContext().getFaceMap();
		}

		/**
		 * MD5 of the last verify code sent by SMS.
		 */
		public String getVerifyCode() {
			return controller.getClientContext().getVerifyCodeMD5();
		}
	}
}
