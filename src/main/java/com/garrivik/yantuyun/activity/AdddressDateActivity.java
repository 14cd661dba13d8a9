/*
 * Shows a form for one address data record (a drilling name, X/Y/Z values and three support-point
 * name and elevation pairs) in add (type 1), modify (type 0) or read-only detail (type 2) mode, as
 * chosen by the launching intent. On save, the fields are trimmed and checked on the UI thread. A
 * worker thread then sends them through HttpProjectService, with the project id, plus the record
 * id when modifying. The worker reports back through myHandler, which also receives a 30-second
 * timeout. The isRequesting flag lets only the first of these outcomes close the progress dialog
 * and show a toast.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.AddressData;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * 添加地址数据 表键数据界面
 */
public class AdddressDateActivity extends Activity implements View.OnClickListener
{
	private TextView title;
	private Button back_button, save_button;
	private Context context;
	private EditText et_drilling_name, et_x, et_y, et_z,
	et_one_supportin_name, et_one_elevation,
	et_two_supportion_name, et_two_elevation,
	et_three_supporting_name, et_three_elevation;
	
	/**
	 * Trimmed copies of the inputs, filled by dataView on the UI thread before the worker thread
	 * starts; the worker sends these snapshots, not the live EditText contents.
	 */
	private String et_drilling_name_str, et_x_str, et_y_str, et_z_str,
	et_one_supportin_name_str, et_one_elevation_str,
	et_two_supportion_name_str, et_two_elevation_str,
	et_three_supporting_name_str, et_three_elevation_str;
	private Project project;
	/**
	 * 1 means add, 0 means modify and 2 means read-only details; any other value leaves the title
	 * and fields untouched.
	 */
	private int type;
	/**
	 * The record being modified or shown; it is used when type is 0 or 2, and also supplies the
	 * record id for any save where type is not 1.
	 */
	private AddressData data;
	private String userId;
	private Controller controller;
	
