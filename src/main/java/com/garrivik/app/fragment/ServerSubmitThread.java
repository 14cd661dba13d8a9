/*
 * Submits a location to the server on a background thread after a one-second pause, then reports
 * to LocationFragment's submitHandler. A response with code 2 sends 1003 with the server's result
 * text and copies the coordinates and address into owner.location. Any other code sends 1004 with
 * that text, and a null response keeps the cannot-connect text.
 */
package com.garrivik.app.fragment;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

class ServerSubmitThread extends Thread {

	final LocationFragment owner;
	final String deviceId;
	final String latitude;
	final String longitude;
	final String address;
	final String token;
	final String altitude;
	final int accuracy;
	final String extra;
	
	ServerSubmitThread(LocationFragment fragment, String deviceId, 
			String latitude, String longitude, 
			String address, String token, 
			String altitude, int accuracy, String extra) {
		owner = fragment;
		this.deviceId = deviceId;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
		this.token = token;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.extra = extra;
	}


	@Override
	public void run() {
		super.run();
		
		Message msg = new Message();
		msg.what = 1004;
		msg.obj = owner.getString(R.string.cannot_connection_server);
		
		try {
			Thread.sleep(1000);
			
			String response = ReferenceStationApi.submitLocation(AppPreferences.getUserId(owner.activityContext),
					AppPreferences.getToken(owner.activityContext),
					deviceId, latitude, longitude,
					address, token, altitude, accuracy, extra);
			
			if(response != null) {
				JSONObject jsonObject = new JSONObject(response);
				if(jsonObject.getInt("code") == 2) {
					msg.obj = jsonObject.getString("result");
					msg.what = 1003;
					// If a value fails to parse, the catch turns the message into 1002 even though
					// what was already 1003, and any setters before it have already run.
					owner.location.setLatitude(Double.parseDouble(latitude));
					owner.location.setLongitude(Double.parseDouble(longitude));
					owner.location.setAddress(address);
					owner.location.setAltitude(Double.parseDouble(altitude));
				} else {
					msg.obj = jsonObject.getString("result");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether network, JSON or parsing, sends 1002 with the exception as obj.
			msg.obj = e;
			msg.what = 1002;
		}
		
		// The result is only delivered while the fragment is active.
		if(owner.active)
			owner.submitHandler.sendMessage(msg);
	}

}
