/*
 * Lets the user compose a titled activity post with emoji, images and file attachments, then
 * uploads every file and submits the post. Pickers started from the buttons report back through
 * onActivityResult, which fills the image paths and attachments held in data. The adapters show
 * that same data, so each change is followed by notifyDataSetChanged. Send validates the text
 * fields, and DefaultTask uploads the files off the main thread, then posts title, content, time,
 * newsType and the uploaded files. Upload URLs are kept between attempts, so a retry after a
 * failure skips files already uploaded. A successful post returns RESULT_OK to the caller and
 * closes the screen.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.adapter.FileAdapter;
import com.garrivik.adapter.ImagesAdapter;
import com.garrivik.bean.Attachment;
import com.garrivik.bean.MedicalRecord;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.NoScrollGridView;
import com.garrivik.widget.NoScrollListView;
import com.garrivik.widget.pageindicator.JazzyViewPager;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class AddNewsActivityActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImagesAdapter adapter;
	private FileAdapter fileAdapter;
	private Button callBack;
	private Button sendButton;
	private Button imgButton;
	private Button faceButton;
	private Button fileButton;
	private EditText activityTitle;
	private EditText activityContent;
	private InputMethodManager imm;
	private Controller controller;
	private NoScrollGridView gridView;
	private NoScrollListView listView;
	private MedicalRecord data = new MedicalRecord();
	FaceFragment fragment_face;
	private DefaultTask task;
	private ProgressDialog dialog;
	private String userId;
	// 缓存已上传图片的上传路径
	HashMap<String, String> uploadUrls;
	private String newsType;

	private JazzyViewPager.TransitionEffect[] mEffects = {
			JazzyViewPager.TransitionEffect.Standard,
			JazzyViewPager.TransitionEffect.Tablet,
			JazzyViewPager.TransitionEffect.CubeIn,
			JazzyViewPager.TransitionEffect.CubeOut,
			JazzyViewPager.TransitionEffect.FlipVertical,
			JazzyViewPager.TransitionEffect.FlipHorizontal,
			JazzyViewPager.TransitionEffect.Stack,
			JazzyViewPager.TransitionEffect.ZoomIn,
			JazzyViewPager.TransitionEffect.ZoomOut,
			JazzyViewPager.TransitionEffect.RotateUp,
			JazzyViewPager.TransitionEffect.RotateDown,
			JazzyViewPager.TransitionEffect.Accordion, };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_news_activity);
		userId = getIntent().getStringExtra("userId");
		newsType = getIntent().getStringExtra("newsType");
		initView();
		setlistener();
		initData();
	}

	private void initView() {
		adapter = new ImagesAdapter(this, data.getImgs());
		fileAdapter = new FileAdapter(this, data.getAttachments());
		callBack = (Button) findViewById(R.id.back_button);
		sendButton = (Button) findViewById(R.id.send_button);
		imgButton = (Button) findViewById(R.id.img_button);
		faceButton = (Button) findViewById(R.id.face_button);
		fileButton = (Button) findViewById(R.id.file_button);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		activityTitle = (EditText) findViewById(R.id.activity_title);
		activityContent = (EditText) findViewById(R.id.activity_content);
		listView = (NoScrollListView) findViewById(R.id.listView);
		gridView = (NoScrollGridView) findViewById(R.id.gridView_add_image);
		gridView.setAdapter(adapter);
		listView.setAdapter(fileAdapter);

		fragment_face = (FaceFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_face);
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(activityContent);
		callBack.setOnClickListener(this);

		imgButton.setOnClickListener(this);
		faceButton.setOnClickListener(this);
		fileButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
	}

	private void initData() {
		uploadUrls = new HashMap<String, String>();
		controller = Controller.getController(getApplicationContext());
	}

	/**
	 * Starts this screen for a result with request code 1001; the caller gets RESULT_OK only after
	 * the server confirms the post.
	 */
	public static void jump(Activity activity, String userId, String newsType) {
		Intent intent = new Intent(activity, AddNewsActivityActivity.class);
		intent.putExtra("userId", userId);
		intent.putExtra("newsType", newsType);
		activity.startActivityForResult(intent, 1001);
	}

	private void setlistener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A position equal to the image count, one past the last image, opens the
				// multi-select picker with the current list; any smaller position asks whether to
				// remove that image.
				if (position == data.getImgs().size()) {
					Controller ctr = Controller
							.getController(getApplicationContext());
					ctr.goImageMulSelectActivity(AddNewsActivityActivity.this,
							data.getImgs());
				} else {
					showRemoveImgDialog(position);
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showRemoveFileDialog(position);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.send_button:
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			getActivityMessage();
			break;
		case R.id.img_button:// 选择图片
			System.out.println("添加图片点击了");
			Log.e("添加图片", "点击了");
			Controller ctr = Controller
					.getController(getApplicationContext());
			ctr.goImageMulSelectActivity(this, data.getImgs());
			break;
		case R.id.face_button:
			// 添加表情
			Log.e("添加表情", "点击了");
			// Toggles the emoji panel; before showing it, the keyboard is hidden and the main
			// thread waits 80 ms.
			if (fragment_face.getView().getVisibility() == View.VISIBLE) {
				fragment_face.getView().setVisibility(View.GONE);
			} else {
				imm.hideSoftInputFromWindow(activityContent.getWindowToken(), 0);
				try {
					Thread.sleep(80);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				fragment_face.getView().setVisibility(View.VISIBLE);
			}
			break;
		case R.id.file_button:
			// 添加文件
			Log.e("添加文件", "点击了");
			controller.goFileSelect(this);
			break;
		}
	}

	/**
	 * Removal acts on the same list the adapter displays, and the grid is hidden once the last
	 * image is gone.
	 */
	private void showRemoveImgDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_img);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						data.getImgs().remove(position);
						adapter.notifyDataSetChanged();
						if (data.getImgs().size() > 0) {
							gridView.setVisibility(View.VISIBLE);
						} else {
							gridView.setVisibility(View.GONE);
						}
					}
				});
		builder.show();
	}

	private void showRemoveFileDialog(final int position) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_remove_file);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						data.getAttachments().remove(position);
						fileAdapter.notifyDataSetChanged();
					}
				});
		builder.show();
	}

	private void getActivityMessage() {
		String content = activityContent.getText().toString();
		String title = activityTitle.getText().toString();
		// Content is checked before title, so when both are empty only the content prompt appears.
		if (content.equals("")) {
			toast(getString(R.string.pls_input_content));
		} else if (title.equals("")) {
			toast(getString(R.string.pls_input_activity_title));
		} else {
			startTask(title, content);
		}
	}
	
	// 处理文件和图片选择的结果
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent it) {
			// Request code 3 brings one picked file and code 11 the full image selection; other
			// codes only reach the superclass.
			switch (requestCode) {
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					Uri fileUri = it.getData();
					String filePath = FileUtils.getPath(this, fileUri);
					// A URI that yields no file path is rejected with a toast, and nothing is
					// added.
					if (TextUtils.isEmpty(filePath)) {
						toast(getString(R.string.get_file_path_failure));
						break;
					}
					File file = new File(filePath);
					Attachment attachment = new Attachment();
					attachment.setName(FileUtils.getFileName(filePath));
					attachment.setPath(filePath);
					attachment.setSize(file.length());
					// The attachment starts without a URL, which is what later makes DefaultTask
					// upload it.
					attachment.setType(1);
					data.getAttachments().add(attachment);
					fileAdapter.notifyDataSetChanged();
				}
				break;
			case 11:
				if (resultCode == Activity.RESULT_OK) {
					// The picker returns the whole selection, so the list is replaced, not
					// appended; an empty selection hides the grid.
					data.getImgs().clear();
					data.getImgs()
							.addAll(it.getStringArrayListExtra("files"));

					adapter.notifyDataSetChanged();
					if (data.getImgs().size() > 0) {
						gridView.setVisibility(View.VISIBLE);
					} else {
						gridView.setVisibility(View.GONE);
					}
				}
				break;
			}
			super.onActivityResult(requestCode, resultCode, it);
		}

	private void getProgressDialog() {
		dialog = new ProgressDialog(this);
		dialog.setMessage(getResources().getString(R.string.sending));
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the sending dialog cancels the running task too.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancelTask();
			}
		});
		dialog.show();
	}

	/**
	 * When offline no task starts; otherwise title and content go to doInBackground as params[0]
	 * and params[1].
	 */
	private void startTask(String title, String content) {
		if (!NetworkUtils.isNetworkConnected(this)) {
			showToast(this.getString(R.string.no_connection));
		} else {
			task = new DefaultTask();
			task.execute(new String[] { title, content });
		}
	}

	/**
	 * cancel(true) may interrupt the background thread, and a cancelled AsyncTask skips
	 * onPostExecute, so the cleared task field prevents a second cancel.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel(true);
			task = null;
		}
	}

	/**
	 * Shows the dialog before running, uploads and posts in doInBackground, then reads the reply
	 * in onPostExecute on the main thread.
	 */
	class DefaultTask extends AsyncTask<String, Integer, String> {
		private static final String TAG = "DefaultTask";

		@Override
		protected void onPreExecute() {
			getProgressDialog();
		}

		@Override
		protected void onPostExecute(String result) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			task = null;
			// An empty reply means no server answer. A non-JSON reply is one of the error strings
			// from doInBackground and is shown as it is.
			if (TextUtils.isEmpty(result)) {
				showToast(getString(R.string.cannot_connection_server));
				return;
			}
			if (!JsonUtils.isJson(result)) {
				showToast(result);
				return;
			}
			try {
				Log.e("返回得到的结果", result);
				JSONObject jo = new JSONObject(result);
				// optInt yields 0 when "code" is missing, which falls through to the desc branch.
				int code = jo.optInt("code");

				// Code 2 alone is not enough: result.addActivity must also be 1 before the screen
				// reports success and returns RESULT_OK.
				if (code == 2) {
					int success = jo.getJSONObject("result").getInt(
							"addActivity");
					if (success == 1) {
						showToast(getString(R.string.add_success));
						setResult(RESULT_OK);
						finish();
					} else {
						showToast(getString(R.string.add_failure));
					}
				} else {
					// Any JSON error here, such as a missing desc, is only printed and shows
					// nothing to the user.
					String desc = jo.getString("desc");
					showToast(desc);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String dfsPath = "dachebao/ylq/files/"
						+ TimeUtils.getDateyyyyMMdd(System.currentTimeMillis());
				ArrayList<Attachment> list = new ArrayList<Attachment>();
				// Images become Attachment entries first, with name, size and local path, followed
				// by the file attachments.
				for (String temp : data.getImgs()) {
					Attachment obj = new Attachment();
					obj.setName(FileUtils.getFileName(temp));
					obj.setSize(new File(temp).length());
					obj.setPath(temp);
					// The cache key is the local path, so an image uploaded on an earlier attempt
					// reuses its URL instead of being uploaded again.
					String value = uploadUrls.get(temp);
					if (TextUtils.isEmpty(value)) {
						// 先检测是否已经完全上传成功，
						// 1.否就将图片完全上传成功并返回上传路径，
						// 2.是就直接取出来该图片的上传路径
						String x = HttpUtils_2.doUploadFile(
								"http://files.upload.example:8080/fileUpload/Upload", temp);
						LogUtils.d(TAG, "upload result=" + x);
						// A null upload reply or an empty url ends the whole task with an error
						// string, and nothing is posted.
						if (x == null) {
							return getString(R.string.upload_image_error);
						}
						JSONObject mm = new JSONObject(x);
						String xx = mm.getString("url");
						if (TextUtils.isEmpty(xx)) {
							return getString(R.string.upload_image_error);
						}
						// The URL is cached as soon as one upload succeeds. If images A and B are
						// sent and B fails, the next attempt uploads only B.
						uploadUrls.put(temp, xx);
						obj.setUrl(xx);
					} else {
						obj.setUrl(value);
					}
					list.add(obj);
				}

				for (Attachment temp : data.getAttachments()) {
					// Attachments store their URL on the object kept in data, so the same retry
					// rule holds without the map.
					if (TextUtils.isEmpty(temp.getUrl())) {
						String x = HttpUtils_2.doUploadFile(
								"http://files.upload.example:8080/fileUpload/Upload", temp.getPath());
						if (x == null) {
							return getString(R.string.upload_file_error);
						}
						JSONObject mm = new JSONObject(x);
						String xx = mm.getString("url");
						if (TextUtils.isEmpty(xx)) {
							return getString(R.string.upload_file_error);
						}
						temp.setUrl(xx);
					}
					list.add(temp);
				}
				String result = null;

				// The post carries the title, content, current time, newsType and the combined
				// list, and the server's raw reply goes to onPostExecute.
				result = HttpNewsService.addNewsActivity(userId, params[0], "", params[1],
						TimeUtils.fromMilliseconds(System.currentTimeMillis()),
						 "", newsType, list);
				return result;
			} catch (Exception e) {
				// Appending "" turns a null exception message into the text "null" in the log.
				Log.e(TAG, e.getMessage() + "");
				return AddNewsActivityActivity.this
						.getString(R.string.contection_excption)
						+ e.getMessage();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Every way out of this screen, back button, back key or successful post, clears the temporary
	 * save folder.
	 */
	@Override
	public void finish() {
		// 清空本地文件夹
		FileUtils.deleteFile(Globals.TEMP_SAVEPATH);
		super.finish();
	}

	/**
	 * Long toast, used for network and server results; toast() below is the short form used for
	 * input prompts.
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
