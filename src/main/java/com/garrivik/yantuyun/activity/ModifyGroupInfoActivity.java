/*
 * Lets the user change a group's name and picture, then saves the changes to the server and to the
 * local session store. The group arrives as a serialized Session in the launching intent. Name
 * edits go into the name view through an input dialog. Picture choices go through the camera or
 * gallery and a crop into a fixed temporary file, whose path is held in protraitPath. Saving runs
 * on a worker thread that uploads any picture first and then sends the update, reporting back to
 * defaultHandler as a Message whose what code picks the toast. A 20-second timeout runnable races
 * that thread, and after a successful save, leaving the screen returns the updated session as the
 * result.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Session;
import com.garrivik.db.SessionDB;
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

/**
 * 修改群组信息
 * 
 */
@Deprecated
public class ModifyGroupInfoActivity extends BaseActivity implements View.OnClickListener {

	private static String TAG = ModifyGroupInfoActivity.class.getSimpleName();
	private Controller controller;

	/**
	 * Request codes for startActivityForResult; ALBUM and CUT share one branch in
	 * onActivityResult, while CAMEAR leads into a separate crop step first.
	 */
	public static final int REQUEST_GETIMAGE_ALBUM = 0;
	public static final int REQUEST_GETIMAGE_CAMEAR = 1;
	public static final int REQUEST_GETIMAGE_CUT = 2;

	private LinearLayout layout01, layout02;
	private Button back_button, button01;
	private TextView name;
	private ImageView img;

	/**
	 * Path of the cropped picture waiting to be uploaded; a non-empty value means a new picture is
	 * pending, and the success branch of defaultHandler clears it.
	 */
	private String protraitPath;
	/**
	 * protraitFile and cropUri name the same crop target file, while orgUri is where the camera
	 * writes the full photo before cropping; pictureChoose sets all three and onActivityResult
	 * reads them.
	 */
	private File protraitFile;
	private Uri cropUri;
	private Uri orgUri;

	private Session session;

	/**
	 * Matches case 1 in defaultHandler, which handles a successful save.
	 */
	private static final int MSG_SAVE_SUCCESS = 1;

	/**
	 * Gates showToast so that messages handled while the screen is paused show nothing.
	 */
	private boolean isResume = false;
	private boolean isRequesting = false;

