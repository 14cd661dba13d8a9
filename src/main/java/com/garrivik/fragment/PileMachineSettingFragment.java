/*
 * Shows and edits one pile driver's settings within a project. It fetches the record from the
 * server, and lets the user rename it, change its summary, type and two heights, bind or unbind a
 * workstation, and open the measurement and check screens. Field edits go through save, which runs
 * on a plain thread and reports back through defaultHandler. Loading, binding, unbinding,
 * collecting and coordinate import run as AsyncTasks. The PileDriver in data is the shared model:
 * background work replaces or changes it only after a reply with code 2, and showData then
 * refreshes the screen.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class PileMachineSettingFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Used as the log tag when CollectTask logs the JSON it uploads.
	 */
	public static final String TAG = PileMachineSettingFragment.class
			.getSimpleName();
	private Context context;
	/**
	 * The pile driver being edited. Dialogs read it to fill in the fields they leave unchanged,
	 * and background tasks replace or change it after a successful server reply.
	 */
	private PileDriver data;
	private Project project;
	private Controller controller;
	/**
	 * True while a save is in flight. The save thread only posts its result while this is still
	 * set, and the handler clears it after any message that carries no callback, so a result that
	 * arrives after the timeout is dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Set by LoadingTask on success, so that a recreated view shows the cached data instead of
	 * fetching it again.
	 */
	private boolean isLoaded = false;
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
	private LinearLayout baseLayout;

	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;
	private TextView textView06;

	private LinearLayout loadingLayout;
	private ProgressBar loadingProgressBar;
	private TextView loadingTextView;
	private View contentLayout;

	private Switch pileDriverSwtich;

	private TextView title;
	private Button leftButton;
	private Button rightButton;

	/**
	 * The single progress dialog shared by save and every task. Each new dialog replaces the
	 * reference, and dismissProgressDialog nulls it.
	 */
	ProgressDialog dialog;
	/**
	 * Overrides dispatchMessage rather than handleMessage, so posted runnables such as timeout
	 * also pass through here. Every message first runs its callback, then cancels the pending
	 * timeout and closes the progress dialog before any toast is chosen.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			if (isAdded()) {
				// Codes used: 1000 means no network, 1001 is the timeout, 1002 carries an
				// Exception in obj, 1003 is a successful save, and 1004 carries an error text in
				// obj.
				switch (msg.what) {
				case 1000:
					toast(context.getString(R.string.no_connection));
					break;
				case 1002:
					toast(context.getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;

				case 1001:
					// Toasts the timeout only if the save has not already been answered.
					if (isRequesting) {
						toast(context.getString(R.string.connection_timeout));
					}
					break;
				case 1003:
					{
						// Refreshes from data, which the save thread has already updated with the
						// new values.
						showData();
						toast(context.getString(R.string.save_success));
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
				// Trace of a timeout: the posted runnable arrives with what 0 and a callback, so
				// super runs it and queues 1001, the dialog closes, and isRequesting stays true.
				// The 1001 message then toasts and clears the flag, so the save thread's later
				// result is never sent.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		}
	};

	/**
	 * Posted by save with a 20000 ms delay, and cancelled by the handler as soon as any message is
	 * dispatched.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * Sends the same 1001 message as timeout. The progress dialog's cancel listener removes it.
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
	 * Stores both objects as Serializable arguments under "data" and "project", the keys that
	 * onCreate reads back.
	 */
	public static PileMachineSettingFragment newInstance(PileDriver data,
			Project project) {
		PileMachineSettingFragment fragment = new PileMachineSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity, kept so that background threads can resolve strings and network
		// state.
		context = getActivity();
		controller = Controller.getController(context);
		data = (PileDriver) this.getArguments().getSerializable("data");
		project = (Project) this.getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pile_machine_setting,
				container, false);

		leftButton = (Button) view.findViewById(R.id.leftButton);
		title = (TextView) view.findViewById(R.id.title);

		title.setText(getString(R.string.pm_parameter_setting));

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);
		contentLayout = view.findViewById(R.id.contentLayout);
		pileDriverSwtich = (Switch) view.findViewById(R.id.pileDriverSwtich);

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
		baseLayout = (LinearLayout) view.findViewById(R.id.baseLayout);

		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		textView04 = (TextView) view.findViewById(R.id.textView04);
		textView05 = (TextView) view.findViewById(R.id.textView05);
		textView06 = (TextView) view.findViewById(R.id.textView06);

		rightButton = (Button) view.findViewById(R.id.rightButton);

		// Once a load has succeeded, isLoaded keeps a recreated view, for example after returning
		// from a pushed fragment, from fetching the record again.
		setListener();
		if (isLoaded) {
			showData();
		} else {

			new LoadingTask().execute();
		}
		view.setOnTouchListener(this);
		return view;
	}

	/**
	 * Routes every setting row, both title-bar buttons and the reload text to onClick.
	 */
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
		baseLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout01:
			showNameDialog(data.getName());
			break;
		case R.id.layout02:
			showPileDriverTypeDialog();
			break;
		case R.id.layout05:
			showAntennaHightDialog(String.valueOf(data.getLength4()));
			break;
		case R.id.layout03:
			showProfileDialog(data.getDesc());
			break;
		case R.id.layout04:
			// An empty IMEI, the state UnbindTask leaves behind, opens the workstation picker
			// directly. With an IMEI present, the user is offered rebind or unbind.
			if (TextUtils.isEmpty(data.getImei()))
			{
				ArrayList<Equipment> selects = new ArrayList<Equipment>();
				SelectProjectWorkStationActivity.jump(PileMachineSettingFragment.this, selects, 1,project.getId());
			}
			else
			{
				showMenuDialog();
			}
			break;
		case R.id.rightButton:
			showMoreMenu();
			break;
		case R.id.layout06:
			showPivotHightDialog(String.valueOf(data.getLength5()));
			break;
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.layout08:
			// The measurement and check screens need a bound IMEI. Without one, this case toasts
			// and breaks out before jumping.
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
				break;
			}
			// layout08, layout07 and layout10 open the same fragment, passing 1, 2 and 0
			// respectively as the last argument.
			jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
					project, this.data, 1));
			break;
		case R.id.layout09:
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
				break;
			}
			jump(R.id.container, MeasureStep3Fragment.newInstance());
			break;
		case R.id.layout07:
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
				break;
			}
			jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
					project, this.data, 2));
			break;
		case R.id.layout10:
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
				break;
			}
			jump(R.id.container, AutomaticMeasureFragment.newInstance(data,
					project, this.data, 0));
			break;
		case R.id.layout11:
			if (TextUtils.isEmpty(data.getImei())) {
				toast(R.string.please_choice_bind_workstation);
				break;
			}
			jump(R.id.container, PileMachineCheckFragment.newInstance(data,
					project, this.data));
			break;
		case R.id.baseLayout:
			jump(R.id.container,
					PileMachineBaseSettingFragment.newInstance(data, project));
			break;
		case R.id.loadingTextView: {
			// Tapping the text that reads click-to-reload after a failed load starts the fetch
			// again.
			new LoadingTask().execute();
		}
			break;
		}
	}

	/**
	 * Item 0 reopens the workstation picker for a new binding, and item 1 runs UnbindTask for the
	 * current one.
	 */
	private void showMenuDialog() {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.bind_new));
		builder.addItem(getString(R.string.unbind));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				if (which == 0) {
					ArrayList<Equipment> selects = new ArrayList<Equipment>();
					SelectProjectWorkStationActivity.jump(PileMachineSettingFragment.this, selects, 1,project.getId());
				} else if (which == 1) {
					new UnbindTask().execute();
				}

			}
		});
		builder.show();
	}

	/**
	 * Position 0 opens SelectCollectionActivity, and position 1 runs CollectTask, which uploads
	 * the current parameters.
	 */
	private void showMoreMenu() {
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		ActionItem item0 = new ActionItem(0,
				getString(R.string.import_para2), null);
		ActionItem item1 = new ActionItem(1,
				getString(R.string.collect_para2), null);
		quickAction.addActionItem(item0);
		quickAction.addActionItem(item1);
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (pos == 0) {

							SelectCollectionActivity.jump(
									PileMachineSettingFragment.this, null, 1, 4);
						} else if (pos == 1) {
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

	/**
	 * An empty input toasts the hint and leaves the dialog open, and unchanged text closes it
	 * without a request. Changed text calls save with every other value taken from data, so only
	 * the name differs.
	 */
	private void showNameDialog(final String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.pile_driver_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.pile_driver_name_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pile_driver_name_hint));
						} else {
							dialog.dismiss();
							if (!temp.equals(text)) {
								save(temp,data.getDesc(),data.getType(),data.getLength4(),data.getLength5(),data.getTiltSet());
							}
						}

					}
				});
		builder.show();
	}

	/**
	 * Same flow as the name dialog, applied to the description field.
	 */
	private void showProfileDialog(final String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.pile_driver_summary);
		builder.setMessage(text);
		builder.setHitMessage(R.string.pile_driver_summary_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.pile_driver_summary_hint));
						} else {
							dialog.dismiss();
							if (!temp.equals(text)) {
								save(data.getName(), temp, data.getType(),
										data.getLength4(),data.getLength5(),data.getTiltSet());
							}
						}

					}
				});
		builder.show();
	}

	/**
	 * Edits length4. The digits filter allows a minus sign and a dot, and validateDouble rejects
	 * malformed text such as "1.2.3". The check for an unchanged value is textual against
	 * String.valueOf(double), so typing "1.50" over "1.5" still triggers a save.
	 */
	private void showAntennaHightDialog(final String text) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.antenna_height);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.antenna_height_hint);
		builder.setUnit("m");
		builder.setDigits("1234567890.-");
		builder.setMessage(text);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.not_allow_null));
						} else if (!ValidateUtils.validateDouble(temp)) {
							toast(getString(R.string.format_input_is_no_correct));
						} else {
							if (temp.equals(text)) {
								dialog.dismiss();
							} else {
								dialog.dismiss();
								save(data.getName(),data.getDesc(),data.getType(),Double.parseDouble(temp),data.getLength5(),data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}

	/**
	 * Same flow as the antenna dialog, applied to length5.
	 */
	private void showPivotHightDialog(final String text) {
		InputDialog.Builder builder = new InputDialog.Builder(getActivity());
		builder.setTitle(R.string.pivot_height);
		builder.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
		builder.setHitMessage(R.string.pivot_height_hint);
		builder.setUnit("m");
		builder.setDigits("1234567890.-");
		builder.setMessage(text);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String temp = ((InputDialog) dialog).getInput();
						if (TextUtils.isEmpty(temp)) {
							toast(getString(R.string.not_allow_null));
						} else if (!ValidateUtils.validateDouble(temp)) {
							toast(getString(R.string.format_input_is_no_correct));
						} else {
							if (temp.equals(text)) {
								dialog.dismiss();
							} else {
								dialog.dismiss();
								save(data.getName(),data.getDesc(),data.getType(),data.getLength4(),Double.parseDouble(temp),data.getTiltSet());
							}
						}
					}
				});
		builder.show();
	}

	/**
	 * Posts to the UI thread because it is also called from handler and task callbacks. Only
	 * textView04 gets a value: the IMEI, which is an empty string after an unbind.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				textView04.setText(data.getImei());
				contentLayout.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * The clicked index is sent as the type code, so the order of the pile_driver_type array
	 * defines the codes. A save happens only when the index differs from the current type.
	 */
	private void showPileDriverTypeDialog() {
		final String[] categorys = getResources().getStringArray(
				R.array.pile_driver_type);
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		for (String temp : categorys) {
			builder.addItem(temp);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (data.getType() != which) {
					save(data.getName(), data.getDesc(), which,
							data.getLength4(), data.getLength5(),data.getTiltSet());
				}
			}
		});
		builder.show();
	}

	/**
	 * Reverse mapping of type code to label. With a three-entry array, type 3 or higher yields ""
	 * instead of throwing.
	 */
	private String getPileDriverTypeName(int type) {
		String[] names = getResources().getStringArray(R.array.pile_driver_type);
		return type<names.length?names[type]:"";
		
	}

	/**
	 * The parameter data shadows the field here, so this.data is the pile driver and data is the
	 * result Intent.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Takes only the first selected Equipment, and ignores an empty list. Binding runs only
		// when its IMEI differs from the current one, so picking the already bound workstation
		// sends nothing.
		case 33: {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
				if (tempList.size() != 0) {
					if(!tempList.get(0).getImei().equals(this.data.getImei()))
					{
						new BindTask().execute(tempList.get(0).getId(),tempList.get(0).getImei());
					}
				}
			}
		}
			break;
			// Parses the first Collection's extra JSON into the staging fields below, using the
			// same keys CollectTask writes, with 0 passed as each fallback. A parse failure is
			// printed and nothing is saved.
			case 34: {
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<Collection> tempList = (ArrayList<Collection>) data
							.getSerializableExtra("selects");
					
					if (tempList.size() != 0) {
						try {
							String reuslt = tempList. get(0).getExtra();
					
							JSONObject resObj = new JSONObject(reuslt);
							x1 = JsonUtils.getJSONDouble(resObj, "x1", 0);
							y1 = JsonUtils.getJSONDouble(resObj, "y1", 0);
							z1 = JsonUtils.getJSONDouble(resObj, "z1", 0);
							a1 = JsonUtils.getJSONDouble(resObj, "a1", 0);
							x2 = JsonUtils.getJSONDouble(resObj, "x2", 0);
							y2 = JsonUtils.getJSONDouble(resObj, "y2", 0);
							z2 = JsonUtils.getJSONDouble(resObj, "z2", 0);
							a2 = JsonUtils.getJSONDouble(resObj, "a2", 0);
							x3 = JsonUtils.getJSONDouble(resObj, "x3", 0);
							y3 = JsonUtils.getJSONDouble(resObj, "y3", 0);
							z3 = JsonUtils.getJSONDouble(resObj, "z3", 0);
							a3 = JsonUtils.getJSONDouble(resObj, "a3", 0);
							length4 = JsonUtils.getJSONDouble(resObj, "length4", 0);
							length5 = JsonUtils.getJSONDouble(resObj, "length5", 0);
							pitch = JsonUtils.getJSONDouble(resObj, "pitch", 0);
							roll = JsonUtils.getJSONDouble(resObj, "roll", 0);
							heading = JsonUtils.getJSONDouble(resObj, "heading", 0);
							// SaveCoordinateTask reads the staging fields that were just filled.
							new SaveCoordinateTask().execute();
		
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Without a network, this only posts 1000. Otherwise it sets isRequesting, arms the 20 s
	 * timeout, shows a non-cancelable dialog and sends the update from a new thread.
	 */
	private void save(final String name,final String desc,final int type,final double length4,final double length5,final int tiltSet) {

		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			defaultHandler.postDelayed(timeout, 20000L);
			getDefaultProgressDialog(context.getString(R.string.saving), false);
			new Thread() {
				@Override
				public void run() {
					super.run();

					// Defaults to a 1004 message with the cannot-connect text, which is what gets
					// sent when the server returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Pauses one second before the request, so every save takes at least that
						// long.
						Thread.sleep(1000);
						String result = HttpPileDriverService.updatePileDriver(
								Config.getUserId(context),
								Config.getToken(context), data.getId(), name, desc, type,length4,length5,data.getPitch(),data.getRoll(),data.getHeading(),tiltSet);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 commits the new values to data. On any other code, data
							// keeps the old values and the reply's "desc" text is toasted.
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
					// Skipped once the timeout has been handled, because the handler has already
					// cleared the flag.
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
	 * Every caller passes false for cancelable, and touches outside the dialog never cancel it.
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
	 * Returns true only if a dialog was still open. The Collect, Unbind and Bind tasks report
	 * their result only in that case, so a dialog already closed by the handler silences them.
	 */
	private boolean dismissProgressDialog() {
		boolean dismiss = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismiss = true;
		}
		return dismiss;
	}

	/**
	 * Lets another component swap in an updated pile driver and refresh the screen.
	 */
	public void onDataChange(PileDriver data) {
		this.data = data;
		showData();
	}
	/**
	 * Fetches the full record by project id and pile driver id, and replaces data with the parsed
	 * result.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Resets the loading area to its spinner state, which matters when this is a retry
			// after a failure.
			loadingTextView.setText(R.string.loading);
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {

				try {
					String result = HttpPileDriverService.getPileDriver(
							Config.getUserId(context),
							Config.getToken(context), project.getId(),
							data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							// Assigns the fragment's data field from the background thread, before
							// onPostExecute shows it.
							data = PileDriver.parsePileDriverJSON(resObj);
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
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
			// Skips the UI work if the fragment has been detached. On failure the loading layout
			// stays visible with tap-to-reload text.
			if (isAdded()) {

				if (result.isSuccess()) {
					isLoaded = true;
					showData();
				} else {

					toast(result.getDescriptor());

					loadingProgressBar.setVisibility(View.GONE);
					loadingTextView.setText(R.string.click_reload);
				}
			}
		}
	}
	/**
	 * Uploads the current points, lengths and angles as a collection entry that can later be
	 * imported through onActivityResult.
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
					// Every value is stored as a string, and case 34 of onActivityResult reads
					// them back under the same keys.
					JSONObject extra = new JSONObject();
					extra.put("x1", String.valueOf(data.getX1()));
					extra.put("x2", String.valueOf(data.getX2()));
					extra.put("x3", String.valueOf(data.getX3()));
					extra.put("y1", String.valueOf(data.getY1()));
					extra.put("y2", String.valueOf(data.getY2()));
					extra.put("y3", String.valueOf(data.getY3()));
					extra.put("z1", String.valueOf(data.getZ1()));
					extra.put("z2", String.valueOf(data.getZ2()));
					extra.put("z3", String.valueOf(data.getZ3()));
					extra.put("a1", String.valueOf(data.getA1()));
					extra.put("a2", String.valueOf(data.getA2()));
					extra.put("a3", String.valueOf(data.getA3()));
					extra.put("length4", String.valueOf(data.getLength4()));
					extra.put("length5", String.valueOf(data.getLength5()));
					extra.put("pitch", String.valueOf(data.getPitch()));
					extra.put("roll", String.valueOf(data.getRoll()));
					extra.put("heading", String.valueOf(data.getHeading()));
					Log.d(TAG,extra.toString());
					// The entry title joins the project name, the part name, or this pile driver's
					// name when the part name is empty, and the parameter label.
					String name = project.getPartName();
					if(TextUtils.isEmpty(name))
					{
						name = PileMachineSettingFragment.this.data.getName();
					}
					// Adds a five-digit random number to the numeric pile driver id, for example
					// id "12" plus "73419" gives 73431. A non-numeric id throws and is reported
					// through ExceptionManager.
					int id = Integer.parseInt(data.getId())
							+ Integer.parseInt(getRadom(5));
					String result = HttpCollectionService
							.addOrDellete(
									String.valueOf(0),
									Config.getUserId(context),
									project.getName()
											+ name
											+ getString(R.string.parameter),
									String.valueOf(4),
									String.valueOf(id),
									extra.toString()
											);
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
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
	 * Removes the workstation binding on the server and, on code 2, clears machineId and IMEI
	 * locally, which sends layout04 back to the picker.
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
					String result = HttpPileDriverService
							.unbindWorkStation(
									Config.getUserId(context),
									Config.getToken(context),
									data.getId(),
									data.getMachineId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							data.setMachineId("");
							data.setImei("");
							response.setSuccess(true);

						} else {
							// Failure text comes from "result" here, while LoadingTask reads
							// "desc".
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}

				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
	 * Expects params[0] to be the Equipment id, which is sent to the server and stored as
	 * machineId, and params[1] to be its IMEI.
	 */
	private class BindTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.binding),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPileDriverService
							.bindWorkStation(
									Config.getUserId(context),
									Config.getToken(context),
									data.getId(),
									params[0]
											);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							data.setMachineId(params[0]);
							data.setImei(params[1]);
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
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
	 * Saves imported parameters in two requests: first the lengths and angles, then the three
	 * points.
	 */
	private class SaveCoordinateTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Sets isRequesting but arms no timeout. onPostExecute reports only while the flag is
			// still set.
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
					String result = HttpPileDriverService.updatePileDriver(
							Config.getUserId(context),
							Config.getToken(context), data.getId(), data.getName(), data.getDesc(), data.getType(),length4,length5,pitch,roll,heading,data.getTiltSet());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							// The point update runs only after the first call returns code 2. The
							// local model changes only when both succeed, so a failed second call
							// leaves data unchanged, although the first update was accepted.
							result =HttpPileDriverService.updatePileDriverPoint(
									Config.getUserId(context),
									Config.getToken(context), data.getId(), x1,y1,z1,a1,x2,y2,z2,a2,x3,y3,z3,a3);
							if(result!=null)
							{
								obj = new JSONObject(result);
								code = obj.getInt("code");
								if (code == 2) {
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
									response.setDescriptor(obj.getString("result"));
								}
							}
							else
							{
								response.setDescriptor(context
										.getString(R.string.cannot_connection_server));
							}

						} else {
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}

				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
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
			// Clears the flag before reporting, so the result is shown once.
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
	/**
	 * Staging values filled from an imported collection on the UI thread, then read by
	 * SaveCoordinateTask's background thread and copied into data on success.
	 */
	private double x1 = 0;
	private double y1 = 0;
	private double z1 = 0;
	private double a1 = 0;
	private double x2 = 0;
	private double y2 = 0;
	private double z2 = 0;
	private double a2 = 0;
	private double x3 = 0;
	private double y3 = 0;
	private double z3 = 0;
	private double a3 = 0;
	private double length4 = 0;
	private double length5 = 0;
	private double pitch = 0;
	private double roll = 0;
	private double heading = 0;
	/**
	 * Takes the digits after "0." in Math.random()'s text and keeps the first length of them, for
	 * example 0.7341929 with length 5 gives "73419". Leading zeros are kept, so 0.0123456 gives
	 * "01234".
	 */
	private String getRadom(int length) {

		double rand = Math.random();
		String str = String.valueOf(rand).replace("0.", "");
		str = str.substring(0, length);
		return str;
	}
}
