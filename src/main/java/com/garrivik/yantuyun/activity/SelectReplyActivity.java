/*
 * Shows a pull-to-refresh list of a session's group members fetched over HTTP, and hands the
 * tapped member's name back to the calling activity as its result. onCreate reads session_id,
 * builds the views, listener and adapter, then getData starts a worker thread that posts its
 * outcome as a Message to myHandler on the main thread. A 30-second timeout Runnable posts code
 * 1001 unless some dispatch removes it first. Rows are added to the shared list only on code 1003.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.SelectReplyAdapter;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectReplyActivity extends Activity implements View.OnClickListener {

	private Button back_button;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	
	private Controller controller;
	private Context context;
	
	private SelectReplyAdapter adapter;
	private List<Contact> list;
	private boolean isRequesting = false;
	private boolean isResume = false;
	
	private String session_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reply);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(this);
		context = getApplicationContext();
		// The launching intent must carry extras; if it has none, getExtras() returns null and
		// this line throws.
		session_id=getIntent().getExtras().getString("session_id");
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		back_button=(Button)findViewById(R.id.back_button);
		listView = (PullToRefreshListview) this.findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,null);
		// The footer is disabled and unclickable, so it only shows load status and never acts as a
		// row.
		loadMoreView.setClickable(false);loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adapter positions are shifted down by one, so position 0 is ignored. The bounds
				// check also rejects the footer: with 3 contacts, the footer at position 4 gives
				// pos 3, which is not less than size 3.
				int pos = position - 1;
				if (pos < 0 || pos >= list.size())
					return;
				Contact data = list.get(pos);
				Intent it = new Intent();
				it.putExtra("name", data.getName());
				// The caller receives RESULT_OK with only the member name, under the extra "name".
				SelectReplyActivity.this.setResult(RESULT_OK, it);
				SelectReplyActivity.this.finish();
			}
		});
	}
	
	private void setAdapter() {
		// The handler appends fetched contacts into this same list and then notifies the adapter.
		list = new ArrayList<Contact>();
		adapter = new SelectReplyAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			 // The timeout is scheduled before the worker starts, so a request that hangs still
			 // ends the refresh state after 30 seconds.
			 myHandler.postDelayed(timeout,30*1000);
			 new Thread(){
					@Override
					public void run() {
						super.run();
						// Defaults to code 1004 with a cannot-connect message, and stays that way
						// when the service returns null.
						Message msg = new Message();
						msg.what=1004;
						msg.obj= getString(R.string.cannot_connection_server);
						try {
							Thread.sleep(1000);
							String result=HttpMessageService.getGroupUser(Config.getUserId(context),Config.getUserId(context),session_id);
							if(result!=null){
								JSONObject obj=new JSONObject(result);
								// Only code 2 is treated as success; any other code keeps 1004 but
								// carries the server's desc text.
								if(obj.getInt("code")==2){
									JSONArray resArray=obj.getJSONObject("result").getJSONArray("data");
									List<Contact> fetched=new ArrayList<Contact>();
									for(int i=0;i<resArray.length();i++){
										JSONObject resObj=resArray.getJSONObject(i);
										Contact data=new Contact();
										data.setId(resObj.getString("id"));
										data.setInviter(resObj.getString("inviteId"));
										data.setName(resObj.getString("name"));
										data.setImg(resObj.getString("imgurl"));
										data.setAdmin(resObj.getInt("isHarmast"));
										fetched.add(data);
									}
									msg.obj=fetched;
									msg.what=1003;
								}else{
									msg.obj=obj.getString("desc");
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							msg.obj=e;
							msg.what=1002;
						}
						// The worker posts only while the flag is set, and clears it before
						// posting.
						if (isRequesting) {
							isRequesting = false;
							myHandler.sendMessage(msg);
						} 
					}
			 }.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Every dispatched outcome cancels the pending timeout, so at most one timeout message
			// follows a request that has already answered.
			removeCallbacks(timeout);
			switch (msg.what){
			case 1000:// 断网
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case 1001:// 超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast shows only while the worker has not yet posted its outcome.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Code 1002 always carries an Exception, so this cast matches what the worker
				// sets.
				toast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
				break;
			case 1003:
				@SuppressWarnings("unchecked")
				List<Contact> fetched = (List<Contact>) msg.obj;
				// Results are appended rather than replacing existing rows; in this class getData
				// runs once, from onCreate.
				list.addAll(fetched);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case 1004: 
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The 1004 path always sets a String, either the default message or the server's
				// desc.
				if (msg.obj != null)
					toast((String)msg.obj);
				break;
			}
		}
	};
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1001;
			myHandler.sendMessage(msg);
		}
	};
	
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
}
