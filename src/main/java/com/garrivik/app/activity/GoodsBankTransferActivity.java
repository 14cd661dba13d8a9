/*
 * Shows the number and an amount of an order passed in the Intent, for paying by bank transfer.
 * The back button closes the screen.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.Order;
import com.garrivik.yantuyun.R;

/**
 * 线下转帐: how to pay the order by bank transfer, with its number and amount to quote.
 */
public class GoodsBankTransferActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Puts the Order under the "order" key that onCreate reads back with getSerializableExtra, so
	 * Order travels as a Serializable extra.
	 */
	public static void start(Activity activity, Order order) {
		Intent intent = new Intent(activity, GoodsBankTransferActivity.class);
		intent.putExtra("order", order);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_bank_transfer);
		// Nothing is null-checked here; the screen relies on being opened through start, which
		// always sets "order".
		Order order = (Order) getIntent().getSerializableExtra("order");
		((TextView) findViewById(R.id.order_no)).setText(order.getOrderNo());
		((TextView) findViewById(R.id.goods_money)).setText("¥" + order.getReceiverName());
		findViewById(R.id.back_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
