/*
 * Prepares an Alipay order request and hands it to a background thread. pay builds a string of
 * quoted key="value" pairs joined by '&' and signs exactly that string with the private key. It
 * then URL-encodes the Base64 signature and appends it together with the sign type. AliPayTask
 * receives the finished string and order details, makes the SDK call and reports the outcome
 * through the stored activity.
 */
package app.pay;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.garrivik.app.bean.Order;

import app.crypto.RsaSigner;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AliPay {
    Activity activity;
    public String partner;
    public String sellerId;
    public String privateKey;
    public String rsaPublicKey;

    public AliPay(Activity activity) {
        this.activity = activity;
    }

    private String signType() {
        return "sign_type=\"" + "RSA" + "\"";
    }

    private String sign(String content) {
        return RsaSigner.sign(content,privateKey);
    }

    private String buildOrderParam(String subject, String body, String totalFee, String orderNo) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("partner=\"" + partner + "\"");
        stringBuilder.append("&seller_id=\"" + sellerId + "\"");
        stringBuilder.append("&out_trade_no=\"" + orderNo + "\"");
        stringBuilder.append("&subject=\"" + subject + "\"");
        stringBuilder.append("&body=\"" + body + "\"");
        stringBuilder.append("&total_fee=\"" + totalFee + "\"");
        stringBuilder.append("&notify_url=\"" + "http://api.example:8080/server/order/notifyUrl" + "\"");
        stringBuilder.append("&service=\"" + "mobile.securitypay.pay" + "\"");
        stringBuilder.append("&payment_type=\"" + "1" + "\"");
        stringBuilder.append("&_input_charset=\"utf-8\"");
        stringBuilder.append("&it_b_pay=\"30m\"");
        stringBuilder.append("&return_url=\"" + "m.alipay.com" + "\"");
        return stringBuilder.toString();
    }

    public void showVersion(Activity activity) {
        PayTask alipay = new PayTask(activity);
        Toast.makeText(activity, alipay.getVersion(), Toast.LENGTH_SHORT).show();
    }

    public void pay(Order o,
                    String subject, String body, String totalFee, String orderNo) {
        showVersion(activity);
        // These four fields are overwritten on every call, so values assigned before pay have no
        // effect. privateKey must be set here before sign reads it.
        partner = o.getDeliveryTime();
        sellerId = o.getDiscountText();
        privateKey = o.getCouponCode();
        rsaPublicKey = o.getTotalAmount();
        String orderInfo = buildOrderParam(subject, body, totalFee, orderNo);
        String singningInfo = sign(orderInfo);
        try {
            // A Base64 signature can contain '+', '/' and '=', which would otherwise clash with
            // the parameter syntax.
            singningInfo = URLEncoder.encode(singningInfo, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // sign and sign_type are appended after signing, so the signature does not cover them.
        final String payInfo = orderInfo + "&sign=" + "\"" + singningInfo + "\"" + "&" + signType();
        AliPayTask payTask = new AliPayTask(this, payInfo, o, orderNo, totalFee);
        Thread thread = new Thread(payTask);
        thread.start();
    }
}
