// Stand-in for the Weibo SDK (can't be had here): a Weibo user profile read from its JSON.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String screen_name;

	/** Null when the text is empty or not a JSON object. */
	public static User parse(String json) {
		if (json == null || json.length() == 0) {
			return null;
		}
		try {
			User user = new User();
			// Only screen_name is read, unlike the SDK's fuller parse.
			user.screen_name = new JSONObject(json).optString("screen_name");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
