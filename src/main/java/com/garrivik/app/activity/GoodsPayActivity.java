/*
 * Shows one order's payment state from Intent extras. start opens it as unpaid; handlePaySuccess
 * opens it with "paid" set to true. onCreate chooses the labels from that flag. onClick then
 * either opens GoodsOrderDetailActivity by order number once paid, or with the Order and pay
 * method for a result when unpaid, and closes this screen either way.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.Order;
import com.garrivik.yantuyun.R;

/**
 * Payment of one order: its number, amount and way of paying, and whether the payment went
 * through. Unpaid, the button pays in the order screen; paid, it opens the order again from the
 * server.
 */
public class GoodsPayActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * These fields are read from the Intent in onCreate and are only used again by onClick to
	 * choose how to open the order screen.
	 */
	private Order order;
	private int payMethod;
	private boolean paid;
	private String orderNo;

	/** Opens the payment of an order that is still to be paid. */
	public static void start(Order order, Activity activity, int payMethod, String payFrom, String status,
			String orderNo, String totalPrice, String extra) {
		// No "paid" extra is put here, so onCreate reads the default false and shows the
		// waiting-to-pay labels and the pay-now button.
		Intent intent = new Intent(activity, GoodsPayActivity.class);
		intent.putExtra("order", order);
		intent.putExtra("payMethod", payMethod);
		intent.putExtra("orderNo", orderNo);
		intent.putExtra("totalPrice", totalPrice);
		activity.startActivity(intent);
	}

	/** Shows that the payment service reported the order as paid. */
	public static void handlePaySuccess(Order order, Context context, int payMethod, String resultStatus,
			String resultCode, String orderNo, String totalFee, String result) {
		Intent intent = new Intent(context, GoodsPayActivity.class);
		intent.putExtra("order", order);
		intent.putExtra("payMethod", payMethod);
		intent.putExtra("orderNo", orderNo);
		intent.putExtra("totalPrice", totalFee);
		intent.putExtra("paid", true);
		// A Context that is not an Activity, such as an application or service context, must add
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_goods_pay);
		order = (Order) getIntent().getSerializableExtra("order");
		// A missing payMethod defaults to 1, the first real entry of the methods table below.
		payMethod = getIntent().getIntExtra("payMethod", 1);
		paid = getIntent().getBooleanExtra("paid", false);
		orderNo = getIntent().getStringExtra("orderNo");
		// Index 0 is blank so that payMethod indexes the table directly: 1 Alipay, 2 WeChat, 3
		// transfer. Values of 0 or below, or 4 and above, show empty text.
		String[] methods = { "", getString(R.string.pay_by_alipay), getString(R.string.pay_by_wechat),
				getString(R.string.pay_by_transfer) };
		((TextView) findViewById(R.id.order_no)).setText(orderNo);
		((TextView) findViewById(R.id.goods_money)).setText("¥" + getIntent().getStringExtra("totalPrice"));
		((TextView) findViewById(R.id.pay_method)).setText(payMethod > 0 && payMethod < methods.length ? methods[payMethod] : "");
		((TextView) findViewById(R.id.order_status)).setText(paid ? R.string.pay_money_success : R.string.wait_pay);
		Button sure = (Button) findViewById(R.id.sure);
		// The same button means "order details" once paid and "pay now" before.
		sure.setText(paid ? R.string.order_detail : R.string.pay_now);
		sure.setOnClickListener(this);
		findViewById(R.id.back_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.sure) {
			if (paid) {
				GoodsOrderDetailActivity.start(this, orderNo);
			} else {
				GoodsOrderDetailActivity.startForResult(this, order, payMethod);
			}
		}
		// Runs after either button, so back just closes the screen, while sure replaces this
		// screen with the order screen.
		finish();
	}
}
