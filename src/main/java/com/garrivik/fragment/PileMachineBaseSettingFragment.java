/*
 * Shows and edits a pile driver's base settings (name, type, summary, bound workstation, two
 * heights and a tilt switch) and sends each change to the server. Edits made through dialogs and
 * the switch go through save(), which runs a request on a plain thread and reports back through
 * defaultHandler with a 20-second timeout. Binding, unbinding, collecting parameters and applying
 * imported parameters run as AsyncTasks that share one progress dialog. The shared PileDriver in
 * data is changed only after the server answers with code 2, and showData() then redraws the
 * screen from it. The isRequesting flag decides whether late save results are still shown.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PileDriver;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.Switch;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SelectCollectionActivity;
import com.garrivik.yantuyun.activity.SelectProjectWorkStationActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public class PileMachineBaseSettingFragment extends BaseFragment implements View.OnClickListener{
	
	private Context context;

	private Switch pileDriverSwtich;
	private Button leftButton;
	private TextView title;
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private View contentLayout;

	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;
	private TextView textView06;

	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	private LinearLayout layout07;
	private LinearLayout layout08;
	private LinearLayout layout09;
	private LinearLayout layout10;
	private LinearLayout layout11;

	private Button rightButton;

	private PileDriver data;
	private Controller controller;
	private Project project;

	/**
	 * Set by save() and SaveCoordinateTask and cleared by defaultHandler. It decides whether a
	 * finished save thread posts its message and whether the timeout and coordinate results are
	 * still reported.
	 */
	private boolean isRequesting = false;
	private boolean isLoaded = false;

	/**
	 * Receives every result of save(), including its timeout. It always cancels the pending
	 * timeout and closes the progress dialog before it looks at msg.what, so a message of any kind
	 * ends the current wait.
	 */
	private final Handler defaultHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);

			dismissProgressDialog();

			if (isAdded()) {
				switch (msg.what) {

				// Sent directly by save() when there is no network, before any request, dialog or
				// timeout has been set up.
				case 1000:
					toast(context.getString(R.string.no_connection));
					break;

				// Sent by the timeout runnable. The toast appears only while a save is still
				// pending, so a timeout that fires after the result was already handled stays
				// silent.
				case 1001:
					if (isRequesting) {
						toast(context.getString(R.string.connection_timeout));
					}
					break;

				// The save thread puts the thrown Exception itself in msg.obj, so this cast relies
				// on 1002 being sent only from that catch block.
				case 1002:
					toast(context.getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;

				// Success of save(). The thread has already written the new values into data, so
				// showData() displays the saved state.
				case 1003:
					showData();
					toast(context.getString(R.string.save_success));
					break;

				// Server refusal or no response. msg.obj holds the server's "desc" text or the
				// can't-connect string that save() sets first.
				case 1004:
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				}
				// Cleared after every message but a posted runnable while attached, the timeout
				// included, so a late result from the save thread is discarded.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		};
	};

	/**
	 * Posted with a 20000 ms delay by save(). When it fires it queues message 1001 on the same
	 * handler, which then closes the dialog and shows the timeout toast.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		};
	};

	/**
	 * Only removed from the handler when the progress dialog is cancelled; save() posts timeout
	 * instead.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		};
	};
	
	/**
	 * Imported calibration values, filled from a chosen collection's JSON in onActivityResult
	 * (request 34) and read by SaveCoordinateTask. They hold values for the pending import, not
	 * the saved state, which lives in data.
	 */
	private double x1 = 0,y1 = 0,z1 = 0,a1 = 0;
	private double x2 = 0,y2 = 0,z2 = 0,a2 = 0;
	private double x3 = 0,y3 = 0,z3 = 0,a3 = 0;
	private double length4 = 0.0;					//天线高
	private double length5 = 0.0;					//pivot点高度
	private double pitch = 0.0;						//俯仰角
	private double roll = 0.0;						//横滚角
	private double heading = 0.0;					//航向角

	/**
	 * The one progress dialog shared by save() and all tasks. Opening a new one replaces this
	 * reference, and dismissProgressDialog() sets it back to null.
	 */
	ProgressDialog dialog;

	/**
	 * Passes both objects through the argument Bundle as Serializable values so onCreate can read
	 * them back when the fragment is rebuilt.
	 */
	public static PileMachineBaseSettingFragment newInstance(PileDriver data,
			Project project) {
		PileMachineBaseSettingFragment fragment = new PileMachineBaseSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		data = (PileDriver) getArguments().getSerializable("data");
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_pile_machine_base_setting,
				container, false);

		leftButton = (Button) view.findViewById(R.id.leftButton);

		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.base_setting));

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);

		contentLayout = (View) view.findViewById(R.id.contentLayout);
		pileDriverSwtich = (Switch) view
				.findViewById(R.id.pileDriverSwtich);
		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);
		layout03 = (LinearLayout) view.findViewById(R.id.layout03);
		layout04 = (LinearLayout) view.findViewById(R.id.layout04);
		layout05 = (LinearLayout) view.findViewById(R.id.layout05);
		layout06 = (LinearLayout) view.findViewById(R.id.layout06);
		layout07 = (LinearLayout) view.findViewById(R.id.layout07);
		layout08 = (LinearLayout) view.findViewById(R.id.layout08);
		layout09 = (LinearLayout) view.findViewById(R.id.layout09);
		layout10 = (LinearLayout) view.findViewById(R.id.layout10);
		layout11 = (LinearLayout) view.findViewById(R.id.layout11);

		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		textView04 = (TextView) view.findViewById(R.id.textView04);
		textView05 = (TextView) view.findViewById(R.id.textView05);
		textView06 = (TextView) view.findViewById(R.id.textView06);

		rightButton = (Button) view.findViewById(R.id.rightButton);

		setListener();

		showData();

		// Passes this as a touch listener, so BaseFragment, which is not shown here, has to
		// provide an OnTouchListener implementation.
		view.setOnTouchListener(this);

		return view;
	}

	private void setListener() {
		rightButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout07.setOnClickListener(this);
		layout08.setOnClickListener(this);
		layout09.setOnClickListener(this);
		layout10.setOnClickListener(this);
		layout11.setOnClickListener(this);
		// showData() calls setChecked with the stored tiltSet, and that fires this listener.
		// Comparing against data.getTiltSet() is what stops the redraw from sending another save
		// of the same value.
		pileDriverSwtich.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int tiltSet = isChecked ? 1 : 0;
				if(tiltSet != data.getTiltSet()){//服务器的东西与本地的数据进行对比，避免重复请求
					// Every save sends the full set of editable fields. All fields except tiltSet
					// are copied from data, so only the switch state changes.
					save(data.getName(),data.getDesc(),data.getType(),data.getLength4(),data.getLength5(),tiltSet);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:// 返回
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.rightButton: //更多操作
			showMoreMenu();
			break;
		case R.id.layout01: //修改名称
			showNameDialog(data.getName());
			break;
		case R.id.layout02: //修改类型
			showPileDriverTypeDialog();
			break;
		case R.id.layout03:	//修改概述
			showProfileDialog(data.getDesc());
			break;
		case R.id.layout04: //绑定|更换工作站
			// With no IMEI this opens the workstation picker straight away. With a bound one it
			// first asks whether to bind a new one or unbind. The picker result comes back through
			// onActivityResult.
			if (TextUtils.isEmpty(data.getImei())) {
				ArrayList<Equipment> selects = new ArrayList<Equipment>();
				SelectProjectWorkStationActivity.jump(this, selects,
						1, project.getId());
			} else {
				showMenuDialog();
			}

			break;
		case R.id.layout05://修改“天线高到中心地面”的垂直距离
			showAntennaHightDialog(String.valueOf(data.getLength4()));
			break;
		case R.id.layout06: //修改“中心地面到pivot点”的垂直距离
			showPivotHightDialog(String.valueOf(data.getLength5()));
			break;
		case R.id.layout07:	//校准
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
			} else {
				// The trailing number is the only difference between the calibration,
				// automatic-centre and real-time entries, which all open the same fragment with
				// the same pile driver.
				jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
						project,data,2));
			}
			break;
		case R.id.layout08:	//自动找中心点
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
			} else {
				jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
						project,data,1));
			}
			
			break;
		case R.id.layout09:	//手动找中心点
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
			} else {
				jump(R.id.container, MeasureStep3Fragment.newInstance());
			}
			
			break;
		case R.id.layout10:	//实时动态
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
			} else {
				jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
						project,data,0));
			}
			
			break;
		case R.id.layout11:	//桩机检查
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
			} else {
				jump(R.id.container, PileMachineCheckFragment.newInstance(data,
						project,data));
			}
			
			break;
		}
	}

	/**
	 * Item 0 opens the workstation picker, exactly as on first binding. Item 1 starts UnbindTask
	 * for the currently bound machine.
	 */
	private void showMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.bind_new));
		builder.addItem(getString(R.string.unbind));
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					ArrayList<Equipment> selects = new ArrayList<Equipment>();
					SelectProjectWorkStationActivity.jump(
							PileMachineBaseSettingFragment.this, selects,
							1, project.getId());

				} else if (which == 1) {
					new UnbindTask().execute();
				}
			}
		});
		builder.show();
	}

	/**
	 * Position 0 opens the collection picker so saved parameters can be imported (the result comes
	 * in as request 34). Position 1 uploads the current values through CollectTask. showData()
	 * hides rightButton, so this menu opens only if something else makes the button visible.
	 */
	private void showMoreMenu() {
		final QuickAction quickAction = new QuickAction(getActivity(),
				1);
		final ActionItem importData = new ActionItem(0,
				getString(R.string.import_para2), null);
		final ActionItem collectData = new ActionItem(1,
				getString(R.string.collect_para2), null);
		quickAction.addActionItem(importData);
		quickAction.addActionItem(collectData);
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (pos == 0) {	//导入参数
							SelectCollectionActivity.jump(
									PileMachineBaseSettingFragment.this, null,
									1,
									4);
						} else if (pos == 1) {//采集当前参数
							new CollectTask().execute();
						}
					}
				});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		quickAction.show(rightButton);
	}

	// 修改(桩机类型)名称
	private void showNameDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.pile_driver_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.pile_driver_name_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pile_driver_name_hint));
						} else {
							dialog.dismiss();
							if(!temp.equals(text)){
								save(temp, data.getDesc(), data.getType(), data.getLength4(), data.getLength5(), data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}
	
	// 修改(桩机类型)概述
	private void showProfileDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.pile_driver_summary);
		builder.setMessage(text);
		builder.setHitMessage(R.string.pile_driver_summary_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pile_driver_summary_hint));
						} else {
							dialog.dismiss();
							if(!temp.equals(text)){
								save(data.getName(),temp,data.getType(),data.getLength4(),data.getLength5(),data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}

	// (天线高)到中心地指/参考点垂直距离
	private void showAntennaHightDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.antenna_height);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.antenna_height_hint);
		builder.setUnit("m");
		builder.setDigits("1234567890.-");
		builder.setMessage(text);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty input and text that ValidateUtils rejects both keep the dialog
						// open. Only input that passes the check reaches Double.parseDouble.
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.not_allow_null));
						} else if (!ValidateUtils.validateDouble(temp)) {
							toast(getString(R.string.format_input_is_no_correct));
						} else {
							if(temp.equals(text)){
								dialog.dismiss();
							}else{
								dialog.dismiss();
								save(data.getName(),data.getDesc(),data.getType(),Double.parseDouble(temp),data.getLength5(),data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}

	// 中心地面到pivot点(电机)的垂直距离
	private void showPivotHightDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.pivot_height);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.pivot_height_hint);
		builder.setUnit("m");
		builder.setDigits("1234567890.-");
		builder.setMessage(text);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.not_allow_null));
						} else if (!ValidateUtils.validateDouble(temp)) {
							toast(getString(R.string.format_input_is_no_correct));
						} else {
							if(temp.equals(text)){
								dialog.dismiss();
							}else{
								dialog.dismiss();
								save(data.getName(),data.getDesc(),data.getType(),data.getLength4(),Double.parseDouble(temp),data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}

	/**
	 * Redraws every field from data on the UI thread, so it can be called from the handler, from
	 * task callbacks or from onDataChange. It needs getActivity() to be non-null. It swaps the
	 * loading layout for the content and resets the switch, which fires the switch listener.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				textView01.setText(data.getName());
				textView02.setText(getPileDriverTypeName(data.getType()));
				textView03.setText(getString(R.string.detail_head_blank) + data.getDesc());
				textView04.setText(data.getImei());
				textView05.setText(data.getLength4() + "m");
				textView06.setText(data.getLength5() + "m");
				contentLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);
				pileDriverSwtich.setChecked(data.getTiltSet() == 1);
			}
		});

	}

	/**
	 * The list index is used as the type code, so entry order in R.array.pile_driver_type must
	 * match the type values the server stores. Choosing the current type sends nothing.
	 */
	private void showPileDriverTypeDialog() {
		String[] categorys = getResources().getStringArray(R.array.pile_driver_type);
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		for (String temp : categorys) {
			builder.addItem(temp);
		}
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (data.getType() != which) {
					save(data.getName(),data.getDesc(),which,data.getLength4(),data.getLength5(),data.getTiltSet());
				}
			}
		});
		builder.show();
	}

	/**
	 * Maps a type code back to its display name. Only codes at or above the array length give an
	 * empty string; for example, type 5 with three names shows "".
	 */
	private String getPileDriverTypeName(int type) {
		String[] names = getResources().getStringArray(R.array.pile_driver_type);
		return type < names.length ? names[type] : "";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Workstation picker result. Only the first selected entry is used, and BindTask gets its
		// id and IMEI in that order. Choosing the workstation that is already bound sends no
		// request.
		case 33:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data
						.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					if (!tempList.get(0).getImei().equals(this.data.getImei())) {
						new BindTask().execute(tempList.get(0).getId(),tempList.get(0).getImei());
					}
				}
			}
			break;
		// Collection picker result. getExtra() holds the JSON that CollectTask uploads with the
		// same keys. Keys that are missing read as 0.0. If the JSON cannot be parsed, the
		// exception is printed and SaveCoordinateTask is not started.
		case 34:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Collection> tempList = (ArrayList<Collection>) data.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					try {
						String reuslt = tempList.get(0).getExtra();
						JSONObject resObj = new JSONObject(reuslt);
						x1 = JsonUtils.getJSONDouble(resObj,"x1",0.0d);
						y1 = JsonUtils.getJSONDouble(resObj,"y1",0.0d);
						z1 = JsonUtils.getJSONDouble(resObj,"z1",0.0d);
						a1 = JsonUtils.getJSONDouble(resObj,"a1",0.0d);
						x2 = JsonUtils.getJSONDouble(resObj,"x2",0.0d);
						y2 = JsonUtils.getJSONDouble(resObj,"y2",0.0d);
						z2 = JsonUtils.getJSONDouble(resObj,"z2",0.0d);
						a2 = JsonUtils.getJSONDouble(resObj,"a2",0.0d);
						x3 = JsonUtils.getJSONDouble(resObj,"x3",0.0d);
						y3 = JsonUtils.getJSONDouble(resObj,"y3",0.0d);
						z3 = JsonUtils.getJSONDouble(resObj,"z3",0.0d);
						a3 = JsonUtils.getJSONDouble(resObj,"a3",0.0d);
						length4 = JsonUtils.getJSONDouble(resObj,"length4",0.0d);
						length5 = JsonUtils.getJSONDouble(resObj,"length5",0.0d);
						pitch = JsonUtils.getJSONDouble(resObj,"pitch",0.0d);
						roll = JsonUtils.getJSONDouble(resObj,"roll",0.0d);
						heading = JsonUtils.getJSONDouble(resObj,"heading",0.0d);
						
						new SaveCoordinateTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	/**
	 * Sends the full record with the given values, while pitch, roll and heading stay as stored in
	 * data. data is changed only after a code 2 reply. The outcome always reaches defaultHandler
	 * as one message: 1003 success, 1004 refusal or no reply, 1002 exception or 1000 offline.
	 */
	private void save(final String name, final String desc, final int type, final double length4, final double length5,final int tiltSet) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// Arms the 20-second limit before the thread starts. The thread first sleeps 1000 ms,
			// which leaves about 19 seconds for the HTTP call.
			defaultHandler.postDelayed(timeout, 20000);
			getDefaultProgressDialog(context.getString(R.string.saving), false);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// Starts as the can't-connect case, so a null reply from the service falls
					// through as 1004 with that text.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpPileDriverService.updatePileDriver(Config.getUserId(context), Config.getToken(context), data.getId(), name, desc, type, length4, length5, 
								data.getPitch(), data.getRoll(), data.getHeading(), tiltSet);
						
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Code 2 is the server's success value across this screen. Only then
							// are the sent values copied into the shared PileDriver object.
							if (code == 2) {
								data.setName(name);
								data.setDesc(desc);
								data.setType(type);
								data.setLength4(length4);
								data.setLength5(length5);
								data.setTiltSet(tiltSet);
								msg.obj = obj.getString("result");
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					// After the timeout message has cleared isRequesting, the result is dropped.
					// data may already hold the new values even though nothing is shown.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			// Offline path: no dialog or timeout was set up, but the handler still runs its shared
			// cleanup before the no-connection toast.
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Opens a new progress dialog and stores it in dialog, replacing any earlier reference.
	 * Callers pass false for cancelable, so the cancel listener runs only for dialogs that can be
	 * cancelled.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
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
	 * Returns true only when a dialog was still held. The tasks use that to report their result
	 * only if nothing else has closed the dialog in the meantime.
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
	 * Lets the hosting screen replace the pile driver object, for example after a child fragment
	 * changed it. Later saves and tasks then work on the new object.
	 */
	public void onDataChange(PileDriver data) {
		this.data = data;
		showData();
	}

	/**
	 * params[0] is the workstation id and params[1] its IMEI. On code 2 both go into data, which
	 * makes the measuring entries available and turns layout04 into the bind/unbind menu.
	 */
	private class BindTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.binding), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService.bindWorkStation(
							Config.getUserId(context), Config.getToken(context),
							data.getId(), params[0]);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							data.setMachineId(params[0]);
							data.setImei(params[1]);
							response.setSuccess(true);
						} else {
							// On this path the server text is read from "result", while save() and
							// CollectTask read "desc".
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager
							.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				// If the dialog was already gone, neither a toast nor a redraw happens, even
				// though data may have been changed in the background.
				if (dismissProgressDialog()) {
					if (result.isSuccess()) {
						toast(R.string.bind_success);
						showData();
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}

	/**
	 * Unbinds the machine id currently stored in data. On success both the machine id and the IMEI
	 * become empty strings, so the measuring entries are blocked again and layout04 opens the
	 * picker directly.
	 */
	private class UnbindTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.unbinding),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService.unbindWorkStation(
							Config.getUserId(context),
							Config.getToken(context), data.getId(),
							data.getMachineId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							data.setMachineId("");
							data.setImei("");
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager
							.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (dismissProgressDialog()) {
					if (result.isSuccess()) {
						toast(R.string.unbind_success);
						showData();
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}
	
	/**
	 * Builds a string of random digits by dropping "0." from Math.random()'s text. For example,
	 * 0.4821937 gives "4821937", and length 5 returns "48213".
	 */
	private String getRadom(int length){
		double rand = Math.random();
		String result = String.valueOf(rand);
		result = result.replace("0.", ""); 
		return result.substring(0,length);
	}

	/**
	 * Uploads the pile driver's current points, heights and angles as a collection entry whose
	 * JSON uses the same keys that request 34 in onActivityResult reads back. Every value is
	 * stored as a string.
	 */
	private class CollectTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.collectioning),
					false);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					JSONObject extra = new JSONObject();
					extra.put("x1",String.valueOf(data.getX1()));
					extra.put("x2",String.valueOf(data.getX2()));
					extra.put("x3",String.valueOf(data.getX3()));
					extra.put("y1",String.valueOf(data.getY1()));
					extra.put("y2",String.valueOf(data.getY2()));
					extra.put("y3",String.valueOf(data.getY3()));
					extra.put("z1",String.valueOf(data.getZ1()));
					extra.put("z2",String.valueOf(data.getZ2()));
					extra.put("z3",String.valueOf(data.getZ3()));
					extra.put("a1",String.valueOf(data.getA1()));
					extra.put("a2",String.valueOf(data.getA2()));
					extra.put("a3",String.valueOf(data.getA3()));
					extra.put("length4",String.valueOf(data.getLength4()));
					extra.put("length5",String.valueOf(data.getLength5()));
					extra.put("pitch",String.valueOf(data.getPitch()));
					extra.put("roll",String.valueOf(data.getRoll()));
					extra.put("heading",String.valueOf(data.getHeading()));
					
					// The entry's title is the project name, then the part name (or the pile
					// driver's name if the part name is empty), then the parameter label.
					String name = project.getPartName();
					if(TextUtils.isEmpty(name)){
						name = data.getName();
					}
					
					// Adds a five-digit random number to the numeric pile driver id. For example,
					// id "12" with random "48213" gives 48225. A non-numeric id throws here, and
					// the exception is reported through ExceptionManager.
					int id = Integer.parseInt(data.getId()) + Integer.parseInt(getRadom(5));
					
					String result = HttpCollectionService.addOrDellete(
							String.valueOf(0),
							Config.getUserId(context), project.getName() + name
									+ getString(R.string.parameter),
							String.valueOf(4),
							String.valueOf(id), extra.toString());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager
							.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (isAdded()) {
				if (dismissProgressDialog()) {
					if (result.isSuccess()) {
						toast(getString(R.string.collection_ok));
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}
	
	/**
	 * Applies an imported parameter set in two steps: first the heights and angles through
	 * updatePileDriver, then the twelve point values through updatePileDriverPoint, which is
	 * called only after the first returns code 2. data changes only when both succeed. If the
	 * second fails, the server keeps the first update but the local copies stay as they were.
	 */
	private class SaveCoordinateTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Uses the same flag as save(). This task posts no timeout, so only a defaultHandler
			// message clears the flag early.
			isRequesting = true;
			getDefaultProgressDialog(context.getString(R.string.saving),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// Name, desc, type and tiltSet come from data. The heights and angles come
					// from the imported fields filled in onActivityResult.
					String result = HttpPileDriverService.updatePileDriver(Config.getUserId(context), Config.getToken(context), data.getId(), data.getName(), data.getDesc(), 
							data.getType(), length4, length5, pitch, roll, heading, data.getTiltSet());
					
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							result = HttpPileDriverService.updatePileDriverPoint(Config.getUserId(context), Config.getToken(context)
									,data.getId(),x1,y1,z1,a1,x2,y2,z2,a2,x3,y3,z3,a3);
							if (result != null) {
								JSONObject obj1 = new JSONObject(result);
								if (obj1.getInt("code") == 2) {
									data.setX1(x1);
									data.setX2(x2);
									data.setX3(x3);
									data.setY1(y1);
									data.setY2(y2);
									data.setY3(y3);
									data.setZ1(z1);
									data.setZ2(z2);
									data.setZ3(z3);
									data.setA1(a1);
									data.setA2(a2);
									data.setA3(a3);
									data.setLength4(length4);
									data.setLength5(length5);
									data.setPitch(pitch);
									data.setRoll(roll);
									data.setHeading(heading);
									
									response.setSuccess(true);
								} else {
									response.setDescriptor(obj1.getString("result"));
								}
							} else {
								response.setDescriptor(context.getString(R.string.cannot_connection_server));
							}
						} else {
							response.setDescriptor(obj.getString("result"));
						}
					}else{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager
							.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The result is shown only while the flag is still set. The flag is cleared first, and
			// the dialog is closed even when the fragment is no longer added.
			if (isRequesting) {
				isRequesting = false;
				dismissProgressDialog();
				if (isAdded()) {
					if (result.isSuccess()) {
						showData();
						toast(R.string.save_success);
					} else {
						toast(result.getDescriptor());
					}
				}
			}
		}
	}
}
