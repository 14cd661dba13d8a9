/*
 * Submits a password reset with the activity's mobile, new password and verification code on a
 * background thread, and reports to activity.handler. Success sends 1003. Every failure sends 1004
 * with a message string.
 */
package com.garrivik.app.activity;

import android.os.Message;
import android.text.TextUtils;

import com.garrivik.app.service.api.ServiceApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

class VerifyCodeThread extends Thread {
	final FindPwdActivity activity;
	
	VerifyCodeThread(FindPwdActivity activity){
		this.activity=activity;
	}
	@Override
	public void run() {
		Message message= new Message();
		message.obj=activity.getString(R.string.cannot_connection_server);
		message.what=1004;
		try {
			String re = ServiceApi.resetPassword(activity.mobile, activity.pwd, activity.verifyCode);
			// An empty or null reply keeps the default cannot-connect text.
			if (!TextUtils.isEmpty(re)){
				JSONObject json=new JSONObject(re);
				int code=json.getInt("code");		
				if (code==2){
					int result=json.getInt("result");
					// With code 2, result 1 means success. Result 4, for example, sends the
					// verifycode_error string, and any value outside 0 to 5 falls back to
					// unknow_error.
					if (result==1){
						message.what=1003;						
					}else {
						if(result==0)
							message.obj=activity.getString(R.string.mobile_not_exist);
						else if(result==2)
							message.obj=activity.getString(R.string.verifycode_null);
						else if(result==3)
							message.obj=activity.getString(R.string.mobile_error);
						else if(result==4)
							message.obj=activity.getString(R.string.verifycode_error);
						else if(result==5)
							message.obj=activity.getString(R.string.verifycode_timout);
						else
							message.obj=activity.getString(R.string.unknow_error);						
					}					
				}else{
					String desc=json.getString("desc");
					message.obj=desc;
				}	
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception stays 1004 with readable text, unlike UserInfoThread, which sends 1002
			// carrying the exception.
			message.obj=activity.getString(R.string.contection_excption)+e.getMessage();
		}
		// The message is dropped if submitting was cleared before the reply arrived.
		if (activity.submitting)
			activity.handler.sendMessage(message);
	}

}
