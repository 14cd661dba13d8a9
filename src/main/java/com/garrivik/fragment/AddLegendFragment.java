/*
 * Shows a form that adds a legend to a project, or changes an existing one when isInitImg is true,
 * with an image picked from the gallery. Picking an image stores its MediaStore file path in path.
 * The confirm button starts upLegendTask, which checks the name and scale, uploads the file, and
 * then calls addNewLegend or updateLegend with the url the upload returns. If an update gets no
 * upload result, it resends the legend's existing image url instead. Leaving through back or the
 * callback icon writes "false" under isFlash in the "Flash" preferences, and the task pops the
 * page only on the success text.
 */
package com.garrivik.fragment;

import android.app.Activity;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.LegendObject;
import com.garrivik.app.bean.Project;
import com.garrivik.service.http.HttpLegendService;
import com.garrivik.utils.AppUtils;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

public class AddLegendFragment extends BaseFragment implements
		View.OnClickListener {
	private static final String TAG = AddLegendFragment.class.getSimpleName();
	private ImageView add_newlegend_img;
	private ImageView callBack;
	private String path;
	private EditText input_legend_name, input_scale;
	private Button sure;
	private Project project;
	private LegendObject legendobject;
	private TextView capion, legend_title;
	private LinearLayout bacgrund_img;
	private ProgressDialog dialog;

	/**
	 * Links the gallery request started in onClick to its result in onActivityResult.
	 */
	private int REQUESCODE = 1001;
	private Uri uri;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Set in inView when isInitImg is true, and cleared after each update request, so any later
	 * run of the task takes the add branch.
	 */
	boolean isUpdate = false;
	/**
	 * Cancelling only closes the dialog and shows the toast. The running task is not stopped, and
	 * its later result is still toasted.
	 */
	private DialogInterface.OnCancelListener cancleListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			Toast.makeText(getActivity(),
					getString(R.string.cancel_update), Toast.LENGTH_SHORT)
					.show();
		}
	};
