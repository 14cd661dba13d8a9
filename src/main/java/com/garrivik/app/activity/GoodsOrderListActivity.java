/*
 * Hosts GoodsOrderListFragment in R.id.container. Results of activities started through this
 * activity are handed on to whatever fragment sits in the container.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.fragment.GoodsOrderListFragment;
import com.garrivik.yantuyun.R;

/**
 * Holds the order list (我的订单 of the store menu); the order screens it opens report back here.
 */
public class GoodsOrderListActivity extends BaseActivity implements View.OnClickListener {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, GoodsOrderListActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_order_list);
		findViewById(R.id.back_button).setOnClickListener(this);
		// Adds the fragment only on first creation; after recreation the fragment manager restores
		// it, and adding again would put a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.container, new GoodsOrderListFragment()).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The list opens the orders through this activity, so their results are passed on to it.
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		// The container may be empty, in which case the result is dropped after the superclass has
		// seen it.
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		// Only the back button registers this listener, so every click finishes the screen.
		finish();
	}
}