	private ProgressDialog dialog;
	/**
	 * Set just before the worker starts and cleared by myHandler after the first outcome, so a
	 * late server reply after a timeout sends no message.
	 */
	private boolean isRequesting = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context=getApplicationContext();
		controller=Controller.getController(context);
		project= (Project) getIntent().getExtras().getSerializable("project");
		type=getIntent().getExtras().getInt("type");
		// For type 1, the "data" extra may be absent; that leaves this field null, which add mode
		// never reads.
		data= (AddressData) getIntent().getExtras().getSerializable("data");
		SharedPreferences pref=context.getSharedPreferences("config", Context.MODE_PRIVATE);
		userId=pref.getString("userid", "");
		setContentView(R.layout.activity_adddress_date);
		initViews();
		setListener();
	}
	private void initViews()
	{
		title=(TextView)findViewById(R.id.title);
		back_button=(Button)findViewById(R.id.back_button);
		save_button=(Button)findViewById(R.id.save_button);

		et_drilling_name=(EditText)findViewById(R.id.et_drilling_name);
		et_x=(EditText)findViewById(R.id.et_x);
		et_y=(EditText)findViewById(R.id.et_y);
		et_z=(EditText)findViewById(R.id.et_z);
		et_one_supportin_name=(EditText)findViewById(R.id.et_one_supportin_name);
		et_one_elevation=(EditText)findViewById(R.id.et_one_elevation);
		et_two_supportion_name=(EditText)findViewById(R.id.et_two_supportion_name);
		et_two_elevation=(EditText)findViewById(R.id.et_two_elevation);
		et_three_supporting_name=(EditText)findViewById(R.id.et_three_supporting_name);
		et_three_elevation=(EditText)findViewById(R.id.et_three_elevation);
		if(type==1){
			title.setText(getString(R.string.add_address_data));//添加
		}else if(type==0){
			title.setText(getString(R.string.modify_address_data));
			
			et_drilling_name.setText(data.getName());
			// Puts the cursor after the existing name so typing appends to it.
			et_drilling_name.setSelection(data.getName().length());
			et_x.setText(data.getX());
			et_y.setText(data.getY());
			et_z.setText(data.getZ());
			et_one_supportin_name.setText(data.getOne_supporting_name());
			et_one_elevation.setText(data.getOne_elevation());
			et_two_supportion_name.setText(data.getTwo_supporting_name());
			et_two_elevation.setText(data.getTwo_elevation());
			et_three_supporting_name.setText(data.getThree_supporting_name());
			et_three_elevation.setText(data.getThree_elevation());
		}else if(type==2){
			title.setText(getString(R.string.address_data_details));//详情
			et_drilling_name.setText(data.getName());
			et_x.setText(data.getX());
			et_y.setText(data.getY());
			et_z.setText(data.getZ());
			et_one_supportin_name.setText(data.getOne_supporting_name());
			et_one_elevation.setText(data.getOne_elevation());
			et_two_supportion_name.setText(data.getTwo_supporting_name());
			et_two_elevation.setText(data.getTwo_elevation());
			et_three_supporting_name.setText(data.getThree_supporting_name());
			et_three_elevation.setText(data.getThree_elevation());
			// In details mode the save button is hidden and every field is disabled, so dataView
			// and addData cannot run.
			save_button.setVisibility(View.GONE);
			et_x.setEnabled(false);
			et_y.setEnabled(false);
			et_z.setEnabled(false);
			et_one_supportin_name.setEnabled(false);
			et_one_elevation.setEnabled(false);
			et_two_supportion_name.setEnabled(false);
			et_two_elevation.setEnabled(false);
			et_three_supporting_name.setEnabled(false);
			et_three_elevation.setEnabled(false);
			et_drilling_name.setEnabled(false);
		}
	}
	private void setListener()
	{
		back_button.setOnClickListener(this);
		save_button.setOnClickListener(this);

	}
	/**
	 * Requires a name and X, Y and Z, plus at least one support pair with both its name and
	 * elevation filled. Example: pair one has a name but no elevation and pair two is complete, so
	 * the save goes ahead; other pairs are sent as typed, even if half-filled. Any failed check
	 * shows the same content_null toast.
	 */
	private void dataView(){
		et_drilling_name_str=et_drilling_name.getText().toString().trim();
		et_x_str=et_x.getText().toString().trim();
		et_y_str=et_y.getText().toString().trim();
		et_z_str=et_z.getText().toString().trim();
		et_one_supportin_name_str=et_one_supportin_name.getText().toString().trim();
		et_one_elevation_str=et_one_elevation.getText().toString().trim();
		et_two_supportion_name_str=et_two_supportion_name.getText().toString().trim();
		et_two_elevation_str=et_two_elevation.getText().toString().trim();
		et_three_supporting_name_str=et_three_supporting_name.getText().toString().trim();
		et_three_elevation_str=et_three_elevation.getText().toString().trim();
		
		if(TextUtils.isEmpty(et_drilling_name_str)){
			toast(getString(R.string.content_null));
		}else if(TextUtils.isEmpty(et_x_str)){
			toast(getString(R.string.content_null));
		}else if(TextUtils.isEmpty(et_y_str)){
			toast(getString(R.string.content_null));
		}else if(TextUtils.isEmpty(et_z_str)){
			toast(getString(R.string.content_null));
		}else if(
				(!TextUtils.isEmpty(et_one_supportin_name_str)&&!TextUtils.isEmpty(et_one_elevation_str))
				||(!TextUtils.isEmpty(et_two_supportion_name_str)&&!TextUtils.isEmpty(et_two_elevation_str))
				||(!TextUtils.isEmpty(et_three_supporting_name_str)&&!TextUtils.isEmpty(et_three_elevation_str))
				){
			// 至少一组支撑点名称和高程完整
			addData();
		}else{
			toast(getString(R.string.content_null));
		}
	}
	/**
	 * Without a network connection, no dialog or thread is started; the handler just shows the
	 * no_connection toast and clears isRequesting.
	 */
	private void addData(){
		if(NetworkUtils.isNetworkConnected(context)){
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.saving), false);
			// The timeout is posted before the thread starts, so the 30000 ms window includes the
			// worker's 1000 ms sleep and the HTTP call.
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){

				@Override
				public void run() {
					super.run();
					// The message starts as a failure carrying the cannot_connection_server text,
					// and that is what is sent if the service returns null.
					Message msg=new Message();
					msg.what=MSG_ADD_DATA_FAIL;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						String result = null;
						// Type 1 uses the overload without a record id; the others pass data's id
						// as a string, which updates that record.
						if(type==1){
							result = HttpProjectService.saveGeoloicalData(Config.getUserId(context),Config.getToken(context), project.getId(),
									et_drilling_name_str,et_x_str,et_y_str,et_z_str,
									et_one_supportin_name_str,et_one_elevation_str,
									et_two_supportion_name_str,et_two_elevation_str,
									et_three_supporting_name_str,et_three_elevation_str);
						}else{
							result = HttpProjectService.saveGeoloicalData(Config.getUserId(context),Config.getToken(context), project.getId(),data.getId()+"",
									et_drilling_name_str,et_x_str,et_y_str,et_z_str,
									et_one_supportin_name_str,et_one_elevation_str,
									et_two_supportion_name_str,et_two_elevation_str,
									et_three_supporting_name_str,et_three_elevation_str);
						}
						if(result != null){
							JSONObject obj = new JSONObject(result);
							// Any code other than RESULT_SUCCESS is still shown to the user, as
							// the server's "result" text, but as a failure.
							if(obj.getInt("code") ==RESULT_SUCCESS){
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = MSG_ADD_DATA;
							}else{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = MSG_ADD_DATA_FAIL;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A JSON parse error or a missing "code" or "result" key also ends here;
						// the handler appends the exception message to the contection_excption
						// text.
						msg.obj=e;
						msg.what=MSG_EXCETION;
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
				
			}.start();
		}else{
			myHandler.sendEmptyMessage(MSG_NETWORK_EXCETION);
		}
	}
	public void toast(String text)
	{
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
	private void getDefaultProgressDialog(String msg, boolean cancelable)
	{
		dialog=new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener( new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog)
			{
			}
		});
		dialog.show();
	}
	/**
	 * Returns true only if a dialog was open; it clears the reference, so a second call does
	 * nothing and returns false.
	 */
	private boolean dismissProgressDialog()
	{
		boolean enable = false;
		if(dialog != null)
		{
			dialog.dismiss();
			dialog=null;
			enable=true;
		}
		return enable;
	}
	private final int MSG_NETWORK_EXCETION = 1000;
	private final int MSG_TIMEOUT = 1001;
	private final int MSG_EXCETION = 1002;
	
	private final int MSG_ADD_DATA=1003;
	private final int MSG_ADD_DATA_FAIL=1004;
	
	/**
	 * The only "code" value in the server reply that counts as a successful save.
	 */
	private final int RESULT_SUCCESS = 2;// 相应成功
	
	
	/**
	 * Every message other than a posted runnable, including a timeout, cancels the pending timeout, closes the progress dialog
	 * and clears isRequesting, so only the first outcome of a save is shown.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// The superclass runs the message first, so the posted timeout runnable executes here;
			// that callback message then returns without any cleanup, and only the MSG_TIMEOUT
			// message it sends closes the request.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MSG_NETWORK_EXCETION:
				toast(getString(R.string.no_connection));
				break;
			case MSG_TIMEOUT:
				// If the worker's message was handled first, removeCallbacks has already cancelled
				// the timeout, so this is normally true whenever a timeout message arrives.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCETION:
				toast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			case MSG_ADD_DATA_FAIL:
				if (msg.obj != null) {
					toast((String)msg.obj);
				}
				
				break;
			case MSG_ADD_DATA:
				if (msg.obj != null) {
					toast((String)msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * 超时任务
	 */
	private final Runnable timeout = new Runnable() {
		// Runs on the handler's thread once 30 s have passed, unless an earlier message cancelled
		// it.
		public void run() {
			Message msg=new Message();
			msg.what=MSG_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// 返回
		case R.id.back_button:
			finish();
			break;
		// 保存
		case R.id.save_button:
			// The save path is dataView (validate) → addData (worker thread) → myHandler (toast
			// and cleanup).
			dataView();
			break;
		
		}
	}

}
