/*
 * Shows one project's details and lets the user edit its name and description. For a mapping
 * project (type 1) it shows the subtype label straight from the passed Project. For a pile project
 * (type 0) it fetches pile totals and a per-driver list on a worker thread and reports back
 * through defaultHandler, which also handles a 60-second timeout and a tap-to-reload footer. Edits
 * go through input dialogs and SavingTask, which saves to the server and then redraws through
 * dataToView.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.EquipmentPileCountAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.PileDriver;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.pbim.PBIMLoginFragment;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most taps arrive through onClick below, since every clickable view registers this fragment as
 * its listener in setListener.
 */
public class ProjectInfoPileFragment extends BaseFragment implements
		View.OnClickListener {

	private Context context;
	private Controller controller;
	private Project project;

	/**
	 * Holds the progress dialog shown while saving; dismissProgressDialog sets it back to null, so
	 * a second dismiss does nothing.
	 */
	ProgressDialog dialog;
	private Button backButton, rightButton;
	private TextView title;
	private LinearLayout layout01, layout02, layout03,layout04;
	private TextView textView01, textView02, textView03, textView04,
			textView05, textView06, textView07,textView08;
	private ImageView arrowImageView01, arrowImageView02;

	private View view_line;
	private View loadingLayout, contentLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private ListView listView;

	private EquipmentPileCountAdapter adapter;
	/**
	 * The same list object backs the adapter, so getData refills it in place and the rows update
	 * once dataToView calls notifyDataSetChanged.
	 */
	private List<PileDriver> list;
	// 当前是否请求中
	private boolean isRequesting = false;
	/**
	 * Sum of every driver's today count, computed by getDayCount after each successful load; for
	 * example, drivers at 3 and 5 give 8.
	 */
	private int totalDayDonePile = 0;
	private int totalPile = 0;
	private int totalDonePile = 0;
	private double Jinchi;
	private double Jinchitoday;
	/**
	 * Set once a load succeeds, so onCreateView redraws from the kept fields instead of fetching
	 * again when this instance gets a new view.
	 */
	private boolean isLoaded = false;
	private static final int SAVE_PROJECT_SUCCESS = 0x1;
	/**
	 * 新建fragment实例
	 */
	public static ProjectInfoPileFragment newInstance(Project project) {
		ProjectInfoPileFragment fragment = new ProjectInfoPileFragment();
		Bundle bundle = new Bundle();
		// onCreate reads the project back under the same "project" key, so the key must match in
		// both places.
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		// getArguments() is null unless the fragment was built through newInstance, and then this
		// line throws.
		project = (Project) getArguments().getSerializable("project");
		list = new ArrayList<PileDriver>();
		// The list and adapter are made once per fragment instance rather than per view, so loaded
		// rows survive a rebuilt view.
		adapter = new EquipmentPileCountAdapter(getActivity(), list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pile_project_info,
				container, false);
		backButton = (Button) view.findViewById(R.id.leftButton);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.project_info));

		layout01 = (LinearLayout) view.findViewById(R.id.layout01);
		layout02 = (LinearLayout) view.findViewById(R.id.layout02);
		layout03 = (LinearLayout) view.findViewById(R.id.layout03);
		layout04 = (LinearLayout) view.findViewById(R.id.layout04);

		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		textView04 = (TextView) view.findViewById(R.id.textView04);
		textView05 = (TextView) view.findViewById(R.id.textView05);
		textView06 = (TextView) view.findViewById(R.id.textView06);
		textView07 = (TextView) view.findViewById(R.id.textView07);
		textView08 = (TextView) view.findViewById(R.id.textView08);

		arrowImageView01 = (ImageView) view
				.findViewById(R.id.arrowImageView01);
		arrowImageView02 = (ImageView) view
				.findViewById(R.id.arrowImageView02);

		view_line = view.findViewById(R.id.view_line);
		loadingLayout = view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) loadingLayout
				.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout
				.findViewById(R.id.listview_foot_progress);
		// The loading footer shows and the content stays hidden until a branch below or a
		// successful load swaps them.
		loadingLayout.setVisibility(View.VISIBLE);

		contentLayout = view.findViewById(R.id.contentLayout);
		contentLayout.setVisibility(View.GONE);

		listView = (ListView) view.findViewById(R.id.listView);

		listView.setAdapter(adapter);

		rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.more_selector);
		
		// setListener uses the views found above, so it has to run after all the lookups.
		setListener();

		// 1: mapping project, 0: pile project
		if (project.getType() == 1) {
			rightButton.setVisibility(View.GONE);
			layout04.setVisibility(View.VISIBLE);
			view_line.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
			layout03.setVisibility(View.GONE);
			dataToView();
			
		} else if (project.getType() == 0) {
			rightButton.setVisibility(View.VISIBLE);
			layout04.setVisibility(View.GONE);
			view_line.setVisibility(View.GONE);
			layout03.setVisibility(View.VISIBLE);
			if (isLoaded) {
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				dataToView();
			} else {
				getData();
			}
		}
		
		// This check runs after the type branch, so for roles above 1 it hides the menu button
		// even on a pile project and stops name and description edits.
		if (project.getRole() > 1) {
			rightButton.setVisibility(View.GONE);
			arrowImageView01.setVisibility(View.GONE);
			arrowImageView02.setVisibility(View.GONE);
			layout01.setClickable(false);
			layout02.setClickable(false);
		}
		
		view.setOnTouchListener(this);
		return view;
	}

	private void setListener() {
		rightButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes list directly because the adapter is built over that same
				// list.
				PileDriver data = (PileDriver) list.get(position);
				// Opens the calendar screen for one driver; tapping layout03 opens it with a null
				// driver for the whole project.
				controller.goCalendarctivity2(getActivity(),project, data);
			}
		});
	}

	private void dataToView() {
		textView01.setText(project.getName());
		textView02.setText(getString(R.string.detail_head_blank)
				+ project.getDescription());

		if (project.getType() == 1) {
			// The array order differs from the enum order: CutFill takes types[2] and
			// AreaCalculate takes types[3].
			String[] types = getResources().getStringArray(R.array.mapping_type);
			// A subtype matching no branch leaves textView08 as it was.
			if (project.getSubType() == Project.MappingType.MeasurePoint.ordinal()){
				textView08.setText(types[0]);
			}else if (project.getSubType() == Project.MappingType.TopographicMap.ordinal()){
				textView08.setText(types[1]);
			}else if (project.getSubType() == Project.MappingType.AreaCalculate.ordinal()){
				textView08.setText(types[3]);
			}else if (project.getSubType() == Project.MappingType.CutFill.ordinal()){
				textView08.setText(types[2]);
			}else if (project.getSubType() == Project.MappingType.OffsetMeasure.ordinal()){
				textView08.setText(types[4]);
			}
			
		} else if (project.getType() == 0) {
			textView03.setText(String.valueOf(totalPile));
			textView04.setText(String.valueOf(totalDonePile));
			textView05.setText(String.valueOf(totalDayDonePile));
			textView05.setText(String.valueOf(totalDayDonePile));
			textView05.setText(String.valueOf(totalDayDonePile));
			// One decimal place in the default locale; for example, 12.345 shows as "12.3".
			textView06.setText(String.format("%.1f", Jinchi));
			textView07.setText(String.format("%.1f", Jinchitoday));
		}

		adapter.notifyDataSetChanged();
	}

	private void getData() {
		// With no network, message 1000 is sent at once and no thread is started.
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// If no message arrives within 60 seconds, the timeout runnable sends 1001; any
			// handled message cancels it first.
			defaultHandler.postDelayed(timeout, 60 * 1000);
			new Thread() {
				public void run() {
					super.run();
					// The message starts as 1004 with a generic server error. It becomes 1003 only
					// on success or 1002 on an exception, so a null reply or a code other than 2
					// reaches the handler as 1004.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService
								.getProjectInfomation2(Config.getUserId(context),
										Config.getToken(context),
										project.getId());
						
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 counts as success; any other code sends the server's
							// "desc" text as the 1004 message.
							if (code == 2) {
								JSONObject resObj = obj.getJSONObject("result");
								project.setName(resObj.getString("projectName"));
								project.setDescription(resObj.getString("projectProfile"));
								totalPile = resObj.getInt("ProjectPileTotalCount");
								totalDonePile = resObj.getInt("ProjectPileDoneCount");
								Jinchi = resObj.getDouble("jinchi");
								Jinchitoday = resObj.getDouble("Jinchitoday");
							
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("pileDriver");
								// The list is cleared before refilling, so a reload replaces the
								// rows rather than appending to them.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject object = resArray.getJSONObject(i);
									PileDriver data = new PileDriver();
									data.setId(object.getString("id"));
									data.setName(object.getString("name"));
									data.setDonePileCount(object.getInt("pileDoneCount"));
									data.setDayPileCount(object.getInt("todayPosition"));
									data.setHasConstructionFootage(object.getString("machinejinchi"));
									data.setDayHasConstructionFootage(object.getString("mjinchitoday"));
									list.add(data);
								}
								
								totalDayDonePile = getDayCount(list);
								isLoaded = true;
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
					// Once the handler has cleared isRequesting, for example after a timeout, a
					// late reply is dropped here.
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
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * view updates in the cases run on that thread.
	 */
	private final Handler defaultHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// super runs a posted runnable too. When the timeout fires, this pass runs it (which
			// queues 1001), matches no case, and leaves isRequesting set; the 1001 pass then
			// toasts and clears it.
			super.dispatchMessage(msg);
			// Removing the pending timeout on any message stops a late 1001 from replacing a
			// result already shown.
			removeCallbacks(timeout);
			// Every message, load replies included, dismisses whatever progress dialog is in the
			// field.
			dismissProgressDialog();
			// Skips all view work when the fragment is no longer attached by the time the reply
			// arrives.
			if (isAdded()) {
				switch (msg.what) {
				case 1000: // no network
					loadingTextView.setText(R.string.click_reload);
					loadingProgressBar.setVisibility(View.GONE);
					toast(context.getString(R.string.no_connection));
					break;
				case 1001: // timeout
					loadingTextView.setText(R.string.click_reload);
					loadingProgressBar.setVisibility(View.GONE);
					// The timeout toast shows only while a request is still marked as running.
					if (isRequesting) {
						toast(context.getString(R.string.connection_timeout));
					}
					break;
				case 1003: // loaded
					loadingLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
					dataToView();
					break;
				case 1004: // server error
					loadingTextView.setText(R.string.click_reload);
					loadingProgressBar.setVisibility(View.GONE);
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				case 1002: // exception
					loadingTextView.setText(R.string.click_reload);
					loadingProgressBar.setVisibility(View.GONE);
					// Case 1002 carries the caught exception in obj, and its message is added to
					// the toast.
					toast(context.getString(R.string.contection_excption)
							+ ((Exception) msg.obj).getMessage());
					break;
				}
				// Clearing this after every handled message but a posted runnable re-enables the
				// reload tap and makes the worker thread drop any later reply.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);

		}
	};

	private final Runnable defaultTimeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	/**
	 * Builds a new dialog each call and stores it in the field, where dismissProgressDialog finds
	 * it later.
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
	 * Returns true only when a dialog was showing and has now been dismissed.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	public void toast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout01:
			showNameDialog(project.getName());
			break;
		case R.id.layout02:
			showProfileDialog(project.getDescription());
			break;
		case R.id.layout03:
			controller.goCalendarctivity2(getActivity(),project, null);
			break;
		case R.id.rightButton:
			showMoreMenu();
			break;
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.listview_foot_more:
			// While a load is running, a reload tap is ignored, so only one worker thread fetches
			// at a time.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		}
	}

	private void showMoreMenu() {
		ActionItem item0 = new ActionItem(0,
				getString(R.string.from_pbim_import_data));
		// Builds a one-item menu; action id 0 replaces the container with the PBIM login screen
		// for this project's id.
		QuickAction quickAction = new QuickAction(getActivity(),
				1);
		quickAction.addActionItem(item0);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 0) {
					// 从PBIM导入数据
					jump(R.id.container, PBIMLoginFragment.newInstance(project.getId()));
				}
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {

			@Override
			public void onDismiss() {

			}
		});
		// The popup is anchored to the menu button.
		quickAction.show(rightButton);
	}

	private void showNameDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.project_name);
		builder.setMessage(text);
		builder.setHitMessage(R.string.project_name_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.project_name_hint));
				} else {
					dialog.dismiss();
					// A save starts only when the name actually changed; the description is sent
					// unchanged.
					if (!temp.equals(project.getName())) {
						new SavingTask().execute(temp, project.getDescription());
					}
				}
			}
		});
		builder.show();
	}

	private void showProfileDialog(String text) {
		InputDialog.Builder builder = new InputDialog.Builder(context);
		builder.setTitle(R.string.project_summary);
		builder.setMessage(text);
		builder.setHitMessage(R.string.project_summary_hint);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp)) {
					toast(getString(R.string.project_summary_hint));
				} else {
					dialog.dismiss();
					// The new text is compared with the description as it was when the dialog
					// opened.
					if (!temp.equals(text)) {
						new SavingTask().execute(project.getName(), temp);
					}
				}
			}
		});
		builder.show();
	}

	/**
	 * params[0] is the name and params[1] is the description. The project is updated only after
	 * the server answers code 2, so a failed save leaves the old values shown.
	 */
	private class SavingTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			// The dialog is not cancelable, so it stays up until onPostExecute or a load message
			// dismisses it.
			getDefaultProgressDialog(getString(R.string.modifing), false);
			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(String... params) {
			// Starts as a failure, and each failing path (offline, null reply, other code,
			// exception) fills in a message for the toast.
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpProjectService.save(
							Config.getUserId(context),
							Config.getToken(context), project.getId(),
							params[0], params[1]);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							project.setName(params[0]);
							project.setDescription(params[1]);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj
									.getString("desc"));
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
			// When the fragment is detached, neither the dialog nor the view is touched.
			if (isAdded()) {
				dismissProgressDialog();
				if (result.isSuccess()) {
					toast(R.string.save_success);
					// Redraws the name and description from the project that doInBackground just
					// updated.
					dataToView();
				} else {
					toast(result.getDescriptor());
				}
			}
		}

	}

	/**
	 * Adds up each driver's today count; an empty list gives 0.
	 */
	private int getDayCount(List<PileDriver> list) {
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			PileDriver data = list.get(i);
			count += data.getDayPileCount();
		}
		return count;
	}
	
	
	
	// 显示类型
		private void showTypeMenu() {
			// Declared final so the click listener below can index into the same array by the
			// chosen position.
			final String[] types = getResources().getStringArray(R.array.mapping_type);
			ListDialog.Builder builder = new ListDialog.Builder(context);
			builder.setTitle(R.string.options);
			for (String temp : types) {
				builder.addItem(temp);
			}
			builder.setOnClickListener(new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					textView08.setText(types[which]);
				}
			});
			builder.show();
		}
	
	
	
	
	

}