	private boolean haveProtrait = false;
	/**
	 * Set after a successful save; both the back key and the back button then return the updated
	 * session with RESULT_OK.
	 */
	private boolean isModify = false;

	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_group_info);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());
		// The session is dereferenced by dataToView, onClick and doSave, so the launching intent
		// must carry it.
		session = (Session) getIntent().getSerializableExtra("session");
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

		// The group icon is shown while loading, for an empty URI and on failure; the corner
		// radius is 48 dp converted to pixels, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_group)
			.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
			.showImageForEmptyUri(R.drawable.ic_group)
			.showImageOnFail(R.drawable.ic_group)
			.cacheInMemory()
			.cacheOnDisc()
			.build();

	}

	private void dataToView() {

		name.setText(session.getName());
		// With no image the view keeps its layout picture; after a save, getImg holds the server
		// path returned by the upload, so this reloads the new picture from the server.
		if (!TextUtils.isEmpty(session.getImg())) {
			String imgUri = "http://files.groupapp.example/" + session.getImg();
			imageLoader.displayImage(imgUri, img, options);
		}

	}

	private void setListener() {
		back_button.setOnClickListener(this);
		button01.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press, with repeat count 0, finishes the screen, and the result is set
		// only when a save has succeeded.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (isModify) {
				Intent intent = new Intent();
				intent.putExtra("session", session);
				setResult(RESULT_OK, intent);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			if (isModify) {
				Intent intent = new Intent();
				intent.putExtra("session", session);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.layout01:
			showHeadimgDialog();
			break;
		case R.id.layout02:
			showInputGroupNameDialog(name.getText().toString());
			break;
		case R.id.button01:
			// Saves only when something changed: for example, with the name unchanged and no
			// pending picture, it only toasts; a new name or a pending picture calls doSave with
			// the name currently shown.
			if (session.getName().equals(name.getText().toString())) {
				if (TextUtils.isEmpty(protraitPath)) {
					toast(getString(R.string.not_new_modify));
				} else {
					doSave(name.getText().toString());
				}
			} else {
				doSave(name.getText().toString());
			}
			break;
		default:
			break;
		}
	}

	private void showToast(String str) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
		}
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

	private void doSave(final String name) {
		// When offline, message 1000 goes straight to the handler, which toasts without opening a
		// progress dialog.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// The timeout fires after 20000 ms unless the handler removes it first.
			defaultHandler.postDelayed(defaultTimeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as code 1004 with the cannot-connect text, so a null
					// reply or a server code other than 2 reports that text.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						String imgPath = "";
						if (!TextUtils.isEmpty(protraitPath)) {
							// The upload comes first; a null reply aborts the whole save with the
							// upload error, otherwise the reply's JSON "url" field becomes the
							// picture path sent in the update.
							String result = HttpUtils_2.doUploadFile("http://files.groupapp.example:8080/fileUpload/Upload", protraitPath);
							LogUtils.d(TAG, "result=" + result);
							if (result == null) {
								msg.obj = getString(R.string.upload_image_error);
								if (isRequesting) {
									defaultHandler.sendMessage(msg);
								}
								return;
							}
							imgPath = new JSONObject(result).getString("url");
						}

						// Only changed fields are sent; an unchanged name or picture goes as an
						// empty string.
						String newName = "";
						if (!session.getName().equals(name)) {// 名称已被修改
							newName = name;
						}
						SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
						String userId = sp.getString("userid", "");
						String result = HttpMessageService.updateGroupInfo(Config.getUserId(context), Config.getUserId(context),
								session.getSid(), newName, imgPath);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							long code = obj.getInt("code");
							// Success needs code 2 and updateGroupInfo equal to 1; the session is
							// then updated in memory and in SessionDB before the message is sent,
							// so dataToView shows the new values.
							if (code == 2) {
								long result_item = obj.getJSONObject("result").getInt("updateGroupInfo");
								if (result_item == 1) {
									if (!TextUtils.isEmpty(newName)) {
										session.setName(newName);
									}
									if (!TextUtils.isEmpty(imgPath)) {
										session.setImg(imgPath);
									}
									SessionDB recentDB = new SessionDB(getApplicationContext());
									recentDB.update(session);
									msg.what = MSG_SAVE_SUCCESS;
								} else {
									msg.obj = getString(R.string.group_info_modify_failure);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Skipped once the handler has processed the timeout, so a late reply is
					// dropped.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * The cancel listener only removes the pending timeout.
	 */
	private void getDefaultProgressDialog(String text, boolean bln) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(text);
		dialog.setCancelable(bln);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing; nulling the field makes a second call do nothing.
	 */
	private boolean dismissProgressDialog() {
		boolean isShow = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			isShow = true;
		}
		return isShow;
	}

	private final Handler defaultHandler = new Handler() {

		// super runs first, so posted runnables also pass through here. When defaultTimeout fires,
		// its dispatch dismisses the dialog. Its 1001 message then shows the timeout toast,
		// because isRequesting is still true at that point.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			defaultHandler.removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1: // success
				isModify = true;
				// Clearing the path means a second Save with the same name only toasts that
				// nothing changed.
				protraitPath = null;
				dataToView();
				toast(getString(R.string.group_info_modify_success));
				break;

			case 1000: // 无网络连接
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) { // 请求超时
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Any message but a posted runnable ends the request, so a later reply from the worker
			// thread is not posted.
			if (msg.getCallback() == null)
				isRequesting = false;
		};
	};

	/**
	 * Sends 1001 instead of acting directly, so the timeout goes through the same dismissal path
	 * as a reply.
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
	 * The dialog is prefilled with the current name; dismiss is called only for non-empty input,
	 * and the new name is only shown until Save is pressed.
	 */
	private void showInputGroupNameDialog(final String text) {
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.group_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.please_input_group_name);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.group_name_cannot_is_null));
				} else {
					dialog.dismiss();
					name.setText(temp);
				}
			}
		});
		builder.show();
	}

	/**
	 * Camera is added first and images second, which gives which values 0 and 1 in pictureChoose.
	 */
	private void showHeadimgDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.headimg);
		builder.addItem(R.drawable.ic_camea, getString(R.string.camera));
		builder.addItem(R.drawable.ic_image, getString(R.string.images));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pictureChoose(which);
			}
		});
		builder.show();
	}

	public void pictureChoose(int which) {
		// Needs mounted external storage; both temporary files have fixed names, so each choice
		// overwrites the previous one.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// 创建图片的默认存储目录
			File savedir = new File(Globals.IMAGE_SAVEPATH);
			if (!savedir.exists())
				savedir.mkdirs();
			String origFileName = "temp_org.jpg";
			String cropFileName = "temp.jpg";
			protraitFile = new File(Globals.IMAGE_SAVEPATH + cropFileName);
			orgUri = Uri.fromFile(new File(Globals.IMAGE_SAVEPATH, origFileName));
			cropUri = Uri.fromFile(protraitFile);

			if (which == 1) { // select image from gallery
				startActionPickCrop(cropUri);
			} else if (which == 0) { // get picture from camera directly
				startActionCamera(orgUri);
			}
		} else {
			showToast(getString(R.string.no_sdcard));
		}
	}

	/**
	 * camera
	 */
	private void startActionCamera(Uri output) {
		// The camera writes to orgUri, and a successful result then starts startActionCrop.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_GETIMAGE_CAMEAR);
	}

	/**
	 * 打开图库，并对从图库选中的图片处理.
	 */
	private void startActionPickCrop(Uri output) {
		// The picker is asked to crop a square 192x192 image into the output itself, so its result
		// skips the separate crop step.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 192);
		intent.putExtra("outputY", 192);

		startActivityForResult(Intent.createChooser(intent, getString(R.string.select_image)), REQUEST_GETIMAGE_ALBUM);
	}

	// 图片处理
	private void startActionCrop(Uri data, Uri output) {
		// Crops the camera photo to the same 1:1, 192x192 output, written to cropUri.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

		intent.putExtra("crop", "true"); // 支持缩放裁切
		intent.putExtra("aspectX", 1); // x方向比例
		intent.putExtra("aspectY", 1); // y方向比例
		intent.putExtra("outputX", 192); // 输出大小宽
		intent.putExtra("outputY", 192); // 输出大小高

		startActivityForResult(intent, REQUEST_GETIMAGE_CUT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results are ignored, leaving any earlier pending picture in place.
		if (resultCode == RESULT_OK) { // 如果成功
			switch (requestCode) {
			case REQUEST_GETIMAGE_CAMEAR:// 拍照后进行裁剪
				startActionCrop(orgUri, cropUri);
				break;
			case REQUEST_GETIMAGE_CUT:
			case REQUEST_GETIMAGE_ALBUM:
				// Uses protraitFile as set by pictureChoose and shows a 96x96 scaled preview; the
				// upload happens only on Save.
				protraitPath = protraitFile.getPath();
				haveProtrait = true;
				Uri uri = Uri.parse("file://" + protraitPath);
				img.setImageBitmap(BitmapUtils.zoomBitmap(BitmapFactory.decodeFile(protraitPath), 96, 96));
				break;
			default:
				break;
			}
		}
	}

}
