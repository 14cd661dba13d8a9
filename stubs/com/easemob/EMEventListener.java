// Stand-in for the chat SDK class com.easemob.EMEventListener (the SDK can't be had).
package com.easemob;

/**
 * Receives the events it was registered for; called on the thread that caused the event.
 */
public interface EMEventListener {

	void onEvent(EMNotifierEvent event);
}
