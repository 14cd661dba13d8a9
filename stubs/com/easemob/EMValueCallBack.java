// Stand-in for the chat SDK class com.easemob.EMValueCallBack (the SDK can't be had).
package com.easemob;

/**
 * Result of a fetch that returns a value (the helper's group, contact and blacklist syncs).
 * Called on a background thread.
 */
public interface EMValueCallBack<T> {

	void onSuccess(T value);

	void onError(int code, String message);
}
