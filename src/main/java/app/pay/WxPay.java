/*
 * Holds the prepay details for one WeChat payment and starts a WxPayTask that sends them through
 * the API instance read from CommonApp when the object is created. The order sits in a static
 * field, so each new WxPay replaces it for every reader. pay shows a toast when the installed
 * WeChat reports a lower API level, but starts the task either way.
 */
package app.pay;

import android.content.Context;
import android.widget.Toast;

import com.garrivik.app.bean.Order;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WxPay {
    static Order order;
    String partnerId = "YOUR_PARTNER_ID";
    String appId = "YOUR_WECHAT_APP_ID";
    IWXAPI wxApi = CommonApp.wxApi;
    Context context;
    String prepayId;
    String nonceStr;
    String sign;
    String timeStamp;

    public WxPay(Context context, String prepayId, String nonceStr, String sign, String timeStamp, Order order) {
        this.context = context;
        this.prepayId = prepayId;
        this.nonceStr = nonceStr;
        this.sign = sign;
        this.timeStamp = timeStamp;
        WxPay.order = order;
    }

    public void pay() {
        // minimum WeChat API level that supports payment
        boolean flag = wxApi.getWXAppSupportAPI() >= 0x22000001;
        if (!flag) {
            Toast.makeText(context, context.getString(R.string.not_support_the_payment_function), Toast.LENGTH_SHORT).show();
        }

        Thread thread = new Thread(new WxPayTask(this));
        thread.start();
    }
}
