/*
 * Builds a PayReq from the fields of its WxPay, with the fixed package value "Sign=WXPay", and
 * sends it through that WxPay's API instance. Any exception is logged and shown as a toast with
 * its message instead of leaving the thread.
 */
package app.pay;

import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelpay.PayReq;

class WxPayTask implements Runnable {
    final WxPay wxPay;

    WxPayTask(WxPay wxPay) {
        this.wxPay = wxPay;
    }

    @Override
    public void run() {
        try {
            PayReq req = new PayReq();
            Log.e("time stamp", wxPay.timeStamp);
            req.appId = wxPay.appId;
            req.partnerId = wxPay.partnerId;
            req.prepayId = wxPay.prepayId;
            req.nonceStr = wxPay.nonceStr;
            req.timeStamp = wxPay.timeStamp;
            req.packageValue = "Sign=WXPay";
            req.sign = wxPay.sign;
            wxPay.wxApi.sendReq(req);
        } catch (Exception e) {
            Log.e("PAY_GET", "exception：" + e.getMessage());
            Toast.makeText(wxPay.context, "exception：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
