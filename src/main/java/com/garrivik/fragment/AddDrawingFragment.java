/*
 * Form for adding a drawing to a project or editing an existing one: a name, a type picked from a
 * fixed string array, and an image chosen from the gallery. In update mode initView fills the
 * fields from the passed DrawingObject and sets INTENT to the update path. Commit runs
 * AddDrwingTask, which uploads the picked file to get its url and then calls add or update on
 * HttpDrawingService; an update with no upload data keeps the old image url. The task's result
 * text is shown as a toast, and the fragment pops itself only when that text equals the success
 * string. Leaving by the back icon or back key stores "isFlashDrawing" as "false" in the "Flash"
 * preferences.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.DrawingObject;
import com.garrivik.app.bean.Project;
import com.garrivik.service.http.HttpDrawingService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

public class AddDrawingFragment extends BaseFragment implements View.OnClickListener {
	private Uri uri;
	private DrawingObject drawingObject;
	private EditText inputDrawingName;
	private EditText inputDrawingType;
	private ImageLoader imageLoader;
	private TextView capion;
	private TextView drawingTitle;
	private ImageView callBack;
	private ImageView drawingImg;
	private Button commit;
	private DisplayImageOptions options;
	private String[] drawingType;
	/**
	 * Type code as a string index into drawingType, such as "2" for the third entry; null means no
	 * type was chosen, which the task reports as a type error.
	 */
	private String seletType;
	private static final int udateDrawing = 1;
	private static final int addDrawing = 2;
	/**
	 * Holds udateDrawing or addDrawing; 0 until initView prefills or commit is pressed.
	 */
	private int INTENT;
	private int REQUESCODE = 102;
	private Project project;
	private ProgressDialog dialog;
	/**
	 * File path of the picked image; stays null until onActivityResult resolves one.
	 */
	private String path = null;

	public static AddDrawingFragment newInstance(Project project, DrawingObject drawingObject, boolean isUpdate) {
		AddDrawingFragment fragment = new AddDrawingFragment();
		Bundle bun = new Bundle();
		bun.putBoolean("isUpdate", isUpdate);
		bun.putSerializable("project", project);
		bun.putSerializable("drawingObject", drawingObject);
		fragment.setArguments(bun);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		drawingObject = (DrawingObject) getArguments().getSerializable("drawingObject");
		project = (Project) getArguments().getSerializable("project");
		// Array positions double as the type codes sent to the server, so their order must match
		// those codes.
		drawingType = getResources().getStringArray(R.array.drawing_type);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_new_drawing, null);
		initView(view);
		view.setOnTouchListener(this);
		return view;

	}

	private void initView(View v) {
		capion = (TextView) v.findViewById(R.id.capion);
		callBack = (ImageView) v.findViewById(R.id.callback);
		drawingImg = (ImageView) v.findViewById(R.id.add_drawing_img);
		inputDrawingName = (EditText) v.findViewById(R.id.input_drawing_name);
		inputDrawingType = (EditText) v.findViewById(R.id.input_type);
		commit = (Button) v.findViewById(R.id.drawing_commit);
		drawingTitle = (TextView) v.findViewById(R.id.drawing_title);
		callBack.setOnClickListener(this);
		inputDrawingType.setOnClickListener(this);
		drawingImg.setOnClickListener(this);
		commit.setOnClickListener(this);
		// Any exception while prefilling is swallowed. That leaves the later fields unset, but
		// INTENT is set first, so commit still takes the update path.
		try {
			// INTENT is set first, so commit still takes the update path even if a later prefill
			// step throws into the catch and leaves fields unset.
			if (getArguments().getBoolean("isUpdate")) {
				INTENT = udateDrawing;
				initImageLoader(getActivity());
				capion.setVisibility(View.GONE);
				imageLoader.displayImage(AppUtils.getSmallImageUrl(drawingObject.getImageUrl()), drawingImg, options);
				inputDrawingName.setText(drawingObject.getName());
				// The stored type is parsed as an index, so "2" shows drawingType[2]; a
				// non-numeric or out-of-range value throws into the catch below.
				inputDrawingType.setText(drawingType[Integer.valueOf(drawingObject.getType())]);
				seletType = drawingObject.getType();
				drawingTitle.setText(getString(R.string.update_drawing));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callback:
			// Writes the flag before popping this fragment off the back stack.
			SharedPreferences sp = getActivity().getSharedPreferences("Flash", getActivity().MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("isFlashDrawing", "false");
			ed.commit();
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.add_drawing_img:
			Intent openAlbum = new Intent(Intent.ACTION_PICK);
			openAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// The chosen image comes back to onActivityResult under REQUESCODE.
			startActivityForResult(openAlbum, REQUESCODE);
			break;

		case R.id.input_type:
			shoeMenu();
			break;
		case R.id.drawing_commit:

			// Update mode, once set, stays for every commit; otherwise each commit adds.
			if (INTENT != udateDrawing) {
				INTENT = addDrawing;
			}
			AddDrwingTask task = new AddDrwingTask(INTENT);
			task.execute("上传图纸");
			break;
		}

	}

	/**
	 * 选择图纸类型的窗口
	 */
	private void shoeMenu() {
		ListDialog.Builder dialog = new ListDialog.Builder(getActivity());
		dialog.setTitle(R.string.drawing_type);
		for (String string : drawingType) {
			dialog.addItem(string);
		}
		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// `which` is the tapped item's index, stored as text; picking the third item gives
				// "2".
				inputDrawingType.setText(drawingType[which]);
				seletType = String.valueOf(which);
			}
		});
		dialog.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUESCODE && resultCode == getActivity().RESULT_OK) {
			if (data != null) {
				uri = data.getData();
				String[] proj = { MediaStore.Images.Media.DATA };
				// Resolves the picked content uri to a file path through the image DATA column.
				Cursor cursor = getActivity().managedQuery(uri, proj, null, null, null);
				if (cursor == null) {
					toast(getString(R.string.image_error));
					return;
				}
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				// Each failure here shows an error and returns, leaving the previous path and
				// preview unchanged.
				if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
					toast(getString(R.string.image_error));
					return;
				}
				path = cursor.getString(column_index);
				File fileSpase = new File(path);
				// Size in kilobytes by integer division, so 2500 bytes gives 2; it is only
				// printed.
				long spase = fileSpase.length() / 1024;
				System.out.println("---文件大小" + spase);
				Log.e("获得的路径", path);
				drawingImg.setImageURI(uri);
				capion.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 取消上传的事件
	 */
	private DialogInterface.OnCancelListener cancleListener = new DialogInterface.OnCancelListener() {
		// Shows a toast when the upload progress dialog is cancelled.
		@Override
		public void onCancel(DialogInterface dialog) {
			toast(getString(R.string.cancle_share_success));
		}
	};

	/**
	 * Builds a fresh dialog into the `dialog` field, which onPostExecute dismisses and clears.
	 */
	private void getDefaultProgressDialog(String msg) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancleListener);
		dialog.show();
	}

	/**
	 * doInBackground checks in order name, type, network and then upload, and each failed check
	 * yields its own message, which onPostExecute shows and uses to decide whether to close.
	 */
	class AddDrwingTask extends AsyncTask<String, String, String> {
		int ACTION = 0;
		private String resultMessage;

		public AddDrwingTask(int ACTION) {
			this.ACTION = ACTION;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.subing));
		}

		@Override
		protected String doInBackground(String... params) {
			HttpDrawingService httpDrawingService = new HttpDrawingService();
			String name = inputDrawingName.getText().toString();
			String type = seletType;
			if (!name.equals("")) {
				if (type != null) {
					if (NetworkUtils.isNetworkConnected(getActivity().getApplicationContext())) {
						try {
							Log.e("添加图纸", "开始执行");
							// The upload reply must be JSON with a "url" key; if it is missing,
							// getString throws into the catch and a server error is reported.
							String imgdata = HttpUtils_2.doUploadFile("http://files.drawing-upload.example:8080/fileUpload/Upload", path);
							if (imgdata != null) {
								JSONObject json = new JSONObject(imgdata);
								String url = json.getString("url");
								String result;
								// Add links the drawing to the current project's id; update keeps
								// the drawing's own id and project id.
								if (ACTION == addDrawing) {
									// Success is reported only on the server's code 2. Any other
									// code shows its desc; no reply ends in the catch below.
									result = httpDrawingService.addDrawing(name, url, type, project.getId());
									Log.e("添加图纸返回结果", "" + result);
								} else {
									result = httpDrawingService.updateDrawing(drawingObject.getId(), name, url, type, drawingObject.getProjectId());
								}
								JSONObject reply = new JSONObject(result);
								// A code of 2 maps to the success string; any other code shows the
								// server's "desc" text.
								resultMessage = reply.getInt("code") == 2 ? getString(R.string.sub_success) : reply.optString("desc");
							} else {
								// With no upload data, an update resends the drawing's current
								// image url, while an add reports an image error.
								if (ACTION == udateDrawing) {
									String result = httpDrawingService.updateDrawing(drawingObject.getId(), name, drawingObject.getImageUrl(), type, drawingObject.getProjectId());
									Log.e("不改图片", "执行上传返回结果" + result);
									JSONObject reply = new JSONObject(result);
									resultMessage = reply.getInt("code") == 2 ? getString(R.string.sub_success) : reply.optString("desc");
								} else {
									resultMessage = getString(R.string.image_error);
									Log.e("图片为空", resultMessage);
								}
							}
						} catch (Exception e) {
							// Any failure in upload, request or parsing becomes one server error
							// message.
							resultMessage = getString(R.string.cannot_connection_server);
							e.printStackTrace();
						}
					} else {
						resultMessage = getString(R.string.no_connection);
					}
				} else {
					resultMessage = getString(R.string.type_erro);
				}
			} else {
				resultMessage = getString(R.string.name_error);
			}
			return resultMessage;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			toast(result);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Closes the form only when the message equals the success string; any other message
			// leaves it open for correction.
			if (result.equals(getString(R.string.sub_success))) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}
	}

	/**
	 * Built only in update mode; the options show ic_default while loading, for an empty uri or on
	 * failure, and are used for the existing drawing's preview.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_default) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_default)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_default) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory() // 设置下载的图片是否缓存在内存中
				.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
				.build();
	}

	@Override
	public void onBackPressed() {
		// Stores the same flag as the back icon, after the base back handling runs.
		super.onBackPressed();
		SharedPreferences sp = getActivity().getSharedPreferences("Flash", getActivity().MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlashDrawing", "false");
		ed.commit();
	}
}
