/*
 * Runs one Alipay payment on the thread started by AliPay.pay, using that AliPay's activity for
 * the SDK call and for the follow-up. PayResult parses the SDK's result string. Only result code
 * 9000 leads to handlePaySuccess, after which the activity gets RESULT_OK and is finished. Code
 * 8000 and every other code only print a message taken from string resources, and the activity
 * stays open.
 */
package app.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.garrivik.app.activity.GoodsPayActivity;
import com.garrivik.app.bean.Order;
import com.garrivik.yantuyun.R;

import app.crypto.PayResult;

class AliPayTask implements Runnable {
    final AliPay aliPay;
    final String payInfo;
    final Order order;
    final String orderNo;
    final String totalFee;

    AliPayTask(AliPay aliPay, String payInfo, Order order, String orderNo, String totalFee) {
        this.aliPay = aliPay;
        this.payInfo = payInfo;
        this.order = order;
        this.orderNo = orderNo;
        this.totalFee = totalFee;
    }

    @Override
    public void run() {
        String result;
        PayTask  alipay = new PayTask(aliPay.activity);

        result = alipay.pay(payInfo, true);

        PayResult payResult = new PayResult(result);
        String resultStatus = payResult.getResultStatus();
        String resultCode = payResult.getResultCode();
        if (TextUtils.equals(resultCode, "9000")) {
            GoodsPayActivity.handlePaySuccess(order, aliPay.activity, 1, resultStatus, resultCode,
                    orderNo, totalFee, result);
            aliPay.activity.setResult(Activity.RESULT_OK);
            aliPay.activity.finish();
        } else {
            if (TextUtils.equals(resultCode, "8000"))
                System.out.println(aliPay.activity.getString(R.string.waiting_for_payment));
            else
                System.out.println(aliPay.activity.getString(R.string.payment_failure));
        }
    }
}
