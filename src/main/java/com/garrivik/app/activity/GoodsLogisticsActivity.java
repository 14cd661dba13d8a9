/*
 * Shows an order's express company and waybill number, both passed in as string extras. The back
 * button closes the screen.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.yantuyun.R;

/**
 * 物流信息: the express company and the waybill number of a sent order.
 */
public class GoodsLogisticsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The "company" and "waybillNo" keys must match the ones onCreate reads; a missing extra shows
	 * as empty text.
	 */
	public static void start(Activity activity, String company, String waybillNo) {
		Intent intent = new Intent(activity, GoodsLogisticsActivity.class);
		intent.putExtra("company", company);
		intent.putExtra("waybillNo", waybillNo);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_logistics);
		((TextView) findViewById(R.id.express_company)).setText(getIntent().getStringExtra("company"));
		((TextView) findViewById(R.id.waybill_no)).setText(getIntent().getStringExtra("waybillNo"));
		findViewById(R.id.back_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so any click closes the screen.
		finish();
	}
}
