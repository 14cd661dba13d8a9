// Stand-in for the chat SDK class com.easemob.EMCallBack (the SDK can't be had).
package com.easemob;

/**
 * Result of an asynchronous chat call. Login and message callbacks arrive on a background thread;
 * logout calls back on the calling thread.
 */
public interface EMCallBack {

	void onSuccess();

	void onError(int code, String message);

	void onProgress(int progress, String status);
}
