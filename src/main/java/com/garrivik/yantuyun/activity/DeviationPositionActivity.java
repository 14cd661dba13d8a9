/*
 * Loads a project's pile position rows from the server into a grid. It also lets the user email
 * the construction records and add the project to, or remove it from, the user's collection. Each
 * network call runs on a new thread that sleeps one second, calls an HTTP service, parses the JSON
 * reply and wraps the outcome in a Message with a code (1000 to 1004 or a success constant).
 * myHandler then handles that Message on the main thread. Each request sets isRequesting and posts
 * the timeout runnable for 30 seconds. The list, statue, start and isRequesting are written by
 * worker threads and read by the handler.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.DeviationAdapter;
import com.garrivik.bean.Config;
import com.garrivik.bean.Construction;
import com.garrivik.app.bean.Project;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 位置偏差
 *
 */
public class DeviationPositionActivity extends Activity implements View.OnClickListener  {

	private Button back_button;
	private ImageView send_mail, collection, collectioned;
	private GridView gridView;
	private View loadMoreView;
	private TextView empty;
	/**
	 * Set when a request starts and read by workers before they send; the timeout toast only
	 * appears while it is still set.
	 */
	private boolean isRequesting = false;
	private int totalCount = 0;
	/**
	 * Page size; the page number sent is start/ROW_COUNT + 1, so start 0 asks for page 1 of 15
	 * rows.
	 */
	private final int ROW_COUNT = 15;
	/**
	 * Offset into the rows; the mail and collection threads reset it to 0.
	 */
	private int start = 0;
	private int end = 14;
	private List<Construction> list;
	private DeviationAdapter adapter;
	private Context context;
	private Project project;
	/**
	 * Collection state: null until the state request answers, "0" when that reply has code 2
	 * (shown as collected), "1" for any other code.
	 */
	private String statue;
	/**
	 * Success codes for the handler, kept apart from the 1000–1004 status codes used by the
	 * workers and the timeout.
	 */
	private final static int SEND_SUCCESS = 1;
	private final static int COLLECTION_SUCCESS = 2;
	private final static int CANCLE_COLLECTION_SUCCESS=3;
	/**
	 * Progress dialog now shown, or null; each new request replaces it and dismissProgressDialog
	 * clears it.
	 */
	private ProgressDialog dialog;
	/**
	 * Requires a serializable "project" extra in the intent. Views, listeners and the adapter are
	 * set up before the two requests start, because the handler touches them when replies arrive.
	 * The state request and the list load then run side by side.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		project = (Project) this.getIntent().getExtras().getSerializable("project");
		setContentView(R.layout.deviation_position);
		initViews();
		setListener();
		setAdapter();
		collection();
		getData();
	}
	
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		send_mail = (ImageView) findViewById(R.id.send_mail);
		collection = (ImageView) findViewById(R.id.collection);
		collectioned = (ImageView) findViewById(R.id.collectioned);
		gridView = (GridView) findViewById(R.id.gridView);
		loadMoreView = (View) findViewById(R.id.loadView);
		empty = (TextView) findViewById(R.id.empty);
	}
	
	private void setListener() {
		back_button.setOnClickListener(this);
		send_mail.setOnClickListener(this);
		collection.setOnClickListener(this);
		collectioned.setOnClickListener(this);
	}
	
	/**
	 * The adapter shares the list that getData fills, so notifyDataSetChanged in the handler is
	 * enough to show new rows.
	 */
	private void setAdapter() {
		list = new ArrayList<Construction>();
		adapter = new DeviationAdapter(this, list);
		gridView.setAdapter(adapter);
	}
	
