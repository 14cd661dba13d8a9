// Stand-in for the chat SDK class com.easemob.EMNotifierEvent (the SDK can't be had).
package com.easemob;

/**
 * An event handed to EMEventListener: EventNewMessage carries the received EMMessage,
 * EventConversationListChanged carries the id of the removed conversation.
 */
public class EMNotifierEvent {

	/**
	 * There are fewer events than in the SDK, which also reports acks and logout.
	 */
	public enum Event {
		EventNewMessage, EventOfflineMessage, EventConversationListChanged
	}

	private final Event event;
	private final Object data;

	public EMNotifierEvent(Event event, Object data) {
		this.event = event;
		this.data = data;
	}

	public Event getEvent() {
		return event;
	}

	public Object getData() {
		return data;
	}
}
