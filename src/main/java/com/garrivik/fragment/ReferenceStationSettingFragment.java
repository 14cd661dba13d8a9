/*
 * Shows one reference station's name, IMEI and B/L/H coordinates, and lets the user save them to
 * the server, fetch the station's last reported coordinates, send it an initialise command, write
 * coordinates to the device, or import coordinates from a chosen collection. Each network action
 * checks connectivity, shows a progress dialog, arms a 30 second timeout runnable, and runs the
 * HTTP call on a new thread that ends by posting one Message to myHandler. The handler clears the
 * timeout and the dialog, then toasts or refreshes fields by message code. The station, fetched
 * list, declination and the isSendCmd/sendTime pair are shared between the worker threads and the
 * handler.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SelectCollectionActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @title 基准站设置
 * 
 */
public class ReferenceStationSettingFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Handler message codes for the three device actions; the numeric codes 1000 to 1004 used
	 * below are no network, timeout, exception, save success and server or connection error text.
	 */
	private static final int INIT_REFERENCE_SUCCESS = 1;
	private static final int OBTAIN_REFERENCE_SUCCESS = 2;
	private static final int WRITE_REFERENCE_SUCCESS = 3;
	private Button button01;
	private Button button02;
	private Button button03;
	private Button button_ok;
	private Context context;
	private Controller controller;
	private ProgressDialog dialog;
	private EditText tv_b;
	private EditText tv_h;
	private EditText tv_l;
	private TextView textView01;
	private TextView textView02;
	private ReferenceStation station;
	/**
	 * Set only by addReference; gates both its result delivery and the timeout toast in the
	 * handler.
	 */
	private boolean isRequesting = false;
	/**
	 * Each successful fetch appends here, and the handler writes every entry into the fields in
	 * turn, so the last fetched entry is what the user sees.
	 */
	private List<ReferenceStation> list = new ArrayList<ReferenceStation>();
	/**
	 * Set with sendTime only when the initialise command returns code 2; later fetches compare the
	 * device report time against sendTime.
	 */
	private boolean isSendCmd = false;
	private long sendTime;
	private Button back_button;
	private Button more_btn;
	/**
	 * Filled from the "course" value of a successful fetch and sent along by save, so a save after
	 * a fetch carries the fetched value, otherwise 0.
	 */
	private double declination = 0.00D;//磁偏角

	/**
	 * The station travels as a Serializable argument under "station"; onCreate reads it back, so
	 * the fragment must be built through this method.
	 */
	public static ReferenceStationSettingFragment newInstance(
			ReferenceStation station) {
		ReferenceStationSettingFragment fragment = new ReferenceStationSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("station", station);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		controller = Controller.getController(context);
		station = (ReferenceStation) getArguments().getSerializable("station");
	}

	/**
	 * Inflates without a parent, wires the click handlers, then fills the views from the station
	 * read in onCreate.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.fragment_reference_station_setting, null);
		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);
		button03 = (Button) view.findViewById(R.id.button03);
		button_ok = (Button) view.findViewById(R.id.button_ok);
		tv_b = (EditText) view.findViewById(R.id.tv_b);
		tv_l = (EditText) view.findViewById(R.id.tv_l);
		tv_h = (EditText) view.findViewById(R.id.tv_h);
		back_button = (Button) view.findViewById(R.id.back_button);
		more_btn = (Button) view.findViewById(R.id.more_btn);
		setListener();
		showData();
		return view;
	}

	/**
	 * B and L are shown through String.valueOf of their numeric getters; H is shown the same way.
	 */
	private void showData() {
		textView01.setText(station.getReferenceName());
		textView02.setText(station.getImei());
		tv_b.setText(String.valueOf(station.getB()));
		tv_l.setText(String.valueOf(station.getL()));
		tv_h.setText(String.valueOf(station.getH()));
	}

	private void setListener() {
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		button_ok.setOnClickListener(this);
		back_button.setOnClickListener(this);
		more_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			onBackPressed();
			break;
		case R.id.more_btn:
			showMoreMenu();
			break;
		case R.id.button01:
			showInitDialog();
			break;
		case R.id.button02:
			// Once an initialise command has succeeded the fetch runs directly; before that the
			// user first confirms in a dialog.
			if (isSendCmd)
				getReference();
			else
				showGetDialog();
			break;
		case R.id.button_ok:
			save();
			break;
		case R.id.button03:// 写入坐标
			// Same validation as save: empty or literal "0" B or L, empty H, any negative value,
			// or unparseable text shows the point_null toast. Only the exact text "0" is caught,
			// so "0.0" passes; H of "0" is accepted.
			String tv_b_str = tv_b.getText().toString().trim();
			String tv_l_str = tv_l.getText().toString().trim();
			String tv_h_str = tv_h.getText().toString().trim();
			try {
			if ("".equals(tv_b_str) || "0".equals(tv_b_str)
					|| Double.parseDouble(tv_b_str) < 0) {
				toast(R.string.point_null);
				return;
			}
			if ("".equals(tv_l_str) || "0".equals(tv_l_str)
					|| Double.parseDouble(tv_l_str) < 0) {
				toast(R.string.point_null);
				return;
			}
			if ("".equals(tv_h_str) || Double.parseDouble(tv_h_str) < 0) {
				toast(R.string.point_null);
				return;
			}
			} catch (NumberFormatException e) {
				toast(R.string.point_null);
				return;
			}
			// Writing needs a confirmation and then the device password before writeReference
			// runs.
			showWriteDialog(tv_b_str, tv_l_str, tv_h_str);
			break;
		// Starts equipment selection with an empty preselection list.
		case R.id.tv_choice_equ:// 选择设备
			ArrayList<Equipment> selects = new ArrayList<Equipment>();
			controller.goSelectEquipmentActivity(getActivity(), selects, 7, 3,
					false);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows a one-item popup anchored on the more button; choosing it opens the collection picker,
	 * whose choice returns through onActivityResult.
	 */
	private void showMoreMenu() {
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		ActionItem item0 = new ActionItem(0, getString(R.string.import_coon),
				null);
		quickAction.addActionItem(item0);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (pos == 0) {
					SelectCollectionActivity
							.jump(ReferenceStationSettingFragment.this, null, 1,
									5);
				}
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		quickAction.show(more_btn);
	}

	/**
	 * Validates the three fields, then saves them under the station's existing name and machine id
	 * with the current declination.
	 */
	private void save() {
		String tv_b_str = tv_b.getText().toString().trim();
		String tv_l_str = tv_l.getText().toString().trim();
		String tv_h_str = tv_h.getText().toString().trim();
		try {
		// Example: B "-3" parses to -3, is below zero and is rejected; B "abc" throws
		// NumberFormatException and lands in the catch with the same toast.
		if ("".equals(tv_b_str) || "0".equals(tv_b_str) || Double.parseDouble(tv_b_str) < 0) {
			toast(R.string.point_null);
			return;
		}
		if ("".equals(tv_l_str) || "0".equals(tv_l_str) || Double.parseDouble(tv_l_str) < 0) {
			toast(R.string.point_null);
			return;
		}
		if ("".equals(tv_h_str) || Double.parseDouble(tv_h_str) < 0) {
			toast(R.string.point_null);
			return;
		}
		} catch (NumberFormatException e) {
			toast(R.string.point_null);
			return;
		}
		addReference(station.getReferenceName(), tv_b_str, tv_l_str, tv_h_str,
						station.getMachinedId(), String.valueOf(declination));
	}

	/**
	 * Calls saveOrUpdate on a worker thread; on code 2 it copies the saved values into station
	 * before posting 1003, which makes the handler redisplay them through showData.
	 */
	private void addReference(final String name, final String b, final String l,
			final String h, final String machineId, final String declination) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.saving), false);
			myHandler.postDelayed(timeout, 30000);
			new Thread() {

				public void run() {
					super.run();
					// Starts as code 1004 with the cannot-connect text, so a null server result
					// still reaches the user as that message.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpReferenceService
								.saveOrUpdate(Config.getUserId(context),
										Config.getToken(context), name, b, l, h,
										machineId, declination);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1003;
								station.setB(Double.parseDouble(b));
								station.setL(Double.parseDouble(l));
								station.setH(h);
								station.setDeclination(Double.parseDouble(declination));
							} else {
								// Any code other than 2 keeps what 1004 and shows the server's
								// result text.
								msg.obj = obj.getString("result");// 报错信息;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// The result is posted only while isRequesting is true.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Replaces the dialog field each call; cancelling removes the pending timeout, though every
	 * caller passes false for cancelable.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; clearing the field lets later calls see no dialog.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Confirmation before fetching history coordinates; OK calls getReference.
	 */
	private void showGetDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.is_get_history_coordinate2);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getReference();
					}
				});
		builder.show();
	}

	/**
	 * After the warning is accepted, asks for the device password with type 1, which means write.
	 */
	private void showWriteDialog(final String tv_b_str, final String tv_l_str,
			final String tv_h_str) {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.write_lat_hit);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showInputPWSDialog(1, tv_b_str, tv_l_str, tv_h_str);
					}
				});
		builder.show();
	}

	/**
	 * Posting through myHandler runs the password dialog on a later pass of the main loop; because
	 * it goes through the overridden dispatchMessage, it also clears any pending timeout and open
	 * progress dialog.
	 */
	private void showInitDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.restart_location_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myHandler.post(new Runnable() {
							@Override
							public void run() {
								showInputPWSDialog(0, "", "", "");
							}
						});
					}
				});
		builder.show();
	}

	/**
	 * Type 0 initialises and any other type writes the given coordinates. The entered text is
	 * accepted only if it equals the station's IMEI; an empty entry keeps the dialog open with a
	 * toast.
	 */
	private void showInputPWSDialog(final int type, final String tv_b_str,
			final String tv_l_str, final String tv_h_str) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setHitMessage(R.string.please_input_equ_pws);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pws_null));
						} else {
							dialog.dismiss();
							getDefaultProgressDialog(
									getString(R.string.yz_pwsing), false);
							// The progress dialog is shown and dismissed within this same click,
							// before either action starts its own dialog.
							if (temp.equals(station.getImei())) {
								dismissProgressDialog();
								if (type == 0)
									initReference();
								else
									writeReference(tv_b_str, tv_l_str, tv_h_str);
							} else {
								dismissProgressDialog();
								toast(R.string.yz_failue);
							}
						}
					}
				});
		builder.show();
	}

	/**
	 * On code 2 it builds a ReferenceStation from latitude, longitude, altitude, course and Time,
	 * stores the course in declination, appends it to list and posts the Time string with
	 * OBTAIN_REFERENCE_SUCCESS.
	 */
	private void getReference() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.searching_hit), false);
			myHandler.postDelayed(timeout, 30000);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpReferenceService.findBaseBLH(Config
								.getUserId(context), Config.getToken(context),
								station.getMachinedId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								obj.getString("desc");
								JSONObject json = obj.getJSONObject("result");
								ReferenceStation r = new ReferenceStation();
								r.setB(Double
										.parseDouble(json.getString("latitude")));
								r.setH(json.getString("altitude"));
								r.setL(Double.parseDouble(json
										.getString("longitude")));
								// A missing course gives 0 through the getJSONDouble default.
								r.setDeclination(JsonUtils.getJSONDouble(json, "course", 0));
								declination = r.getDeclination();
								String Time = json.getString("Time");
								r.setUpdateTime(Time);
								list.add(r);
								msg.obj = Time;
								msg.what = OBTAIN_REFERENCE_SUCCESS;
							} else {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Sends the initialise command; the handler toasts the server's result text whether or not the
	 * code is 2, but only code 2 sets isSendCmd and sendTime.
	 */
	private void initReference() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.init_reference), false);
			myHandler.postDelayed(timeout, 30000);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpReferenceService.orderReference(Config
								.getUserId(context), Config.getToken(context),
								station.getMachinedId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							String res = obj.getString("result");
							if (obj.getInt("code") == 2) {
								isSendCmd = true;
								sendTime = System.currentTimeMillis();
							}
							msg.obj = res;
							msg.what = INIT_REFERENCE_SUCCESS;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Sends B, L and H as strings; only code 2 turns the message into WRITE_REFERENCE_SUCCESS,
	 * otherwise it stays 1004 carrying the server's result text.
	 */
	private void writeReference(final String b, final String l, final String h) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			myHandler.postDelayed(timeout, 30000);
			getDefaultProgressDialog(getString(R.string.write_dialog_hit), false);
			new Thread() {

				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = context.getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpReferenceService.referenceMachineBLH(Config
								.getUserId(context), Config.getToken(context),
								station.getMachinedId(), b, l, h);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							String res = obj.getString("result");
							msg.obj = res;
							if (obj.getInt("code") == 2)
								msg.what = WRITE_REFERENCE_SUCCESS;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Every dispatched message, including posted runnables and the timeout's own 1001, first
	 * clears the timeout and progress dialog; results are dropped once the fragment is no longer
	 * added.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			myHandler.removeCallbacks(timeout);
			dismissProgressDialog();
			if (!isAdded())
				return;
			switch (msg.what) {
			case INIT_REFERENCE_SUCCESS:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case OBTAIN_REFERENCE_SUCCESS:
				if (msg.obj != null) {
					// list only grows, so after one successful fetch this check no longer fires.
					if (list.size() == 0) {
						toast(getString(R.string.obtain_failue));
						return;
					}
					for (int i = 0; i < list.size(); i++) {
						ReferenceStation r = list.get(i);
						tv_b.setText(new StringBuilder().append(r.getB())
								.toString());
						tv_l.setText(new StringBuilder().append(r.getL())
								.toString());
						tv_h.setText(r.getH());
					}
					if (isSendCmd) {
						String time = (String) msg.obj;
						// Example: command sent at sendTime T. A report time after T means the
						// device reported since initialising and counts as success; otherwise, if
						// more than 600000 ms (ten minutes) have passed since T, the overtime
						// message shows, else the still-initialising message.
						long timeMilli = TimeUtils.toMilliseconds(time);
						if ((timeMilli - sendTime) > 0) {
							toast(new StringBuilder()
									.append(getString(R.string.getreference_success))
									.append((String) msg.obj).toString());
						} else {
							if ((System.currentTimeMillis() - sendTime) > 1000 * 60 * 10) {
								toast(getString(R.string.init_coordinate_overtime_time));
							} else {
								toast(getString(R.string.init_coordinate_need_time));
							}
						}
					} else {
						toast(new StringBuilder()
								.append(getString(R.string.getreference_success))
								.append((String) msg.obj).toString());
					}
				}
				break;
			case WRITE_REFERENCE_SUCCESS:
				toast(R.string.write_success);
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
				// Code 1002 always carries the caught Exception in obj, so the cast holds for
				// messages built by this class.
				toast(new StringBuilder()
						.append(getString(R.string.contection_excption))
						.append(((Exception) msg.obj).getMessage()).toString());
				break;
			case 1003:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				// station was updated by the worker thread before 1003 was posted, so redisplaying
				// it shows the saved values.
				showData();
				break;
			case 1004:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Posted 30 seconds after a request starts; its 1001 toast appears only when isRequesting is
	 * set.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Request 34 with RESULT_OK reads the "selects" list; the first Collection's extra is parsed
	 * as JSON and its b, l and h values, 0 when absent, fill the fields. Parse failures are
	 * printed and otherwise ignored, leaving the fields unchanged.
	 */
	@Override
	public void onActivityResult(int arg0, int arg1, Intent data) {
		super.onActivityResult(arg0, arg1, data);
		switch (arg0) {
		case 34:
			if (arg1 == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Collection> tempList = (ArrayList<Collection>) data
						.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					try {
						String reuslt = tempList.get(0).getExtra();
						JSONObject resObj = new JSONObject(reuslt);
						final double b = JsonUtils.getJSONDouble(resObj, "b", 0);
						final double l = JsonUtils.getJSONDouble(resObj, "l", 0);
						final double h = JsonUtils.getJSONDouble(resObj, "h", 0);
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								tv_b.setText(String.valueOf(b));
								tv_l.setText(String.valueOf(l));
								tv_h.setText(String.valueOf(h));
								toast(getString(R.string.inpute_success_write_edit));
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}

	}

}
