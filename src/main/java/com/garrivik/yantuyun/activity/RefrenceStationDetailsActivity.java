/*
 * Shows one reference station from the "data" extra; the "imei" extra identifies the project's
 * current reference station. onStart fills the fields and shows either an "already chosen" label
 * or a choose button. Choosing asks for confirmation, then a worker thread saves the project's
 * reference station through HttpReferenceService and posts the outcome to myHandler. myHandler
 * cancels the timeout, closes the progress dialog, toasts, and swaps the button for the label on
 * success. The "more" menu starts a CollectTask for collecting the station and, for the station's
 * owner, opens a settings fragment. The status row opens a status fragment in R.id.container.
 * Leaving returns the station with RESULT_OK only after a successful choice.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.fragment.ReferenceStationSettingFragment;
import com.garrivik.fragment.ReferenceStationStatusFragment;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class RefrenceStationDetailsActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * The value 2 keeps success apart from the 1000–1004 codes handled by the same handler.
	 */
	private static final int CHOICE_REFERENCE_SUCCESS = 2;
	private LinearLayout layout08;
	private TextView textView01, textView02, textView03, textView04, textView05,
			textView06,textView07;
	private Button count_button, back_btn,more_btn;
	private Context context;
	private ReferenceStation rs;
	private ProgressDialog dialog;
	private Project project;
	private boolean isRequesting = false;
	private String imei;
	/**
	 * Set on the worker thread when the server answers code 2. Both back paths read it to decide
	 * whether to return RESULT_OK.
	 */
	private boolean isModify=false;//设置过参考基站设为true
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		setContentView(R.layout.activity_refrence_station_details);
		// The Intent must carry extras. rs may be null for showData, but the click handlers
		// dereference it.
		rs = (ReferenceStation) this.getIntent().getExtras()
				.getSerializable("data");
		imei = this.getIntent().getExtras().getString("imei");
		project=(Project) this.getIntent().getExtras()
				.getSerializable("project");
		initViews();
		setListener();
	}

	private void initViews() {
		layout08 = (LinearLayout) findViewById(R.id.layout08);
		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		textView05 = (TextView) findViewById(R.id.textView05);
		textView06 = (TextView) findViewById(R.id.textView06);
		textView07 = (TextView) findViewById(R.id.textView07);
		count_button = (Button) findViewById(R.id.count_button);
		back_btn = (Button) findViewById(R.id.back_btn);
		more_btn = (Button) findViewById(R.id.more_btn);
	}

	/**
	 * Filling the fields in onStart refreshes them each time the activity becomes visible again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		showData();
	}

	private void showData() {
		if (rs != null) {
			 textView01.setText(rs.getReferenceName());
			 textView02.setText(rs.getEqu_name());
			 textView03.setText(rs.getImei());
			 textView04.setText(rs.getB()+"");
			 textView05.setText(rs.getL()+"");
			 textView06.setText(rs.getH());
			 //项目中已经有参考基站了
			 if (rs.getImei().equals(imei)) {
				textView07.setVisibility(View.VISIBLE);
				count_button.setVisibility(View.GONE);
			}else{
				textView07.setVisibility(View.GONE);
				count_button.setVisibility(View.VISIBLE);
			}
		}
		// Without a project there is nothing to assign the station to, so the button is hidden
		// whatever the branch above decided.
		if (project==null) {
			count_button.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		count_button.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		layout08.setOnClickListener(this);
		more_btn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.count_button: // 选择为项目的参考基站
			showTipDialog(rs.getReferenceName(),rs.getId()+"");
			break;
		case R.id.back_btn:
			if (isModify) {
				Intent intent = new Intent();
				intent.putExtra("station", rs);
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.more_btn: // 更多菜单
			
			showMoreMenu();
			break;
		case R.id.layout08: // 实时状态
			// Builds a minimal Equipment from the station's machine id and name for the status
			// fragment.
			Equipment e=new Equipment();
			e.setId(rs.getMachinedId());
			e.setName(rs.getEqu_name());	
			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.replace(R.id.container,
							ReferenceStationStatusFragment.newInstance(e,
									false)).addToBackStack(null).commit();

			break;
		}
	}
	private void showMoreMenu() {
		QuickAction quickAction=new QuickAction(this, 1);
		ActionItem item0=new ActionItem(0, this.getString(R.string.collect_coon), null);
		quickAction.addActionItem(item0);
		// The modify entry is added only when the current user owns the station, so pos 1 can only
		// be tapped by the owner.
		if (Config.getUserId(this).equals(rs.getUserId())) {
			ActionItem item1=new ActionItem(0, this.getString(R.string.modify_coon), null);
			quickAction.addActionItem(item1);
		}
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// 收藏
				if (pos == 0) {
					new CollectTask().execute();
				}else if (pos==1) {
					FragmentManager fm = getSupportFragmentManager();
					fm.beginTransaction()
							.replace(R.id.container,
									ReferenceStationSettingFragment.newInstance(rs))
							.addToBackStack(null).commit();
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
	 * Only the positive button continues, to choiceReference.
	 */
	private void showTipDialog(final String name,final String referenceId) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.choice_reference_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						choiceReference(referenceId,name);
					}
				});
		builder.show();
	}

	/**
	 * 选着参考基站
	 */
	private void choiceReference(final String referenceId,final String name) {
		// Without a network, code 1000 is sent at once and no dialog or timeout is set up.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getResources().getString(R.string.saving),
					false);

			// The 30-second timeout is posted before the thread starts; any handler message
			// cancels it.
			myHandler.postDelayed(timeout, 30000);
			new Thread(){
				public void run() {
					super.run();
					// The message starts as 1004 with the "cannot connect" text, so a null result
					// ends there. Server code 2 becomes a success with the server's "result" text,
					// any other code stays 1004 with that text, and an exception becomes 1002.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = RefrenceStationDetailsActivity.this.getString(R.string.cannot_connection_server);
					try {
						// Waits one second before the request, so the progress dialog stays up at
						// least that long.
						sleep(1000);
						String result = HttpReferenceService.saveProjectReference(
								Config.getUserId(context),
								Config.getToken(context), project.getId(),
								referenceId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if (code == 2) {
								isModify =true;
								msg.obj = obj.getString("result");
								msg.what = CHOICE_REFERENCE_SUCCESS;
							} else {
								msg.obj = obj.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = (Exception)e;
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
	 * onPreExecute shows the progress dialog on the UI thread. doInBackground starts from a failed
	 * Response and sets it to success or fills in a description, and onPostExecute reports the
	 * outcome.
	 */
	private class CollectTask extends
			AsyncTask<Void, Integer, com.garrivik.bean.Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(
					context.getString(R.string.collectioning),
					false);
		}

		@Override
		protected com.garrivik.bean.Response doInBackground(Void... params) {
			com.garrivik.bean.Response response = new com.garrivik.bean.Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					JSONObject extra=new JSONObject();
					extra.put("b", String.valueOf(rs.getB()));
					extra.put("l", String.valueOf(rs.getL()));
					extra.put("h", String.valueOf(rs.getH()));
					// Adds the station id to the integer parsed from the random string; for
					// example, id 12 and "04321" give 4333. A non-numeric string throws, and the
					// catch below reports it.
					int id=rs.getId()+Integer.parseInt(StringUtils.getRadomNumberString(5)); //收藏的id
					String result = HttpCollectionService.addOrDellete(
							String.valueOf(0),
							Config.getUserId(context), 
							rs.getReferenceName() + RefrenceStationDetailsActivity.this.getString(R.string.refer_station_coon),
							String.valueOf(5),
							String.valueOf(id),
							extra.toString());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code=obj.getInt("code");
						// Code 2 means success; otherwise the server's "desc" is shown, and a null
						// result gives the "cannot connect" text.
						if (code==2) {
							response.setSuccess(true);
						}else{
							response.setDescriptor(obj.getString("desc"));			
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(com.garrivik.bean.Response result) {
			super.onPostExecute(result);

			// Toasts only if a dialog was still open; if a myHandler message already closed it,
			// the result is not shown.
			if (dismissProgressDialog()) {
				if (result.isSuccess()) {
					toast(RefrenceStationDetailsActivity.this.getString(R.string.collection_ok));
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}

	/**
	 * Stores the dialog in the field so dismissProgressDialog can close it. The dialog cannot be
	 * cancelled by touching outside, and the cancel listener does nothing.
	 */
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

	/**
	 * Clearing the field makes a second call return false, which onPostExecute relies on.
	 */
	private boolean dismissProgressDialog() {
		boolean isDialog = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			isDialog = true;
		}
		return isDialog;
	}

	/**
	 * Every message first cancels the timeout and closes the progress dialog, then toasts by code.
	 * On success it shows the label and hides the button, as showData does for the matching
	 * station.
	 */
	private final Handler myHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1002: // connection exception
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1000: // no connection
				toast(getString(R.string.no_connection));
				break;
			case 1004: // server refused
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case 1001: // timeout
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case CHOICE_REFERENCE_SUCCESS:// choice成功
				if (msg.obj != null) {
					toast((String) msg.obj);
					textView07.setVisibility(View.VISIBLE);
					count_button.setVisibility(View.GONE);

				}
				break;
			default:
				break;
			}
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

	/**
	 * A first back press works like back_btn and is consumed. Repeats and other keys go to the
	 * default handling. Because back is handled here, it finishes the activity rather than
	 * reaching the default back-stack handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (isModify) {
				Intent intent = new Intent();
				intent.putExtra("station", rs);
				setResult(RESULT_OK, intent);
			}
			finish();
		}else{
			ret= super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
