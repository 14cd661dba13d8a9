/*
 * Shows the signed-in user's profile and saves each field to the server as soon as it is changed.
 * Taps on the rows open a gallery picker, an input dialog, a sex list or the area picker; each
 * result goes to doUpdate, which posts it on a plain thread. doUpdate and loadUserInfo both report
 * through handler with a message code, and a successful update calls loadUserInfo again so the
 * screen shows what the server now holds. The dialog field is shared: doUpdate opens it and
 * handler closes it for every message.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.json.JSONObject;

/**
 * 个人资料：头像、昵称、性别、年龄、邮箱、地区，每项修改后即提交服务器
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

	/** 1 is the area's request code (SelectAreaActivity.REQUEST_PROVINCE). */
	private static final int REQUEST_GETIMAGE_ALBUM = 0;

	/**
	 * Field codes that doUpdate switches on; they are separate from the request codes used with
	 * onActivityResult.
	 */
	private static final int FIELD_IMG = 0;
	private static final int FIELD_NAME = 1;
	private static final int FIELD_SEX = 2;
	private static final int FIELD_AGE = 3;
	private static final int FIELD_EMAIL = 4;
	private static final int FIELD_AREA = 5;

	private Controller controller;
	private Button back_button;
	private LinearLayout layout01, layout02, layout03, layout04, layout05, layout06;
	private ImageView img;
	private TextView name, sex, age, email, area;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info);
		controller = Controller.getController(getApplicationContext());
		back_button = (Button) findViewById(R.id.back_button);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
		layout06 = (LinearLayout) findViewById(R.id.layout06);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		sex = (TextView) findViewById(R.id.sex);
		age = (TextView) findViewById(R.id.age);
		email = (TextView) findViewById(R.id.email);
		area = (TextView) findViewById(R.id.area);
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
		back_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		// The nickname and head image saved in Config show at once, before the server's profile
		// arrives.
		name.setText(Config.getNickname(this));
		showHeadimg(Config.getHeadimg(this));
		loadUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			// Picks from the media store's images; the chosen URI comes back to onActivityResult
			// under REQUEST_GETIMAGE_ALBUM.
			Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_GETIMAGE_ALBUM);
			break;
		case R.id.layout02:
			showInputDialog(FIELD_NAME, R.string.nickname, name.getText().toString(), InputType.TYPE_CLASS_TEXT);
			break;
		case R.id.layout03:
			showSexDialog();
			break;
		case R.id.layout04:
			showInputDialog(FIELD_AGE, R.string.age, age.getText().toString(), InputType.TYPE_CLASS_NUMBER);
			break;
		case R.id.layout05:
			showInputDialog(FIELD_EMAIL, R.string.email, email.getText().toString(),
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			break;
		case R.id.layout06:
			// The picked area comes back under REQUEST_PROVINCE with the data and pro extras.
			controller.goSelectAreaActivity(this, SelectAreaActivity.REQUEST_PROVINCE, "");
			break;
		default:
			break;
		}
	}

	/**
	 * An empty name leaves the current image, so a profile without imgurl does not blank the
	 * avatar already shown.
	 */
	private void showHeadimg(String headimg) {
		if (!TextUtils.isEmpty(headimg)) {
			imageLoader.displayImage("http://files.example/" + headimg, img, options);
		}
	}

	private void showInputDialog(final int field, int titleId, String text, int inputType) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(titleId);
		builder.setMessage(text);
		builder.setInputType(inputType);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// An empty entry keeps the dialog open with a toast; only a non-empty value closes
				// it and is sent.
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.input_null));
				} else {
					dialog.dismiss();
					doUpdate(field, temp, null);
				}
			}
		});
		builder.show();
	}

	private void showSexDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.sex);
		builder.addItem(getString(R.string.male));
		builder.addItem(getString(R.string.female));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The text of the chosen item, male or female from resources, is what gets sent,
				// not its index.
				doUpdate(FIELD_SEX, getString(which == 0 ? R.string.male : R.string.female), null);
			}
		});
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result changes nothing.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case REQUEST_GETIMAGE_ALBUM:
			// The content URI must resolve to a file path, because the upload in doUpdate reads a
			// local file.
			String path = FileUtils.getPath(this, data.getData());
			if (TextUtils.isEmpty(path)) {
				toast(getString(R.string.upload_image_error));
			} else {
				doUpdate(FIELD_IMG, path, null);
			}
			break;
		case SelectAreaActivity.REQUEST_PROVINCE:
			// 直辖市等没有城市的地区只返回省名(data)，其余返回城市(data)和省名(pro)
			String pro = data.getStringExtra("pro");
			String city = data.getStringExtra("data");
			// A pick with only a province sends (province, "") as (value, value2); one with pro
			// sends (pro, city).
			if (TextUtils.isEmpty(pro)) {
				doUpdate(FIELD_AREA, city, "");
			} else {
				doUpdate(FIELD_AREA, pro, city);
			}
			break;
		default:
			break;
		}
	}

	private void dataToView(JSONObject user) {
		name.setText(JsonUtils.getJSONString(user, "name"));
		sex.setText(JsonUtils.getJSONString(user, "sex"));
		age.setText(JsonUtils.getJSONString(user, "age"));
		email.setText(JsonUtils.getJSONString(user, "email"));
		// The area joins province and city with a space.
		area.setText(JsonUtils.getJSONString(user, "province") + " " + JsonUtils.getJSONString(user, "city"));
		showHeadimg(JsonUtils.getJSONString(user, "imgurl"));
	}

	/**
	 * 1000:无网络 1002:异常 1003:资料已载入 1004:失败 1005:已修改
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message ends the progress dialog, whichever path sent it.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1002:
				// The exception's own message is appended to the fixed text.
				toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				dataToView((JSONObject) msg.obj);
				break;
			case 1004:
				toast((String) msg.obj);
				break;
			case 1005:
				toast(getString(R.string.modify_success));
				// A successful change reloads the whole profile rather than patching the one view.
				loadUserInfo();
				break;
			default:
				break;
			}
		}
	};

	private void loadUserInfo() {
		if (!NetworkUtils.isNetworkConnected(this)) {
			handler.sendEmptyMessage(1000);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The message starts as failure 1004 with the cannot-connect text, which stays
				// when the server returns null; only the branches below change it.
				Message msg = handler.obtainMessage(1004, getString(R.string.cannot_connection_server));
				try {
					String result = HttpUserService.getUserDetail(Config.getUserId(context),
							Config.getToken(context), Config.getUserId(context));
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							msg.what = 1003;
							// The profile sits two levels down, at result.result.
							msg.obj = obj.getJSONObject("result").getJSONObject("result");
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 1002;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * 提交一项修改；头像先上传图片(value 为本地路径)，再提交上传后的地址
	 */
	private void doUpdate(final int field, final String value, final String value2) {
		// With no network, code 1000 is sent before any dialog opens.
		if (!NetworkUtils.isNetworkConnected(this)) {
			handler.sendEmptyMessage(1000);
			return;
		}
		// Created on the main thread before the worker starts, so it exists before any reply can
		// reach handler.
		dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.saving));
		dialog.setCancelable(false);
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage(1004, getString(R.string.cannot_connection_server));
				try {
					String userId = Config.getUserId(context);
					String token = Config.getToken(context);
					String result = null;
					// Preference edits are staged here and written only after the server accepts
					// the change.
					SharedPreferences.Editor editor = getSharedPreferences("config", MODE_PRIVATE).edit();
					switch (field) {
					case FIELD_IMG:
						// The head image is uploaded first and the url field of the upload reply
						// is what the profile stores; a null or url-less reply ends the update
						// with the upload error text.
						String upload = HttpUtils_2.doUploadFile("http://files.example:8080/fileUpload/Upload", value);
						String url = upload == null ? "" : new JSONObject(upload).optString("url");
						if (TextUtils.isEmpty(url)) {
							msg.obj = getString(R.string.upload_image_error);
							// The return skips the common send at the end, so this message is sent
							// only once.
							handler.sendMessage(msg);
							return;
						}
						result = HttpUserService.updateImgurl(userId, token, url);
						editor.putString("headimg", url);
						break;
					case FIELD_NAME:
						result = HttpUserService.updateName(userId, token, value);
						editor.putString("nickname", value);
						break;
					case FIELD_SEX:
						result = HttpUserService.updateSex(userId, token, value);
						break;
					case FIELD_AGE:
						result = HttpUserService.updateAge(userId, token, value);
						break;
					case FIELD_EMAIL:
						result = HttpUserService.updateEmail(userId, token, value);
						break;
					case FIELD_AREA:
						// value2 carries the city, or an empty string for an area that has only a
						// province.
						result = HttpUserService.updateProCity(userId, token, value, value2);
						break;
					}
					// A null result keeps the initial cannot-connect message.
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// 本地保存的昵称和头像也随之更新
							editor.commit();
							msg.what = 1005;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = 1002;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
}
