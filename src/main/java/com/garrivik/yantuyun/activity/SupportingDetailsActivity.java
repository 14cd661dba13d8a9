/*
 * Shows a list of Suppporting items and a distance value, both passed in by the Intent that
 * started the activity. onCreate puts the list into a SupportingAdapter and shows the distance
 * with an "m" suffix. It then hooks up the back button and posts message 1003 to its handler,
 * which refreshes the adapter.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.adapter.SupportingAdapter;
import com.garrivik.bean.Suppporting;
import com.garrivik.yantuyun.R;

import java.util.List;

public class SupportingDetailsActivity extends Activity implements View.OnClickListener{

	private Button back_button;

	private TextView tv_01;

	private SupportingAdapter adapter;

	private ListView listView;

	private List<Suppporting> list;

	private String supp_dis;

	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_supporting_details2);

		back_button = (Button) findViewById(R.id.back_button);

		tv_01 = (TextView) findViewById(R.id.tv_01);

		layout = (LinearLayout) findViewById(R.id.layout);
		listView = (ListView) findViewById(R.id.listView);
		// The "list" extra must be a Serializable List of Suppporting; this cast is unchecked, so
		// a different element type only fails later, when the adapter reads an item.
		list = (List<Suppporting>) getIntent().getSerializableExtra("list");
		// getExtras() returns null when the Intent has no extras at all, so the caller must always
		// supply them.
		supp_dis = getIntent().getExtras().getString("supp_dis");
		adapter = new SupportingAdapter(this, list);
		listView.setAdapter(adapter);

		// For a distance of "120" this shows "120m".
		tv_01.setText(supp_dis+"m");

		setListener();

		// Queues the refresh to run on this handler's thread after onCreate returns, not during
		// it.
		myHandler.sendEmptyMessage(1003);
	}

	private void setListener() {

		back_button.setOnClickListener(this);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_button:
			finish();
			break;

		default:
			break;
		}
	}

	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				break;
			case 1003:
				adapter.notifyDataSetChanged();
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * When run, sends message 1001, which the handler treats as an adapter refresh.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
}
