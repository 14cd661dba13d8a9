// Stand-in for the chat SDK class com.easemob.chat.LocationMessageBody (the SDK can't be had).
package com.easemob.chat;

public class LocationMessageBody extends MessageBody {

	/**
	 * No getters are offered here, while the SDK class has getAddress, getLatitude and
	 * getLongitude.
	 */
	final String address;
	final double latitude;
	final double longitude;

	public LocationMessageBody(String address, double latitude, double longitude) {
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