/***
 * 》添加 图例
 * @param project 营区
 * @param legendObject 添加或更改图例的参数封装
 * @param isInitImg 该图例的背景图 是否存在
 */
	public static AddLegendFragment newInstance(Project project,
			LegendObject legendObject, boolean isInitImg) {
		AddLegendFragment f = new AddLegendFragment();
		Bundle args = new Bundle();
		args.putSerializable("project", project);
		args.putSerializable("legendobject", legendObject);
		args.putBoolean("isInitImg", isInitImg);
		f.setArguments(args);
		return f;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		project = (Project) getArguments().getSerializable("project");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Read here, before inView, because inView fills the form from it in update mode.
		legendobject = (LegendObject) getArguments().getSerializable(
				"legendobject");
		View view = inflater.inflate(R.layout.add_new_legend, null);
		inView(view);
		view.setOnTouchListener(this);
		return view;
	}

	private void inView(View v) {
		add_newlegend_img = (ImageView) v.findViewById(R.id.add_newlegend_img);
		callBack = (ImageView) v.findViewById(R.id.callback);
		bacgrund_img = (LinearLayout) v.findViewById(R.id.bacgrund_img);
		input_legend_name = (EditText) v.findViewById(R.id.input_legend_name);
		input_scale = (EditText) v.findViewById(R.id.input_scale);
		sure = (Button) v.findViewById(R.id.legend_sure);
		capion = (TextView) v.findViewById(R.id.capion);
		legend_title = (TextView) v.findViewById(R.id.legend_title);
		add_newlegend_img.setOnClickListener(this);
		sure.setOnClickListener(this);
		callBack.setOnClickListener(this);
		// 检查传过来是否有值
		try {
			boolean isInitImg = getArguments().getBoolean("isInitImg");
			if (isInitImg) {
				isUpdate = true;
				legend_title.setText(getString(R.string.change_legend));
				initImageLoader(context);
				imageLoader.displayImage(
						AppUtils.getSmallImageUrl(legendobject.getImageUrl()),
						add_newlegend_img, options);
				input_legend_name.setText(legendobject.getLegendName());
				input_scale.setText(legendobject.getScale());
				capion.setVisibility(View.GONE);
			} else {
				Log.e("数据bun", "没有数据");
			}
		} catch (Exception e) {
			Log.e("数据", "没有值传过来");
		}

	}

	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// ic_default is shown while loading, for an empty url and on failure. Images are cached in
		// memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callback:
			// commit writes the flag synchronously before the page is popped.
			SharedPreferences sp = getActivity().getSharedPreferences("Flash",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("isFlash", "false");
			ed.commit();
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.add_newlegend_img:
			Intent openAlbum = new Intent(Intent.ACTION_PICK);
			openAlbum.setDataAndType(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(openAlbum, REQUESCODE);
			break;
		case R.id.legend_sure:
			upLegendTask task = new upLegendTask();
			task.execute("上传图例");
			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only this fragment's request with RESULT_OK is handled, and a null intent is ignored.
		if (requestCode == REQUESCODE && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				uri = data.getData();
				// The DATA column gives the image's file path. A null cursor, a missing column, no
				// row or a null path shows image_error and leaves path unchanged.
				String[] proj = { MediaStore.Images.Media.DATA };
				@SuppressWarnings("deprecation")
				Cursor cursor = getActivity().managedQuery(uri, proj, null,
						null, null);
				if (cursor == null) {
					toast(getString(R.string.image_error));
					return;
				}
				int column_index = cursor
						.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index < 0 || !cursor.moveToFirst() || cursor.getString(column_index) == null) {
					toast(getString(R.string.image_error));
					return;
				}
				path = cursor.getString(column_index);
				Log.e("获得的路径", path);
				// The preview shows the picked image, and the caption is hidden.
				add_newlegend_img.setImageURI(uri);
				capion.setVisibility(View.GONE);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	class upLegendTask extends AsyncTask<String, Integer, String> {
		String str;

		@Override
		protected void onPreExecute() {
			getDefaultProgressDialog(getString(R.string.requesting), true);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			new HttpLegendService();
			// The checks run in order: network first, then name, then scale. The first one that
			// fails sets its error text and skips the upload.
			String legend_name = input_legend_name.getText().toString();
			String scale = input_scale.getText().toString();
			if (NetworkUtils.isNetworkConnected(getActivity()
					.getApplicationContext())) {
				if (!legend_name.equals("")) {
					if (!scale.equals("")) {
						try {
							// The upload sends the file at path, and a non-null reply is parsed as
							// JSON whose url field becomes the legend image url.
							String result = HttpUtils_2.doUploadFile(
									"http://files.upload.example:8080/fileUpload/Upload",
									path);

							Log.e(TAG, "result=" + result);
							if (result != null) {
								JSONObject jsonObject = new JSONObject(result);

								String url = jsonObject.getString("url");
								String imgurl = url;
								Log.e("链接", imgurl);
								String reply;
								if (isUpdate) {
									reply = HttpLegendService.updateLegend(
											legendobject.getProjectId(),
											legend_name, imgurl, scale,
											legendobject.getId());
									isUpdate = false;
								} else {
									reply = HttpLegendService.addNewLegend(
											project.getId(), legend_name,
											imgurl, scale);
								}
								// The success text is set only on the server's code 2, and
								// onPostExecute pops the page only on this exact text. Another
								// code shows its desc; no reply ends in the catch below.
								JSONObject replyObject = new JSONObject(reply);
								str = replyObject.getInt("code") == 2 ? getString(R.string.updatelegend_ok) : replyObject.optString("desc");
							} else if (isUpdate) {
								JSONObject replyObject = new JSONObject(HttpLegendService.updateLegend(
										legendobject.getProjectId(),
										legend_name,
										legendobject.getImageUrl(),
										scale, legendobject.getId()));
								isUpdate = false;
								str = replyObject.getInt("code") == 2 ? getString(R.string.updatelegend_ok) : replyObject.optString("desc");
							} else {
								// In add mode a legend cannot be created without an uploaded
								// image, so image_error is returned.
								str = getString(R.string.image_error);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						str = getString(R.string.scale_error);
					}

				} else {
					str = getString(R.string.name_error);
				}

			} else {
				str = getString(R.string.no_connection);
			}
			return str;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// dialog may already be null if the user cancelled it, so it is checked first.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			toast(result);
			// result is null when the upload threw an exception. A page already left is not popped.
			if (isAdded() && getString(R.string.updatelegend_ok).equals(result)) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		}

	}

	/**
	 * Whether this dialog can be cancelled depends on the caller, and cancelling it shows the
	 * cancel_update toast through cancleListener.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(cancleListener);
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same flag write as the callback icon, so both ways of leaving look the same to whoever
		// reads "Flash".
		SharedPreferences sp = getActivity().getSharedPreferences("Flash",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlash", "false");
		ed.commit();

	}
}
