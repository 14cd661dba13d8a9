/*
 * Runs on a background thread to fetch up to 1000 of the user's devices from EquipmentApi, turn
 * each JSON entry into a DeviceInfo and add the ones matching the activity's equipmentType filter
 * to the activity's shared equipments list. It then moves the activity's count and maxCount window
 * forward by 1000, sets each device's pinyin initials and sorts the list. The outcome goes back to
 * the activity's handler as one Message: 1003 on success, 1002 with the exception on any failure,
 * or 1004 with the cannot-connect text otherwise.
 */
package com.garrivik.app.activity;

import app.util.JsonUtils;
import app.util.PinyinUtils;

import android.content.SharedPreferences;
import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.service.api.EquipmentApi;
import com.garrivik.yantuyun.R;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

class EquipmentListThread extends Thread {
	final SelectEquipmentActivity activity;
	EquipmentListThread(SelectEquipmentActivity selectequipmentactivity)
    {
        super();
        activity = selectequipmentactivity;
    }

public void run()
{
    super.run();
    // Starts as the 1004 failure message, so a null response or a code other than 2 reports that
    // the server could not be reached.
    Message msg = new Message();
    msg.what = 1004;
    msg.obj = activity.getString(R.string.cannot_connection_server);
    SharedPreferences preferences = activity.getSharedPreferences("config", 0);
    String userid = preferences.getString("userid", "");
    try
    {
        Thread.sleep(100L);
        // The page number comes from count: count 0 asks for page 1, and count 1001 asks for page
        // 1001 / 1000 + 1 = 2, with 1000 items per page.
        String result = EquipmentApi.getEquipmentList(activity.context, AppPreferences.getUserId(activity.context), AppPreferences.getToken(activity.context), (new StringBuilder()).append(activity.count / 1000 + 1).toString(), "1000", (new StringBuilder()).append(activity.shareType).toString());
        if(result != null)
        {
            JSONObject json_obj = new JSONObject(result);
            int code = json_obj.getInt("code");
            if(code == 2)
            {
            	activity.page = json_obj.getJSONObject("result").getInt("totalCount");
                JSONArray array = json_obj.getJSONObject("result").getJSONArray("list");
                int i = 0;
                while( i < array.length())
                {
                    JSONObject obj = array.getJSONObject(i);
                    DeviceInfo equipment = new DeviceInfo();
                    equipment.setId(obj.getString("id"));
                    equipment.setDeviceName(obj.getString("name"));
                    equipment.setArea(obj.optString("projectName"));
                    equipment.setSerial(obj.getString("imei"));
                    equipment.setType(obj.getInt("typeId"));
                    equipment.setRoom(JsonUtils.optString(obj, "projectId"));
                    equipment.setStatus(obj.getString("locationStatus"));
                    // Devices the activity already reports as selected come back pre-checked, so a
                    // reload keeps the user's picks.
                    if(activity.isSelected(equipment))	{
                    	equipment.setChecked(true);
                    }
                    
                    // Filter: type 0 takes every device, type 1 takes device types 1 and 2, type 3
                    // takes device types 3 and 2, and any other value needs an exact match. For
                    // example, with equipmentType 1 a device of type 2 is kept and one of type 3
                    // is dropped.
                    if(activity.equipmentType==0) {
                    	activity.equipments.add(equipment);
                    }else {
                    	if(activity.equipmentType==1) {
                    		if(equipment.getType()==1 || equipment.getType()==2) {
                    			activity.equipments.add(equipment);
                    		}
                    	}else  {
                    		if(activity.equipmentType==3) {
                    			if(equipment.getType()==3 || equipment.getType()==2) {
                        			activity.equipments.add(equipment);
                        		}
                    		}else if(equipment.getType()==activity.equipmentType) {
                    			activity.equipments.add(equipment);
                    		}
                    	}
                    }
                    
                    i++;
                }

                // Moves the window to the next block, so maxCount 1000 gives count 1001, which the
                // next run turns into page 2.
                activity.count  = activity.maxCount+1;
                activity.maxCount = activity.maxCount + 1000;
                // The initials are set before sorting so that DeviceInfo's own ordering can use
                // them.
                for(DeviceInfo eachEquipment:activity.equipments){
                	eachEquipment.setSn(PinyinUtils.toPinyinInitials(eachEquipment.getDeviceName()));
                }
                Collections.sort(activity.equipments);
                msg.what = 1003;
            }
        }
    } catch (Exception ex) {
        ex.printStackTrace();
        msg.obj = ex;
        msg.what = 1002;
    }
    // The result is only posted while the activity is still searching, so a run that finishes late
    // is dropped silently.
    if(activity.searching)
    	activity.handler.sendMessage(msg);
}
}