	/**
	 * Emailing is refused with a hint while no rows are loaded; collecting and cancelling first
	 * ask for confirmation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.send_mail:
			if(list.size() == 0) {
				showToast(getString(R.string.construction_hint));
				break;
			}
			sendMailData();
			break;
		case R.id.collection:
			showCollectionDialog();
			break;
		case R.id.collectioned:
			canleCollectionDialog();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Fetches one page of rows, with the project-wide call when the project is not a part and the
	 * part call with its part id otherwise. Rows are added on the worker thread and the handler
	 * only refreshes the adapter. Unlike the other requests, this one shows no progress dialog and
	 * does not check the network first.
	 */
	private void getData() {
		isRequesting = true;
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			
			public void run() {
				super.run();
				// Defaults to 1004 with the connection text, which is what the handler shows when
				// the service returns null.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					sleep(1000);
					String result = null;
					if(!project.isPart()){
					result = HttpPileDriverService.listProjectPositionRows(context, Config.getUserId(context), Config.getToken(context),  project.getId(), String.valueOf(start/ROW_COUNT + 1), "" + ROW_COUNT, true);
					}else{
						result = HttpPileDriverService.listPileDriverPositionRows(context, Config.getUserId(context), Config.getToken(context), project.getId(),project.getPartId(), String.valueOf(start/ROW_COUNT + 1), "" + ROW_COUNT, true);	
					}
					if(result != null) {
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code") == 2) {
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							for(int i = 0; i < resArray.length(); i++) {
								JSONObject object = resArray.getJSONObject(i);
								Construction c = new Construction();
								c.setPile_no(object.getString("no"));
								c.setEnd_time(object.getString("endTime"));
								c.setPile_length(object.getString("len"));
								// The deviation comes in metres and is kept in mm, as in the
								// construction records.
								c.setPile_deviation(1000 * object.getDouble("deviation"));
								// Rows are appended to what is already in the list; a reply
								// deviation of 0.012 is stored above as 12.0.
								list.add(c);
							}
						} else {
							// A reply with another code carries its reason in desc, but it still
							// ends as 1003, so the handler refreshes the grid without a toast.
							msg.obj = obj.getString("desc");
						}
						msg.what = 1003;
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				if(isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Every caller passes cancelable false, so the dialog stays until the handler dismisses it;
	 * the cancel listener does nothing.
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
	 * Returns whether a dialog was open; the handler calls it on every message and ignores the
	 * result.
	 */
	private boolean dismissProgressDialog() {
		boolean result = false;
		if(dialog != null) {
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
	
	/**
	 * Asks the server to mail the project's construction records; without a network it starts no
	 * thread and sends 1000 at once.
	 */
	private void sendMailData() {
		if(NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.mail_sending), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						start = 0;
						String result = HttpPositionService.sendConstructionRecords2(Config.getUserId(context), Config.getToken(context),  project.getId(), "-1");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The result value is read only to require it: a reply without it
								// throws a JSONException and ends as 1002.
								obj.getString("result");
								// msg.obj still holds the default connection text, which is
								// non-null, so the handler's SEND_SUCCESS branch shows the success
								// toast.
								msg.what = SEND_SUCCESS;
							} else {
								obj.getString("result");
								// On failure the default connection text stays in msg.obj and is
								// the toast the user sees.
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Only the positive button starts collectionData; cancel just closes the dialog.
	 */
	private void showCollectionDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.collect_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
					collectionData();
			}
		});
		builder.show();
	}
	
	/**
	 * Adds the collection entry with first argument "0", titled with the project name plus the
	 * deviation chart label. The reply's result string becomes the toast on both success and
	 * failure.
	 */
	private void collectionData(){
		if(NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.collectioning), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						start = 0;
						String result = HttpCollectionService.addOrDellete("0", Config.getUserId(context), project.getName()+getString(R.string.deviation_chart_pile),"1",project.getId(),"");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
							String res=	obj.getString("result");
								msg.obj = res;
								msg.what = COLLECTION_SUCCESS;
							} else {
								String res=obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	private void canleCollectionDialog(){
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.canle_collect);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				 cancleCollectionData();
			}
		});
		builder.show();
	}
	
	
	/**
	 * Same request as collectionData but with first argument "1"; on success the handler swaps the
	 * buttons back.
	 */
	private void cancleCollectionData(){
		if(NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.canceling), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						start = 0;
						String result = HttpCollectionService.addOrDellete("1", Config.getUserId(context), project.getName()+getString(R.string.deviation_chart_pile), "1", project.getId(),"");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
							String res=	obj.getString("result");
								msg.obj = res;
								msg.what = CANCLE_COLLECTION_SUCCESS;
							} else {
								String res=obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}else {
			myHandler.sendEmptyMessage(1000);
		}
		
		
	}
	
	
	
	
	/**
	 * Stores the collection state in statue and sends no message. The 30 s timeout it posts
	 * therefore stays pending until a later message removes it, since removeCallbacks drops every
	 * pending post of this runnable. If the list reply is handled first, statue is still null and
	 * the collection buttons keep their layout state. Without a network, statue stays null.
	 */
	private void collection(){
		if(NetworkUtils.isNetworkConnected(this)) {
		isRequesting = true;
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {

			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					sleep(1000);
					start = 0;
					String result = HttpCollectionService.getstate(Config.getUserId(context), "1", project.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
						statue="0";
						} else {
						statue="1";
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}

			  }
			}.start();
		}
	}
	/**
	 * When this runs through the handler, the dialog is closed but isRequesting stays set; the
	 * 1001 it then sends shows the timeout toast and clears the flag.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Every message, whatever its code, removes the pending timeout and closes the progress dialog.
	 * Handling ends by clearing isRequesting (not for a posted runnable), so a worker that finishes
	 * later finds the flag false and sends nothing.
	 */
	private final Handler myHandler = new Handler() {
		
		// super.dispatchMessage runs the posted runnable or handleMessage. The switch below then
		// runs for every message, including posted runnables, whose code 0 falls to default.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1003: // data loaded
				adapter.notifyDataSetChanged();
				if(list.size() == 0) {
					empty.setVisibility(View.VISIBLE);
				}else {
					// Read-only projects never show the mail or collection buttons.
					if(project.isReadOnly()){
						collection.setVisibility(View.GONE);
						collectioned.setVisibility(View.GONE);
						send_mail.setVisibility(View.GONE);
					}else{
						// collection state not known yet: leave the collection buttons as they are
						if(statue == null || "".equals(statue)){
						 send_mail.setVisibility(View.VISIBLE);
						}else{
							// "0" means collected, so only the cancel button is offered.
							if(statue.equals("0")){
							collection.setVisibility(View.GONE);
							collectioned.setVisibility(View.VISIBLE);
							send_mail.setVisibility(View.VISIBLE);
							}else{
							collectioned.setVisibility(View.GONE);
							collection.setVisibility(View.VISIBLE);
							send_mail.setVisibility(View.VISIBLE);
							}
						}
					}
				}
				loadMoreView.setVisibility(View.GONE);
				break;
			case 1000: // no connection
				adapter.notifyDataSetChanged();
				loadMoreView.setVisibility(View.VISIBLE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001: // timeout
				adapter.notifyDataSetChanged();
				if(isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002: // connection exception
				adapter.notifyDataSetChanged();
				// getMessage can return null, in which case the text "null" is appended.
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case 1004: // server message
				adapter.notifyDataSetChanged();
				if(msg.obj != null) {
					showToast((String)msg.obj);
				}
				break;
			case SEND_SUCCESS:
				if(msg.obj != null) {
					showToast(getString(R.string.errcode_success));
				}
				break;
			case COLLECTION_SUCCESS:
				// Here msg.obj is the server's result string from collectionData.
				if(msg.obj != null) {
					showToast((String)msg.obj);
					collection.setVisibility(View.GONE);
					collectioned.setVisibility(View.VISIBLE);
				}
				break;
			case CANCLE_COLLECTION_SUCCESS:
				if(msg.obj != null) {
					showToast(getString(R.string.cancel_success));
					collection.setVisibility(View.VISIBLE);
					collectioned.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
}
