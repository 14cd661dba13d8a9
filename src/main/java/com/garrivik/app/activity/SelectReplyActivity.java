/*
 * Shows the replies for one session, named by the session_id extra, in a pull-to-refresh list.
 * onCreate registers the screen with the app, then builds the views, binds listeners, creates the
 * list and its adapter, and starts loading, in that order. Loading runs on a background task with
 * a 30-second timeout posted to loadHandler; with no network, message 1000 goes to loadHandler
 * instead.
 */
package com.garrivik.app.activity;

import app.adapter.ReplyAdapter;
import app.util.NetworkUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class SelectReplyActivity extends BaseActivity implements View.OnClickListener
{

	String sessionId;

	private ContactService service;

	PullToRefreshListview listView;

	private Button backButton;

	private View footerView;

	TextView footerMoreText;
	ProgressBar footerProgress;

	ReplyAdapter replyAdapter;

	/**
	 * Set true when a load starts; nothing in this class sets it back to false.
	 */
	boolean loading = false;

	List<Contact> replies;
	private boolean resumed = false;

	/**
	 * Built with the instance, so both exist before onCreate calls loadReplies.
	 */
	final Handler loadHandler = new ReplyHandler(this);
	final Runnable loadTimeoutRunnable = new ReplyTimeoutRunnable(this);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reply);
		CommonApp.getInstance().addActivity(this);
		service = ContactService.getInstance(this);
		// The launch intent must carry extras, because getExtras() returns null without them and
		// this line would throw.
		sessionId = getIntent().getExtras().getString("session_id");
		initViews();
		bindListeners();
		initAdapter();
		loadReplies();

	}

	public static void launch(Activity activity, String sessionId)
	{
		Intent intent = new Intent(activity, SelectReplyActivity.class);
		intent.putExtra("session_id", sessionId);
		// Request code 35 lets the caller recognise this screen's result.
		activity.startActivityForResult(intent, 35);
	}

	private void loadReplies()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			loading = true;
			loadHandler.postDelayed(loadTimeoutRunnable, 30000);
			LoadRepliesTask task = new LoadRepliesTask(this);
			task.start();

		}
		else
		{
			loadHandler.sendEmptyMessage(1000);
		}
	}

	private void initViews()
	{
		backButton = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
	}

	/**
	 * Runs after initViews, which looks up listView, and before loadReplies, so the list and its
	 * adapter exist when loading starts.
	 */
	private void initAdapter()
	{
		replies = new ArrayList<Contact>();
		replyAdapter = new ReplyAdapter(this, replies);
		listView.setAdapter(replyAdapter);
	}

	private void bindListeners()
	{
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(new ReplyItemClickListener(this));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.back_button:
			finish();
			break;

		default:
			break;
		}

	}

}
