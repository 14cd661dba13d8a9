/*
 * Loads the user's reference stations in the background, flattens them into activity.workstations
 * and reports to activity.handler only while activity.visible is true. The message what is 1003
 * after a response with code 2, 1002 with the exception on any failure, and otherwise stays 1004
 * with a cannot-connect text, as for a null response.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.DetailedDevice;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 加载基准站数据
 *
 */
class WorkstationLoadThread extends Thread {
    final WorkstationListActivity activity;

    WorkstationLoadThread(WorkstationListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        Message msg = new Message();
        msg.what = 1004;
        msg.obj = activity.getString(R.string.cannot_connection_server);

        try {
            //暂停1秒钟
            Thread.sleep(1000);
            String json = ReferenceStationApi.getWorkstationList(activity.userId);
            if (json != null) {
                JSONObject result = new JSONObject(json);
                if (result.getInt("code") == 2) {

                    JSONArray list = result.getJSONObject("result").getJSONArray("list");
                    // Each project holds a work array, and each station in it becomes one
                    // DetailedDevice tagged with that project's name and id; two projects with
                    // three and one stations add four items. Title and status both come from
                    // locationStatus.
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject obj = list.getJSONObject(i);
                        JSONArray works = obj.getJSONArray("work");
                        for (int j = 0; j < works.length(); j++) {
                            DetailedDevice contact = new DetailedDevice();
                            contact.setScene(obj.getString("projectName"));
                            contact.setProjectId(obj.getString("projectId"));
                            JSONObject station = works.getJSONObject(j);
                            contact.setTitle(station.getString("locationStatus"));
                            contact.setStatus(station.getString("locationStatus"));
                            contact.setBrand(station.getString("name"));
                            contact.setImei(station.getString("imei"));
                            contact.setId(station.getString("machineId"));
                            // Items are appended to whatever the list already holds, and any added
                            // before a parsing exception stay in it.
                            activity.workstations.add(contact);
                        }
                    }
                    msg.what = 1003;
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
            msg.obj = ex;
            msg.what = 1002;
        }

        if (activity.visible) {
            activity.handler.sendMessage(msg);
        }
    }
}
