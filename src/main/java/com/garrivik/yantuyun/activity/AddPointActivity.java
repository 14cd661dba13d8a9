/*
 * Collects a pile number, an equipment pick and a point type pick for a point at the px/py
 * coordinates passed in, and posts it to the server. Clicking the equipment or icon field opens a
 * selection screen. Its result comes back through onActivityResult and is kept in e or
 * legendObject. The OK button runs dataView, which validates and then calls addData. addData runs
 * the request on a worker thread and reports back through myHandler using codes 1000 to 1004. A
 * 30-second timeout runnable and the shared isRequesting flag decide whether a late reply from the
 * worker is still shown.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.DrawingObject;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.LegendObject;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPictureService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class AddPointActivity extends BaseActivity implements View.OnClickListener {
	private Controller controller;


	private DrawingObject data;
	private ProgressDialog dialog;
	/**
	 * Point coordinates as strings from the launching intent, sent unchanged with the new point.
	 */
	private String px;
	private String py;
	private Button backButton;
	private Button okButton;
	private EditText et_equipment;// 设备
	private EditText et_icon;// 选择点位类型
	private Equipment e;
	private LegendObject legendObject;// 选择点位类型
	private String projectId;
	private EditText et_pile_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController(this);
		// The launching intent must carry extras named data, px and py; data's project id and id
		// are used for both the selection screens and the save.
		data = (DrawingObject) getIntent().getExtras().getSerializable("data");
		px = getIntent().getExtras().getString("px");
		py = getIntent().getExtras().getString("py");

		setContentView(R.layout.activity_add_point);

		initViews();
		setListener();

		System.out.println("px------------------------>" + px);
		System.out.println("py-------------------->" + py);
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.backButton);
		okButton = (Button) findViewById(R.id.okButton);
		et_pile_no = (EditText) findViewById(R.id.et_pile_no);// 桩号
		et_equipment = (EditText) findViewById(R.id.et_equipment);// 设备
		et_icon = (EditText) findViewById(R.id.et_icon);// 选择点位类型

	}

	private void setListener() {
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		et_pile_no.setOnClickListener(this);
		et_equipment.setOnClickListener(this);
		et_icon.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.okButton:
			dataView();
			break;

		case R.id.et_equipment:// 物探设备
			// A fresh empty list is passed each time, so the pick already held in e is not handed
			// to the selection screen.
			ArrayList<Equipment> selects = new ArrayList<Equipment>();
			SelectProjectWorkStationActivity.jump(this, selects, 1,
					data.getProjectId());
			break;
		case R.id.et_icon:
			ArrayList<LegendObject> legendSelects = new ArrayList<LegendObject>();
			controller.goSelectOffsetMeasureLegendListActivity(this,
					legendSelects, data.getProjectId(), 1);
			break;

		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are matched by request code: 33 fills the equipment and 40 the point type. A
		// cancelled pick or an empty list leaves the previous choice in place.
		switch (requestCode) {

		case 33:// 物探设备
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data
						.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					// Only the first selected item is kept, even if several were returned.
					e = tempList.get(0);
					et_equipment.setText(e.getName());
				}
			}
			break;
		case 40:

			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<LegendObject> tempList = (ArrayList<LegendObject>) data
						.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					legendObject = tempList.get(0);
					et_icon.setText(legendObject.getLegendName());
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Set while a save is pending; the timeout handling clears it, so a reply arriving after 30
	 * seconds is dropped by the worker thread instead of being shown.
	 */
	private boolean isRequesting = false;

	private void addData(final String name, final String drawingId,
			final String machineId, final String legendId) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.saving), false);
			// The timeout is armed before the thread starts, and any message reaching myHandler
			// removes it, so a reply within 30 seconds cancels it.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// The message defaults to 1004 with the cannot-connect text, which is what
					// gets sent if the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);

					try {
						Thread.sleep(1000);
						String result = HttpPictureService.addOrDelleteDianwei(
								name, data.getProjectId(), drawingId, machineId,
								legendId, px, py, "0", "0", "0", "0");

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 is success: the server's result text is shown and the
							// activity finishes with RESULT_OK through message 1003. Any other
							// code shows that text as an error.
							if (obj.getInt("code") == 2) {
						
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1003;
						
							} else {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception object itself is sent, and the 1002 handler casts msg.obj
						// back to Exception to show its message.
						msg.obj = e;
						msg.what = 1002;
					}

					// 计算执行的时间，超时则不向主线程发送消息
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();

		} else
			myHandler.sendEmptyMessage(1000);
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				
			}
		});

		dialog.show();
	}

	private boolean dismissProgressDialog() {
		boolean dismissed = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismissed = true;
		}
		return dismissed;
	}

	/**
	 * Every message first cancels the timeout and closes the progress dialog, then is handled.
	 * isRequesting is cleared at the end of messages without a callback, including for the
	 * no-network message 1000.
	 */
	private final Handler myHandler = new Handler() {

		// The timeout runnable arrives here as a callback message. super runs it, which queues
		// 1001, and because that message has a callback, isRequesting stays true. The 1001 message
		// then shows the timeout toast and clears the flag, so the worker thread later skips
		// sending its result.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1003:
				if (msg.obj != null) {
					toast((String) msg.obj);
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 1000:
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());

				break;
			case 1004:
				// 服务器返回的错误信息
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;

			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;

		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void dataView() {
		String name = et_pile_no.getText().toString().trim();// 桩号

		// Checks run in the order pile number, equipment, point type, and only the first one that
		// fails is reported.
		if ("".equals(name) || name == null) {
			toast(getString(R.string.no_no_null));

		} else if (e == null || "".equals(e.getId()) || e.getId() == null) {
			toast(getString(R.string.please_select_equipment));
		} else if (legendObject == null || "".equals(legendObject.getId()) || legendObject.getId() == null) {

			toast(getString(R.string.please_select_icon));
		} else {

			// data.getId() here is the drawing id from the launch extras, while e and legendObject
			// come from the selection results.
			addData(name, data.getId(), e.getId(), legendObject.getId());
		}

	}

}
