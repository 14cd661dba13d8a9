/*
 * Drives a screen for creating a reference station from a chosen device: the user picks equipment,
 * can ask the server to initialise the device's coordinates, fetch its latest B/L/H coordinates,
 * write typed coordinates back to it, and finally save the station under a name. Each network
 * action shows a progress dialog, arms a 30-second timeout on myHandler, and runs a background
 * thread that sleeps one second, calls HttpReferenceService and sends a result Message to
 * myHandler, which clears the timeout and dialog and toasts the outcome. Initialising and writing
 * are gated by a confirmation dialog and then a password that must equal the device IMEI handed in
 * through refresh. Fetching stores the declination that saving later sends, and a successful
 * initialise sets isSendCmd so later fetches are judged against the send time.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description: 新建基站
 */
public class NewReferenceStationFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Application context from onCreate; the worker threads use it to read the user id and token
	 * through Config.
	 */
	private Context context;
	/**
	 * Set by refresh; the password typed in showInputPWSDialog is compared with this value, so a
	 * device must be chosen before initialise or write can go ahead.
	 */
	private String equ_imei;
	/** 设备密码 */
	private String equ_pws;
	/** 是否正在请求 */
	private boolean isRequesting = false;
	/** 当前用户的id */
	private String userId;
	/** 创建进度条 */
	private ProgressDialog dialog;
	/**
	 * Obtained in onCreate and used here only to open the equipment picker.
	 */
	private Controller controller;
	// ***********设备选择
	/** 新建基站名称 */
	private EditText et_equ_name;
	/** 设备选择提示框 */
	private TextView tv_choice_equ;
	/** 初始化坐标按钮 */
	private Button button01;
	/** 提取坐标按钮 */
	private Button button02;
	/** 写入坐标按钮 */
	private Button button03;
	/** 确定按钮 */
	private Button button_ok;
	// ***********坐标显示框
	/** 坐标显示框 */
	private EditText tv_b, tv_l, tv_h;
	/** 提取 坐标 list */
	private List<ReferenceStation> list = new ArrayList<ReferenceStation>();
	/** 提取坐标成功 */
	private static final int OBTAIN_REFERENCE_SUCCESS = 2;
	/** 初始化坐标 */
	private static final int INIT_REFERENCE_SUCCESS = 1;
	/** 写入坐标成功 */
	private static final int WRITE_REFERENCE_SUCCESS = 3;
	/** 初始化坐标是否点击 */
	private boolean isSendCmd = false;
	/** 用来记录时间 */
	private long sendTime;
	/** 设备ID */
	private String machineId;
	/**磁偏角*/
	private double declination = 0;

	/** 创建实例 */
	public static NewReferenceStationFragment newInstance() {
		NewReferenceStationFragment fragment = new NewReferenceStationFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity().getApplicationContext();
		controller = Controller.getController(context);
		// 获取当前用户id
		SharedPreferences pref = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		// Read into userId with an empty-string default; the HTTP calls below take their
		// credentials from Config instead.
		userId = pref.getString("userid", "");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = getLayoutInflater(savedInstanceState).inflate(
				R.layout.fragment_new_reference_station, null);
		et_equ_name = (EditText) view.findViewById(R.id.et_equ_name);
		tv_choice_equ = (TextView) view.findViewById(R.id.tv_choice_equ);
		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);
		button03 = (Button) view.findViewById(R.id.button03);
		button_ok = (Button) view.findViewById(R.id.button_ok);
		tv_b = (EditText) view.findViewById(R.id.tv_b);
		tv_l = (EditText) view.findViewById(R.id.tv_l);
		tv_h = (EditText) view.findViewById(R.id.tv_h);
		setListener();
		return view;
	}

	private void setListener() {
		tv_choice_equ.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		button_ok.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_choice_equ:// 设备选择
			ArrayList<Equipment> selects = new ArrayList<Equipment>();
			// Opens the equipment picker with an empty preselection; the chosen device comes back
			// through refresh, which fills tv_choice_equ, machineId and equ_imei.
			controller.goSelectEquipmentActivity(getActivity(), selects,
					7, 3, false);
			break;
		case R.id.button01:// 初始化坐标

			String tv_choice_equ_str = tv_choice_equ.getText().toString()
					.trim();
			// An empty device label means no equipment has been chosen yet, so the action stops
			// here.
			if ("".equals(tv_choice_equ_str)) {// 判断
				toast(R.string.equ_null);
				return;
			}
			// 输入密码之后执行方法
			showInitDialog();

			break;
		case R.id.button02:// 提取坐标

			String tv_choice_equ_str1 = tv_choice_equ.getText().toString()
					.trim();
			// 判断
			if ("".equals(tv_choice_equ_str1)) {
				toast(R.string.equ_null);
				return;
			}
			// After a successful initialise the confirmation is skipped and the fetch runs at
			// once, so its result is judged against sendTime in the handler.
			if (isSendCmd) {
				getReference();
				return;
			}
			showGetDialog();
			break;
		case R.id.button_ok:// 确定

			dataView();
			break;
		case R.id.button03:// 写入坐标

			String tv_choice_equ_str2 = tv_choice_equ.getText().toString()
					.trim();
			String tv_b_str = tv_b.getText().toString().trim();
			String tv_l_str = tv_l.getText().toString().trim();
			String tv_h_str = tv_h.getText().toString().trim();
			// 判断
			if ("".equals(tv_choice_equ_str2)) {
				toast(R.string.equ_null);
				return;
			}
			try {
			// Only the literal text "0" is rejected for B and L, so "0.0" passes; parseDouble is
			// reached only for non-empty text other than "0", and H may be zero. Text such as
			// "abc" throws NumberFormatException and ends in the same point_null toast.
			if ("".equals(tv_b_str) || tv_b_str.equals("0")
					|| Double.parseDouble(tv_b_str) < 0) {
				toast(R.string.point_null);
				return;
			}
			if ("".equals(tv_l_str) || tv_l_str.equals("0")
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

			// 提示是否确认写入坐标
			showWriteDialog(tv_b_str, tv_l_str, tv_h_str);
			break;

		default:
			break;
		}
	}

	/** 刷新 */
	public void refresh(String msg, String machineid, String imei) {

		tv_choice_equ.setText("");
		// Labels longer than 20 characters are cut to their first 20 plus "...", so a 25-character
		// name shows as 23 characters; msg must not be null.
		if (msg.length() > 20) {
			String temp = msg.substring(0, 20);
			tv_choice_equ.setText(temp + "...");
		} else {
			tv_choice_equ.setText(msg);
		}
		equ_imei = imei;
		machineId = machineid;

	}

	/** 返回数据判断 */
	private void dataView() {

		String et_equ_name_str = et_equ_name.getText().toString().trim();
		String tv_choice_equ_str = tv_choice_equ.getText().toString().trim();
		String tv_b_str = tv_b.getText().toString().trim();
		String tv_l_str = tv_l.getText().toString().trim();
		String tv_h_str = tv_h.getText().toString().trim();

		// 判断
		if ("".equals(et_equ_name_str)) {// 判断
			toast(R.string.reference_name_null);
			return;
		}
		// Besides the coordinate checks shared with writing, a station name is required and a
		// device label of "0" counts as no device.
		if ("".equals(tv_choice_equ_str) || tv_choice_equ_str.equals("0")) {
			toast(R.string.equ_null);
			return;
		}
		try {
		if ("".equals(tv_b_str) || tv_b_str.equals("0")
				|| Double.parseDouble(tv_b_str) < 0) {
			toast(R.string.point_null);
			return;
		}
		if ("".equals(tv_l_str) || tv_l_str.equals("0")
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

		// machineId comes from refresh; declination is not checked here and stays 0 unless a fetch
		// has set it.
		addReference(et_equ_name_str, tv_b_str, tv_l_str, tv_h_str,
				machineId);

	}

	/** 提交数据，使用后台进行保存 */
	private void addReference(final String name, final String x,
			final String y, final String z, final String machineId) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			// Only this save path sets isRequesting; it decides whether the worker delivers its
			// message and whether the handler shows a timeout toast.
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.saving), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as 1004 with the cannot-connect text, which is what the user sees if
					// the service returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1 * 1000);
						// 保存参数
						String result = HttpReferenceService.saveOrUpdate(
								Config.getUserId(context),
								Config.getToken(context), name, x, y,
								z, machineId,String.valueOf(declination));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 turns the message into 1003 with the server's result text;
							// any other code keeps 1004 but replaces the text with the server's
							// result.
							if (obj.getInt("code") == 2) {// 代表请求数据成功
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1003;
							} else {// 保存请求失败
								msg.obj = obj.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Network or JSON failures, including a missing key, become 1002 carrying
						// the exception, whose message the handler appends to its toast.
						msg.obj = e;
						msg.what = 1002;
					}
					/** 如果此值为false，那么请求将被忽略 */
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// A cancel disarms the pending timeout; every caller passes cancelable false, so the back
		// key cannot cancel and the dialog is closed through dismissProgressDialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);

			}
		});
		dialog.show();
	}

	// 销毁进度条
	private boolean dismissProgressDialog() {
		// Returns whether a dialog was open; nulling the field makes repeated calls no-ops.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;

	}

	/**
	 * Overrides dispatchMessage rather than handleMessage, so every message and posted Runnable,
	 * after its own callback runs, also disarms the timeout and closes the progress dialog. When
	 * the timeout fires, its Runnable sends 1001 and this same pass closes the dialog; the 1001
	 * that follows toasts only if isRequesting is set. Results arriving after the fragment is
	 * detached are dropped once the dialog is closed.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			myHandler.removeCallbacks(timeout);
			dismissProgressDialog();
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case INIT_REFERENCE_SUCCESS:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case OBTAIN_REFERENCE_SUCCESS:
				if (msg.obj != null) {
					// list is never cleared, so it holds every fetched station; the loop leaves
					// the fields showing the last entry, the one just added.
					if (list.size() == 0) {
						toast(getString(R.string.obtain_failue));
						break;
					}
					for (int i = 0; i < list.size(); i++) {
						ReferenceStation r = list.get(i);
						tv_b.setText(r.getB() + "");
						tv_l.setText(r.getL() + "");
						tv_h.setText(r.getH());
					}
					if (isSendCmd) {// 判断当前
						String time = (String) msg.obj;
						// A server time later than sendTime means the device reported after the
						// initialise command. Otherwise, with sendTime at T and a report older
						// than T, a check at T+2 min asks the user to wait, while one after T+10
						// min (600000 ms) reports the initialise as overdue.
						long timeMilli = TimeUtils.toMilliseconds(time);
						if (timeMilli - sendTime > 0) {
							toast(getString(R.string.getreference_success)
									+ (String) msg.obj);
						} else if ((System.currentTimeMillis() - sendTime) > 1000 * 60 * 10) {
							toast(getString(R.string.init_coordinate_overtime_time));
						} else {
							toast(getString(R.string.init_coordinate_need_time));
						}
					} else {
						toast(getString(R.string.getreference_success)
								+ (String) msg.obj);
					}
				}
				break;
			case WRITE_REFERENCE_SUCCESS:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case 1000:// 网络未连接
				toast(getString(R.string.no_connection));
				break;
			case 1001:// 连接时间超时
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:// 连接异常
				// obj is the exception placed there by a worker's catch block.
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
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
	/** 从网络上获取数据的超时器 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Sends 1001 instead of acting directly, so the handler closes the dialog both for
			// this Runnable and for the message.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/** 提取坐标 */
	private void showGetDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.is_get_history_coordinate);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming fetches the stored coordinates for machineId, which refresh
						// must have set.
						getReference();
					}
				});
		builder.show();
	}

	/**
	 * 提示写坐标
	 * 
	 * @param tv_b_str
	 * @param tv_l_str
	 * @param tv_h_str
	 */
	private void showWriteDialog(final String tv_b_str, final String tv_l_str,
			final String tv_h_str) {

		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.write_lat_hit);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Type 1 routes the verified password to writeReference with the already
						// validated B, L and H text.
						showInputPWSDialog(1, tv_b_str, tv_l_str, tv_h_str);
					}
				});
		builder.show();
		return;
	}

	/**
	 * 初始化坐标 提示
	 */
	private void showInitDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.warning);
		builder.setMessage(R.string.warning_content);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Posting defers the password dialog to a later handler pass; because it
						// goes through myHandler, it also disarms any timeout and closes any
						// progress dialog.
						myHandler.post(new Runnable() {

							@Override
							public void run() {
								showInputPWSDialog(0, "", "", "");
							}
						});
					}
				});
		builder.show();
		return;
	}

	/**
	 * 输入密码
	 */
	private void showInputPWSDialog(final int type, final String tv_b_str,
			final String tv_l_str, final String tv_h_str) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setHitMessage(R.string.please_input_equ_pws);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						// An empty entry only toasts, and the dialog is not dismissed here.
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pws_null));
							return;
						} else {
							dialog.dismiss();
							getDefaultProgressDialog(
									getString(R.string.yz_pwsing), false);
							// The password must equal equ_imei; if no device has been chosen,
							// equ_imei is null and the check always fails.
							if (temp.equals(equ_imei)) {
								dismissProgressDialog();
								// Type 0 comes from showInitDialog, any other value from
								// showWriteDialog.
								if (type == 0) {
									initReference();
								} else {
									writeReference(tv_b_str, tv_l_str,
											tv_h_str);
								}

							} else {
								dismissProgressDialog();
								toast(R.string.yz_failue);
							}
						}
					}
				});
		builder.show();
	}

	/** 提取坐标 */
	private void getReference() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.searching_hit), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1 * 1000);
						// 请求参数
						String result = HttpReferenceService.findBaseBLH(
								Config.getUserId(context),
								Config.getToken(context), machineId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {// 代表请求数据成功
								// desc is read and discarded, but a missing key still throws and
								// ends as 1002.
								obj.getString("desc");
								JSONObject json = obj.getJSONObject("result");
								ReferenceStation r = new ReferenceStation();
								r.setB(Double.parseDouble(json
										.getString("latitude")));
								r.setH(json.getString("altitude"));
								r.setL(Double.parseDouble(json
										.getString("longitude")));
								// course defaults to 0 when absent; it is kept in declination for
								// the next save and is set from this worker thread.
								r.setDeclination(JsonUtils.getJSONDouble(json, "course", 0d));
								declination = r.getDeclination();
								// The "Time" value goes to the handler as text and is parsed there
								// by TimeUtils when isSendCmd is set.
								String Time = json.getString("Time");
								r.setUpdateTime(Time);
								list.add(r);
								msg.obj = Time;
								msg.what = OBTAIN_REFERENCE_SUCCESS;
							} else {// 请求失败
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
					// Unlike addReference, this send does not check isRequesting.
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}

	}

	/** 初始化控台坐标 */
	private void initReference() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			getDefaultProgressDialog(getString(R.string.init_reference), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1 * 1000);
						String result = HttpReferenceService.orderReference(
								Config.getUserId(context),
								Config.getToken(context), machineId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// result is read before the code check, so a reply without it ends as
							// 1002 even on code 2.
							String res = obj.getString("result");
							// 是否收到命令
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

	/** 发送写入坐标的请求 */
	private void writeReference(final String b, final String l, final String h) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			// Here the timeout is armed before the dialog is shown, the reverse of the other
			// requests.
			myHandler.postDelayed(timeout, 30000L);
			getDefaultProgressDialog(getString(R.string.write_dialog_hit), false);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1 * 1000);
						String result = HttpReferenceService
								.referenceMachineBLH(Config.getUserId(context),
										Config.getToken(context), machineId, b,
										l, h);
						// Any non-null reply is reported as WRITE_REFERENCE_SUCCESS with its
						// result text, whatever its code.
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							String res = obj.getString("result");
							msg.obj = res;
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

}
