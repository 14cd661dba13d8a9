/*
 * Shows a form that adds a new earth point to a project or, when an existing point is passed in,
 * changes only that point's note. onCreate and initView read the arguments packed by newInstance,
 * and isUpdatePoint then fills in and locks the fields for an existing point. The OK button runs
 * inputMessage, which checks the fields and starts HttpTask with either the note alone or seven
 * ordered values. HttpTask calls the service off the UI thread, treats JSON code 2 as success and
 * then pops the back stack. flashView must be called before any click or back press, because
 * mFlash is called directly: it gets true when a request starts and false when the user leaves.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.EarthPointObject;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.service.http.HttpEarthPointService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class AddEarthPointFragment extends BaseFragment implements
		View.OnClickListener {
	private ImageView callBack;
	private Button okButton;
	private TextView title;
	private EditText pointNo, pointX, pointY, pointZ, pointType, pointIsEdge,
			pointNote;
	private Project project;
	/*** 该位置 是否是边界点 */// 0为边界点
								// 1为非边界
	private String[] seletIsEdge;
	/**
	 * getIsEdge holds the index picked in shoeMenu as text. getType holds the pointType argument.
	 */
	private String getIsEdge, getType;
	/**
	 * HttpTask compares its own ACTION against these two values, so they only need to differ from
	 * each other.
	 */
	private int ACTION_UPDATE = 101, ACTION_ADDPIONT = 102;
	private EarthPointObject earthPointObject;
	private ProgressDialog dialog;
	/**
	 * This field is static, so it is shared by every instance, and the last flashView call decides
	 * which listener is told.
	 */
	private static isGetHttp mFlash;

	/**
	 * Passing a null earthPointObject means add mode. A pointType of "0" means a top point, and
	 * any other value means a bottom point.
	 */
	public static AddEarthPointFragment newInstance(Project project,
			EarthPointObject earthPointObject, String pointType) {
		AddEarthPointFragment f = new AddEarthPointFragment();
		Bundle args = new Bundle();
		args.putSerializable("project", project);
		args.putSerializable("earthPointObject", earthPointObject);
		args.putString("pointType", pointType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		project = (Project) getArguments().getSerializable("project");
		// The index picked from this array becomes getIsEdge, so the array order must match the
		// 0/1 meaning given above.
		seletIsEdge = getResources().getStringArray(R.array.earth_point_isedge);
		getType = getArguments().getString("pointType");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_earth_point, null);
		initView(view);
		view.setOnTouchListener(this);
		return view;
	}

	private void initView(View v) {
		title = (TextView) v.findViewById(R.id.title);
		callBack = (ImageView) v.findViewById(R.id.callback);
		okButton = (Button) v.findViewById(R.id.okButton);
		pointNo = (EditText) v.findViewById(R.id.point_no);
		pointX = (EditText) v.findViewById(R.id.point_x);
		pointY = (EditText) v.findViewById(R.id.point_y);
		// 高度
		pointZ = (EditText) v.findViewById(R.id.point_z);
		pointType = (EditText) v.findViewById(R.id.point_type);
		pointType.setFocusable(false);
		// pointType must be non-null here, because equals is called on it.
		if (getType.equals("0")) {
			pointType.setText(getString(R.string.type_top));
			title.setText(getString(R.string.add_top_point));
		} else {
			pointType.setText(getString(R.string.type_buttom));
		}

		pointIsEdge = (EditText) v.findViewById(R.id.point_isEdge);
		pointNote = (EditText) v.findViewById(R.id.point_note);
		callBack.setOnClickListener(this);
		okButton.setOnClickListener(this);
		pointType.setOnClickListener(this);
		pointIsEdge.setOnClickListener(this);

		// This runs last, so for an existing point its update title replaces the top-point title
		// set above.
		isUpdatePoint();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.okButton:
			inputMessage();
			break;
		case R.id.callback:
			getActivity().getSupportFragmentManager().popBackStack();
			// Tells the listener false because no request was sent.
			mFlash.getHttp(false);
			break;
		case R.id.point_isEdge:
			shoeMenu(seletIsEdge);
			break;

		default:
			break;
		}
	}

	/***
	 * 更新位点
	 */
	private void isUpdatePoint() {
		earthPointObject = (EarthPointObject) getArguments().getSerializable(
				"earthPointObject");
		// Only the note stays editable. Number, coordinates and edge flag are shown but disabled.
		if (earthPointObject != null) {
			title.setText(getString(R.string.update_point));
			pointNo.setText(earthPointObject.getPointNo());
			pointNo.setEnabled(false);
			pointNo.setFocusable(false);
			pointX.setText(earthPointObject.getPointX());
			pointX.setEnabled(false);
			pointX.setFocusable(false);
			pointY.setText(earthPointObject.getPointY());
			pointY.setEnabled(false);
			pointY.setFocusable(false);
			pointZ.setText(earthPointObject.getPointZ());
			pointZ.setEnabled(false);
			pointZ.setFocusable(false);
			// A stored value of "0" is shown as the yes text, and any other value as no.
			if (earthPointObject.getPointIsEdge().equals("0")) {
				pointIsEdge.setText(getString(R.string.isedge_yes));
			} else {
				pointIsEdge.setText(getString(R.string.isedge_no));
			}
			pointIsEdge.setEnabled(false);
			pointIsEdge.setFocusable(false);
			pointNote.setText(earthPointObject.getPointNote());
		}

	}

	/***
	 * 位点 是否是边界点
	 */
	private void shoeMenu(final String[] seleteMsg) {
		ListDialog.Builder dialog = new ListDialog.Builder(getActivity());
		dialog.setTitle(R.string.pls_select);
		for (String string : seleteMsg) {
			dialog.addItem(string);
		}

		dialog.setOnClickListener(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				pointIsEdge.setText(seleteMsg[which]);
				// The picked index is stored as text, so choosing the first item gives "0".
				getIsEdge = String.valueOf(which);
			}
		});
		dialog.show();
	}

	/***
	 * 添加或更新  位点 信息
	 */
	private boolean inputMessage() {
		String no = pointNo.getText().toString();
		String type = getType;
		String x = pointX.getText().toString();
		String y = pointY.getText().toString();
		String z = pointZ.getText().toString();
		String isEdge = pointIsEdge.getText().toString();
		String note = pointNote.getText().toString();

		// Update mode skips every check and sends only the note, even if it is empty.
		if (earthPointObject != null) {
			new HttpTask(ACTION_UPDATE).execute(new String[] { note });
		} else {
			// The checks run in the order x, y, z, number, edge, and the first empty field shows
			// its toast and stops the request.
			if (x.equals("")) {
				toast(getString(R.string.pls_input_x));
				return false;
			}
			if (y.equals("")) {
				toast(getString(R.string.pls_input_y));
				return false;
			}
			if (z.equals("")) {
				toast(getString(R.string.pls_input_z));
				return false;
			}
			if (no.equals("")) {
				toast(getString(R.string.pls_input_no));
				return false;
			}
			if (isEdge.equals("")) {
				toast(getString(R.string.pls_input_isedge));
				return false;
			}
			// This order becomes params[0..6] and is passed after the project id to addEarthPoint,
			// so it must match that method's parameter order.
			new HttpTask(ACTION_ADDPIONT).execute(new String[] { no, note,
					type, getIsEdge, x, y, z });
		}
		// The listener hears true as soon as the task starts, before any reply arrives.
		mFlash.getHttp(true);
		return true;
	}

	/***
	 * 添加或更新 位点
	 */
	class HttpTask extends AsyncTask<String, String, Response> {
		private int ACTION;

		public HttpTask(int ACTION) {
			this.ACTION = ACTION;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog(getString(R.string.adding));
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			// Without a network the service is never called, and the response keeps success false
			// with the network_poor text.
			if (NetworkUtils.isNetworkConnected(getActivity())) {
				try {
					if (ACTION == ACTION_ADDPIONT) {
						String result = HttpEarthPointService.addEarthPoint(
								project.getId(), params[0], params[1],
								params[2], params[3], params[4], params[5],
								params[6]);
						if (result != null) {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("code");
							// Only code 2 counts as success. Any other code puts the raw JSON
							// reply into the descriptor, and onPostExecute toasts it.
							if (code == 2) {
								Log.e("添加位点result", result);
								response.setSuccess(true);
							} else {
								response.setDescriptor(result);
							}
						} else {
							response.setDescriptor(getString(R.string.cannot_connection_server));
						}
					} else if (ACTION == ACTION_UPDATE) {
						// 与服务器交互地方
						System.out.println("修改");
						// The update uses the point's own project id and number, not the
						// fragment's project.
						String result = HttpEarthPointService.updateEarthPoint(
								earthPointObject.getProjectId(),
								earthPointObject.getPointNo(), params[0]);
						if (result != null) {
							JSONObject jsonObject = new JSONObject(result);
							int code = jsonObject.optInt("code");
							if (code == 2) {
								Log.e("添加位点result", result);
								response.setSuccess(true);
							} else {
								response.setDescriptor(result);
							}
						} else {
							response.setDescriptor(getString(R.string.cannot_connection_server));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, such as a reply that is not valid JSON, is reported as a
					// server connection failure.
					response.setDescriptor(getString(R.string.cannot_connection_server));
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			dissmissProgressDialog();
			// The add_success text is shown for updates too, and the page pops only on success.
			if (result.isSuccess()) {
				toast(getString(R.string.add_success));
				Log.e("返回上一页", "开始返回");
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				toast(result.getDescriptor());
			}
		}

	}

	private void progressDialog(String message) {
		dialog = new ProgressDialog(getActivity());
		// The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(message);
		dialog.show();
	}

	private void dissmissProgressDialog() {
		// dialog is cleared after dismissing, so a second call does nothing.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/***
	 * 静态方法
	 * 刷新界面
	 * @param flash
	 */
	public static void flashView(isGetHttp flash) {
		mFlash = flash;
	}

	public interface isGetHttp {
		void getHttp(boolean isHttp);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		mFlash.getHttp(false);
	}
}
