/*
 * Fetches the user's contacts and companies on its own thread, fills ContactFragment's lists, and
 * reports the outcome to the fragment's handler. The message starts as 1004 with a cannot-connect
 * text, becomes 1003 when the response has code 2, and becomes 1002 carrying the exception on any
 * failure.
 */
package com.garrivik.app.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.api.ServiceApi;
import com.garrivik.yantuyun.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.PinyinUtils;

class LoadContactsThread extends Thread {
	final ContactFragment fragment;

	LoadContactsThread(ContactFragment f) {
		super();
		fragment = f;
	}

	@Override
	public void run() {
		super.run();

		Message msg = new Message();
		msg.what = 1004;
		msg.obj = fragment.context.getString(R.string.cannot_connection_server);

		// Reads through the context kept at attach, so a fragment detached by now does not throw here.
		SharedPreferences prefs = fragment.context
				.getSharedPreferences("config", Context.MODE_PRIVATE);
		String userId = prefs.getString("userid", "");

		try {
			Thread.sleep(100);
			String response = ServiceApi.getAllLinkMan(fragment.context,
					AppPreferences.getUserId(fragment.context),
					AppPreferences.getToken(fragment.context));

			// A null response or a code other than 2 leaves the 1004 message unchanged.
			if (response != null) {
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject.getInt("code") == 2) {
					fragment.totalCount = jsonObject
							.getJSONObject("result").getInt("total");
					JSONArray jsonArray = jsonObject.getJSONObject("result")
							.getJSONArray("result");
					// Both lists are cleared and rebuilt, so a repeat load replaces their contents
					// rather than appending.
					fragment.friends.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject obj = jsonArray.getJSONObject(i);
						Contact user = new Contact();
						user.setId(obj.getString("contact_id"));
						user.setName(obj.getString("contact_name"));
						user.setImg(obj.getString("imgurl"));
						user.setFriend(1);
						fragment.friends.add(user);
					}

					JSONArray companyArray = jsonObject.getJSONObject(
							"result").getJSONArray("companys");
					fragment.companies.clear();
					for (int i = 0; i < companyArray.length(); i++) {
						// Each company arrives as a two-item array: id, then name.
						JSONArray objarray = companyArray.getJSONArray(i);
						Contact user = new Contact();
						user.setId(objarray.get(0).toString());
						user.setName(objarray.get(1).toString());
						user.setType(2);
						fragment.companies.add(user);
					}
					// Paging moves in steps of 1000: from offset 0, page becomes 1 and offset
					// becomes 1000.
					fragment.page = fragment.offset + 1;
					fragment.offset += 1000;
					// Each friend gets the first pinyin initial of its name as sort key, and the
					// list is then sorted by Contact's own ordering.
					for (Contact c : fragment.friends) {
						c.setSortKey(PinyinUtils.firstPinyinInitial(c
								.getName()));
					}
					Collections.sort(fragment.friends);
					msg.what = 1003;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = 1002;
		}
		// Nothing is sent once the fragment is no longer active.
		if (fragment.active)
			fragment.handler.sendMessage(msg);
	}
}
