// Stand-in for the chat SDK demo class com.easemob.chat.service.DemoHXSDKHelper (can't be had).
package com.easemob.chat.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's helper: the activities in front (pushActivity/popActivity) and the model holding the
 * chats and groups whose notifications are off.
 */
public class DemoHXSDKHelper extends HXSDKHelper {

	private final List<Activity> activityList = new ArrayList<Activity>();
	private Model model;

	public void pushActivity(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(0, activity);
		}
	}

	public void popActivity(Activity activity) {
		activityList.remove(activity);
	}

	public synchronized Model getModel() {
		if (model == null) {
			model = new Model(appContext);
		}
		return model;
	}

	@Override
	protected boolean isNotificationDisabled(EMMessage message) {
		if (message.getChatType() == EMMessage.ChatType.Chat) {
			return getModel().getDisabledIds().contains(message.getFrom());
		}
		return getModel().getDisabledGroups().contains(message.getTo());
	}

	/**
	 * The user and group ids whose notifications are off, kept in preferences.
	 */
	public static class Model {

		private final SharedPreferences preferences;

		Model(Context context) {
			preferences = context.getSharedPreferences("hx_model", Context.MODE_PRIVATE);
		}

		private List<String> get(String key) {
			String value = preferences.getString(key, "");
			return value.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(value.split(",")));
		}

		private void set(String key, List<String> ids) {
			preferences.edit().putString(key, TextUtils.join(",", ids)).commit();
		}

		public List<String> getDisabledIds() {
			return get("disabled_ids");
		}

		public void setDisabledIds(List<String> ids) {
			set("disabled_ids", ids);
		}

		public List<String> getDisabledGroups() {
			return get("disabled_groups");
		}

		public void setDisabledGroups(List<String> ids) {
			set("disabled_groups", ids);
		}
	}
}
