// Stand-in for the app's backend server (which can't be had): SaleService (WeChat prepay orders).
package backend;

import org.json.JSONObject;

/** Table order: orderId, userId, totalPrice, prepayId, noncestr, timestamp, paid (false: nothing here can pay). */
public class Sales extends Service {
	Sales(Store db) {
		super(db, "SaleService");
	}

	/** Makes the prepay order the WeChat SDK is called with. */
	public Object wxAddOrder(Req q) {
		if (q.s("orderId").length() == 0) throw fail("订单号为空");
		if (num(q.s("totalPrice")) <= 0) throw fail("订单金额错误");
		JSONObject o = db.one("order", "orderId", q.s("orderId"));
		if (o == null) {
			String nonce = md5(q.s("orderId") + System.nanoTime());
			o = db.insert("order", obj("orderId", q.s("orderId"), "userId", q.user(), "totalPrice", q.s("totalPrice"),
					"prepayId", "wx" + nonce.substring(0, 20), "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "paid", false));
		}
		String sign = md5("noncestr=" + o.optString("noncestr") + "&package=Sign=WXPay&prepayid=" + o.optString("prepayId")
				+ "&timestamp=" + o.optString("timestamp")).toUpperCase();
		return obj("noncestr", o.optString("noncestr"), "prepayId", o.optString("prepayId"), "sign", sign, "timestamp", o.optString("timestamp"));
	}
}
