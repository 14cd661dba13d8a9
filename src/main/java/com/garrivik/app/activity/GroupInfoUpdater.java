/*
 * Background thread that changes a group's name and/or avatar and reports the result to the
 * handler of EMModifyGroupInfoActivity. If the activity holds an image path, the image is uploaded
 * first and the "url" from the upload's JSON reply becomes the new avatar. An upload that returns
 * null ends the run with an upload-error message. The group API is then called with only the
 * changed fields. On success the activity's groupInfo is updated and saved through its groupDao.
 * Messages are posted only while the activity's active flag is set.
 */
package com.garrivik.app.activity;

import app.util.FileUploadUtil;
import app.util.Logger;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.GroupApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

class GroupInfoUpdater extends Thread {
	final EMModifyGroupInfoActivity activity;
	final String groupName;

	GroupInfoUpdater(EMModifyGroupInfoActivity activity, String groupName) {
		this.activity = activity;
		this.groupName = groupName;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		// The reply starts as what 1004 with the cannot-connect text. A null response or a code
		// other than 2 leaves it that way. An updateGroupInfo value other than 1 swaps only the
		// text, and only full success switches what to 1.
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String headimg = "";
			if (!TextUtils.isEmpty(activity.imagePath)) {
				String url = "http://files.example:8080/fileUpload/Upload";
				String result = FileUploadUtil.upload(url, activity.imagePath);
				Logger.logDebug(EMModifyGroupInfoActivity.TAG, "result=" + result);
				if (result != null) {
					JSONObject _json = new JSONObject(result);
					headimg = _json.getString("url");
				} else {
					msg.obj = activity.getString(R.string.upload_image_error);
					if (activity.active) {
						activity.handler.sendMessage(msg);
					}
					return;
				}
			}
			// An unchanged name is sent as an empty string, as is headimg when no image was
			// chosen. The same emptiness checks decide which local groupInfo fields are
			// overwritten.
			String name = "";
			if (!groupName.equals(activity.groupInfo.getName())) {
				name = groupName;
			}

			
			
			SharedPreferences sp = activity.getSharedPreferences("config",
					activity.MODE_PRIVATE);
			String myid = sp.getString("userid", "");
			
			String response = GroupApi.updateGroupInfo(
					AppPreferences.getUserId(activity.context),
					AppPreferences.getToken(activity.context), activity.conversation.getUserName(),
					name, headimg);
			if (response != null) {
				JSONObject json = new JSONObject(response);
				int code = json.getInt("code");
				if (code == 2) {
					JSONObject result = json.getJSONObject("result");
					int updateGroupInfo = result.getInt("updateGroupInfo");
					if (updateGroupInfo == 1) {
						if (!TextUtils.isEmpty(name)) {
							activity.groupInfo.setName(name);
						}
						if (!TextUtils.isEmpty(headimg)) {
							activity.groupInfo.setHeadimg(headimg);
						}
						activity.groupDao.saveProfile(activity.groupInfo);
						msg.what = 1;

					} else {
						msg.obj = activity.getString(R.string.group_info_modify_failure);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			msg.what = 1002;
			msg.obj = e;
		}
		if (activity.active) {
			activity.handler.sendMessage(msg);
		}

	}
}
