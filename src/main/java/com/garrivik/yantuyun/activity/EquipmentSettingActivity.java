/*
 * Shows a settings screen for the Project passed in the "project" extra, with actions to open its
 * plane graphic or hand it over to a contact. The hand-over picks a contact through
 * ContactSelectActivity, and onActivityResult with request code 6 passes the first chosen
 * contact's id to doShare. doShare runs the HTTP share call on a plain thread while a progress
 * dialog and a 30-second timeout runnable wait on myHandler. The thread and the timeout both
 * report to myHandler by message, and the isRequesting flag decides which report is shown. A
 * successful reply sets RESULT_OK and closes the screen.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.app.bean.Project;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class EquipmentSettingActivity extends Activity implements View.OnClickListener {
	
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	private Button back_button;
	private Project project;
	private Context context;
	private String userId;
	private Controller controller;
	private boolean isRequesting = false;
	private static final int MSG_SHARE_SUCCESS = 0X04;
	private ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_setting);
		project = (Project) getIntent().getExtras().getSerializable("project");
		// The application context is kept here and used for preferences, the Controller and the
		// Config calls on the worker thread, while dialogs and toasts use the activity itself.
		context = this.getApplicationContext();
		controller = Controller.getController(context);
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		initViews();
		setListener();
	}
	
	private void initViews() {
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		layout06 = (LinearLayout) findViewById(R.id.layout06);
		back_button = (Button) findViewById(R.id.back_button);
	}

	private void setListener() {
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_button : finish();break;
			case R.id.layout02 : {//查看图
				controller.goPlaneGraphicActivity(this, project);
			}
			break;
			case R.id.layout05 : {//转让
				ArrayList<Contact> selects = new ArrayList<Contact>();
				ContactSelectActivity.jump(this, selects, getString(R.string.equ_share), 2);
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		switch(requestCode) {
			case 6 : {
				if(resultCode==RESULT_OK) {
					// Only the first selected contact is shared to, even if the list holds more.
					ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
					Contact c = selects.get(0);
					doShare(c.getId());
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@SuppressWarnings("unused")
	private void getDefaultProgressDialog(String message,boolean isCancelable){
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling drops only the pending timeout, and isRequesting stays set.
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	
	@SuppressWarnings("unused")
	private void doShare(final String targetId) {
		if(NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			// After 30 s the timeout runnable queues message 1001, and removeCallbacks in
			// myHandler cancels it if a reply is handled first.
			myHandler.postDelayed(timeout, 30*1000);
			new Thread(){
				public void run() {
					Message msg = new Message();
					// This 1004 default is sent only if the try block exits before setting
					// anything else, because every path that does not throw overwrites it.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Trace: a reply {"result":"done"} sends MSG_SHARE_SUCCESS with "done",
						// which toasts and finishes; a null reply sends MSG_SHARE_SUCCESS with a
						// null obj, which only closes the dialog; a reply without a "result" key
						// throws and becomes 1002.
						String result = HttpMachineService.share(Config.getUserId(context),Config.getToken(context),targetId,project.getPartId());
						String desc = null;
						if(result!=null) {
							JSONObject obj = new JSONObject(result);
							desc = obj.getString("result");
						}
						msg.obj = desc;
						msg.what = MSG_SHARE_SUCCESS;
					}catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once the timeout has been handled, isRequesting is false and this late
					// result is dropped.
					if(isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		}else {
			// With no network, message 1000 is handled without any dialog or timeout having been
			// set up.
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Every message cancels the timeout, closes the dialog and, unless it is a posted runnable,
	 * clears isRequesting.
	 * Whichever arrives first, the response or the timeout, is the only one acted on.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// This step also runs when the timeout runnable itself is dispatched, so the dialog
			// closes at that moment and the 1001 it queued then adds only the toast.
			removeCallbacks(timeout);
			if(dialog!=null){
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
				case MSG_SHARE_SUCCESS : {
					if(msg.obj!=null){
						String desc = (String) msg.obj;
						toast(desc);
						setResult(RESULT_OK);
						finish();
					}
				}
				break;
				case 1002 : {
					// The cast holds because only the worker thread's catch block sends 1002,
					// always with the exception as obj.
					toast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
					break;
				}
				case 1001: {
					if (isRequesting) {
						toast(getString(R.string.connection_timeout));
					}
					break;
				}
				case 1000: {
					toast(getString(R.string.no_connection));
					break;
				}
				case 1004 : {
					if(msg.obj!=null) {
						toast((String)msg.obj);
					}
				}
				break;
			}
			// The timeout runnable's own dispatch keeps isRequesting true, so the 1001 message it
			// just queued still shows its toast.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// The timeout goes through a plain message so that it reaches the switch and clears
			// isRequesting the way a reply would.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
