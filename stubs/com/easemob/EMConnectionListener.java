// Stand-in for the chat SDK class com.easemob.EMConnectionListener (the SDK can't be had).
package com.easemob;

/**
 * Told when the chat connection comes up (login, or added while logged in) and goes down
 * (logout). Called on a background thread, or on the thread that logs out.
 */
public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int error);
}
