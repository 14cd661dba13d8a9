/*
 * Lets the user change a group conversation's name and picture, sends the change to the server and
 * stores it in the local profile. onCreate finds the conversation from the "id" and "type" extras
 * that jump writes, and dataToView shows its stored profile. The name is edited in an input
 * dialog, and the picture comes from the camera or gallery and is then cropped into a fixed file,
 * which sets haveProtrait. Saving runs on a worker thread that uploads the cropped picture first
 * when there is one. The worker then posts one result message to defaultHandler, racing a
 * 20-second timeout, and isRequesting decides whether a late result is still delivered.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.BitmapUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

import org.json.JSONObject;

public class EMModifyGroupInfoActivity extends BaseActivity implements View.OnClickListener{

	private static String TAG = "ModifyGroupInfoActivity";
	
	/**
	 * Request codes for the three picker steps; onActivityResult switches on the literals 0, 1 and
	 * 2, so these values must stay in step with it.
	 */
	public static final int REQUEST_GETIMAGE_ALBUM = 0;
	public static final int REQUEST_GETIMAGE_CAMEAR = 1;
	public static final int REQUEST_GETIMAGE_CUT = 2;
	
	/**
	 * Kept apart from the literal codes 1000, 1001, 1002 and 1004 that defaultHandler also
	 * handles.
	 */
	private static final int MSG_SAVE_SUCCESS = 1;
	
	private ImageView img;
	private TextView name;
	private Button back_button,button01;
	private LinearLayout layout01,layout02;
	private Profile profile;
	ProfileManager profileManager;
	private EMConversation session;
	/**是否在前台*/
	private boolean isResume = false;
	/**是否正在请求*/
	private boolean isRequesting = false;
	
	/**
	 * Set only when a crop returns OK; it makes the save upload protraitPath and allows saving
	 * even when the name is unchanged.
	 */
	private boolean haveProtrait = false;
	
	/**
	 * Filled by pictureChoose: orgUri is where the camera writes, and cropUri, protraitFile and
	 * protraitPath all name the crop target. The file names are fixed, so each new pick overwrites
	 * the last.
	 */
	private Uri orgUri;
	private Uri cropUri;
	private File protraitFile;
	private String protraitPath;
	
	/** 加载图片 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ProgressDialog dialog;
	
	private Controller controller;
	
	/**
	 * Set after a successful save, so that leaving with back returns RESULT_OK to the caller.
	 */
	private boolean isModify = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_group_info);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());
		
		String id = getIntent().getStringExtra("id");
		// valueOf throws if the extra is missing or is not a constant name; jump writes
		// type.name(), so the value round-trips.
		EMConversation.EMConversationType type = EMConversation.EMConversationType.valueOf(getIntent().getStringExtra("type"));
		
		session = EMChatManager.getInstance().getConversationByType(id, type);
		
		profileManager = ProfileManager.getInstance(getApplicationContext());
		initViews();
		setListener();
		
		dataToView();
	}
	
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		button01 = (Button) findViewById(R.id.button01);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		
		// Uses the group icon while loading, for an empty URI and on failure, with corners rounded
		// by 48dp converted to pixels.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_group)
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48.0F)))
		.showImageForEmptyUri(R.drawable.ic_group) 
		.showImageOnFail(R.drawable.ic_group) 
		.cacheInMemory()
		.cacheOnDisc()
		.build();
	}
	
	private void dataToView(){
		// The type's ordinal is the profile kind, the same key loadProfile uses when saving.
		profileManager.displayProfile(name, img, options, session.getUserName(), session.getType().ordinal());
	}
	
	private void setListener(){
		back_button.setOnClickListener(this);
		button01.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means a held key is acted on only once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(isModify) setResult(RESULT_OK);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			if(isModify) setResult(RESULT_OK);
			finish();
			break;
		case R.id.layout01:
			showHeadimgDialog();
			break;
		case R.id.layout02:
			showInputGroupNameDialog(name.getText().toString());
			break;
		case R.id.button01:
			// The profile is reloaded on each save, so the comparison is with the stored name, and
			// the worker in doSave later updates this same object. Example: stored "A", field "A"
			// and no picture gives the toast; field "B" starts a save.
			profile = profileManager.loadProfile(session.getUserName(), session.getType().ordinal());
			// Nothing to send when the name is unchanged and no new picture was cropped.
			if(name.getText().toString().equals(profile.getName()) && !haveProtrait){
				toast(getString(R.string.not_new_modify));
				return;
			}
			doSave(name.getText().toString());
			break;
		}
	}
	
	/**
	 * Drops the message while the activity is not in the foreground.
	 */
	private void showToast(String str) {
		if (isResume)
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG)
					.show();
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}
	
	/**
	 * dispatchMessage is overridden, so it also runs for posted runnables. Trace of a timeout: the
	 * defaultTimeout runnable comes through with what 0 and a callback, so no case matches and
	 * isRequesting stays true. The runnable sends 1001, which shows the timeout toast and then
	 * clears isRequesting.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A result arriving first cancels the pending timeout.
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
	
			switch (msg.what) {
			case MSG_SAVE_SUCCESS:
				isModify = true;
				dataToView();
				toast(getString(R.string.group_info_modify_success));
				break;
			// 1000 means no network and is sent directly by doSave.
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			// The exception is in obj and is turned into readable text.
			case 1002:
				showToast(ExceptionManager.getErrorDesc(context,(Exception) msg.obj));
				break;
			// obj holds the text to show.
			case 1004:
				if (msg.obj!=null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Reset after every message but a posted runnable, so a worker finishing after the
			// timeout finds it false and sends nothing.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	/**
	 * Posted with a 20000 ms delay by doSave; it sends 1001 through the handler instead of acting
	 * itself.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Without a network it only sends 1000. Otherwise isRequesting is set before the timeout is
	 * posted and the worker is started, so any result reaches the handler with the flag already
	 * true.
	 */
	private void doSave(final String name){
		if(NetworkUtils.isNetworkConnected(this)){
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// The message starts as 1004 with the cannot-connect text and keeps it when
					// the reply is null or its code is not 2.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try{
						String url = "";
						// The picture is uploaded first. A null result stops the save with the
						// upload error text, so the group is not updated. Otherwise the new
						// address comes from the reply's "url" field.
						if(haveProtrait){
							String result = HttpUtils_2.doUploadFile("http://files.example:8080/fileUpload/Upload", protraitPath);
							LogUtils.d(TAG,"result="+result);
							if(result == null){
								msg.obj = getString(R.string.upload_image_error);
								if(isRequesting){
									defaultHandler.sendMessage(msg);
								}
								return;
							}
							JSONObject obj = new JSONObject(result);
							url = obj.getString("url");
						}
						
						// An empty string means the name is unchanged, as an empty url means no
						// new picture. Example: changing only the picture sends "" for the name
						// and the uploaded url.
						String groupnameTemp="";
						if(!name.equals(profile.getName()))
							groupnameTemp = name;
						
						getSharedPreferences("config", MODE_PRIVATE)
								.getString("userid", "");
						String json = HttpMessageService.updateGroupInfo(Config.getUserId(context), Config.getToken(context), session.getUserName(), groupnameTemp, url);
						if(json != null){
							JSONObject obj = new JSONObject(json);
							// Success needs code 2 and result.updateGroupInfo equal to 1. Only the
							// non-empty fields are copied into the profile before it is saved.
							if(obj.getInt("code") == 2){
								int updateGroupInfo = obj.getJSONObject("result").getInt("updateGroupInfo");
								if(updateGroupInfo == 1){
									if(!TextUtils.isEmpty(groupnameTemp))
										profile.setName(groupnameTemp);
									if(!TextUtils.isEmpty(url))
										profile.setHeadimg(url);
									profileManager.saveProfile(profile);
									msg.what = MSG_SAVE_SUCCESS;
								}else{
									msg.obj = getString(R.string.group_info_modify_failure);
								}
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Once the timeout has cleared isRequesting, the late result is dropped.
					if(isRequesting){
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		}else{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Each call makes a new dialog held in the field so dismissProgressDialog can close it. The
	 * cancel listener only removes the timeout; doSave passes false, so the user cannot cancel
	 * this dialog.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns whether a dialog was open; clearing the field makes a second call do nothing.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	private void showInputGroupNameDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.group_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.please_input_group_name);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog)dialog).getInput();
				// Empty input only shows a toast and does not dismiss. Valid input changes the
				// text view alone, and nothing is sent until button01 is pressed.
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.group_name_cannot_is_null));
				}else {
					dialog.dismiss();
					EMModifyGroupInfoActivity.this.name.setText(temp);
				}
			}
		});
		builder.show();
	}
	
	private void showHeadimgDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.headimg);
		builder.addItem(R.drawable.ic_camea, getString(R.string.camera));
		builder.addItem(R.drawable.ic_image, getString(R.string.images));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which follows the addItem order: 0 is camera and 1 is gallery, as pictureChoose
				// expects.
				pictureChoose(which);
			}
		});
		builder.show();
	}
	
	public void pictureChoose(int which) {
			String state = Environment.getExternalStorageState();  
	        // Needs mounted external storage, where the save directory is created if it is
	        // missing.
	        if(state.equals(Environment.MEDIA_MOUNTED)){
	        	File savedir = new File(Globals.IMAGE_SAVEPATH);
	            if (!savedir.exists()) {  
	            	savedir.mkdirs();  
	            }  
	            String origFileName = "temp_org.jpg";
	            String cropFileName = "temp.jpg";
	            protraitPath = Globals.IMAGE_SAVEPATH + cropFileName;
	            protraitFile = new File(protraitPath);
	            orgUri = Uri.fromFile(new File(Globals.IMAGE_SAVEPATH , origFileName));
	            cropUri = Uri.fromFile(protraitFile);
	            if(which == 1){
					startActionPick();
				}else if(which == 0){
					startActionCamera(orgUri);
				}
	        }else{
	        	showToast(getString(R.string.no_sdcard));
	        }
		}
	
	private void startActionCamera(Uri output) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", true);// 区分是否有data
		startActivityForResult(intent, REQUEST_GETIMAGE_CAMEAR);
	}

	private void startActionPick() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQUEST_GETIMAGE_ALBUM);
	}

	/**
	 * Asks for a square 1:1 crop scaled to 192 by 192, written to output.
	 */
	private void startActionCrop(Uri data, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1); // 可选
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192); // 可选
		intent.putExtra("outputY", 192);
		startActivityForResult(intent, REQUEST_GETIMAGE_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed step is ignored and leaves haveProtrait as it was.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
		// A gallery pick returns its image URI in data; the camera wrote to orgUri, so its data is
		// not read.
		case 0:
			Uri imageUri = data.getData();
			startActionCrop(imageUri, cropUri);
			break;
		case 1:
			startActionCrop(orgUri, cropUri);
			break;
		case 2:
			haveProtrait = true;
			Uri.parse("file://"+protraitPath);
			// The preview is decoded from the crop file and scaled to 96 by 96, so it skips the
			// rounded display options.
			img.setImageBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeFile(protraitPath),96,96));
			break;
		}
	}
	
	/**
	 * Starts the screen with request code 12; the caller gets RESULT_OK only after a successful
	 * save.
	 */
	public static void jump(Activity activity,String id,EMConversation.EMConversationType type){
		Intent it = new Intent(activity,EMModifyGroupInfoActivity.class);
		it.putExtra("id", id);
		it.putExtra("type", type.name());
		activity.startActivityForResult(it, 12);
	}
	
}
